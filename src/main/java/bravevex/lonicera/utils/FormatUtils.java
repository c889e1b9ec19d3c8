/*
 * Turns numbers and time values into display text: plain, percent and currency numbers through
 * java.text.NumberFormat, and dates, weekdays, ranges, durations and relative "time ago" text
 * through Calendar, SimpleDateFormat, fixed month and weekday tables, string resources and
 * DateUtils. Every method is static, and the only shared state is the constant tables. Each
 * formatter that needs a NumberFormat, Calendar or SimpleDateFormat builds its own with the
 * default locale and time zone. The year/month/day overloads build a Calendar and pass its millis
 * to the millisecond overload, and the range, currency and relative formatters reuse the simpler
 * formatters. Month arguments are 0-based, and weekday arguments follow Calendar.DAY_OF_WEEK.
 */
package bravevex.lonicera.utils;

import android.content.Context;
import android.text.TextUtils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import bravevex.lonicera.R;
import bravevex.lonicera.util.DateUtils;

/**
 * 数字及日期时间格式化工具类。
 */
public class FormatUtils {
    /**
     * Returned instead of a weekday name by the formatShortWeekDay overloads when their today flag
     * is set and the time falls on the current day.
     */
    private static final String TODAY = "今日";
    /**
     * Indexed by the 0-based Calendar.MONTH value, so index 0 is the first month; an index outside
     * 0-11 throws ArrayIndexOutOfBoundsException in formatMonth and formatYearMonth.
     */
    private static final String[] UPPER_MONTHS = {
            "一月", "二月", "三月", "四月", "五月", "六月", "七月", "八月", "九月", "十月", "十一月", "十二月"};
    private static final String[] UPPER_SHORT_MONTHS = {
            "一", "二", "三", "四", "五", "六", "七", "八", "九", "十", "十一", "十二"};
    /**
     * Starts at Sunday because Calendar.SUNDAY is 1 and Calendar.SATURDAY is 7, so DAY_OF_WEEK
     * minus 1 is the index.
     */
    private static final String[] UPPER_SHORT_WEEKS = {
            "周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    /**
     * 把指定值格式化为数字文本。
     *
     * @param value         要格式化的数字
     * @param decimalDigits 小数点之后固定输出的位数
     * @param positive      若值为正数，是否要输出正数符号
     * @return 返回格式化后的文本
     */
    public static String formatNumber(double value, int decimalDigits, boolean positive) {
        // Equal minimum and maximum fraction digits round and pad to exactly decimalDigits, e.g.
        // 1234.5 with 2 gives "1,234.50" in a locale that groups with commas.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(true);
        nf.setMaximumFractionDigits(decimalDigits);
        nf.setMinimumFractionDigits(decimalDigits);

        // The "+" is added only above zero, so zero and negative values come back exactly as
        // NumberFormat wrote them.
        return value > 0 && positive ? "+" + nf.format(value) : nf.format(value);
    }

    /**
     * Same as the four-argument overload, with digit grouping switched on.
     */
    public static String formatNumber(double value, int fractionDigits, int lookZeroDigits) {
        return formatNumber(true, value, fractionDigits, lookZeroDigits);
    }

    /**
     * Shows at least fractionDigits decimals, but lets a small value keep extra decimals up to its
     * first non-zero digit, looking no further than lookZeroDigits places. For 0.00123 with
     * fractionDigits 2 and lookZeroDigits 4, the probe is "0.0012", the scan counts 3 places up to
     * the '1', and the result is "0.001". For 0.00001 the probe is "0.0000", so the result is
     * "0.00".
     */
    public static String formatNumber(boolean groupingUsed, double value, int fractionDigits, int lookZeroDigits) {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(groupingUsed);
        nf.setMaximumFractionDigits(lookZeroDigits);
        nf.setMinimumFractionDigits(lookZeroDigits);
        // The probe text has exactly lookZeroDigits decimals, and the code below scans it to see
        // how far after the '.' the first non-zero decimal lies.
        String maxFormat = nf.format(value);
        int dotpos = maxFormat.indexOf('.');
        int minNotZeroDigits = 0;
        // The cast truncates toward zero, so intValue is 0 for any value strictly between -1 and
        // 1.
        int intValue = (int) (value / 1.0);
        // With no required decimals and an absolute value of at least 1, no decimals are shown, so
        // 12.3456 gives "12". A value such as 0.5 still goes through the scan and gives "0.5".
        if (fractionDigits == 0 && intValue != 0) {
            minNotZeroDigits = 0;
        } else {
            if (dotpos >= 0) {
                boolean isZero = true;
                // Counts decimal places up to and including the first non-zero digit; the count is
                // kept only if such a digit turns up.
                for (int i = dotpos + 1; i < maxFormat.length(); i++) {
                    minNotZeroDigits++;
                    if (maxFormat.charAt(i) != '0') {
                        isZero = false;
                        break;
                    }
                }
                // When every probed decimal is zero, the small part is ignored and only
                // fractionDigits are shown.
                if (isZero) {
                    minNotZeroDigits = fractionDigits;
                }
            } else {
                // There is no '.' in the probe, as when lookZeroDigits is 0, so only
                // fractionDigits are used.
                minNotZeroDigits = fractionDigits;
            }
        }

        // The maximum is never below fractionDigits, so it agrees with the minimum set next, and
        // NumberFormat drops trailing zeros beyond the minimum.
        nf.setMaximumFractionDigits(Math.max(fractionDigits, minNotZeroDigits));
        nf.setMinimumFractionDigits(fractionDigits);
        return nf.format(value);
    }

    /**
     * 把指定值格式化为百分比文本
     *
     * @param value         要格式化的比例(例如：0.123，返回的格式化结果则是12.3%)
     * @param decimalDigits 小数点之后固定输出的位数
     * @param positive      若值为正数，是否要输出正数符号
     * @return 返回格式化后的文本
     */
    public static String formatPercent(double value, int decimalDigits, boolean positive) {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(true);
        nf.setMaximumFractionDigits(decimalDigits);
        nf.setMinimumFractionDigits(decimalDigits);
        // The value is scaled by 100 only when it is formatted, so decimalDigits counts decimals
        // of the percentage; the sign test uses the unscaled value, which has the same sign.
        return value > 0 && positive ? "+" + nf.format(value * 100) + "%" : nf.format(value * 100) + "%";
    }

    /**
     * 把指定值格式化为货币文本
     *
     * @param context       上下文
     * @param value         要格式化的数值
     * @param decimalDigits 小数点之后固定输出的位数
     * @param symbol        货币符号
     * @return 返回格式化后的文本
     */
    public static String formatCurrency(Context context, double value, int decimalDigits, String symbol) {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(true);
        nf.setMaximumFractionDigits(decimalDigits);
        nf.setMinimumFractionDigits(decimalDigits);

        String text = nf.format(value);
        // A null or empty symbol falls back to the com_rmb_unit string resource; this is the only
        // use of context.
        if (TextUtils.isEmpty(symbol)) {
            symbol = context.getResources().getString(R.string.com_rmb_unit);
        }
        // The minus sign is moved in front of the symbol, so -1234.5 with 2 digits and symbol "$"
        // gives "-$1,234.50" with comma grouping, not "$-1,234.50".
        return text.startsWith("-") ? "-" + symbol + text.substring(1) : symbol + text;
    }

    /**
     * Symbol handling is the same as in the other overload, but the number comes from the
     * lookZeroDigits formatter, so very small amounts can show more than fractionDigits decimals.
     */
    public static String formatCurrency(Context context, double value, int fractionDigits, int lookZeroDigits, String symbol) {
        String text = formatNumber(value, fractionDigits, lookZeroDigits);
        if (TextUtils.isEmpty(symbol)) {
            symbol = context.getResources().getString(R.string.com_rmb_unit);
        }
        return text.startsWith("-") ? "-" + symbol + text.substring(1) : symbol + text;
    }

    /**
     * 把指定时间格式化为 xx 月  xx 年
     *
     * @param milliseconds 时间值(UTC毫秒数)
     * @return 返回格式化后的文本
     */
    public static String formatYearMonth(long milliseconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliseconds);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        return formatYearMonth(year, month);
    }

    /**
     * 把指定时间格式化为 xx 月  xx 年
     *
     * @param year  公历年
     * @param month 公历月[0-11]
     * @return 返回格式化后的文本
     */
    public static String formatYearMonth(int year, int month) {
        // The output is the month name, two spaces, then the year as digits without grouping.
        return UPPER_MONTHS[month] + "  " + year;
    }

    public static String formatShortMonth(int month) {
        return UPPER_SHORT_MONTHS[month];
    }

    public static String formatShortWeekDay(int weekday) {//weekday范围[1-7]
        return UPPER_SHORT_WEEKS[weekday - 1];
    }

    public static String formatShortWeekDay(long milliseconds, boolean today) {
        // The current-day check comes first, so with today set, any time on the current day gives
        // TODAY whatever its weekday.
        if (today && DateUtils.isSameDay(milliseconds, System.currentTimeMillis())) {
            return TODAY;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliseconds);
        return formatShortWeekDay(calendar.get(Calendar.DAY_OF_WEEK));
    }

    public static String formatShortWeekDay(int year, int month, int day, boolean today) {
        Calendar calendar = Calendar.getInstance();
        // set(year, month, day) keeps the time-of-day fields from getInstance, so the millis carry
        // the current clock time. Calendar is lenient by default, so an out-of-range day rolls
        // into the next month instead of failing.
        calendar.set(year, month, day);
        if (today && DateUtils.isSameDay(calendar.getTimeInMillis(), System.currentTimeMillis())) {
            return TODAY;
        }
        return formatShortWeekDay(calendar.get(Calendar.DAY_OF_WEEK));
    }

    public static String formatMonth(int month) {
        return UPPER_MONTHS[month];
    }

    /**
     * 把指定时间格式化为标准日期
     *
     * @param milliseconds 时间值(UTC毫秒数)
     * @return 返回格式化后的文本
     */
    public static String formatDate(long milliseconds) {
        // A new SimpleDateFormat is built on every call, so no formatter instance is shared
        // between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(new Date(milliseconds));
    }

    public static String formatDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        return formatDate(calendar.getTimeInMillis());
    }

    /**
     * 把指定时间格式化为标准日期及时间
     *
     * @param milliseconds 时间值(UTC毫秒数)
     * @return 返回格式化后的文本
     */
    public static String formatDateTime(long milliseconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(new Date(milliseconds));
    }

    public static String formatDateShortTime(long milliseconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return format.format(new Date(milliseconds));
    }

    public static String formatHourMinute(long milliseconds) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        return format.format(new Date(milliseconds));
    }


    /**
     * 格式化为一天中的时间
     */
    public static String formatTime(long milliseconds) {
        // "hh" with "a" gives a 12-hour clock and the locale's AM/PM marker, unlike the 24-hour HH
        // patterns of the other time formatters.
        SimpleDateFormat format = new SimpleDateFormat("hh:mm a");
        return format.format(new Date(milliseconds));
    }

    /**
     * 把指定时间格式化为周描述
     *
     * @param milliseconds 时间值(UTC毫秒数)
     * @param today        当天是否特殊显示
     * @return 返回格式化后的文本
     */
    public static String formatWeek(long milliseconds, boolean today) {
        SimpleDateFormat format = null;
        // Chinese characters are not pattern letters, so SimpleDateFormat copies them as literal
        // text; on the current day they stand in for the E weekday name, which otherwise comes
        // from the default locale.
        if (today && DateUtils.isSameDay(milliseconds, System.currentTimeMillis())) {
            format = new SimpleDateFormat("今日，MM月dd日");
        } else {
            format = new SimpleDateFormat("E，MM月dd日");
        }
        return format.format(new Date(milliseconds));
    }

    /**
     * 把指定时间格式化为周描述
     *
     * @param milliseconds 时间值(UTC毫秒数)
     * @param today        当天是否特殊显示
     * @return 返回格式化后的文本
     */
    public static String formatYearWeek(long milliseconds, boolean today) {
        SimpleDateFormat format = null;
        if (today && DateUtils.isSameDay(milliseconds, System.currentTimeMillis())) {
            format = new SimpleDateFormat("今日，yyyy年MM月dd日");
        } else {
            format = new SimpleDateFormat("E，yyyy年MM月dd日");
        }
        return format.format(new Date(milliseconds));
    }


    /**
     * Same choice as formatYearWeek, but the weekday or the literal today text comes after the
     * date instead of before it.
     */
    public static String formatYearWeekPost(long milliseconds, boolean today) {
        SimpleDateFormat format = null;
        if (today && DateUtils.isSameDay(milliseconds, System.currentTimeMillis())) {
            format = new SimpleDateFormat("yyyy年MM月dd日，今日");
        } else {
            format = new SimpleDateFormat("yyyy年MM月dd日，E");
        }
        return format.format(new Date(milliseconds));
    }


    /**
     * 把指定时间格式化为周描述
     *
     * @param year  公历年
     * @param month 公历月(从0开始)
     * @param day   公历日
     * @param today 当天是否特殊显示
     * @return 返回格式化后的文本
     */
    public static String formatWeek(int year, int month, int day, boolean today) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        return formatWeek(calendar.getTimeInMillis(), today);
    }


    /**
     * 把指定时间格式化为MM月dd日
     *
     * @param milliseconds 时间值(UTC毫秒数)
     * @return 返回格式化后的文本
     */
    public static String formatMonthDay(long milliseconds) {
        SimpleDateFormat format = new SimpleDateFormat("MM月dd日");
        return format.format(new Date(milliseconds));
    }


    public static String formatWeekRange(long start, long end) {
        // The endpoints are ordered first, so the arguments may come either way round; today is
        // passed as false, so both ends show weekday names.
        long startTime = Math.min(start, end);
        long endTime = Math.max(start, end);

        return formatWeek(startTime, false) + " - " + formatWeek(endTime, false);
    }

    public static String formatShortWeekRange(long start, long end) {
        // The year is never printed, so ranges in different years show only months and days.
        long startTime = Math.min(start, end);
        long endTime = Math.max(start, end);

        int startDay = DateUtils.getDayOfMonth(startTime);
        int endDay = DateUtils.getDayOfMonth(endTime);
        int startMonth = DateUtils.getMonth(startTime);
        int endMonth = DateUtils.getMonth(endTime);
        // The end month is printed only when it differs, e.g. the 5th to the 11th of March gives
        // "3月5 - 11日" and the 29th of March to the 4th of April "3月29 - 4月4日".
        return (startMonth + 1) + "月" + startDay + " - " + (endMonth != startMonth ? (endMonth + 1) + "月" : "") + endDay + "日";
    }


    public static String formatMonthRange(long start, long end) {
        Calendar calendar = Calendar.getInstance();
        long startTime = Math.min(start, end);
        long endTime = Math.max(start, end);

        calendar.setTimeInMillis(startTime);
        int startYear = calendar.get(Calendar.YEAR);
        int startMonth = calendar.get(Calendar.MONTH);

        calendar.setTimeInMillis(endTime);
        int endYear = calendar.get(Calendar.YEAR);
        int endMonth = calendar.get(Calendar.MONTH);

        // When the years are equal or consecutive, the year is written once, after the end month;
        // e.g. month index 10 of year Y to month index 1 of year Y+1 gives both month names, then
        // Y+1. A gap of two or more years writes each year after its month.
        if (startYear + 1 == endYear || startYear == endYear) {
            return formatMonth(startMonth) + " - " + formatMonth(endMonth) + "  " + endYear;
        } else {
            return formatMonth(startMonth) + "  " + startYear + " - " + formatMonth(endMonth) + "  " + endYear;
        }
    }

    public static String formatDuration(Context context, long duration, boolean hasMinute, boolean hasSecond) {
        // Splits the duration by repeated division and remainder: 90,061,000 ms gives 90061 s,
        // which becomes 1501 min and 1 s, then 25 h and 1 min, then 1 day and 1 h.
        long seconds = duration / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;
        long hours = minutes / 60;
        minutes = minutes % 60;
        long days = hours / 24;
        hours = hours % 24;

        StringBuilder sb = new StringBuilder();
        // Days and hours appear whenever they are non-zero, and the flags hide only minutes and
        // seconds. Zero units are skipped, so a negative duration or one below the shown units
        // gives an empty string.
        if (days > 0) {
            sb.append(days).append(context.getString(R.string.time_day));
        }
        if (hours > 0) {
            sb.append(hours).append(context.getString(R.string.time_hour));
        }
        if (minutes > 0 && hasMinute) {
            sb.append(minutes).append(context.getString(R.string.time_minute));
        }
        if (seconds > 0 && hasSecond) {
            sb.append(seconds).append(context.getString(R.string.time_second));
        }

        return sb.toString();
    }


    /**
     * 把更新时间格式化为相对于当前时间的描述
     */
    public static String formatUpdateTime(Context context, long updateTime) {
        long currentTime = System.currentTimeMillis();
        String timeText;

        if (updateTime > currentTime + 240000) {// 在当前时间的4分钟之后
            timeText = FormatUtils.formatDateTime(updateTime);
        } else {
            // A time up to 4 minutes ahead reaches here with a negative difference, so it lands in
            // the seconds < 60 case.
            long seconds = (currentTime - updateTime) / 1000;
            long minutes = seconds / 60;
            long hours = minutes / 60;
            long days = hours / 24;
            long weeks = days / 7;
            // months comes from DateUtils.getMonthsBetween, not from the day count.
            long months = DateUtils.getMonthsBetween(updateTime, currentTime);

            // Tests run from the smallest unit up, so each one only sees differences that failed
            // every earlier test; a difference of 3 hours gives hours 3 and reaches the hour
            // branch.
            if (seconds < 60) {//60秒
                timeText = context.getString(R.string.time_just_now);
            } else if (minutes < 60) {//一分钟
                timeText = context.getString(R.string.time_minute_ago, minutes);
            } else if (hours < 24) {//一小时
                // Under 24 hours but across midnight, the result is the yesterday string instead
                // of an hour count.
                if (DateUtils.isSameDay(updateTime, currentTime)) {
                    timeText = context.getString(R.string.time_hour_ago, hours);
                } else {
                    timeText = context.getString(R.string.time_yesterday);
                }
            } else if (days < 7) {//一天
                // Both times go through DateUtils.getPreviousWeekDayStart with Calendar.MONDAY;
                // only equal results give the day count, otherwise the last-week string.
                if (DateUtils.getPreviousWeekDayStart(updateTime, Calendar.MONDAY) == DateUtils.getPreviousWeekDayStart(currentTime, Calendar.MONDAY)) {
                    timeText = context.getString(R.string.time_day_ago, days);
                } else {
                    timeText = context.getString(R.string.time_last_week);
                }
            } else if (weeks < 5) {//一周
                // Under five weeks, a change of month switches from the week count to the
                // last-month string.
                if (DateUtils.isSameMonth(updateTime, currentTime)) {
                    timeText = context.getString(R.string.time_week_ago, weeks);
                } else {
                    timeText = context.getString(R.string.time_last_month);
                }
            } else if (months < 12) {//一月
                // Under twelve months, a change of year switches to the last-year string; twelve
                // or more falls through to the plain date.
                if (DateUtils.isSameYear(updateTime, currentTime)) {
                    timeText = context.getString(R.string.time_month_ago, months);
                } else {
                    timeText = context.getString(R.string.time_last_year);
                }
            } else {
                timeText = FormatUtils.formatDate(updateTime);
            }
        }

        return timeText;
    }

}
