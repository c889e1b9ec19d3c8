/*
 * Describes one period of time for filtering statistics, either a single period (week, month,
 * quarter, year), a recent run of periods, or no limit. Explicit start and end millis are
 * optional: while they are unset, getStartTime and getEndTime compute defaults from the current
 * account book and the current time on every call. getLabel, the span checks and the navigation
 * methods read the range only through those two getters, so defaults and explicit values behave
 * the same. Navigation returns new instances with explicit bounds, while JSON keeps only the type
 * and the selected flag.
 */
package bravevex.lonicera.datefilter.range;

import android.content.Context;

import java.io.Serializable;
import java.util.Calendar;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.CalendarDay;
import bravevex.lonicera.model.QuarterDate;
import bravevex.lonicera.model.SimpleDate;
import bravevex.lonicera.model.SimpleDate2;
import bravevex.lonicera.model.YearWeek;
import bravevex.lonicera.util.CommonUtils;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.MoneyFormatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择的日期范围
 */
public class DateFilter implements Serializable, Cloneable {

    /**
     * Selection flag. It is written by toJson, but equals and copyFrom ignore it.
     */
    public boolean selected;

    /**
     * Explicit start in epoch millis. The initial -1, or any value not above zero, counts as unset
     * and makes getStartTime compute a default.
     */
    private long startTime = -1;

    /**
     * Explicit end in epoch millis, using the same unset rule as startTime and read through
     * getEndTime.
     */
    private long endTime = -1;

    // 日期选择类型
    public final DateType type;

    public DateFilter(DateType type) {
        this.type = type;
    }

    /**
     * Used by the navigation methods, which always pass concrete bounds, so the returned filters
     * never fall back to defaults.
     */
    public DateFilter(DateType type, long startTime, long endTime) {
        this.type = type;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Restores only the type and the selected flag. The times stay at -1, so a restored filter
     * shows the default range for its type at the time it is read. A missing "type" raises
     * JSONException, and an unknown number raises IllegalArgumentException from fromValue.
     */
    public DateFilter(JSONObject json) throws JSONException {
        this.type = DateType.fromValue(json.getInt("type"));
        this.selected = json.optBoolean("selected");
    }

    /**
     * Single periods in the current year or week get the short localized name. Other cases and all
     * range types join two labels with " - ". A type the switch does not handle falls through to
     * the exception.
     */
    public String getLabel(Context context) {
        switch (type) {
            case ALL:
                return type.getName(context);
            case BY_MONTH: {
                CalendarDay start = new CalendarDay(getStartTime());
                if (start.isThisYear()) {
                    return MoneyFormatter.formatMonth(context, start.month);
                }
                return start.shortLabel();
            }
            case BY_YEAR:
                return MoneyFormatter.getYearName(context, getStartTime());
            case BY_WEEK: {
                YearWeek yearWeek = new YearWeek(getStartTime());
                if (yearWeek.isCurrent()) {
                    return MoneyFormatter.getWeekName(context, yearWeek.year, yearWeek.week);
                }
                return yearWeek.shortLabel();
            }
            case RANGE_MONTH: {
                CalendarDay start = new CalendarDay(getStartTime());
                // The end is built with start.day as its second argument. previousRangePeriod and
                // nextPeriod build the end the same way, so labels and navigation agree on where
                // the range ends.
                CalendarDay end = new CalendarDay(getEndTime(), start.day);
                return start.shortLabel() + " - " + end.shortLabel();
            }
            case RANGE_YEAR: {
                SimpleDate2 start = new SimpleDate2(getStartTime());
                SimpleDate2 end = new SimpleDate2(getEndTime(), start.month, start.day);
                return start.shortYear() + " - " + end.shortYear();
            }
            case RANGE_WEEK: {
                YearWeek start = new YearWeek(getStartTime());
                YearWeek end = new YearWeek(getEndTime(), start.firstDay);
                return start.shortLabel() + " - " + end.shortLabel();
            }
            case RANGE_DAY: {
                SimpleDate start = new SimpleDate(getStartTime());
                SimpleDate end = new SimpleDate(getEndTime());
                return start.getDisplayText() + " - " + end.getDisplayText();
            }
            case BY_QUARTER: {
                QuarterDate quarter = new QuarterDate(getStartTime());
                if (quarter.isThisYear()) {
                    return MoneyFormatter.formatQuarter(context, quarter.quarter);
                }
                return quarter.shortLabel();
            }
            case RANGE_QUARTER: {
                QuarterDate start = new QuarterDate(getStartTime());
                QuarterDate end = new QuarterDate(getEndTime());
                return start.shortLabel() + " - " + end.shortLabel();
            }
        }
        throw new IllegalArgumentException("unknown date type:" + type);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * 返回开始的日期
     *
     * @return
     */
    public long getStartTime() {
        // ALL ignores the stored field and always starts at epoch 0.
        if (type == DateType.ALL) {
            return 0;
        }
        // An explicit positive start wins over any default.
        if (startTime > 0) {
            return startTime;
        }

        // Defaults read the current account book and the clock on every call, so the same unset
        // filter moves forward as time passes.
        LoniceraApplication app = LoniceraApplication.getInstance();
        Calendar calendar = Calendar.getInstance();
        AccountBook accountBook = app.getCurrentAccountBook();

        switch (type) {
            case BY_QUARTER:
                return new QuarterDate().startTimeMillis();
            case BY_MONTH:
                return DateUtils.getDayStartMillis(accountBook.getMonthStart());
            case BY_YEAR:
                return DateUtils.getMillisOfMonthDay(accountBook.getYearStart(), accountBook.getMonthStart());
            case BY_WEEK:
                return DateUtils.getStartOfWeekDay(accountBook.getDefaultWeekStart(app));
            case RANGE_QUARTER:
                // Counting the current quarter, this covers four quarters. For example, a current
                // Q2 gives a start at Q3 of the previous year.
                return new QuarterDate().minusQuarters(3).startTimeMillis();
            case RANGE_MONTH:
                calendar.setTimeInMillis(DateUtils.getDayStartMillis(accountBook.getMonthStart()));
                // Moving back 11 months and counting the current account month gives 12 months.
                // For example, a June month start becomes the July of the previous year.
                calendar.add(Calendar.MONTH, -11);
                return calendar.getTimeInMillis();
            case RANGE_YEAR: {
                long defaultStartTime = DateUtils.getMillisOfMonthDay(accountBook.getYearStart(), accountBook.getMonthStart());
                // The earliest transaction lets the range reach back to the first recorded data.
                long earliestTime = TransactionDao.getEarliestTime(app.getDatabase());
                // With no data (zero or less), or data newer than the current account year, the
                // start falls back to the current account year start.
                if (earliestTime <= 0 || earliestTime > defaultStartTime) {
                    earliestTime = defaultStartTime;
                }
                // The chosen time is aligned to the account's year-start month and month-start day
                // through DateUtils.getMonthDayMillis.
                return DateUtils.getMonthDayMillis(earliestTime, accountBook.getYearStart(), accountBook.getMonthStart());
            }
            case RANGE_WEEK:
                calendar.setTimeInMillis(DateUtils.getStartOfWeekDay(accountBook.getDefaultWeekStart(app)));
                // Five weeks back plus the current week gives six weeks.
                calendar.add(Calendar.WEEK_OF_YEAR, -5);
                return calendar.getTimeInMillis();
            case RANGE_DAY:
                calendar.setTimeInMillis(DateUtils.getStartOfToday());
                // Counting today, 29 days back gives 30 days. For example, if today is the 30th of
                // a month, the range starts on the 1st.
                calendar.add(Calendar.DAY_OF_MONTH, -29);
                return calendar.getTimeInMillis();
        }
        throw new IllegalArgumentException("unknown date type:" + type);
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * 返回结束的日期
     *
     * @return
     */
    public long getEndTime() {
        if (type == DateType.ALL) {
            // Integer.MAX_VALUE seconds expressed in millis. The 1000L forces long arithmetic; int
            // multiplication would overflow.
            return Integer.MAX_VALUE * 1000L;
        }
        if (endTime > 0) {
            return endTime;
        }

        LoniceraApplication app = LoniceraApplication.getInstance();
        AccountBook accountBook = app.getCurrentAccountBook();

        // Each range type shares its default end with the matching single-period type, so a
        // default range ends with the current period.
        switch (type) {
            case BY_QUARTER:
            case RANGE_QUARTER:
                return new QuarterDate().endTimeMillis();
            case BY_MONTH:
            case RANGE_MONTH:
                return DateUtils.getDayEndMillis(accountBook.getMonthStart());
            case BY_YEAR:
            case RANGE_YEAR:
                // Both year types end where DateUtils.getPreviousMonthDayMillis puts it for the
                // account's year-start month and month-start day.
                return DateUtils.getPreviousMonthDayMillis(accountBook.getYearStart(), accountBook.getMonthStart());
            case BY_WEEK:
            case RANGE_WEEK:
                return DateUtils.getWeekDayEndMillis(accountBook.getDefaultWeekStart(app));
            case RANGE_DAY: {
                return DateUtils.getEndOfToday();
            }
        }
        throw new IllegalArgumentException("unknown date type:" + type);
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * 跨度是否超过12个月
     *
     * @return
     */
    public boolean isSpanOverTwelveMonths() {
        // Goes through the getters, so unset bounds use their defaults. A span of exactly 12
        // months returns false.
        CalendarDay start = new CalendarDay(getStartTime());
        CalendarDay end = new CalendarDay(getEndTime());
        return start.countMonthsTo(end) > 12;
    }

    /**
     * 跨度是否超过四个季度
     *
     * @return
     */
    public boolean isSpanOverFourQuarters() {
        QuarterDate start = new QuarterDate(getStartTime());
        QuarterDate end = new QuarterDate(getEndTime());
        // Strictly more than 4 quarters, counted by QuarterDate.countQuartersTo.
        return start.countQuartersTo(end) > 4;
    }

    /**
     * 跨度是否超过七天
     *
     * @return
     */
    public boolean isSpanOverSevenDays() {
        SimpleDate start = new SimpleDate(getStartTime());
        SimpleDate end = new SimpleDate(getEndTime());
        // Strictly more than 7, as counted by SimpleDate.daysBetween.
        return start.daysBetween(end) > 7;
    }


    /**
     * 跨度是否超过一个月的天数
     *
     * @return
     */
    public boolean isSpanOverMonthDays() {
        long startTime = getStartTime();
        SimpleDate start = new SimpleDate(startTime);
        SimpleDate end = new SimpleDate(getEndTime());
        // The limit depends on the month of the start. A start in a 30-day month needs more than
        // 30 days to return true.
        int maxDaysOfOneMonth = DateUtils.getMaxDayOfMonth(startTime);
        return start.daysBetween(end) > maxDaysOfOneMonth;
    }

    /**
     * 上一年同期的数据
     *
     * @return
     */
    public DateFilter previousPeriod() {
        // Handles only BY_QUARTER and BY_MONTH. It returns the same period one year earlier with
        // explicit bounds, and null for every other type.
        switch (type) {
            case BY_QUARTER: {
                QuarterDate startQuarter = new QuarterDate(getStartTime());
                startQuarter = startQuarter.previousYear();
                return new DateFilter(type, startQuarter.startTimeMillis(), startQuarter.endTimeMillis());
            }
            case BY_MONTH: {
                CalendarDay startDay = new CalendarDay(getStartTime());
                startDay = startDay.previousYear();
                return new DateFilter(type, startDay.startTimeMillis(), startDay.endTimeMillis());
            }
        }
        return null;
    }

    /**
     * 下一周期的数据
     *
     * @return
     */
    public DateFilter previousRangePeriod() {
        // The code moves forward in time. Single-period types step one unit ahead. Range types
        // start just after the current end, and the new end is the current end moved on by the
        // span counted between start and end. ALL has no neighbour and returns null.
        switch (type) {
            case BY_QUARTER: {
                QuarterDate startQuarter = new QuarterDate(getStartTime());
                startQuarter = startQuarter.nextQuarter();
                return new DateFilter(type, startQuarter.startTimeMillis(), startQuarter.endTimeMillis());
            }
            case BY_MONTH: {
                CalendarDay startDay = new CalendarDay(getStartTime());
                startDay = startDay.nextMonth();
                return new DateFilter(type, startDay.startTimeMillis(), startDay.endTimeMillis());
            }
            case BY_YEAR: {
                SimpleDate2 date = new SimpleDate2(getStartTime());
                date = date.nextYear();
                return new DateFilter(type, date.startMillis(), date.endMillis());
            }
            case BY_WEEK: {
                YearWeek yearWeek = new YearWeek(getStartTime());
                yearWeek = yearWeek.nextWeek();
                return new DateFilter(type, yearWeek.startMillis(), yearWeek.endMillis());
            }
            case RANGE_QUARTER: {
                QuarterDate startQuarter = new QuarterDate(getStartTime());
                QuarterDate endQuarter = new QuarterDate(getEndTime());
                int diffQuarters = startQuarter.countQuartersTo(endQuarter);
                // The new window begins one quarter after the current end. The new end is the
                // current end plus the quarter count between start and end.
                QuarterDate nextStartQuarter = endQuarter.nextQuarter();
                QuarterDate nextEndQuarter = endQuarter.plusQuarters(diffQuarters);
                return new DateFilter(type, nextStartQuarter.startTimeMillis(), nextEndQuarter.endTimeMillis());
            }
            case RANGE_MONTH: {
                CalendarDay start = new CalendarDay(getStartTime());
                CalendarDay end = new CalendarDay(getEndTime(), start.day);
                int diffMonths = start.countMonthsTo(end);
                // Same pattern by month: the new start is the month after end, and the new end is
                // end plus the counted months.
                CalendarDay nextStart = end.nextMonth();
                CalendarDay nextEnd = end.plusMonths(diffMonths);
                return new DateFilter(type, nextStart.startTimeMillis(), nextEnd.endTimeMillis());
            }
            case RANGE_YEAR: {
                SimpleDate2 start = new SimpleDate2(getStartTime());
                SimpleDate2 end = new SimpleDate2(getEndTime(), start.month, start.day);
                int diffYears = start.yearCountTo(end);
                SimpleDate2 nextStart = end.nextYear();
                SimpleDate2 nextEnd = end.plusYears(diffYears);
                return new DateFilter(type, nextStart.startMillis(), nextEnd.endMillis());
            }
            case RANGE_WEEK: {
                YearWeek start = new YearWeek(getStartTime());
                YearWeek end = new YearWeek(getEndTime(), start.firstDay);
                // The count from daysUntil is passed to weeksAhead to place the new end, and the
                // new start is the week after the current end.
                int diffDays = start.daysUntil(end);
                YearWeek nextStart = end.nextWeek();
                YearWeek nextEnd = end.weeksAhead(diffDays);
                return new DateFilter(type, nextStart.startMillis(), nextEnd.endMillis());
            }
            case RANGE_DAY: {
                SimpleDate start = new SimpleDate(getStartTime());
                SimpleDate end = new SimpleDate(getEndTime());
                int diffDays = start.daysBetween(end);
                // The new start is the day after the current end, and the new end is end plus the
                // daysBetween count.
                SimpleDate nextStart = end.nextDay();
                SimpleDate nextEnd = end.plusDays(diffDays);
                return new DateFilter(type, nextStart.getStartMillis(), nextEnd.getEndMillis());
            }
            case ALL:
                return null;
        }
        throw new IllegalArgumentException("unknown date type:" + type);
    }

    /**
     * 上一个周期的数据
     *
     * @return
     */
    public DateFilter nextPeriod() {
        // The code moves backward in time, mirroring previousRangePeriod. Single-period types step
        // one unit back. Range types end just before the current start, and the new start is the
        // current start moved back by the counted span.
        switch (type) {
            case BY_QUARTER: {
                QuarterDate startQuarter = new QuarterDate(getStartTime());
                startQuarter = startQuarter.previousQuarter();
                return new DateFilter(type, startQuarter.startTimeMillis(), startQuarter.endTimeMillis());
            }
            case BY_MONTH: {
                CalendarDay startDay = new CalendarDay(getStartTime());
                startDay = startDay.previousMonth();
                return new DateFilter(type, startDay.startTimeMillis(), startDay.endTimeMillis());
            }
            case BY_YEAR: {
                SimpleDate2 date = new SimpleDate2(getStartTime());
                date = date.previousYear();
                return new DateFilter(type, date.startMillis(), date.endMillis());
            }
            case BY_WEEK: {
                YearWeek yearWeek = new YearWeek(getStartTime());
                yearWeek = yearWeek.previousWeek();
                return new DateFilter(type, yearWeek.startMillis(), yearWeek.endMillis());
            }
            case RANGE_QUARTER: {
                QuarterDate startQuarter = new QuarterDate(getStartTime());
                QuarterDate endQuarter = new QuarterDate(getEndTime());
                int diffQuarters = startQuarter.countQuartersTo(endQuarter);
                // The new start is the current start minus the counted quarters, and the new end
                // is the quarter just before the current start.
                QuarterDate nextStartQuarter = startQuarter.minusQuarters(diffQuarters);
                QuarterDate nextEndQuarter = startQuarter.previousQuarter();
                return new DateFilter(type, nextStartQuarter.startTimeMillis(), nextEndQuarter.endTimeMillis());
            }
            case RANGE_MONTH: {
                CalendarDay start = new CalendarDay(getStartTime());
                CalendarDay end = new CalendarDay(getEndTime(), start.day);
                int diffMonths = start.countMonthsTo(end);
                // The new start is the current start minus the counted months, and the new end is
                // the month before the current start.
                CalendarDay nextStart = start.minusMonths(diffMonths);
                CalendarDay nextEnd = start.previousMonth();
                return new DateFilter(type, nextStart.startTimeMillis(), nextEnd.endTimeMillis());
            }
            case RANGE_YEAR: {
                SimpleDate2 start = new SimpleDate2(getStartTime());
                SimpleDate2 end = new SimpleDate2(getEndTime(), start.month, start.day);
                int diffYears = start.yearCountTo(end);
                // The new start is the current start minus the counted years, and the new end is
                // the year before the current start.
                SimpleDate2 nextStart = start.minusYears(diffYears);
                SimpleDate2 nextEnd = start.previousYear();
                return new DateFilter(type, nextStart.startMillis(), nextEnd.endMillis());
            }
            case RANGE_WEEK: {
                YearWeek start = new YearWeek(getStartTime());
                YearWeek end = new YearWeek(getEndTime(), start.firstDay);
                int diffDays = start.daysUntil(end);
                // The new start is the current start moved back by weeksAgo of the daysUntil
                // count. The new end is the week before the current start.
                YearWeek nextStart = start.weeksAgo(diffDays);
                YearWeek nextEnd = start.previousWeek();
                return new DateFilter(type, nextStart.startMillis(), nextEnd.endMillis());
            }
            case RANGE_DAY: {
                SimpleDate start = new SimpleDate(getStartTime());
                SimpleDate end = new SimpleDate(getEndTime());
                int diffDays = start.daysBetween(end);
                // The new start is the current start minus daysBetween, and the new end is the day
                // before the current start.
                SimpleDate nextStart = start.minusDays(diffDays);
                SimpleDate nextEnd = start.previousDay();
                return new DateFilter(type, nextStart.getStartMillis(), nextEnd.getEndMillis());
            }
            case ALL:
                return null;
        }
        throw new IllegalArgumentException("unknown date type:" + type);
    }

    /**
     * True for every type except ALL. It gives the same result as isNotAllType.
     */
    public boolean isRestricted() {
        return type != DateType.ALL;
    }

    public boolean isNotAllType() {
        return type != DateType.ALL;
    }

    /**
     * Equality uses only the type. Two filters of one type with different bounds or selection are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final DateFilter dateFilter = (DateFilter) o;
        return type == dateFilter.type;
    }

    @Override
    public int hashCode() {
        // Hashes only the type, which keeps hashCode consistent with equals.
        return CommonUtils.hash(type);
    }

    /**
     * Copies the raw fields, including -1, so an unset source leaves this filter on defaults. The
     * selected flag is not copied, and a different type throws.
     */
    public void copyFrom(DateFilter dateFilter) {
        if (this.type != dateFilter.type) {
            throw new IllegalArgumentException("Type is not same.");
        }
        this.startTime = dateFilter.startTime;
        this.endTime = dateFilter.endTime;
    }

    /**
     * 转换为json格式
     *
     * @return
     * @throws JSONException
     */
    public JSONObject toJson() throws JSONException {
        // Only the numeric type value and selected are stored. Explicit bounds are lost, as the
        // JSON constructor shows.
        JSONObject json = new JSONObject();
        json.put("type", type.value);
        json.put("selected", selected);
        return json;
    }

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * A field-by-field clone. All fields are primitives or the enum, so the copy shares no mutable
     * state with the original.
     */
    public DateFilter copy() {
        try {
            return (DateFilter) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        // Prints the raw fields, so unset bounds show as -1. The name lookup needs the application
        // instance.
        return "(" + type.getName(LoniceraApplication.getInstance()) + ":" + startTime + "-" + endTime + "," + selected + ")";
    }

    /**
     * 日期选择类型
     */
    public enum DateType {
        /**
         * 不限日期
         */
        ALL(0),
        /**
         * 按月选择
         */
        BY_MONTH(1),
        /**
         * 按年选择
         */
        BY_YEAR(2),
        /**
         * 按周选择
         */
        BY_WEEK(3),
        /**
         * 最近12个月
         */
        RANGE_MONTH(4),
        /**
         * 按年范围选择
         */
        RANGE_YEAR(5),
        /**
         * 最近6周
         */
        RANGE_WEEK(6),
        /**
         * 最近30天
         */
        RANGE_DAY(7),
        /**
         * 按季度选择
         */
        BY_QUARTER(8),
        /**
         * 最近四个季度
         */
        RANGE_QUARTER(9);

        /**
         * Persisted in JSON and used as an index into the names array, so these numbers must stay
         * stable.
         */
        public final int value;

        DateType(int value) {
            this.value = value;
        }

        /**
         * The mapping is explicit rather than by ordinal, so declaration order can change without
         * affecting saved data. An unknown value throws.
         */
        public static DateType fromValue(int value) {
            switch (value) {
                case 0:
                    return ALL;
                case 1:
                    return BY_MONTH;
                case 2:
                    return BY_YEAR;
                case 3:
                    return BY_WEEK;
                case 4:
                    return RANGE_MONTH;
                case 5:
                    return RANGE_YEAR;
                case 6:
                    return RANGE_WEEK;
                case 7:
                    return RANGE_DAY;
                case 8:
                    return BY_QUARTER;
                case 9:
                    return RANGE_QUARTER;

            }
            throw new IllegalArgumentException("unknown value:" + value);
        }

        public String getName(Context context) {
            // Indexes the localized string array by value, so the array must list names in value
            // order 0 through 9.
            return context.getResources().getStringArray(R.array.stat_transaction_date_type_names)[value];
        }

    }

}
