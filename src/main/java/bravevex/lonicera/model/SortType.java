/*
 * Category sort orders with stored integer values 1 to 5, each paired with a localized name
 * resource.
 */
package bravevex.lonicera.model;

import android.content.Context;

import bravevex.lonicera.R;

/**
 * 分类的排列方式
 */
public enum SortType {
    TIME(1, R.string.sort_by_time), AMOUNT(2, R.string.sort_by_amount), COUNT(3, R.string.sort_by_count),
    NAME(4, R.string.sort_by_name), CUSTOM(5, R.string.sort_custom);

    public final int value;
    private final int nameRes;

    SortType(int value, int nameRes) {
        this.value = value;
        this.nameRes = nameRes;
    }

    /**
     * An unknown stored value, such as 0 or 6, yields CUSTOM instead of an exception, so any
     * stored value still maps to an order.
     */
    public static SortType fromValue(int value) {
        for (SortType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return CUSTOM;
    }

    public String getName(Context context) {
        return context.getString(nameRes);
    }
}
