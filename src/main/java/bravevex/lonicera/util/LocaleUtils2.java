/*
 * Answers locale questions for a Context: its configured locale with the JVM default as fallback,
 * a context rewrapped with another locale, language and layout-direction checks, the first
 * weekday, the local currency and whether numbers use grouping. Most checks go through getLocale,
 * so they follow the context's configuration rather than the default locale.
 */
package bravevex.lonicera.util;

import android.content.Context;
import android.content.res.Configuration;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;

/**
 * 语言区域相关的工具类
 */
public class LocaleUtils2 {

    /**
     * 上下文配置中的语言区域
     */
    public static Locale getLocale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        Locale locale = configuration.locale;
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * 返回使用指定语言区域的上下文；locale 为空时原样返回
     */
    public static Context wrapContext(Context context, Locale locale) {
        if (locale == null) {
            return context;
        }
        // The configuration is copied, so the original context's resources keep their own locale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    public static boolean isChineseLocale(Context context) {
        return "zh".equals(getLocale(context).getLanguage());
    }

    /**
     * 从右到左书写的语言区域
     */
    public static boolean isRtl(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == android.view.View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * 中文、日文、韩文
     */
    public static boolean isCjkLocale(Context context) {
        String language = getLocale(context).getLanguage();
        return "zh".equals(language) || "ja".equals(language) || "ko".equals(language);
    }

    /**
     * 该语言区域的一周是否从周一开始
     */
    public static boolean isWeekStartMonday(Context context) {
        return Calendar.getInstance(getLocale(context)).getFirstDayOfWeek() == Calendar.MONDAY;
    }

    /**
     * 语言区域所在国家的币种代码，无法确定时返回空字符串
     */
    public static String getLocalCurrencyCode(Context context) {
        try {
            // Currency.getInstance throws IllegalArgumentException when the locale has no country
            // or the country is unknown, such as a language-only locale; that case becomes an
            // empty string.
            Currency currency = Currency.getInstance(getLocale(context));
            return currency != null ? currency.getCurrencyCode() : "";
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * 新账本的默认币种：语言区域所在国家的币种，无法确定时为美元
     */
    public static String getDefaultCurrencyCode(Context context) {
        String code = getLocalCurrencyCode(context);
        // An empty local code, for example from a language-only locale, falls back to USD.
        return code.isEmpty() ? "USD" : code;
    }

    /**
     * 该语言区域的数字格式是否不使用千位分隔符
     */
    public static boolean usesNoThousandsSeparator(Context context) {
        NumberFormat nf = NumberFormat.getInstance(getLocale(context));
        if (!nf.isGroupingUsed()) {
            return true;
        }
        // Grouping switched off, or a DecimalFormat grouping size of 0, both mean no thousands
        // separator; any other format type with grouping on counts as using one.
        return nf instanceof DecimalFormat && ((DecimalFormat) nf).getGroupingSize() == 0;
    }
}
