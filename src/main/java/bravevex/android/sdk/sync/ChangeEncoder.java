/*
 * Turns each RowChange into a SqlStatement, renders it with toSql, passes the text through
 * coder.encode and collects the results in a JSON array in list order. PUT becomes INSERT with
 * every column. UPDATE sets every column except id and adds id last. DELETE carries only the id.
 * toLiteral writes the literal forms that ChangeDecoder.fromLiteral parses back.
 */
package bravevex.android.sdk.sync;

import java.util.List;
import java.util.Map;

import bravevex.android.sdk.sync.change.RowChange;
import bravevex.lonicera.db.init.sqlcoding.SqlCoder;
import bravevex.lonicera.db.init.sqlcoding.SqlStatement;

import org.json.JSONArray;

/**
 * Writes row changes as a JSON array of SQL statements, each passed through a SqlCoder. The
 * statements are only a record of the changes; ChangeDecoder reads them back.
 */
public class ChangeEncoder {

    /**
     * Returns null for no changes.
     */
    public static String encode(List<RowChange> changes, SqlCoder coder) {
        if (changes == null || changes.isEmpty()) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (int i = 0; i < changes.size(); i++) {
            array.put(coder.encode(toStatement(changes.get(i)).toSql()));
        }
        return array.toString();
    }

    private static SqlStatement toStatement(RowChange change) {
        SqlStatement statement = new SqlStatement();
        statement.tableName = change.tableName;
        // PUT rows are written whole, with id as one of the columns.
        if (change.type == RowChange.Type.PUT) {
            statement.type = SqlStatement.SqlType.INSERT;
            for (Map.Entry<String, Object> entry : change.row.values.entrySet()) {
                statement.paramNames.add(entry.getKey());
                statement.paramValues.add(toLiteral(entry.getValue()));
            }
            return statement;
        }
        if (change.type == RowChange.Type.UPDATE) {
            statement.type = SqlStatement.SqlType.UPDATE;
            for (Map.Entry<String, Object> entry : change.row.values.entrySet()) {
                // id is left out of the columns here and added once below.
                if (!entry.getKey().equals("id")) {
                    statement.paramNames.add(entry.getKey());
                    statement.paramValues.add(toLiteral(entry.getValue()));
                }
            }
        } else {
            statement.type = SqlStatement.SqlType.DELETE;
        }
        // A row without id gets no id parameter. SyncDatabases.applyChanges treats a DELETE
        // without id as deleting every row of its table.
        if (change.row.id != null) {
            statement.paramNames.add("id");
            // The id is a String, so it is written quoted: id 5 becomes '5', and the decoder reads
            // it back as "5".
            statement.paramValues.add(toLiteral(change.row.id));
        }
        return statement;
    }

    static String toLiteral(Object value) {
        if (value == null) {
            return "NULL";
        }
        // Long and Double print as plain numbers, which the decoder reads back as Long or Double.
        // An Integer falls through and is quoted as text.
        if (value instanceof Long || value instanceof Double) {
            return value.toString();
        }
        if (value instanceof byte[]) {
            StringBuilder hex = new StringBuilder("X'");
            for (byte b : (byte[]) value) {
                // Masking makes each byte unsigned, so -1 is written as FF.
                hex.append(String.format("%02X", b & 0xff));
            }
            return hex.append('\'').toString();
        }
        // Strings and any other type are quoted, with inner quotes doubled.
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
