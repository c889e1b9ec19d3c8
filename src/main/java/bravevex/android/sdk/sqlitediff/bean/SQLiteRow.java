/*
 * Holds one row as parallel arrays of column names and values, sized once at construction and
 * filled slot by slot through addValue. While filling, the value whose column name equals
 * primaryName is kept as the primary value for keyed lookups. Equality and hashing use only the
 * values array, so names and the primary name do not affect comparison.
 */
package bravevex.android.sdk.sqlitediff.bean;

import java.util.Arrays;

/**
 * SQLite row data class
 */
public class SQLiteRow {

    private final String[] names;

    private final Object[] values;

    /**
     * Next free slot; a call to addValue after every slot is filled throws
     * ArrayIndexOutOfBoundsException.
     */
    private int pos = 0;

    private String primaryName;

    private Object primaryValue;

    /**
     * primaryName must not be null, because addValue calls equals on it.
     */
    public SQLiteRow(String primaryName, int columnCount) {
        this.primaryName = primaryName;
        names = new String[columnCount];
        values = new Object[columnCount];
    }

    public String getPrimaryName() {
        return primaryName;
    }

    public Object getPrimaryValue() {
        return primaryValue;
    }

    public int getColumnCount() {
        return names.length;
    }

    public String getColumnName(int index) {
        return names[index];
    }

    public Object getValue(int index) {
        return values[index];
    }

    public void addValue(String name, Object value) {
        names[pos] = name;
        values[pos] = value;
        // Case-sensitive match; if no column matches, primaryValue stays null, and if the name
        // repeats, the last value wins.
        if (primaryName.equals(name)) {
            primaryValue = value;
        }
        pos += 1;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        SQLiteRow sqLiteRow = (SQLiteRow) other;
        // Elements are compared with equals, so byte array values match only when they are the
        // same array object.
        if (!Arrays.equals(values, sqLiteRow.values)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Gives the same result as Arrays.hashCode(values), keeping it consistent with equals.
        for (int i = 0; i < values.length; i++) {
            int p = 31;
            result = result * p + (values[i] == null ? 0 : values[i].hashCode());
        }
        return result;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
