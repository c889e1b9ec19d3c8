/*
 * Enumerates account kinds, each carrying a fixed integer code used when accounts are stored as
 * JSON. valueOf(int) maps a code back to its constant, and getName resolves a localized label from
 * string resources. Both switch on the same codes 1 to 8, so adding a constant needs a new case in
 * each.
 */
package bravevex.lonicera.data.bean;

import android.content.Context;

import bravevex.lonicera.R;

public enum AccountType {

    CASH(1),
    DEBIT(2),
    CREDIT(3),
    ONLINE(4),
    PREPAID(5),
    INVEST(6),
    RECEIVABLE(7),
    PAYABLE(8);

    public final int nativeInt;

    private AccountType(int value) {
        this.nativeInt = value;
    }

    /**
     * Overloads the built-in valueOf(String). Any code outside 1 to 8 throws
     * IllegalArgumentException rather than returning null.
     */
    public static AccountType valueOf(int nativeInt) {
        switch (nativeInt) {
            case 1:
                return CASH;
            case 2:
                return DEBIT;
            case 3:
                return CREDIT;
            case 4:
                return ONLINE;
            case 5:
                return PREPAID;
            case 6:
                return INVEST;
            case 7:
                return RECEIVABLE;
            case 8:
                return PAYABLE;
            default:
                throw new IllegalArgumentException("unknown value:" + nativeInt);
        }
    }

    /**
     * Switches on nativeInt rather than on the constant itself. The default branch is reached only
     * by a constant that has no matching case.
     */
    public String getName(Context context) {
        switch (nativeInt) {
            case 1:
                return context.getResources().getString(R.string.app_cash);
            case 2:
                return context.getResources().getString(R.string.app_debit_card);
            case 3:
                return context.getResources().getString(R.string.app_credit_card);
            case 4:
                return context.getResources().getString(R.string.app_online);
            case 5:
                return context.getResources().getString(R.string.app_prepaid);
            case 6:
                return context.getResources().getString(R.string.app_invest);
            case 7:
                return context.getResources().getString(R.string.app_receivable);
            case 8:
                return context.getResources().getString(R.string.app_payable);
            default:
                throw new IllegalArgumentException("unknown value:" + nativeInt);
        }

    }

}
