/*
 * Finds two kinds of alert in the local tables: budgets whose nUsedRatio is above 1, and
 * categories whose spending this month grew by more than 10% over the month before.
 * getHighSpendings calls getAllCategorySpendingStats once for each month and matches the totals by
 * category id. Amounts are signed, and only negative totals count as spending.
 */
package bravevex.lonicera.data.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.lonicera.data.bean.Budget;
import bravevex.lonicera.data.bean.CategoryStat;
import bravevex.lonicera.data.bean.HighSpending;

/**
 * 提醒数据仓库
 */
public class AlertDao {

    /**
     * 获取超支的预算
     */
    public static List<Budget> getOverBudgets(SQLiteDatabase db) {
        // The comparison is strict, so a ratio of exactly 1 is not returned. Results are ordered
        // by nOrderNumber.
        Cursor cursor = db.query("Budget", null, "nUsedRatio>?", new String[]{String.valueOf(1)},
                null, null, "nOrderNumber asc");

        return cursor != null ? BudgetDao.obtainAll(cursor) : null;
    }

    /**
     * Groups the month's non-hidden transactions by category, summing nBaseAmount and counting
     * rows. Each child's totals are then added into its parent's entry when the parent also
     * appears in the result. For example, parent P with -50 over 2 rows and child C with -30 over
     * 1 row gives P -80 over 3 rows, while C is unchanged.
     */
    public static List<CategoryStat> getAllCategorySpendingStats(SQLiteDatabase db, int year, int month) {
        Cursor cursor = db.rawQuery("select count(*) as numTransactions,sum(nBaseAmount) as amount," +
                        "nYear,nMonth,categoryId,nParentCategoryId,nParentCategoryName,nCategoryName from UserTransaction where " +
                        "nYear=?  and nMonth=?   and nIsHidden=0  " +
                        "group by categoryId",
                new String[]{String.valueOf(year), String.valueOf(month)});

        List<CategoryStat> categoryStats = new ArrayList<>();
        LongSparseArray<CategoryStat> categoryStatMap = new LongSparseArray<>(64);
        while (cursor != null && cursor.moveToNext()) {
            CategoryStat categoryStat = new CategoryStat();
            categoryStat.categoryId = cursor.getLong(cursor.getColumnIndex("categoryId"));
            categoryStat.categoryName = cursor.getString(cursor.getColumnIndex("nCategoryName"));
            categoryStat.parentCategoryId = cursor.getLong(cursor.getColumnIndex("nParentCategoryId"));

            categoryStat.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            categoryStat.year = cursor.getInt(cursor.getColumnIndex("nYear"));
            categoryStat.month = cursor.getInt(cursor.getColumnIndex("nMonth"));
            categoryStat.numTransactions = cursor.getInt(cursor.getColumnIndex("numTransactions"));

            categoryStats.add(categoryStat);

            categoryStatMap.put(categoryStat.categoryId, categoryStat);
        }

        if (cursor != null) {
            cursor.close();
        }

        // An empty month returns null. The roll-up runs after the cursor loop so every parent
        // entry is already in the map. A parent with no transactions of its own has no entry, so
        // its children's totals are not carried up.
        if (categoryStats.isEmpty()) {
            categoryStats = null;
        } else {
            for (int i = 0; i < categoryStats.size(); i++) {
                CategoryStat categoryStat = categoryStats.get(i);

                if (categoryStat.parentCategoryId > 0) {
                    CategoryStat parentCategoryStat = categoryStatMap.get(categoryStat.parentCategoryId, null);
                    if (parentCategoryStat != null) {
                        parentCategoryStat.amount += categoryStat.amount;
                        parentCategoryStat.numTransactions += categoryStat.numTransactions;
                    }
                }
            }
        }

        return categoryStats;
    }

    public static List<HighSpending> getHighSpendings(SQLiteDatabase db, int year, int month) {
        List<CategoryStat> thisMonthStats = getAllCategorySpendingStats(db, year, month);
        if (thisMonthStats == null || thisMonthStats.isEmpty()) {
            return null;
        }

        Calendar calendar = Calendar.getInstance();
        // Calendar counts months from 0 and month is passed in as is, so callers must use the
        // 0-based form. Day 1 keeps the subtraction from spilling into another month. For example,
        // month 0 minus one gives month 11 of year - 1.
        calendar.set(year, month, 1);
        calendar.add(Calendar.MONTH, -1);
        List<CategoryStat> lastMonthStats = getAllCategorySpendingStats(db,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
        if (lastMonthStats == null || lastMonthStats.isEmpty()) {
            return null;
        }

        LongSparseArray<CategoryStat> lastMonthStatMap = new LongSparseArray<>(lastMonthStats.size());
        for (int i = 0; i < lastMonthStats.size(); i++) {
            CategoryStat lastMonthStat = lastMonthStats.get(i);
            lastMonthStatMap.put(lastMonthStat.categoryId, lastMonthStat);
        }

        List<HighSpending> highSpendings = new ArrayList<>();
        for (int i = 0; i < thisMonthStats.size(); i++) {
            CategoryStat thisMonthStat = thisMonthStats.get(i);
            CategoryStat lastMonthStat = lastMonthStatMap.get(thisMonthStat.categoryId, null);
            if (lastMonthStat == null) {//上个月没有这个消费记录，直接跳过吧
                continue;
            }
            // A total of zero or more in either month is treated as non-spending, so both totals
            // must be negative to be compared.
            if (thisMonthStat.amount >= 0 || lastMonthStat.amount >= 0) {//非支出数据
                continue;
            }

            // Compares magnitudes with a 10% margin. With last month at -100, a total of -110 is
            // skipped and -111 qualifies.
            if (Math.abs(thisMonthStat.amount) <= Math.abs(lastMonthStat.amount) * 1.1f) {//本月消费未超过上月的1.1倍，直接跳过吧
                continue;
            }

            HighSpending highSpending = new HighSpending();
            highSpending.year = year;
            highSpending.month = month;
            highSpending.categoryId = thisMonthStat.categoryId;
            highSpending.mCategoryName = thisMonthStat.categoryName;
            highSpending.mParentCategoryId = thisMonthStat.parentCategoryId;

            // Both amounts keep their negative sign. mUsualAmount is last month's total, not an
            // average.
            highSpending.mSpentAmount = thisMonthStat.amount;
            highSpending.mUsualAmount = lastMonthStat.amount;

            highSpendings.add(highSpending);
        }

        // Returns an empty list, not null, when both months have data but no category qualifies.
        return highSpendings;
    }

}
