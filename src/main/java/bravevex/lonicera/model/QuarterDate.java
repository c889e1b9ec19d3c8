/*
 * An immutable year and quarter value with quarter 1 to 4, built from the current time, a
 * timestamp or explicit numbers. Shifting maps to the index year*4+quarter-1, so moves wrap across
 * years. Start and end millis come from DateUtils for the first day of the quarter's first month
 * and the last day of its third month.
 */
package bravevex.lonicera.model;

import java.util.Calendar;

import bravevex.lonicera.util.CommonUtils;
import bravevex.lonicera.util.DateUtils;

/**
 * 某年的第几季度
 *
 */
public class QuarterDate {
    public final int year;
    /**
     * 季度，从1开始，1-4
     */
    public final int quarter;

    public QuarterDate() {
        this(System.currentTimeMillis());
    }

    public QuarterDate(int year, int quarter) {
        this.year = year;
        this.quarter = quarter;
    }

    public QuarterDate(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        this.year = calendar.get(Calendar.YEAR);
        // Months 0 to 2 give 1 and months 9 to 11 give 4; August (month 7) gives 7/3+1 = 3.
        this.quarter = calendar.get(Calendar.MONTH) / 3 + 1;
    }

    public long startTimeMillis() {
        // The first month is (quarter-1)*3, so Q3 starts in month 6, which is July.
        return DateUtils.getStartOfDayMillis(year, (quarter - 1) * 3, 1);
    }

    public long endTimeMillis() {
        Calendar calendar = Calendar.getInstance();
        // clear and day 1 make getActualMaximum read the length of the quarter's last month; for
        // Q1 2024 that is month 2, with 31 days.
        calendar.clear();
        calendar.set(year, (quarter - 1) * 3 + 2, 1);
        return DateUtils.getEndOfDayMillis(year, (quarter - 1) * 3 + 2, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    /**
     * 季度的第一天
     */
    public SimpleDate startDay() {
        return new SimpleDate(startTimeMillis());
    }

    /**
     * 季度的最后一天
     */
    public SimpleDate endDay() {
        return new SimpleDate(endTimeMillis());
    }

    public QuarterDate plusQuarters(int quarters) {
        // Example: Q4 2024 plus 1 gives index 8100, so year 2025 and floorMod 0 plus 1, which is
        // Q1. floorDiv and floorMod keep a negative index correct.
        int index = year * 4 + quarter - 1 + quarters;
        return new QuarterDate(Math.floorDiv(index, 4), Math.floorMod(index, 4) + 1);
    }

    public QuarterDate minusQuarters(int quarters) {
        return plusQuarters(-quarters);
    }

    public QuarterDate nextQuarter() {
        return plusQuarters(1);
    }

    public QuarterDate previousQuarter() {
        return plusQuarters(-1);
    }

    public QuarterDate previousYear() {
        return plusQuarters(-4);
    }

    /**
     * Orders by year, then quarter.
     */
    public int compareQuarter(QuarterDate other) {
        // Uses year*4+quarter, which keeps the same order as the shift index.
        return Integer.compare(year * 4 + quarter, other.year * 4 + other.quarter);
    }

    /**
     * Counts both end quarters, so the same quarter gives 1.
     */
    public int countQuartersTo(QuarterDate until) {
        // Example: Q4 2023 to Q2 2024 gives 8098-8096+1 = 3. An end before the start gives 0 or
        // less.
        return (until.year * 4 + until.quarter) - (year * 4 + quarter) + 1;
    }

    public boolean isThisYear() {
        return this.year == DateUtils.getCurrentYear();
    }

    /**
     * 获取简称，例如 22.Q3，表示2022年第3季度
     */
    public String shortLabel() {
        String year = String.valueOf(this.year);
        // Keeps the last two digits, so the year must have at least two digits.
        year = year.substring(year.length() - 2);
        return year + ".Q" + quarter;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        QuarterDate other = (QuarterDate) obj;
        return year == other.year && quarter == other.quarter;
    }

    @Override
    public int hashCode() {
        return CommonUtils.hash(year, quarter);
    }

    @Override
    public String toString() {
        // Prints the full year, e.g. "2024-Q3".
        return year + "-Q" + quarter;
    }
}
