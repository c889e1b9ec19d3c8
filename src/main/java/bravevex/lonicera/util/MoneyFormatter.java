/*
 * Turns numbers, money amounts and dates into display text. Every number helper gets a fresh
 * NumberFormat from numberFormat, which fixes the fraction digits. isPositive decides when a sign
 * or arrow is shown by looking at the value as it will be rounded. Money output also reads
 * AppSettings for grouping, trailing zeros and the currency symbol. Date helpers build millisecond
 * times with millisOf and format them from locale-aware skeletons, and the option-list builders
 * produce arrays whose positions map to stored setting values.
 */
package bravevex.lonicera.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;

import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import bravevex.lonicera.R;
import bravevex.lonicera.settings.AppSettings;

/**
 * 金额、数字及日期的格式化工具类
 * <p>
 * 月份与 Calendar.MONTH 一致从 0 开始，星期与 Calendar.DAY_OF_WEEK 一致(1 为周日)，季度从 1 开始。
 */
public class MoneyFormatter {

    // ------------------------------------------------------------------ 数字

    private static NumberFormat numberFormat(int scale, boolean grouping) {
        // A new instance is returned on each call, so callers may change it freely; it uses the
        // default locale, not the context's.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(grouping);
        // Setting both limits to scale pads and rounds to exactly that many decimals, e.g. 3.14159
        // at scale 2 gives 3.14 and 2 gives 2.00.
        nf.setMaximumFractionDigits(scale);
        nf.setMinimumFractionDigits(scale);
        return nf;
    }

    /**
     * 按固定小数位数格式化，带千位分隔符
     */
    public static String formatNumber(double value, int scale) {
        return format(value, scale, true);
    }

    /**
     * 按固定小数位数格式化
     *
     * @param grouping 是否使用千位分隔符(写入输入框的文本不使用)
     */
    public static String format(double value, int scale, boolean grouping) {
        return numberFormat(scale, grouping).format(value);
    }

    public static String format(double value, int scale, int lookZeroDigits) {
        return formatValue(true, value, scale, lookZeroDigits);
    }

    /**
     * 至少输出 scale 位小数；数值在该精度下显示为 0 时，最多放宽到 lookZeroDigits 位，
     * 使第一个非零数字可见，例如 0.00123 (2, 4) 输出 0.001
     */
    public static String formatValue(boolean grouping, double value, int scale, int lookZeroDigits) {
        int digits = scale;
        // Each pass adds a decimal while the value would still round to zero: for 0.00123 with
        // scale 2 and lookZeroDigits 4, 0.123 < 0.5 moves to 3 digits, and 1.23 stops the loop,
        // giving 0.001. A value of zero never widens.
        while (digits < lookZeroDigits && value != 0 && Math.abs(value) * Math.pow(10, digits) < 0.5) {
            digits++;
        }
        // The minimum stays at scale, so extra digits appear only when needed and trailing zeros
        // beyond scale are dropped.
        NumberFormat nf = numberFormat(scale, grouping);
        nf.setMaximumFractionDigits(digits);
        return nf.format(value);
    }

    /**
     * 正数带 "+"，负数带 "-"，零不带符号
     */
    public static String formatSignedAmount(double value, int scale, boolean grouping) {
        String text = format(value, scale, grouping);
        // Negative values already carry the formatter's minus; a value that rounds to zero at this
        // scale gets no plus.
        return isPositive(value, scale) ? "+" + text : text;
    }

    /**
     * 把比例格式化为百分比，例如 0.123 输出 12.3%
     *
     * @param positive 正数是否带 "+"
     */
    public static String formatPercent(double ratio, int scale, boolean positive) {
        String text = format(ratio * 100, scale, true) + "%";
        return positive && isPositive(ratio * 100, scale) ? "+" + text : text;
    }

    /**
     * 绝对值小于一万时完整输出，否则输出缩写
     */
    public static String formatNumberShort(double value, int scale, boolean grouping) {
        // Below ten thousand the full number is kept, so 9876 stays whole while 12500 becomes
        // 12.5K.
        return Math.abs(value) < 10000 ? format(value, scale, grouping) : formatShort(value);
    }

    /**
     * 缩写的数字，例如 950、12.5K、3.2M、1.1B
     */
    public static String formatShort(double value) {
        double abs = Math.abs(value);
        String unit = "";
        double scaled = value;
        // Thresholds are checked largest first on the absolute value while the sign stays in
        // scaled, so -2500000 becomes -2.5M.
        if (abs >= 1e9) {
            scaled = value / 1e9;
            unit = "B";
        } else if (abs >= 1e6) {
            scaled = value / 1e6;
            unit = "M";
        } else if (abs >= 1e3) {
            scaled = value / 1e3;
            unit = "K";
        }
        NumberFormat nf = numberFormat(0, true);
        // Scaled values keep at most one decimal and unscaled ones at most two; the minimum is 0,
        // so 3.0M prints as 3M.
        nf.setMaximumFractionDigits(unit.isEmpty() ? 2 : 1);
        return nf.format(scaled) + unit;
    }

    /**
     * 文件大小，例如 512 B、1.5 KB、2.3 MB
     */
    public static String formatSize(long bytes) {
        // Values below 1024 print as whole bytes with no unit conversion.
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes;
        int unit = -1;
        // unit starts at -1 and the first division always happens, so the unit is at least KB; the
        // loop stops at TB however large the value: 1536 bytes gives 1.5 KB.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        NumberFormat nf = numberFormat(0, true);
        nf.setMaximumFractionDigits(1);
        return nf.format(size) + " " + units[unit];
    }

    private static boolean isPositive(double value, int scale) {
        // Rounds at the display scale so tiny values count as zero: 0.004 at scale 2 rounds to 0
        // and is not positive.
        return value > 0 && Math.round(value * Math.pow(10, scale)) != 0;
    }

    // ------------------------------------------------------------------ 金额

    /**
     * 金额文本：货币符号在前，负号在货币符号之前，例如 -$12.50
     */
    public static String format(Context context, double value, int scale, String symbol) {
        return format(context, value, scale, symbol, false, true);
    }

    /**
     * 按显示设置输出：千位分隔符、末尾的 0 (保留两位小数时才保留)、货币符号
     *
     * @param signed   正数是否带 "+"
     * @param grouping 是否使用千位分隔符
     */
    public static String format(Context context, double value, int scale, String symbol, boolean signed, boolean grouping) {
        AppSettings settings = AppSettings.getInstance(context);
        NumberFormat nf = numberFormat(scale, grouping && settings.isThousandsSeparator());
        // Without the force-two-decimals setting, trailing zeros are dropped: 12.50 prints as 12.5
        // and 12.00 as 12.
        nf.setMinimumFractionDigits(settings.isForceTwoDecimalPlaces() ? scale : 0);
        // The absolute value is formatted so that the sign can be placed before the currency
        // symbol.
        String text = nf.format(Math.abs(value));
        String sign = "";
        // A negative value that rounds to zero gets no minus, which avoids -0.00; the plus is
        // added only when signed is set.
        if (value < 0 && isPositive(-value, scale)) {
            sign = "-";
        } else if (signed && isPositive(value, scale)) {
            sign = "+";
        }
        // The symbol is left out when it is empty or when the display-currency-symbol setting is
        // off: -12.5 with $ gives -$12.50 when two decimals are forced.
        return sign + (TextUtils.isEmpty(symbol) || !settings.isDisplayCurrencySymbol() ? "" : symbol) + text;
    }

    /**
     * 变化比例：上升或下降的箭头(大小为 arrowSizePx 像素)加百分比
     */
    public static CharSequence formatChangeRatio(Context context, double ratio, int arrowSizePx) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // The arrow appears only when the percentage is non-zero at one decimal; a ratio of 0.0004
        // is 0.04% and gets none.
        if (isPositive(Math.abs(ratio) * 100, 1)) {
            builder.append(ratio > 0 ? "\u25B2" : "\u25BC");
            // The span covers only the arrow, so the percentage text keeps its normal size.
            builder.setSpan(new AbsoluteSizeSpan(arrowSizePx), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(' ');
        }
        // The absolute ratio is passed so the direction is shown by the arrow alone, without a
        // sign.
        builder.append(formatPercent(Math.abs(ratio), 1, false));
        return builder;
    }

    // ------------------------------------------------------------------ 日期

    private static Locale locale(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale != null ? locale : Locale.getDefault();
    }

    private static String formatSkeleton(Context context, String skeleton, long millis) {
        return formatSkeleton(locale(context), skeleton, millis);
    }

    private static String formatSkeleton(Locale locale, String skeleton, long millis) {
        // getBestDateTimePattern arranges the skeleton fields in the locale's own order and
        // separators.
        String pattern = android.text.format.DateFormat.getBestDateTimePattern(locale, skeleton);
        return new SimpleDateFormat(pattern, locale).format(new Date(millis));
    }

    private static long millisOf(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear() resets every field, including the time, so the result is local midnight of that
        // day; month is zero-based.
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTimeInMillis();
    }

    private static String timeSkeleton(Context context) {
        // Follows the user's 12 or 24 hour system setting.
        return android.text.format.DateFormat.is24HourFormat(context) ? "Hm" : "hm";
    }

    public static String formatDate(Context context, long millis) {
        return formatSkeleton(context, "yMMMd", millis);
    }

    public static String formatDate(long millis, Locale locale) {
        return formatSkeleton(locale, "yMMMd", millis);
    }

    public static String formatDate(Context context, int year, int month, int day) {
        return formatDate(context, millisOf(year, month, day));
    }

    public static String formatShortDate(Context context, long millis) {
        return formatSkeleton(context, "MMMd", millis);
    }

    public static String formatLongDate(Context context, long millis) {
        return formatSkeleton(context, "yMMMMEEEEd", millis);
    }

    public static String formatDateTime(Context context, long millis) {
        return formatSkeleton(context, "yMMMd" + timeSkeleton(context), millis);
    }

    public static String formatTime(Context context, long millis) {
        return formatSkeleton(context, timeSkeleton(context), millis);
    }

    public static String formatTime(long millis) {
        return java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(new Date(millis));
    }

    /**
     * 用于文件名的时间，例如 20240305_142530
     */
    public static String formatFileTime(Context context, long millis) {
        // Locale.US keeps the digits ASCII in every locale, so file names sort by time.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(millis));
    }

    /**
     * 日期范围，同一年内省略年份
     */
    public static String formatDateRange(Context context, long start, long end) {
        // When both ends fall in the same year, only month and day are shown; otherwise each side
        // carries its year.
        if (DateUtils.getYear(start) == DateUtils.getYear(end)) {
            return formatShortDate(context, start) + " - " + formatShortDate(context, end);
        }
        return formatDate(context, start) + " - " + formatDate(context, end);
    }

    public static String formatYear(Context context, int year) {
        // January 1 only serves to build a time within that year.
        return formatSkeleton(context, "y", millisOf(year, Calendar.JANUARY, 1));
    }

    public static String getYearName(Context context, long millis) {
        return formatYear(context, DateUtils.getYear(millis));
    }

    /**
     * @param month 月份[0-11]
     */
    public static String formatMonth(Context context, int month) {
        // getMonths is indexed 0 to 11 like Calendar.MONTH, so month must be in that range.
        return new DateFormatSymbols(locale(context)).getMonths()[month];
    }

    public static String formatYearMonth(Context context, int year, int month) {
        return formatSkeleton(context, "yMMMM", millisOf(year, month, 1));
    }

    public static String formatQuarter(Context context, int quarter) {
        return context.getString(R.string.util_quarter, quarter);
    }

    public static String formatQuarter(Context context, int year, int quarter) {
        return context.getString(R.string.util_year_quarter, year, quarter);
    }

    public static String getWeekName(Context context, int year, int week) {
        return context.getString(R.string.util_week_of_year, week);
    }

    public static String formatYearWeek(Context context, int year, int week) {
        return context.getString(R.string.util_year_week, year, week);
    }

    /**
     * 每月中的某一天
     */
    public static String formatDay(Context context, int dayOfMonth) {
        return context.getString(R.string.util_day_of_month, dayOfMonth);
    }

    /**
     * @param weekday Calendar.SUNDAY 至 Calendar.SATURDAY
     */
    public static String formatWeekday(Context context, int weekday) {
        // getWeekdays is indexed from Calendar.SUNDAY (1) to SATURDAY (7); index 0 holds an empty
        // string.
        return new DateFormatSymbols(locale(context)).getWeekdays()[weekday];
    }

    public static String formatWeekdayShort(Context context, int weekday) {
        return new DateFormatSymbols(locale(context)).getShortWeekdays()[weekday];
    }

    /**
     * 指定日期的星期简称
     *
     * @param today 当天是否显示为"今天"
     */
    public static String formatWeekday(Context context, int year, int month, int day, boolean today) {
        long millis = millisOf(year, month, day);
        // The today label is used only when asked for and the date is today according to
        // DateUtils.isToday.
        if (today && DateUtils.isToday(millis)) {
            return context.getString(R.string.app_today);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return formatWeekdayShort(context, calendar.get(Calendar.DAY_OF_WEEK));
    }

    /**
     * 从 weekStart 开始的七个星期简称
     */
    public static String[] getWeekNames(Context context, int weekStart) {
        String[] names = new String[7];
        for (int i = 0; i < 7; i++) {
            // The index shifts to zero-based, wraps with % 7 and shifts back: weekStart 2 gives 2,
            // 3, ..., 7, then 1 for i = 6.
            names[i] = formatWeekdayShort(context, (weekStart - 1 + i) % 7 + 1);
        }
        return names;
    }

    public static String formatRank(Context context, int rank) {
        return context.getString(R.string.util_rank, rank);
    }

    /**
     * 账单日等的选项：第 0 项为"无"，第 i 项为每月第 i 天
     */
    public static String[] getDayNames(Context context) {
        // There are 32 entries so the index equals the day value, with 0 meaning none.
        String[] names = new String[32];
        names[0] = context.getString(R.string.com_nothing);
        for (int day = 1; day <= 31; day++) {
            names[day] = formatDay(context, day);
        }
        return names;
    }

    /**
     * 一周起始日的选项，第 i 项对应的设置值为 i + 1(Calendar.DAY_OF_WEEK)
     */
    public static String[] getWeekStartNames(Context context) {
        String[] names = new String[7];
        for (int i = 0; i < 7; i++) {
            // Values 1 to 7 line up with Calendar.SUNDAY to SATURDAY.
            names[i] = formatWeekday(context, i + 1);
        }
        return names;
    }

    /**
     * 一月起始日的选项，第 i 项对应的设置值为 i + 1
     */
    public static String[] getMonthStartNames(Context context) {
        String[] names = new String[31];
        for (int i = 0; i < names.length; i++) {
            names[i] = formatDay(context, i + 1);
        }
        return names;
    }

    /**
     * 一年起始月的选项，第 i 项对应的设置值为 i
     */
    public static String[] getYearStartNames(Context context) {
        String[] names = new String[12];
        for (int i = 0; i < names.length; i++) {
            names[i] = formatMonth(context, i);
        }
        return names;
    }

    public static String formatWeekStart(Context context, int weekStart) {
        // Each of the three start formatters renders a stored setting value with the same
        // formatter its option list uses, so the label matches the chosen entry.
        return formatWeekday(context, weekStart);
    }

    public static String formatMonthStart(Context context, int monthStart) {
        return formatDay(context, monthStart);
    }

    public static String formatYearStart(Context context, int yearStart) {
        return formatMonth(context, yearStart);
    }
}
