/*
 * Stores installment plans in the Installment table and keeps them in step with their period rows
 * and generated transactions. Rows map to Installment objects through toContentValues and
 * fromCursor, and every read closes its cursor through firstFromCursor or listFromCursor. stop and
 * delete each run inside one database transaction, so the installment row, its periods (through
 * InstallmentPeriodDao) and its linked transactions (through InstallmentTransactionDao) change
 * together or not at all. Inserts happen only when the current account book's AccountInfo is
 * enabled.
 */
package bravevex.lonicera.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.data.account.AccountInfo;
import bravevex.lonicera.data.account.AccountManager;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Installment;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util.Timeouts;

public class InstallmentDao {
    /**
     * Returns without writing when AccountManager has no info for the current account book or that
     * info is not enabled, and the caller gets no sign that nothing was inserted.
     */
    public static void insertIfEnabled(LoniceraApplication app, SQLiteDatabase db, Installment item) {
        AccountInfo accountInfo = AccountManager.getAccountInfo(app.getCurrentAccountBook());
        if (accountInfo == null || !accountInfo.enabled) {
            return;
        }
        db.insert("Installment", null, toContentValues(item));
    }

    public static void update(SQLiteDatabase db, Installment item) {
        ContentValues values = toContentValues(item);
        // Matches on installmentId. A missing row means zero rows are updated and no error is
        // raised.
        db.update("Installment", values, "id=?", new String[]{String.valueOf(item.installmentId)});
    }

    /**
     * Does nothing for an unknown id or for an installment that is already ended or settled, so a
     * second call has no effect.
     */
    public static void stop(SQLiteDatabase db, long installmentId) {
        Installment item = findById(db, installmentId);
        if (item == null) {
            return;
        }
        if (item.ended || item.settled) {
            return;
        }

        db.beginTransaction();
        try {
            // The flag is set on the loaded object and the whole row is rewritten from it, so
            // every other column keeps the value just read.
            item.ended = true;
            update(db, item);

            InstallmentTransactionDao.deleteWithTransactions(db, installmentId);
            InstallmentPeriodDao.stopByInstallment(db, installmentId);

            // Reached only if both helper calls return normally. If either one throws,
            // endTransaction in finally rolls back all three steps, the ended flag included.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Unlike stop, this goes ahead for ended or settled installments too.
     */
    public static void delete(SQLiteDatabase db, long installmentId) {
        Installment item = findById(db, installmentId);
        if (item == null) {
            return;
        }

        db.beginTransaction();
        try {
            deleteById(db, installmentId);
            // Period and transaction cleanup runs only for an installment still in progress. For
            // one ended through stop, those steps already ran there, and a settled one is left
            // alone.
            if (!item.settled && !item.ended) {
                InstallmentPeriodDao.stopByInstallment(db, installmentId);
                InstallmentTransactionDao.deleteWithTransactions(db, installmentId);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void deleteById(SQLiteDatabase db, long id) {
        db.delete("Installment", "id=?", new String[]{String.valueOf(id)});
    }

    public static Installment findById(SQLiteDatabase db, long id) {
        Cursor cursor = db.query("Installment", null,
                "id=?", new String[]{String.valueOf(id)},
                null, null, null);
        return firstFromCursor(cursor);
    }

    public static List<Installment> listRecent(SQLiteDatabase db, int max) {
        // Unsettled installments (isFinished 0) come first, then higher orderNumber first within
        // each group, capped at max rows. Example: max 3 with two unsettled and five settled rows
        // gives the two unsettled plus the settled one with the highest orderNumber.
        Cursor cursor = db.rawQuery("select * from Installment " +
                " order by isFinished asc,orderNumber desc " +
                " limit ?", new String[]{String.valueOf(max)});
        return listFromCursor(cursor);
    }

    public static int countActive(SQLiteDatabase db) {
        // Counts installments that are neither ended (isStopped) nor settled (isFinished), the
        // same pair of flags that stop and delete test.
        Cursor cursor = db.rawQuery("select count(*) as count from Installment where isStopped=0 and isFinished=0", null);
        if (cursor == null) {
            return 0;
        }

        int count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();
        return count;
    }

    /**
     * True as soon as one installment that is neither ended nor settled points at an account whose
     * visibility is VISIBLE. Each installment costs one account lookup, and installments whose
     * account is missing are skipped.
     */
    public static boolean hasVisibleAccount(SQLiteDatabase db) {
        List<Installment> items = listAll(db);
        if (items == null || items.isEmpty()) {
            return false;
        }

        for (int i = 0; i < items.size(); i++) {
            Installment installment = items.get(i);
            if (installment.ended || installment.settled) {
                continue;
            }

            Account account = AccountDao.findById(db, installment.accountId);
            if (account == null) {
                continue;
            }
            if (account.visibility == Visibility.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    public static Installment findByAccount(SQLiteDatabase db, long accountId) {
        // limit 1 with no ordering: if several installments share an account, this query does not
        // fix which one comes back.
        Cursor cursor = db.rawQuery("select * from Installment where accountId=? limit 1",
                new String[]{String.valueOf(accountId)});
        return firstFromCursor(cursor);
    }

    public static List<Installment> listByAccount(SQLiteDatabase db, long accountId, int max) {
        Cursor cursor = db.rawQuery("select * from Installment where accountId=? " +
                " order by isFinished asc,orderNumber desc " +
                " limit ?", new String[]{String.valueOf(accountId), String.valueOf(max)});
        return listFromCursor(cursor);
    }

    public static List<Installment> listAll(SQLiteDatabase db) {
        Cursor cursor = db.query("Installment", null, null, null, null, null, null);
        return listFromCursor(cursor);
    }


    /**
     * Retries Timeouts.getDefaultTimeout values until one matches no existing installment id,
     * querying once per try.
     */
    public static long generateId(SQLiteDatabase db) {
        long newId;
        while (true) {
            newId = Timeouts.getDefaultTimeout();
            Installment oldItem = findById(db, newId);
            if (oldItem == null) {
                break;
            }
        }
        return newId;
    }

    private static ContentValues toContentValues(Installment item) {
        ContentValues values = new ContentValues();
        values.put("id", item.installmentId);
        values.put("totalPrincipalAmount", item.principal);
        values.put("totalChargeAmount", item.serviceCharge);
        values.put("periodCount", item.periodCount);
        // Field and column names differ: paidPeriods is stored as recordCount, decimalMode's scale
        // as roundingPrecision, chargePeriod's code as remainderCollectMethod, ended as isStopped
        // and settled as isFinished. fromCursor applies the same pairs in reverse.
        values.put("recordCount", item.paidPeriods);
        values.put("chargeCollectMethod", item.chargeCollectMode.code);
        values.put("roundingPrecision", item.decimalMode.scale);
        values.put("remainderCollectMethod", item.chargePeriod.code);
        values.put("firstTime", item.startTime);
        values.put("isStopped", item.ended ? 1 : 0);
        values.put("isFinished", item.settled ? 1 : 0);
        values.put("accountId", item.accountId);
        values.put("installmentAccountId", item.chargeAccountId);
        values.put("createTime", item.createTime);
        values.put("orderNumber", item.orderNumber);
        return values;
    }

    private static Installment fromCursor(Cursor cursor) {
        Installment item = new Installment();
        item.installmentId = cursor.getLong(cursor.getColumnIndex("id"));
        item.principal = cursor.getDouble(cursor.getColumnIndex("totalPrincipalAmount"));
        item.serviceCharge = cursor.getDouble(cursor.getColumnIndex("totalChargeAmount"));
        item.periodCount = cursor.getInt(cursor.getColumnIndex("periodCount"));
        item.paidPeriods = cursor.getInt(cursor.getColumnIndex("recordCount"));
        // Enum columns are rebuilt with each enum's fromCode or fromScale, so a stored integer
        // must be one those methods accept.
        item.chargeCollectMode = Installment.ChargeCollectMode.fromCode(cursor.getInt(cursor.getColumnIndex("chargeCollectMethod")));
        item.decimalMode = Installment.DecimalScale.fromScale(cursor.getInt(cursor.getColumnIndex("roundingPrecision")));
        item.chargePeriod = Installment.ChargePeriod.fromCode(cursor.getInt(cursor.getColumnIndex("remainderCollectMethod")));
        item.startTime = cursor.getLong(cursor.getColumnIndex("firstTime"));
        item.ended = cursor.getInt(cursor.getColumnIndex("isStopped")) == 1;
        item.settled = cursor.getInt(cursor.getColumnIndex("isFinished")) == 1;
        item.accountId = cursor.getLong(cursor.getColumnIndex("accountId"));
        item.chargeAccountId = cursor.getLong(cursor.getColumnIndex("installmentAccountId"));
        item.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
        item.orderNumber = cursor.getInt(cursor.getColumnIndex("orderNumber"));
        return item;
    }

    private static Installment firstFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }

        Installment item = fromCursor(cursor);
        cursor.close();
        return item;
    }

    private static List<Installment> listFromCursor(Cursor cursor) {
        // A null cursor gives null rather than an empty list, and callers such as
        // hasVisibleAccount check for both.
        if (cursor == null) {
            return null;
        }

        List<Installment> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            Installment item = fromCursor(cursor);
            items.add(item);
        }

        cursor.close();
        return items;
    }
}
