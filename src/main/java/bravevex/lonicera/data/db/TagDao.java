/*
 * Reads tags from the Tag table, either all of them or only those joined to one transaction
 * through TransactionTag, both ordered by orderNumber, and maps the rows through readAll;
 * deleteAll empties the table. No table is created here, so Tag must already exist.
 */
package bravevex.lonicera.data.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.data.bean.Tag;

/**
 * 标签表（Tag）的读写
 */
public class TagDao {

    /**
     * 所有标签，按orderNumber排序
     */
    public static List<Tag> getAll(SQLiteDatabase db) {
        Cursor cursor = db.query(TagTable.TABLE_NAME, null, null, null, null, null, TagTable.ORDER_NUMBER);
        return readAll(cursor);
    }

    /**
     * 某笔交易的标签
     */
    public static List<Tag> getTransactionTags(SQLiteDatabase db, long transactionId) {
        // The table and column names are written into this SQL rather than taken from TagTable, so
        // renaming a constant does not change this query.
        Cursor cursor = db.rawQuery("select Tag.* from Tag join TransactionTag on Tag.id=TransactionTag.tagId"
                + " where TransactionTag.transactionId=? order by Tag.orderNumber", new String[]{String.valueOf(transactionId)});
        return readAll(cursor);
    }

    private static List<Tag> readAll(Cursor cursor) {
        List<Tag> tags = new ArrayList<>();
        // A null cursor gives an empty list. Otherwise the cursor is closed once the last row has
        // been read.
        if (cursor == null) {
            return tags;
        }
        while (cursor.moveToNext()) {
            Tag tag = new Tag();
            tag.id = cursor.getLong(cursor.getColumnIndex(TagTable.ID));
            tag.name = cursor.getString(cursor.getColumnIndex(TagTable.NAME));
            // Any nonzero value counts as deprecated.
            tag.isDeprecated = cursor.getInt(cursor.getColumnIndex(TagTable.IS_DEPRECATED)) != 0;
            tag.orderNumber = cursor.getInt(cursor.getColumnIndex(TagTable.ORDER_NUMBER));
            tags.add(tag);
        }
        cursor.close();
        return tags;
    }

    public static void deleteAll(SQLiteDatabase db) {
        db.delete(TagTable.TABLE_NAME, null, null);
    }

    public static class TagTable {
        public static final String TABLE_NAME = "Tag";
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String IS_DEPRECATED = "isDeprecated";
        public static final String ORDER_NUMBER = "orderNumber";
    }
}
