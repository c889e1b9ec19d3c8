/*
 * Holds the amount and transaction count of one month. Two stats are equal, and hash alike, when
 * their year and month match, whatever their amounts or counts.
 */
package bravevex.lonicera.data.bean;

import java.io.Serializable;

/**
 * 月统计：某年某月的金额和交易笔数。相等和哈希只看年月，同DayStat。
 */
public class MonthStat implements Serializable {
    private static final long serialVersionUID = 4325581706216470283L;

    public int year;
    /**
     * 0-based, as Calendar.MONTH.
     */
    public int month;

    public double amount;

    public int numTransactions;

    public MonthStat() {
    }

    /**
     * numTransactions stays 0 with this constructor.
     */
    public MonthStat(int year, int month, double amount) {
        this.year = year;
        this.month = month;
        this.amount = amount;
    }

    public MonthStat(int year, int month, double amount, int numTransactions) {
        this(year, month, amount);
        this.numTransactions = numTransactions;
    }

    /**
     * Mixes month first and then year with factor 31. For year 2024, month 0: 31*1+0 = 31, then
     * 31*31+2024 = 2985.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + month;
        result = prime * result + year;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MonthStat other = (MonthStat) obj;
        return month == other.month && year == other.year;
    }
}
