/*
 * getName gives TWO_DECIMALS its own label and any other value the default label.
 */
package bravevex.lonicera.settings;

import android.content.Context;

import bravevex.lonicera.R;

/**
 * 金额的显示格式：默认，或总是保留两位小数
 */
public enum FormatStyle {
    DEFAULT, TWO_DECIMALS;

    public String getName(Context context) {
        return context.getString(this == TWO_DECIMALS ? R.string.setting_force_two_decimal_places : R.string.format_style_default);
    }
}
