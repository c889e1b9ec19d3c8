/*
 * Builds an UPDATE statement that sets every non-primary column of the row to its current value
 * and matches the row on its primary column. For table t with id 3, name "a'b" and age 7 it yields
 * "UPDATE t SET name='a''b',age=7 WHERE id=3;".
 */
package bravevex.android.sdk.sqlitediff.change;

import bravevex.android.sdk.sqlitediff.bean.SQLiteRow;

/**
 * SQLite row data update
 */
public class SQLiteRowUpdate extends SQLiteRowChange {

    public SQLiteRowUpdate(String tableName, SQLiteRow row) {
        super(tableName, row);
    }

    @Override
    public int changeType() {
        return ROW_UPDATE;
    }

    @Override
    public String sql() {
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE " + tableName + " SET ");
        boolean first = true;
        for (int i = 0; i < row.getColumnCount(); i++) {
            String name = row.getColumnName(i);
            Object value = row.getValue(i);
            // The primary column is left out of the SET list because it identifies the row in the
            // WHERE clause.
            if (row.getPrimaryName().equals(name)) {
                continue;
            }
            // first stays true until the first column is written, so commas go only between pairs.
            if (!first) {
                sql.append(",");
            }
            first = false;
            sql.append(name);
            sql.append("=");
            if (value != null && value instanceof String) {
                sql.append("'");
                // Escape quotes inside the literal
                sql.append(((String) value).replace("'", "''"));
                sql.append("'");
            } else if (value instanceof byte[]) {
                sql.append("X'");
                for (byte b : (byte[]) value) {
                    sql.append(String.format("%02X", b));
                }
                sql.append("'");
            } else {
                // A null value appends the text null, which SQLite reads as the NULL keyword.
                sql.append(value);
            }
        }

        // Quotes the primary value the same way as the column values.
        sql.append(" WHERE " + row.getPrimaryName() + "=");
        Object value = row.getPrimaryValue();
        if (value != null && value instanceof String) {
            sql.append("'");
            sql.append(((String) value).replace("'", "''"));
            sql.append("'");
        } else {
            sql.append(value);
        }
        sql.append(";");

        return sql.toString();
    }
}
