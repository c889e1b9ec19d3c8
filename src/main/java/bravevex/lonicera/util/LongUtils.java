package bravevex.lonicera.util;

/**
 * long 值相关的工具类
 */
public class LongUtils {

    /**
     * 比较两个 long 值，小于、等于、大于分别返回负数、0、正数
     */
    public static int compareLongs(long x, long y) {
        return x < y ? -1 : (x == y ? 0 : 1);
    }
}
