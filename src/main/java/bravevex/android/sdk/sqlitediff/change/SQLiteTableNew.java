/*
 * Returns the table's own getSql() text as the creation statement, typed TABLE_NEW; a null table
 * is rejected at construction.
 */
package bravevex.android.sdk.sqlitediff.change;

import bravevex.android.sdk.sqlitediff.bean.SQLiteTable;

/**
 * SQLite table add new
 */
public class SQLiteTableNew implements SQLiteChange {
    private final SQLiteTable table;

    public SQLiteTableNew(SQLiteTable table) {
        if (table == null) {
            throw new IllegalArgumentException("table is null.");
        }
        this.table = table;
    }

    @Override
    public String sql() {
        return table.getSql();
    }

    @Override
    public int changeType() {
        return TABLE_NEW;
    }
}
