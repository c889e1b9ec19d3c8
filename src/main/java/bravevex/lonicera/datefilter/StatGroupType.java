/*
 * Lists the ways statistics can be grouped, each with a fixed int code from 0 to 5.
 */
package bravevex.lonicera.datefilter;

/**
 * 统计时，分组类型
 */
public enum StatGroupType {
    /**
     * 无分组
     */
    NULL(0x0),

    /**
     * 按名称为分组
     */
    NAME(0x1),

    /**
     * 按名称为分组，并且会展开该名称的子级
     */
    NAME_EXPAND(0x2),

    /**
     * 按范围为分组
     */
    RANGE(0x3),

    /**
     * 按日期为分组
     */
    DATE(0x4),

    /**
     * 按文本为分组
     */
    TEXT(0x5);

    public final int code;

    StatGroupType(int code) {
        this.code = code;
    }
}
