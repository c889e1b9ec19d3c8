/*
 * Holds an index's name, its table and its CREATE sql as final fields. Equality compares all three
 * fields, treating nulls as equal, and the hash code is built from the same three, so equal
 * indexes hash alike.
 */
package bravevex.android.sdk.sqlitediff.bean;

/**
 * SQLite index structure class
 */
public class SQLiteIndex {

    public final String name;

    public final String tableName;

    public final String sql;

    public SQLiteIndex(String name, String tableName, String sql) {
        this.name = name;
        this.tableName = tableName;
        this.sql = sql;
    }

    @Override
    public int hashCode() {
        // Combines the fields with the usual multiplier of 31. A null field contributes 0, which
        // matches equals treating two nulls as equal.
        int result = name == null ? 0 : name.hashCode();
        result = 31 * result + (tableName == null ? 0 : tableName.hashCode());
        result = 31 * result + (sql == null ? 0 : sql.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain SQLiteIndex.
        if (obj == null || getClass() != obj.getClass())
            return false;
        SQLiteIndex other = (SQLiteIndex) obj;
        return (name == null ? other.name == null : name.equals(other.name))
                && (tableName == null ? other.tableName == null : tableName.equals(other.tableName))
                && (sql == null ? other.sql == null : sql.equals(other.sql));
    }

    @Override
    public String toString() {
        return "SQLiteIndex{name='" + name + "', tableName='" + tableName + "', sql='" + sql + "'}";
    }
}
