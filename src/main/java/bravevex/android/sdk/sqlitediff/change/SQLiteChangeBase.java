/*
 * Generic change that returns the change type and SQL string given by the caller unchanged, with
 * no validation, so a null SQL string is accepted.
 */
package bravevex.android.sdk.sqlitediff.change;

/**
 * SQLite definition change
 */
public class SQLiteChangeBase implements SQLiteChange {

    private final int changeType;

    private final String sql;

    public SQLiteChangeBase(int changeType, String sql) {
        this.changeType = changeType;
        this.sql = sql;
    }

    @Override
    public int changeType() {
        return changeType;
    }

    @Override
    public String sql() {
        return sql;
    }
}
