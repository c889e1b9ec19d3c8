/*
 * Carries one month's income, spending and net totals. toString lists every field for logging.
 * Nothing here works out numAmount from the other two amounts; it holds whatever value is
 * assigned.
 */
package bravevex.lonicera.bean;

import java.io.Serializable;

/**
 * 月度收支统计
 *
 */
public class CashflowStat implements Serializable {
    private static final long serialVersionUID = -7276305136132614437L;
    //年
    public int year;
    //月
    public int month;
    //收入金额
    public double earnedAmount;
    //支出金额
    public double spentAmount;
    //收支净额
    public double numAmount;

    @Override
    public String toString() {
        return "CashflowStat [year=" + year + ", month=" + month + ", earnedAmount=" + earnedAmount
                + ", spentAmount=" + spentAmount + ", numAmount=" + numAmount + "]";
    }

}
