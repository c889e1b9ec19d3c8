/*
 * Double helpers that route arithmetic, rounding and comparison through BigDecimal built from
 * Double.toString, so each operand is taken at its shortest decimal form (0.1 as 0.1, not its
 * binary expansion) and the exact decimal result is turned back into a double. Zero tests use a
 * fixed 0.000001 band, and formatNumber prints without grouping.
 */
package bravevex.lonicera.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;

/**
 * 和小数相关的工具类
 */
public class DecimalUtils {
    /**
     * 默认除法运算精度
     */
    private static final int DEFAULT_DIV_SCALE = 20;

    public static double roundToPrecision(double d, int precision) {
        if (precision <= 0) {
            throw new IllegalArgumentException("devDecimalDigits must>0.");
        }
        // Tries 1 to precision decimals and returns the first rounding within 10^-precision of d,
        // else d itself; e.g. 2.30001 with precision 3 has maxOffset 0.001, and 2.3 already
        // differs by only 0.00001.
        double maxOffset = Math.pow(10, -precision);
        for (int i = 1; i <= precision; i++) {
            double d2 = roundScale(d, i);
            double offset = absDifference(d, d2);
            if (offset <= maxOffset) {
                return d2;
            }
        }

        return d;
    }

    public static boolean isZero(double d) {
        double min = 0.000001d;
        // Inclusive band, so ±0.000001 itself counts as zero.
        return Math.abs(d) <= min;
    }

    public static final boolean isEqual(double x1, double x2) {
        return isNumericEqual(String.valueOf(x1), String.valueOf(x2));
    }

    /**
     * 判断两个字符串代表的数字是否在数值上相等
     *
     * @return true:2个数字在数值上相等
     */
    public static final boolean isNumericEqual(String x1, String x2) {
        BigDecimal b1 = new BigDecimal(x1);
        BigDecimal b2 = new BigDecimal(x2);
        // compareTo ignores scale, so "1.0" and "1.00" are equal; text BigDecimal cannot parse,
        // such as the NaN or Infinity strings isEqual can pass, throws NumberFormatException.
        return b1.compareTo(b2) == 0;
    }


    public static double clearNearZero(double d) {
        if (isZero(d)) {
            return 0;
        }
        return d;
    }

    /**
     * 返回2个数相差的绝对值
     */
    public static double absDifference(double d1, double d2) {
        BigDecimal b1 = new BigDecimal(Double.toString(d1));
        BigDecimal b2 = new BigDecimal(Double.toString(d2));
        return b1.subtract(b2).abs().doubleValue();
    }

    /**
     * 提供精确的小数位四舍五入处理。
     *
     * @param v        需要四舍五入的数字
     * @param scale    小数点后保留几位
     * @return
     */
    public static double roundScale(double v, int scale) {
        BigDecimal b = new BigDecimal(Double.toString(v));
        // HALF_UP on the decimal string: 2.345 to two places gives 2.35 because the text is
        // exactly 2.345.
        return b.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public static double floorScale(double v, int scale) {
        BigDecimal b = new BigDecimal(Double.toString(v));
        // FLOOR and CEILING go toward negative and positive infinity: -1.25 floors to -1.3 at one
        // place, 1.21 ceils to 1.3.
        return b.setScale(scale, RoundingMode.FLOOR).doubleValue();
    }

    public static double ceilScale(double v, int scale) {
        BigDecimal b = new BigDecimal(Double.toString(v));
        return b.setScale(scale, RoundingMode.CEILING).doubleValue();
    }

    /**
     * 提供精确的加法运算。
     *
     * @param v1 被加数
     * @param v2 加数
     * @return 两个参数的和
     */
    public static double add(double v1, double v2) {
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.add(b2).doubleValue();
    }

    /**
     * 提供精确的乘法运算（invoke BigDecimal.multiply）。
     *
     * @param v1 被乘数
     * @param v2 乘数
     * @return 两个参数的积
     */
    public static double multiply(double v1, double v2) {
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.multiply(b2).doubleValue();
    }

    /**
     * 提供精确的乘法运算，然后获取其绝对值
     */
    public static double multiplyAbs(double v1, double v2) {
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.multiply(b2).abs().doubleValue();
    }

    /**
     * 提供（相对）精确的除法运算，当发生除不尽的情况，保留20位小数，
     * 以后的数字四舍五入。
     * v1除以v2
     *
     * @param v1    被除数
     * @param v2    除数
     * @return v1除以v2
     */
    public static double divide(double v1, double v2) {
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        // Scale 20 with HALF_UP lets non-terminating quotients such as 1/3 finish; a zero divisor
        // still throws ArithmeticException.
        return b1.divide(b2, DEFAULT_DIV_SCALE, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 计算(被除数/除数)的绝对值
     *
     * @param v1    被除数
     * @param v2    除数
     * @return |v1除以v2|
     */
    public static double divideAbs(double v1, double v2) {
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.divide(b2, DEFAULT_DIV_SCALE, BigDecimal.ROUND_HALF_UP).abs().doubleValue();
    }

    public static String formatNumber(double number, int fractionDigits) {
        // Uses the default locale's format, so the decimal separator follows the locale; trailing
        // zeros are dropped, e.g. 1.50 with 2 digits prints 1.5.
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMaximumFractionDigits(fractionDigits);
        numberFormat.setGroupingUsed(false);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);

        return numberFormat.format(number);
    }

}
