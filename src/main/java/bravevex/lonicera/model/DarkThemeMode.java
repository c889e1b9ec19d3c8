/*
 * Defines the dark theme choices: off, follow the system, or a fixed nightly hour window. Each
 * timed window is coded as a four-digit value, with the first two digits as the start hour and the
 * rest as the end hour. fromValue turns a stored int back into a constant. getDisplayName and
 * isActive both split the decimal text of value to recover the hours, so timed codes must keep a
 * two-digit start hour.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Calendar;

import bravevex.lonicera.R;
import bravevex.lonicera.util.KeyboardUtils;

/**
 * 暗夜模式选项
 *
 */
public enum  DarkThemeMode {
    /**
     * 关闭暗夜模式
     */
    NONE(0),
    /**
     * 跟随系统偏好
     */
    FOLLOW_SYSTEM(1),

    /**
     * 20:00 ~ 6:00
     */
    H20_06(2006),

    /**
     * 20:00 ~ 8:00
     */
    H20_08(2008),

    /**
     * 22:00 ~ 6:00
     */
    H22_06(2206),

    /**
     * 22:00 ~ 8:00
     */
    H22_08(2208);

    /**
     * Persisted code for the mode; for timed modes it reads as start hour then end hour, e.g. 2006
     * means start 20 and end 6.
     */
    public final int value;

    DarkThemeMode(int value) {
        this.value = value;
    }

    /**
     * Inverse of value; any int other than the six codes throws IllegalArgumentException, so
     * stored settings must hold one of them.
     */
    public static DarkThemeMode fromValue(int value) {
        switch (value) {
            case 0:
                return DarkThemeMode.NONE;
            case 1:
                return DarkThemeMode.FOLLOW_SYSTEM;
            case 2006:
                return DarkThemeMode.H20_06;
            case 2008:
                return DarkThemeMode.H20_08;
            case 2206:
                return DarkThemeMode.H22_06;
            case 2208:
                return DarkThemeMode.H22_08;
            default:
                throw new IllegalArgumentException("unknown value:" + value);
        }
    }

    /**
     * 获取模式显示的名称
     *
     * @param context 用于获取国际化文本
     */
    public String getDisplayName(Context context) {
        if (this == FOLLOW_SYSTEM) {
            return context.getString(R.string.com_follow_system);
        }

        if (this == NONE) {
            return context.getResources().getString(R.string.setting_option_dark_theme_auto_none);
        }

        String text = String.valueOf(value);
        // Splits the code after two digits, e.g. 2208 gives "22:00 ~ 08:00".
        return text.substring(0, 2) + ":00 ~ " + text.substring(2) + ":00";
    }

    /**
     * 当前模式是否为活跃（暗夜）状态
     *
     * @param configuration 仅当模式为 {@link #FOLLOW_SYSTEM} 时有用
     */
    public boolean isActive(Configuration configuration) {
        if (this == NONE) {
            return false;
        }

        if (this == FOLLOW_SYSTEM) {
            return KeyboardUtils.isNightMode(configuration);
        }

        String text = String.valueOf(value);
        // Integer.valueOf parses a leading zero fine, so "06" becomes 6.
        int start = Integer.valueOf(text.substring(0, 2));
        int end = Integer.valueOf(text.substring(2));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // The window wraps past midnight, so it is active when the hour is at or after start or at
        // or before end. For H22_06: hour 23 is true, hour 6 is true for the whole hour, and hour
        // 12 is false.
        return  hour >= start || hour <= end;
    }
}
