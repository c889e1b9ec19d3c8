/*
 * Year or month statistics period with a stored int code; fromValue maps 1 and 2 back and throws
 * IllegalArgumentException for any other value.
 */
package bravevex.lonicera.model;

/**
 * 统计区间类型
 *
 */
public enum PeriodType {
    /**
     * 年
     */
    YEAR(1),
    /**
     * 月
     */
    MONTH(2);

    public final int value;

    PeriodType(int value) {
        this.value = value;
    }


    public static PeriodType fromValue(int value) {
        switch (value) {
            case 1:
                return YEAR;
            case 2:
                return MONTH;
            default:
                throw new IllegalArgumentException("unknown value:" + value);
        }
    }
}
