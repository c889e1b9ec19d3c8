package bravevex.lonicera.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 以 BigDecimal 进行连续的十进制运算，避免浮点误差
 */
public class DecimalCalculator {

    /**
     * 除法保留的小数位数
     */
    private static final int DIVIDE_SCALE = 20;

    private BigDecimal value;

    public DecimalCalculator(double value) {
        this.value = new BigDecimal(Double.toString(value));
    }

    private static BigDecimal decimal(double v) {
        return new BigDecimal(Double.toString(v));
    }

    public void add(double v) {
        value = value.add(decimal(v));
    }

    public void subtract(double v) {
        value = value.subtract(decimal(v));
    }

    public void multiply(double v) {
        value = value.multiply(decimal(v));
    }

    public void divide(double v) {
        value = value.divide(decimal(v), DIVIDE_SCALE, RoundingMode.HALF_UP);
    }

    /**
     * 四舍五入到 scale 位小数
     */
    public void scale(int scale) {
        value = value.setScale(scale, RoundingMode.HALF_UP);
    }

    public void abs() {
        value = value.abs();
    }

    public double getValue() {
        return value.doubleValue();
    }
}
