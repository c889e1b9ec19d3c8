/*
 * Derives alerts from the Budget and UserTransaction tables. getOverBudgets lists budgets whose
 * nUsedRatio exceeds 1. getHighSpendings builds per-category monthly totals with
 * getAllCategorySpendingStats for a month and for the month before, then keeps the categories
 * whose spending grew by more than 10%. Spending is recognised by a negative summed nBaseAmount.
 */
package bravevex.lonicera.db.work;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.lonicera.bean.Budget;
import bravevex.lonicera.bean.CategoryStat;
import bravevex.lonicera.bean.HighSpending;

public class AlertDao {

    /**
     * 获取超预算预算集合
     *
     * @param database 数据库实例
     * @return 超预算预算集合
     */
    public static List<Budget> getOverBudgets(SQLiteDatabase database) {
        // nUsedRatio is compared with 1 passed as a string argument, and results follow
        // nOrderNumber; mapping the rows is left to BudgetDao.obtainAll.
        Cursor cursor = database.query(
                "Budget", null,
                "nUsedRatio>?",
                new String[]{String.valueOf(1)}, null, null,
                "nOrderNumber asc");
        return cursor != null ? BudgetDao.obtainAll(cursor) : null;
    }

    /**
     * 返回所有分类指定月份汇总的收支数据，子分类的数据同时累加到父分类上
     *
     * @return 所有分类指定月份汇总的收支数据，无数据时返回null
     */
    public static List<CategoryStat> getAllCategorySpendingStats(SQLiteDatabase database,
                                                                 int year, int month) {
        // Groups the month's transactions with nIsHidden=0 by categoryId. count and sum are
        // computed per category, while the ungrouped name and parent columns come from one row of
        // each group.
        String sql = "select count(*) as numTransactions"
                + ",sum(nBaseAmount) as amount"
                + ",nYear"
                + ",nMonth"
                + ",categoryId"
                + ",nParentCategoryId"
                + ",nParentCategoryName"
                + ",nCategoryName"
                + " from UserTransaction"
                + " where nYear=? "
                + " and nMonth=?  "
                + " and nIsHidden=0 "
                + " group by categoryId";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(year), String.valueOf(month)});
        List<CategoryStat> categoryStats = new ArrayList<>();
        LongSparseArray<CategoryStat> categoryStatSparseArray = new LongSparseArray<>(64);
        // Each stat goes both into the ordered list and into a sparse array keyed by categoryId,
        // which the parent lookup below uses.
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
            categoryStatSparseArray.put(categoryStat.categoryId, categoryStat);
        }
        if (cursor != null) {
            cursor.close();
        }

        // When no transactions match, the result is null rather than an empty list.
        if (categoryStats.isEmpty()) {
            return null;
        }

        // Adds each child's amount and count into its direct parent, but only when that parent has
        // its own row this month. A parent at -50 with a child at -20 becomes -70, while the child
        // stays at -20. Children of a parent with no transactions this month are not rolled up.
        for (int i = 0; i < categoryStats.size(); i++) {
            CategoryStat categoryStat = categoryStats.get(i);
            if (categoryStat.parentCategoryId > 0) {
                CategoryStat parentCategoryStat = categoryStatSparseArray.get(categoryStat.parentCategoryId, null);
                if (parentCategoryStat == null) {
                    continue;
                }

                parentCategoryStat.amount += categoryStat.amount;
                parentCategoryStat.numTransactions += categoryStat.numTransactions;
            }
        }

        return categoryStats;
    }

    /**
     * 获取大额开支：本月开支比上月多出10%以上的分类
     *
     * @param database 数据库实例
     * @param year     年份
     * @param month    月份，从0开始
     * @return 大额开支（分类汇总）
     */
    public static List<HighSpending> getHighSpendings(SQLiteDatabase database,
                                                      int year, int month) {
        List<CategoryStat> thisMonthStats = getAllCategorySpendingStats(database, year, month);
        if (thisMonthStats == null || thisMonthStats.isEmpty()) {
            return null;
        }
        // Calendar handles the year boundary: stepping back one month from month 0 yields month 11
        // of the previous year, and Calendar months are 0-based like the month argument.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, 1);
        calendar.add(Calendar.MONTH, -1);
        List<CategoryStat> lastMonthStats = getAllCategorySpendingStats(database,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
        // If either month has no data, the whole result is null; otherwise a list comes back,
        // possibly empty.
        if (lastMonthStats == null || lastMonthStats.isEmpty()) {
            return null;
        }

        LongSparseArray<CategoryStat> lastMonthStatSparseArray = new LongSparseArray<>(lastMonthStats.size());
        for (int i = 0; i < lastMonthStats.size(); i++) {
            CategoryStat categoryStat = lastMonthStats.get(i);
            lastMonthStatSparseArray.put(categoryStat.categoryId, categoryStat);
        }

        List<HighSpending> highSpendings = new ArrayList<>();

        for (int i = 0; i < thisMonthStats.size(); i++) {
            CategoryStat thisMonthStat = thisMonthStats.get(i);
            // Categories with no row last month are skipped, so spending in them is never flagged.
            CategoryStat lastMonthStat = lastMonthStatSparseArray.get(thisMonthStat.categoryId, null);
            if (lastMonthStat == null) {//新分类
                continue;
            }

            if (thisMonthStat.amount >= 0 || lastMonthStat.amount >= 0) {//不关心收入变化，仅关心开支变化
                continue;
            }

            // Both amounts are negative here, so their magnitudes are compared. Last month -100
            // and this month -115 gives 115 > 110 and is flagged, while -105 is not.
            if (Math.abs(thisMonthStat.amount) > (Math.abs(lastMonthStat.amount) * 1.1f)) {
                HighSpending highSpending = new HighSpending();
                highSpending.year = year;
                highSpending.month = month;
                highSpending.categoryId = thisMonthStat.categoryId;
                highSpending.mCategoryName = thisMonthStat.categoryName;
                highSpending.mParentCategoryId = thisMonthStat.parentCategoryId;
                // The spent and usual amounts keep their negative sign, and parent categories
                // carry the rolled-up totals of their children.
                highSpending.mSpentAmount = thisMonthStat.amount;
                highSpending.mUsualAmount = lastMonthStat.amount;
                highSpendings.add(highSpending);
            }

        }

        return highSpendings;
    }

}
