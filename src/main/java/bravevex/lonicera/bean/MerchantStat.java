/*
 * Holds summed transaction count and amount for one merchant over a time range, sortable by
 * amount.
 */
package bravevex.lonicera.bean;

import java.io.Serializable;

/**
 * @desc 商户统计信息
 */
public class MerchantStat implements Serializable, Comparable<MerchantStat> {
    private static final long serialVersionUID = -4024295463023339840L;

    public String merchant;

    public long startTime;

    public long endTime;

    public int numTransactions;

    public double amount;

    @Override
    public int compareTo(MerchantStat another) {
        if (amount > another.amount) {
            return 1;
        } else if (amount < another.amount) {
            return -1;
        } else {
            return 0;
        }
    }
}
