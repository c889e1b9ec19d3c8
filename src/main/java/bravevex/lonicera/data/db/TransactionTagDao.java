/*
 * Stores links between transactions and tags in the TransactionTag table, each row holding a
 * transaction id, a tag id and a copy of the tag's name. search and getTransactionIds return rows
 * keyed by transaction id in a LongSparseArray, which keeps one entry per transaction. The
 * remaining methods read and write rows through translate, obtain and obtainAll. delete works on a
 * transaction id rather than a row id, so it removes every tag of that transaction.
 */
package bravevex.lonicera.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.data.bean.TransactionTag;
import bravevex.lonicera.util.StringUtils;

public class TransactionTagDao {

    /**
     * Reads every row and filters in Java rather than in SQL, keeping rows whose stored tag name
     * passes StringUtils.containsIgnoreCase against keyword. Results are keyed by transaction id.
     * When two tags of one transaction both match, the row read later replaces the earlier one, so
     * the array holds one entry for that transaction.
     */
    public static LongSparseArray<TransactionTag> search(SQLiteDatabase db, String keyword) {
        Cursor cursor = db.rawQuery("select * from " + TransactionTagTable.TABLE_NAME, null);
        if (cursor != null) {
            LongSparseArray<TransactionTag> rtn = new LongSparseArray<>();
            while (cursor.moveToNext()) {
                TransactionTag tt = translate(cursor);
                if (StringUtils.containsIgnoreCase(tt.nTagName, keyword)) {
                    rtn.put(tt.transactionId, tt);
                }
            }
            if (null != cursor) {
                cursor.close();
            }
            return rtn;
        }
        return null;
    }

    /**
     * Collects the rows for tagId keyed by transactionId, so a key lookup on the result tells
     * whether a transaction carries the tag. A transaction linked to the same tag twice appears
     * once, as the last row read.
     */
    public static LongSparseArray<TransactionTag> getTransactionIds(SQLiteDatabase db, long tagId) {
        Cursor cursor = db.rawQuery("select * from " + TransactionTagTable.TABLE_NAME + " where " + TransactionTagTable.TAG_ID + "=?",
                new String[]{String.valueOf(tagId)});
        if (cursor != null) {
            LongSparseArray<TransactionTag> rtn = new LongSparseArray<>();
            while (cursor.moveToNext()) {
                TransactionTag tt = translate(cursor);
                rtn.put(tt.transactionId, tt);
            }
            if (null != cursor) {
                cursor.close();
            }
            return rtn;
        }
        return null;
    }

    public static void add(SQLiteDatabase db, TransactionTag transactiontag) {
        db.insert(TransactionTagTable.TABLE_NAME, null,
                translate(transactiontag));
    }

    /**
     * Inserts one by one without a shared transaction; a null list does nothing.
     */
    public static void addAll(SQLiteDatabase db, List<TransactionTag> transactiontags) {
        for (int i = 0; transactiontags != null && i < transactiontags.size(); i++) {
            add(db, transactiontags.get(i));
        }
    }

    public static void update(SQLiteDatabase db, TransactionTag transactiontag) {
        db.update(TransactionTagTable.TABLE_NAME, translate(transactiontag),
                TransactionTagTable.ROW_ID + "=?", new String[]{String.valueOf(transactiontag.id)});
    }

    /**
     * Matches on row id. The id is not part of the written values, so update keeps the row's id
     * and add lets the table assign one.
     */
    public static void addOrUpdate(SQLiteDatabase db, TransactionTag transactiontag) {
        TransactionTag exists = find(db, transactiontag.id);
        if (exists != null) {
            update(db, transactiontag);
        } else {
            add(db, transactiontag);
        }
    }

    /**
     * Matches on TRANSACTION_ID, so all tag rows of that transaction are removed at once.
     */
    public static void delete(SQLiteDatabase db, long transactionId) {
        db.delete(TransactionTagTable.TABLE_NAME, TransactionTagTable.TRANSACTION_ID + "=?",
                new String[]{String.valueOf(transactionId)});
    }

    public static void deleteAll(SQLiteDatabase db) {
        db.delete(TransactionTagTable.TABLE_NAME, null, null);
    }

    /**
     * No close is needed here, because obtain closes the cursor on both the hit and the miss path.
     */
    public static TransactionTag find(SQLiteDatabase db, int id) {
        Cursor cursor = db.query(TransactionTagTable.TABLE_NAME, null, TransactionTagTable.ROW_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null);
        return obtain(cursor);
    }

    public static List<TransactionTag> getAll(SQLiteDatabase db) {
        Cursor cursor = db.query(TransactionTagTable.TABLE_NAME, null, null, null, null, null, null);
        return obtainAll(cursor);
    }

    /**
     * Returns 0 when the query yields no cursor or no row.
     */
    public static int getCount(SQLiteDatabase db) {
        int count = 0;
        Cursor cursor = db.rawQuery("select count(*) as count from " + TransactionTagTable.TABLE_NAME, null);
        if (cursor == null) {
            count = 0;
        } else {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("count"));
            }
            cursor.close();
        }
        return count;
    }

    /**
     * page is zero-based. Page 1 with count 50 gives "50,50", which selects rows 51 to 100. With
     * no order by clause, SQLite decides which rows fall on each page.
     */
    public static List<TransactionTag> getPage(SQLiteDatabase db, int page, int count) {
        Cursor cursor = null;

        int offsets = page * count;
        cursor = db.query(TransactionTagTable.TABLE_NAME, null, null, null, null, null, null, offsets + "," + count);
        return obtainAll(cursor);
    }

    /**
     * Closes the cursor on both paths, so callers get a closed cursor back and must not read from
     * it afterwards.
     */
    private static TransactionTag obtain(Cursor cursor) {
        if (null != cursor) {
            if (cursor.moveToNext()) {
                TransactionTag result = translate(cursor);
                if (null != cursor) {
                    cursor.close();
                }
                return result;
            } else {
                cursor.close();
            }
        }
        return null;
    }

    private static List<TransactionTag> obtainAll(Cursor cursor) {
        if (null != cursor) {
            List<TransactionTag> transactiontags = new ArrayList<TransactionTag>();
            while (cursor.moveToNext()) {
                TransactionTag transactiontag = translate(cursor);
                transactiontags.add(transactiontag);
            }
            if (null != cursor) {
                cursor.close();
            }
            return transactiontags;
        }
        return null;
    }

    /**
     * The cursor must already be positioned on a row.
     */
    private static TransactionTag translate(Cursor cursor) {
        TransactionTag transactiontag = new TransactionTag();

        transactiontag.id = cursor.getInt(cursor.getColumnIndex(TransactionTagTable.ROW_ID));
        transactiontag.transactionId = cursor.getLong(cursor.getColumnIndex(TransactionTagTable.TRANSACTION_ID));
        transactiontag.tagId = cursor.getLong(cursor.getColumnIndex(TransactionTagTable.TAG_ID));
        transactiontag.nTagName = cursor.getString(cursor.getColumnIndex(TransactionTagTable.nTAG_NAME));

        return transactiontag;
    }

    /**
     * The id is left out, so the table assigns it on insert and update never changes it.
     */
    private static ContentValues translate(TransactionTag transactiontag) {
        ContentValues cv = new ContentValues();

        cv.put(TransactionTagTable.TRANSACTION_ID, transactiontag.transactionId);
        cv.put(TransactionTagTable.TAG_ID, transactiontag.tagId);
        cv.put(TransactionTagTable.nTAG_NAME, transactiontag.nTagName);

        return cv;
    }

    public static class TransactionTagTable {
        // table name
        public static final String TABLE_NAME = "TransactionTag";
        // colum
        public static final String ROW_ID = "id";
        public static final String TRANSACTION_ID = "transactionId";
        public static final String TAG_ID = "tagId";

        public static final String nTAG_NAME = "nTagName";
    }
}
