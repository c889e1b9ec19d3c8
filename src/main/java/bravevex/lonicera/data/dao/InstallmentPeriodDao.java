/*
 * Manages the InstallmentPeriod table, which holds one row per scheduled payment, keyed by its own
 * id and linked to its installment by installmentId. Rows map to InstallmentPeriod through
 * toContentValues and fromCursor, and reads go through firstFromCursor or listFromCursor, which
 * close their cursors. stopByInstallment flags periods as stopped in bulk, and deleteStopped later
 * hands the ids of stopped periods to InstallmentTransactionDao. listDue and sumUnfinishedAmount
 * read only periods that are neither stopped nor finished.
 */
package bravevex.lonicera.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.model.InstallmentPeriod;
import bravevex.lonicera.util.Timeouts;

public class InstallmentPeriodDao {

    /**
     * 删除已停止的分期期数所关联的记录
     *
     * @param db 数据库
     */
    public static void deleteStopped(SQLiteDatabase db) {
        // Both cleanup calls share one transaction, so either both take effect or neither does.
        db.beginTransaction();
        try {
            List<Long> periodIds = listStoppedIds(db);
            // Skipped for a null or empty id list, while removeDuplicatePeriodRecords still runs
            // either way. No InstallmentPeriod row is deleted here.
            if (periodIds != null && !periodIds.isEmpty()) {
                InstallmentTransactionDao.deleteByPeriodIds(db, periodIds);
            }

            InstallmentTransactionDao.removeDuplicatePeriodRecords(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void stopByInstallment(SQLiteDatabase db, long installmentId) {
        ContentValues values = new ContentValues();
        values.put("isStopped", 1);
        // Flags every period of the installment, including ones already finished. Rows of other
        // installments are untouched.
        db.update("InstallmentPeriod", values, "installmentId=?", new String[]{String.valueOf(installmentId)});
    }

    /**
     * Inserts rows one at a time with no transaction of its own, so a failure partway leaves the
     * earlier rows in place unless the caller wraps this call in one.
     */
    public static void insertAll(SQLiteDatabase db, List<InstallmentPeriod> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            InstallmentPeriod item = items.get(i);
            insert(db, item);
        }
    }

    public static void insert(SQLiteDatabase db, InstallmentPeriod item) {
        ContentValues values = toContentValues(item);
        db.insert("InstallmentPeriod", null, values);
    }

    public static List<Long> listStoppedIds(SQLiteDatabase db) {
        // Reads only the id column. Returns null for a null cursor and an empty list when no
        // period is stopped.
        Cursor cursor = db.query("InstallmentPeriod", new String[]{"id"}, "isStopped=1", null, null, null, null);
        if (cursor == null) {
            return null;
        }

        List<Long> ids = new ArrayList<>();
        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex("id"));
            ids.add(id);
        }
        cursor.close();
        return ids;
    }

    public static List<InstallmentPeriod> listByInstallment(SQLiteDatabase db, long installmentId) {
        // Ordered by periodNumber, so the lowest period number comes first.
        Cursor cursor = db.query("InstallmentPeriod", null, "installmentId=?", new String[]{String.valueOf(installmentId)}, null, null, "periodNumber asc");
        return listFromCursor(cursor);
    }

    public static void update(SQLiteDatabase db, InstallmentPeriod item) {
        ContentValues values = toContentValues(item);
        db.update("InstallmentPeriod", values, "id=?", new String[]{String.valueOf(item.recordId)});
    }

    public static InstallmentPeriod findById(SQLiteDatabase db, long id) {
        Cursor cursor = db.query("InstallmentPeriod", null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        return firstFromCursor(cursor);
    }

    public static long generateId(SQLiteDatabase db) {
        long newId;
        while (true) {
            newId = Timeouts.getDefaultTimeout();
            InstallmentPeriod oldItem = findById(db, newId);
            if (oldItem == null) {
                break;
            }
        }
        return newId;
    }

    public static List<InstallmentPeriod> listDue(SQLiteDatabase db, long installmentId) {
        // datePosted is compared with System.currentTimeMillis, so scheduled times are kept in
        // milliseconds. A period still ahead of now is excluded until that moment passes, while an
        // open period already past is included.
        Cursor cursor = db.query("InstallmentPeriod", null, "installmentId=? and datePosted<=? and isStopped=0 and isFinished=0",
                new String[]{String.valueOf(installmentId), String.valueOf(System.currentTimeMillis())},
                null, null, "periodNumber asc");
        return listFromCursor(cursor);
    }

    private static InstallmentPeriod fromCursor(Cursor cursor) {
        InstallmentPeriod item = new InstallmentPeriod();

        item.recordId = cursor.getLong(cursor.getColumnIndex("id"));
        item.installmentId = cursor.getLong(cursor.getColumnIndex("installmentId"));
        // The accountId column is read into referenceId and principalAmount into amount, and
        // toContentValues writes the same pairs back.
        item.referenceId = cursor.getLong(cursor.getColumnIndex("accountId"));
        item.amount = cursor.getDouble(cursor.getColumnIndex("principalAmount"));
        item.chargeAmount = cursor.getDouble(cursor.getColumnIndex("chargeAmount"));
        item.period = cursor.getInt(cursor.getColumnIndex("periodNumber"));
        // isStopped maps to disabled and isFinished to generated, and below datePosted maps to
        // scheduledTime and createTime to paidTime.
        item.disabled = cursor.getInt(cursor.getColumnIndex("isStopped")) == 1;
        item.generated = cursor.getInt(cursor.getColumnIndex("isFinished")) == 1;
        item.scheduledTime = cursor.getLong(cursor.getColumnIndex("datePosted"));
        item.paidTime = cursor.getLong(cursor.getColumnIndex("createTime"));
        return item;
    }

    public static double sumUnfinishedAmount(SQLiteDatabase db, long accountId) {
        // Filters on the accountId column, which holds referenceId, not installmentId.
        List<InstallmentPeriod> items = listFromCursor(db.query("InstallmentPeriod", null, "accountId=? and isStopped=0 and isFinished=0", new String[]{String.valueOf(accountId)}, null, null, null));
        if (items == null || items.isEmpty()) {
            return 0;
        }

        double amount = 0;
        for (int i = 0; i < items.size(); i++) {
            InstallmentPeriod item = items.get(i);
            // Each open period adds both its charge and its principal. Example: two periods of
            // principal 100 and charge 5 give 210.
            amount = amount + item.chargeAmount + item.amount;
        }
        return amount;
    }

    private static InstallmentPeriod firstFromCursor(Cursor cursor) {
        // Returns null when the cursor is null; when no row matches, the cursor is closed before
        // returning null.
        if (cursor == null) {
            return null;
        }

        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }

        InstallmentPeriod item = fromCursor(cursor);
        cursor.close();
        return item;
    }

    private static List<InstallmentPeriod> listFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        List<InstallmentPeriod> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            InstallmentPeriod item = fromCursor(cursor);
            items.add(item);
        }

        cursor.close();
        return items;
    }

    private static ContentValues toContentValues(InstallmentPeriod item) {
        ContentValues values = new ContentValues();
        values.put("id", item.recordId);
        values.put("installmentId", item.installmentId);
        values.put("accountId", item.referenceId);
        values.put("principalAmount", item.amount);
        values.put("chargeAmount", item.chargeAmount);
        values.put("periodNumber", item.period);
        values.put("isStopped", item.disabled ? 1 : 0);
        values.put("isFinished", item.generated ? 1 : 0);
        values.put("datePosted", item.scheduledTime);
        values.put("createTime", item.paidTime);
        return values;
    }
}
