/*
 * Builds a DROP INDEX statement from the index name; IF EXISTS lets it run without error when the
 * index is already gone.
 */
package bravevex.android.sdk.sqlitediff.change;

import bravevex.android.sdk.sqlitediff.bean.SQLiteIndex;

/**
 * SQLite index delete
 */
public class SQLiteIndexDelete extends SQLiteIndexChange {

    public SQLiteIndexDelete(SQLiteIndex index) {
        super(index);
    }

    @Override
    public String sql() {
        // The name is joined as is, without quoting.
        return "DROP INDEX IF EXISTS " + index.name;
    }

    @Override
    public int changeType() {
        return INDEX_DELETE;
    }
}
