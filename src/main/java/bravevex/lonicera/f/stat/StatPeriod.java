package bravevex.lonicera.f.stat;

/**
 * 统计周期类型
 */
public enum StatPeriod {

    /**
     * 跨年
     */
    YEAR_RANGE,

    /**
     * 跨季度
     */
    QUARTER_RANGE,

    /**
     * 跨月
     */
    MONTH_RANGE,


    /**
     * 月分布
     */
    MONTH_12,

    /**
     * 跨周
     */
    WEEK_RANGE,

    /**
     * 周分布
     */
    WEEKDAY_7,

    /**
     * 跨日
     */
    DAY_RANGE,

    /**
     * 日分布
     */
    DAY_31
}
