/*
 * Lists the actions a widget shortcut can trigger, each with a fixed integer code that fromCode
 * maps back to its constant. Codes run from 1 to 16, and no constant uses 9. getLabel and
 * getDescription turn an action into display text from the app resources. The label depends on the
 * code's position in a string array, so codes and array order must stay aligned.
 */
package bravevex.lonicera.appwidget;

import android.content.Context;

import bravevex.lonicera.R;

/**
 * 快捷方式的动作
 */
public enum ShortcutAction {
    /**
     * 创建交易
     */
    ADD_TRANSACTION(1),

    /**
     * 创建报销
     */
    ADD_REIMBURSEMENT(2),

    /**
     * 搜索交易
     */
    SEARCH_TRANSACTION(3),

    /**
     * 过滤交易
     */
    FILTER_TRANSACTION(4),

    /**
     * 查看交易
     */
    VIEW_TRANSACTION(5),

    /**
     * 查看资产
     */
    VIEW_ACCOUNT(6),

    /**
     * 查看统计
     */
    VIEW_STATISTICS(7),

    /**
     * 查看预算
     */
    VIEW_BUDGET(8),

    /**
     * 查看报销
     */
    VIEW_REIMBURSEMENT(10),

    /**
     * 查看分期付款
     */
    VIEW_INSTALLMENT(11),

    /**
     * 查看借入
     */
    VIEW_BORROWING(12),

    /**
     * 查看借出
     */
    VIEW_LENDING(13),

    /**
     * 循环交易
     */
    CYCLE_TRANSACTION(14),

    /**
     * 资金关系
     */
    FINANCIAL_CONTACT(15),

    /**
     * 汇率工具
     */
    VIEW_EXCHANGE_RATE(16);

    ShortcutAction(int code) {
        this.code = code;
    }

    /**
     * Searches all constants in turn. A code no constant has, such as 0 or 9, throws
     * IllegalArgumentException instead of returning null.
     */
    public static ShortcutAction fromCode(int code) {
        for (ShortcutAction action : values()) {
            if (action.code == code) {
                return action;
            }
        }
        throw new IllegalArgumentException("unknown value:" + code);
    }

    public final int code;

    /**
     * Uses code - 1 as the index into the shortcut_actions array. ADD_TRANSACTION reads element 0,
     * and VIEW_REIMBURSEMENT, code 10, reads element 9. An array with fewer elements than the code
     * throws ArrayIndexOutOfBoundsException.
     */
    public String getLabel(Context context) {
        return context.getResources().getStringArray(R.array.shortcut_actions)[code - 1];
    }

    /**
     * Returns null for six actions, so callers must allow for null. Every other action gets the
     * appwidget_shortcut_select_param pattern filled with the name of the screen it targets.
     */
    public String getDescription(Context context) {
        switch (this) {
            case ADD_TRANSACTION:
                return null;
            case ADD_REIMBURSEMENT:
                return null;
            case SEARCH_TRANSACTION:
                return null;
            case FILTER_TRANSACTION:
                return null;
            case VIEW_TRANSACTION:
                return context.getResources().getString(R.string.appwidget_shortcut_select_param, context.getResources().getString(R.string.app_transaction));
            case VIEW_ACCOUNT:
                return context.getResources().getString(R.string.appwidget_shortcut_select_param, context.getResources().getString(R.string.app_account));
            case VIEW_STATISTICS:
                return context.getResources().getString(R.string.appwidget_shortcut_select_param, context.getResources().getString(R.string.app_stat));
            case VIEW_BUDGET:
                return context.getResources().getString(R.string.appwidget_shortcut_select_param, context.getResources().getString(R.string.app_budget));
            case VIEW_REIMBURSEMENT:
                return context.getResources().getString(R.string.appwidget_shortcut_select_param, context.getResources().getString(R.string.app_transfer_reimbursement));
            case VIEW_INSTALLMENT:
                return context.getResources().getString(R.string.appwidget_shortcut_select_param, context.getResources().getString(R.string.installment));
            case VIEW_BORROWING:
                return context.getResources().getString(R.string.appwidget_shortcut_select_param, context.getResources().getString(R.string.app_transfer_borrowing));
            case VIEW_LENDING:
                return context.getResources().getString(R.string.appwidget_shortcut_select_param, context.getResources().getString(R.string.app_transfer_lending));
            case CYCLE_TRANSACTION:
                return null;
            case FINANCIAL_CONTACT:
                return context.getResources().getString(R.string.appwidget_shortcut_select_param, context.getResources().getString(R.string.app_blender));
            case VIEW_EXCHANGE_RATE:
                return null;
            // Every constant has a case above, so this is reached only if a constant is added
            // without one.
            default:
                throw new IllegalArgumentException("unknown value:" + code);
        }
    }

}
