/*
 * A mutable statistics holder for one day or month with a zero-based month; the constructor fills
 * only the date and leaves totals, flags and currencyCode at 0, false and null.
 */
package bravevex.lonicera.model;

import java.io.Serializable;

/**
 * 某天（或某月）的交易统计
 *
 */
public class DayStat implements Serializable {
    public int year;
    /**
     * 月份，从0开始
     */
    public int month;
    public int day;
    //金额合计
    public double amount;
    //交易数量
    public int count;
    public double income;
    public double expense;
    public double total;
    public boolean hasIncome;
    public boolean hasExpense;
    public String currencyCode;
    public boolean checked;

    public DayStat() {
    }

    public DayStat(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }
}
