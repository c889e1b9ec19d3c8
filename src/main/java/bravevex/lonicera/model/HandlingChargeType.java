/*
 * Lists the kinds of follow-up record tied to a transaction. Each kind has a stable integer code
 * for storage and a localized display name. fromCode maps a stored code back to its constant, and
 * getName picks the label from string resources.
 */
package bravevex.lonicera.model;

import android.content.Context;

import bravevex.lonicera.R;

/**
 * 手续费类型：一笔交易所关联的后续记录（手续费、退款、拆分、优惠、盈亏）的种类
 *
 */
public enum HandlingChargeType {
    HANDING_CHARGE(1), REFUND(2), SPLIT(3), DISCOUNT(4), PL(5);

    /**
     * Persisted value; fromCode must stay in step with these numbers.
     */
    public final int code;

    HandlingChargeType(int code) {
        this.code = code;
    }

    /**
     * Any code outside 1 to 5 throws IllegalArgumentException.
     */
    public static HandlingChargeType fromCode(int code) {
        switch (code) {
            case 1:
                return HANDING_CHARGE;
            case 2:
                return REFUND;
            case 3:
                return SPLIT;
            case 4:
                return DISCOUNT;
            case 5:
                return PL;
            default:
                throw new IllegalArgumentException("unknown value:" + code);
        }

    }

    /**
     * HANDING_CHARGE has no case of its own and falls to the default branch, which returns the
     * generic handling-charge label.
     */
    public String getName(Context context) {
        switch (this) {
            case REFUND:
                return context.getString(R.string.reason_refund);
            case SPLIT:
                return context.getString(R.string.reason_split);
            case DISCOUNT:
                return context.getString(R.string.reason_discount);
            case PL:
                return context.getString(R.string.reason_pl);
            default:
                return context.getString(R.string.app_handling_charge);
        }
    }
}
