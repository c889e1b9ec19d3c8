/*
 * Deletes every row of the named table while keeping its definition; a null or empty table name is
 * rejected at construction.
 */
package bravevex.android.sdk.sqlitediff.change;

import android.text.TextUtils;

/**
 * SQLite table clear
 */
public class SQLiteTableClear implements SQLiteChange {
    private final String tableName;

    public SQLiteTableClear(String tableName) {
        if (TextUtils.isEmpty(tableName)) {
            throw new IllegalArgumentException("tableName is null.");
        }
        this.tableName = tableName;
    }

    @Override
    public String sql() {
        return "DELETE FROM " + tableName;
    }

    @Override
    public int changeType() {
        return TABLE_CLEAR;
    }
}
