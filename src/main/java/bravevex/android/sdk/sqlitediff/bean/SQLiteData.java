/*
 * Stores a table's rows in insertion order and also indexes them by primary value for lookup. Each
 * add or remove updates both the list and the map so they stay in step. Equality checks the row
 * count and then whether this list contains every row of the other, matched by row values.
 */
package bravevex.android.sdk.sqlitediff.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SQLite data class
 */
public class SQLiteData {

    private List<SQLiteRow> rows = new ArrayList<SQLiteRow>();

    /**
     * Keyed by each row's primary value; a later row with the same key replaces the map entry
     * while the list keeps both rows.
     */
    private Map<Object, SQLiteRow> rowMap = new HashMap<Object, SQLiteRow>();

    public void addRow(SQLiteRow row) {
        rows.add(row);
        // The key is read at insertion, so the row must already hold its primary column value;
        // otherwise it is stored under null.
        rowMap.put(row.getPrimaryValue(), row);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public int getRowCount() {
        return rows.size();
    }

    public SQLiteRow getRowByIndex(int index) {
        return rows.get(index);
    }

    public SQLiteRow getRowByPrimary(Object primaryValue) {
        return rowMap.get(primaryValue);
    }

    /**
     * List.remove throws IndexOutOfBoundsException for an index outside 0 to size-1.
     */
    public void removeRowByIndex(int index) {
        SQLiteRow row = rows.remove(index);
        if (row != null) {
            rowMap.remove(row.getPrimaryValue());
        }
    }

    public void removeRowByPrimary(Object primaryValue) {
        // The map lookup finds the row object, but List.remove then matches by SQLiteRow.equals,
        // removing the first row with equal values.
        SQLiteRow row = rowMap.remove(primaryValue);
        if (row != null) {
            rows.remove(row);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the row count, since equals ignores row order and how often a row repeats.
        result = prime * result + rows.size();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SQLiteData other = (SQLiteData) obj;
        if (rows.size() != other.rows.size())
            return false;
        // containsAll matches each row of other through SQLiteRow.equals, which compares values
        // only.
        if (!rows.containsAll(other.rows))
            return false;
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // One row per line with a trailing newline; no rows give an empty string.
        for (int i = 0; i < rows.size(); i++) {
            sb.append(rows.get(i).toString() + "\n");
        }
        return sb.toString();
    }

}
