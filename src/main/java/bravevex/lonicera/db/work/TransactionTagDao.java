/*
 * Static helpers over the TransactionTag table, whose rows link a transaction id to a tag id and
 * carry a copy of the tag name in nTagName. Rows and objects are converted by the two private
 * translate overloads. obtain and obtainAll consume a cursor and close it. Lookups run three ways:
 * search matches tag names in memory, getTransactionIds selects by tagId, and getPage reads a
 * LIMIT window. delete removes rows by transaction id rather than by row id.
 */
package bravevex.lonicera.db.work;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.bean.TransactionTag;
import bravevex.lonicera.utils.LongIdGenerator;
import bravevex.lonicera.util.StringUtils;

/**
 * 交易对应的标签信息
 */
public class TransactionTagDao {
    /**
     * 获取未被占用的标签对应ID
     */
    public static long nextId(SQLiteDatabase database) {
        long id = LongIdGenerator.next();
        // Regenerates until find returns null. Each attempt runs one query.
        while (find(database, id) != null) {
            id = LongIdGenerator.next();
        }
        return id;
    }

    /**
     * 搜索标签名称含有特定关键字的所有交易，返回交易id到交易的映射
     */
    public static LongSparseArray<TransactionTag> search(SQLiteDatabase database, String key) {
        // Reads every mapping row and filters in memory, because the tag name match is done by
        // StringUtils.containsIgnoreCase rather than in SQL.
        Cursor cursor = database.rawQuery("select * from TransactionTag", null);
        if (cursor != null) {
            LongSparseArray<TransactionTag> result = new LongSparseArray<>();
            while (cursor.moveToNext()) {
                TransactionTag tag = translate(cursor);
                if (StringUtils.containsIgnoreCase(tag.nTagName, key)) {
                    // Keyed by transactionId, so when one transaction has several tags matching
                    // the key, the later row replaces the earlier one. The map holds at most one
                    // tag per transaction.
                    result.put(tag.transactionId, tag);
                }
            }

            if (cursor != null) {
                cursor.close();
            }
            // Empty when no tag name contains the key. Null only when the query gave no cursor.
            return result;
        }
        return null;
    }

    /**
     * 查询含有特定标签的所有交易记录id
     */
    public static List<Long> getTransactionIds(SQLiteDatabase database, long tagId) {
        Cursor cursor = database.rawQuery("select * from TransactionTag where tagId=?", new String[]{String.valueOf(tagId)});
        if (cursor != null) {
            List<Long> transactionIds = new ArrayList<>();
            while (cursor.moveToNext()) {
                TransactionTag transactionTag = translate(cursor);
                // Ids come in the order the query yields rows. The list is empty when no row has
                // this tagId.
                transactionIds.add(transactionTag.transactionId);
            }

            if (cursor != null) {
                cursor.close();
            }
            return transactionIds;
        }
        return null;
    }

    /**
     * 添加对应信息
     */
    public static void add(SQLiteDatabase database, TransactionTag transactiontag) {
        ContentValues cv = translate(transactiontag);
        database.insert("TransactionTag", null, cv);
    }

    /**
     * 添加一组对应信息
     */
    public static void addAll(SQLiteDatabase database, List<TransactionTag> transactiontags) {
        // No transaction is opened, so each insert stands alone and rows added before a failure
        // stay written. A null list does nothing.
        for (int i = 0; transactiontags != null && i < transactiontags.size(); i++) {
            add(database, transactiontags.get(i));
        }
    }

    /**
     * 修改对应信息
     */
    public static void update(SQLiteDatabase database, TransactionTag transactiontag) {
        ContentValues cv = translate(transactiontag);
        database.update("TransactionTag", cv, "id=?",
                new String[]{String.valueOf(transactiontag.id)});
    }

    /**
     * 修改或添加标签对应信息
     */
    public static void addOrUpdate(SQLiteDatabase database, TransactionTag tag) {
        // Existence is checked by the row id, at the cost of one extra query.
        if (find(database, tag.id) != null) {
            update(database, tag);
        } else {
            add(database, tag);
        }
    }

    /**
     * 删除特定交易对应的所有对应标签信息
     */
    public static void delete(SQLiteDatabase database, long transactionId) {
        // The argument is matched against transactionId, so every tag mapping of that transaction
        // is removed.
        database.delete("TransactionTag", "transactionId=?",
                new String[]{String.valueOf(transactionId)});
    }

    /**
     * 清理所有对应信息
     */
    public static void deleteAll(SQLiteDatabase database) {
        database.delete("TransactionTag", null, null);
    }

    /**
     * 获取特定/交易标签对应
     */
    public static TransactionTag find(SQLiteDatabase database, long id) {
        Cursor cursor = database.query("TransactionTag", null, "id=?",
                new String[]{String.valueOf(id)}, null, null, null);
        // obtain closes the cursor in every case, so nothing is left open here.
        return obtain(cursor);
    }

    /**
     * 获取所有对应
     */
    public static List<TransactionTag> getAll(SQLiteDatabase database) {
        Cursor cursor = database.query("TransactionTag", null, null, null, null, null, null);
        return obtainAll(cursor);
    }

    /**
     * 返回标签交易对应的记录总数
     */
    public static int getCount(SQLiteDatabase database) {
        Cursor cursor = database.rawQuery("select count(*) as count from TransactionTag", null);
        if (cursor == null) {
            return 0;
        }
        int count = 0;
        if (cursor.moveToNext()) {
            // Reads the value through the "count" alias given in the SQL. The result stays 0 if
            // the cursor yields no row.
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();
        return count;
    }

    /**
     * 获取一页对应
     *
     * @param pageNo   页码，从0开始
     * @param pageSize 每页数量
     */
    public static List<TransactionTag> getPage(SQLiteDatabase database, int pageNo, int pageSize) {
        // The limit string is "offset,count". pageNo 2 with pageSize 20 gives "40,20", which skips
        // 40 rows and returns up to 20. There is no ORDER BY, so pages follow SQLite's row order.
        Cursor cursor = database.query("TransactionTag", null, null, null,
                null, null, null, pageNo * pageSize + "," + pageSize);
        return obtainAll(cursor);
    }


    /**
     * Reads only the first row and always closes the cursor. Returns null for a null cursor or an
     * empty result.
     */
    private static TransactionTag obtain(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        TransactionTag result = null;
        if (cursor.moveToNext()) {
            result = translate(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Consumes and closes the cursor. Returns an empty list for no rows and null only for a null
     * cursor.
     */
    private static List<TransactionTag> obtainAll(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        List<TransactionTag> result = new ArrayList<TransactionTag>();
        while (cursor.moveToNext()) {
            TransactionTag transactiontag = translate(cursor);
            result.add(transactiontag);
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    private static TransactionTag translate(Cursor cursor) {
        TransactionTag transactiontag = new TransactionTag();
        transactiontag.id = cursor.getLong(cursor.getColumnIndex("id"));
        transactiontag.transactionId = cursor.getLong(cursor.getColumnIndex("transactionId"));
        transactiontag.tagId = cursor.getLong(cursor.getColumnIndex("tagId"));
        transactiontag.nTagName = cursor.getString(cursor.getColumnIndex("nTagName"));
        return transactiontag;
    }

    private static ContentValues translate(TransactionTag transactiontag) {
        ContentValues cv = new ContentValues();
        // The id is written as given, so callers supply it, for example from nextId.
        cv.put("id", transactiontag.id);
        cv.put("transactionId", transactiontag.transactionId);
        cv.put("tagId", transactiontag.tagId);
        cv.put("nTagName", transactiontag.nTagName);
        return cv;
    }

}
