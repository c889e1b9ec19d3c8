/*
 * Holds one month's total, with a flag for months that have no records at all.
 */
package bravevex.lonicera.model;

import java.io.Serializable;

/**
 * 某个月的金额合计
 *
 */
public class AmountRecord implements Serializable {
    public int year;
    /**
     * 月份，从0开始
     */
    public int month;
    public double amount;
    //这个月没有记录
    public boolean noData;
}
