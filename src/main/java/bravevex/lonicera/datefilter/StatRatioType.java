/*
 * Lists the chain and year-on-year ratio kinds with int codes 1 and 2, turns codes back into
 * constants with fromValue, and names each kind from a resource array.
 */
package bravevex.lonicera.datefilter;

import android.content.Context;

import bravevex.lonicera.R;

/**
 * 同比环比类型
 */
public enum StatRatioType {
    CHAIN(0x1),  //环比
    YOY(0x2); //同比

    public final int value;

    StatRatioType(int value) {
        this.value = value;
    }

    public static StatRatioType fromValue(int value) {
        switch (value) {
            case 0x1:
                return CHAIN;
            case 0x2:
                return YOY;
            default:
                throw new IllegalArgumentException("unknown value:" + value);
        }
    }

    public String getName(Context context) {
        // The index is value minus 1, so CHAIN reads entry 0 and YOY reads entry 1.
        return context.getResources().getStringArray(R.array.stat_ratio_names)[value - 0x1];
    }
}
