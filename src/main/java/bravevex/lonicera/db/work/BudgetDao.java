/*
 * Reads, counts and clears rows of the work database's Budget table. getAll queries the rows in
 * order-number order and passes the cursor to obtainAll. obtainAll walks the cursor, maps each row
 * through translate, and then closes it. Other code can pass its own Budget cursor to obtainAll,
 * provided every column that translate reads is present.
 */
package bravevex.lonicera.db.work;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.bean.Budget;
import bravevex.lonicera.bean.Visibility;

/**
 * 记账模块._预算实体数据库操作（工作数据库的Budget表）
 */
public class BudgetDao {

    /**
     * 获取所有的预算，按排序号升序
     */
    public static List<Budget> getAll(SQLiteDatabase database) {
        Cursor cursor = database.query("Budget", null, null, null, null, null, "nOrderNumber asc");
        return obtainAll(cursor);
    }

    /**
     * 删除所有的预算
     */
    public static void deleteAll(SQLiteDatabase database) {
        database.delete("Budget", null, null);
    }

    /**
     * 获取预算数量
     */
    public static int getCount(SQLiteDatabase database) {
        // The alias lets the count be read by column name below; an empty table gives 0.
        Cursor cursor = database.rawQuery("select count(*) as count from Budget", null);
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

    /**
     * 游标中所有行到预算的转换，游标随后关闭；游标为null时返回null
     */
    public static List<Budget> obtainAll(Cursor cursor) {
        // A null cursor gives null, while a cursor with no rows gives an empty list.
        if (cursor == null) {
            return null;
        }
        List<Budget> list = new ArrayList<Budget>();
        while (cursor.moveToNext()) {
            // One Budget per row, in cursor order.
            list.add(translate(cursor));
        }
        // The cursor is closed here, so callers must not read it afterwards.
        cursor.close();
        return list;
    }

    private static Budget translate(Cursor cursor) {
        Budget budget = new Budget();
        // Every column is found by name, so a cursor missing any of these columns cannot be
        // mapped.
        budget.id = cursor.getLong(cursor.getColumnIndex("id"));
        budget.categoryId = cursor.getLong(cursor.getColumnIndex("categoryId"));
        budget.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
        budget.nParentCategoryId = cursor.getLong(cursor.getColumnIndex("nParentCategoryId"));
        budget.nCategoryName = cursor.getString(cursor.getColumnIndex("nCategoryName"));
        budget.nParentCategoryName = cursor.getString(cursor.getColumnIndex("nParentCategoryName"));
        budget.nOrderNumber = cursor.getInt(cursor.getColumnIndex("nOrderNumber"));
        budget.nUsedAmount = cursor.getDouble(cursor.getColumnIndex("nUsedAmount"));
        budget.nLeftAmount = cursor.getDouble(cursor.getColumnIndex("nLeftAmount"));
        budget.nUsedRatio = cursor.getDouble(cursor.getColumnIndex("nUsedRatio"));
        // Only a stored 1 reads as true; any other value gives false.
        budget.nHasParentBudget = cursor.getInt(cursor.getColumnIndex("nHasParentBudget")) == 1;
        budget.nCategoryIsDeprecated = cursor.getInt(cursor.getColumnIndex("nCategoryIsDeprecated")) == 1;
        budget.nCategoryVisibility = Visibility.valueOf(cursor.getInt(cursor.getColumnIndex("nCategoryVisibility")));
        return budget;
    }
}
