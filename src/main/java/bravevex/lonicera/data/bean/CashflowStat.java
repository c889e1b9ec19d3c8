/*
 * Holds earned, spent and a third amount for one year and month. It is serializable, and its
 * toString lists every field for logging.
 */
package bravevex.lonicera.data.bean;

import java.io.Serializable;

public class CashflowStat implements Serializable {
    private static final long serialVersionUID = -7276305136132614437L;

    public int year;
    public int month;

    public double earnedAmount;

    public double spentAmount;

    public double numAmount;

    @Override
    public String toString() {
        return "CashflowStat [year=" + year + ", month=" + month + ", earnedAmount=" + earnedAmount + ", spentAmount=" + spentAmount + ", numAmount=" + numAmount + "]";
    }

}
