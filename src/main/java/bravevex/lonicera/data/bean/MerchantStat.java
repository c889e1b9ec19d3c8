/*
 * Holds totals of transaction count and amount for one merchant over a time span.
 */
package bravevex.lonicera.data.bean;

import java.io.Serializable;

/**
 * 交易商家统计
 */
public class MerchantStat implements Serializable, Comparable<MerchantStat> {
    private static final long serialVersionUID = -4024295463023339840L;

    /**
     * 商家
     */
    public String merchant;

    public long startTime;

    public long endTime;

    public int numTransactions;

    public double amount;

    /**
     * Orders by amount in ascending order, so a plain sort puts the lowest spending first.
     */
    @Override
    public int compareTo(MerchantStat another) {
        return this.amount > another.amount ? 1 : (this.amount < another.amount ? -1 : 0);
    }
}
