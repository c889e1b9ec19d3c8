/*
 * Does the database side of sync. getTables and readRows read every table with an id column into
 * Row maps keyed by id, and applyChanges writes a list of RowChange into a database. copyAll and
 * rebuild combine these through putAll to copy rows from one database into another. Rows hold
 * every column except those named n followed by a capital letter, so such columns are never read
 * and an update leaves them as they are. ChangeDetector uses the same readers to build its change
 * lists.
 */
package bravevex.android.sdk.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import bravevex.android.sdk.sync.change.RowChange;
import bravevex.android.sdk.sync.row.Row;

/**
 * Reads the synced tables (every table with an id column) and writes row changes into databases.
 */
public class SyncDatabases {

    /**
     * The names of the database's synced tables, each with the SQL that created it.
     */
    static Map<String, String> getTables(SQLiteDatabase db) {
        Map<String, String> tables = new LinkedHashMap<>();
        // Only entries of type table are read; views and indexes are skipped.
        Cursor cursor = db.rawQuery("SELECT name, sql FROM sqlite_master WHERE type = ?", new String[]{"table"});
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                // SQLite's internal tables and Android's locale table are never synced.
                if (!name.startsWith("sqlite_") && !name.equals("android_metadata") && hasIdColumn(db, name)) {
                    // The stored CREATE statement is what copyAll and rebuild replay.
                    tables.put(name, cursor.getString(1));
                }
            }
        } finally {
            cursor.close();
        }
        return tables;
    }

    private static boolean hasIdColumn(SQLiteDatabase db, String tableName) {
        // LIMIT 0 returns no rows but still gives the column names.
        Cursor cursor = db.rawQuery("SELECT * FROM \"" + tableName + "\" LIMIT 0", null);
        try {
            // getColumnIndex returns -1 when there is no id column.
            return cursor.getColumnIndex("id") >= 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Every row of a table, by id.
     */
    static Map<String, Row> readRows(SQLiteDatabase db, String tableName) {
        Map<String, Row> rows = new LinkedHashMap<>();
        Cursor cursor = db.rawQuery("SELECT * FROM \"" + tableName + "\"", null);
        try {
            int idIndex = cursor.getColumnIndex("id");
            while (cursor.moveToNext()) {
                Row row = new Row();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Columns named n + a capital letter hold values derived on this device; they
                    // are not synced.
                    String column = cursor.getColumnName(i);
                    // For example nTotal is skipped, while name and a column called just n are
                    // kept.
                    if (!(column.length() > 1 && column.charAt(0) == 'n' && Character.isUpperCase(column.charAt(1)))) {
                        row.values.put(column, readValue(cursor, i));
                    }
                }
                // The id is read as text even when stored as an integer, so id 5 keys the map as
                // "5".
                row.id = cursor.getString(idIndex);
                // A later row with the same id text replaces the earlier one in the map.
                rows.put(row.id, row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    private static Object readValue(Cursor cursor, int index) {
        // The column's stored type picks the Java type: INTEGER gives Long and FLOAT gives Double,
        // which ChangeEncoder.toLiteral writes unquoted. NULL falls to the default case.
        switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_INTEGER:
                return cursor.getLong(index);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(index);
            case Cursor.FIELD_TYPE_STRING:
                return cursor.getString(index);
            case Cursor.FIELD_TYPE_BLOB:
                return cursor.getBlob(index);
            default:
                return null;
        }
    }

    private static ContentValues toContentValues(Row row, boolean withId) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Object> entry : row.values.entrySet()) {
            String column = entry.getKey();
            Object value = entry.getValue();
            // Leaving id out means an update never rewrites the key column.
            if (!withId && column.equals("id")) {
                continue;
            }
            if (value == null) {
                values.putNull(column);
            } else if (value instanceof Long) {
                values.put(column, (Long) value);
            } else if (value instanceof Double) {
                values.put(column, (Double) value);
            } else if (value instanceof byte[]) {
                values.put(column, (byte[]) value);
            } else {
                // Strings and any other type are stored as text.
                values.put(column, value.toString());
            }
        }
        return values;
    }

    public static void applyChanges(SQLiteDatabase db, List<RowChange> changes) {
        if (changes == null) {
            return;
        }
        for (int i = 0; i < changes.size(); i++) {
            RowChange change = changes.get(i);
            if (change.type == RowChange.Type.DELETE) {
                // A DELETE without id empties the whole table.
                if (change.row.id == null) {
                    db.delete(change.tableName, null, null);
                } else {
                    db.delete(change.tableName, "id = ?", new String[]{change.row.id});
                }
            } else if (change.type == RowChange.Type.UPDATE) {
                // An UPDATE changes only a row that already exists; if no row has that id, nothing
                // happens. A PUT instead first tries the same update and inserts, with replace,
                // only when no row matched.
                db.update(change.tableName, toContentValues(change.row, false), "id = ?", new String[]{change.row.id});
            } else if (db.update(change.tableName, toContentValues(change.row, false), "id = ?", new String[]{change.row.id}) == 0) {
                // A row that is there already keeps its derived columns.
                db.insertWithOnConflict(change.tableName, null, toContentValues(change.row, true),
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }

    /**
     * Writes every row of from that the scope does not ignore into to, creating missing tables.
     */
    public static void copyAll(SQLiteDatabase from, SQLiteDatabase to, SyncScope scope) {
        // Tables already in to keep their own definition. Rows are then put over them, so rows
        // with matching ids are updated and other rows are kept.
        Map<String, String> targetTables = getTables(to);
        for (Map.Entry<String, String> table : getTables(from).entrySet()) {
            if (!targetTables.containsKey(table.getKey())) {
                // Replays from's CREATE statement to make the missing table.
                to.execSQL(table.getValue());
            }
            applyChanges(to, putAll(table.getKey(), readRows(from, table.getKey()), scope));
        }
    }

    /**
     * Makes database a copy of source: the synced tables are created again from source's
     * definitions and filled with the rows that the scope does not ignore.
     */
    public static void rebuild(SQLiteDatabase database, SQLiteDatabase source, SyncScope scope) {
        // Drops every synced table of database, even one that source lacks. Tables without an id
        // column are left alone.
        for (String tableName : getTables(database).keySet()) {
            database.execSQL("DROP TABLE IF EXISTS \"" + tableName + "\"");
        }
        for (Map.Entry<String, String> table : getTables(source).entrySet()) {
            // Each table is created from source's own CREATE statement.
            database.execSQL(table.getValue());
            // On the new empty table each PUT's update matches nothing, so every row is inserted.
            applyChanges(database, putAll(table.getKey(), readRows(source, table.getKey()), scope));
        }
    }

    /**
     * Wraps each row the scope does not ignore in a PUT, keeping the map's order.
     */
    private static List<RowChange> putAll(String tableName, Map<String, Row> rows, SyncScope scope) {
        List<RowChange> changes = new ArrayList<>(rows.size());
        for (Row row : rows.values()) {
            if (!scope.ignores(tableName, row)) {
                changes.add(new RowChange(RowChange.Type.PUT, tableName, row));
            }
        }
        return changes;
    }
}
