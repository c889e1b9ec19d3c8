/*
 * Builds a day-by-day list of expense totals between two millisecond timestamps. One grouped SQL
 * query sums nBaseAmount and counts expense rows for each stored nYear/nMonth/nDay, and the rows
 * are indexed by SimpleDate. A Calendar walk from start to end then emits one DayStat per calendar
 * day, reusing the queried entry or creating a blank one for days without expenses.
 */
package bravevex.lonicera.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.model.DayStat;
import bravevex.lonicera.model.SimpleDate;
import bravevex.lonicera.model.TransactionType;

public class DailyExpenseDao {

    /**
     * start and end are milliseconds and are divided by 1000 before binding, so 1700000000999
     * becomes 1700000000. Both bounds are inclusive.
     */
    public static List<DayStat> listDailyExpenses(SQLiteDatabase database, long start, long end, boolean showEmpty) {
        // datePosted is stored in seconds
        Cursor cursor = database.rawQuery("select count(*) as numTransactions,sum(nBaseAmount) as amount,nYear,nMonth,nDay from " +
                        "UserTransaction where type=? and datePosted>=? and datePosted<=?" +
                        "group by nYear,nMonth,nDay",
                new String[]{String.valueOf(TransactionType.EXPENSE.code),
                        String.valueOf(start / 1000), String.valueOf(end / 1000)});
        Map<SimpleDate, DayStat> dailyExpenseMap = new HashMap<>();
        while (cursor != null && cursor.moveToNext()) {
            DayStat dailyExpense = new DayStat();
            dailyExpense.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            dailyExpense.year = cursor.getInt(cursor.getColumnIndex("nYear"));
            dailyExpense.month = cursor.getInt(cursor.getColumnIndex("nMonth"));
            dailyExpense.day = cursor.getInt(cursor.getColumnIndex("nDay"));
            dailyExpense.count = cursor.getInt(cursor.getColumnIndex("numTransactions"));
            // These keys come from the stored nYear/nMonth/nDay values, but the lookups below
            // build keys from Calendar fields. A lookup only hits when both use the same
            // numbering, including Calendar's zero-based month.
            dailyExpenseMap.put(new SimpleDate(dailyExpense.year, dailyExpense.month, dailyExpense.day), dailyExpense);
        }
        if (cursor != null) {
            cursor.close();
        }

        // null is returned only when showEmpty is false and no day had an expense. Once any day
        // has data, the blank days are still filled in.
        if (!showEmpty && dailyExpenseMap.isEmpty()) {
            return null;
        }

        List<DayStat> dailyExpenses = new ArrayList<>();

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(end);
        SimpleDate endDate = new SimpleDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));

        // Example: a start on 30 March and an end on 2 April yield four entries: 30 and 31 March,
        // then 1 and 2 April. A start after end yields an empty list. The loop compares dates
        // only, so the time of day in end does not cut off its last day.
        c.setTimeInMillis(start);
        while (true) {
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DATE);
            SimpleDate curDate= new SimpleDate(year, month, day);
            if (curDate.compareDate(endDate) > 0) {
                break;
            }

            DayStat dailyExpense = dailyExpenseMap.get(curDate);
            if (dailyExpense == null) {
                dailyExpense = new DayStat();
                dailyExpense.year = year;
                dailyExpense.month = month;
                dailyExpense.day = day;
            }
            dailyExpenses.add(dailyExpense);
            c.add(Calendar.DATE, 1);
        }

        return dailyExpenses;
    }
}
