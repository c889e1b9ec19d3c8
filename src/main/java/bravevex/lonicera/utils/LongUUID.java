/*
 * Returns long ids from one static GUIDGenerator that every caller shares.
 */
package bravevex.lonicera.utils;

/**
 * 长整型的UUID生成器
 */
public class LongUUID {
    private static GUIDGenerator GUID = new GUIDGenerator(0, 0);

    /**
     * 获取下一个唯一的ID
     */
    public static long next() {
        return GUID.nextId();
    }
}
