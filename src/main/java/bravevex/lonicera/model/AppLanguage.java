/*
 * Maps each app language setting to its stored value and a Locale, where SYSTEM has no Locale of
 * its own and defers to the device.
 */
package bravevex.lonicera.model;

import android.content.Context;

import java.util.Locale;

import bravevex.lonicera.R;

/**
 * 应用语言，value保存在设置中
 */
public enum AppLanguage {
    SYSTEM("system", null),
    ENGLISH("en", Locale.ENGLISH),
    CHINESE_SIMPLIFIED("zh_CN", Locale.SIMPLIFIED_CHINESE),
    CHINESE_TRADITIONAL("zh_TW", Locale.TRADITIONAL_CHINESE);

    /**
     * 设备的语言，在应用语言生效之前记下
     */
    public static Locale systemLocale;

    public final String value;

    private final Locale locale;

    AppLanguage(String value, Locale locale) {
        this.value = value;
        this.locale = locale;
    }

    /**
     * An unknown or missing value follows the system.
     */
    public static AppLanguage fromValue(String value) {
        // equals is called on the constant's value, so a null argument matches nothing and returns
        // SYSTEM without an exception.
        for (AppLanguage language : values()) {
            if (language.value.equals(value)) {
                return language;
            }
        }
        return SYSTEM;
    }

    public Locale getLocale() {
        if (locale != null) {
            return locale;
        }
        // systemLocale may still be null, in which case Locale.getDefault() is used.
        return systemLocale != null ? systemLocale : Locale.getDefault();
    }

    /**
     * A language is named in itself; SYSTEM uses the app's text.
     */
    public String getDisplayName(Context context) {
        if (this == SYSTEM) {
            return context.getString(R.string.app_language_system);
        }
        // locale is non-null here because only SYSTEM lacks one; CHINESE_TRADITIONAL therefore
        // shows its name in Traditional Chinese.
        return locale.getDisplayName(locale);
    }
}
