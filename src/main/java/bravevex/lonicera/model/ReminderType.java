/*
 * Lists the eleven reminder kinds, each with a fixed integer code; fromCode scans every constant
 * in turn, so codes must stay unique and unchanged once stored.
 */
package bravevex.lonicera.model;

/**
 * 提醒类型，code保存在提醒数据库中
 */
public enum ReminderType {
    CYCLE_TRANSACTION(1),
    INSTALLMENT_TRANSACTION(2),
    REPAYMENT_RESET_UNSETTLED(3),
    ACCOUNT_BILLING_DAY(4),
    ACCOUNT_REPAYMENT_DAY(5),
    LENDING_REPAYMENT_DATE(6),
    BORROWING_REPAYMENT_DATE(7),
    OVER_BUDGET(8),
    HIGH_EXPENSE(9),
    INCOME_FALL(10),
    SURPLUS_FALL(11);

    public final int code;

    ReminderType(int code) {
        this.code = code;
    }

    /**
     * Inverse of code; any other value throws.
     */
    public static ReminderType fromCode(int code) {
        // For example, fromCode(8) returns OVER_BUDGET, while 0 or 12 matches nothing and throws.
        for (ReminderType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown value:" + code);
    }
}
