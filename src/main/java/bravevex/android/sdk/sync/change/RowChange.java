package bravevex.android.sdk.sync.change;

import bravevex.android.sdk.sync.row.Row;

/**
 * A change to one row: PUT writes the whole row, UPDATE sets the given columns of the row with its
 * id, DELETE removes the row with its id (every row of the table when the id is null).
 */
public class RowChange {

    public enum Type {
        PUT, UPDATE, DELETE
    }

    public final Type type;
    public final String tableName;
    public final Row row;

    public RowChange(Type type, String tableName, Row row) {
        this.type = type;
        this.tableName = tableName;
        this.row = row;
    }
}
