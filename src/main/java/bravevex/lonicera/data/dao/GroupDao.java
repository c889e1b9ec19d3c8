/*
 * Keeps Group rows of several GroupType kinds in the Groups table and creates the table before
 * each access. query reads rows in ascending sortOrder and fills in each group's remark through
 * RemarkDao, while toValues writes back only the stored columns and leaves the remark out. nextId
 * and nextSortOrder derive new values from column maxima.
 */
package bravevex.lonicera.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.model.Group;
import bravevex.lonicera.model.GroupType;
import bravevex.lonicera.model.RemarkSource;

/**
 * 分组表 Groups，在账本数据库中
 */
public class GroupDao {

    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Groups(" +
                "id integer primary key," +
                "type integer," +
                "name text," +
                "sortOrder double," +
                "amount double," +
                "money double," +
                "time integer)");
    }

    /**
     * Each row costs a second query for its remark, keyed by the GROUP source and the id as text.
     */
    private static List<Group> query(SQLiteDatabase db, String selection, String[] args) {
        createTable(db);
        List<Group> groups = new ArrayList<>();
        Cursor cursor = db.query("Groups", null, selection, args, null, null, "sortOrder asc");
        try {
            while (cursor.moveToNext()) {
                Group group = new Group();
                group.id = cursor.getLong(cursor.getColumnIndex("id"));
                group.type = GroupType.fromCode(cursor.getInt(cursor.getColumnIndex("type")));
                group.name = cursor.getString(cursor.getColumnIndex("name"));
                group.order = cursor.getDouble(cursor.getColumnIndex("sortOrder"));
                group.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
                group.money = cursor.getDouble(cursor.getColumnIndex("money"));
                group.time = cursor.getLong(cursor.getColumnIndex("time"));
                group.remark = RemarkDao.getRemark(db, RemarkSource.Type.GROUP, String.valueOf(group.id));
                groups.add(group);
            }
        } finally {
            cursor.close();
        }
        return groups;
    }

    public static List<Group> listByType(SQLiteDatabase db, GroupType type) {
        return query(db, "type=?", new String[]{String.valueOf(type.code)});
    }

    public static Group findByName(SQLiteDatabase db, GroupType type, String name) {
        // If several groups of the type share the name, the one with the lowest sortOrder is
        // returned.
        List<Group> groups = query(db, "type=? and name=?", new String[]{String.valueOf(type.code), name});
        return groups.isEmpty() ? null : groups.get(0);
    }

    public static long nextId(SQLiteDatabase db) {
        createTable(db);
        // A largest id of 7 gives 8; the aggregate returns one row, which holds NULL when the
        // table is empty.
        Cursor cursor = db.rawQuery("select max(id) from Groups", null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) + 1 : 1;
        } finally {
            cursor.close();
        }
    }

    public static double nextSortOrder(SQLiteDatabase db) {
        createTable(db);
        Cursor cursor = db.rawQuery("select max(sortOrder) from Groups", null);
        try {
            // Adding one to the largest sortOrder, say 2.5 to give 3.5, puts a new group after the
            // existing groups of every type.
            return cursor.moveToFirst() ? cursor.getDouble(0) + 1 : 1;
        } finally {
            cursor.close();
        }
    }

    private static ContentValues toValues(Group group) {
        ContentValues values = new ContentValues();
        values.put("id", group.id);
        values.put("type", group.type.code);
        values.put("name", group.name);
        values.put("sortOrder", group.order);
        values.put("amount", group.amount);
        values.put("money", group.money);
        values.put("time", group.time);
        return values;
    }

    /**
     * insert does not overwrite an existing id; stored groups go through update.
     */
    public static void insert(SQLiteDatabase db, Group group) {
        createTable(db);
        db.insert("Groups", null, toValues(group));
    }

    /**
     * Rewrites type, name, order, amount, money and time for the matching id; the remark is
     * untouched.
     */
    public static void update(SQLiteDatabase db, Group group) {
        createTable(db);
        db.update("Groups", toValues(group), "id=?", new String[]{String.valueOf(group.id)});
    }

    public static void deleteById(SQLiteDatabase db, long id) {
        createTable(db);
        db.delete("Groups", "id=?", new String[]{String.valueOf(id)});
    }
}
