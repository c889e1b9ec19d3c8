/*
 * Stores and queries the TransactionTag join rows that attach tags to transactions. Rows map to
 * RecordRef, with parentId as the transaction id and refId as the tag id. readTransactionTag does
 * the column mapping, readFirstTransactionTag and readList wrap it with cursor handling, and the
 * id-list queries collect parentId from each row. Bulk deletes build an IN list from joined ids,
 * and deleteByTransactionIdsInBatches splits long id lists before calling deleteByTransactionIds.
 */
package bravevex.lonicera.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.model.RecordRef;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.util.Timeouts;

public class TransactionTagDao {

    /**
     * title is stored as nTagName next to tagId, so each row keeps its own copy of the tag name.
     */
    private static ContentValues toValues(RecordRef transactionTag) {
        ContentValues values = new ContentValues();
        values.put("id", transactionTag.recordId);
        values.put("transactionId", transactionTag.parentId);
        values.put("tagId", transactionTag.refId);
        values.put("nTagName", transactionTag.title);
        return values;
    }

    /**
     * Adds one id per matching row. The result is null only when the cursor is null.
     */
    public static List<Long> listTransactionIdsByTagId(SQLiteDatabase database, long tagId) {
        Cursor cursor = database.rawQuery("select * from TransactionTag where tagId=?",
                new String[]{String.valueOf(tagId)});
        if (cursor == null) {
            return null;
        }

        List<Long> transactionIds = new ArrayList<>();
        while (cursor.moveToNext()) {
            RecordRef transactionTag = readTransactionTag(cursor);
            transactionIds.add(transactionTag.parentId);
        }
        if (cursor != null) {
            cursor.close();
        }
        return transactionIds;
    }

    /**
     * Null or empty input gives null rather than an empty list. No distinct is applied, so a
     * transaction carrying two of the given tags appears twice. The ids are joined as text into
     * the SQL rather than bound.
     */
    public static List<Long> listTransactionIdsByTagIds(SQLiteDatabase database, List<Long> tagIds) {
        if (tagIds == null || tagIds.isEmpty()) {
            return null;
        }

        Cursor cursor = database.rawQuery("select * from TransactionTag where tagId in(" +
                        StringUtils.joinList(tagIds, ",") + ")",
                null);
        if (cursor == null) {
            return null;
        }

        List<Long> transactionIds = new ArrayList<>();
        while (cursor.moveToNext()) {
            RecordRef transactionTag = readTransactionTag(cursor);
            transactionIds.add(transactionTag.parentId);
        }
        if (cursor != null) {
            cursor.close();
        }
        return transactionIds;
    }

    private static RecordRef readFirstTransactionTag(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        // Closes the cursor on both the empty path and the found path.
        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }

        RecordRef transactionTag = readTransactionTag(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return transactionTag;
    }

    public static void insert(SQLiteDatabase database, RecordRef transactionTag) {
        database.insert("TransactionTag", null, toValues(transactionTag));
    }

    private static List<RecordRef> readList(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        List<RecordRef> transactionTags = new ArrayList<>();
        while (cursor.moveToNext()) {
            RecordRef transactionTag = readTransactionTag(cursor);
            transactionTags.add(transactionTag);
        }
        if (cursor != null) {
            cursor.close();
        }
        return transactionTags;
    }

    public static List<Long> listDistinctTransactionIds(SQLiteDatabase database) {
        // Each transaction with at least one tag row appears once.
        Cursor cursor = database.rawQuery("select DISTINCT transactionId from TransactionTag", null);
        if (cursor == null) {
            return null;
        }

        List<Long> transactionIds = new ArrayList<>();
        while (cursor.moveToNext()) {
            long tId = cursor.getLong(cursor.getColumnIndex("transactionId"));
            transactionIds.add(tId);
        }
        cursor.close();
        return transactionIds;
    }

    public static void deleteByTransactionId(SQLiteDatabase database, long transactionId) {
        database.delete("TransactionTag", "transactionId=?", new String[]{String.valueOf(transactionId)});
    }

    public static void insertAll(SQLiteDatabase database, List<RecordRef> transactionTags) {
        for (int i = 0; transactionTags != null && i < transactionTags.size(); i++) {
            insert(database, transactionTags.get(i));
        }
    }

    public static RecordRef findById(SQLiteDatabase database, long id) {
        Cursor cursor = database.query("TransactionTag", null,
                "id=?", new String[]{String.valueOf(id)}, null, null, null);
        return readFirstTransactionTag(cursor);
    }

    public static void deleteAll(SQLiteDatabase database) {
        database.delete("TransactionTag", null, null);
    }

    /**
     * Null or empty input does nothing. Otherwise one statement removes every tag row of the
     * listed transactions.
     */
    public static void deleteByTransactionIds(SQLiteDatabase database, List<Long> transactionIds) {
        if (transactionIds == null || transactionIds.isEmpty()) {
            return;
        }

        database.execSQL("delete from TransactionTag where transactionId in (" +
                StringUtils.joinList(transactionIds, ",") + ")");
    }

    public static List<RecordRef> listAll(SQLiteDatabase database) {
        Cursor cursor = database.query("TransactionTag", null, null, null, null, null, null);
        return readList(cursor);
    }

    private static RecordRef readTransactionTag(Cursor cursor) {
        RecordRef transactionTag = new RecordRef();
        transactionTag.recordId = cursor.getLong(cursor.getColumnIndex("id"));
        transactionTag.parentId = cursor.getLong(cursor.getColumnIndex("transactionId"));
        transactionTag.refId = cursor.getLong(cursor.getColumnIndex("tagId"));
        transactionTag.title = cursor.getString(cursor.getColumnIndex("nTagName"));
        return transactionTag;
    }

    /**
     * 分批删除事务标签
     */
    public static void deleteByTransactionIdsInBatches(SQLiteDatabase database, List<Long> transactionIds) {
        if (transactionIds == null || transactionIds.isEmpty()) {
            return;
        }

        // Lists of up to 1000 ids go out in one statement, and longer lists are cut into slices of
        // at most 1000. Example: 2500 ids delete [0,1000), then [1000,2000), then [2000,2500).
        final int batchSize = 1000;
        if (transactionIds.size() <= batchSize) {
            deleteByTransactionIds(database, transactionIds);
            return;
        }

        int from = 0, to = 0;
        while (transactionIds.size() > from) {
            to = from + batchSize;
            // Math.min keeps the last slice inside the list. subList is a view, so the list must
            // not change during the loop.
            deleteByTransactionIds(database, transactionIds.subList(from, Math.min(to, transactionIds.size())));
            from = to;
        }
    }

    public static long nextUnusedId(SQLiteDatabase database) {
        // keep generating ids until one is not taken yet
        while (true) {
            // Each candidate from Timeouts.getDefaultTimeout is returned once findById finds no
            // row with that id.
            long id = Timeouts.getDefaultTimeout();
            RecordRef other = findById(database, id);
            if (other == null) {
                return id;
            }
        }
    }
}
