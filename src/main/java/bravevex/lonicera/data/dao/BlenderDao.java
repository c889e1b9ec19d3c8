/*
 * Maps Blender objects to and from rows of the Blender table through one pair of converters:
 * toContentValues for writes and fromCursor for reads. Every lookup hands its cursor to readFirst
 * or readAll, which close the cursor after reading it. Hiding works through the visibility column,
 * so getAll and count see only VISIBLE rows, while findById, findByName and listAll see every row.
 * Both save and generateId rely on findById to tell whether an id is already stored.
 */
package bravevex.lonicera.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.model.Blender;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util.Timeouts;

/**
 * Stores Blender rows. Hidden rows keep their data and only get visibility INVISIBLE.
 */
public class BlenderDao {

    // Keeps drawing ids until one is not taken yet.
    public static long generateId(SQLiteDatabase writableDatabase) {
        // Each pass takes a candidate from Timeouts.getDefaultTimeout and returns the first one
        // that no row uses yet; a taken candidate just starts another pass.
        while (true) {
            long id = Timeouts.getDefaultTimeout();
            if (findById(writableDatabase, id) == null) {
                return id;
            }
        }
    }

    /**
     * Some field names differ from their columns: receivable goes to nReceivableAmount, payable to
     * nPayableAmount, and visibility is stored as its integer code. fromCursor must mirror this
     * mapping.
     */
    private static ContentValues toContentValues(Blender model) {
        ContentValues values = new ContentValues();
        values.put("id", model.id);
        values.put("name", model.name);
        values.put("createTime", model.createTime);
        values.put("orderNumber", model.orderNumber);
        values.put("visibility", model.visibility.code);
        values.put("nReceivableAmount", model.receivable);
        values.put("nPayableAmount", model.payable);
        values.put("nSettlementAmount", model.settlementAmount);
        return values;
    }

    /**
     * Reads the row at the cursor's current position, so the caller must already have moved the
     * cursor onto a row.
     */
    private static Blender fromCursor(Cursor cursor) {
        Blender model = new Blender();
        model.id = cursor.getLong(cursor.getColumnIndex("id"));
        model.name = cursor.getString(cursor.getColumnIndex("name"));
        model.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
        model.orderNumber = cursor.getInt(cursor.getColumnIndex("orderNumber"));
        model.visibility = Visibility.fromCode(cursor.getInt(cursor.getColumnIndex("visibility")));
        model.receivable = cursor.getDouble(cursor.getColumnIndex("nReceivableAmount"));
        model.payable = cursor.getDouble(cursor.getColumnIndex("nPayableAmount"));
        model.settlementAmount = cursor.getDouble(cursor.getColumnIndex("nSettlementAmount"));
        return model;
    }

    private static Blender readFirst(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        // Takes only the first row and ignores any further matches; an empty result gives null.
        Blender model = cursor.moveToNext() ? fromCursor(cursor) : null;
        cursor.close();
        return model;
    }

    private static List<Blender> readAll(Cursor cursor) {
        // A null cursor gives null, while a query with no matches gives an empty list.
        if (cursor == null) {
            return null;
        }
        List<Blender> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            result.add(fromCursor(cursor));
        }
        cursor.close();
        return result;
    }

    public static Blender findById(SQLiteDatabase db, long id) {
        return readFirst(db.query("Blender", null, "id=?", new String[]{String.valueOf(id)}, null, null, null));
    }

    /**
     * An exact name match that also finds hidden rows.
     */
    public static Blender findByName(SQLiteDatabase db, String name) {
        return readFirst(db.query("Blender", null, "name=?", new String[]{name}, null, null, null));
    }

    /**
     * Every row, hidden ones included.
     */
    public static List<Blender> listAll(SQLiteDatabase db) {
        return readAll(db.query("Blender", null, null, null, null, null, "orderNumber asc"));
    }

    /**
     * The visible rows, newest first.
     */
    public static List<Blender> getAll(SQLiteDatabase db) {
        return readAll(db.query("Blender", null, "visibility=?", new String[]{String.valueOf(Visibility.VISIBLE.code)},
                null, null, "createTime desc"));
    }

    /**
     * Counts only VISIBLE rows, so hidden rows are left out; a missing cursor or a missing result
     * row counts as 0.
     */
    public static int count(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("select count(*) as count from Blender where visibility=?",
                new String[]{String.valueOf(Visibility.VISIBLE.code)});
        if (cursor == null) {
            return 0;
        }
        int result = cursor.moveToNext() ? cursor.getInt(cursor.getColumnIndex("count")) : 0;
        cursor.close();
        return result;
    }

    public static void insert(SQLiteDatabase db, Blender model) {
        db.insert("Blender", null, toContentValues(model));
    }

    /**
     * Matches on model.id; if no row has that id, nothing changes and no row is inserted.
     */
    public static void update(SQLiteDatabase db, Blender model) {
        db.update("Blender", toContentValues(model), "id=?", new String[]{String.valueOf(model.id)});
    }

    // Chooses update or insert by whether a row with this id already exists.
    public static void save(SQLiteDatabase db, Blender model) {
        // The existence check and the write are separate statements, so each save costs one extra
        // query.
        if (findById(db, model.id) != null) {
            update(db, model);
        } else {
            insert(db, model);
        }
    }

    /**
     * Writes only the visibility column and leaves every other stored field as it was; this is how
     * a row is hidden or shown again.
     */
    public static void updateVisibility(SQLiteDatabase db, long id, Visibility visibility) {
        ContentValues values = new ContentValues();
        values.put("visibility", visibility.code);
        db.update("Blender", values, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Unlike updateVisibility, this removes the row itself.
     */
    public static void delete(SQLiteDatabase db, long id) {
        db.delete("Blender", "id=?", new String[]{String.valueOf(id)});
    }

    public static void deleteAll(SQLiteDatabase db) {
        db.delete("Blender", null, null);
    }
}
