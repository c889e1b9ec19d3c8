/*
 * Enumerates the transaction kinds and maps each one to a stored int code and back. getName turns
 * a kind into a display string from the app's resources. PUBLIC stands for all kinds together and
 * has no display name of its own.
 */
package bravevex.lonicera.data.bean;

import android.content.Context;

import bravevex.lonicera.R;

/**
 * 交易类型
 */
public enum TransactionType {
    /**
     * 公共类型（用来统计所有类型交易，包括支出、收入、和转账类型）
     */
    PUBLIC(0),
    /**
     * 支出类型
     */
    EXPENSE(1),
    /**
     * 收入类型
     */
    INCOME(2),
    /**
     * 转账类型
     */
    TRANSFER(3);

    /**
     * 该枚举对应的int值
     */
    public final int nativeInt;

    TransactionType(int nativeInt) {
        this.nativeInt = nativeInt;
    }

    /**
     * Inverse of nativeInt: codes 0 to 3 map to the four constants in declaration order. Any other
     * code, for example 7, throws IllegalArgumentException instead of returning null.
     */
    public static TransactionType valueOf(int nativeInt) {
        switch (nativeInt) {
            case 0:
                return PUBLIC;
            case 1:
                return EXPENSE;
            case 2:
                return INCOME;
            case 3:
                return TRANSFER;
            default:
                throw new IllegalArgumentException("unknown value:" + nativeInt);
        }
    }

    /**
     * Switches on the stored code and reads the string through the given Context. PUBLIC throws
     * UnsupportedOperationException, so a caller that lists kinds for display must leave PUBLIC
     * out before calling this.
     */
    public String getName(Context context) {
        switch (nativeInt) {
            case 0:
                throw new UnsupportedOperationException("public type cannot call this method.");
            case 1:
                return context.getResources().getString(R.string.app_expense);
            case 2:
                return context.getResources().getString(R.string.app_income);
            case 3:
                return context.getResources().getString(R.string.app_transfer);
            default:
                throw new IllegalArgumentException("unknown value:" + nativeInt);
        }
    }

}
