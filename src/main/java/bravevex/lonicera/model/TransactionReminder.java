/*
 * Stored reminder whose key is reminderId and whose type comes from its stored field instead of a
 * fixed value.
 */
package bravevex.lonicera.model;

/**
 * 提醒数据库中保存的一条提醒（周期交易、分期交易、借还款重置）
 */
public class TransactionReminder extends Alert {
    public long id;
    public ReminderType type;
    //提醒所指的对象，例如交易id
    public String reminderId;
    //提醒内容
    public String note;
    public long time;

    @Override
    public String getKey() {
        return reminderId;
    }

    @Override
    public ReminderType getType() {
        return type;
    }
}
