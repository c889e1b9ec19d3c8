/*
 * Returns RandomUtils.nextLongAtLeast called with 100 * 1000, that is 100000.
 */
package bravevex.lonicera.util;

public class Timeouts {

    /**
     * 返回一个默认的超时时间
     */
    public static long getDefaultTimeout() {
        return RandomUtils.nextLongAtLeast(100 * 1000);
    }
}
