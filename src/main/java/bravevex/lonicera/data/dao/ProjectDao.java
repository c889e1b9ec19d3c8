/*
 * Maps Project objects to and from the id, name, visibility and nTransactionCount columns of the
 * Project table and offers lookups, lists, counts and updates on a caller-supplied SQLiteDatabase.
 * Unlike readAll, readFirst leaves the cursor open after reading a row, so findById, findByName
 * and findFirstVisible close it themselves after the call. Visibility is stored as its code and
 * read back through Visibility.fromCode, and the visible-only queries bind Visibility.VISIBLE.code
 * as the parameter. updateVisibility changes that one column without touching the rest of the row.
 */
package bravevex.lonicera.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.model.Project;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util.Timeouts;

public class ProjectDao {

    // Keeps drawing ids until one is not taken yet.
    public static long generateId(SQLiteDatabase writableDatabase) {
        // Draws candidates from Timeouts.getDefaultTimeout() until findById finds no Project row
        // with that id.
        while (true) {
            long id = Timeouts.getDefaultTimeout();
            Project project = findById(writableDatabase, id);
            if (project != null) {
                continue;
            }
            return id;
        }
    }

    private static ContentValues toContentValues(Project model) {
        // Only four columns are written; visibility must be non-null because its code is read, and
        // sortOrder goes to nTransactionCount.
        ContentValues values = new ContentValues();
        values.put("id", model.projectId);
        values.put("name", model.name);
        values.put("visibility", model.visibility.code);
        values.put("nTransactionCount", model.sortOrder);

        return values;
    }

    private static Project fromCursor(Cursor cursor) {
        Project model = new Project();
        model.projectId = cursor.getLong(cursor.getColumnIndex("id"));
        model.name = cursor.getString(cursor.getColumnIndex("name"));
        model.visibility = Visibility.fromCode(cursor.getInt(cursor.getColumnIndex("visibility")));
        model.sortOrder = cursor.getInt(cursor.getColumnIndex("nTransactionCount"));
        return model;
    }

    // Leaves the cursor open when a row was read; callers close it.
    private static Project readFirst(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }
        // fromCursor has already copied the row's columns, so the open cursor is not needed for
        // the returned object.
        return fromCursor(cursor);
    }

    private static List<Project> readAll(Cursor cursor) {
        // Closes the cursor after the last row; no rows gives an empty list, and a null cursor
        // gives null.
        if (cursor == null) {
            return null;
        }
        List<Project> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            Project model = fromCursor(cursor);
            result.add(model);
        }
        cursor.close();

        return result;
    }

    public static Project findByName(SQLiteDatabase writableDatabase, String name) {
        Cursor cursor = writableDatabase.query(
                "Project",
                null,
                "name=?",
                new String[]{name},
                null,
                null,
                null);
        // When readFirst found a row it returns with the cursor still open, so this close is what
        // releases it.
        Project model = readFirst(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return model;
    }

    public static Project findById(SQLiteDatabase writableDatabase, long id) {
        Cursor cursor = writableDatabase.query(
                "Project",
                null,
                "id=?",
                new String[]{String.valueOf(id)},
                null,
                null,
                null);
        Project model = readFirst(cursor);
        if (cursor != null) {
            cursor.close();
        }

        return model;
    }

    public static void deleteAll(SQLiteDatabase writableDatabase) {
        writableDatabase.delete("Project", null, null);
    }

    public static void deleteById(SQLiteDatabase writableDatabase, long id) {
        writableDatabase.delete("Project", "id=?", new String[]{String.valueOf(id)});
    }

    public static void insert(SQLiteDatabase writableDatabase, Project model) {
        writableDatabase.insert("Project", null, toContentValues(model));
    }

    public static void insertAll(SQLiteDatabase writableDatabase, List<Project> projects) {
        writableDatabase.beginTransaction();
        try {
            if (projects != null) {
                for (int i = 0; i < projects.size(); i++) {
                    insert(writableDatabase, projects.get(i));
                }
            }
            writableDatabase.setTransactionSuccessful();
        } finally {
            writableDatabase.endTransaction();
        }
    }

    public static void update(SQLiteDatabase writableDatabase, Project model) {
        writableDatabase.update("Project", toContentValues(model), "id=?", new String[]{String.valueOf(model.projectId)});
    }

    public static Project findFirstVisible(SQLiteDatabase writableDatabase) {
        // limit 1 with no order by, so SQLite decides which visible project comes back when
        // several match.
        Cursor cursor = writableDatabase.rawQuery(
                "select * from Project where visibility=? limit 1",
                new String[]{String.valueOf(Visibility.VISIBLE.code)});
        Project model = readFirst(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return model;
    }

    public static List<Project> listAll(SQLiteDatabase writableDatabase) {
        Cursor cursor = writableDatabase.query(
                "Project",
                null,
                null,
                null,
                null,
                null,
                null);
        List<Project> result = readAll(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    public static List<Project> listVisibleByTransactionCount(SQLiteDatabase writableDatabase) {
        // Visible projects only, with the highest sortOrder (the nTransactionCount column) first.
        Cursor cursor = writableDatabase.query(
                "Project",
                null,
                "visibility=?",
                new String[]{String.valueOf(Visibility.VISIBLE.code)},
                null,
                null,
                "nTransactionCount desc");
        return readAll(cursor);
    }

    public static int countVisible(SQLiteDatabase writableDatabase) {
        // Counts only rows whose visibility equals Visibility.VISIBLE.code; rows with any other
        // code are left out.
        String sql = "select count(*) as count from Project where visibility=?";
        Cursor cursor = writableDatabase.rawQuery(sql, new String[]{String.valueOf(Visibility.VISIBLE.code)});
        if (cursor == null) {
            return 0;
        }
        int result = 0;
        if (cursor.moveToNext()) {
            result = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();

        return result;
    }

    public static void updateVisibility(SQLiteDatabase writableDatabase, long id, Visibility visibility) {
        // Writes only the visibility column, so name and nTransactionCount keep their stored
        // values; an id with no row updates nothing.
        ContentValues values = new ContentValues();
        values.put("visibility", visibility.code);
        writableDatabase.update("Project", values, "id=?", new String[]{String.valueOf(id)});
    }

}
