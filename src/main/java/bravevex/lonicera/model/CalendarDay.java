/*
 * A monthly period named by year, zero-based month and a start day, built from numbers or from a
 * timestamp, with its start and end millis and day counts taken from DateUtils. Shifting,
 * comparing and counting all work on the single index year*12+month, so they ignore the start day,
 * while equals and hashCode include it. Instances are immutable, and every shift returns a new
 * object that keeps the same start day.
 */
package bravevex.lonicera.model;

import java.util.Calendar;

import bravevex.lonicera.util.CommonUtils;
import bravevex.lonicera.util.DateUtils;

/**
 * 某年的某个月周期：从本月day号开始，到下月day-1号结束
 *
 */
public class CalendarDay {
    public final int year;
    /**
     * 月份，从0开始
     */
    public final int month;
    //月周期开始的日期（几号），见DateUtils.setDayOfMonthStart
    public final int day;

    public CalendarDay(int year, int month) {
        this(year, month, 1);
    }

    public CalendarDay(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public CalendarDay(long timeMillis) {
        this(timeMillis, 1);
    }

    /**
     * 时间所在的月周期
     */
    public CalendarDay(long timeMillis, int day) {
        // Year and month are read only after DateUtils.setDayOfMonthStart has adjusted the
        // calendar for the start day; the day argument itself is stored unchanged.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        DateUtils.setDayOfMonthStart(calendar, day);
        this.year = calendar.get(Calendar.YEAR);
        this.month = calendar.get(Calendar.MONTH);
        this.day = day;
    }

    public long startTimeMillis() {
        return DateUtils.getDayOfMonthStartMillis(year, month, day);
    }

    public long endTimeMillis() {
        return DateUtils.getDayOfMonthEndMillis(year, month, day);
    }

    /**
     * 周期的第一天
     */
    public SimpleDate firstDay() {
        return new SimpleDate(startTimeMillis());
    }

    /**
     * 周期的最后一天
     */
    public SimpleDate lastDay() {
        return new SimpleDate(endTimeMillis());
    }

    public CalendarDay plusMonths(int months) {
        // Example: December 2023 (year 2023, month 11) plus 1 gives index 24288, which is year
        // 2024 and month 0. floorDiv and floorMod keep the split right when the index goes
        // negative.
        int index = year * 12 + month + months;
        return new CalendarDay(Math.floorDiv(index, 12), Math.floorMod(index, 12), day);
    }

    public CalendarDay minusMonths(int months) {
        return plusMonths(-months);
    }

    public CalendarDay nextMonth() {
        return plusMonths(1);
    }

    public CalendarDay previousMonth() {
        return plusMonths(-1);
    }

    public CalendarDay previousYear() {
        return plusMonths(-12);
    }

    /**
     * Orders by year, then month.
     */
    public int compareDay(CalendarDay other) {
        // The start day is not compared, so two periods in the same month with different start
        // days compare as 0 here even though equals treats them as different.
        return Integer.compare(year * 12 + month, other.year * 12 + other.month);
    }

    /**
     * Counts both end months, so the same month gives 1.
     */
    public int countMonthsTo(CalendarDay until) {
        // Example: from November 2023 (index 24286) to January 2024 (index 24288) gives 3. An end
        // before the start gives 0 or less.
        return (until.year * 12 + until.month) - (year * 12 + month) + 1;
    }

    /**
     * 周期内截至今天的天数：未开始为0，已结束为整个周期的天数
     */
    public int elapsedDays() {
        // The current time is read once so that both boundary checks and the day difference use
        // the same instant.
        long now = System.currentTimeMillis();
        if (now < startTimeMillis()) {
            return 0;
        }
        if (now > endTimeMillis()) {
            return daysFromToday();
        }
        return DateUtils.getDaysDiff(startTimeMillis(), now);
    }

    /**
     * 周期的天数
     */
    public int daysFromToday() {
        // The result does not depend on the current time; the length comes only from year, month
        // and start day through DateUtils.getPeriodDayCount.
        return DateUtils.getPeriodDayCount(year, month, day);
    }

    public boolean isThisYear() {
        return this.year == DateUtils.getCurrentYear();
    }

    /**
     * 获取简称，例如 22.3，表示2022年3月
     */
    public String shortLabel() {
        String year = String.valueOf(this.year);
        // Keeps the last two digits, so 2022 becomes "22"; the year must have at least two digits.
        // The month is shown one-based with no padding, giving "22.3".
        year = year.substring(year.length() - 2);
        return year + "." + (month + 1);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        CalendarDay other = (CalendarDay) obj;
        // The start day takes part in equality, which matches the three values hashed in hashCode.
        return year == other.year && month == other.month && day == other.day;
    }

    @Override
    public int hashCode() {
        return CommonUtils.hash(year, month, day);
    }

    @Override
    public String toString() {
        // The start day is left out and the month is one-based with no padding, e.g. "2024-3".
        return year + "-" + (month + 1);
    }
}
