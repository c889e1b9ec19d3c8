/*
 * Holds one parsed statement as a type, a table name and parallel lists of names and values, and
 * rebuilds SQL text from them. The lists must stay the same length and in step: for UPDATE and
 * DELETE the last pair is the WHERE condition and every earlier pair is a SET assignment, the
 * layout SqlParser produces and toSql expects. Values are kept as SQL literals with their quotes.
 */
package bravevex.lonicera.db.init.sqlcoding;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.util.CollectionUtils;

/**
 * 表示一条解析后的sql语句
 */
public class SqlStatement implements Serializable {
    //sql语句类型
    public SqlType type;

    /**
     * These numbers are what the coder writes as the type code; fromValue maps them back and
     * throws on anything else.
     */
    public enum SqlType {
        INSERT(1),
        UPDATE(2),
        DELETE(3);

        public final int value;

        SqlType(int value) {
            this.value = value;
        }

        public static SqlType fromValue(int value) {
            switch (value) {
                case 1:
                    return INSERT;
                case 2:
                    return UPDATE;
                case 3:
                    return DELETE;
            }
            throw new IllegalArgumentException("unknown value:" + value);
        }

        public String getName(Context context) {
            // The array is indexed by value - 1, so its entries must run in INSERT, UPDATE, DELETE
            // order.
            return context.getResources().getStringArray(R.array.sql_type_names)[value - 1];
        }
    }

    /**
     * The tables whose rows a change log entry can open, in the order of R.array.data_names.
     */
    public static final List<String> TRACKED_TABLES = Arrays.asList("UserTransaction", "Account", "Budget");

    /**
     * The value of the row's id column without quotes; null when the statement names no row.
     */
    public String getRowId() {
        // lastIndexOf takes the last "id" pair, which for UPDATE and DELETE is the WHERE
        // condition. Quotes are stripped only when the value starts and ends with one and has at
        // least two characters: "'42'" gives 42, while a lone "'" is returned as is.
        int index = paramNames.lastIndexOf("id");
        if (index < 0) {
            return null;
        }
        String value = paramValues.get(index);
        return value.startsWith("'") && value.endsWith("'") && value.length() > 1 ? value.substring(1, value.length() - 1) : value;
    }

    /**
     * A statement can be followed to its data when it names a row of a table that has a screen.
     */
    public boolean isTrackable() {
        // Needs both a row id and a table in TRACKED_TABLES, so a DELETE without WHERE is never
        // trackable.
        return getRowId() != null && TRACKED_TABLES.contains(tableName);
    }

    //操作的目标表名
    public String tableName;
    //参数名称列表
    public List<String> paramNames = new ArrayList<>();
    //参数对应的值列表
    public List<String> paramValues = new ArrayList<>();


    public SqlStatement() {

    }

    public String toSql() {
        switch (type) {
            case INSERT:
                return buildInsert();
            case UPDATE:
                return buildUpdate();
            case DELETE:
                return buildDelete();
        }

        throw new RuntimeException("unknown sql type:" + type.name());
    }

    public boolean matchesSchema(TableSchema schema) {
        // Compares the names with the schema's columns in their declared order; the coder's '*'
        // shortcut depends on that order.
        return CollectionUtils.equalsInOrder(this.paramNames, schema.columnToAlias.keySet());
    }

    private String buildInsert() {
        StringBuilder sb = new StringBuilder();
        // Writes ")VALUES (" with no space between, the exact layout parseInsert skips over.
        sb.append("INSERT INTO " + this.tableName + " ");
        sb.append("(");
        for (int i = 0; i < paramNames.size(); i++) {
            sb.append(paramNames.get(i));
            if (i < paramNames.size() - 1) {
                sb.append(",");
            }
        }
        sb.append(")");
        sb.append("VALUES ");
        sb.append("(");
        for (int i = 0; i < paramValues.size(); i++) {
            sb.append(paramValues.get(i));
            if (i < paramValues.size() - 1) {
                sb.append(",");
            }
        }
        sb.append(");");
        return sb.toString();
    }

    public String buildUpdate() {
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE " + this.tableName + " ");
        sb.append("SET ");
        // Stops one short of the last pair, which becomes the WHERE; a comma goes only between
        // assignments (index below size - 2). Names [name, id] with values ['x', '1'] give UPDATE
        // Tag SET name='x' WHERE id='1';
        for (int i = 0; i < paramNames.size() - 1; i++) {
            String key = paramNames.get(i);
            String value = paramValues.get(i);
            sb.append(key);
            sb.append("=");
            sb.append(value);

            if (i < paramNames.size() - 2) {
                sb.append(",");
            }
        }
        sb.append(" WHERE ").append(paramNames.get(paramNames.size() - 1)).append("=").append(paramValues.get(paramValues.size() - 1));
        sb.append(";");
        return sb.toString();
    }

    public String buildDelete() {
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM " + this.tableName);

        // With no pairs the statement has no WHERE and deletes every row of the table.
        if (!paramNames.isEmpty()) {
            sb.append(" WHERE ").append(paramNames.get(paramNames.size() - 1)).append("=").append(paramValues.get(paramValues.size() - 1));
        }

        sb.append(";");
        return sb.toString();

    }

    @Override
    public String toString() {
        String r = "";
        r += "type:" + this.type.name() + "\n";
        r += "tableName:" + this.tableName + "\n";
        r += "paramNames:" + this.paramNames + "\n";
        r += "paramValues:" + this.paramValues + "\n";
        return r;
    }
}
