/*
 * Records a reminder time for the bill referenced by billId, plus a read flag.
 */
package bravevex.lonicera.data.bean;

public class BillReminder {
    public int id;

    public long reminderTime;

    public long billId;

    public boolean isRead;
}
