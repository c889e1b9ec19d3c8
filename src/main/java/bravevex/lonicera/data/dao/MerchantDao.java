/*
 * Maps Merchant objects to and from rows of the Merchant table and offers lookups, lists, counts
 * and writes on a caller-supplied SQLiteDatabase. toContentValues and fromCursor hold the column
 * mapping in both directions, and readFirst and readAll turn a cursor into one object or a list
 * and close it. The archived flag is kept in the deleted column, so markDeleted hides a merchant
 * from listActive and countActive while leaving the row in place, whereas deleteById and deleteAll
 * remove rows. save picks update or insert by looking the id up first.
 */
package bravevex.lonicera.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.model.Merchant;
import bravevex.lonicera.util.Timeouts;

public class MerchantDao {

    // Keeps drawing ids until one is not taken yet.
    public static long generateId(SQLiteDatabase writableDatabase) {
        // Each candidate from Timeouts.getDefaultTimeout() is tested against the Merchant table
        // with findById, and the first one without a row is returned.
        while (true) {
            long id = Timeouts.getDefaultTimeout();
            Merchant merchant = findById(writableDatabase, id);
            if (merchant != null) {
                continue;
            }
            return id;
        }
    }

    private static ContentValues toContentValues(Merchant model) {
        // Column names differ from field names: archived goes to deleted as 1 or 0, syncTime to
        // accessTime, sortOrder to nTransactionCount and modifyTime to nAccessTime; fromCursor
        // reads the same pairs back.
        ContentValues values = new ContentValues();
        values.put("id", model.merchantId);
        values.put("name", model.name);
        values.put("deleted", model.archived ? 1 : 0);
        values.put("createTime", model.createTime);
        values.put("updateTime", model.updateTime);
        values.put("accessTime", model.syncTime);
        values.put("nTransactionCount", model.sortOrder);
        values.put("nAccessTime", model.modifyTime);

        return values;
    }

    private static Merchant fromCursor(Cursor cursor) {
        Merchant model = new Merchant();
        model.merchantId = cursor.getLong(cursor.getColumnIndex("id"));
        model.name = cursor.getString(cursor.getColumnIndex("name"));
        // Only a stored 1 reads as archived; 0 or any other number reads as not archived.
        model.archived = cursor.getInt(cursor.getColumnIndex("deleted")) == 1;
        model.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
        model.updateTime = cursor.getLong(cursor.getColumnIndex("updateTime"));
        model.syncTime = cursor.getLong(cursor.getColumnIndex("accessTime"));
        model.sortOrder = cursor.getInt(cursor.getColumnIndex("nTransactionCount"));
        model.modifyTime = cursor.getLong(cursor.getColumnIndex("nAccessTime"));

        return model;
    }

    private static Merchant readFirst(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }
        Merchant model = fromCursor(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return model;
    }

    private static List<Merchant> readAll(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        List<Merchant> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            Merchant model = fromCursor(cursor);
            result.add(model);
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    public static Merchant findById(SQLiteDatabase writableDatabase, long id) {
        Cursor cursor = writableDatabase.query(
                "Merchant",
                null,
                "id=?",
                new String[]{String.valueOf(id)},
                null,
                null,
                null);
        return readFirst(cursor);
    }

    public static Merchant findByName(SQLiteDatabase writableDatabase, String name) {
        // Matches the name exactly; if several rows share it, readFirst returns whichever row the
        // query yields first.
        Cursor cursor = writableDatabase.query(
                "Merchant",
                null,
                "name=?",
                new String[]{name},
                null,
                null,
                null);
        return readFirst(cursor);
    }

    public static void deleteAll(SQLiteDatabase writableDatabase) {
        writableDatabase.delete("Merchant", null, null);
    }

    public static void deleteById(SQLiteDatabase writableDatabase, long id) {
        writableDatabase.delete("Merchant", "id=?", new String[]{String.valueOf(id)});
    }

    public static void markDeleted(SQLiteDatabase writableDatabase, long id) {
        // Soft delete: the row stays, with deleted set to 1 through a full update; an id with no
        // row changes nothing.
        Merchant merchant = findById(writableDatabase, id);
        if (merchant != null) {
            merchant.archived = true;
            update(writableDatabase, merchant);
        }
    }

    public static void insertAll(SQLiteDatabase writableDatabase, List<Merchant> merchants) {
        // All inserts share one transaction, so if anything in the loop throws, endTransaction
        // runs without the success mark and the rows inserted so far are rolled back. A null list
        // commits an empty transaction.
        writableDatabase.beginTransaction();
        try {
            if (merchants != null) {
                for (int i = 0; i < merchants.size(); i++) {
                    insert(writableDatabase, merchants.get(i));
                }
            }
            writableDatabase.setTransactionSuccessful();
        } finally {
            writableDatabase.endTransaction();
        }
    }

    public static void insert(SQLiteDatabase writableDatabase, Merchant model) {
        writableDatabase.insert("Merchant", null, toContentValues(model));
    }

    public static void update(SQLiteDatabase writableDatabase, Merchant model) {
        String sql = "id=?";
        // Rewrites every column from the model, matching the row on merchantId.
        writableDatabase.update("Merchant", toContentValues(model), sql, new String[]{String.valueOf(model.merchantId)});
    }

    public static void save(SQLiteDatabase writableDatabase, Merchant merchant) {
        // Upsert keyed on merchantId: update when findById finds a row, insert otherwise.
        Merchant found = findById(writableDatabase, merchant.merchantId);
        if (found != null) {
            update(writableDatabase, merchant);
        } else {
            insert(writableDatabase, merchant);
        }
    }

    public static List<Merchant> listActive(SQLiteDatabase writableDatabase) {
        // Non-archived merchants only, with the highest sortOrder (stored in nTransactionCount)
        // first.
        Cursor cursor = writableDatabase.query(
                "Merchant",
                null,
                "deleted=0",
                null,
                null,
                null,
                "nTransactionCount desc");
        return readAll(cursor);
    }

    public static int countActive(SQLiteDatabase writableDatabase) {
        int result = 0;
        // count(*) returns one row even when no merchant matches, so the result falls back to 0
        // only when that count is 0 or the cursor is null.
        String sql = "select count(*) as count from Merchant where deleted=0";
        Cursor cursor = writableDatabase.rawQuery(sql, null);
        if (cursor == null) {
            return 0;
        }
        if (cursor.moveToNext()) {
            result = cursor.getInt(cursor.getColumnIndex("count"));
        }
        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    public static List<Merchant> listRecentlyAccessed(SQLiteDatabase writableDatabase) {
        // There is no deleted filter, so archived merchants are included; rows are ordered by
        // modifyTime, stored in nAccessTime, largest first.
        Cursor cursor = writableDatabase.query("Merchant", null, null, null, null, null, "nAccessTime desc");
        return readAll(cursor);
    }

}
