package bravevex.lonicera.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.model.Tag;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.util.Timeouts;

public class TagDao {

    /**
     * deleted is written as 1 or 0 because readTag treats only 1 as true.
     */
    private static ContentValues toValues(Tag tag) {
        ContentValues values = new ContentValues();
        values.put("id", tag.id);
        values.put("name", tag.name);
        values.put("isDeprecated", tag.isDeprecated);
        values.put("orderNumber", tag.orderNumber);
        values.put("deleted", tag.deleted ? 1 : 0);
        values.put("createTime", tag.createTime);
        values.put("updateTime", tag.updateTime);
        values.put("accessTime", tag.accessTime);
        values.put("nTransactionCount", tag.transactionCount);
        return values;
    }

    /**
     * Most-used tags come first, ordered by the stored nTransactionCount.
     */
    public static List<Tag> listActiveTags(SQLiteDatabase database) {
        Cursor cursor = database.query("Tag", null,
                "deleted=0", null, null, null, "nTransactionCount desc");
        return readList(cursor);
    }


    /**
     * This is an exact name match that also finds deleted tags; with several matches only the
     * first is returned.
     */
    public static Tag findTagByName(SQLiteDatabase database, String name) {
        Cursor cursor = database.query("Tag", null,
                "name=?", new String[]{name}, null, null, null);
        return readFirstTag(cursor);
    }

    /**
     * This is a soft delete: the row stays, with deleted set and every other column rewritten from
     * the copy just read. Unknown ids are ignored.
     */
    public static void markDeleted(SQLiteDatabase database, long id) {
        Tag tag = findById(database, id);
        if (tag != null) {
            tag.deleted = true;
            update(database, tag);
        }
    }


    /**
     * A null list does nothing. Rows are inserted one by one, and no transaction is opened here.
     */
    public static void insertAll(SQLiteDatabase database, List<Tag> tags) {
        for (int i = 0; tags != null && i < tags.size(); i++) {
            insert(database, tags.get(i));
        }
    }

    public static void insert(SQLiteDatabase database, Tag tag) {
        database.insert("Tag", null, toValues(tag));
    }

    /**
     * Joins through TransactionTag and includes deleted tags. Returns null only when the cursor is
     * null; a transaction with no tags gives an empty list.
     */
    public static ArrayList<Tag> listByTransactionId(SQLiteDatabase database, long transactionId) {
        Cursor cursor = database.rawQuery("select * from Tag where id in (select tagId from TransactionTag where transactionId=?)",
                new String[]{String.valueOf(transactionId)});
        if (cursor == null) {
            return null;
        }

        ArrayList<Tag> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            Tag tag = readTag(cursor);
            result.add(tag);
        }

        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    public static List<Long> searchTagIds(SQLiteDatabase database, String query) {
        // The escape character used by escapeLike must stay '/' to match the escape clause below.
        // The % on each side makes this a substring match.
        String escapedQuery = StringUtils.escapeLike(query);
        String sql = "select * from Tag where  name like ? escape '/'";
        Cursor cursor = database.rawQuery(sql, new String[]{"%" + escapedQuery + "%"});
        if (cursor == null) {
            return null;
        }

        List<Long> tagIds = new ArrayList<>();
        while (cursor.moveToNext()) {
            Tag tag = readTag(cursor);
            tagIds.add(tag.id);
        }
        cursor.close();
        return tagIds;
    }

    public static void deleteAll(SQLiteDatabase database) {
        database.delete("Tag", null, null);
    }

    /**
     * Overwrites every column of the row with this id.
     */
    public static void update(SQLiteDatabase database, Tag tag) {
        database.update("Tag", toValues(tag), "id=?", new String[]{String.valueOf(tag.id)});
    }

    /**
     * Soft-deleted tags keep their rows, so their ids also count as taken.
     */
    public static long nextUnusedId(SQLiteDatabase database) {
        // keep generating ids until one is not taken yet
        while (true) {
            long id = Timeouts.getDefaultTimeout();
            Tag other = findById(database, id);
            if (other == null) {
                return id;
            }
        }
    }

    public static List<Tag> listAll(SQLiteDatabase database) {
        Cursor cursor = database.query("Tag", null,
                null, null, null, null, null);
        return readList(cursor);
    }

    private static Tag readTag(Cursor cursor) {
        Tag tag = new Tag();
        tag.id = cursor.getLong(cursor.getColumnIndex("id"));
        tag.name = cursor.getString(cursor.getColumnIndex("name"));
        tag.isDeprecated = cursor.getInt(cursor.getColumnIndex("isDeprecated")) == 1;
        tag.orderNumber = cursor.getInt(cursor.getColumnIndex("orderNumber"));
        tag.deleted = cursor.getInt(cursor.getColumnIndex("deleted")) == 1;
        tag.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
        tag.updateTime = cursor.getLong(cursor.getColumnIndex("updateTime"));
        tag.accessTime = cursor.getLong(cursor.getColumnIndex("accessTime"));
        tag.transactionCount = cursor.getInt(cursor.getColumnIndex("nTransactionCount"));
        return tag;
    }

    public static Tag findById(SQLiteDatabase database, long id) {
        Cursor cursor = database.query("Tag", null,
                "id=?", new String[]{String.valueOf(id)}, null, null, null);
        return readFirstTag(cursor);
    }

    /**
     * count(*) always returns one row, so 0 means an empty table or a null cursor.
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

    private static Tag readFirstTag(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }

        Tag tag = readTag(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return tag;
    }

    /**
     * Returns null for a null cursor and an empty list for no rows; the cursor is closed either
     * way.
     */
    private static ArrayList<Tag> readList(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        ArrayList<Tag> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            Tag tag = readTag(cursor);
            result.add(tag);
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }
}
