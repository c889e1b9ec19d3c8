/*
 * Reads, counts and clears rows of the work database's Bill table through static methods. Each
 * method takes the open database and keeps no state of its own.
 */
package bravevex.lonicera.db.work;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.bean.Bill;

/**
 * 记账模块._账单实体数据库操作（工作数据库的Bill表）
 */
public class BillDao {

    /**
     * 获取所有的账单，按开始时间升序
     */
    public static List<Bill> getAll(SQLiteDatabase database) {
        // Returns null instead of an empty list when no cursor comes back, so callers must handle
        // both null and an empty list.
        Cursor cursor = database.query("Bill", null, null, null, null, null, "startTime asc");
        if (cursor == null) {
            return null;
        }
        List<Bill> list = new ArrayList<Bill>();
        while (cursor.moveToNext()) {
            Bill bill = new Bill();
            // Each row is copied by column name, so the Bill table must have all five columns read
            // here.
            bill.id = cursor.getLong(cursor.getColumnIndex("id"));
            bill.name = cursor.getString(cursor.getColumnIndex("name"));
            bill.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            bill.startTime = cursor.getInt(cursor.getColumnIndex("startTime"));
            bill.repeatType = cursor.getInt(cursor.getColumnIndex("repeatType"));
            list.add(bill);
        }
        // Closed only after every row is copied; callers get a detached list.
        cursor.close();
        return list;
    }

    /**
     * 删除所有的账单
     */
    public static void deleteAll(SQLiteDatabase database) {
        database.delete("Bill", null, null);
    }

    /**
     * 获取账单数量
     */
    public static int getCount(SQLiteDatabase database) {
        // The alias lets the count be read by column name below; an empty table gives 0.
        Cursor cursor = database.rawQuery("select count(*) as count from Bill", null);
        if (cursor == null) {
            return 0;
        }
        int count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();
        return count;
    }
}
