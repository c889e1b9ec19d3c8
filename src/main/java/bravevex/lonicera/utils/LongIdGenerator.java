/*
 * Produces random ids of at least 100000 by redrawing from RandomLong until a value reaches that
 * bound.
 */
package bravevex.lonicera.utils;

/**
 * ID生成器<br>
 * 生成不小于100000的随机long值作为ID
 */
public class LongIdGenerator {


    /**
     * 生成一个ID
     */
    public static long next() {

        return RandomLong.next(100_000L);
    }


}
