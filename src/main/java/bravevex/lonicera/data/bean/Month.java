/*
 * Holds a year and a zero-based month as an immutable value, usable as a map key and sortable in
 * time order. It converts to and from millisecond times through Calendar in the default time zone,
 * relying on DateUtils for the first and last instant of the month.
 */
package bravevex.lonicera.data.bean;

import java.util.Calendar;

import bravevex.lonicera.util.DateUtils;

/**
 * 月份的简单表示
 */
public class Month implements Comparable<Month> {

    /**
     * 年
     */
    public final int year;

    /**
     * 月（从0开始，同Calendar.MONTH）
     */
    public final int month;

    public Month(int year, int month) {
        this.year = year;
        this.month = month;
    }

    /**
     * The month is taken from the device's default time zone, so the same instant can fall in
     * different months on different devices.
     */
    public Month(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        this.year = c.get(Calendar.YEAR);
        this.month = c.get(Calendar.MONTH);
    }

    /**
     * 获取月份的开始时间
     */
    public long getStartTime() {
        Calendar c = Calendar.getInstance();
        c.set(year, month, 1);
        DateUtils.setDayOfMonthStart(c, 1);
        return c.getTimeInMillis();
    }

    /**
     * 获取月份的结束时间
     */
    public long getEndTime() {
        Calendar c = Calendar.getInstance();
        c.set(year, month, 1);
        DateUtils.setToPeriodEnd(c, 1);
        return c.getTimeInMillis();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + month;
        result = prime * result + year;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Month my = (Month) obj;
        if (month != my.month) {
            return false;
        }
        if (year != my.year) {
            return false;
        }
        return true;
    }

    @Override
    public int compareTo(Month another) {
        // Compares the year first and the month only when the years match, so Month(5, 11) sorts
        // before Month(6, 0).
        return this.year > another.year || this.year == another.year && this.month > another.month ? 1 : (this.year < another.year || this.year == another.year && this.month < another.month ? -1 : 0);
    }

    @Override
    public String toString() {
        // Adds one for display because month is zero-based, so Month(5, 11) prints "5-12".
        return "" + year + "-" + (month + 1);
    }
}
