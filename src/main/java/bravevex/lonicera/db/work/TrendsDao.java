/*
 * Aggregate reads over UserTransaction for trend views, counting only rows whose nIsHidden is 0.
 * The per-category method sums one month's EXPENSE rows grouped by categoryId in SQL. It then
 * folds child categories into their parent in Java, sorts by CategoryStat's natural order, and can
 * fold the tail into a single "other" entry. The two monthly methods sum rows per year and month
 * within a time range into a map keyed by Month. They then walk calendar months from the start to
 * the end time, emitting one MonthStat per month and using zeros where the map has no entry.
 */
package bravevex.lonicera.db.work;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import bravevex.lonicera.bean.CategoryStat;
import bravevex.lonicera.bean.Month;
import bravevex.lonicera.data.bean.MonthStat;
import bravevex.lonicera.bean.TransactionType;

/**
 * 趋势统计
 */
public class TrendsDao {

    /**
     * 获取每个分类在指定月份的支出统计信息（除隐身交易外），返回列表已经排序
     *
     * @param year          年
     * @param month         月份
     * @param mergeCategory 如果不想合并，值应该设置为0，否则为合并前保留的条数
     */
    public static ArrayList<CategoryStat> getMonthCategorySpendingStats(SQLiteDatabase database, int year, int month, int mergeCategory) {

        // Only EXPENSE rows of the given year and month are counted. Name and parent columns are
        // not aggregated, so SQLite takes them from one row of each categoryId group.
        Cursor cursor = database.rawQuery("select count(*) as numTransactions,sum(nBaseAmount) as amount,nYear,nMonth,categoryId,nParentCategoryId,nParentCategoryName,nCategoryName from UserTransaction where  " +
                        "type=? and nYear=? and nMonth=? and nIsHidden=0 " +
                        "group by categoryId",
                new String[]{String.valueOf(TransactionType.EXPENSE.nativeInt), String.valueOf(year), String.valueOf(month)});
        ArrayList<CategoryStat> stats = new ArrayList<>();
        // mergeCategory only sizes the map's initial capacity. A value of 0 is accepted.
        LongSparseArray<CategoryStat> statMap = new LongSparseArray<>(mergeCategory); //映射分类ID到统计信息
        while (cursor != null && cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex("categoryId"));
            String name = cursor.getString(cursor.getColumnIndex("nCategoryName"));
            long parentId = cursor.getLong(cursor.getColumnIndex("nParentCategoryId"));
            String parentName = cursor.getString(cursor.getColumnIndex("nParentCategoryName"));

            CategoryStat stat = new CategoryStat();
            if (parentId > 0) { //所有二级支出分类与对应的一级支出分类合并（一级支出分类类别ID=0）
                stat.categoryId = parentId;
                stat.categoryName = parentName;
            } else {
                stat.categoryId = id;
                stat.categoryName = name;
            }

            stat.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            stat.year = cursor.getInt(cursor.getColumnIndex("nYear"));
            stat.month = cursor.getInt(cursor.getColumnIndex("nMonth"));
            stat.numTransactions = cursor.getInt(cursor.getColumnIndex("numTransactions"));
            // An entry already present for this id, from the parent itself or from a sibling
            // child, absorbs this row. For example, a parent with 3 transactions totaling -30 and
            // a child with 2 totaling -20 give one entry of -50 with 5 transactions. The merged
            // entry keeps the first row's year and month.
            CategoryStat existedStat = statMap.get(stat.categoryId, null);
            if (existedStat != null) { //如果是二级支出分类的金额统计出来的，要合并到一级支出分类一起
                existedStat.amount += stat.amount;
                existedStat.numTransactions += stat.numTransactions;
            } else {
                stats.add(stat);
                statMap.put(stat.categoryId, stat);
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        // Null when the month has no visible expense rows at all.
        if (stats.isEmpty()) {
            return null;
        }

        Collections.sort(stats);

        if (mergeCategory > 0) { //如果条数太多，可以将排在后面的项合并成other
            CategoryStat otherStat = null; //合并后的other类型
            for (int i = 0; i < stats.size(); i++) {
                CategoryStat stat = stats.get(i);
                // While merging, entries with a zero or positive amount are dropped entirely. The
                // result can then be an empty list rather than null.
                if (stat.amount >= 0) { //合并项不考虑正数
                    stats.remove(i);
                    i--;
                    continue;
                }
                // Indices count only the entries kept so far, because removals decrement i. With
                // mergeCategory 3 and sorted entries A, B, C, D, E, the loop keeps A and B and
                // turns C into the "other" entry. D and E are then added into C and removed,
                // leaving at most mergeCategory entries. With mergeCategory 1, everything folds
                // into one entry.
                if (i >= mergeCategory - 1) {
                    if (otherStat == null) {
                        // The first folded stat object becomes the "other" entry itself, so it
                        // keeps that category's categoryName.
                        otherStat = stat;
                        otherStat.isOther = true;
                        otherStat.categoryIds = new ArrayList<>(); //合并的other项要记录它子项的ID序列
                        otherStat.categoryIds.add(stat.categoryId);
                    } else {
                        otherStat.amount += stat.amount;
                        otherStat.numTransactions += stat.numTransactions; //合并类型的交易数在计算时暂时不去重
                        otherStat.categoryIds.add(stat.categoryId);
                        stats.remove(i);
                        i--;
                    }
                }
            }
        }

        return stats;
    }

    /**
     * 按月排序，返回指定时间区间的每月支出金额
     *
     * @param fillBlank 若指定时间内没有数据，是否仍返回每月金额为0的列表
     * @return 没有数据且fillBlank为false时返回null
     */
    public static ArrayList<MonthStat> getMonthlyNetSpendingStats(SQLiteDatabase database, long startTime, long endTime, boolean fillBlank) {
        // The millisecond arguments are divided by 1000, so datePosted is compared in seconds,
        // with both ends inclusive.
        Cursor cursor = database.rawQuery("select count(*) as numTransactions,sum(nBaseAmount) as amount,nYear,nMonth from UserTransaction where " +
                        "type=? and datePosted>=? and datePosted<=? and nIsHidden=0 " +
                        " group by nYear,nMonth",
                new String[]{String.valueOf(TransactionType.EXPENSE.nativeInt), String.valueOf(startTime / 1000), String.valueOf(endTime / 1000)});

        Map<Month, MonthStat> map = new HashMap<>();
        while (cursor != null && cursor.moveToNext()) {
            MonthStat stat = new MonthStat();
            stat.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            stat.year = cursor.getInt(cursor.getColumnIndex("nYear"));
            stat.month = cursor.getInt(cursor.getColumnIndex("nMonth"));
            stat.numTransactions = cursor.getInt(cursor.getColumnIndex("numTransactions"));
            Month m = new Month(stat.year, stat.month);
            map.put(m, stat);
        }

        if (cursor != null) {
            cursor.close();
        }

        // With fillBlank true and no rows, a list of zero-valued months is still returned.
        if (!fillBlank && map.isEmpty()) { //至少要有一条不为空才有意义
            return null;
        }

        ArrayList<MonthStat> result = new ArrayList<>();

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(endTime);
        // Calendar.MONTH is 0-based. A map entry is found only when the table's nMonth uses the
        // same numbering.
        Month endMonth = new Month(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)); //要结束的月份

        cal.setTimeInMillis(startTime);
        // Emits one entry per calendar month from the start time's month through the end time's
        // month, inclusive. A start in November and an end in February of the next year gives four
        // entries. If the start month is after the end month, the list is empty.
        while (true) {
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            Month currentMonth = new Month(year, month);
            if (currentMonth.compareTo(endMonth) > 0) {
                break;
            }

            double amount = 0;
            int numTransactions = 0;
            MonthStat stat = map.get(currentMonth);
            if (stat != null) {
                amount = stat.amount;
                numTransactions = stat.numTransactions;
            }
            result.add(new MonthStat(year, month, amount, numTransactions));

            // add rolls the year over after December. A clamped day of month, such as 31 becoming
            // 30, does not matter because only the year and month are read.
            cal.add(Calendar.MONTH, 1);
        }
        return result;
    }

    /**
     * 按月排序，返回指定时间区间的每月收支净额
     *
     * @param fillBlank 若指定时间内没有数据，是否仍返回每月金额为0的列表
     * @return 没有数据且fillBlank为false时返回null
     */
    public static ArrayList<MonthStat> getMonthlyNetIncomeStats(SQLiteDatabase database, long startTime, long endTime, boolean fillBlank) {
        // EXPENSE and INCOME rows are summed into one amount per month. The rest follows the same
        // seconds conversion, null rule and month walk as getMonthlyNetSpendingStats.
        Cursor cursor = database.rawQuery("select count(*) as numTransactions,sum(nBaseAmount) as amount,nYear,nMonth from UserTransaction where " +
                        "(type=? or type=?) and datePosted>=? and datePosted<=? and nIsHidden=0 " +
                        " group by nYear,nMonth",
                new String[]{String.valueOf(TransactionType.EXPENSE.nativeInt), String.valueOf(TransactionType.INCOME.nativeInt),
                        String.valueOf(startTime / 1000), String.valueOf(endTime / 1000)});

        Map<Month, MonthStat> map = new HashMap<>();
        while (cursor != null && cursor.moveToNext()) {
            MonthStat stat = new MonthStat();
            stat.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            stat.year = cursor.getInt(cursor.getColumnIndex("nYear"));
            stat.month = cursor.getInt(cursor.getColumnIndex("nMonth"));
            stat.numTransactions = cursor.getInt(cursor.getColumnIndex("numTransactions"));
            Month m = new Month(stat.year, stat.month);
            map.put(m, stat);
        }

        if (cursor != null) {
            cursor.close();
        }

        if (!fillBlank && map.isEmpty()) { //至少要有一条不为空才有意义
            return null;
        }

        ArrayList<MonthStat> result = new ArrayList<>();

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(endTime);
        Month endMonth = new Month(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)); //要结束的月份

        cal.setTimeInMillis(startTime);
        while (true) {
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            Month currentMonth = new Month(year, month);
            if (currentMonth.compareTo(endMonth) > 0) {
                break;
            }

            double amount = 0;
            int numTransactions = 0;
            MonthStat stat = map.get(currentMonth);
            if (stat != null) {
                amount = stat.amount;
                numTransactions = stat.numTransactions;
            }
            result.add(new MonthStat(year, month, amount, numTransactions));

            cal.add(Calendar.MONTH, 1);
        }
        return result;
    }


}
