/*
 * Maps Transfer objects to and from rows of the Repayment table and offers lookups, filtered
 * lists, an id list and a sum on a caller-supplied SQLiteDatabase. Several fields sit in columns
 * with other names: pending in isFinal, dueTime in blenderId, remark in nBlenderName, repaidAmount
 * in nLeftAmount and updateTime in nAccessTime, and the queries filter and sort by those column
 * names. fromCursor also fills in a missing order number from createTime, and readFirst and
 * readAll close each non-null cursor they are given. save looks the id up and then updates or
 * inserts.
 */
package bravevex.lonicera.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.model.Transfer;
import bravevex.lonicera.model.Transfer.TransferType;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util.Timeouts;

public class RepaymentDao {

    // Keeps drawing ids until one is not taken yet.
    public static long generateId(SQLiteDatabase writableDatabase) {
        // Each candidate from Timeouts.getDefaultTimeout() is checked with findById against the
        // Repayment table, and the first one with no row is returned.
        while (true) {
            long id = Timeouts.getDefaultTimeout();
            Transfer transfer = findById(writableDatabase, id);
            if (transfer != null) {
                continue;
            }
            return id;
        }
    }

    private static ContentValues toContentValues(Transfer model) {
        // type and visibility must be non-null because their codes are read; timestamp goes to
        // orderNumber, and pending is written into isFinal as 1 or 0.
        ContentValues values = new ContentValues();
        values.put("id", model.transferId);
        values.put("name", model.name);
        values.put("createTime", model.createTime);
        values.put("orderNumber", model.timestamp);
        values.put("visibility", model.visibility.code);
        values.put("type", model.type.code);
        values.put("isFinal", model.pending ? 1 : 0);
        values.put("blenderId", model.dueTime);
        values.put("nBlenderName", model.remark);
        values.put("nTotalAmount", model.amount);
        values.put("nLeftAmount", model.repaidAmount);
        values.put("nAccessTime", model.updateTime);

        return values;
    }

    private static Transfer fromCursor(Cursor cursor) {
        Transfer model = new Transfer();
        model.transferId = cursor.getLong(cursor.getColumnIndex("id"));
        model.name = cursor.getString(cursor.getColumnIndex("name"));
        model.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
        model.timestamp = cursor.getInt(cursor.getColumnIndex("orderNumber"));
        model.visibility = Visibility.fromCode(cursor.getInt(cursor.getColumnIndex("visibility")));
        model.type = TransferType.fromCode(cursor.getInt(cursor.getColumnIndex("type")));
        // isFinal 1 reads as pending; 0 or any other value reads as not pending.
        model.pending = cursor.getInt(cursor.getColumnIndex("isFinal")) == 1;
        model.dueTime = cursor.getLong(cursor.getColumnIndex("blenderId"));
        model.remark = cursor.getString(cursor.getColumnIndex("nBlenderName"));
        model.amount = cursor.getDouble(cursor.getColumnIndex("nTotalAmount"));
        model.repaidAmount = cursor.getDouble(cursor.getColumnIndex("nLeftAmount"));
        model.updateTime = cursor.getLong(cursor.getColumnIndex("nAccessTime"));

        // Without an order number, fall back to the creation time in seconds.
        if (model.timestamp <= 0) {
            // Example: a stored order number of 0 with createTime 1,500,000 gives a timestamp of
            // 1,500; the row itself still holds 0.
            model.timestamp = (int) (model.createTime / 1000);
        }

        return model;
    }

    private static Transfer readFirst(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }

        Transfer model = fromCursor(cursor);
        cursor.close();

        return model;
    }

    private static List<Transfer> readAll(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        List<Transfer> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            Transfer model = fromCursor(cursor);
            result.add(model);
        }
        cursor.close();

        return result;
    }

    public static Transfer findById(SQLiteDatabase writableDatabase, long id) {
        Cursor cursor = writableDatabase.query(
                "Repayment",
                null,
                "id=?",
                new String[]{String.valueOf(id)},
                null,
                null,
                null);
        return readFirst(cursor);
    }

    public static void deleteAll(SQLiteDatabase writableDatabase) {
        writableDatabase.delete("Repayment", null, null);
    }

    public static void insert(SQLiteDatabase writableDatabase, Transfer model) {
        writableDatabase.insert("Repayment", null, toContentValues(model));
    }

    public static void update(SQLiteDatabase writableDatabase, Transfer model) {
        String sql = "id=?";
        writableDatabase.update("Repayment", toContentValues(model), sql, new String[]{String.valueOf(model.transferId)});
    }

    public static void save(SQLiteDatabase writableDatabase, Transfer repayment) {
        // Upsert keyed on transferId: update when a row exists, insert otherwise.
        Transfer find = findById(writableDatabase, repayment.transferId);
        if (find != null) {
            update(writableDatabase, repayment);
        } else {
            insert(writableDatabase, repayment);
        }
    }

    public static List<Transfer> listAll(SQLiteDatabase writableDatabase) {
        // Sorts by the stored orderNumber, so rows kept as 0 or less come before positive numbers
        // even though fromCursor gives them a timestamp from createTime.
        Cursor cursor = writableDatabase.query("Repayment", null, null, null, null, null, "orderNumber asc");
        return readAll(cursor);
    }

    public static List<Transfer> listVisibleByType(SQLiteDatabase writableDatabase, TransferType type) {
        // Rows with isFinal 0 come before rows with 1, and each group is ordered by orderNumber
        // descending.
        Cursor cursor = writableDatabase.query(
                "Repayment",
                null,
                "visibility=? and type=?",
                new String[]{
                        String.valueOf(Visibility.VISIBLE.code),
                        String.valueOf(type.code)},
                null,
                null,
                "isFinal asc,orderNumber desc");
        return readAll(cursor);
    }

    public static List<Transfer> listByBlenderId(SQLiteDatabase writableDatabase, long blenderId) {
        // blenderId is the column that holds dueTime, so this matches visible rows whose dueTime
        // equals the argument, sorted by isFinal, then type code, then orderNumber, all ascending.
        Cursor cursor = writableDatabase.query(
                "Repayment",
                null,
                "visibility=? and blenderId=?",
                new String[]{
                        String.valueOf(Visibility.VISIBLE.code),
                        String.valueOf(blenderId)},
                null,
                null,
                "isFinal asc,type asc,orderNumber asc");
        return readAll(cursor);
    }

    public static List<Transfer> listUnfinishedByType(SQLiteDatabase writableDatabase, TransferType type) {
        // Only visible rows of the given type with isFinal 0, meaning pending is false, with the
        // largest orderNumber first.
        Cursor cursor = writableDatabase.query("Repayment",
                null,
                "visibility=? and type=? and isFinal=0",
                new String[]{
                        String.valueOf(Visibility.VISIBLE.code),
                        String.valueOf(type.code)},
                null,
                null,
                "orderNumber desc");
        return readAll(cursor);
    }

    public static List<Long> findVisibleIdsByType(SQLiteDatabase writableDatabase, TransferType type) {
        // Selects only the id column with the same filter as listUnfinishedByType but no ordering;
        // returns null only when there is no cursor.
        Cursor cursor = writableDatabase.query("Repayment",
                new String[]{"id"},
                "visibility=? and type=? and isFinal=0",
                new String[]{
                        String.valueOf(Visibility.VISIBLE.code),
                        String.valueOf(type.code)},
                null,
                null,
                null);
        if (cursor == null) {
            return null;
        }
        List<Long> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex("id"));
            result.add(id);
        }
        cursor.close();
        return result;
    }

    public static Transfer findLatestUnfinishedByType(SQLiteDatabase writableDatabase, TransferType type) {
        // Picks the matching row with the largest nAccessTime, which holds updateTime; readFirst
        // returns null when nothing matches.
        String sql = "select * from Repayment where visibility=? and type=? and isFinal=0 order by nAccessTime desc limit 1";
        Cursor cursor = writableDatabase.rawQuery(sql, new String[]{
                String.valueOf(Visibility.VISIBLE.code),
                String.valueOf(type.code)});
        return readFirst(cursor);
    }

    public static double sumUnfinishedLeftAmount(SQLiteDatabase writableDatabase, TransferType type) {
        // sum() yields a single row even when nothing matches, with a NULL value in that case; the
        // summed column nLeftAmount is where repaidAmount is stored.
        String sql = "select sum(nLeftAmount) as nLeftAmount from Repayment where isFinal=0 and visibility=? and type=?";
        Cursor cursor = writableDatabase.rawQuery(sql, new String[]{
                String.valueOf(Visibility.VISIBLE.code),
                String.valueOf(type.code)});
        if (cursor == null) {
            return 0;
        }
        double result = 0;
        if (cursor.moveToNext()) {
            result = cursor.getDouble(cursor.getColumnIndex("nLeftAmount"));
        }
        cursor.close();
        return result;
    }

    public static void updateVisibility(SQLiteDatabase writableDatabase, long repaymentId, Visibility visibility) {
        // Only the visibility column changes; an id with no row updates nothing.
        ContentValues values = new ContentValues();
        values.put("visibility", visibility.code);
        writableDatabase.update("Repayment", values, "id=?", new String[]{String.valueOf(repaymentId)});
    }

}
