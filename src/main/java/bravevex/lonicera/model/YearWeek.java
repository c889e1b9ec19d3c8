/*
 * Names a week by year, week number and the weekday that starts the week, using java.util.Calendar
 * and DateUtils helpers. weeksAgo, weeksAhead, startDate and endDate rebuild a Calendar on the
 * week's first day, move it, and read the result back, so firstDay carries into every derived
 * value. compareTo orders by year and then week and ignores firstDay, while equals and hashCode
 * include it.
 */
package bravevex.lonicera.model;

import java.util.Calendar;

import bravevex.lonicera.util.CommonUtils;
import bravevex.lonicera.util.DateUtils;

/**
 * 某年的第几周
 *
 */
public class YearWeek implements Comparable {
    /**
     * Set from DateUtils.getWeekOfYear in the time-based constructors, not from Calendar.YEAR.
     */
    public final int year;
    public final int week;
    //设置是哪天是一周的开始，见DateUtils.setToWeekDayStart
    public final int firstDay;

    public YearWeek(int year, int week, int firstDay) {
        this.year = year;
        this.week = week;
        this.firstDay = firstDay;
    }

    public YearWeek(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        // The time is a week's first day, so its weekday is the week start that numbers the week.
        calendar.setFirstDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK));
        this.year = DateUtils.getWeekOfYear(calendar);
        this.week = calendar.get(Calendar.WEEK_OF_YEAR);
        this.firstDay = calendar.getFirstDayOfWeek();
    }

    public YearWeek(long timeMillis, int firstDay) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        calendar.setFirstDayOfWeek(firstDay);
        // Moving to the week's first day before reading means any time within a week gives the
        // same year and week.
        DateUtils.setToWeekDayStart(calendar, firstDay);
        this.year = DateUtils.getWeekOfYear(calendar);
        this.week = calendar.get(Calendar.WEEK_OF_YEAR);
        this.firstDay = firstDay;
    }

    /**
     * Year is compared before week, and firstDay is ignored, so weeks with different start days
     * can compare as 0 without being equal.
     */
    public int compareWeek(YearWeek compare) {
        if (this.year > compare.year) {
            return 1;
        } else if (this.year < compare.year) {
            return -1;
        }

        if (this.week > compare.week) {
            return 1;
        } else if (this.week < compare.week) {
            return -1;
        } else {
            return 0;
        }
    }

    public YearWeek weeksAgo(int weeks) {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(this.firstDay);
        DateUtils.setWeekDay(calendar, this.year, this.week, this.firstDay);
        // Calendar.add rolls across year ends, and the year is read back through getWeekOfYear
        // before building the result with the same firstDay.
        calendar.add(Calendar.WEEK_OF_YEAR, -weeks);
        int y = DateUtils.getWeekOfYear(calendar);
        int w = calendar.get(Calendar.WEEK_OF_YEAR);
        return new YearWeek(y, w, this.firstDay);
    }

    /**
     * 是否在今年内
     */
    public boolean isCurrent() {
        // Compares only the week's year field with the current year.
        int thisYear = DateUtils.getCurrentYear();
        return year == thisYear;
    }

    /**
     * Counts weeks, inclusive at both ends: week 3 to week 5 of one year gives 5 - 3 + 1 = 3.
     * Across years it adds the rest of the start year, whole middle years and the end week number.
     * For example, week 51 of a 52-week year to week 2 of the next year gives 52 - 51 + 1 + 2 = 4.
     * An until in an earlier year gives 0.
     */
    public int daysUntil(YearWeek until) {
        if (this.year == until.year) {
            return until.week - week + 1;
        }

        int days = 0;
        for (int y = this.year; y <= until.year; y++) {
            int daysInThisYear = DateUtils.getWeekCountInYear(y, firstDay);
            if (y == this.year) {
                days += daysInThisYear - week + 1;
            } else if (y == until.year) {
                days += until.week;
            } else {
                days += daysInThisYear;
            }
        }
        return days;
    }

    public YearWeek weeksAhead(int weeks) {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(this.firstDay);
        DateUtils.setWeekDay(calendar, year, week, firstDay);
        // Same roll-over handling as weeksAgo, moving forward.
        calendar.add(Calendar.WEEK_OF_YEAR, weeks);
        int y = DateUtils.getWeekOfYear(calendar);
        int w = calendar.get(Calendar.WEEK_OF_YEAR);
        return new YearWeek(y, w, firstDay);
    }

    public long startMillis() {
        // Uses the stored year, week and firstDay, so it matches startDate for the same week.
        return DateUtils.getWeekStartMillis(year, week, firstDay);
    }

    public long endMillis() {
        return DateUtils.getWeekEndMillis(year, week, firstDay);
    }

    @Override
    public int compareTo(Object o) {
        return compareWeek((YearWeek) o);
    }

    /**
     * 获取这一周的起始日期
     */
    public SimpleDate startDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(this.firstDay);
        DateUtils.setWeekDay(calendar, year, week, firstDay);
        return new SimpleDate(calendar.getTimeInMillis());
    }

    public SimpleDate endDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(this.firstDay);
        DateUtils.setWeekDay(calendar, year, week, firstDay);
        // Six days after the first day is the last day of the week.
        calendar.add(Calendar.DAY_OF_WEEK, 6);
        return new SimpleDate(calendar.getTimeInMillis());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        YearWeek yearWeek = (YearWeek) obj;
        // firstDay is part of equality, matching hashCode below.
        return firstDay == yearWeek.firstDay && year == yearWeek.year && week == yearWeek.week;
    }

    /**
     * 获取上一周
     */
    public YearWeek previousWeek() {
        return weeksAgo(1);
    }

    /**
     * 获取下一周
     */
    public YearWeek nextWeek() {
        return weeksAhead(1);
    }

    /**
     * 获取简称，例如 22.13，表示2022年的第13周
     */
    public String shortLabel() {
        String year = String.valueOf(this.year);
        // Only the last two digits of the year are kept, so years a century apart share a label.
        year = year.substring(year.length() - 2);
        return year + "." + week;
    }

    @Override
    public int hashCode() {
        return CommonUtils.hash(firstDay, year, week);
    }

    @Override
    public String toString() {
        // Unlike shortLabel, this keeps the full year with a dash, e.g. "2022-13".
        return year + "-" + week;
    }
}
