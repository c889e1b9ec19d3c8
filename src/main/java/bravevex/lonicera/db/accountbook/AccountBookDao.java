/*
 * Reads and writes the AccountBook table through static helpers. They map each AccountBook to
 * ContentValues and each cursor row back, using the column names AccountBookHelper creates. Query
 * methods pass their cursor to obtain or obtainAll, which close it, and list queries sort by
 * updateTime, newest first. nOnline is stored as 1 or 0 and is what separates online books from
 * offline ones.
 */
package bravevex.lonicera.db.accountbook;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.util.IdGenerator;

/**
 * 对象dao操作
 */
public class AccountBookDao {

    /**
     * Keeps drawing ids from IdGenerator until find returns no row, so each attempt costs one
     * query, and the returned id is unused at the time of the check.
     */
    public static String nextId(SQLiteDatabase database) {
        String id = null;
        do {
            id = IdGenerator.generate();
            AccountBook book = find(database, id);
            if (book == null) {
                break;
            }
        } while (true);
        return id;
    }

    public static void add(SQLiteDatabase database, AccountBook book) {
        database.insert("AccountBook", null, translate(book));
    }

    /**
     * A null list adds nothing, and each book is inserted separately with no transaction of its
     * own.
     */
    public static void addAll(SQLiteDatabase database, List<AccountBook> books) {
        for (int i = 0; books != null && i < books.size(); i++) {
            AccountBook book = books.get(i);
            add(database, book);
        }
    }

    public static void update(SQLiteDatabase database, AccountBook book) {
        database.update("AccountBook", translate(book), "id=?", new String[]{book.id});
    }

    /**
     * Matches on oldId but writes book.id into the row, so this renames a book: a row with id a
     * becomes id b when book.id is b.
     */
    public static void updateById(SQLiteDatabase database, AccountBook book, String oldId) {
        database.update("AccountBook", translate(book), "id=?", new String[]{oldId});
    }

    /**
     * Looks the id up first and then either updates or inserts; the two statements do not run
     * inside a transaction here.
     */
    public static void addOrUpdate(SQLiteDatabase database, AccountBook book) {
        AccountBook exists = find(database, book.id);
        if (exists != null) {
            update(database, book);
        } else {
            add(database, book);
        }
    }

    public static void delete(SQLiteDatabase database, String id) {
        database.delete("AccountBook", "id=?", new String[]{id});
    }

    public static void deleteAll(SQLiteDatabase database) {
        database.delete("AccountBook", null, null);
    }

    public static AccountBook find(SQLiteDatabase database, String id) {
        Cursor cursor = database.query("AccountBook", null, "id=?", new String[]{id}, null, null, null);
        return obtain(cursor);
    }

    public static List<AccountBook> getAll(SQLiteDatabase database) {
        Cursor cursor = database.query("AccountBook", null, null, null, null, null, "updateTime desc");
        return obtainAll(cursor);
    }

    /**
     * 查询本地账本
     *
     * @param database
     * @return
     */
    public static List<AccountBook> getOfflineBooks(SQLiteDatabase database) {
        Cursor cursor = database.query("AccountBook", null, "nOnline=0", null, null, null, "updateTime desc");
        return obtainAll(cursor);
    }

    /**
     * 查询在线账本
     *
     * @param database
     * @return
     */
    public static List<AccountBook> getOnlineBooks(SQLiteDatabase database) {
        Cursor cursor = database.query("AccountBook", null, "nOnline=1", null, null, null, "updateTime desc");
        return obtainAll(cursor);
    }

    public static int getCount(SQLiteDatabase database) {
        int count = 0;
        // The count is aliased so it can be read by column name; an empty table yields 0, and a
        // null cursor leaves the result at 0.
        Cursor cursor = database.rawQuery("select count(*) as count from AccountBook", null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                count = cursor.getInt(cursor.getColumnIndex("count"));
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Returns only the first row, or null when there is no row or the cursor is null; the cursor
     * is closed on both paths.
     */
    private static AccountBook obtain(Cursor cursor) {
        AccountBook book = null;
        if (cursor != null) {
            if (!cursor.moveToNext()) {
                cursor.close();
            } else {
                book = translate(cursor);
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return book;
    }

    /**
     * Returns an empty list when no rows match, and null only when the cursor itself is null.
     */
    private static List<AccountBook> obtainAll(Cursor cursor) {
        if (cursor != null) {
            List<AccountBook> books = new ArrayList<AccountBook>();
            while (cursor.moveToNext()) {
                AccountBook book = translate(cursor);
                books.add(book);
            }
            if (cursor != null) {
                cursor.close();
            }
            return books;
        }
        return null;
    }


    private static AccountBook translate(Cursor cursor) {
        AccountBook book = new AccountBook();
        book.id = cursor.getString(cursor.getColumnIndex("id"));
        book.userId = cursor.getLong(cursor.getColumnIndex("userId"));
        book.name = cursor.getString(cursor.getColumnIndex("name"));
        // A stored type outside 1..8 makes valueOf throw IllegalArgumentException, which fails the
        // whole read.
        book.type = AccountBookType.valueOf(cursor.getInt(cursor.getColumnIndex("type")));
        book.coverId = cursor.getString(cursor.getColumnIndex("coverId"));
        book.logoId = cursor.getString(cursor.getColumnIndex("logoId"));
        book.currencyCode = cursor.getString(cursor.getColumnIndex("currencyCode"));
        book.description = cursor.getString(cursor.getColumnIndex("description"));
        book.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
        book.updateTime = cursor.getLong(cursor.getColumnIndex("updateTime"));
        // Any stored value other than 1 reads as offline.
        book.nOnline = cursor.getInt(cursor.getColumnIndex("nOnline")) == 1;
        book.nCoverUri = cursor.getString(cursor.getColumnIndex("nCoverUri"));
        book.nLogoUri = cursor.getString(cursor.getColumnIndex("nLogoUri"));
        return book;
    }

    /**
     * Every column is written, including id, so update and updateById also overwrite the primary
     * key with book.id.
     */
    private static ContentValues translate(AccountBook book) {
        ContentValues cv = new ContentValues();
        cv.put("id", book.id);
        cv.put("userId", book.userId);
        cv.put("name", book.name);
        cv.put("type", book.type.nativeInt);
        cv.put("coverId", book.coverId);
        cv.put("logoId", book.logoId);
        cv.put("currencyCode", book.currencyCode);
        cv.put("description", book.description);
        cv.put("createTime", book.createTime);
        cv.put("updateTime", book.updateTime);
        cv.put("nOnline", book.nOnline ? 1 : 0);
        cv.put("nCoverUri", book.nCoverUri);
        cv.put("nLogoUri", book.nLogoUri);
        return cv;
    }

}
