/*
 * Represents a row insertion and renders it as one INSERT statement. It takes column names and
 * values from the row in column order and writes each value as an SQL literal.
 */
package bravevex.android.sdk.sqlitediff.change;

import bravevex.android.sdk.sqlitediff.bean.SQLiteRow;

/**
 * SQLite row data insert
 */
public class SQLiteRowNew extends SQLiteRowChange {

    public SQLiteRowNew(String tableName, SQLiteRow row) {
        super(tableName, row);
    }

    @Override
    public int changeType() {
        return ROW_NEW;
    }

    @Override
    public String sql() {
        StringBuilder names = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < row.getColumnCount(); i++) {
            if (i > 0) {
                names.append(",");
                values.append(",");
            }
            names.append(row.getColumnName(i));
            Object value = row.getValue(i);
            // Strings are quoted with inner quotes doubled, so O'Brien becomes 'O''Brien'.
            if (value != null && value instanceof String) {
                values.append("'");
                // Escape quotes inside the literal
                values.append(((String) value).replace("'", "''"));
                values.append("'");
            } else if (value instanceof byte[]) {
                // Byte arrays become a hex blob literal. A negative byte prints as its unsigned
                // form, so {1, -1} gives X'01FF'.
                values.append("X'");
                for (byte b : (byte[]) value) {
                    values.append(String.format("%02X", b));
                }
                values.append("'");
            } else {
                // Numbers are appended through their string form. A null is appended as null,
                // which SQL reads as NULL.
                values.append(value);
            }
        }
        // The table and column names are written as they are, without quoting.
        return "INSERT INTO " + tableName + " (" + names + ") VALUES (" + values + ");";
    }
}
