/*
 * An installment charge kind stored as code 1 or 2, and fromCode maps a stored code back to its
 * constant.
 */
package bravevex.lonicera.model;

/**
 * 分期的扣款类型：本金或手续费，code保存在InstallmentTransaction表中
 */
public enum ChargeType {
    PRINCIPAL(1), CHARGE(2);

    public final int code;

    ChargeType(int code) {
        this.code = code;
    }

    /**
     * Inverse of code; any other value throws.
     */
    public static ChargeType fromCode(int code) {
        switch (code) {
            case 1:
                return PRINCIPAL;
            case 2:
                return CHARGE;
            default:
                // Throwing here means an unknown stored code fails at read time instead of quietly
                // mapping to a default.
                throw new IllegalArgumentException("unknown value:" + code);
        }
    }
}
