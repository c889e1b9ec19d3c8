/*
 * Lists the kinds of account book, each with a fixed integer code that is stored in JSON and in
 * the database. fromValue turns a code back into a constant. getLabel picks the display name from
 * a string array resource.
 */
package bravevex.lonicera.config;

import android.content.Context;

import bravevex.lonicera.R;

/**
 * 账本类型
 */
public enum AccountBookType {
    STANDARD(1),
    HOME(2),
    LOVE(3),
    TRADE(4),
    BABY(5),
    TRAVEL(6),
    DECORATION(7),
    CAR(8);

    public final int value;

    private AccountBookType(int value) {
        this.value = value;
    }

    /**
     * Codes outside 1 to 8, for example 0 or 9, throw IllegalArgumentException.
     */
    public static AccountBookType fromValue(int value) {
        switch (value) {
            case 1:
                return STANDARD;
            case 2:
                return HOME;
            case 3:
                return LOVE;
            case 4:
                return TRADE;
            case 5:
                return BABY;
            case 6:
                return TRAVEL;
            case 7:
                return DECORATION;
            case 8:
                return CAR;
            default:
                throw new IllegalArgumentException("unknown value:" + value);
        }
    }

    public String getLabel(Context context) {
        // Indexes by value - 1, so the resource array must list labels in code order. For example,
        // HOME (2) reads labels[1].
        String[] labels = context.getResources().getStringArray(R.array.accountbook_types);
        return labels[value - 1];
    }

}
