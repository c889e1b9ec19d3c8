/*
 * Stores typed values as text in one key/value table. Each put turns its value into a string with
 * String.valueOf and writes it, replacing any existing value. Each get reads the text back and
 * parses it into the type of the default passed in. The overload is chosen by the default's static
 * type, so get(key, 0) reads an int and get(key, 0L) reads a long. The table itself is created in
 * KeyValueDbHelper's onCreate.
 */
package bravevex.android.sdk.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A key-value store kept in one SQLite table. Every value is stored as text and parsed back to the
 * type of the default that the caller passes; a missing or unparsable value returns the default.
 */
public class KeyValueStore {
    /**
     * Package-private so that KeyValueDbHelper creates the table under the same name.
     */
    static final String TABLE = "store";

    private final SQLiteDatabase db;

    public KeyValueStore(SQLiteDatabase db) {
        this.db = db;
    }

    private String read(String key) {
        // The key is the table's primary key, so at most one row matches; if no row matches, the
        // result is null.
        Cursor cursor = db.query(TABLE, new String[]{"value"}, "key=?", new String[]{key}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private void write(String key, String value) {
        // A null value deletes the key, so a later get returns the default.
        if (value == null) {
            remove(key);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // A key that already exists has its value overwritten instead of the insert failing.
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String get(String key, String defValue) {
        String value = read(key);
        return value != null ? value : defValue;
    }

    public String getString(String key, String defValue) {
        return get(key, defValue);
    }

    public boolean get(String key, boolean defValue) {
        String value = read(key);
        // parseBoolean never throws: only "true", in any case, reads as true. Any other text, even
        // "1", reads as false rather than the default.
        return value != null ? Boolean.parseBoolean(value) : defValue;
    }

    public int get(String key, int defValue) {
        String value = read(key);
        try {
            // A stored long too large for int, such as 3000000000, fails to parse and returns the
            // default.
            return value != null ? Integer.parseInt(value) : defValue;
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public long get(String key, long defValue) {
        String value = read(key);
        try {
            return value != null ? Long.parseLong(value) : defValue;
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public float get(String key, float defValue) {
        String value = read(key);
        try {
            // Parses what put(float) writes, such as 1.5 or NaN.
            return value != null ? Float.parseFloat(value) : defValue;
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public double get(String key, double defValue) {
        String value = read(key);
        try {
            return value != null ? Double.parseDouble(value) : defValue;
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public void put(String key, String value) {
        write(key, value);
    }

    public void put(String key, boolean value) {
        write(key, String.valueOf(value));
    }

    public void put(String key, int value) {
        write(key, String.valueOf(value));
    }

    public void put(String key, long value) {
        write(key, String.valueOf(value));
    }

    public void put(String key, float value) {
        write(key, String.valueOf(value));
    }

    public void put(String key, double value) {
        write(key, String.valueOf(value));
    }

    public void remove(String key) {
        db.delete(TABLE, "key=?", new String[]{key});
    }

    public void clear() {
        // Deletes every row but keeps the table.
        db.delete(TABLE, null, null);
    }
}
