/*
 * Lists the four flow kinds, each with a fixed int code from 1 to 4. fromCode maps a code back to
 * its constant and throws for any other number. getLabel turns a constant into its localized name
 * from app string resources.
 */
package bravevex.lonicera.f.stat;

import android.content.Context;
import android.content.res.Resources;

import bravevex.lonicera.R;

/**
 * 流水类型枚举
 */
public enum FlowType {
    /**
     * 支出
     */
    EXPENSE(1),

    /**
     * 收入
     */
    INCOME(2),

    /**
     * 结余
     */
    SURPLUS(3),

    /**
     * 转账
     */
    TRANSFER(4);

    public final int code;

    FlowType(int code) {
        this.code = code;
    }

    /**
     * Throws IllegalArgumentException for any code outside 1 to 4, such as 0.
     */
    public static FlowType fromCode(int code) {
        switch (code) {
            case 1:
                return EXPENSE;
            case 2:
                return INCOME;
            case 3:
                return SURPLUS;
            case 4:
                return TRANSFER;
        }
        throw new IllegalArgumentException("unknown value:" + code);
    }

    /**
     * Chooses the string resource by this constant's code. Every declared constant has a code from
     * 1 to 4, so the default branch is not reached for them.
     */
    public String getLabel(Context context) {
        Resources resources;
        int resId;
        switch (code) {
            case 1:
                resources = context.getResources();
                resId = R.string.app_expense;
                break;
            case 2:
                resources = context.getResources();
                resId = R.string.app_income;
                break;
            case 3:
                resources = context.getResources();
                resId = R.string.app_surplus;
                break;
            case 4:
                resources = context.getResources();
                resId = R.string.app_transfer;
                break;
            default:
                throw new IllegalArgumentException("unknown value:" + code);
        }
        return resources.getString(resId);
    }
}
