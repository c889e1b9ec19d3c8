/*
 * Maps the four record kinds to stored codes 0 to 3. valueOf decodes a code, and getName returns a
 * localized label for every kind except PUBLIC.
 */
package bravevex.lonicera.bean;

import android.content.Context;

import bravevex.lonicera.R;

/**
 * 收支记录类型
 *
 */
public enum TransactionType {
    /**
     * 公共收支
     */
    PUBLIC(0),
    /**
     * 支出
     */
    EXPENSE(1),
    /**
     * 收入
     */
    INCOME(2),
    /**
     * 转账
     */
    TRANSFER(3);

    public final int nativeInt;

    private TransactionType(int nativeInt) {
        this.nativeInt = nativeInt;
    }

    /**
     * 获取枚举对象
     */
    public static TransactionType valueOf(int nativeInt) {
        // The Transaction JSON constructor calls this, so an unknown stored type code surfaces
        // there as IllegalArgumentException.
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
     * 获取类型名
     */
    public String getName(Context context) {
        switch (nativeInt) {
            case 0:
                // PUBLIC has no label, so callers must rule out PUBLIC before asking for a name.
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
