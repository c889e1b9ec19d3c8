package bravevex.android.sdk.sqlitediff.change;

/**
 * SQLite definition or row data change interface
 */
public interface SQLiteChange {
    /**
     * Codes are grouped by tens: 10s for tables, 20s for indexes, 30s for rows. VERSION_UPDATE
     * sets the schema version.
     */
    static final int VERSION_UPDATE = 1;
    /**
     * Create new table
     */
    static final int TABLE_NEW = 10;
    /**
     * Delete existed table
     */
    static final int TABLE_DELETE = 11;
    /**
     * Clear existed  table
     */
    static final int TABLE_CLEAR = 12;
    /**
     * Create new index
     */
    static final int INDEX_NEW = 20;
    /**
     * Delete existed index
     */
    static final int INDEX_DELETE = 21;
    /**
     * Create new row data
     */
    static final int ROW_NEW = 30;
    /**
     * Update existed row data
     */
    static final int ROW_UPDATE = 31;
    /**
     * Delete existed row data
     */
    static final int ROW_DELETE = 32;

    /**
     * SQL statement
     */
    String sql();

    /**
     * SQL change type
     */
    int changeType();
}
