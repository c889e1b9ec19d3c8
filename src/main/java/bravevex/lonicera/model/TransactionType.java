/*
 * Enumerates the four transaction types with stable codes 0 to 3, maps codes back to constants
 * through fromCode, and gives localized names for every type except PUBLIC.
 */
package bravevex.lonicera.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.util.StringUtils;

/**
 * 交易记录的类型
 *
 */
public enum TransactionType {
    /**
     * 公共类型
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

    public final int code;

    TransactionType(int code) {
        this.code = code;
    }

    /**
     * Searches the localized names for the keyword; getName always throws for PUBLIC and the catch
     * swallows that, so code 0 is never returned. No match gives null rather than an empty list.
     */
    public static List<Integer> getCodesByName(Context context, String nameKeyword) {
        TransactionType[] items = values();
        List<Integer> conditionCodes = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            TransactionType item = items[i];
            try {
                String name = item.getName(context);
                if (StringUtils.containsIgnoreCase(name, nameKeyword)) {
                    conditionCodes.add(item.code);
                }
            } catch (Throwable e) {
            }
        }
        if (conditionCodes.isEmpty()) {
            return null;
        }
        return conditionCodes;
    }

    /**
     * Codes outside 0 to 3 throw IllegalArgumentException, which the Transaction JSON constructor
     * passes on for an unknown type field.
     */
    public static TransactionType fromCode(int code) {
        switch (code) {
            case 0:
                return PUBLIC;
            case 1:
                return EXPENSE;
            case 2:
                return INCOME;
            case 3:
                return TRANSFER;

            default:
                throw new IllegalArgumentException("unknown value:" + code);
        }
    }

    public String getName(Context context) {
        // PUBLIC is rejected before the switch, so callers that iterate over values() must catch
        // the exception, as getCodesByName does.
        if (this.code ==0) {
            throw new UnsupportedOperationException("public type cannot call this method.");
        }
        switch (this.code) {
            case 1:
                return context.getResources().getString(R.string.app_expense);
            case 2:
                return context.getResources().getString(R.string.app_income);
            case 3:
                return context.getResources().getString(R.string.app_transfer);
            default:
                throw new IllegalArgumentException("unknown value:" + this.code);
        }
    }
}
