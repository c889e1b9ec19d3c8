/*
 * Reads saving records from the Saving table, either as per-day stamps or as per-month totals.
 * Single-record lookups share readFirstSaving, which moves to the first row, maps it through
 * readSaving and closes the cursor. listSavings fills a gap-free run of days from a day-keyed map.
 * listMonthlySavings steps a Calendar one month at a time and runs one aggregate query per month
 * through readMonthlySummary. Range bounds come from DateUtils and are compared against
 * savingTime.
 */
package bravevex.lonicera.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.model.AmountRecord;
import bravevex.lonicera.model.CalendarDay;
import bravevex.lonicera.model.DateStamp;
import bravevex.lonicera.model.SimpleDate;
import bravevex.lonicera.util.DateUtils;

public class SavingDao {

    /**
     * The range runs from DateUtils.getFutureMonthOfYearMillis to
     * DateUtils.getPreviousMonthDayMillisFrom for the same year, month and day. begin is inclusive
     * and end is exclusive, and if begin is not before end the list is empty.
     */
    public static List<AmountRecord> listMonthlySavings(SQLiteDatabase database, int year, int month, int day) {
        long begin = DateUtils.getFutureMonthOfYearMillis(year, month, day);
        long end = DateUtils.getPreviousMonthDayMillisFrom(year, month, day);

        List<AmountRecord> result = new ArrayList<>();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(begin);
        while (c.getTimeInMillis() < end) {
            CalendarDay calendarMonth = new CalendarDay(c.getTimeInMillis());
            // Each month's summary reuses the caller's day. The month bounds passed to DateUtils
            // move with the Calendar's year and month while day stays fixed.
            AmountRecord savingRecord = readMonthlySummary(database, calendarMonth.year, calendarMonth.month, day);
            result.add(savingRecord);
            c.add(Calendar.MONTH, 1);
        }

        return result;
    }


    /**
     * No order by is given, so the row returned is whichever one SQLite yields first. The result
     * is null when the table is empty.
     */
    public static DateStamp findFirstSaving(SQLiteDatabase database) {
        Cursor cursor = database.rawQuery("select * from Saving limit 1", null);
        return readFirstSaving(cursor);
    }

    public static List<DateStamp> listSavings(SQLiteDatabase database, int year, int month, int day) {
        long begin = DateUtils.getDayOfMonthStartMillis(year, month, day);
        long end = DateUtils.getDayOfMonthEndMillis(year, month, day);
        Cursor cursor = database.rawQuery("select * from Saving where savingTime>=? and savingTime<=?",
                new String[]{String.valueOf(begin), String.valueOf(end)});
        // Rows are keyed by their stored year, month and day. Two rows on the same day leave only
        // the later one in the map.
        Map<SimpleDate, DateStamp> dateStampMap = new HashMap<>();
        while (cursor != null && cursor.moveToNext()) {
            DateStamp dateStamp = readSaving(cursor);
            dateStampMap.put(new SimpleDate(dateStamp.year, dateStamp.month, dateStamp.day), dateStamp);
        }
        if (cursor != null) {
            cursor.close();
        }

        List<DateStamp> result = new ArrayList<>();
        Calendar c = Calendar.getInstance();
        // Calendar.set changes only the date fields and keeps the current time of day. The loop
        // stops once that instant passes end, and every day without a row gets an empty DateStamp
        // holding just its date.
        c.set(year, month, day);
        while (c.getTimeInMillis() <= end) {
            SimpleDate simpleDate = new SimpleDate(c.getTimeInMillis());
            DateStamp dateStamp = dateStampMap.get(simpleDate);
            if (dateStamp == null) {
                dateStamp = new DateStamp(simpleDate.year, simpleDate.month, simpleDate.day);
            }
            result.add(dateStamp);
            c.add(Calendar.DATE, 1);
        }

        return result;
    }

    /**
     * Matches the stored year, month and day columns rather than savingTime. With several matches,
     * only the first row is read.
     */
    public static DateStamp findSaving(SQLiteDatabase database, int year, int month, int day) {
        Cursor cursor = database.query("Saving", null,
                "year=? and month=? and day=?",
                new String[]{String.valueOf(year), String.valueOf(month), String.valueOf(day)}, null, null, null);
        return readFirstSaving(cursor);
    }


    private static AmountRecord readMonthlySummary(SQLiteDatabase database, int year, int month, int day) {
        long begin = DateUtils.getDayOfMonthStartMillis(year, month, day);
        long end = DateUtils.getDayOfMonthEndMillis(year, month, day);
        Cursor cursor = database.rawQuery("select count(*) as count,sum(savingAmount) as savingAmount from Saving where savingTime>=? and savingTime<=?",
                new String[]{String.valueOf(begin), String.valueOf(end)});
        AmountRecord savingRecord = new AmountRecord();
        savingRecord.year = year;
        savingRecord.month = month;
        // noData is set when the aggregate counts zero rows or when no row comes back. This lets
        // callers tell an empty month from one whose savings sum to 0.
        if (cursor != null && cursor.moveToNext()) {
            savingRecord.amount = cursor.getDouble(cursor.getColumnIndex("savingAmount"));
            savingRecord.noData = cursor.getInt(cursor.getColumnIndex("count")) <= 0;
        } else {
            savingRecord.amount = 0;
            savingRecord.noData = true;
        }
        if (cursor != null) {
            cursor.close();
        }

        return savingRecord;
    }

    /**
     * A null cursor gives null. The cursor is closed on both the empty path and the found path.
     */
    private static DateStamp readFirstSaving(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }

        DateStamp dateStamp = readSaving(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return dateStamp;
    }

    private static DateStamp readSaving(Cursor cursor) {
        DateStamp dateStamp = new DateStamp();
        dateStamp.id = cursor.getLong(cursor.getColumnIndex("id"));
        dateStamp.year = cursor.getInt(cursor.getColumnIndex("year"));
        dateStamp.month = cursor.getInt(cursor.getColumnIndex("month"));
        dateStamp.day = cursor.getInt(cursor.getColumnIndex("day"));
        dateStamp.budgetAmount = cursor.getDouble(cursor.getColumnIndex("budgetAmount"));
        dateStamp.usedAmount = cursor.getDouble(cursor.getColumnIndex("usedAmount"));
        // The savingAmount column is read into balance.
        dateStamp.balance = cursor.getDouble(cursor.getColumnIndex("savingAmount"));
        dateStamp.savingTime = cursor.getLong(cursor.getColumnIndex("savingTime"));
        return dateStamp;
    }
}
