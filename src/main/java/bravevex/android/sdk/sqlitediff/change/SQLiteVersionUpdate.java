package bravevex.android.sdk.sqlitediff.change;

/**
 * SQLite version update
 */
public class SQLiteVersionUpdate implements SQLiteChange {
    private final int version;

    public SQLiteVersionUpdate(int version) {
        this.version = version;
    }

    @Override
    public int changeType() {
        return VERSION_UPDATE;
    }

    @Override
    public String sql() {
        return "PRAGMA user_version = " + version;
    }
}
