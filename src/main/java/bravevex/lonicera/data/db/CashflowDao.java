/*
 * Builds monthly statistics from the UserTransaction table: net income and expense per month, sums
 * per category with child categories folded into their parent, and sums per project for one
 * transaction type. The two relative-ratio methods run the per-month query for a month and again
 * for the month before. They then fill each entry's increase and ratio from the matching
 * previous-month entry and can append a total entry. Months are a year plus Calendar's month
 * number, cursors are closed before returning, and empty results come back as null.
 */
package bravevex.lonicera.data.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.data.bean.CashflowStat;
import bravevex.lonicera.data.bean.CategoryStat;
import bravevex.lonicera.data.bean.Month;
import bravevex.lonicera.data.bean.ProjectStat;
import bravevex.lonicera.data.bean.TransactionType;

/**
 * 进出账Dao
 */

public class CashflowDao {

    /**
     * 获取流水统计
     *
     * @param startTime  只统计大于或等于此时间的数据，毫秒值
     * @param endTime    只统计此时间之前的数据（包括此时间），毫秒值
     * @param returnZero true: 不管有没有流水记录都会返回结果, false: 只有当有流水记录时才返回结果
     */
    public static List<CashflowStat> getCashflowStats(SQLiteDatabase db, long startTime, long endTime, boolean returnZero) {
        // datePosted is compared in seconds, so the millisecond bounds are divided by 1000 with
        // truncation; 1999 ms becomes second 1.
        String sql = "select type,nBaseAmount as amount,nYear,nMonth from UserTransaction " +
                "where datePosted>=? " +
                " and datePosted<=? ";
        Cursor cursor = db.rawQuery(sql,
                new String[]{
                        String.valueOf(startTime / 1000),
                        String.valueOf(endTime / 1000)
                });

        // Collects one CashflowStat per month found in the data, keyed by Month; rows of any type
        // other than INCOME or EXPENSE are skipped.
        Map<Month, CashflowStat> cache = new HashMap<>();
        while (cursor != null && cursor.moveToNext()) {
            TransactionType type = TransactionType.valueOf(cursor.getInt(cursor.getColumnIndex("type")));
            if (type != TransactionType.EXPENSE && type != TransactionType.INCOME) {
                continue;
            }
            int year = cursor.getInt(cursor.getColumnIndex("nYear"));
            int month = cursor.getInt(cursor.getColumnIndex("nMonth"));
            double amount = cursor.getDouble(cursor.getColumnIndex("amount"));

            Month m = new Month(year, month);
            CashflowStat cashflowStat = cache.get(m);
            if (cashflowStat == null) {
                cashflowStat = new CashflowStat();
                cashflowStat.year = year;
                cashflowStat.month = month;
                cache.put(m, cashflowStat);
            }

            // Income is added as a positive value and expense as a negative one, whatever the
            // stored sign. Income 100 and expense 30 give earned 100, spent -30 and numAmount 70.
            if (type == TransactionType.INCOME) {
                cashflowStat.earnedAmount += Math.abs(amount);
            } else if (type == TransactionType.EXPENSE) {
                cashflowStat.spentAmount -= Math.abs(amount);
            }
            cashflowStat.numAmount = cashflowStat.earnedAmount + cashflowStat.spentAmount;
        }
        if (cursor != null) {
            cursor.close();
        }

        // A range spanning three months yields three entries even if only one has transactions,
        // with empty stats filling the gaps. When there is no data and returnZero is false, null
        // is returned instead.
        if (returnZero || !cache.isEmpty()) {
            //在这之间的所有月份都要有返回
            List<CashflowStat> results = new ArrayList<>();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(endTime);
            Month end = new Month(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
            calendar.setTimeInMillis(startTime);
            while (true) {
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                Month m = new Month(year, month);
                // The comparison works on year and month only, so the loop ends once the calendar
                // moves past endTime's month, whatever the day.
                if (m.compareTo(end) > 0) {
                    break;
                }
                CashflowStat cashflowStat = cache.get(m);
                if (cashflowStat == null) {
                    cashflowStat = new CashflowStat();
                    cashflowStat.year = year;
                    cashflowStat.month = month;
                }
                results.add(cashflowStat);

                calendar.add(Calendar.MONTH, 1);
            }
            return results;
        }
        return null;
    }

    /**
     * 获取分类排行统计
     */
    public static ArrayList<CategoryStat> getCategoryStats(SQLiteDatabase db, int year, int month) {
        // Grouping is by categoryId alone, so type, names and parent id come from whichever row of
        // each group SQLite picks.
        String sql = "select sum(nBaseAmount) as amount,type,nYear,nMonth,categoryId,nParentCategoryId,nParentCategoryName,nCategoryName from UserTransaction " +
                "where nYear=? and nMonth=? " +
                "group by categoryId";
        Cursor cursor = db.rawQuery(sql,
                new String[]{
                        String.valueOf(year),
                        String.valueOf(month),
                });
        ArrayList<CategoryStat> results = new ArrayList<>();
        LongSparseArray<CategoryStat> cache = new LongSparseArray<>();
        while (cursor != null && cursor.moveToNext()) {
            TransactionType type = TransactionType.valueOf(cursor.getInt(cursor.getColumnIndex("type")));
            long categoryId = cursor.getLong(cursor.getColumnIndex("categoryId"));
            String categoryName = cursor.getString(cursor.getColumnIndex("nCategoryName"));
            long parentCategoryId = cursor.getLong(cursor.getColumnIndex("nParentCategoryId"));
            String parentCategoryName = cursor.getString(cursor.getColumnIndex("nParentCategoryName"));

            // A row with a positive parent id is reported under its parent. Later rows that map to
            // the same id add their amount to the first stat instead of creating a new entry.
            // Children summing -20 and -30 under one parent give a single parent entry of -50,
            // typed like the first child.
            CategoryStat categoryStat = new CategoryStat();
            if (parentCategoryId > 0) {
                categoryStat.categoryId = parentCategoryId;
                categoryStat.categoryName = parentCategoryName;
            } else {
                categoryStat.categoryId = categoryId;
                categoryStat.categoryName = categoryName;
            }
            categoryStat.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            categoryStat.type = type;

            CategoryStat stat = cache.get(categoryStat.categoryId, null);
            if (stat != null) {
                stat.amount += categoryStat.amount;
                continue;
            }

            results.add(categoryStat);
            cache.put(categoryStat.categoryId, categoryStat);
        }
        if (cursor != null) {
            cursor.close();
        }

        // Sorted by CategoryStat's own ordering; an empty month returns null rather than an empty
        // list.
        if (results.isEmpty()) {
            results = null;
        } else {
            Collections.sort(results);
        }
        return results;
    }

    /**
     * 获取分类统计，并与上个月做环比比较
     *
     * @param year     当前月所在年份
     * @param month    当前月所在月份
     * @param hasTotal 是否有总计项
     */
    public static ArrayList<CategoryStat> getRelativeRatioCategoryStats(SQLiteDatabase db, int year, int month, boolean hasTotal) {
        ArrayList<CategoryStat> thisStats = getCategoryStats(db, year, month);
        if (thisStats == null || thisStats.isEmpty()) {
            return null;
        }

        // The total is computed before any comparison fields are filled, and it is appended at the
        // end of the list rather than sorted in.
        CategoryStat thisTotal = categoryTotal(thisStats);

        Calendar calendar = Calendar.getInstance();
        // month uses Calendar numbering, so stepping back from month 0 wraps to month 11 of the
        // previous year.
        calendar.set(year, month, 1);
        calendar.add(Calendar.MONTH, -1);
        int lastYear = calendar.get(Calendar.YEAR);
        int lastMonth = calendar.get(Calendar.MONTH);
        ArrayList<CategoryStat> lastStats = getCategoryStats(db, lastYear, lastMonth);
        // Without previous-month data, no comparison values are set, and the total is appended
        // only when hasTotal is true.
        if (lastStats == null || lastStats.isEmpty()) {
            if (hasTotal) {
                thisStats.add(thisTotal);
            }
            return thisStats;
        }

        CategoryStat lastTotal = categoryTotal(lastStats);

        LongSparseArray<CategoryStat> lastMap = new LongSparseArray<>(lastStats.size());
        for (int i = 0; i < lastStats.size(); ++i) {
            CategoryStat stat = lastStats.get(i);
            lastMap.put(stat.categoryId, stat);
        }
        for (int i = 0; i < thisStats.size(); ++i) {
            CategoryStat thisStat = thisStats.get(i);
            CategoryStat lastStat = lastMap.get(thisStat.categoryId);
            if (lastStat == null) {
                thisStat.increaseAmount = 0;
                thisStat.relativeRatio = 0;
                continue;
            }

            // Change is measured on magnitudes, so income and expense compare alike: this -150
            // against last -100 gives increase 50 and ratio 0.5. A previous amount of 0 yields
            // ratio 0 instead of dividing by zero.
            thisStat.increaseAmount = Math.abs(thisStat.amount) - Math.abs(lastStat.amount);
            if (lastStat.amount != 0) {
                thisStat.relativeRatio = thisStat.increaseAmount / Math.abs(lastStat.amount);
            } else {
                thisStat.relativeRatio = 0;
            }
        }

        if (hasTotal && thisTotal != null) {
            if (thisTotal != null && lastTotal != null) {
                // The total compares signed sums, unlike the entries above: this -150 against last
                // -100 gives increase -50 and ratio -50 / -100 = 0.5.
                thisTotal.increaseAmount = thisTotal.amount - lastTotal.amount;
                if (lastTotal.amount != 0) {
                    thisTotal.relativeRatio = thisTotal.increaseAmount / lastTotal.amount;
                } else {
                    thisTotal.relativeRatio = 0;
                }
            }

            thisStats.add(thisTotal);
        }

        return thisStats;
    }

    /**
     * Sums the signed amounts of all non-TRANSFER entries, so income and expense net out; +200
     * income and -150 expense give a total of 50.
     */
    private static CategoryStat categoryTotal(List<CategoryStat> stats) {
        CategoryStat result = new CategoryStat();
        result.isTotal = true;
        for (int j = 0; j < stats.size(); ++j) {
            CategoryStat categoryStat = stats.get(j);
            if (categoryStat.type == TransactionType.TRANSFER) {
                continue;
            }
            result.amount += categoryStat.amount;
        }
        return result;
    }

    /**
     * Sums every entry without a type check, since getProjectStats already limits its rows to one
     * type.
     */
    private static ProjectStat projectTotal(List<ProjectStat> stats) {
        ProjectStat result = new ProjectStat();
        result.isTotal = true;
        for (int j = 0; j < stats.size(); ++j) {
            ProjectStat projectStat = stats.get(j);
            result.amount += projectStat.amount;
        }
        return result;
    }

    /**
     * 获取项目统计
     */
    public static List<ProjectStat> getProjectStats(SQLiteDatabase db, TransactionType type, int year, int month) {
        // Rows are filtered by the type's nativeInt and returned ordered by summed amount,
        // smallest first.
        String sql = "select sum(nBaseAmount) as amount,type,projectId,nProjectName from UserTransaction " +
                "where nYear=? and nMonth=? and type=? " +
                "group by projectId order by amount asc";
        Cursor cursor = db.rawQuery(sql,
                new String[]{
                        String.valueOf(year),
                        String.valueOf(month),
                        String.valueOf(type.nativeInt)
                });
        List<ProjectStat> results = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            ProjectStat stat = new ProjectStat();
            stat.type = TransactionType.valueOf(cursor.getInt(cursor.getColumnIndex("type")));
            stat.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            stat.projectName = cursor.getString(cursor.getColumnIndex("nProjectName"));
            stat.projectId = cursor.getLong(cursor.getColumnIndex("projectId"));
            results.add(stat);
        }
        if (cursor != null) {
            cursor.close();
        }

        if (results.isEmpty()) {
            results = null;
        }
        return results;
    }

    /**
     * 获取项目统计，并与上个月做环比比较
     *
     * @param year     当前月所在年份
     * @param month    当前月所在月份
     * @param hasTotal 是否有总计项
     */
    public static List<ProjectStat> getRelativeRatioProjectStats(SQLiteDatabase db, TransactionType type, int year, int month, boolean hasTotal) {
        List<ProjectStat> thisStats = getProjectStats(db, type, year, month);
        if (thisStats == null || thisStats.isEmpty()) {
            return null;
        }

        ProjectStat thisTotal = projectTotal(thisStats);

        Calendar calendar = Calendar.getInstance();
        // This steps back one month the same way as the category version; the project list keeps
        // its SQL order, and any requested total is appended last.
        calendar.set(year, month, 1);
        calendar.add(Calendar.MONTH, -1);
        int lastYear = calendar.get(Calendar.YEAR);
        int lastMonth = calendar.get(Calendar.MONTH);
        List<ProjectStat> lastStats = getProjectStats(db, type, lastYear, lastMonth);
        if (lastStats == null || lastStats.isEmpty()) {
            if (hasTotal) {
                thisStats.add(thisTotal);
            }
            return thisStats;
        }
        ProjectStat lastTotal = projectTotal(lastStats);

        LongSparseArray<ProjectStat> lastMap = new LongSparseArray<>(lastStats.size());
        for (int i = 0; i < lastStats.size(); ++i) {
            ProjectStat stat = lastStats.get(i);
            lastMap.put(stat.projectId, stat);
        }
        for (int i = 0; i < thisStats.size(); ++i) {
            ProjectStat thisStat = thisStats.get(i);
            ProjectStat lastStat = lastMap.get(thisStat.projectId);
            if (lastStat == null) {
                thisStat.increaseAmount = 0;
                thisStat.relativeRatio = 0;
                continue;
            }

            thisStat.increaseAmount = Math.abs(thisStat.amount) - Math.abs(lastStat.amount);
            if (lastStat.amount != 0) {
                thisStat.relativeRatio = thisStat.increaseAmount / Math.abs(lastStat.amount);
            } else {
                thisStat.relativeRatio = 0;
            }
        }

        if (hasTotal && thisTotal != null) {
            if (thisTotal != null && lastTotal != null) {
                // The project total compares magnitudes like the per-project values, so this -150
                // against last -100 gives increase 50 and ratio 0.5.
                thisTotal.increaseAmount = Math.abs(thisTotal.amount) - Math.abs(lastTotal.amount);
                if (lastTotal.amount != 0) {
                    thisTotal.relativeRatio = thisTotal.increaseAmount / Math.abs(lastTotal.amount);
                } else {
                    thisTotal.relativeRatio = 0;
                }
            }

            thisStats.add(thisTotal);
        }

        return thisStats;
    }
}
