/*
 * Lists the preset date filters and turns each into start and end millisecond bounds for queries.
 * Both bound methods read the current account book's year, month and week start settings from the
 * application singleton, with fixed defaults when either is missing. The calendar arithmetic is
 * left to DateUtils. getLabel and createIntent both use value directly, as an index into a string
 * array and as the "dateRange" extra sent to the transactions screen.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.transactions.TransactionsActivity;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.util.DateUtils;

/**
 * 日期区间
 *
 */
public enum DateRange {
    /**
     * Codes run 0 to 6 in declaration order and also index R.array.date_ranges, so the constants
     * and the array must stay aligned.
     */
    ALL(0), TODAY(1), THIS_WEEK(2), THIS_MONTH(3), THIS_YEAR(4), RECENT_7_DAYS(5), RECENT_30_DAYS(6);

    public final int value;

    DateRange(int value) {
        this.value = value;
    }

    public static DateRange fromValue(int value) {
        switch (value) {
            case 0:
                return DateRange.ALL;
            case 1:
                return DateRange.TODAY;
            case 2:
                return DateRange.THIS_WEEK;
            case 3:
                return DateRange.THIS_MONTH;
            case 4:
                return DateRange.THIS_YEAR;
            case 5:
                return DateRange.RECENT_7_DAYS;
            case 6:
                return DateRange.RECENT_30_DAYS;
            default:
                throw new IllegalArgumentException("unknown value:" + value);
        }
    }

    /**
     * Collects every constant in declaration order as a Serializable list.
     */
    public static List<Serializable> toList() {
        List<Serializable> result = new ArrayList<>();
        DateRange[] values = DateRange.values();
        for (int i = 0; i < values.length; i++) {
            result.add(values[i]);
        }
        return result;
    }

    public long getStartTime() {
        Calendar now = Calendar.getInstance();
        LoniceraApplication app = LoniceraApplication.getInstance();
        AccountBook accountBook = null;
        // Defaults used when there is no application instance or no current account book: year
        // start 0, month start 1, week start Monday.
        int yearStart = 0, monthStart = 1, weekStart = Calendar.MONDAY;
        if (app != null && (accountBook = app.getCurrentAccountBook()) != null) {
            yearStart = accountBook.getYearStart();
            monthStart = accountBook.getMonthStart();
            weekStart = accountBook.getDefaultWeekStart(app);
        }

        switch (this) {
            case ALL:
                // ALL returns -1 here and in getEndTime, marking both ends as open.
                return -1;
            case TODAY:
                return DateUtils.getStartOfToday();
            case THIS_WEEK:
                return DateUtils.getStartOfWeekDay(weekStart);
            case THIS_MONTH:
                return DateUtils.getDayStartMillis(monthStart);
            case THIS_YEAR:
                return DateUtils.getMillisOfMonthDay(yearStart, monthStart);
            case RECENT_7_DAYS: {
                // Goes back whole days and snaps to midnight. On the 15th, RECENT_7_DAYS starts at
                // 0:00 on the 8th.
                now.add(Calendar.DATE, -7);
                DateUtils.setToStartOfDay(now);
                return now.getTimeInMillis();
            }
            case RECENT_30_DAYS: {
                now.add(Calendar.DATE, -30);
                DateUtils.setToStartOfDay(now);
                return now.getTimeInMillis();
            }
            default:
                throw new IllegalArgumentException(("unknown value:" + value));
        }
    }

    public long getEndTime() {
        LoniceraApplication app = LoniceraApplication.getInstance();
        AccountBook accountBook = null;
        int yearStart = 0, monthStart = 1, weekStart = Calendar.MONDAY;
        if (app != null && (accountBook = app.getCurrentAccountBook()) != null) {
            yearStart = accountBook.getYearStart();
            monthStart = accountBook.getMonthStart();
            weekStart = accountBook.getDefaultWeekStart(app);
        }

        switch (this) {
            case ALL:
                return -1;
            case TODAY:
                return DateUtils.getEndOfToday();
            case THIS_WEEK:
                return DateUtils.getWeekDayEndMillis(weekStart);
            case THIS_MONTH:
                return DateUtils.getDayEndMillis(monthStart);
            case THIS_YEAR:
                return DateUtils.getPreviousMonthDayMillis(yearStart, monthStart);
            case RECENT_7_DAYS:
            case RECENT_30_DAYS:
                // The end is one millisecond before today's midnight, so today is left out. With
                // the start on the 8th, the range covers the 8th through the 14th, seven full
                // days.
                return DateUtils.getStartOfToday() - 1;
            default:
                throw new IllegalArgumentException(("unknown value:" + value));
        }
    }

    public String getLabel(Context context) {
        String[] labels = context.getResources().getStringArray(R.array.date_ranges);
        // Uses value as the array index, e.g. THIS_MONTH reads entry 3.
        return labels[value];
    }

    public Intent createIntent(Context context) {
        Intent intent = new Intent(context, TransactionsActivity.class);
        // Sends the int code, not the enum, under the key "dateRange".
        intent.putExtra("dateRange", value);
        return intent;
    }
}
