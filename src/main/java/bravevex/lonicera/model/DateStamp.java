/*
 * A per-day saving entry in mutable fields with a zero-based month; the constructor fills only the
 * date and leaves the amounts and savingTime at 0.
 */
package bravevex.lonicera.model;

import java.io.Serializable;

/**
 * 某天的存钱记录（Saving表）
 *
 */
public class DateStamp implements Serializable {
    public long id;
    public int year;
    /**
     * 月份，从0开始
     */
    public int month;
    public int day;
    //当天的预算
    public double budgetAmount;
    //当天已用的金额
    public double usedAmount;
    //当天存下的金额
    public double balance;
    //存钱的时间，没有记录时为0
    public long savingTime;

    public DateStamp() {
    }

    public DateStamp(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }
}
