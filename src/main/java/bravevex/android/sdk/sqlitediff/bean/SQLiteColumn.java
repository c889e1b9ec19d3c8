package bravevex.android.sdk.sqlitediff.bean;

/**
 * SQLite column structure class
 * @see SQLiteTable
 */
public class SQLiteColumn {

    /**
     * Describes the implicit rowid as a not-null primary key of type "Integer" with no default;
     * its cid stays 0.
     */
    public static final SQLiteColumn DEFAULT_PRIMARY_KEY = new SQLiteColumn("rowid", "Integer", true, null, true);

    /**
     * Column position; it appears in toString but is left out of equals and hashCode.
     */
    public int cid;

    public String name;

    public String type;

    public boolean notnull;

    public String dflt_value;

    public boolean pk;

    public SQLiteColumn() {
    }

    public SQLiteColumn(String name, String type, boolean notnull, String dflt_value, boolean pk) {
        this.name = name;
        this.type = type;
        this.notnull = notnull;
        this.dflt_value = dflt_value;
        this.pk = pk;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same five fields as equals, so equal columns always get equal hash codes; a
        // null string contributes 0.
        result = prime * result + ((dflt_value == null) ? 0 : dflt_value.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
        result = prime * result + (notnull ? 1231 : 1237);
        result = prime * result + (pk ? 1231 : 1237);
        result = prime * result + ((type == null) ? 0 : type.hashCode());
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
        SQLiteColumn other = (SQLiteColumn) obj;
        // Two null defaults count as equal; a null on only one side makes the columns differ.
        if (dflt_value == null) {
            if (other.dflt_value != null)
                return false;
        } else if (!dflt_value.equals(other.dflt_value))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (notnull != other.notnull)
            return false;
        if (pk != other.pk)
            return false;
        if (type == null) {
            if (other.type != null)
                return false;
        } else if (!type.equals(other.type))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "SQLiteColumn{" +
                "cid=" + cid +
                ", name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", notnull=" + notnull +
                ", dflt_value='" + dflt_value + '\'' +
                ", pk=" + pk +
                '}';
    }
}
