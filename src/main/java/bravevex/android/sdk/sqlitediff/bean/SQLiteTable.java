package bravevex.android.sdk.sqlitediff.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite table structure class: the table's name, its CREATE statement and its columns
 * @see SQLiteColumn
 */
public class SQLiteTable {

    private final String name;

    private String sql;

    private final List<SQLiteColumn> columns = new ArrayList<SQLiteColumn>();

    public SQLiteTable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public void addColumn(SQLiteColumn column) {
        columns.add(column);
    }

    public void addColumn(int index, SQLiteColumn column) {
        columns.add(index, column);
    }

    public SQLiteColumn getColumn(int index) {
        return columns.get(index);
    }

    public int getColumnCount() {
        return columns.size();
    }

    public boolean isEmpty() {
        return columns.isEmpty();
    }

    /**
     * The first column marked as primary key, or null.
     */
    public SQLiteColumn getPrimaryColumn() {
        for (SQLiteColumn column : columns) {
            if (column.pk) {
                return column;
            }
        }
        return null;
    }

    @Override
    public int hashCode() {
        return 31 * (name == null ? 0 : name.hashCode()) + columns.hashCode();
    }

    /**
     * Two tables are equal when they have the same name and the same columns in the same order.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        SQLiteTable other = (SQLiteTable) obj;
        if (name == null ? other.name != null : !name.equals(other.name))
            return false;
        return columns.equals(other.columns);
    }

    @Override
    public String toString() {
        return "SQLiteTable{name='" + name + "', columns=" + columns + "}";
    }
}
