/*
 * Base for row changes; it requires a row and a table name that is neither null nor empty, and
 * subclasses build SQL from both.
 */
package bravevex.android.sdk.sqlitediff.change;

import android.text.TextUtils;

import bravevex.android.sdk.sqlitediff.bean.SQLiteRow;

/**
 * SQLite row data change
 */
public abstract class SQLiteRowChange implements SQLiteChange {

    protected final SQLiteRow row;

    protected final String tableName;


    public SQLiteRowChange(String tableName, SQLiteRow row) {

        if (TextUtils.isEmpty(tableName)) {
            throw new IllegalArgumentException("tableName is null.");
        }
        if (row == null) {
            throw new IllegalArgumentException("row is null.");
        }
        this.tableName = tableName;
        this.row = row;
    }

}
