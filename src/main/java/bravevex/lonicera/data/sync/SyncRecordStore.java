package bravevex.lonicera.data.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps sync records in the SyncRecord table of the work database. The table is created on the
 * first write; reads of a database without it find nothing.
 */
public class SyncRecordStore {

    private static void ensureTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS SyncRecord(" +
                "id             long primary key," +
                "snapshotId     long," +
                "roleId         text," +
                "schemaVersion  integer," +
                "priority       integer," +
                "valuesJson     text," +
                "remark         text," +
                "updateTime     long," +
                "synced         integer default 0," +
                "valid          integer default 1," +
                "backedUp       integer default 0" +
                ");");
    }

    private static boolean hasTable(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("select name from sqlite_master where type='table' and name=?", new String[]{"SyncRecord"});
        if (cursor == null) {
            return false;
        }
        boolean found = cursor.moveToNext();
        cursor.close();
        return found;
    }

    private static long queryLong(SQLiteDatabase db, String sql, String[] args) {
        if (!hasTable(db)) {
            return 0;
        }
        Cursor cursor = db.rawQuery(sql, args);
        if (cursor == null) {
            return 0;
        }
        long value = cursor.moveToNext() ? cursor.getLong(0) : 0;
        cursor.close();
        return value;
    }

    /**
     * One more than the largest id so far.
     */
    public static long nextId(SQLiteDatabase db) {
        return queryLong(db, "select max(id) from SyncRecord", null) + 1;
    }

    public static long getLastUpdateTime(SQLiteDatabase db, String roleId) {
        return queryLong(db, "select max(updateTime) from SyncRecord where roleId=?", new String[]{roleId});
    }

    /**
     * The time of the user's latest record of the book that reached the server, 0 if none.
     */
    public static long getLastSyncTime(SQLiteDatabase db, long userId, String roleId) {
        return queryLong(db, "select max(updateTime) from SyncRecord where snapshotId=? and roleId=? and synced=1",
                new String[]{String.valueOf(userId), roleId});
    }

    /**
     * The server time of the latest record of the book that came from or went to the server, 0 if
     * none.
     */
    public static long getLastServerTime(SQLiteDatabase db, String roleId) {
        return queryLong(db, "select max(updateTime) from SyncRecord where roleId=? and synced=1", new String[]{roleId});
    }

    /**
     * The user's records of the book that have not reached the server, oldest first.
     */
    public static List<SyncOptions> getUnsynced(SQLiteDatabase db, long userId, String roleId) {
        return query(db, "roleId=? and snapshotId=? and valid=1 and synced=0", new String[]{roleId, String.valueOf(userId)});
    }

    /**
     * Marks a record as received by the server, at the server's time.
     */
    public static void markSynced(SQLiteDatabase db, long id, long serverTime) {
        ContentValues values = new ContentValues();
        values.put("synced", 1);
        values.put("updateTime", serverTime);
        db.update("SyncRecord", values, "id=?", new String[]{String.valueOf(id)});
    }

    public static void insert(SQLiteDatabase db, SyncOptions record) {
        ensureTable(db);
        ContentValues values = new ContentValues();
        values.put("id", record.id);
        values.put("snapshotId", record.snapshotId);
        values.put("roleId", record.roleId);
        values.put("schemaVersion", record.schemaVersion);
        values.put("priority", record.priority.code);
        values.put("valuesJson", record.valuesJson);
        values.put("remark", record.remark);
        values.put("updateTime", record.updateTime);
        values.put("synced", record.synced ? 1 : 0);
        values.put("valid", record.valid ? 1 : 0);
        db.insert("SyncRecord", null, values);
    }

    /**
     * The valid records of a role written with the given schema version that are not yet in the
     * backup databases, oldest first.
     */
    public static List<SyncOptions> getRecords(SQLiteDatabase db, String roleId, int schemaVersion) {
        return query(db, "roleId=? and schemaVersion=? and valid=1 and backedUp=0", new String[]{roleId, String.valueOf(schemaVersion)});
    }

    private static List<SyncOptions> query(SQLiteDatabase db, String selection, String[] selectionArgs) {
        List<SyncOptions> result = new ArrayList<>();
        if (!hasTable(db)) {
            return result;
        }
        Cursor cursor = db.query("SyncRecord", null, selection, selectionArgs, null, null, "updateTime asc");
        if (cursor == null) {
            return result;
        }
        while (cursor.moveToNext()) {
            SyncOptions record = new SyncOptions();
            record.id = cursor.getLong(cursor.getColumnIndex("id"));
            record.snapshotId = cursor.getLong(cursor.getColumnIndex("snapshotId"));
            record.roleId = cursor.getString(cursor.getColumnIndex("roleId"));
            record.schemaVersion = cursor.getInt(cursor.getColumnIndex("schemaVersion"));
            record.priority = SyncOptions.NotifyPriority.fromCode(cursor.getInt(cursor.getColumnIndex("priority")));
            record.valuesJson = cursor.getString(cursor.getColumnIndex("valuesJson"));
            record.remark = cursor.getString(cursor.getColumnIndex("remark"));
            record.updateTime = cursor.getLong(cursor.getColumnIndex("updateTime"));
            record.synced = cursor.getInt(cursor.getColumnIndex("synced")) == 1;
            record.valid = cursor.getInt(cursor.getColumnIndex("valid")) == 1;
            result.add(record);
        }
        cursor.close();
        return result;
    }

    public static void markBackedUp(SQLiteDatabase db, List<SyncOptions> records, boolean backedUp) {
        ensureTable(db);
        ContentValues values = new ContentValues();
        values.put("backedUp", backedUp ? 1 : 0);
        for (int i = 0; i < records.size(); i++) {
            db.update("SyncRecord", values, "id=?", new String[]{String.valueOf(records.get(i).id)});
        }
    }

    /**
     * The change log of a book: its valid records apart from the initial data, of the given
     * authors (all when empty), in the time range (an end of 0 or less leaves it open), newest
     * first, at most maxCount of them (all when below 0).
     */
    public static List<SyncOptions> query(SQLiteDatabase db, String roleId, List<Long> authorIds, long startTime, long endTime, int maxCount) {
        StringBuilder selection = new StringBuilder("roleId=? and valid=1 and priority<>? and updateTime>=?");
        List<String> args = new ArrayList<>();
        args.add(roleId);
        args.add(String.valueOf(SyncOptions.NotifyPriority.INIT.code));
        args.add(String.valueOf(startTime));
        if (endTime > 0) {
            selection.append(" and updateTime<=?");
            args.add(String.valueOf(endTime));
        }
        if (authorIds != null && !authorIds.isEmpty()) {
            selection.append(" and snapshotId in (");
            for (int i = 0; i < authorIds.size(); i++) {
                selection.append(i == 0 ? "?" : ",?");
                args.add(String.valueOf(authorIds.get(i)));
            }
            selection.append(")");
        }
        List<SyncOptions> result = query(db, selection.toString(), args.toArray(new String[0]));
        Collections.reverse(result);
        return maxCount < 0 || result.size() <= maxCount ? result : result.subList(0, maxCount);
    }

    public static int count(SQLiteDatabase db) {
        return (int) queryLong(db, "select count(*) from SyncRecord", null);
    }

    private static void ensureLogRoleTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS LogRole(recordId long, entryKey text, role integer, primary key(recordId, entryKey));");
    }

    /**
     * The roles saved for the change log entries of a record, by entry key.
     */
    public static Map<String, Integer> getLogRoles(SQLiteDatabase db, long recordId) {
        ensureLogRoleTable(db);
        Map<String, Integer> roles = new HashMap<>();
        Cursor cursor = db.rawQuery("select entryKey, role from LogRole where recordId=?", new String[]{String.valueOf(recordId)});
        while (cursor.moveToNext()) {
            roles.put(cursor.getString(0), cursor.getInt(1));
        }
        cursor.close();
        return roles;
    }

    public static void saveLogRoles(SQLiteDatabase db, long recordId, Map<String, Integer> roles) {
        ensureLogRoleTable(db);
        db.beginTransaction();
        try {
            db.delete("LogRole", "recordId=?", new String[]{String.valueOf(recordId)});
            for (Map.Entry<String, Integer> role : roles.entrySet()) {
                ContentValues values = new ContentValues();
                values.put("recordId", recordId);
                values.put("entryKey", role.getKey());
                values.put("role", role.getValue());
                db.insert("LogRole", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
