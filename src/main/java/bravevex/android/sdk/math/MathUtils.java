/*
 * Sums absolute values, so {3, -4} gives 7 and an empty array gives 0.
 */
package bravevex.android.sdk.math;

/**
 * 数值计算
 */
public class MathUtils {

    /**
     * 一组数值用于比较大小的总量：各值绝对值之和
     */
    public static double aggregate(double[] values) {
        double sum = 0;
        for (double v : values) {
            sum += Math.abs(v);
        }
        return sum;
    }
}
