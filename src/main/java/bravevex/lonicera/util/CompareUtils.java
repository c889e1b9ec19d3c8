package bravevex.lonicera.util;

/**
 * 排序比较的工具类；asc 为 false 时按降序
 */
public class CompareUtils {

    public static int compare(boolean asc, long a, long b) {
        int result = Long.compare(a, b);
        return asc ? result : -result;
    }

    /**
     * 先比较名称(null 在前)，名称相同时比较 id
     */
    public static int compare(boolean asc, String name1, long id1, String name2, long id2) {
        int result;
        if (name1 == null || name2 == null) {
            result = name1 == null ? (name2 == null ? 0 : -1) : 1;
        } else {
            result = name1.compareTo(name2);
        }
        if (result == 0) {
            result = Long.compare(id1, id2);
        }
        return asc ? result : -result;
    }

    /**
     * 先按分组号从小到大，同组内按值排序
     */
    public static int compareChained(boolean asc, int group1, long value1, int group2, long value2) {
        if (group1 != group2) {
            return Integer.compare(group1, group2);
        }
        return compare(asc, value1, value2);
    }

    /**
     * 依次比较日期、时间和 id
     */
    public static int compare(boolean asc, long date1, long time1, long id1, long date2, long time2, long id2) {
        int result = Long.compare(date1, date2);
        if (result == 0) {
            result = Long.compare(time1, time2);
        }
        if (result == 0) {
            result = Long.compare(id1, id2);
        }
        return asc ? result : -result;
    }
}
