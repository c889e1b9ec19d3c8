/*
 * Plain holder for income, expense, balance and remaining sums, zeroed initially.
 */
package bravevex.lonicera.model;

/**
 * 汇总数据
 *
 */
public class Totals {
    public boolean enabled = false;
    public double income = 0;
    public double expense = 0;
    public double balance = 0;
    public double remaining = 0;

}
