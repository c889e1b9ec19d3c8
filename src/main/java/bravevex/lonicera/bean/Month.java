/*
 * Represents a year and a zero-based Calendar month as an immutable value. It converts the month
 * to millisecond bounds, compares chronologically and can serve as a map key through equals and
 * hashCode.
 */
package bravevex.lonicera.bean;

import java.util.Calendar;

import bravevex.lonicera.util.DateUtils;

/**
 * @desc 年月
 */
public class Month implements Comparable<Month> {

    /**
     * 年
     */
    public final int year;

    /**
     * 月
     *
     * @see java.util.Calendar #JANUARY #...
     */
    public final int month;

    public Month(int year, int month) {
        this.year = year;
        this.month = month;
    }

    /**
     * Uses the default time zone, so the same instant can fall in different months on different
     * devices.
     */
    public Month(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        this.year = calendar.get(Calendar.YEAR);
        this.month = calendar.get(Calendar.MONTH);
    }

    /**
     * 返回月份的起始毫秒数
     */
    public long getStartTime() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.set changes only the year, month and day and keeps the current time of day, so
        // the helper call alone decides the time of day of the result.
        calendar.set(year, month, 1);
        DateUtils.setDayOfMonthStart(calendar, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * 返回月份的结束毫秒数
     */
    public long getEndTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, 1);
        DateUtils.setToPeriodEnd(calendar, 1);
        return calendar.getTimeInMillis();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Combines the same two fields that equals checks, keeping equal months hashed alike.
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
        Month other = (Month) obj;
        if (month != other.month) {
            return false;
        }
        if (year != other.year) {
            return false;
        }
        return true;
    }

    @Override
    public int compareTo(Month another) {
        if (year > another.year) {
            return 1;
        } else if (year < another.year) {
            return -1;
        } else {
            if (month > another.month) {
                return 1;
            } else if (month < another.month) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    @Override
    public String toString() {
        // Adds 1 because the stored month is zero-based: month 0 prints as "-1" after the year.
        return year + "-" + (month + 1);
    }

}
