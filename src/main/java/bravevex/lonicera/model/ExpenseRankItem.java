/*
 * Alert item for a high expense entry in a given year and month; it is typed HIGH_EXPENSE and
 * keyed by id.
 */
package bravevex.lonicera.model;

/**
 * 支出TOP提醒项
 *
 */
public class ExpenseRankItem extends Alert {
    public long id;
    public String name;

    /**
     * 时间
     */
    public long time;

    /**
     * 支出金额
     */
    public double amount;

    public int count;
    public double ratio;

    /**
     * top排名
     */
    public int order;

    public int year;
    public int month;
    public long parentCategoryId;

    @Override
    public String getKey() {
        // The key ignores year and month, so two items with the same id share a key.
        return String.valueOf(this.id);
    }

    @Override
    public ReminderType getType() {
        return ReminderType.HIGH_EXPENSE;
    }
}
