package bravevex.lonicera.util;

import java.util.ArrayList;
import java.util.List;

import java.util.Collection;
import java.util.Iterator;

/**
 * 集合相关的工具类
 */
public class CollectionUtils {

    /**
     * 两个集合的元素个数相同且按迭代顺序逐个相等；两者都为 null 时也相等
     */
    public static boolean equalsInOrder(Collection<?> a, Collection<?> b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.size() != b.size()) {
            return false;
        }
        Iterator<?> ia = a.iterator();
        Iterator<?> ib = b.iterator();
        while (ia.hasNext() && ib.hasNext()) {
            Object x = ia.next();
            Object y = ib.next();
            if (x == null ? y != null : !x.equals(y)) {
                return false;
            }
        }
        return !ia.hasNext() && !ib.hasNext();
    }

    /**
     * 列表最后的至多 max 个元素(新列表)；list 为 null 时返回空列表
     */
    public static <T> List<T> limit(List<T> list, int max) {
        if (list == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(list.subList(Math.max(0, list.size() - max), list.size()));
    }

    /**
     * 数组中下标在 indexes 里的元素，按 indexes 的顺序
     */
    public static String[] filter(String[] array, List<Integer> indexes) {
        String[] result = new String[indexes.size()];
        for (int i = 0; i < indexes.size(); i++) {
            result[i] = array[indexes.get(i)];
        }
        return result;
    }
}
