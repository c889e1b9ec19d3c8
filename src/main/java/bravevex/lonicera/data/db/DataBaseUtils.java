/*
 * Reads one column from the first row of a cursor and closes it, with one method per Java type.
 * Each returns a default, "" or 0, when the cursor is null or has no rows, so an empty result
 * cannot be told apart from a stored default.
 */
package bravevex.lonicera.data.db;

import android.database.Cursor;

public class DataBaseUtils {

    public static String getString(Cursor cursor, String columnName) {
        String result = "";
        if (cursor != null) {
            // The loop breaks after one pass, so only the first row is read; e.g. rows holding 5
            // and 7 give 5.
            while (cursor.moveToNext()) {
                result = cursor.getString(cursor.getColumnIndex(columnName));
                break;
            }

            // The cursor is closed here, so callers must not read from it afterwards.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public static int getInt(Cursor cursor, String columnName) {
        int result = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result = cursor.getInt(cursor.getColumnIndex(columnName));
                break;
            }

            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public static long getLong(Cursor cursor, String columnName) {
        long result = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result = cursor.getLong(cursor.getColumnIndex(columnName));
                break;
            }

            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public static float getFloat(Cursor cursor, String columnName) {
        float result = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result = cursor.getFloat(cursor.getColumnIndex(columnName));
                break;
            }

            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public static double getDouble(Cursor cursor, String columnName) {
        double result = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result = cursor.getDouble(cursor.getColumnIndex(columnName));
                break;
            }

            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }


}
