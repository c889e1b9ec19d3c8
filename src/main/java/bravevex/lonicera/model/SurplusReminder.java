/*
 * Alert for a fall in surplus that carries both months' totals; its key joins year and month as
 * text, and its type is always SURPLUS_FALL.
 */
package bravevex.lonicera.model;

/**
 * 结余下降提醒项：上个月与上上个月的非转账收支合计
 */
public class SurplusReminder extends Alert {
    public int year;
    public int month;
    public double amount;
    public int lastYear;
    public int lastMonth;
    public double lastAmount;

    public String buildKey() {
        // Same form as IncomeDropItem: year 2023 with month 1 gives "20231".
        return String.valueOf(this.year) + String.valueOf(this.month);
    }

    @Override
    public String getKey() {
        return buildKey();
    }

    @Override
    public ReminderType getType() {
        return ReminderType.SURPLUS_FALL;
    }
}
