/*
 * Builds a DELETE statement that removes one row matched on its primary column; for table t with
 * primary id 5 it yields "DELETE FROM t WHERE id=5;".
 */
package bravevex.android.sdk.sqlitediff.change;

import bravevex.android.sdk.sqlitediff.bean.SQLiteRow;

/**
 * SQLite row delete
 */
public class SQLiteRowDelete extends SQLiteRowChange {

    public SQLiteRowDelete(String tableName, SQLiteRow row) {
        super(tableName, row);
    }

    @Override
    public int changeType() {
        return ROW_DELETE;
    }

    @Override
    public String sql() {
        StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM " + tableName + " ");
        sql.append("WHERE " + row.getPrimaryName() + "=");
        Object value = row.getPrimaryValue();
        // Strings are wrapped in single quotes with inner quotes doubled, so O'Neil becomes
        // 'O''Neil'; other values are appended with String.valueOf.
        if (value != null && value instanceof String) {
            sql.append("'");
            // Escape quotes inside the literal
            sql.append(((String) value).replace("'", "''"));
            sql.append("'");
        } else {
            sql.append(value);
        }
        sql.append(";");
        return sql.toString();
    }
}
