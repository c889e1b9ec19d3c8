package bravevex.lonicera.util;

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
}
