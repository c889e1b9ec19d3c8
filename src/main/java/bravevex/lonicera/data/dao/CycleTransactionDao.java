/*
 * Reads and writes recurring-transaction rows in the CycleTransaction table, converting between
 * RecurringTransaction objects and rows through the paired toContentValues and fromCursor
 * mappings. Reads go through db.query or rawQuery and are turned into objects by firstFromCursor
 * or listFromCursor, each of which closes the cursor it is given. Writes go through save, insert
 * or update, and save and insert also replace the linked tag rows through saveTags and
 * TransactionTagDao. insert writes item.id as it stands, and generateId is the shown way to pick
 * an id no row uses yet.
 */
package bravevex.lonicera.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.RecordRef;
import bravevex.lonicera.model.RecurringTransaction;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util.Timeouts;

/**
 * DAO for the CycleTransaction table. Each row's tags are kept as separate rows through
 * TransactionTagDao, keyed by the row id. Every method is static and works on the database the
 * caller passes in.
 */
public class CycleTransactionDao {
    /**
     * Upsert by id. An existing row is overwritten in place; otherwise a new row is inserted. Both
     * paths rewrite the tag rows, and insert does that itself.
     */
    public static void save(SQLiteDatabase db, RecurringTransaction item) {
        // Existence is tested by loading the whole row; the loaded object is not used beyond the
        // null check.
        RecurringTransaction oldItem = findById(db, item.id);
        if (oldItem != null) {
            update(db, item);
            saveTags(db, item.id, item.tags);
        } else {
            insert(db, item);
        }
    }

    /**
     * Counts every row in the table, and a null cursor counts as zero. The value is read through
     * the SQL alias, so renaming the alias means changing the getColumnIndex argument too.
     */
    public static int countAll(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("select count(*) as count from CycleTransaction", null);
        if (cursor == null) {
            return 0;
        }

        int count = 0;
        // count(*) returns exactly one row, so moveToNext steps onto it; count stays 0 only if no
        // row comes back.
        if (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();
        return count;
    }

    public static int countUnfinished(SQLiteDatabase db) {
        // nextTime holds generatedCount and totalTimes holds maxCount, so this counts cycles that
        // have produced fewer occurrences than their limit. Example: maxCount 12 with
        // generatedCount 5 is counted; 12 with 12 is not.
        Cursor cursor = db.rawQuery("select count(*) as count from CycleTransaction where nextTime<totalTimes", null);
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
     * Removes only the main row. Tag rows written by saveTags are not touched here.
     */
    public static void deleteById(SQLiteDatabase db, long id) {
        db.delete("CycleTransaction", "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Draws candidates from Timeouts.getDefaultTimeout and tries again for as long as findById
     * finds a row with that id. Each try costs one query, and nothing reserves the id between this
     * check and a later insert.
     */
    public static long generateId(SQLiteDatabase db) {
        long newId;
        while (true) {
            newId = Timeouts.getDefaultTimeout();
            RecurringTransaction oldItem = findById(db, newId);
            if (oldItem == null) {
                break;
            }
        }
        return newId;
    }

    public static boolean hasDue(SQLiteDatabase db) {
        // Loads every row and asks each object through RecurringTransaction.isDue instead of
        // filtering in SQL. Returns true on the first due item, and false for a null result or an
        // empty table.
        List<RecurringTransaction> items = listAll(db);
        if (items == null || items.isEmpty()) {
            return false;
        }

        for (int i = 0; i < items.size(); i++) {
            RecurringTransaction item = items.get(i);
            if (item.isDue()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The caller supplies the id. Tag rows are written after the main row and are linked to it by
     * that same id.
     */
    public static void insert(SQLiteDatabase db, RecurringTransaction item) {
        ContentValues values = toContentValues(item);
        db.insert("CycleTransaction", null, values);

        saveTags(db, item.id, item.tags);
    }

    public static List<RecurringTransaction> listAll(SQLiteDatabase db) {
        // No order clause, so this query does not fix the order of the returned list.
        Cursor cursor = db.query("CycleTransaction", null, null, null, null, null, null);
        return listFromCursor(cursor);
    }

    /**
     * Column names here must stay in step with fromCursor. Enums are stored by code or value, and
     * booleans as 1 or 0. The tags list is not part of this row and goes through
     * saveTags instead.
     */
    private static ContentValues toContentValues(RecurringTransaction item) {
        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("type", item.type.code);
        values.put("outAccountId", item.outAccountId);
        values.put("inAccountId", item.inAccountId);
        values.put("projectId", item.projectId);
        values.put("accountId", item.accountId);
        values.put("amount", item.amount);
        values.put("currencyCode", item.currencyCode);
        values.put("baseCurrencyCode", item.baseCurrencyCode);
        values.put("baseRate", item.baseRate);
        values.put("accountCurrencyCode", item.accountCurrencyCode);
        values.put("accountRate", item.accountRate);
        values.put("outCurrencyCode", item.outCurrencyCode);
        values.put("outRate", item.outRate);
        values.put("inCurrencyCode", item.inCurrencyCode);
        values.put("inRate", item.inRate);
        values.put("categoryId", item.categoryId);
        // groupId is stored in the merchantId column, and fromCursor reads it back into groupId.
        values.put("merchantId", item.groupId);
        values.put("datePosted", item.datePosted);
        values.put("latitude", item.latitude);
        values.put("longitude", item.longitude);
        values.put("createTime", item.createTime);
        values.put("address", item.address);
        values.put("note", item.note);
        values.put("cycleName", item.name);
        values.put("cycle", item.cycle.value);
        // The names cross here: maxCount goes to totalTimes and generatedCount to nextTime, which
        // are the two columns countUnfinished compares.
        values.put("totalTimes", item.maxCount);
        values.put("nextTime", item.generatedCount);
        values.put("children", item.generatedIds);
        // The three flags land in columns whose names differ from their fields: checked in
        // notIncludedInBudget, fixedAmount in hasCharge, enabled in chargeFromOut.
        values.put("notIncludedInBudget", item.checked ? 1 : 0);
        values.put("hasCharge", item.fixedAmount ? 1 : 0);
        values.put("chargeAmount", item.amount2);
        values.put("chargeFromOut", item.enabled ? 1 : 0);
        return values;
    }

    public static void update(SQLiteDatabase db, RecurringTransaction item) {
        ContentValues values = toContentValues(item);
        // Matches on id and overwrites every column from toContentValues. If no row has that id
        // nothing is written, so save sends ids that are not yet stored to insert instead.
        db.update("CycleTransaction", values, "id=?", new String[]{String.valueOf(item.id)});
    }

    /**
     * Replaces the tag rows of one cycle transaction. Deletion runs before the inserts, so a
     * null or empty list leaves no rows behind. Swapping the order would remove the rows just
     * inserted.
     */
    public static void saveTags(SQLiteDatabase db, long cycleTransactionId, List<Category2> tags) {
        TransactionTagDao.deleteByTransactionId(db, cycleTransactionId);
        if (tags != null && !tags.isEmpty()) {
            for (int i = 0; i < tags.size(); i++) {
                Category2 tag = tags.get(i);
                RecordRef recordRef = new RecordRef();
                // A new id is taken for each tag.
                recordRef.recordId = TransactionTagDao.nextUnusedId(db);
                // Each tag row stores the tag's categoryId and name as refId and title, and the
                // owning cycle transaction's id as parentId.
                recordRef.refId = tag.categoryId;
                recordRef.title = tag.name;
                recordRef.parentId = cycleTransactionId;
                TransactionTagDao.insert(db, recordRef);
            }
        }
    }

    public static RecurringTransaction findById(SQLiteDatabase db, long id) {
        // Returns null when no row matches or the cursor is null.
        Cursor cursor = db.query("CycleTransaction", null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        return firstFromCursor(cursor);
    }

    /**
     * Reads columns by name, so every name here must exist in the table and agree with
     * toContentValues. Enums are rebuilt with TransactionType.fromCode and Cycle.fromValue, and a
     * flag is true only when the stored value is exactly 1.
     */
    private static RecurringTransaction fromCursor(Cursor cursor) {
        RecurringTransaction item = new RecurringTransaction();

        item.id = cursor.getLong(cursor.getColumnIndex("id"));
        item.type = TransactionType.fromCode(cursor.getInt(cursor.getColumnIndex("type")));
        item.outAccountId = cursor.getLong(cursor.getColumnIndex("outAccountId"));
        item.inAccountId = cursor.getLong(cursor.getColumnIndex("inAccountId"));
        item.projectId = cursor.getLong(cursor.getColumnIndex("projectId"));
        item.accountId = cursor.getLong(cursor.getColumnIndex("accountId"));
        item.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
        item.currencyCode = cursor.getString(cursor.getColumnIndex("currencyCode"));
        item.baseCurrencyCode = cursor.getString(cursor.getColumnIndex("baseCurrencyCode"));
        item.baseRate = cursor.getDouble(cursor.getColumnIndex("baseRate"));
        item.accountCurrencyCode = cursor.getString(cursor.getColumnIndex("accountCurrencyCode"));
        item.accountRate = cursor.getDouble(cursor.getColumnIndex("accountRate"));
        item.outCurrencyCode = cursor.getString(cursor.getColumnIndex("outCurrencyCode"));
        item.outRate = cursor.getDouble(cursor.getColumnIndex("outRate"));
        item.inCurrencyCode = cursor.getString(cursor.getColumnIndex("inCurrencyCode"));
        item.inRate = cursor.getDouble(cursor.getColumnIndex("inRate"));
        item.categoryId = cursor.getLong(cursor.getColumnIndex("categoryId"));
        item.groupId = cursor.getLong(cursor.getColumnIndex("merchantId"));
        item.datePosted = cursor.getInt(cursor.getColumnIndex("datePosted"));
        item.createTime = cursor.getInt(cursor.getColumnIndex("createTime"));
        item.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        item.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
        item.note = cursor.getString(cursor.getColumnIndex("note"));
        item.address = cursor.getString(cursor.getColumnIndex("address"));

        item.name = cursor.getString(cursor.getColumnIndex("cycleName"));
        item.cycle = RecurringTransaction.Cycle.fromValue(cursor.getInt(cursor.getColumnIndex("cycle")));
        item.maxCount = cursor.getInt(cursor.getColumnIndex("totalTimes"));
        item.generatedCount = cursor.getInt(cursor.getColumnIndex("nextTime"));
        item.generatedIds = cursor.getString(cursor.getColumnIndex("children"));

        item.checked = cursor.getInt(cursor.getColumnIndex("notIncludedInBudget")) == 1;

        item.fixedAmount = cursor.getInt(cursor.getColumnIndex("hasCharge")) == 1;
        item.amount2 = cursor.getDouble(cursor.getColumnIndex("chargeAmount"));
        item.enabled = cursor.getInt(cursor.getColumnIndex("chargeFromOut")) == 1;
        return item;
    }

    private static RecurringTransaction firstFromCursor(Cursor cursor) {
        // A fresh cursor sits before the first row, so moveToNext lands on the first result. Only
        // that row is mapped, and the cursor is closed on both paths.
        if (cursor == null) {
            return null;
        }

        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }

        RecurringTransaction item = fromCursor(cursor);
        cursor.close();
        return item;
    }

    private static List<RecurringTransaction> listFromCursor(Cursor cursor) {
        // Returns null rather than an empty list for a null cursor, which is why callers such as
        // hasDue check for both.
        if (cursor == null) {
            return null;
        }

        List<RecurringTransaction> items = new ArrayList<>();
        // Maps rows in cursor order until moveToNext returns false, then closes the cursor, so the
        // caller never holds it.
        while (cursor.moveToNext()) {
            RecurringTransaction item = fromCursor(cursor);
            items.add(item);
        }

        cursor.close();
        return items;
    }
}
