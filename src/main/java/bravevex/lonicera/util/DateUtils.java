/*
 * Date arithmetic on java.util.Calendar in the default time zone, returning epoch millis, 0-based
 * months and Calendar day-of-week constants. Besides plain day, week and month boundaries it
 * models monthly periods that begin on a chosen day of the month and yearly periods that begin on
 * a chosen month and day. Public getters take a fresh Calendar, at the current time or at a given
 * year/month/day, run in-place mutators such as setDayOfMonthStart, setToPeriodEnd,
 * setMonthAndDay, setWeekDay and setToStartOfDay/setToEndOfDay, and read the result, so many
 * results depend on the clock.
 */
package bravevex.lonicera.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 时间工具类
 */
public class DateUtils {

    public static int getWeekCountInYear(int year, int firstDayOfWeek) {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(firstDayOfWeek);
        // Only YEAR is replaced, so the calendar keeps today's month, day and time; getWeekCount
        // then measures the week-based year that date falls in.
        calendar.set(Calendar.YEAR, year);
        return getWeekCount(calendar);
    }


    /**
     * 获取当前日期
     *
     * @return 当前日期
     */
    public static int getTodayDayOfMonth() {
        long now = System.currentTimeMillis();
        return getDayOfMonth(now);
    }

    public static int getLastMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // In January the result is 11, December of the previous year.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, -1);
        return getMonth(calendar.getTimeInMillis());
    }

    // 获取当前月份
    public static int getCurrentMonth() {
        return getMonth(System.currentTimeMillis());
    }

    /**
     * 获取指定日期所在周期开始月份的最大天数
     *
     * @return 最大天数
     */
    public static int getMonthMaxDay(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // set is lenient: a dayOfMonth past the month's end rolls forward, e.g. (2023, 1, 30)
        // becomes March 2, and setDayOfMonthStart goes back to February 28, so the result is 28;
        // an in-range day stays in the given month.
        calendar.set(year, month, dayOfMonth);
        setDayOfMonthStart(calendar, dayOfMonth);

        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * 获取指定月中的日期，超过该月最大天数时取该月最大天数
     */
    public static int getClampedDayOfMonth(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // Day 1 avoids lenient rollover before the month length is read, e.g. (2024, 1, 31) gives
        // min(31, 29) = 29.
        calendar.set(year, month, 1);
        return Math.min(dayOfMonth, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    public static int getCurrentYear() {
        long now = System.currentTimeMillis();
        return getYear(now);
    }

    public static boolean isSameDay(long time1, long time2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(time1);
        // Compares year, month and day fields only, so any two times on the same local date match.
        int year1 = calendar1.get(Calendar.YEAR);
        int month1 = calendar1.get(Calendar.MONTH);
        int day1 = calendar1.get(Calendar.DAY_OF_MONTH);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(time2);
        return year1 == calendar2.get(Calendar.YEAR)
                && month1 == calendar2.get(Calendar.MONTH)
                && day1 == calendar2.get(Calendar.DAY_OF_MONTH);
    }

    public static boolean isSameMonth(long time1, long time2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(time1);
        int year1 = calendar1.get(Calendar.YEAR);
        int month1 = calendar1.get(Calendar.MONTH);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(time2);
        return year1 == calendar2.get(Calendar.YEAR)
                && month1 == calendar2.get(Calendar.MONTH);
    }

    public static boolean isSameYear(long time1, long time2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(time1);
        int year1 = calendar1.get(Calendar.YEAR);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(time2);
        return year1 == calendar2.get(Calendar.YEAR);
    }

    public static boolean isToday(long time) {
        long now = System.currentTimeMillis();
        return isSameDay(now, time);
    }

    public static boolean isTomorrow(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Moves the given time back one day and tests it against today: 08:00 tomorrow becomes
        // 08:00 today and matches.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return isSameDay(System.currentTimeMillis(), calendar.getTimeInMillis());
    }

    public static boolean isYesterday(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return isSameDay(System.currentTimeMillis(), calendar.getTimeInMillis());
    }

    /**
     * 获取日历所在周所属的年份
     */
    public static int getWeekOfYear(Calendar calendar) {
        // Returns the year whose week numbering owns the calendar's week, using its firstDayOfWeek
        // and minimalDaysInFirstWeek: year - 1 for early-January days in the previous year's last
        // week, year + 1 for late-December days in the next year's week 1, otherwise the
        // calendar's own year.
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_YEAR);
        int actualMaximum = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
        int minimalDaysInFirstWeek = calendar.getMinimalDaysInFirstWeek();
        // Only the first minimalDaysInFirstWeek days and the last seven days of the year can
        // belong to a neighbouring year's week.
        if (day <= minimalDaysInFirstWeek || day >= (actualMaximum - 6)) {
            Calendar midWeekCal = Calendar.getInstance();
            midWeekCal.set(year, month, 1);
            // Offset from the first of the month to the first firstDayOfWeek on or after it,
            // wrapped into 0..6; the day of year reached is where the first full week starts.
            int midWeekDayOfYear = calendar.getFirstDayOfWeek() - midWeekCal.get(Calendar.DAY_OF_WEEK);
            if (midWeekDayOfYear != 0) {
                if (midWeekDayOfYear < 0) {
                    midWeekDayOfYear += 7;
                }
                midWeekCal.add(Calendar.DATE, midWeekDayOfYear);
            }
            int midWeekFirstWeekEndDayOfYear = midWeekCal.get(Calendar.DAY_OF_YEAR);
            if (day < midWeekFirstWeekEndDayOfYear) {
                // The days before that start form a partial week of start - 1 days, which goes to
                // the previous year when shorter than the minimum; e.g. Monday-first weeks,
                // minimum 4, January 1 on a Friday: the first Monday is day 4, 4 <= 4, so days 1
                // to 3 belong to the previous year.
                if (midWeekFirstWeekEndDayOfYear <= minimalDaysInFirstWeek) {
                    year -= 1;
                }
            } else {
                int nextYear = year + 1;
                midWeekCal.set(Calendar.YEAR, nextYear);
                midWeekCal.set(Calendar.DAY_OF_YEAR, 1);
                midWeekDayOfYear = calendar.getFirstDayOfWeek() - midWeekCal.get(Calendar.DAY_OF_WEEK);
                if (midWeekDayOfYear != 0) {
                    if (midWeekDayOfYear < 0) {
                        midWeekDayOfYear += 7;
                    }
                    midWeekCal.add(Calendar.DATE, midWeekDayOfYear);
                }
                // Number n of next-year days before its first full week, with 0 (January 1 itself
                // starts a week) counted as 7; these are the next-year days of the week that
                // straddles the turn of the year.
                midWeekFirstWeekEndDayOfYear = midWeekCal.get(Calendar.DAY_OF_YEAR) - 1;
                if (midWeekFirstWeekEndDayOfYear == 0) {
                    midWeekFirstWeekEndDayOfYear = 7;
                }
                // If n reaches the minimum, that week is next year's week 1 and takes this year's
                // last 7 - n days; e.g. next January 1 a Thursday with Monday-first weeks and
                // minimum 4 gives n = 4, so day 363 of 365 (365 - 363 + 1 = 3 <= 3) moves to the
                // next year.
                if (midWeekFirstWeekEndDayOfYear >= minimalDaysInFirstWeek) {
                    int weeksAfterMidweekFW = actualMaximum - day + 1;
                    if (weeksAfterMidweekFW <= (7 - midWeekFirstWeekEndDayOfYear)) {
                        year = nextYear;
                    }
                }
            }
        }
        return year;
    }

    /**
     * 生成本年第n周的起始时间值
     *
     * @param year           年
     * @param week           周
     * @param firstDayOfWeek 这一周的第一天
     * @return
     */
    public static long getWeekStartMillis(int year, int week, int firstDayOfWeek) {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(firstDayOfWeek);
        // Passing firstDayOfWeek as the day makes the offset exactly (week - 1) * 7, so this lands
        // on the week's first day before being set to 00:00.
        setWeekDay(calendar, year, week, firstDayOfWeek);
        setToStartOfDay(calendar);
        return calendar.getTimeInMillis();
    }

    /**
     * 生成本年第n周的结束时间值
     *
     * @param year           年
     * @param week           周
     * @param firstDayOfWeek 这一周的第一天
     * @return
     */
    public static long getWeekEndMillis(int year, int week, int firstDayOfWeek) {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(firstDayOfWeek);
        setWeekDay(calendar, year, week, firstDayOfWeek);
        // Six days after the first day is the week's last day, taken at 23:59:59.999.
        calendar.add(Calendar.DAY_OF_WEEK, 6);
        setToEndOfDay(calendar);
        return calendar.getTimeInMillis();
    }

    /**
     * 将Calendar设置成本年第n周的date时间
     *
     * @param calendar
     * @param year       年
     * @param week       周
     * @param dayOfWeek 周几
     * @see Calendar#MONDAY
     * @see Calendar#TUESDAY
     * @see Calendar#WEDNESDAY
     * @see Calendar#THURSDAY
     * @see Calendar#FRIDAY
     * @see Calendar#SATURDAY
     * @see Calendar#SUNDAY
     */
    public static void setWeekDay(Calendar calendar, int year, int week, int dayOfWeek) {
        if (dayOfWeek < Calendar.SUNDAY || dayOfWeek > Calendar.SATURDAY) {
            throw new IllegalArgumentException("invalid dayOfWeek: " + dayOfWeek);
        }

        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.WEEK_OF_YEAR, 1);
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        // Week 1 follows the calendar's own WEEK_OF_YEAR rules, so its first day may fall in the
        // previous year. The offset is dayOfWeek's distance after firstDayOfWeek, wrapped into
        // 0..6, plus 7 per later week; e.g. Monday-first, SUNDAY (1), week 3: 1 - 2 = -1 becomes
        // 6, plus 14, so 20 days after week 1's Monday.
        int skewDepth = dayOfWeek - calendar.getFirstDayOfWeek();
        if (skewDepth < 0) {
            skewDepth += 7;
        }
        // week从1开始计数
        skewDepth += (week - 1) * 7;
        if (skewDepth != 0) {
            calendar.add(Calendar.DAY_OF_YEAR, skewDepth);
        }
    }

    public static int getWeekCount(Calendar calendar) {
        int weekOfYear = getWeekOfYear(calendar);
        // getWeekOfYear returns a year; if it is the calendar's own year that year's week count
        // applies, otherwise a copy is moved to week 2 of the neighbouring year, well inside it,
        // and that year's count is returned.
        if (weekOfYear == calendar.get(Calendar.YEAR)) {
            return calendar.getActualMaximum(Calendar.WEEK_OF_YEAR);
        } else {
            Calendar cal = (Calendar) calendar.clone();
            setWeekDay(cal, weekOfYear, 2, calendar.get(Calendar.DAY_OF_WEEK));
            return cal.getActualMaximum(Calendar.WEEK_OF_YEAR);
        }
    }

    /**
     * 获取从指定星期几开始的一周七天
     */
    public static List<Integer> getWeekDays(int firstDayOfWeek) {
        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK wraps from SATURDAY (7) to SUNDAY (1), so MONDAY (2) yields 2, 3, 4, 5, 6,
        // 7, 1.
        calendar.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);
        List<Integer> days = new ArrayList<>();
        days.add(firstDayOfWeek);
        for (int i = 0; i < 6; i++) {
            calendar.add(Calendar.DAY_OF_WEEK, 1);
            days.add(calendar.get(Calendar.DAY_OF_WEEK));
        }
        return days;
    }

    /**
     * 获取开始时间到结束时间之间每一天的结束时间
     */
    public static List<Long> getDayEndsBetween(long startTime, long endTime) {
        List<Long> dayEnds = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime);
        // The first test uses startTime itself, later ones the end of the next day, so a day is
        // listed only while its end does not pass endTime: start January 1 10:00 and end January 3
        // 12:00 give the ends of January 1 and 2. A startTime after endTime gives an empty list.
        while (calendar.getTimeInMillis() <= endTime) {
            setToEndOfDay(calendar);
            dayEnds.add(calendar.getTimeInMillis());
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return dayEnds;
    }

    /**
     * 获取开始时间到结束时间之间每个月周期的结束时间
     */
    public static List<Long> getPeriodEndsBetween(long startTime, long endTime, int dayOfMonth) {
        List<Long> periodEnds = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime);
        // Same pattern by month: after the first entry, each step adds a month to the previous
        // period end and setToPeriodEnd keeps it at the period end within that month.
        while (calendar.getTimeInMillis() <= endTime) {
            setToPeriodEnd(calendar, dayOfMonth);
            periodEnds.add(calendar.getTimeInMillis());
            calendar.add(Calendar.MONTH, 1);
        }
        return periodEnds;
    }

    /**
     * 将指定时间设置为dayOfMonth日的开始时间后，返回其月份
     *
     * @param baseMillis timeMillis
     * @param dayOfMonth dayOfMonth to set time to
     */
    public static int getMonthAfterSettingDay(long baseMillis, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(baseMillis);

        // Moves to the start of the monthly period containing the time, e.g. March 10 with
        // dayOfMonth 15 goes to February 15, so the result is 1.
        setDayOfMonthStart(calendar, dayOfMonth);
        return getMonth(calendar.getTimeInMillis());
    }

    /**
     * 将指定时间设置为指定月和日后，返回其年份
     *
     * @param baseMillis   timeMillis
     * @param month        month to set time to
     * @param dayOfMonth   day of month to set time to
     */
    public static int getYearAfterSettingMonthDay(long baseMillis, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(baseMillis);

        setMonthAndDay(calendar, month, dayOfMonth);
        return getYear(calendar.getTimeInMillis());
    }

    /**
     * 将当前时间设置为指定月和日后，返回其年份
     */
    public static int getYearOfMonthDay(int month, int day) {
        Calendar calendar = Calendar.getInstance();
        setMonthAndDay(calendar, month, day);
        return getYear(calendar.getTimeInMillis());
    }

    /**
     * 获取指定日期所在月周期的天数
     */
    public static int getPeriodDayCount(int year, int month, int dayOfMonth) {
        // The start is 00:00 on the period's first day and the end 23:59:59.999 on the day before
        // the next period, and getDaysDiff counts both ends, so (2024, 0, 15) spans January 15
        // through February 14: 31 days.
        return getDaysDiff(getDayOfMonthStartMillis(year, month, dayOfMonth),
                getDayOfMonthEndMillis(year, month, dayOfMonth));
    }


    // 每天周期的结束时间为今天的结束时间
    public static long getTodayPeriodEnd(int beginTime, boolean lastOneDay) {
        // beginTime only selects -1 for values of 0 or below; any positive value gives the end of
        // today.
        if (beginTime <= 0) {
            return -1;
        }
        return getEndOfToday();
    }


    /**
     * 将Calendar设置成指定星期的开始时间
     *
     * @param calendar  The calendar
     * @param dayOfWeek 周几
     * @see Calendar#MONDAY
     * @see Calendar#TUESDAY
     * @see Calendar#WEDNESDAY
     * @see Calendar#THURSDAY
     * @see Calendar#FRIDAY
     * @see Calendar#SATURDAY
     * @see Calendar#SUNDAY
     */
    public static void setToWeekDayStart(Calendar calendar, int dayOfWeek) {
        // Steps back a day at a time, so a calendar already on dayOfWeek keeps its date; for
        // SUNDAY..SATURDAY at most six steps are taken.
        for (; ; ) {
            int dow = calendar.get(Calendar.DAY_OF_WEEK);
            if (dow != dayOfWeek) {
                calendar.add(Calendar.DATE, -1);
            } else {
                break;
            }
        }

        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
    }

    public static long getStartOfWeekDay(int dayOfWeek) {
        Calendar calendar = Calendar.getInstance();
        setToWeekDayStart(calendar, dayOfWeek);
        return calendar.getTimeInMillis();
    }

    /**
     * 将Calendar设置成指定星期的结束时间
     *
     * @param calendar  The calendar
     * @param dayOfWeek 周几
     * @see Calendar#MONDAY
     * @see Calendar#TUESDAY
     * @see Calendar#WEDNESDAY
     * @see Calendar#THURSDAY
     * @see Calendar#FRIDAY
     * @see Calendar#SATURDAY
     * @see Calendar#SUNDAY
     */
    public static void setToWeekDayEnd(Calendar calendar, int dayOfWeek) {
        // A week starting on dayOfWeek ends the day before it, with SUNDAY (1) wrapping to
        // SATURDAY (7); the loop then walks forward to that day, so Monday weeks end on the coming
        // Sunday.
        dayOfWeek = dayOfWeek - 1;
        if (dayOfWeek == 0) {
            dayOfWeek = Calendar.SATURDAY;
        }

        for (; ; ) {
            int dow = calendar.get(Calendar.DAY_OF_WEEK);
            if (dow != dayOfWeek) {
                calendar.add(Calendar.DATE, 1);
            } else {
                break;
            }
        }

        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
    }

    public static long getWeekDayEndMillis(int dayOfWeek) {
        Calendar calendar = Calendar.getInstance();
        setToWeekDayEnd(calendar, dayOfWeek);
        return calendar.getTimeInMillis();
    }

    public static long getPreviousWeekDayStart(long timeInMillis, int dayOfWeek) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        setToWeekDayStart(calendar, dayOfWeek);
        // Start of the week before the one containing timeInMillis.
        calendar.add(Calendar.DAY_OF_WEEK, -7);
        return calendar.getTimeInMillis();
    }

    /**
     * 将指定时间设置为指定月和日后的时间
     */
    public static long getMonthDayMillis(long baseMillis, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(baseMillis);
        setMonthAndDay(calendar, month, day);
        return calendar.getTimeInMillis();
    }


    /**
     * 将Calendar设置成一个月中指定日期的开始时间：如果today为20号，dayOfMonth为14，
     * 则为本月14号的开始时间；如果today为20号，dayOfMonth为24，
     * 则为上月24号的开始时间。
     *
     * @param calendar
     * @param dayOfMonth 几号，取值范围：1-31
     */
    public static void setDayOfMonthStart(Calendar calendar, int dayOfMonth) {
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // The month is chosen from the day before it changes: a day earlier than dayOfMonth means
        // the period began last month. Clamping then fits dayOfMonth to that month, e.g. March 20
        // with dayOfMonth 31 gives February 28 or 29.
        if (day < dayOfMonth) {
            calendar.add(Calendar.MONTH, -1);
        }
        setClampedDayOfMonth(calendar, dayOfMonth);

        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
    }

    /**
     * 将Calendar设置成指定月份和日期对应周期的结束时间
     */
    public static void setToPreviousMonthDay(Calendar calendar, int month, int day) {
        // Ends the yearly period, starting on month/day, that contains the calendar's monthly
        // period start. E.g. 2024-05-10 with March 1: start May 1, month 4 is not before 2, so
        // February 2025 and the end is 2025-02-28 23:59:59.999; from 2024-01-10 the end is
        // 2024-02-29.
        setDayOfMonthStart(calendar, day);
        if (calendar.get(Calendar.MONTH) < month) {
            calendar.set(Calendar.MONTH, month - 1);
        } else {
            if (month != Calendar.JANUARY) {
                calendar.set(Calendar.MONTH, month - 1);
                calendar.add(Calendar.YEAR, 1);
            } else {
                // A January start closes the period in December of the same year; setToPeriodEnd
                // then moves on to January day - 1 of the next year when day is above 1.
                calendar.set(Calendar.MONTH, calendar.getActualMaximum(Calendar.MONTH));
            }
        }

        setToPeriodEnd(calendar, day);
    }

    /**
     * 将Calendar设置成一个月中指定日期的结束时间：如果today为20号，dayOfMonth为16：
     * 则为下月15号的23:59:59；
     */
    public static void setToPeriodEnd(Calendar calendar, int dayOfMonth) {
        // Before dayOfMonth the period ends this month on dayOfMonth - 1; otherwise next month,
        // where Calendar.add pins the day to that month's length, e.g. January 31 with dayOfMonth
        // 31 gives January 30, then February 29 in 2024. dayOfMonth 1 ends periods on the current
        // month's last day.
        if (calendar.get(Calendar.DAY_OF_MONTH) < dayOfMonth) {
            setClampedDayOfMonth(calendar, dayOfMonth - 1);
        } else {
            if (dayOfMonth != 1) {
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth - 1);
                calendar.add(Calendar.MONTH, 1);
            } else {
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            }
        }

        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
    }

    /**
     * 安全的更改指定的日，如果指定的日比day大，比如要将day设置为31，这时，如果当前月
     * 没有31号，则将其设置为最大天数。
     *
     * @param calendar
     * @param day      几号，取值范围：1-31
     */
    public static void setClampedDayOfMonth(Calendar calendar, int day) {
        calendar
                .set(Calendar.DAY_OF_MONTH,
                        Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
    }

    /**
     * 获取指定日期所在月周期的开始时间
     *
     * @param year
     * @param month
     * @param dayOfMonth
     * @return
     */
    public static long getDayOfMonthStartMillis(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);

        // An in-range day stays in month; a day past the month's end rolls forward in the lenient
        // set and comes back clamped, e.g. (2024, 3, 31) gives April 30.
        setDayOfMonthStart(calendar, dayOfMonth);
        return calendar.getTimeInMillis();
    }

    /**
     * 获取指定日期所在月周期的结束时间
     *
     * @param month
     * @param dayOfMonth
     * @return
     */
    public static long getDayOfMonthEndMillis(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);

        setToPeriodEnd(calendar, dayOfMonth);
        return calendar.getTimeInMillis();
    }

    /**
     * 获取当前时间所在月周期的开始时间
     *
     * @param dayOfMonth
     * @return
     */
    public static long getDayStartMillis(int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        setDayOfMonthStart(calendar, dayOfMonth);
        return calendar.getTimeInMillis();
    }

    /**
     * 获取当前时间所在月周期的结束时间
     *
     * @param dayOfMonth
     * @return
     */
    public static long getDayEndMillis(int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        setToPeriodEnd(calendar, dayOfMonth);
        return calendar.getTimeInMillis();
    }

    /**
     * 将Calendar设置成指定日期的开始时间后，再设置为指定月份；
     * 如果原月份小于指定月份，则为上一年
     *
     * @param calendar
     * @param month
     * @param day
     */
    public static void setMonthAndDay(Calendar calendar, int month, int day) {
        setDayOfMonthStart(calendar, day);
        // The period start's month is read before being replaced; if it came before the target
        // month, the target is taken in the previous year. From 2024-03-20, (5, 10) gives
        // 2023-06-10 and (1, 10) gives 2024-02-10.
        int futureMonth = calendar.get(Calendar.MONTH);
        calendar.set(Calendar.MONTH, month);
        if (futureMonth < month) {
            calendar.add(Calendar.YEAR, -1);
        }
    }

    /**
     * 将指定日期设置为指定月和日后的时间
     *
     * @param year
     * @param month
     * @param day
     * @return
     */
    public static long getFutureMonthOfYearMillis(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        // The set date is already a period start in month, so for an in-range day setMonthAndDay
        // leaves it at 00:00 of that date; getYearStart(2024, 1, 0) is 2024-01-01 00:00.
        setMonthAndDay(calendar, month, day);
        return calendar.getTimeInMillis();
    }


    /**
     * 获取指定年份的年周期的开始时间，年周期从 yearStartMonth 月的 monthStartDay 日开始
     */
    public static long getYearStart(int year, int monthStartDay, int yearStartMonth) {
        return getFutureMonthOfYearMillis(year, yearStartMonth, monthStartDay);
    }

    /**
     * 获取指定年份的年周期的结束时间，年周期从 yearStartMonth 月的 monthStartDay 日开始
     */
    public static long getYearEnd(int year, int monthStartDay, int yearStartMonth) {
        // Ends the yearly period that starts at the given date, e.g. getYearEnd(2024, 1, 0) is
        // 2024-12-31 23:59:59.999.
        return getPreviousMonthDayMillisFrom(year, yearStartMonth, monthStartDay);
    }

    /**
     * 获取开始时间和结束时间间隔天数
     *
     * @param startTime
     * @param endTime
     * @return
     */
    public static int getDaysDiff(long startTime, long endTime) {
        // Steps a day at a time from the earlier time while not past the later one, so both ends
        // count: equal times give 1, January 1 12:00 to January 2 11:00 gives 1, and 00:00 to
        // 23:59:59.999 of the next day gives 2. The count is negated when startTime is after
        // endTime; the loop runs once per day spanned.
        long start = Math.min(startTime, endTime);
        long end = Math.max(startTime, endTime);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start);
        int count = 0;
        while (calendar.getTimeInMillis() <= end) {
            ++count;
            calendar.add(Calendar.DATE, 1);
        }
        if (startTime <= endTime) {
            return count;
        } else {
            return -count;
        }
    }

    /**
     * 获取开始时间和结束时间间隔月份差值
     *
     * @param startTime
     * @param endTime
     * @return
     */
    public static int getMonthsBetween(long startTime, long endTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime);
        int startYear = calendar.get(Calendar.YEAR);
        int startMonth = calendar.get(Calendar.MONTH);

        calendar.setTimeInMillis(endTime);
        int endYear = calendar.get(Calendar.YEAR);
        int endMonth = calendar.get(Calendar.MONTH);

        // Uses only year and month fields, so January 31 to February 1 counts as 1.
        return (endYear - startYear) * 12 + (endMonth - startMonth);
    }


    /**
     * 获取指定日期的天的开始，如：2018-10-10 00:00:00.000
     *
     * @param year
     * @param month
     * @param dayOfMonth
     * @return
     */
    public static long getStartOfDayMillis(int year, int month, int dayOfMonth) {
        Calendar startCal = Calendar.getInstance();
        startCal.set(year, month, dayOfMonth);
        setToStartOfDay(startCal);
        return startCal.getTimeInMillis();
    }

    /**
     * 设置日历的时间为当天开始时间：00:00:00.000
     *
     * @param calendar
     */
    public static void setToStartOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
    }

    /**
     * 获取当天的开始时间
     *
     * @return
     */
    public static long getStartOfToday() {
        Calendar calendar = Calendar.getInstance();
        setToStartOfDay(calendar);
        return calendar.getTimeInMillis();
    }

    /**
     * 获取昨天的开始时间
     *
     * @return
     */
    public static long getYesterdayStart() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        setToStartOfDay(calendar);
        return calendar.getTimeInMillis();
    }

    public static long getEndOfToday() {
        Calendar calendar = Calendar.getInstance();
        setToEndOfDay(calendar);
        return calendar.getTimeInMillis();
    }

    public static long getYesterdayEnd() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        setToEndOfDay(calendar);
        return calendar.getTimeInMillis();
    }



    /**
     * 设置日历的时间为当天最后时间：23:59:59.999
     *
     * @param calendar
     */
    public static void setToEndOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
    }

    /**
     * 获取指定日期的天的结束，如：2018-10-10 23:59:59.999
     *
     * @param year
     * @param month
     * @param dayOfMonth
     * @return
     */
    public static long getEndOfDayMillis(int year, int month, int dayOfMonth) {
        Calendar endCal = Calendar.getInstance();
        endCal.set(Calendar.YEAR, year);
        endCal.set(Calendar.MONTH, month);
        endCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        setToEndOfDay(endCal);
        return endCal.getTimeInMillis();
    }


    /**
     * 获取时间的年份
     *
     * @param timeMillis
     * @return
     */
    public static int getYear(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * 获取时间的月份
     *
     * @param timeMillis
     * @return
     */
    public static int getMonth(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        return calendar.get(Calendar.MONTH);
    }

    /**
     * 获取时间所属的月份日
     *
     * @param timeMillis
     * @return
     */
    public static int getDayOfMonth(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 获取时间的小时(0-23)
     */
    public static int getHour(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * 取 dateMillis 的日期和 timeMillis 的时刻
     */
    public static long combineDateAndTime(long dateMillis, long timeMillis) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(timeMillis);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateMillis);
        // The date comes from dateMillis and the four time-of-day fields from timeMillis, both
        // read in the default time zone.
        calendar.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, time.get(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, time.get(Calendar.MILLISECOND));
        return calendar.getTimeInMillis();
    }

    /**
     * 获取时间所在月的最大天数
     *
     * @param timeMillis
     * @return
     */
    public static int getMaxDayOfMonth(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }


    // 获取每月周期的结束时间，beginDateOfMonth为周期开始日
    public static long getPeriodEnd(int beginDateOfMonth, boolean lastOneDay) {
        // End of the most recently finished monthly period, or -1 for a non-positive day. Without
        // lastOneDay periods run from beginDateOfMonth to the day before it: on March 20, day 10
        // gives March 9 23:59:59.999 and day 25 gives February 24. With lastOneDay they run from
        // the day after it through it, so on March 20 day 20 gives February 20.
        if (beginDateOfMonth <= 0) {
            return -1;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int nowDate = calendar.get(Calendar.DAY_OF_MONTH);
        if (lastOneDay) {
            if (nowDate <= beginDateOfMonth) {
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.add(Calendar.MONTH, -1);
            }
            setClampedDayOfMonth(calendar, beginDateOfMonth);
        } else {
            if (nowDate < beginDateOfMonth) {
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.add(Calendar.MONTH, -1);
            }
            setClampedDayOfMonth(calendar, beginDateOfMonth);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        setToEndOfDay(calendar);
        return calendar.getTimeInMillis();
    }

    // 每月周期结束时间的下一毫秒
    public static long getNextPeriodStart(int beginDateOfMonth, boolean lastOneDay) {
        if (beginDateOfMonth <= 0) {
            return -1;
        }
        // One millisecond after that end, which is 00:00 on the first day of the current period.
        return getPeriodEnd(beginDateOfMonth, lastOneDay) + 1;
    }

    public static long getPeriodStart(int beginDateOfMonth, boolean lastOneDay) {
        if (beginDateOfMonth <= 0) {
            return -1;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int nowDate = calendar.get(Calendar.DAY_OF_MONTH);


        // Start of the period before the current one, matching getPeriodEnd: on March 20, day 10
        // without lastOneDay gives February 10 00:00, and day 20 with lastOneDay gives January 21.
        // Day 1 is set before the month steps so the clamp uses the target month's length.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        if (lastOneDay) {
            if (nowDate > beginDateOfMonth) {
                calendar.add(Calendar.MONTH, -1);
            } else {
                calendar.add(Calendar.MONTH, -2);
            }
            setClampedDayOfMonth(calendar, beginDateOfMonth);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        } else {
            if (nowDate >= beginDateOfMonth) {
                calendar.add(Calendar.MONTH, -1);
            } else {
                calendar.add(Calendar.MONTH, -2);
            }
            setClampedDayOfMonth(calendar, beginDateOfMonth);
        }
        setToStartOfDay(calendar);
        return calendar.getTimeInMillis();
    }

    /**
     * 获取当前时间按指定月份和日期对应周期的结束时间
     */
    public static long getPreviousMonthDayMillis(int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // End of the yearly period, starting on month/day, that contains now.
        setToPreviousMonthDay(calendar, month, day);
        return calendar.getTimeInMillis();
    }

    /**
     * 获取指定日期按指定月份和日期对应周期的结束时间
     */
    public static long getPreviousMonthDayMillisFrom(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        setToPreviousMonthDay(calendar, month, day);
        return calendar.getTimeInMillis();
    }

    /**
     * 获取指定月和日对应的时间，如果当前月份小于指定月份，则为上一年
     *
     * @param month
     * @param day
     * @return
     */
    public static long getMillisOfMonthDay(int month, int day) {
        Calendar calendar = Calendar.getInstance();
        setMonthAndDay(calendar, month, day);
        return calendar.getTimeInMillis();
    }
}
