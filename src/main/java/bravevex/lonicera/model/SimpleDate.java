/*
 * Plain day-level date value with a zero-based month, used for comparing, shifting and formatting
 * days. Constructors take explicit fields or pull them from epoch millis in the default time zone.
 * plusDays and minusDays go through Calendar, so month and year rollover is handled, and they
 * return new instances. equals, hashCode and compareTo look only at year, month and day; the
 * mutable marked flag is left out.
 */
package bravevex.lonicera.model;

import java.util.Calendar;

import bravevex.lonicera.util.DateUtils;

/**
 * 简单日期
 *
 */
public class SimpleDate implements Comparable {
    /**
     * Mutable UI-style flag; it takes no part in equality, hashing or ordering.
     */
    public boolean marked = false;
    public final int year;
    /**
     * 月份，从0开始
     */
    public final int month;
    public final int day;

    public SimpleDate(int year, int month, int dayOfMonth) {
        this.year = year;
        this.month = month;
        this.day = dayOfMonth;
    }

    public SimpleDate(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        this.year = calendar.get(Calendar.YEAR);
        this.month = calendar.get(Calendar.MONTH);
        this.day = calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Year and month come from millis, but the day is stored as given with no check, so day 31 in
     * a 30-day month is kept as-is.
     */
    public SimpleDate(long millis, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        this.year = calendar.get(Calendar.YEAR);
        this.month = calendar.get(Calendar.MONTH);
        this.day = dayOfMonth;
    }

    /**
     * Compares year, then month, then day, returning 1, -1 or 0.
     */
    public int compareDate(SimpleDate other) {
        if (this.year > other.year) {
            return 1;
        }

        if (this.year < other.year) {
            return -1;
        }

        if (this.month > other.month) {
            return 1;
        }

        if (this.month < other.month) {
            return -1;
        }

        if (this.day > other.day) {
            return 1;
        }

        if (this.day < other.day) {
            return -1;
        }

        return 0;
    }

    /**
     * 返回当前日期的开始时间
     */
    public long getStartMillis() {
        return DateUtils.getStartOfDayMillis(year, month, day);
    }

    /**
     * 减去天数
     */
    public SimpleDate minusDays(int days) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.set keeps the current time of day; add then rolls across bounds, so month 0 day
        // 1 minus one day gives month 11 day 31 of the previous year.
        calendar.set(year, month, day);
        calendar.add(Calendar.DATE, -days);
        return new SimpleDate(calendar.getTimeInMillis());
    }

    /**
     * 获取与指定日期相差的天数，不区分时间大小
     */
    public int daysBetween(SimpleDate simpleDate) {
        int offset = DateUtils.getDaysDiff(this.getMillis(), simpleDate.getMillis());
        // Takes the absolute value, so argument order does not matter.
        return Math.abs(offset);
    }

    /**
     * 返回当前日期的结束时间
     */
    public long getEndMillis() {
        return DateUtils.getEndOfDayMillis(year, month, day);
    }

    /**
     * 加上天数
     */
    public SimpleDate plusDays(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        calendar.add(Calendar.DATE, days);
        return new SimpleDate(calendar.getTimeInMillis());
    }

    public long getMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        // The time of day is that of the call, not midnight; getStartMillis gives the day start.
        return calendar.getTimeInMillis();
    }

    @Override
    public int compareTo(Object o) {
        // A non-SimpleDate argument throws ClassCastException from the cast.
        return this.compareDate((SimpleDate)o);
    }

    public String getMonthDay() {
        // Adds 1 to show a one-based month, e.g. month 0 day 5 gives "1.5".
        return (this.month + 1) + "." + this.day;
    }

    /**
     * 是否为周末
     */
    public boolean isWeekend() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        return dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null) {
            return false;
        }

        if (getClass() != o.getClass()) {
            return false;
        }

        SimpleDate other = (SimpleDate)o;
        if (this.day != other.day) {
            return false;
        }

        if (this.month != other.month) {
            return false;
        }

        if (this.year != other.year) {
            return false;
        }

        return true;
    }

    public SimpleDate previousDay() {
        return this.minusDays(1);
    }

    public SimpleDate nextDay() {
        return this.plusDays(1);
    }

    /**
     * 是否为本年日期
     */
    public boolean isThisYear() {
        return this.year == DateUtils.getCurrentYear();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Mixes the same three fields that equals checks, with multiplier 31.
        result = prime * result + this.day;
        result = prime * result + this.month;
        result = prime * result + this.year;
        return result;
    }

    public String getDisplayText() {
        if (isThisYear()) {
            return (this.month + 1) + "." + this.day;
        } else {
            String yearText = String.valueOf(this.year);
            // Keeps the last two digits of the year, e.g. year 1999, month 11, day 3 gives
            // "99.12.3".
            return yearText.substring(yearText.length() - 2) + "." + (this.month + 1) + "." + this.day;
        }
    }
}
