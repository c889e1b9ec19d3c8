/*
 * Stores calculator expressions and their results in the CalculatorHistory table, where each row
 * has an id and a createTime. addOrUpdate keeps one row per expression text by reusing the id of
 * an existing match, and prune trims the table to the ten newest rows. Reads turn cursor rows into
 * CalculatorHistory objects through obtain, obtainAll and the cursor form of translate. Every
 * method works on an open SQLiteDatabase passed in by the caller.
 */
package bravevex.lonicera.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.data.bean.CalculatorHistory;

public class CalculatorHistoryDao {

    /**
     * Returns up to limit rows, newest first; "0," + limit is SQLite's offset,count form, so limit
     * 5 becomes "0,5". Returns null only when the query yields no cursor.
     */
    public static List<CalculatorHistory> getAll(SQLiteDatabase db, int limit) {
        Cursor cursor = db.query("CalculatorHistory",
                null,
                null,
                null,
                null,
                null,
                "createTime desc",
                "0," + limit);
        return obtainAll(cursor);
    }

    public static void add(SQLiteDatabase db, CalculatorHistory history) {
        db.insert("CalculatorHistory",
                null,
                translate(history));
    }

    /**
     * Only the first matching row is read, so if several rows share exp, the one returned depends
     * on SQLite's row order.
     */
    private static CalculatorHistory findByExp(SQLiteDatabase db, String exp) {
        Cursor cursor = db.query("CalculatorHistory",
                null,
                "exp=?",
                new String[]{exp},
                null,
                null,
                null);
        CalculatorHistory history = obtain(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return history;
    }

    /**
     * Keeps the ten rows with the latest createTime and deletes all others; with 12 rows, the 2
     * oldest are removed.
     */
    public static void prune(SQLiteDatabase db) {
        String sql = "delete from CalculatorHistory where id not in (select id from CalculatorHistory order by createTime desc limit 10)";
        db.execSQL(sql);
    }

    /**
     * history.id must already be set because it selects the row; the values written never include
     * id, so the row keeps it.
     */
    public static void update(SQLiteDatabase db, CalculatorHistory history) {
        db.update("CalculatorHistory",
                translate(history),
                "id=?",
                new String[]{String.valueOf(history.id)});
    }

    /**
     * Returns true when a new row was inserted and false when a row with the same exp was
     * overwritten; in that case history takes over that row's id.
     */
    public static boolean addOrUpdate(SQLiteDatabase db, CalculatorHistory history) {
        boolean added = false;
        CalculatorHistory existed = findByExp(db, history.exp);
        if (existed != null) {
            history.id = existed.id;
            update(db, history);
        } else {
            add(db, history);
            added = true;
        }
        return added;
    }

    public static void delete(SQLiteDatabase db, int id) {
        db.delete("CalculatorHistory",
                "id=?",
                new String[]{String.valueOf(id)});
    }

    public static void deleteAll(SQLiteDatabase db) {
        db.delete("CalculatorHistory",
                null,
                null);
    }

    public static int getCount(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("select count(*) as count from CalculatorHistory", null);
        if (cursor == null) {
            return 0;
        }

        int result = cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("count")) : 0;
        cursor.close();
        return result;
    }

    /**
     * Moves to the first row and converts it, or returns null for an empty cursor; the cursor is
     * closed here only in the empty case.
     */
    private static CalculatorHistory obtain(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }

        return translate(cursor);
    }

    private static List<CalculatorHistory> obtainAll(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        List<CalculatorHistory> histories = new ArrayList<>();
        while (cursor.moveToNext()) {
            histories.add(translate(cursor));
        }

        if (cursor != null) {
            cursor.close();
        }
        return histories;
    }

    private static CalculatorHistory translate(Cursor cursor) {
        CalculatorHistory history = new CalculatorHistory();
        history.id = cursor.getInt(cursor.getColumnIndex("id"));
        history.exp = cursor.getString(cursor.getColumnIndex("exp"));
        history.expValue = cursor.getString(cursor.getColumnIndex("expValue"));
        history.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
        return history;
    }

    /**
     * id is not put, so inserts carry no id and updates leave the stored id unchanged.
     */
    private static ContentValues translate(CalculatorHistory history) {
        ContentValues cv = new ContentValues();
        cv.put("exp", history.exp);
        cv.put("expValue", history.expValue);
        cv.put("createTime", history.createTime);
        return cv;
    }
}
