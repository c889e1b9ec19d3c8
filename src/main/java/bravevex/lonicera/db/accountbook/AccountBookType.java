/*
 * Lists the eight account book kinds, each with a fixed code from 1 to 8 that is stored in the
 * database and in JSON. valueOf(int) turns a code back into a constant and throws for any other
 * value, and getName reads the localized label from a string array.
 */
package bravevex.lonicera.db.accountbook;

import android.content.Context;

import bravevex.lonicera.R;

public enum AccountBookType {

    STANDARD(1), //标准
    HOME(2), //家庭
    LOVE(3), //情侣
    TRADE(4), //生意
    BABY(5), //宝贝
    TRAVEL(6), //旅游
    DECORATION(7),//装修
    CAR(8);//汽车

    public final int nativeInt;

    private AccountBookType(int nativeInt) {
        this.nativeInt = nativeInt;
    }

    public static AccountBookType valueOf(int nativeInt) {
        switch (nativeInt) {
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
                throw new IllegalArgumentException("unknown value:" + nativeInt);
        }
    }

    public String getName(Context context) {
        // The array must list labels in code order, because code 1, STANDARD, reads index 0 and
        // CAR reads index 7.
        return context.getResources().getStringArray(R.array.accountbook_types)[nativeInt - 1];
    }

    public static String[] getNames(Context context) {
        return context.getResources().getStringArray(R.array.accountbook_types);
    }

}
