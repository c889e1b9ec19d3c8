/*
 * Drops the named table; IF EXISTS lets the statement succeed when the table is absent, and a null
 * or empty name is rejected.
 */
package bravevex.android.sdk.sqlitediff.change;

import android.text.TextUtils;

/**
 * SQLite table delete
 */
public class SQLiteTableDelete implements SQLiteChange {
    private final String tableName;

    public SQLiteTableDelete(String tableName) {
        if (TextUtils.isEmpty(tableName)) {
            throw new IllegalArgumentException("tableName is null.");
        }
        this.tableName = tableName;
    }

    @Override
    public String sql() {
        return "DROP TABLE IF EXISTS " + tableName;
    }

    @Override
    public int changeType() {
        return TABLE_DELETE;
    }
}
