/*
 * Maps AccountBook objects to rows of the AccountBook table and back through static helpers. Every
 * write goes through toContentValues and every read through fromCursor, so a new persisted field
 * needs both of them and the table schema in AccountBookDatabaseHelper. save picks insert or
 * update by looking the id up first. The list and lookup methods close their cursors after reading
 * them.
 */
package bravevex.lonicera.config;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.util.IdGenerator;

/**
 * 账本DAO
 */
public class AccountBookDao {

    /**
     * Runs one findById query per attempt and repeats until the generated id matches no row.
     */
    public static String generateId(SQLiteDatabase db) {
        String id;
        do {
            id = IdGenerator.generate();
        } while (findById(db, id) != null);
        return id;
    }

    /**
     * 插入账本
     */
    public static void insert(SQLiteDatabase db, AccountBook accountBook) {
        // The returned row id is not used. SQLiteDatabase.insert returns -1 on a duplicate primary
        // key instead of throwing. save is the path that checks for an existing row first.
        db.insert("AccountBook", null, toContentValues(accountBook));
    }


    /**
     * 更新账本
     */
    public static void update(SQLiteDatabase db, AccountBook accountBook) {
        db.update("AccountBook", toContentValues(accountBook), "id=?",
                new String[]{accountBook.id});
    }

    /**
     * 按指定ID更新账本
     */
    public static void updateById(SQLiteDatabase db, AccountBook accountBook, String id) {
        // Matches the row by the given id but writes accountBook's values, including its id
        // column. So passing a book with id "B" and id "A" turns row A into row B.
        db.update("AccountBook", toContentValues(accountBook), "id=?",
                new String[]{id});
    }

    public static void save(SQLiteDatabase db, AccountBook accountBook) {
        // The lookup and the write are two separate statements with no transaction opened here.
        AccountBook localAccountbook = findById(db, accountBook.id);
        if (localAccountbook != null) {
            update(db, accountBook);
        } else {
            insert(db, accountBook);
        }
    }

    /**
     * 获取所有账本
     */
    public static List<AccountBook> listAll(SQLiteDatabase db) {
        // Rows come back with the most recently updated first. The result is null only if the
        // cursor is null, and an empty table gives an empty list.
        Cursor cursor = db.query("AccountBook", null, null, null, null, null,
                "updateTime desc");
        return listFromCursor(cursor);
    }

    /**
     * 获取所有联机账本
     */
    public static List<AccountBook> listOnline(SQLiteDatabase db) {
        // nOnline holds 1 or 0, as written by toContentValues.
        Cursor cursor = db.query("AccountBook", null, "nOnline=1", null, null, null,
                "updateTime desc");
        return listFromCursor(cursor);
    }

    /**
     * 获取所有本地账本
     */
    public static List<AccountBook> listLocal(SQLiteDatabase db) {
        Cursor cursor = db.query("AccountBook", null, "nOnline=0", null, null, null,
                "updateTime desc");
        return listFromCursor(cursor);
    }

    /**
     * 统计账本数量
     */
    public static int count(SQLiteDatabase db) {
        int count = 0;
        Cursor cursor = db.rawQuery("select count(*) as count from AccountBook", null);
        if (cursor == null) {
            return 0;
        }
        // An empty result leaves the count at 0.
        if (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    /**
     * 根据ID获取账本
     */
    public static AccountBook findById(SQLiteDatabase db, String id) {
        // Returns null when no row matches.
        Cursor cursor = db.query("AccountBook", null, "id=?", new String[]{id},
                null, null, null);
        return firstFromCursor(cursor);
    }

    /**
     * 根据ID删除账本
     */
    public static void deleteById(SQLiteDatabase db, String id) {
        // Deleting an id that has no row changes nothing.
        db.delete("AccountBook", "id=?",
                new String[]{id});

    }


    private static ContentValues toContentValues(AccountBook accountBook) {
        ContentValues values = new ContentValues();
        values.put("id", accountBook.id);
        values.put("userId", accountBook.userId);
        values.put("name", accountBook.name);
        values.put("type", accountBook.type.value);
        values.put("coverId", accountBook.coverId);
        values.put("logoId", accountBook.logoId);
        values.put("currencyCode", accountBook.currencyCode);
        values.put("description", accountBook.description);
        values.put("createTime", accountBook.createTime);
        values.put("updateTime", accountBook.updateTime);
        // The getters apply defaults before storing: an unset monthStart is saved as 1 and an
        // unset yearStart as 0, while weekStart stays raw. A book read back from the database
        // therefore has monthStart 1 where the JSON form would give -1.
        values.put("weekStart", accountBook.getWeekStart());
        values.put("monthStart", accountBook.getMonthStart());
        values.put("yearStart", accountBook.getYearStart());
        values.put("orderNumber", accountBook.orderNumber);

        // online, coverUri and logoUri live only in these n-prefixed columns, with the boolean
        // stored as 1 or 0.
        values.put("nOnline", accountBook.online ? 1 : 0);
        values.put("nCoverUri", accountBook.coverUri);
        values.put("nLogoUri", accountBook.logoUri);

        return values;
    }

    /**
     * Reads every row and then closes the cursor. Returns null only for a null cursor.
     */
    private static List<AccountBook> listFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        List<AccountBook> accountBooks = new ArrayList<AccountBook>();
        while (cursor.moveToNext()) {
            AccountBook accountBook = fromCursor(cursor);
            accountBooks.add(accountBook);
        }
        if (cursor != null) {
            cursor.close();
        }
        return accountBooks;
    }

    /**
     * Reads at most the first row. The cursor is closed whether or not a row was found.
     */
    private static AccountBook firstFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        AccountBook account = null;
        if (cursor.moveToNext()) {
            account = fromCursor(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return account;
    }

    /**
     * Columns are looked up by name. A type code outside 1 to 8 makes fromValue throw, which
     * aborts the whole list read. online is true only when nOnline is exactly 1.
     */
    private static AccountBook fromCursor(Cursor cursor) {
        AccountBook accountBook = new AccountBook();
        accountBook.id = cursor.getString(cursor.getColumnIndex("id"));
        accountBook.userId = cursor.getLong(cursor.getColumnIndex("userId"));
        accountBook.name = cursor.getString(cursor.getColumnIndex("name"));
        accountBook.type = AccountBookType.fromValue(cursor.getInt(cursor.getColumnIndex("type")));
        accountBook.coverId = cursor.getString(cursor.getColumnIndex("coverId"));
        accountBook.logoId = cursor.getString(cursor.getColumnIndex("logoId"));
        accountBook.currencyCode = cursor.getString(cursor.getColumnIndex("currencyCode"));
        accountBook.description = cursor.getString(cursor.getColumnIndex("description"));
        accountBook.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
        accountBook.updateTime = cursor.getLong(cursor.getColumnIndex("updateTime"));
        accountBook.setWeekStart(cursor.getInt(cursor.getColumnIndex("weekStart")));
        accountBook.setMonthStart(cursor.getInt(cursor.getColumnIndex("monthStart")));
        accountBook.setYearStart(cursor.getInt(cursor.getColumnIndex("yearStart")));
        accountBook.orderNumber = cursor.getInt(cursor.getColumnIndex("orderNumber"));
        accountBook.online = cursor.getInt(cursor.getColumnIndex("nOnline")) == 1;
        accountBook.coverUri = cursor.getString(cursor.getColumnIndex("nCoverUri"));
        accountBook.logoUri = cursor.getString(cursor.getColumnIndex("nLogoUri"));
        return accountBook;
    }


}
