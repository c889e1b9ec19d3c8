/*
 * Lists the four ways an import decides between income and expense, each with a stored numeric
 * code and a string resource for its label; fromCode maps a saved code back to a constant and
 * getPolicyName resolves the label through the given Context.
 */
package bravevex.lonicera.importer;

import android.content.Context;

import bravevex.lonicera.R;

/**
 * 判断交易类型（收入或支出）的方式；code 从 1 开始，与 values() 的顺序一致
 */
public enum ParsePolicy {
    FOLLOW_AMOUNT(1, R.string.import_policy_follow_amount),
    COLUMN_LABEL(2, R.string.import_policy_column_label),
    ONLY_EXPENSE(3, R.string.import_policy_only_expense),
    ONLY_INCOME(4, R.string.import_policy_only_income);

    public final int code;
    private final int nameRes;

    ParsePolicy(int code, int nameRes) {
        this.code = code;
        this.nameRes = nameRes;
    }

    /**
     * An unknown code gives FOLLOW_AMOUNT.
     */
    public static ParsePolicy fromCode(int code) {
        // For example, code 3 yields ONLY_EXPENSE, while 0 or 5 match nothing.
        for (ParsePolicy policy : values()) {
            if (policy.code == code) {
                return policy;
            }
        }
        return FOLLOW_AMOUNT;
    }

    public String getPolicyName(Context context) {
        return context.getString(nameRes);
    }
}
