package bravevex.android.sdk.sqlitediff.reader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.sqlitediff.bean.SQLiteColumn;
import bravevex.android.sdk.sqlitediff.bean.SQLiteData;
import bravevex.android.sdk.sqlitediff.bean.SQLiteIndex;
import bravevex.android.sdk.sqlitediff.bean.SQLiteRow;
import bravevex.android.sdk.sqlitediff.bean.SQLiteTable;

public class SQLiteReader {

    /**
     * Returns user table names in cursor order, or an empty list when there are none.
     */
    public static List<String> getTableNames(SQLiteDatabase database) {
        Cursor c = database.rawQuery("select name from sqlite_master where type=?", new String[]{"table"});
        if (c == null) {
            return null;
        }

        List<String> tableNames = new ArrayList<>();
        while (c.moveToNext()) {
            String name = c.getString(c.getColumnIndex("name"));
            // These two are bookkeeping tables: Android's locale table and SQLite's AUTOINCREMENT
            // counter table, so they are left out of the compared data.
            if ("android_metadata".equalsIgnoreCase(name) || "sqlite_sequence".equalsIgnoreCase(name)) {
                continue;
            }
            tableNames.add(name);
        }
        if (c != null) {
            c.close();
        }
        return tableNames;
    }


    public static List<SQLiteIndex> getIndexes(SQLiteDatabase database) {
        Cursor c = database.rawQuery("select name,tbl_name,sql from sqlite_master where type=?", new String[]{"index"});
        if (c == null) {
            return null;
        }

        List<SQLiteIndex> indexes = new ArrayList<>();
        while (c.moveToNext()) {
            String name = c.getString(c.getColumnIndex("name"));
            String tableName = c.getString(c.getColumnIndex("tbl_name"));
            String sql = c.getString(c.getColumnIndex("sql"));

            // SQLite stores a null sql for indexes it creates itself for UNIQUE or PRIMARY KEY
            // constraints, so only explicitly created indexes are returned.
            if (!TextUtils.isEmpty(sql)) {
                indexes.add(new SQLiteIndex(name, tableName, sql));
            }

        }
        if (c != null) {
            c.close();
        }
        return indexes;
    }

    public static SQLiteTable getTable(SQLiteDatabase database, String table) {
        Cursor c = database.rawQuery("PRAGMA table_info(" + table + ")", null);
        if (c == null) {
            return null;
        }
        SQLiteTable sqLiteTable = new SQLiteTable(table);
        sqLiteTable.setSql(getTableSQL(database, table));
        while (c.moveToNext()) {
            SQLiteColumn sqLiteColumn = new SQLiteColumn();
            sqLiteColumn.cid = c.getInt(c.getColumnIndex("cid"));
            sqLiteColumn.name = c.getString(c.getColumnIndex("name"));
            sqLiteColumn.type = c.getString(c.getColumnIndex("type"));
            sqLiteColumn.notnull = c.getInt(c.getColumnIndex("notnull")) == 1;
            sqLiteColumn.dflt_value = c.getString(c.getColumnIndex("dflt_value"));
            // For a composite key, table_info numbers key columns 1, 2 and so on, so only the
            // first key column is marked pk here.
            sqLiteColumn.pk = c.getInt(c.getColumnIndex("pk")) == 1;
            sqLiteTable.addColumn(sqLiteColumn);
        }
        if (c != null) {
            c.close();
        }

        // A table with no pk column gets the shared DEFAULT_PRIMARY_KEY column at position 0, so
        // rows read by getTableData still have a key column name.
        if (sqLiteTable.getPrimaryColumn() == null) {
            sqLiteTable.addColumn(0, SQLiteColumn.DEFAULT_PRIMARY_KEY);
        }
        return sqLiteTable;
    }


    /**
     * Returns the table's CREATE statement, or null when no table of that name exists.
     */
    public static String getTableSQL(SQLiteDatabase database, String table) {
        String sql = null;
        Cursor c = database.rawQuery("select sql from sqlite_master where name=? and type=?", new String[]{table, "table"});
        if (c != null) {
            if (c.moveToNext()) {
                sql = c.getString(c.getColumnIndex("sql"));
            }
            if (c != null) {
                c.close();
            }
        }
        return sql;
    }


    public static SQLiteData getTableData(SQLiteDatabase database, String table) {
        // The setting stays on this connection after the method returns.
        database.execSQL("PRAGMA synchronous=OFF;");

        SQLiteTable sqLiteTable = getTable(database, table);
        if (sqLiteTable == null) {
            return null;
        }

        StringBuilder colunmsBuilder = new StringBuilder();
        // With no columns known, the query falls back to select *.
        if (sqLiteTable.isEmpty()) {
            colunmsBuilder.append("*");
        } else {
            // Columns id and name give "id,name", and no comma follows the last column.
            for (int i = 0; i < sqLiteTable.getColumnCount(); ++i) {
                colunmsBuilder.append(sqLiteTable.getColumn(i).name);
                if (i < sqLiteTable.getColumnCount() - 1) {
                    colunmsBuilder.append(",");
                }
            }
        }
        Cursor c = database.rawQuery("select " + colunmsBuilder.toString() + " from " + table, null);
        if (c == null) {
            return null;
        }

        SQLiteData data = new SQLiteData();

        int columnCount = c.getColumnCount();
        String[] columnNames = new String[columnCount];
        int[] columnTypes = new int[columnCount];
        // Column names are taken from the first row and reused for every row. Each value's type
        // is read from its own row.
        if (c.moveToNext()) {
            for (int i = 0; i < columnCount; ++i) {
                columnTypes[i] = c.getType(i);
                columnNames[i] = c.getColumnName(i);
            }
            do {
                // Every row is keyed by the primary column name from getTable.
                SQLiteRow row = new SQLiteRow(sqLiteTable.getPrimaryColumn().name, c.getColumnCount());
                for (int i = 0; i < c.getColumnCount(); ++i) {
                    int type = c.getType(i);
                    String name = columnNames[i];
                    Object value = null;
                    // The value is read with the getter for its storage class. An unlisted type,
                    // as with NULL, leaves value null.
                    if (type == Cursor.FIELD_TYPE_INTEGER) {
                        value = c.getLong(i);
                    } else if (type == Cursor.FIELD_TYPE_FLOAT) {
                        value = c.getDouble(i);
                    } else if (type == Cursor.FIELD_TYPE_STRING) {
                        value = c.getString(i);
                    } else if (type == Cursor.FIELD_TYPE_BLOB) {
                        value = c.getBlob(i);
                    } else if (type == Cursor.FIELD_TYPE_NULL) {
                        value = null;
                    }
                    row.addValue(name, value);
                }
                data.addRow(row);
            }
            while (c.moveToNext());
            if (c != null) {
                c.close();
            }

            return data;
        } else {
            c.close();
            return null;
        }
    }
}
