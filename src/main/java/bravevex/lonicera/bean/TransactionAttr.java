/*
 * Enumerates the transaction attributes. Each is tied to a fixed code from 1 to 9, which valueOf
 * maps back and which getName uses to pick a localized label.
 */
package bravevex.lonicera.bean;

import android.content.Context;

import bravevex.lonicera.R;

/**
 * 收支记录属性
 *
 */
public enum TransactionAttr {
    /**
     * 金额
     */
    AMOUNT(1),
    /**
     * 类型
     */
    TYPE(2),
    /**
     * 分类
     */
    CATEGORY(3),
    /**
     * 项目
     */
    PROJECT(4),
    /**
     * 账户
     */
    ACCOUNT(5),
    /**
     * 日期
     */
    DATE(6),
    /**
     * 时间
     */
    TIME(7),
    /**
     * 备注
     */
    NOTE(8),
    /**
     * 商家
     */
    MERCHANT(9);

    public final int nativeInt;

    private TransactionAttr(int nativeInt) {
        this.nativeInt = nativeInt;
    }

    /**
     * 获取枚举对象
     */
    public static TransactionAttr valueOf(int nativeInt) {
        // Inverse of nativeInt; any code outside 1 to 9 throws IllegalArgumentException.
        switch (nativeInt) {
            case 1:
                return AMOUNT;
            case 2:
                return TYPE;
            case 3:
                return CATEGORY;
            case 4:
                return PROJECT;
            case 5:
                return ACCOUNT;
            case 6:
                return DATE;
            case 7:
                return TIME;
            case 8:
                return NOTE;
            case 9:
                return MERCHANT;
            default:
                throw new IllegalArgumentException("unknown value:" + nativeInt);
        }
    }

    /**
     * 获取属性名
     */
    public String getName(Context context) {
        // Indexes the string array with nativeInt - 1, so the array must list labels in code
        // order: AMOUNT reads index 0 and MERCHANT reads index 8.
        String[] typeNames = context.getResources().getStringArray(R.array.setting_option_use_transaction_attributes_values);
        return typeNames[nativeInt - 1];
    }

}
