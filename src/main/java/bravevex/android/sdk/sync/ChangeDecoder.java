/*
 * Turns the JSON array that ChangeEncoder writes back into RowChange objects. Each element goes
 * through coder.decode and is parsed into a SqlStatement. The statement's type picks DELETE,
 * UPDATE or PUT, and its parameters become the row's values, each turned back into a Java value by
 * fromLiteral.
 */
package bravevex.android.sdk.sync;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.sync.change.RowChange;
import bravevex.android.sdk.sync.row.Row;
import bravevex.lonicera.db.init.sqlcoding.SqlCoder;
import bravevex.lonicera.db.init.sqlcoding.SqlParser;
import bravevex.lonicera.db.init.sqlcoding.SqlStatement;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reads back the row changes that ChangeEncoder wrote.
 */
public class ChangeDecoder {

    /**
     * Returns null for empty text. Throws IllegalArgumentException for text that is not a record
     * of changes.
     */
    public static List<RowChange> decode(String text, SqlCoder coder) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(text);
            List<RowChange> changes = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                // A statement the parser cannot make comes back as null and is reported with the
                // offending element.
                SqlStatement statement = SqlParser.parse(coder.decode(array.getString(i)));
                if (statement == null) {
                    throw new IllegalArgumentException("Not a row change: " + array.getString(i));
                }
                changes.add(toChange(statement));
            }
            return changes;
        } catch (JSONException e) {
            // Malformed JSON is rethrown as IllegalArgumentException, so callers face a single
            // exception type.
            throw new IllegalArgumentException(e);
        }
    }

    private static RowChange toChange(SqlStatement statement) {
        Row row = new Row();
        for (int i = 0; i < statement.paramNames.size(); i++) {
            // Names and literals are trimmed before use.
            row.values.put(statement.paramNames.get(i).trim(), fromLiteral(statement.paramValues.get(i).trim()));
        }
        // row.id is the text of the id value, so a numeric id 5 parsed as Long becomes "5".
        Object id = row.values.get("id");
        row.id = id == null ? null : id.toString();
        // ChangeEncoder writes only the id for a delete, so a deleted row carries just that and
        // the deleted flag.
        if (statement.type == SqlStatement.SqlType.DELETE) {
            row.deleted = true;
            return new RowChange(RowChange.Type.DELETE, statement.tableName, row);
        }
        // INSERT, and any type other than UPDATE or DELETE, becomes PUT.
        return new RowChange(statement.type == SqlStatement.SqlType.UPDATE ? RowChange.Type.UPDATE
                : RowChange.Type.PUT, statement.tableName, row);
    }

    private static Object fromLiteral(String literal) {
        // NULL in any case is SQL null.
        if (literal.equalsIgnoreCase("NULL")) {
            return null;
        }
        // Outer quotes are removed and doubled quotes undone, so 'it''s' becomes it's. The length
        // check stops a lone quote from being read as quoted text.
        if (literal.startsWith("'") && literal.endsWith("'") && literal.length() >= 2) {
            return literal.substring(1, literal.length() - 1).replace("''", "'");
        }
        // A hex blob literal: X'01FF' yields {1, -1}, each digit pair parsed in base 16 and cast
        // to byte.
        if ((literal.startsWith("X'") || literal.startsWith("x'")) && literal.endsWith("'")) {
            String hex = literal.substring(2, literal.length() - 1);
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return bytes;
        }
        // Other literals are numbers. Integers stay Long and others, such as 1.5, become Double.
        // Non-numeric text throws NumberFormatException, which is an IllegalArgumentException.
        try {
            return Long.parseLong(literal);
        } catch (NumberFormatException e) {
            return Double.parseDouble(literal);
        }
    }
}
