/*
 * Writes, reads and clears rows of the work database's Tag table. add flattens a Tag into column
 * values with booleans written as 1 or 0. obtainAll reverses that mapping for every row of a
 * cursor, so the two must change together when a column is added. Both reads sort by orderNumber
 * and return null only when no cursor comes back.
 */
package bravevex.lonicera.db.work;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.bean.Tag;

/**
 * 记账模块._标签实体数据库操作（工作数据库的Tag表）
 */
public class TagDao {

    /**
     * 添加标签
     */
    public static void add(SQLiteDatabase db, Tag tag) {
        ContentValues cv = new ContentValues();
        // The id is taken from the tag, not generated. If the row cannot be inserted, for example
        // because of a duplicate id, insert reports it only through its return value, which is
        // ignored here.
        cv.put("id", tag.id);
        cv.put("name", tag.name);
        cv.put("isDeprecated", tag.isDeprecated ? 1 : 0);
        cv.put("orderNumber", tag.orderNumber);
        cv.put("deleted", tag.deleted ? 1 : 0);
        cv.put("createTime", tag.createTime);
        cv.put("updateTime", tag.updateTime);
        cv.put("accessTime", tag.accessTime);
        cv.put("nTransactionCount", tag.nTransactionCount);
        db.insert("Tag", null, cv);
    }

    /**
     * 获取所有的标签，按排序号升序
     */
    public static List<Tag> getAll(SQLiteDatabase db) {
        return obtainAll(db.query("Tag", null, null, null, null, null, "orderNumber asc"));
    }

    /**
     * 获取一笔交易的标签
     */
    public static List<Tag> getTransactionTags(SQLiteDatabase db, long transactionId) {
        // The subquery collects the tag ids linked to the transaction through TransactionTag. Each
        // Tag row matches IN at most once, so a tag linked twice is listed once. A transaction
        // with no links gives an empty list.
        return obtainAll(db.rawQuery("select * from Tag where id in "
                        + "(select tagId from TransactionTag where transactionId=?) order by orderNumber asc",
                new String[]{String.valueOf(transactionId)}));
    }

    /**
     * 删除所有的标签
     */
    public static void deleteAll(SQLiteDatabase db) {
        db.delete("Tag", null, null);
    }

    /**
     * Returns null for a null cursor, otherwise a list that may be empty; the cursor is closed
     * after all rows are copied.
     */
    private static List<Tag> obtainAll(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        List<Tag> list = new ArrayList<Tag>();
        while (cursor.moveToNext()) {
            Tag tag = new Tag();
            tag.id = cursor.getLong(cursor.getColumnIndex("id"));
            tag.name = cursor.getString(cursor.getColumnIndex("name"));
            // Only 1 reads as true, matching the 1 or 0 that add writes; the same holds for
            // deleted.
            tag.isDeprecated = cursor.getInt(cursor.getColumnIndex("isDeprecated")) == 1;
            tag.orderNumber = cursor.getInt(cursor.getColumnIndex("orderNumber"));
            tag.deleted = cursor.getInt(cursor.getColumnIndex("deleted")) == 1;
            tag.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
            tag.updateTime = cursor.getLong(cursor.getColumnIndex("updateTime"));
            tag.accessTime = cursor.getLong(cursor.getColumnIndex("accessTime"));
            tag.nTransactionCount = cursor.getInt(cursor.getColumnIndex("nTransactionCount"));
            list.add(tag);
        }
        cursor.close();
        return list;
    }
}
