/*
 * Stores and loads Book rows through static methods on an open SQLiteDatabase, converting with a
 * cursor-to-Book translate and a Book-to-ContentValues translate. Single-row reads such as find
 * and getDefault go through obtain, which takes the first row and closes the cursor, and getAll
 * goes through obtainAll. The book type is stored as its nativeInt and mapped back with
 * BookType.valueOf, and getDefault finds the default book by that stored value.
 */
package bravevex.lonicera.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.data.bean.Book;
import bravevex.lonicera.data.bean.BookType;

/**
 * Data access of Book
 *
 */
public class BookDao {

    /**
     * 获取默认账本
     *
     * @param database SQLiteDatabase
     * @return 默认账本
     */
    public static Book getDefault(SQLiteDatabase database) {
        // Matches rows by the stored nativeInt of BookType.DEFAULT; if several rows carry it
        // obtain returns the first, and null if none does.
        Cursor cursor = database.query("Book", null, "type=?", new String[]{String.valueOf(BookType.DEFAULT.nativeInt)}, null, null, null);
        Book book = obtain(cursor);

        if (cursor != null) {
            cursor.close();
        }

        return book;
    }

    /**
     * 添加持久化对象
     *
     * @param database SQLiteDatabase
     * @param obj      持久化对象
     */
    public static void add(SQLiteDatabase database, Book obj) {
        // The id comes from the Book itself, so callers assign it before inserting.
        database.insert("Book", null, translate(obj));
    }

    /**
     * 添加列表中的持久化对象
     *
     * @param database SQLiteDatabase
     * @param objList  持久化对象列表
     */
    public static void addAll(SQLiteDatabase database, List<Book> objList) {
        // A null list is a no-op; otherwise each book is inserted separately in list order.
        for (int i = 0; objList != null && i < objList.size(); i++) {
            add(database, objList.get(i));
        }
    }

    /**
     * 修改持久化对象
     *
     * @param database SQLiteDatabase
     * @param obj      持久化对象
     */
    public static void update(SQLiteDatabase database, Book obj) {
        // Every mapped column is replaced on the row whose id matches; with no match nothing
        // changes.
        database.update("Book", translate(obj), "id=?", new String[]{String.valueOf(obj.id)});
    }

    /**
     * 添加或修改持久化对象
     *
     * @param database SQLiteDatabase
     * @param obj      持久化对象
     */
    public static void addOrUpdate(SQLiteDatabase database, Book obj) {
        // The lookup by id decides between update and insert.
        Book persistent = BookDao.find(database, obj.id);
        if (persistent != null) {
            BookDao.update(database, obj);
        } else {
            BookDao.add(database, obj);
        }
    }

    /**
     * 删除持久化对象
     *
     * @param database SQLiteDatabase
     * @param id       持久化对象id
     */
    public static void delete(SQLiteDatabase database, long id) {
        // An id with no row changes nothing.
        database.delete("Book", "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * 删除所有持久化对象
     *
     * @param database SQLiteDatabase
     */
    public static void deleteAll(SQLiteDatabase database) {
        // A null where clause deletes every book, the default one included.
        database.delete("Book", null, null);
    }

    /**
     * 查询持久化对象
     *
     * @param database SQLiteDatabase
     * @param id       持久化对象id
     */
    public static Book find(SQLiteDatabase database, long id) {
        // Returns null when no row has this id.
        Cursor cursor = database.query("Book", null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        return obtain(cursor);
    }

    /**
     * 查询所有持久化对象
     *
     * @param database SQLiteDatabase
     * @return 所有持久化对象
     */
    public static List<Book> getAll(SQLiteDatabase database) {
        // Newest books first by createTime.
        Cursor cursor = database.query("Book", null, null, null, null, null, "createTime desc");
        return obtainAll(cursor);
    }

    /**
     * 数据库中持久化实例的总数
     *
     * @param database SQLiteDatabase
     * @return 数据库中持久化实例的总数
     */
    public static int getCount(SQLiteDatabase database) {
        // The count is read by its alias, so the two names must stay in step.
        Cursor cursor = database.rawQuery("select count(*) as count from Book", null);
        if (cursor == null) {
            return 0;
        }

        int count = 0;
        // Stays 0 when the cursor is empty.
        if (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }

        if (cursor != null) {
            cursor.close();
        }

        return count;
    }

    /**
     * 将cursor转换成持久化对象，并会关闭cursor
     * @param cursor 数据游标
     * @return 持久化对象
     */
    private static Book obtain(Cursor cursor) {
        Book book = null;
        if (cursor != null) {
            // Only the first row is converted; the cursor ends up closed whether or not a row was
            // found.
            if (cursor.moveToNext()) {
                book = translate(cursor);
            } else {
                cursor.close();
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return book;
    }

    /**
     * 将cursor转换成持久化对象列表，并会关闭cursor
     * @param cursor 数据游标
     * @return 持久化对象列表
     */
    private static List<Book> obtainAll(Cursor cursor) {
        // A null cursor gives null, while no rows give an empty list.
        if (cursor == null) {
            return null;
        }

        List<Book> objList = new ArrayList<>();
        while (cursor.moveToNext()) {
            objList.add(translate(cursor));
        }

        if (cursor != null) {
            cursor.close();
        }

        return objList;
    }


    /**
     * 将cursor中的数据转化为相应的数据对象
     *
     * @param cursor 数据游标
     * @return 数据对象
     */
    private static Book translate(Cursor cursor) {
        Book book = new Book();
        // Reads the current row without moving the cursor; every column named here must be in the
        // query.
        book.id = cursor.getLong(cursor.getColumnIndex("id"));
        book.currencyCode = cursor.getString(cursor.getColumnIndex("currencyCode"));
        // The stored int goes through BookType.valueOf, which decides what an unrecognised value
        // maps to.
        book.type = BookType.valueOf(cursor.getInt(cursor.getColumnIndex("type")));
        book.createTime = cursor.getInt(cursor.getColumnIndex("createTime"));
        book.updateTime = cursor.getInt(cursor.getColumnIndex("updateTime"));
        book.accessTime = cursor.getInt(cursor.getColumnIndex("accessTime"));
        return book;
    }

    /**
     * 将数据对象转换成数据库数据对象
     *
     * @param book 数据对象
     * @return 数据库数据
     */
    private static ContentValues translate(Book book) {
        ContentValues cv = new ContentValues();
        cv.put("id", book.id);
        cv.put("currencyCode", book.currencyCode);
        // book.type must be set, since a null type throws NullPointerException here before
        // anything is written.
        cv.put("type", book.type.nativeInt);
        cv.put("createTime", book.createTime);
        cv.put("updateTime", book.updateTime);
        cv.put("accessTime", book.accessTime);

        return cv;
    }

}
