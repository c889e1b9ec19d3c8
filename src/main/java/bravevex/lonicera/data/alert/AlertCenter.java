package bravevex.lonicera.data.alert;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.lonicera.model.ReminderType;
import bravevex.lonicera.model.TransactionReminder;

/**
 * Keeps reminders in the Alert table of the reminder (log) database. A row is either a posted
 * reminder with its content (cycle and installment transactions, reset repayments), or a mark that
 * the reminder of that type and key was read in a given month. The table is created on first use.
 */
public class AlertCenter {

    private static final String TABLE = "Alert";

    private static void ensureTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Alert(" +
                "id        integer primary key autoincrement," +
                "type      integer," +
                "alertKey  text," +
                "content   text," +
                "time      long," +
                "year      integer," +
                "month     integer," +
                "dismissed integer default 0" +
                ");");
    }

    public static void postAlert(SQLiteDatabase db, ReminderType type, String key, String content) {
        postAlert(db, type, key, content, System.currentTimeMillis());
    }

    /**
     * Adds an unread reminder for the month that time falls in.
     */
    public static void postAlert(SQLiteDatabase db, ReminderType type, String key, String content, long time) {
        ensureTable(db);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        ContentValues values = new ContentValues();
        values.put("type", type.code);
        values.put("alertKey", key);
        values.put("content", content);
        values.put("time", time);
        values.put("year", calendar.get(Calendar.YEAR));
        values.put("month", calendar.get(Calendar.MONTH));
        values.put("dismissed", 0);
        db.insert(TABLE, null, values);
    }

    /**
     * The posted reminders of a month, newest first. Reminders about a transaction that no longer
     * exists in userDb are left out.
     */
    public static List<TransactionReminder> listTransactionReminders(SQLiteDatabase alertDb, int year, int month, SQLiteDatabase userDb) {
        ensureTable(alertDb);
        Cursor cursor = alertDb.query(TABLE, null, "content is not null and year=? and month=?",
                new String[]{String.valueOf(year), String.valueOf(month)}, null, null, "time desc");
        if (cursor == null) {
            return null;
        }
        List<TransactionReminder> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            TransactionReminder reminder = new TransactionReminder();
            reminder.id = cursor.getLong(cursor.getColumnIndex("id"));
            reminder.type = ReminderType.fromCode(cursor.getInt(cursor.getColumnIndex("type")));
            reminder.reminderId = cursor.getString(cursor.getColumnIndex("alertKey"));
            reminder.note = cursor.getString(cursor.getColumnIndex("content"));
            reminder.time = cursor.getLong(cursor.getColumnIndex("time"));
            reminder.setDismissed(cursor.getInt(cursor.getColumnIndex("dismissed")) == 1);
            if (reminder.type != ReminderType.REPAYMENT_RESET_UNSETTLED && !transactionExists(userDb, reminder.reminderId)) {
                continue;
            }
            result.add(reminder);
        }
        cursor.close();
        return result;
    }

    private static boolean transactionExists(SQLiteDatabase userDb, String id) {
        Cursor cursor = userDb.rawQuery("select id from UserTransaction where id=?", new String[]{id});
        if (cursor == null) {
            return false;
        }
        boolean exists = cursor.moveToNext();
        cursor.close();
        return exists;
    }

    /**
     * Writes the read state of a posted reminder back.
     */
    public static void saveReminder(SQLiteDatabase db, TransactionReminder reminder) {
        ensureTable(db);
        ContentValues values = new ContentValues();
        values.put("dismissed", reminder.isDismissed() ? 1 : 0);
        db.update(TABLE, values, "id=?", new String[]{String.valueOf(reminder.id)});
    }

    /**
     * Records that the reminder of this type and key was read in the given month.
     */
    public static void markAlerted(SQLiteDatabase db, ReminderType type, String key, int year, int month) {
        if (findItemAlert(db, type, key, year, month)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("type", type.code);
        values.put("alertKey", key);
        values.put("time", System.currentTimeMillis());
        values.put("year", year);
        values.put("month", month);
        values.put("dismissed", 1);
        db.insert(TABLE, null, values);
    }

    /**
     * Whether the reminder of this type and key was read in the given month.
     */
    public static boolean findItemAlert(SQLiteDatabase db, ReminderType type, String key, int year, int month) {
        ensureTable(db);
        Cursor cursor = db.query(TABLE, new String[]{"id"}, "content is null and type=? and alertKey=? and year=? and month=? and dismissed=1",
                new String[]{String.valueOf(type.code), key, String.valueOf(year), String.valueOf(month)}, null, null, null);
        if (cursor == null) {
            return false;
        }
        boolean found = cursor.moveToNext();
        cursor.close();
        return found;
    }

    public static boolean findBudgetAlert(SQLiteDatabase db, String key, int year, int month) {
        return findItemAlert(db, ReminderType.OVER_BUDGET, key, year, month);
    }

    public static boolean findCategoryAlert(SQLiteDatabase db, String key, int year, int month) {
        return findItemAlert(db, ReminderType.HIGH_EXPENSE, key, year, month);
    }

    public static boolean findIncomeAlert(SQLiteDatabase db, String key, int year, int month) {
        return findItemAlert(db, ReminderType.INCOME_FALL, key, year, month);
    }

    public static boolean findSurplusAlert(SQLiteDatabase db, String key, int year, int month) {
        return findItemAlert(db, ReminderType.SURPLUS_FALL, key, year, month);
    }
}
