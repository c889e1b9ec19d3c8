/*
 * Computes a mid-rank percentile. For {1, 2, 2, 3} and value 2, one sample below and two equal
 * give (1 + 1) / 4 = 0.5. A null or empty array gives 0.
 */
package bravevex.android.sdk.math;

/**
 * 统计计算
 */
public class Statistics {

    /**
     * value 在样本中的百分位排名[0-1]：小于它的样本数加上等于它的样本数的一半，除以样本总数
     */
    public static double percentile(double[] values, double value) {
        if (values == null || values.length == 0) {
            return 0.0;
        }
        int below = 0;
        int equal = 0;
        for (double v : values) {
            if (v < value) {
                below++;
            } else if (v == value) {
                equal++;
            }
        }
        return (below + equal * 0.5) / values.length;
    }
}
