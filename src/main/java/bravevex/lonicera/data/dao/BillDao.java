/*
 * Reads every Bill row into Bill objects, earliest startTime first, and can empty the whole table
 * with a single unfiltered delete.
 */
package bravevex.lonicera.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.bean.Bill;

/**
 * Reads and clears the Bill table of the ledger database.
 */
public class BillDao {

    public static List<Bill> listAll(SQLiteDatabase db) {
        // Passing null for the columns and the selection fetches every column of every row.
        Cursor cursor = db.query("Bill", null, null, null, null, null, "startTime asc");
        // A null cursor gives null rather than an empty list, so callers have to handle both
        // results.
        if (cursor == null) {
            return null;
        }
        List<Bill> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            result.add(new Bill(cursor.getLong(cursor.getColumnIndex("id")),
                    cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getDouble(cursor.getColumnIndex("amount")),
                    cursor.getInt(cursor.getColumnIndex("startTime")),
                    cursor.getInt(cursor.getColumnIndex("repeatType"))));
        }
        cursor.close();
        return result;
    }

    public static void deleteAll(SQLiteDatabase db) {
        db.delete("Bill", null, null);
    }
}
