/*
 * Alert item for an income drop in a given year and month, typed INCOME_FALL and keyed by year
 * followed by month.
 */
package bravevex.lonicera.model;

/**
 * 收入下降提醒项
 *
 */
public class IncomeDropItem extends Alert {
    public int count;
    public double ratio;
    public int year;
    public int month;
    public int rank;
    public double amount;
    public int lastYear;

    public String buildKey() {
        // Joins the two numbers with no separator, e.g. month 5 appends "5" and month 11 appends
        // "11".
        return String.valueOf(this.year) + String.valueOf(this.month);
    }

    @Override
    public String getKey() {
        return buildKey();
    }

    @Override
    public ReminderType getType() {
        return ReminderType.INCOME_FALL;
    }
}
