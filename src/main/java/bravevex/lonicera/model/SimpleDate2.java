/*
 * A date value whose year, month (0-11) and day are fixed at construction. Ordering uses the year
 * alone, while equals and hashCode also compare month and day. So two dates in one year can
 * compare as 0 and still not be equal. Year arithmetic builds new instances that keep month and
 * day. startMillis and endMillis pass the three parts to DateUtils to get a millisecond bound for
 * the date.
 */
package bravevex.lonicera.model;

import java.util.Calendar;

import bravevex.lonicera.util.CommonUtils;
import bravevex.lonicera.util.DateUtils;

/**
 * 以年份为单位的简单日期
 */
public class SimpleDate2 implements Comparable {

    public final int year;

    public final int month;

    public final int day;

    /**
     * 基于年份创建简单日期
     */
    public SimpleDate2(int year) {
        // Defaults to month 0 and day 1, which is the first day of January in the Calendar's
        // 0-based months.
        this(year, 0, 1);
    }

    /**
     * 基于年月日创建简单日期
     *
     * @param year  年
     * @param month 月（0-11）
     * @param day   日（1-31）
     */
    public SimpleDate2(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /**
     * 基于时间创建简单日期
     *
     * @param time UTC毫秒
     */
    public SimpleDate2(long time) {
        // Calendar.getInstance uses the device's default time zone, so the same millisecond value
        // can give a different year, month or day in another zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        this.year = calendar.get(Calendar.YEAR);
        this.month = calendar.get(Calendar.MONTH);
        this.day = calendar.get(Calendar.DAY_OF_MONTH);
    }

    public SimpleDate2(long time, int startMonth, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // The year is read only after DateUtils.setMonthAndDay has run on the calendar. The stored
        // month and day come from the arguments, not from the calendar.
        DateUtils.setMonthAndDay(calendar, startMonth, day);
        this.year = calendar.get(Calendar.YEAR);
        this.month = startMonth;
        this.day = day;
    }


    /**
     * 向前推若干年
     */
    public SimpleDate2 minusYears(int years) {
        int time = this.year - years;
        return new SimpleDate2(time, this.month, this.day);
    }

    /**
     * 向后推若干年
     */
    public SimpleDate2 plusYears(int years) {
        int time = this.year + years;
        return new SimpleDate2(time, this.month, this.day);
    }

    public SimpleDate2 nextYear() {
        return plusYears(1);
    }

    public SimpleDate2 previousYear() {
        return minusYears(1);
    }

    /**
     * 年份的后两位
     * @return
     */
    public String shortYear(){
        String all = String.valueOf(this.year);
        // Keeps the last two characters, so 2024 gives "24". A year with a single digit makes
        // substring throw StringIndexOutOfBoundsException.
        return all.substring(all.length() - 2);
    }

    /**
     * 两个日期之间包含的年数（含首尾）
     */
    public int yearCountTo(SimpleDate2 other) {
        // Counts both ends and ignores direction: 2020 to 2023 gives |2020-2023|+1 = 4, and a date
        // to itself gives 1.
        int gap = Math.abs(this.year - other.year);
        return gap + 1;
    }

    /**
     * Looks at the year only. For example, January 1 and December 31 of the same year return 0.
     */
    public int compareDate(SimpleDate2 other) {
        if (this.year > other.year) {
            return 1;
        }

        if(this.year<other.year ){
            return -1;
        }

        return 0;
    }

    @Override
    public int compareTo(Object o) {
        // Comparable is raw here, so any Object can reach this cast, and a non-SimpleDate2 throws
        // ClassCastException.
        SimpleDate2 other = (SimpleDate2) o;
        return compareDate(other);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        SimpleDate2 other = (SimpleDate2) obj;
        return year == other.year && month == other.month && day == other.day;
    }

    @Override
    public int hashCode() {
        return CommonUtils.hash(year, month, day);
    }

    @Override
    public String toString() {
        // Prints only the year, e.g. "2024", whatever the month and day are.
        return String.valueOf(this.year);
    }

    /**
     * @return 当前日期的起始毫秒数
     */
    public long startMillis() {
        return DateUtils.getFutureMonthOfYearMillis(year, month, day);
    }

    /**
     * @return 当前日期的结束毫秒数
     */
    public long endMillis() {
        return DateUtils.getPreviousMonthDayMillisFrom(year, month, day);
    }
}
