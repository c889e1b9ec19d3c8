/*
 * Lists the aggregate measures for transaction statistics and maps each one to an int code, a
 * localized name and the SQL select term that computes it.
 */
package bravevex.lonicera.datefilter;

import android.content.Context;

import bravevex.lonicera.R;

public enum StatMeasure {

    /**
     * 总和
     */
    SUM(0x1),

    /**
     * 均值
     */
    AVG(0x2),

    /**
     * 最大值
     */
    MAX(0x3),

    /**
     * 最小值
     */
    MIN(0x4),

    /**
     * 交易数（条数）
     */
    COUNT(0x5);

    public final int value;

    StatMeasure(int value) {
        this.value = value;
    }

    /**
     * Reverses value; any code outside 1 to 5 throws instead of returning null.
     */
    public static StatMeasure fromValue(int value) {
        switch (value) {
            case 0x1:
                return SUM;
            case 0x2:
                return AVG;
            case 0x3:
                return MAX;
            case 0x4:
                return MIN;
            case 0x5:
                return COUNT;
            default:
                throw new IllegalArgumentException("unknown value:" + value);
        }
    }

    public String getName(Context context) {
        // Codes start at 1, so the array index is value minus 1: SUM reads entry 0 and COUNT reads
        // entry 4. The array therefore needs five names in enum order.
        return context.getResources().getStringArray(R.array.stat_transaction_measure_type_names)[value - 0x1];
    }

    public boolean hasAmount() {
        return this != COUNT;
    }

    public String getSelectSql() {
        switch (value) {
            case 0x1:
                return "sum(" + "nBaseAmount) as statAmount";
            case 0x2:
                return "avg(" + "nBaseAmount) as statAmount";
            case 0x3:
                return "max(" + "nBaseAmount) as statAmount";
            case 0x4:
                return "min(" + "nBaseAmount) as statAmount";
            case 0x5:
                // Only COUNT aliases its column as count rather than statAmount, which matches
                // hasAmount returning false for it.
                return "count(*) as count";
            default:
                throw new IllegalArgumentException("unknown value:" + value);
        }
    }

}
