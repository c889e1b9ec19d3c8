/*
 * Keeps savings plans, and the links from plan records to the transactions those records
 * generated, in two tables made on demand by createTables, which every read and write runs first.
 * Plans are written whole through update; save first places a new plan after the largest
 * sortOrder. nextId and nextSerial hand out one past the current maximum. Reading goes through
 * query, which maps each row back to a SavingsPlan and then fills in its remark and, in summarize,
 * its totals from the plan's fund records. saveLink adds PlanTransaction rows, and the two
 * linkedTransactionIds methods read them back as transaction ids for one record or for a whole
 * plan.
 */
package bravevex.lonicera.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.model.FundRecord;
import bravevex.lonicera.model.RemarkSource;
import bravevex.lonicera.model.SavingsPlan;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.Visibility;

/**
 * 存钱计划表 SavingsPlan 和记录生成的交易表 PlanTransaction，在账本数据库中
 */
public class SavingsPlanDao {

    /**
     * Uses IF NOT EXISTS so it can run before every statement. PlanTransaction has no key, so
     * nothing stops the same link from being stored twice.
     */
    static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS SavingsPlan(" +
                "id integer primary key," +
                "serialNo integer," +
                "name text," +
                "note text," +
                "sortOrder double," +
                "category integer," +
                "type integer," +
                "periodUnit integer," +
                "payDay integer," +
                "startDate integer," +
                "periodCount integer," +
                "targetAmount double," +
                "savingsAmount double," +
                "increaseAmount double," +
                "targetIncreaseAmount double," +
                "rate double," +
                "status integer," +
                "visibility integer)");
        db.execSQL("CREATE TABLE IF NOT EXISTS PlanTransaction(" +
                "planId integer," +
                "recordType integer," +
                "recordId integer," +
                "transactionId integer)");
    }

    /**
     * Returns one past the largest value in the column, e.g. ids 3 and 7 give 8. The maximum is
     * read with getLong, so a fractional sortOrder such as 2.5 is cut to 2 before adding one,
     * giving 3. When the cursor has no row the result is 1.
     */
    private static long nextValue(SQLiteDatabase db, String column) {
        createTables(db);
        Cursor cursor = db.rawQuery("select max(" + column + ") from SavingsPlan", null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) + 1 : 1;
        } finally {
            cursor.close();
        }
    }

    public static long nextId(SQLiteDatabase db) {
        return nextValue(db, "id");
    }

    public static int nextSerial(SQLiteDatabase db) {
        // The long is narrowed to int, which holds only while serial numbers stay below
        // Integer.MAX_VALUE.
        return (int) nextValue(db, "serialNo");
    }

    /**
     * 新计划排在最后
     */
    public static void save(SQLiteDatabase db, SavingsPlan plan) {
        // The maximum covers the whole table, hidden plans included, so the new plan sorts after
        // every stored one. The id is taken from the plan as it is, so the caller sets it first;
        // nextId gives a free one.
        plan.order = nextValue(db, "sortOrder");
        update(db, plan);
    }

    /**
     * Writes every column. CONFLICT_REPLACE deletes any row with the same id and writes this one,
     * so the method both inserts new plans and overwrites existing ones. Enums are stored by code
     * and payDay by number, the forms that query turns back through fromCode and fromNumber. The
     * remark and the totals from summarize are not stored.
     */
    public static void update(SQLiteDatabase db, SavingsPlan plan) {
        createTables(db);
        ContentValues values = new ContentValues();
        values.put("id", plan.id);
        values.put("serialNo", plan.serialNo);
        values.put("name", plan.name);
        values.put("note", plan.note);
        values.put("sortOrder", plan.order);
        values.put("category", plan.category.code);
        values.put("type", plan.type.code);
        values.put("periodUnit", plan.periodUnit.code);
        values.put("payDay", plan.payDay.number);
        values.put("startDate", plan.startDate);
        values.put("periodCount", plan.periodCount);
        values.put("targetAmount", plan.targetAmount);
        values.put("savingsAmount", plan.savingsAmount);
        values.put("increaseAmount", plan.increaseAmount);
        values.put("targetIncreaseAmount", plan.targetIncreaseAmount);
        values.put("rate", plan.rate);
        values.put("status", plan.status.code);
        values.put("visibility", plan.visibility.code);
        db.insertWithOnConflict("SavingsPlan", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns null when no row has the id. Otherwise the plan is loaded like those of queryAll,
     * with remark and totals filled in, and hidden plans are found too.
     */
    public static SavingsPlan findById(SQLiteDatabase db, long id) {
        List<SavingsPlan> plans = query(db, "id=?", new String[]{String.valueOf(id)});
        return plans.isEmpty() ? null : plans.get(0);
    }

    /**
     * 未删除的计划：进行中的在前，然后按排序号
     */
    public static List<SavingsPlan> queryAll(SQLiteDatabase db) {
        return query(db, "visibility=?", new String[]{String.valueOf(Visibility.VISIBLE.code)});
    }

    private static List<SavingsPlan> query(SQLiteDatabase db, String selection, String[] args) {
        createTables(db);
        List<SavingsPlan> plans = new ArrayList<>();
        // status>0 evaluates to 0 or 1, so plans whose status code is 0 or less come before the
        // others, and each group is ordered by sortOrder ascending.
        Cursor cursor = db.query("SavingsPlan", null, selection, args, null, null, "status>0, sortOrder asc");
        try {
            while (cursor.moveToNext()) {
                SavingsPlan plan = new SavingsPlan();
                plan.id = cursor.getLong(cursor.getColumnIndex("id"));
                plan.serialNo = cursor.getInt(cursor.getColumnIndex("serialNo"));
                plan.name = cursor.getString(cursor.getColumnIndex("name"));
                plan.note = cursor.getString(cursor.getColumnIndex("note"));
                plan.order = cursor.getDouble(cursor.getColumnIndex("sortOrder"));
                plan.category = SavingsPlan.PlanCategory.fromCode(cursor.getInt(cursor.getColumnIndex("category")));
                plan.type = SavingsPlan.PlanType.fromCode(cursor.getInt(cursor.getColumnIndex("type")));
                plan.periodUnit = SavingsPlan.PeriodUnit.fromCode(cursor.getInt(cursor.getColumnIndex("periodUnit")));
                plan.payDay = SavingsPlan.PayDay.fromNumber(cursor.getInt(cursor.getColumnIndex("payDay")));
                plan.startDate = cursor.getLong(cursor.getColumnIndex("startDate"));
                plan.periodCount = cursor.getInt(cursor.getColumnIndex("periodCount"));
                plan.targetAmount = cursor.getDouble(cursor.getColumnIndex("targetAmount"));
                plan.savingsAmount = cursor.getDouble(cursor.getColumnIndex("savingsAmount"));
                plan.increaseAmount = cursor.getDouble(cursor.getColumnIndex("increaseAmount"));
                plan.targetIncreaseAmount = cursor.getDouble(cursor.getColumnIndex("targetIncreaseAmount"));
                plan.rate = cursor.getDouble(cursor.getColumnIndex("rate"));
                plan.status = SavingsPlan.Status.fromCode(cursor.getInt(cursor.getColumnIndex("status")));
                plan.visibility = Visibility.fromCode(cursor.getInt(cursor.getColumnIndex("visibility")));
                plans.add(plan);
            }
        } finally {
            cursor.close();
        }
        // These follow-up reads run after the cursor is closed, so only one cursor is open at a
        // time. Each plan costs one remark lookup and one read of its fund records.
        for (SavingsPlan plan : plans) {
            plan.remark = RemarkDao.getRemark(db, RemarkSource.Type.SAVINGS_PLAN, String.valueOf(plan.id));
            summarize(db, plan);
        }
        return plans;
    }

    /**
     * 由存取记录算出已存金额、存入总额、心愿支出、完成的期数和下一期的日期
     */
    private static void summarize(SQLiteDatabase db, SavingsPlan plan) {
        // Totals are added onto the fields of a plan just built by query, so they start from the
        // new object's values; calling this twice on the same plan would count every record twice.
        // count is the planned number of periods, or 0 for a plan without periods.
        plan.count = plan.hasPeriods() ? plan.periodCount : 0;
        for (FundRecord record : FundRecordDao.listAll(db, plan.id)) {
            // Records that don't affect the plan add nothing to the totals. Among them only
            // planned ones matter: the earliest of their times becomes dueTime, with 0 meaning
            // none has been seen yet.
            if (!record.affectsPlan) {
                if (record.type.isPlanned() && (plan.dueTime == 0 || record.time < plan.dueTime)) {
                    plan.dueTime = record.time;
                }
                continue;
            }
            // Example: a planned deposit of 100, an extra deposit of 50 and a WISH_OUT of 30 give
            // amount 120, planInAmount 150, wishOutAmount 30 and doneCount 1.
            if (record.type.isOutgoing()) {
                plan.amount -= record.amount;
                if (record.type == FundRecord.Type.WISH_OUT) {
                    plan.wishOutAmount += record.amount;
                }
            } else {
                plan.amount += record.amount;
                plan.planInAmount += record.amount;
                if (record.type.isPlanned()) {
                    plan.doneCount++;
                }
            }
        }
    }

    /**
     * 记下存取记录生成的交易
     */
    public static void saveLink(SQLiteDatabase db, Transaction transaction) {
        // A transaction without a planKey was not produced by a plan record and gets no link row.
        if (transaction.planKey == null) {
            return;
        }
        createTables(db);
        ContentValues values = new ContentValues();
        values.put("planId", transaction.planKey.planId);
        values.put("recordType", transaction.planKey.type.value);
        values.put("recordId", transaction.planKey.recordId);
        values.put("transactionId", transaction.id);
        // A plain insert, so calling this again for the same transaction adds an identical row,
        // and linkedTransactionIds then returns that id twice.
        db.insert("PlanTransaction", null, values);
    }

    /**
     * 一笔记录生成的交易的编号
     */
    public static List<Long> linkedTransactionIds(SQLiteDatabase db, SavingsPlan.RecordKey key) {
        // A record is matched by all three of plan id, record type value and record id. The list
        // is empty when nothing matches and may hold several ids.
        createTables(db);
        List<Long> ids = new ArrayList<>();
        Cursor cursor = db.query("PlanTransaction", new String[]{"transactionId"}, "planId=? and recordType=? and recordId=?",
                new String[]{String.valueOf(key.planId), String.valueOf(key.type.value), String.valueOf(key.recordId)},
                null, null, null);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    /**
     * 一个计划的全部记录生成的交易的编号
     */
    public static List<Long> linkedTransactionIds(SQLiteDatabase db, long planId) {
        // Covers every record of the plan, whatever its type.
        createTables(db);
        List<Long> ids = new ArrayList<>();
        Cursor cursor = db.query("PlanTransaction", new String[]{"transactionId"}, "planId=?",
                new String[]{String.valueOf(planId)}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }
}
