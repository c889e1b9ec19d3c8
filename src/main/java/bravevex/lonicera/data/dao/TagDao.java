/*
 * Maps rows of the Tag table to Category2 objects and back. toValues and readTag mirror each
 * other's column mapping. readFirstTag and readList turn a cursor into one tag or a list and close
 * it, and every lookup and search goes through them. Deletion is a soft delete: markDeleted sets
 * the flag kept in the deleted column and writes the whole row back through update.
 */
package bravevex.lonicera.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.model.Category2;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.util.Timeouts;

public class TagDao {

    /**
     * The deleted column is written from tag.checked as 1 or 0, and nTransactionCount is written
     * from tag.level. readTag reads them back the same way, so both methods must change together.
     */
    private static ContentValues toValues(Category2 tag) {
        ContentValues values = new ContentValues();
        values.put("id", tag.categoryId);
        values.put("name", tag.name);
        values.put("isDeprecated", tag.isDeprecated);
        values.put("orderNumber", tag.orderNumber);
        values.put("deleted", tag.checked ? 1 : 0);
        values.put("createTime", tag.createTime);
        values.put("updateTime", tag.updateTime);
        values.put("accessTime", tag.accessTime);
        values.put("nTransactionCount", tag.level);
        return values;
    }

    /**
     * Returns only rows with deleted=0, most-used first by nTransactionCount descending.
     */
    public static List<Category2> listActiveTags(SQLiteDatabase database) {
        Cursor cursor = database.query("Tag", null,
                "deleted=0", null, null, null, "nTransactionCount desc");
        return readList(cursor);
    }


    /**
     * An exact name match that also finds soft-deleted tags. With several matches, only the first
     * row is returned.
     */
    public static Category2 findTagByName(SQLiteDatabase database, String name) {
        Cursor cursor = database.query("Tag", null,
                "name=?", new String[]{name}, null, null, null);
        return readFirstTag(cursor);
    }

    /**
     * Does nothing when no tag has this id. Otherwise every column is rewritten from the freshly
     * read row, with only the deleted flag changed.
     */
    public static void markDeleted(SQLiteDatabase database, long id) {
        Category2 tag = findById(database, id);
        if (tag != null) {
            tag.checked = true;
            update(database, tag);
        }
    }


    /**
     * A null list inserts nothing. Each tag is inserted separately, with no enclosing database
     * transaction here.
     */
    public static void insertAll(SQLiteDatabase database, List<Category2> tags) {
        for (int i = 0; tags != null && i < tags.size(); i++) {
            insert(database, tags.get(i));
        }
    }

    public static void insert(SQLiteDatabase database, Category2 tag) {
        database.insert("Tag", null, toValues(tag));
    }

    /**
     * Tag ids come from this transaction's TransactionTag rows, so soft-deleted tags still
     * attached to it are included. The result is null only when the cursor is null.
     */
    public static ArrayList<Category2> listByTransactionId(SQLiteDatabase database, long transactionId) {
        Cursor cursor = database.rawQuery("select * from Tag where id in (select tagId from TransactionTag where transactionId=?)",
                new String[]{String.valueOf(transactionId)});
        if (cursor == null) {
            return null;
        }

        ArrayList<Category2> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            Category2 tag = readTag(cursor);
            result.add(tag);
        }

        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * The user text passes through StringUtils.escapeLike to pair with the escape '/' clause, then
     * is wrapped in % for a substring match. Soft-deleted tags are not filtered out.
     */
    public static List<Long> searchTagIds(SQLiteDatabase database, String query) {
        String escapedQuery = StringUtils.escapeLike(query);
        String sql = "select * from Tag where  name like ? escape '/'";
        Cursor cursor = database.rawQuery(sql, new String[]{"%" + escapedQuery + "%"});
        if (cursor == null) {
            return null;
        }

        List<Long> tagIds = new ArrayList<>();
        while (cursor.moveToNext()) {
            Category2 tag = readTag(cursor);
            tagIds.add(tag.categoryId);
        }
        cursor.close();
        return tagIds;
    }

    public static void deleteAll(SQLiteDatabase database) {
        database.delete("Tag", null, null);
    }

    public static void update(SQLiteDatabase database, Category2 tag) {
        // Overwrites every column of the row whose id equals tag.categoryId. No row changes if
        // that id is absent.
        database.update("Tag", toValues(tag), "id=?", new String[]{String.valueOf(tag.categoryId)});
    }

    public static long nextUnusedId(SQLiteDatabase database) {
        // keep generating ids until one is not taken yet
        while (true) {
            // Each candidate comes from Timeouts.getDefaultTimeout and is accepted only when
            // findById finds no tag with that id.
            long id = Timeouts.getDefaultTimeout();
            Category2 other = findById(database, id);
            if (other == null) {
                return id;
            }
        }
    }

    public static List<Category2> listAll(SQLiteDatabase database) {
        Cursor cursor = database.query("Tag", null,
                null, null, null, null, null);
        return readList(cursor);
    }

    private static Category2 readTag(Cursor cursor) {
        Category2 tag = new Category2();
        tag.categoryId = cursor.getLong(cursor.getColumnIndex("id"));
        tag.name = cursor.getString(cursor.getColumnIndex("name"));
        tag.isDeprecated = cursor.getInt(cursor.getColumnIndex("isDeprecated")) == 1;
        tag.orderNumber = cursor.getInt(cursor.getColumnIndex("orderNumber"));
        tag.checked = cursor.getInt(cursor.getColumnIndex("deleted")) == 1;
        tag.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
        tag.updateTime = cursor.getLong(cursor.getColumnIndex("updateTime"));
        tag.accessTime = cursor.getLong(cursor.getColumnIndex("accessTime"));
        tag.level = cursor.getInt(cursor.getColumnIndex("nTransactionCount"));
        return tag;
    }

    public static Category2 findById(SQLiteDatabase database, long id) {
        Cursor cursor = database.query("Tag", null,
                "id=?", new String[]{String.valueOf(id)}, null, null, null);
        return readFirstTag(cursor);
    }

    /**
     * Returns 0 both for a null cursor and when the count row is missing.
     */
    public static int countActive(SQLiteDatabase database) {
        Cursor cursor = database.rawQuery("select count(*) as count from Tag where deleted=0", null);
        if (cursor == null) {
            return 0;
        }

        int i = 0;
        if (cursor.moveToNext()) {
            int columnIndex = cursor.getColumnIndex("count");
            i = cursor.getInt(columnIndex);
        }

        if (cursor != null) {
            cursor.close();
        }
        return i;
    }

    /**
     * Closes the cursor whether or not a row was found, and returns null for a null cursor.
     */
    private static Category2 readFirstTag(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }

        Category2 tag = readTag(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return tag;
    }

    private static ArrayList<Category2> readList(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        ArrayList<Category2> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            Category2 tag = readTag(cursor);
            result.add(tag);
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }
}
