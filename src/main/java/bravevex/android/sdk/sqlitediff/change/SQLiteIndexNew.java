/*
 * Uses the index's stored sql text directly as its creation statement and reports the change type
 * INDEX_NEW.
 */
package bravevex.android.sdk.sqlitediff.change;

import bravevex.android.sdk.sqlitediff.bean.SQLiteIndex;

/**
 * SQLite index create
 */
public class SQLiteIndexNew extends SQLiteIndexChange {

    public SQLiteIndexNew(SQLiteIndex index) {
        super(index);
    }

    @Override
    public String sql() {
        return index.sql;
    }

    @Override
    public int changeType() {
        return INDEX_NEW;
    }
}
