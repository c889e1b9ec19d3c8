/*
 * Static helpers that read one named column from the first row of a cursor, give a default when
 * there is no row, and close the cursor. Each typed method follows the same steps and differs only
 * in the cursor getter and its default value.
 */
package bravevex.lonicera.db.work;

import android.database.Cursor;

/**
 * 数据库工具类
 *
 */
public class DataBaseUtils {

    /**
     * 从数据库游标中获取指定项或一个空字符串，如果无此项数据。同时，数据库游标会被关闭。
     *
     * @param cursor     从中取值的数据库游标
     * @param columnName columnName 字段名称
     * @return 如果存在，则返回游标列项，否则返回一个空字符串
     */
    public static String getString(Cursor cursor, String columnName) {
        // "" is returned for a null cursor and for a cursor with no rows.
        String result = "";
        if (cursor == null) {
            return result;
        }
        // Only the first row is read; any later rows are discarded when the cursor closes.
        if (cursor.moveToNext()) {
            // A column name not in the result gives index -1, which the getter does not accept.
            result = cursor.getString(cursor.getColumnIndex(columnName));

        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * 从数据库游标中获取指定项或0，如果无此项数据。同时，数据库游标会被关闭。
     *
     * @param cursor     从中取值的数据库游标
     * @param columnName columnName 字段名称
     * @return 如果存在，则返回游标列项，否则返回0
     */
    public static int getInt(Cursor cursor, String columnName) {
        // The default 0 cannot be told apart from a stored 0, so callers that need the difference
        // must query the row count themselves.
        int result = 0;
        if (cursor == null) {
            return result;
        }
        if (cursor.moveToNext()) {
            result = cursor.getInt(cursor.getColumnIndex(columnName));
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;

    }

    /**
     * 从数据库游标中获取指定项或0，如果无此项数据。同时，数据库游标会被关闭。
     *
     * @param cursor     从中取值的数据库游标
     * @param columnName columnName 字段名称
     * @return 如果存在，则返回游标列项，否则返回0
     */
    public static long getLong(Cursor cursor, String columnName) {
        // The same first-row and close rules as getInt, read with getLong.
        long result = 0;
        if (cursor == null) {
            return result;
        }
        if (cursor.moveToNext()) {
            result = cursor.getLong(cursor.getColumnIndex(columnName));

        }
        if (cursor != null) {
            cursor.close();
        }
        return result;

    }

    /**
     * 从数据库游标中获取指定项或0，如果无此项数据。同时，数据库游标会被关闭。
     *
     * @param cursor     从中取值的数据库游标
     * @param columnName columnName 字段名称
     * @return 如果存在，则返回游标列项，否则返回0
     */
    public static float getFloat(Cursor cursor, String columnName) {
        // The same first-row and close rules, read with getFloat.
        float result = 0;
        if (cursor == null) {
            return result;
        }
        if (cursor.moveToNext()) {
            result = cursor.getFloat(cursor.getColumnIndex(columnName));

        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * 从数据库游标中获取指定项或0，如果无此项数据。同时，数据库游标会被关闭。
     *
     * @param cursor     从中取值的数据库游标
     * @param columnName columnName 字段名称
     * @return 如果存在，则返回游标列项，否则返回0
     */
    public static double getDouble(Cursor cursor, String columnName) {
        // The same first-row and close rules, read with getDouble.
        double result = 0;
        if (cursor == null) {
            return result;
        }
        if (cursor.moveToNext()) {
            result = cursor.getDouble(cursor.getColumnIndex(columnName));

        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

}
