/*
 * Enumerates the subtypes a transaction can carry, each with a stable int code: 0 for none, 20 to
 * 26 for expenses, 40 to 44 for incomes and 61 to 67 for transfers. fromCode maps a stored code
 * back to a constant, getName turns a constant into localized text, and getCodesByName runs that
 * mapping in reverse to find codes whose names match a keyword. getDefaultCategory finds or
 * creates a category named after the subtype, and the is* predicates group subtypes for callers
 * such as Transaction.getDisplayText.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.util.StringUtils;

/**
 * 交易子类型
 */
public enum TransactionSubtype {
    NONE(0),

    //----------- 支出子类型 ---------------
    /**
     * 支出错记漏记
     */
    EXPENSE_MISSING(20),
    /**
     * 支出借款利息
     */
    EXPENSE_BORROWING_INTEREST(21),
    /**
     * 支出借出坏账
     */
    EXPENSE_LENDING_BAD_DEBT(22),
    /**
     * 支出报销坏账
     */
    EXPENSE_REIMBURSEMENT_BAD_DEBT(23),
    /**
     * 支出退款
     */
    EXPENSE_REFUND(24),
    /**
     * 支出手续费
     */
    EXPENSE_HANDLING_CHARGE(25),
    /**
     * 支出分期手续费
     */
    EXPENSE_INSTALLMENT_CHARGE(26),

    //----------- 收入子类型 ---------------
    /**
     * 收入错记漏记
     */
    INCOME_MISSING(40),
    /**
     * 收入剩余债务被免
     */
    INCOME_DEBT_RELIEF(41),
    /**
     * 收入借出利息
     */
    INCOME_LENDING_INTEREST(42),
    /**
     * 收入报销补助
     */
    INCOME_REIMBURSEMENT_ALLOWANCE(43),
    /**
     * 收入退款
     */
    INCOME_REFUND(44),

    //----------- 转账子类型 ---------------
    /**
     * 转账借款
     */
    TRANSFER_BORROWING(61),
    /**
     * 转账借出
     */
    TRANSFER_LENDING(62),
    /**
     * 转账还款
     */
    TRANSFER_REPAYMENT(63),
    /**
     * 转账收款
     */
    TRANSFER_RECEIPT(64),
    /**
     * 转账代报销付款
     */
    TRANSFER_REIMBURSEMENT_LENDING(65),
    /**
     * 转账代报销收款
     */
    TRANSFER_REIMBURSEMENT_RECEIPT(66),
    /**
     * 转账分期本金
     */
    TRANSFER_INSTALLMENT_PRINCIPAL(67);

    /**
     * fromCode maps by this value, not by ordinal, so reordering the constants leaves that mapping
     * unchanged.
     */
    public final int code;

    TransactionSubtype(int code) {
        this.code = code;
    }

    /**
     * Collects, in declaration order, the codes of each subtype whose localized name matches the
     * keyword through StringUtils.containsIgnoreCase. A failure while getting or matching one name
     * is swallowed so the rest are still checked. No match returns null rather than an empty list,
     * so callers must test for null.
     */
    public static List<Integer> getCodesByName(Context context, String nameKeyword) {
        TransactionSubtype[] items = values();
        List<Integer> conditionCodes = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            TransactionSubtype item = items[i];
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
     * An explicit switch on the stored code; codes in the gaps, such as 27 or 60, throw
     * IllegalArgumentException rather than falling back to NONE. A new constant needs a case here
     * as well as in getName and getDefaultCategory.
     */
    public static TransactionSubtype fromCode(int code) {
        switch (code) {
            case 0:
                return NONE;
            case 20:
                return EXPENSE_MISSING;
            case 21:
                return EXPENSE_BORROWING_INTEREST;
            case 22:
                return EXPENSE_LENDING_BAD_DEBT;
            case 23:
                return EXPENSE_REIMBURSEMENT_BAD_DEBT;
            case 24:
                return EXPENSE_REFUND;
            case 25:
                return EXPENSE_HANDLING_CHARGE;
            case 26:
                return EXPENSE_INSTALLMENT_CHARGE;
            case 40:
                return INCOME_MISSING;
            case 41:
                return INCOME_DEBT_RELIEF;
            case 42:
                return INCOME_LENDING_INTEREST;
            case 43:
                return INCOME_REIMBURSEMENT_ALLOWANCE;
            case 44:
                return INCOME_REFUND;
            case 61:
                return TRANSFER_BORROWING;
            case 62:
                return TRANSFER_LENDING;
            case 63:
                return TRANSFER_REPAYMENT;
            case 64:
                return TRANSFER_RECEIPT;
            case 65:
                return TRANSFER_REIMBURSEMENT_LENDING;
            case 66:
                return TRANSFER_REIMBURSEMENT_RECEIPT;
            case 67:
                return TRANSFER_INSTALLMENT_PRINCIPAL;

            default:
                throw new IllegalArgumentException("unknown value:" + code);
        }
    }

    /**
     * Every constant has a case, so the default branch is reached only by a constant added without
     * one. The text comes from the Context's resources, so the same subtype can yield different
     * names under different locales.
     */
    public String getName(Context context) {
        switch (this) {
            case NONE:
                return context.getString(R.string.com_nothing);
            case EXPENSE_MISSING:
                return context.getString(R.string.app_expense_missing);
            case EXPENSE_BORROWING_INTEREST:
                return context.getString(R.string.app_expense_borrowing_interest);
            case EXPENSE_LENDING_BAD_DEBT:
                return context.getString(R.string.app_expense_lending_bad_debt);
            case EXPENSE_REIMBURSEMENT_BAD_DEBT:
                return context.getString(R.string.app_expense_reimbursement_bad_debt);
            case EXPENSE_REFUND:
                return context.getString(R.string.app_expense_refund);
            case EXPENSE_HANDLING_CHARGE:
                return context.getString(R.string.app_handling_charge);
            case EXPENSE_INSTALLMENT_CHARGE:
                return context.getString(R.string.installment_service_charge);
            case INCOME_MISSING:
                return context.getString(R.string.app_income_missing);
            case INCOME_DEBT_RELIEF:
                return context.getString(R.string.app_income_debt_relief);
            case INCOME_LENDING_INTEREST:
                return context.getString(R.string.app_income_lending_interest);
            case INCOME_REIMBURSEMENT_ALLOWANCE:
                return context.getString(R.string.app_income_reimbursement_allowance);
            case INCOME_REFUND:
                return context.getString(R.string.app_income_refund);
            case TRANSFER_BORROWING:
                return context.getString(R.string.app_transfer_borrowing);
            case TRANSFER_LENDING:
                return context.getString(R.string.app_transfer_lending);
            case TRANSFER_REPAYMENT:
                return context.getString(R.string.app_transfer_repayment);
            case TRANSFER_RECEIPT:
                return context.getString(R.string.app_transfer_receipt);
            case TRANSFER_REIMBURSEMENT_LENDING:
                return context.getString(R.string.app_transfer_reimbursement_expense);
            case TRANSFER_REIMBURSEMENT_RECEIPT:
                return context.getString(R.string.app_transfer_reimbursement_receipt);
            case TRANSFER_INSTALLMENT_PRINCIPAL:
                return context.getString(R.string.installment_principal);

            default:
                throw new IllegalArgumentException("unknown value:" + this.code);
        }
    }

    /**
     * Returns null for NONE, both refunds, the two charge subtypes and the installment principal,
     * so callers must accept a missing category. The others ask CategoryDao.getOrCreate for a
     * category of the matching TransactionType named by getName(context), so the name looked up
     * follows the strings of the given Context.
     */
    public Category getDefaultCategory(Context context, SQLiteDatabase db) {
        switch (this) {
            case NONE:
                return null;
            case EXPENSE_MISSING:
            case EXPENSE_BORROWING_INTEREST:
            case EXPENSE_LENDING_BAD_DEBT:
            case EXPENSE_REIMBURSEMENT_BAD_DEBT: {
                return CategoryDao.getOrCreate(db, TransactionType.EXPENSE, -1L, getName(context));
            }
            case EXPENSE_REFUND:
            case EXPENSE_HANDLING_CHARGE:
            case EXPENSE_INSTALLMENT_CHARGE:
            case INCOME_REFUND:
            case TRANSFER_INSTALLMENT_PRINCIPAL: {
                return null;
            }
            case INCOME_MISSING:
            case INCOME_DEBT_RELIEF:
            case INCOME_LENDING_INTEREST:
            case INCOME_REIMBURSEMENT_ALLOWANCE: {
                return CategoryDao.getOrCreate(db, TransactionType.INCOME, -1L, getName(context));
            }
            case TRANSFER_BORROWING:
            case TRANSFER_LENDING:
            case TRANSFER_REPAYMENT:
            case TRANSFER_RECEIPT:
            case TRANSFER_REIMBURSEMENT_LENDING:
            case TRANSFER_REIMBURSEMENT_RECEIPT: {
                return CategoryDao.getOrCreate(db, TransactionType.TRANSFER, -1L, getName(context));
            }

            default:
                throw new IllegalArgumentException("unknown value:" + this.code);
        }
    }

    /**
     * 是否转账类型
     */
    public boolean isTransfer() {
        // Covers six of the seven TRANSFER_ constants; TRANSFER_INSTALLMENT_PRINCIPAL is not
        // counted here.
        return this == TRANSFER_BORROWING || this == TRANSFER_LENDING || this == TRANSFER_REPAYMENT
                || this == TRANSFER_RECEIPT || this == TRANSFER_REIMBURSEMENT_LENDING || this == TRANSFER_REIMBURSEMENT_RECEIPT;
    }

    /**
     * 是否收款
     */
    public boolean isReceipt() {
        // isReceipt and isPayment each pick three of the six subtypes isTransfer accepts, and
        // together they cover all six with no overlap.
        return this == TRANSFER_BORROWING || this == TRANSFER_RECEIPT || this == TRANSFER_REIMBURSEMENT_RECEIPT;
    }

    /**
     * 是否付款
     */
    public boolean isPayment() {
        return this == TRANSFER_LENDING || this == TRANSFER_REPAYMENT || this == TRANSFER_REIMBURSEMENT_LENDING;
    }

    /**
     * 是否报销类型
     */
    public boolean isReimbursement() {
        // Narrower than isReimbursementRelated, which also counts the reimbursement bad debt and
        // allowance subtypes.
        return this == TRANSFER_REIMBURSEMENT_LENDING || this == TRANSFER_REIMBURSEMENT_RECEIPT;
    }

    public boolean isOutflow() {
        // Only BORROWING and REPAYMENT; isInflow takes LENDING and RECEIPT, and the two
        // reimbursement transfers and the installment principal are in neither.
        return this == TRANSFER_BORROWING || this == TRANSFER_REPAYMENT;
    }

    public boolean isInflow() {
        return this == TRANSFER_LENDING || this == TRANSFER_RECEIPT;
    }

    /**
     * Transaction.getDisplayText returns the title instead of the note for these four subtypes.
     */
    public boolean isReimbursementRelated() {
        return this == TRANSFER_REIMBURSEMENT_LENDING || this == TRANSFER_REIMBURSEMENT_RECEIPT
                || this == EXPENSE_REIMBURSEMENT_BAD_DEBT || this == INCOME_REIMBURSEMENT_ALLOWANCE;
    }

}
