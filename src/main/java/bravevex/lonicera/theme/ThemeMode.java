/*
 * Names the two app skins and maps each one to three things: its stored integer code, the suffix
 * appended to resource entry names to find its variant, and its localized display name. fromValue
 * is the inverse of value and throws IllegalArgumentException for any code other than 1 or 2.
 */
package bravevex.lonicera.theme;

import android.content.Context;

import bravevex.lonicera.R;

/**
 * 应用主题（皮肤）风格
 */
public enum ThemeMode {
    DEFAULT(1),     // 默认风格，白天
    NIGHT(2);       // 夜间模式

    /**
     * 风格码
     */
    public final int value;

    ThemeMode(int value) {
        this.value = value;
    }

    /**
     * 是否为夜间风格
     */
    public boolean isDark() {
        return this == NIGHT;
    }

    public static ThemeMode fromValue(int value) {
        switch (value) {
            case 1: {
                return DEFAULT;
            }
            case 2: {
                return NIGHT;
            }
        }
        throw new IllegalArgumentException("unknown value:" + value);
    }

    /**
     * 获取某个风格通用资源ID的后缀
     *
     * @return 后缀
     */
    public String getSuffix() {
        // NIGHT's suffix turns colorPrimary into colorPrimary_night. The same string is also the
        // second key in ThemeResourceCache.
        switch (value) {
            case 1: {
                return "";
            }
            case 2: {
                return "_night";
            }
        }
        throw new IllegalArgumentException("unknown value:" + value);
    }

    /**
     * 获取某个风格对应的显示名称
     *
     * @param context Context
     * @return 显示名称字符串
     */
    public String getDisplayName(Context context) {
        switch (value) {
            case 1: {
                return context.getString(R.string.setting_skin_style_default);
            }
            case 2: {
                return context.getString(R.string.setting_skin_style_night);
            }
        }
        throw new IllegalArgumentException("unknown value:" + value);
    }
}
