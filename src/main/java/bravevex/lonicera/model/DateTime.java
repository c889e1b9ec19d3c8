/*
 * A mutable date-time with an optional daily number, converted to and from millis through a
 * default-zone Calendar. Every conversion goes through toCalendar, which clamps the day to the
 * month's length, so day 31 in a 30-day month becomes the 30th. addMonths, previousDay and
 * toMonthEnd rebuild a new instance from millis and copy value across, while the millis
 * constructors leave value at 0.
 */
package bravevex.lonicera.model;

import java.io.Serializable;
import java.util.Calendar;

import bravevex.lonicera.util.StringUtils;

/**
 * 日期时间，可带一个当天的数值(如净值、价格)
 * <p>
 * 月份与 Calendar.MONTH 一致从 0 开始。
 */
public class DateTime implements Serializable, Comparable<DateTime> {
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
    /**
     * 当天的数值，如基金净值或股票价格
     */
    public double value;

    /**
     * Fields are read in the default time zone, and value stays 0.
     */
    public DateTime(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        second = calendar.get(Calendar.SECOND);
    }

    /**
     * @param withTime 为 false 时只保留日期，时间为 0 点
     */
    public DateTime(long millis, boolean withTime) {
        this(millis);
        if (!withTime) {
            hour = 0;
            minute = 0;
            second = 0;
        }
    }

    /**
     * The time fields stay 0, so this date stands for midnight.
     */
    public DateTime(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    private Calendar toCalendar() {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the milliseconds that getInstance took from the current time. Without it,
        // toMillis would carry the sub-second part of the moment the Calendar was made.
        calendar.clear();
        // The day is set to 1 first so that getActualMaximum reads the target month's length;
        // setting day 30 directly in February would let the lenient Calendar roll into March.
        calendar.set(year, month, 1, hour, minute, second);
        // 超出当月天数的日取当月最后一天
        calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        return calendar;
    }

    public long toMillis() {
        return toCalendar().getTimeInMillis();
    }

    public long getMillis() {
        return toMillis();
    }

    /**
     * 当天 0 点的毫秒数
     */
    public long getDateMillis() {
        return atTime(0, 0, 0);
    }

    /**
     * 当天指定时刻的毫秒数
     */
    public long atTime(int hour, int minute, int second) {
        // The given time replaces the stored one, and milliseconds stay 0 from the clear in
        // toCalendar.
        Calendar calendar = toCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        return calendar.getTimeInMillis();
    }

    public long withTime(int hour, int minute, int second) {
        return atTime(hour, minute, second);
    }

    public DateTime addMonths(int months) {
        Calendar calendar = toCalendar();
        // Calendar.add pins the day to the end of the target month, so January 31 plus one month
        // gives February 28 or 29.
        calendar.add(Calendar.MONTH, months);
        // The new instance keeps this one's hour, minute and second, since the calendar carried
        // them.
        DateTime result = new DateTime(calendar.getTimeInMillis());
        result.value = value;
        return result;
    }

    public DateTime previousDay() {
        Calendar calendar = toCalendar();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        DateTime result = new DateTime(calendar.getTimeInMillis());
        result.value = value;
        return result;
    }

    /**
     * 当月的最后一天
     */
    public DateTime toMonthEnd() {
        Calendar calendar = toCalendar();
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        DateTime result = new DateTime(calendar.getTimeInMillis());
        result.value = value;
        return result;
    }

    /**
     * 只比较日期，忽略时间
     */
    public int compareDate(DateTime other) {
        // Hour, minute and second are ignored here but count in compareTo.
        if (year != other.year) {
            return year < other.year ? -1 : 1;
        }
        if (month != other.month) {
            return month < other.month ? -1 : 1;
        }
        return Integer.compare(day, other.day);
    }

    @Override
    public int compareTo(DateTime other) {
        // Compares the clamped millis, so April 31 and April 30 compare equal here, while
        // compareDate ranks 31 above 30.
        return Long.compare(toMillis(), other.toMillis());
    }

    /**
     * 例如 2024-03-05
     */
    public String format() {
        return format("-", true);
    }

    /**
     * @param separator 年月日之间的分隔符
     * @param withYear  是否带年份
     */
    public String format(String separator, boolean withYear) {
        // Example: 2024, month 2, day 5 with "/" gives "03/05", or "2024/03/05" with the year. The
        // year itself is not padded.
        String text = StringUtils.zeroPadInt(month + 1, 2) + separator + StringUtils.zeroPadInt(day, 2);
        return withYear ? year + separator + text : text;
    }

    public String formatDate(String separator, boolean withYear) {
        return format(separator, withYear);
    }
}
