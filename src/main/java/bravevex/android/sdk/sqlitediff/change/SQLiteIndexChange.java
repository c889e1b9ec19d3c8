/*
 * Base for index changes; it rejects a null index at construction so subclasses can read its
 * fields in sql() without checks.
 */
package bravevex.android.sdk.sqlitediff.change;

import bravevex.android.sdk.sqlitediff.bean.SQLiteIndex;

/**
 * SQLite index change
 */
public abstract class SQLiteIndexChange implements SQLiteChange {

    protected final SQLiteIndex index;

    public SQLiteIndexChange(SQLiteIndex index) {
        if (index == null) {
            throw new IllegalArgumentException("index is null.");
        }
        this.index = index;
    }
}
