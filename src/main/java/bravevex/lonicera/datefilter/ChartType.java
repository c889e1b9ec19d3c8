/*
 * Maps each chart kind to a fixed int code and back; fromValue scans the constants in declaration
 * order.
 */
package bravevex.lonicera.datefilter;

/**
 * 统计图表的类型，value保存在统计配置的JSON中
 */
public enum ChartType {
    /**
     * These codes are saved, so renumbering one would misread charts that were stored earlier.
     */
    AUTO(0), LINE(1), BAR(2), PIE(3), RADAR(4);

    public final int value;

    ChartType(int value) {
        this.value = value;
    }

    /**
     * Inverse of value; any other value throws.
     */
    public static ChartType fromValue(int value) {
        for (ChartType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown value:" + value);
    }
}
