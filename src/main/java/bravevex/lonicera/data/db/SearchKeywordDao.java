/*
 * Keeps a history of search keywords in the SearchKeyword table, one row per name with the time it
 * was last used. add(String) either refreshes an existing row's updateTime or inserts a new row.
 * getAll lists keywords newest first, and prune trims the table to a given number of most recent
 * rows. The remaining methods are row access through translate, obtain and obtainAll.
 */
package bravevex.lonicera.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.data.bean.SearchKeyword;

public class SearchKeywordDao {

    /**
     * Orders by updateTime descending, so the most recently added or refreshed keyword comes
     * first. obtainAll closes the cursor.
     */
    public static List<SearchKeyword> getAll(SQLiteDatabase db) {
        Cursor cursor = null;
        cursor = db.query(SearchKeywordTable.TABLE_NAME, null, null, null, null, null, SearchKeywordTable.UPDATE_TIME + " desc", null);
        return obtainAll(cursor);
    }

    /**
     * An existing row with the same name is not added again. Instead its updateTime is set to now
     * and written back, which moves it to the front of getAll.
     */
    public static void add(SQLiteDatabase db, String name) {
        SearchKeyword exist = findByName(db, name);
        if (exist != null) {
            exist.updateTime = System.currentTimeMillis();
            update(db, exist);
        } else {
            add(db, new SearchKeyword(name));
        }
    }

    /**
     * Deletes every row outside the limitCount newest by updateTime, so with 15 rows and
     * limitCount 10 the 5 oldest are deleted. Rows tied on updateTime at the boundary are kept or
     * dropped in whatever order SQLite picks. In SQLite, a limitCount of 0 empties the table, and
     * a negative value means no limit, so nothing is deleted.
     */
    public static void prune(SQLiteDatabase db, int limitCount) {
        String sql = "delete from " + SearchKeywordTable.TABLE_NAME +
                " where " + SearchKeywordTable.ROW_ID +
                " not in (select " + SearchKeywordTable.ROW_ID +
                " from " + SearchKeywordTable.TABLE_NAME +
                " order by " + SearchKeywordTable.UPDATE_TIME + " desc limit " + limitCount + ")";
        db.execSQL(sql);
    }

    /**
     * Exact match on name; the first matching row is returned.
     */
    private static SearchKeyword findByName(SQLiteDatabase db, String name) {
        Cursor cursor = db.query(SearchKeywordTable.TABLE_NAME, null, SearchKeywordTable.NAME + "=?",
                new String[]{name}, null, null, null);
        SearchKeyword item = obtain(cursor);
        if (null != cursor) {
            cursor.close();
        }
        return item;
    }

    public static void add(SQLiteDatabase db, SearchKeyword searchkeyword) {
        db.insert(SearchKeywordTable.TABLE_NAME, null,
                translate(searchkeyword));
    }

    /**
     * Each insert runs on its own, without a shared transaction; a null list does nothing.
     */
    public static void addAll(SQLiteDatabase db, List<SearchKeyword> searchkeywords) {
        for (int i = 0; searchkeywords != null && i < searchkeywords.size(); i++) {
            add(db, searchkeywords.get(i));
        }
    }

    public static void update(SQLiteDatabase db, SearchKeyword searchkeyword) {
        db.update(SearchKeywordTable.TABLE_NAME, translate(searchkeyword),
                SearchKeywordTable.ROW_ID + "=?", new String[]{String.valueOf(searchkeyword.id)});
    }

    /**
     * Unlike add(String), this matches on id, not on name.
     */
    public static void addOrUpdate(SQLiteDatabase db, SearchKeyword searchkeyword) {
        SearchKeyword exists = find(db, searchkeyword.id);
        if (exists != null) {
            update(db, searchkeyword);
        } else {
            add(db, searchkeyword);
        }
    }

    public static void delete(SQLiteDatabase db, int id) {
        db.delete(SearchKeywordTable.TABLE_NAME, SearchKeywordTable.ROW_ID + "=?",
                new String[]{String.valueOf(id)});
    }

    public static void deleteAll(SQLiteDatabase db) {
        db.delete(SearchKeywordTable.TABLE_NAME, null, null);
    }

    public static SearchKeyword find(SQLiteDatabase db, int id) {
        Cursor cursor = db.query(SearchKeywordTable.TABLE_NAME, null, SearchKeywordTable.ROW_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null);
        SearchKeyword item = obtain(cursor);
        if (null != cursor) {
            cursor.close();
        }
        return item;
    }

    public static int getCount(SQLiteDatabase db) {
        int count = 0;
        Cursor cursor = db.rawQuery("select count(*) as count from " + SearchKeywordTable.TABLE_NAME, null);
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
     * page is zero-based. Page 2 with count 20 gives the limit string "40,20", which selects rows
     * 41 to 60. No order by clause is passed, so SQLite decides which rows fall on each page.
     */
    public static List<SearchKeyword> getPage(SQLiteDatabase db, int page, int count) {
        Cursor cursor = null;

        int offsets = page * count;
        cursor = db.query(SearchKeywordTable.TABLE_NAME, null, null, null, null, null, null, offsets + "," + count);
        return obtainAll(cursor);
    }

    /**
     * On a hit the cursor stays open and the caller closes it; on a miss it is closed here.
     */
    private static SearchKeyword obtain(Cursor cursor) {
        if (null != cursor) {
            if (cursor.moveToNext()) {
                return translate(cursor);
            } else {
                cursor.close();
            }
        }
        return null;
    }

    private static List<SearchKeyword> obtainAll(Cursor cursor) {
        if (null != cursor) {
            List<SearchKeyword> searchkeywords = new ArrayList<SearchKeyword>();
            while (cursor.moveToNext()) {
                SearchKeyword searchkeyword = translate(cursor);
                searchkeywords.add(searchkeyword);
            }
            if (null != cursor) {
                cursor.close();
            }
            return searchkeywords;
        }
        return null;
    }

    private static SearchKeyword translate(Cursor cursor) {
        SearchKeyword searchkeyword = new SearchKeyword();

        searchkeyword.id = cursor.getInt(cursor.getColumnIndex(SearchKeywordTable.ROW_ID));
        searchkeyword.name = cursor.getString(cursor.getColumnIndex(SearchKeywordTable.NAME));
        searchkeyword.updateTime = cursor.getLong(cursor.getColumnIndex(SearchKeywordTable.UPDATE_TIME));

        return searchkeyword;
    }

    /**
     * The id is not written, so an insert leaves it to the table and update never changes a row's
     * id.
     */
    private static ContentValues translate(SearchKeyword searchkeyword) {
        ContentValues cv = new ContentValues();

        cv.put(SearchKeywordTable.NAME, searchkeyword.name);
        cv.put(SearchKeywordTable.UPDATE_TIME, searchkeyword.updateTime);

        return cv;
    }

    public static class SearchKeywordTable {
        // table name
        public static final String TABLE_NAME = "SearchKeyword";
        // colum
        public static final String ROW_ID = "id";
        public static final String NAME = "name";
        public static final String UPDATE_TIME = "updateTime";
    }
}
