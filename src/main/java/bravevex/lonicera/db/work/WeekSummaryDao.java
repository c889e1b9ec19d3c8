/*
 * Builds spending summaries for a time window from the UserTransaction table of a work database.
 * Each method runs one grouped SQL query that keeps only expense rows with datePosted between the
 * window bounds. Callers pass the bounds in milliseconds, and every query divides them by 1000
 * because datePosted is compared in seconds. Per-day results are padded with empty days,
 * per-category results are folded onto parent categories and can be capped with an 'other' entry,
 * and per-project results are limited in SQL. Each method closes its cursor after reading and
 * returns null when the query finds no rows, except day stats requested with empty days.
 */
package bravevex.lonicera.db.work;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.bean.CategoryStat;
import bravevex.lonicera.model.SimpleDate;
import bravevex.lonicera.data.bean.DayStat;
import bravevex.lonicera.bean.ProjectStat;
import bravevex.lonicera.bean.TransactionType;

public class WeekSummaryDao {

    /**
     * Returns one DayStat for each calendar day from the day of startTime to the day of endTime,
     * both inclusive. containsEmpty does not turn the padding off; it only decides whether a
     * window with no expenses yields null or a list of empty days.
     */
    public static List<DayStat> getDaySpendingStats(SQLiteDatabase database, long startTime, long endTime, boolean containsEmpty) {
        // Both bounds are inclusive and converted from milliseconds to seconds. Grouping on the
        // stored nYear, nMonth and nDay columns gives one row per posted day, with its transaction
        // count and summed nBaseAmount.
        Cursor cursor = database.rawQuery("select count(*) as numTransactions,sum(nBaseAmount) as amount,nYear,nMonth,nDay from UserTransaction "
                        + "where type=? "
                        + "and datePosted>=? "
                        + "and datePosted<=?"
                        + "group by nYear,nMonth,nDay",
                new String[]{String.valueOf(TransactionType.EXPENSE.nativeInt), String.valueOf(startTime / 1000), String.valueOf(endTime / 1000)});

        // Keyed by SimpleDate so the padding loop below can look up each day, which relies on
        // SimpleDate's equals and hashCode.
        Map<SimpleDate, DayStat> dayStatMap = new HashMap<>();
        while (cursor != null && cursor.moveToNext()) {
            DayStat stat = new DayStat();
            stat.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            stat.year = cursor.getInt(cursor.getColumnIndex("nYear"));
            stat.month = cursor.getInt(cursor.getColumnIndex("nMonth"));
            stat.day = cursor.getInt(cursor.getColumnIndex("nDay"));
            stat.numTransactions = cursor.getInt(cursor.getColumnIndex("numTransactions"));

            SimpleDate day = new SimpleDate(stat.year, stat.month, stat.day);
            dayStatMap.put(day, stat);
        }
        if (cursor != null) {
            cursor.close();
        }

        // When no row matched, false yields null, while true goes on to return a list made only of
        // empty days.
        if (!containsEmpty && dayStatMap.isEmpty()) {
            return null;
        }

        List<DayStat> result = new ArrayList<>();
        // Calendar uses the default time zone and zero-based months, so a queried day is only
        // found in the map when nYear, nMonth and nDay follow the same convention.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(endTime);
        SimpleDate endDay = new SimpleDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        calendar.setTimeInMillis(startTime);
        // The loop steps by whole days and compares dates rather than millis, so the end day is
        // kept even when startTime's time of day is later than endTime's. For example, a start of
        // Monday 10:00 and an end of Sunday 08:00 give seven entries. A start day after the end
        // day gives an empty list.
        while (true) {
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            SimpleDate date = new SimpleDate(year, month, day);
            if (date.compareTo(endDay) > 0) {
                break;
            }

            DayStat stat = dayStatMap.get(date);
            // A day without expenses gets a DayStat that holds only its date, so amount and
            // numTransactions keep DayStat's defaults.
            if (stat == null) {
                stat = new DayStat();
                stat.year = year;
                stat.month = month;
                stat.day = day;
            }
            result.add(stat);

            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        return result;
    }

    /**
     * Groups expenses by category and folds child categories onto their parent, then sorts the
     * list. When mergeThreshold is positive, it also drops non-negative totals and combines every
     * entry past the first mergeThreshold - 1 into a single 'other' entry.
     */
    public static ArrayList<CategoryStat> getCategorySpendingStats(SQLiteDatabase database, long startTime, long endTime, int mergeThreshold) {
        // nYear and nMonth are not in the group by, so SQLite takes their values from one row of
        // each category group.
        Cursor cursor = database.rawQuery("select count(*) as numTransactions,sum(nBaseAmount) as amount,nYear,nMonth,categoryId,nParentCategoryId,nParentCategoryName,nCategoryName "
                        + "from UserTransaction "
                        + "where  type=? "
                        + "and datePosted>=? "
                        + "and datePosted<=? "
                        + " group by categoryId",
                new String[]{String.valueOf(TransactionType.EXPENSE.nativeInt), String.valueOf((int) (startTime / 1000)), String.valueOf((int) (endTime / 1000))});

        ArrayList<CategoryStat> result = new ArrayList<>();
        // Maps a top-level category id to the CategoryStat already added to result for it. Later
        // child rows of the same parent then add into that same object instead of creating a
        // second entry.
        LongSparseArray<CategoryStat> mergeStatMap = new LongSparseArray<>(mergeThreshold);
        while (cursor != null && cursor.moveToNext()) {
            long categoryId = cursor.getLong(cursor.getColumnIndex("categoryId"));
            String categoryName = cursor.getString(cursor.getColumnIndex("nCategoryName"));

            long parentCategoryId = cursor.getLong(cursor.getColumnIndex("nParentCategoryId"));
            String parentCategoryName = cursor.getString(cursor.getColumnIndex("nParentCategoryName"));

            CategoryStat stat = new CategoryStat();
            // A positive parent id marks a child category, whose totals are reported under the
            // parent's id and name. For example, rows for two children of parent 7 end up as one
            // entry for 7.
            if (parentCategoryId > 0) {
                stat.categoryId = parentCategoryId;
                stat.categoryName = parentCategoryName;
            } else {
                stat.categoryId = categoryId;
                stat.categoryName = categoryName;
            }

            stat.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            stat.year = cursor.getInt(cursor.getColumnIndex("nYear"));
            stat.month = cursor.getInt(cursor.getColumnIndex("nMonth"));
            stat.numTransactions = cursor.getInt(cursor.getColumnIndex("numTransactions"));

            CategoryStat mergeStat = mergeStatMap.get(stat.categoryId, null);
            if (mergeStat != null) {
                mergeStat.amount += stat.amount;
                mergeStat.numTransactions += stat.numTransactions;
                continue;
            }

            result.add(stat);
            mergeStatMap.put(stat.categoryId, stat);
        }
        if (cursor != null) {
            cursor.close();
        }

        // Only an empty query returns null; the filtering below can still leave an empty list.
        if (result.isEmpty()) {
            return null;
        }
        //排序
        Collections.sort(result);

        //如果mergeThreshold<=0，则不合并其他的
        if (mergeThreshold > 0) {
            // Sorting follows CategoryStat's compareTo, and the index test counts only entries
            // still in the list because each removal steps i back. For example, with
            // mergeThreshold 3 and negative totals A, B, C, D, E in sorted order, A and B stay, C
            // becomes the other entry, and D and E are added into C and removed, giving A, B, C.
            CategoryStat other = null;
            for (int i = 0; i < result.size(); i++) {
                //不关注收入
                CategoryStat stat = result.get(i);
                // A total of zero or more is removed wherever it sits, before the position test,
                // so it never uses up one of the kept places.
                if (stat.amount >= 0) {
                    result.remove(i);
                    i--;
                    continue;
                }
                if (i < mergeThreshold - 1) {
                    continue;
                }

                // The first entry past the kept ones is reused as the other entry, starting from
                // its own amount and id. It is flagged even when nothing follows it.
                if (other == null) {
                    other = stat;
                    other.isOther = true;
                    other.categoryIds = new ArrayList<>();
                    other.categoryIds.add(stat.categoryId);
                    continue;
                }

                other.amount += stat.amount;
                other.numTransactions += stat.numTransactions;
                other.categoryIds.add(stat.categoryId);
                result.remove(i);
                i--;
            }
        }

        return result;
    }

    /**
     * Sums expenses per project within the window. Ordering by amount ascending, with the limit
     * applied in SQL, returns at most limit rows, lowest sums first.
     */
    public static List<ProjectStat> getProjectSpendingStats(SQLiteDatabase database, long startTime, long endTime, int limit) {
        Cursor cursor = database.rawQuery("select sum(nBaseAmount) as amount,projectId,nProjectName "
                        + "from UserTransaction "
                        + "where type=? "
                        + "and datePosted>=? "
                        + "and datePosted<=? "
                        + " group by projectId "
                        + "order by amount asc "
                        + "limit ?"
                , new String[]{String.valueOf(TransactionType.EXPENSE.nativeInt), String.valueOf((int) (startTime / 1000)), String.valueOf((int) (endTime / 1000)), String.valueOf(limit)});

        List<ProjectStat> result = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            ProjectStat stat = new ProjectStat();
            stat.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            stat.projectId = cursor.getLong(cursor.getColumnIndex("projectId"));
            stat.projectName = cursor.getString(cursor.getColumnIndex("nProjectName"));
            // Each stat records the window in milliseconds as passed in, not the seconds used in
            // the query.
            stat.startTime = startTime;
            stat.endTime = endTime;

            result.add(stat);
        }
        if (cursor != null) {
            cursor.close();
        }

        if (result.isEmpty()) {
            return null;
        }

        return result;
    }


}
