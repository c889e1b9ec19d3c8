/*
 * Stores plan FundRecord rows in the FundRecord table and creates the table before each access.
 * Every read goes through query, which runs a filtered, ordered and optionally limited select and
 * converts each row with read. The lists and findLatest share one order: time descending, then
 * sortOrder descending. save writes every field with replace-on-conflict, so one call covers both
 * new and existing ids. nextId and nextSortKey supply the values that new records need.
 */
package bravevex.lonicera.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.model.FundRecord;

/**
 * 存钱计划记录表 FundRecord，在账本数据库中
 */
public class FundRecordDao {

    /**
     * Package-private and repeatable because of IF NOT EXISTS, so any class in this package can
     * make sure the table exists before using it.
     */
    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS FundRecord(" +
                "id integer primary key," +
                "planId integer," +
                "type integer," +
                "name text," +
                "amount double," +
                "time integer," +
                "affectsPlan integer," +
                "fromAccountId integer," +
                "toAccountId integer," +
                "remark text," +
                "period integer," +
                "note text," +
                "sortOrder integer)");
    }

    private static FundRecord read(Cursor cursor) {
        FundRecord record = new FundRecord();
        record.id = cursor.getLong(cursor.getColumnIndex("id"));
        record.planId = cursor.getLong(cursor.getColumnIndex("planId"));
        record.type = FundRecord.Type.fromValue(cursor.getInt(cursor.getColumnIndex("type")));
        record.name = cursor.getString(cursor.getColumnIndex("name"));
        record.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
        record.time = cursor.getLong(cursor.getColumnIndex("time"));
        // affectsPlan is stored as 1 or 0, and any value other than 1 reads as false.
        record.affectsPlan = cursor.getInt(cursor.getColumnIndex("affectsPlan")) == 1;
        record.fromAccountId = cursor.getLong(cursor.getColumnIndex("fromAccountId"));
        record.toAccountId = cursor.getLong(cursor.getColumnIndex("toAccountId"));
        record.remark = cursor.getString(cursor.getColumnIndex("remark"));
        record.period = cursor.getInt(cursor.getColumnIndex("period"));
        record.note = cursor.getString(cursor.getColumnIndex("note"));
        record.sortOrder = cursor.getLong(cursor.getColumnIndex("sortOrder"));
        return record;
    }

    /**
     * order and limit go straight to the query, where null means no ORDER BY or no LIMIT.
     */
    private static List<FundRecord> query(SQLiteDatabase db, String selection, String[] args, String order, String limit) {
        createTable(db);
        List<FundRecord> records = new ArrayList<>();
        Cursor cursor = db.query("FundRecord", null, selection, args, null, null, order, limit);
        try {
            while (cursor.moveToNext()) {
                records.add(read(cursor));
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    /**
     * 计划中某种记录，最新的在前
     */
    public static List<FundRecord> listByPlan(SQLiteDatabase db, long planId, FundRecord.Type type) {
        // Among records with the same time, the one with the larger sortOrder comes first.
        return query(db, "planId=? and type=?", new String[]{String.valueOf(planId), String.valueOf(type.value)},
                "time desc, sortOrder desc", null);
    }

    /**
     * 计划的全部记录，最新的在前
     */
    public static List<FundRecord> listAll(SQLiteDatabase db, long planId) {
        return query(db, "planId=?", new String[]{String.valueOf(planId)}, "time desc, sortOrder desc", null);
    }

    public static FundRecord findById(SQLiteDatabase db, long id) {
        List<FundRecord> records = query(db, "id=?", new String[]{String.valueOf(id)}, null, null);
        return records.isEmpty() ? null : records.get(0);
    }

    /**
     * 计划中某种记录里最新的一条，没有时返回 null
     */
    public static FundRecord findLatest(SQLiteDatabase db, long planId, FundRecord.Type type) {
        // The limit "1" makes the database return only the top row of the ordering that listByPlan
        // uses, so the result equals the first element of that list.
        List<FundRecord> records = query(db, "planId=? and type=?", new String[]{String.valueOf(planId), String.valueOf(type.value)},
                "time desc, sortOrder desc", "1");
        return records.isEmpty() ? null : records.get(0);
    }

    public static long nextId(SQLiteDatabase db) {
        return nextValue(db, "id");
    }

    public static long nextSortKey(SQLiteDatabase db) {
        return nextValue(db, "sortOrder");
    }

    /**
     * The column name goes directly into the SQL text, and only the fixed names from nextId and
     * nextSortKey reach it. A largest value of 12 gives 13. The aggregate returns one row, which
     * holds NULL when the table is empty.
     */
    private static long nextValue(SQLiteDatabase db, String column) {
        createTable(db);
        Cursor cursor = db.rawQuery("select max(" + column + ") from FundRecord", null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) + 1 : 1;
        } finally {
            cursor.close();
        }
    }

    public static void save(SQLiteDatabase db, FundRecord record) {
        createTable(db);
        ContentValues values = new ContentValues();
        values.put("id", record.id);
        values.put("planId", record.planId);
        values.put("type", record.type.value);
        values.put("name", record.name);
        values.put("amount", record.amount);
        values.put("time", record.time);
        values.put("affectsPlan", record.affectsPlan ? 1 : 0);
        values.put("fromAccountId", record.fromAccountId);
        values.put("toAccountId", record.toAccountId);
        values.put("remark", record.remark);
        values.put("period", record.period);
        values.put("note", record.note);
        values.put("sortOrder", record.sortOrder);
        // CONFLICT_REPLACE removes any row with the same id before inserting this one, so save
        // both creates new records and fully overwrites stored ones.
        db.insertWithOnConflict("FundRecord", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Creating the table first keeps a delete on a fresh database from failing; an unknown id
     * deletes nothing.
     */
    public static void delete(SQLiteDatabase db, long id) {
        createTable(db);
        db.delete("FundRecord", "id=?", new String[]{String.valueOf(id)});
    }
}
