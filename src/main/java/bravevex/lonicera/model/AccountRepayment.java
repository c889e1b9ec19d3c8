/*
 * Wraps an account and its installment summary as a repayment-day reminder. The reminder is keyed
 * by the account id, so one account always yields the same key.
 */
package bravevex.lonicera.model;

/**
 * 账户还款信息
 */
public class AccountRepayment extends Alert {

    private final Account account;

    private final InstallmentSummary repaymentInfo;

    /**
     * Neither argument is checked, and getKey dereferences account.
     */
    public AccountRepayment(Account account, InstallmentSummary repaymentInfo) {
        this.account = account;
        this.repaymentInfo = repaymentInfo;
    }

    public InstallmentSummary getRepaymentInfo() {
        return repaymentInfo;
    }

    @Override
    public String getKey() {
        // The key is only the account id as text.
        return String.valueOf(this.account.id);
    }

    @Override
    public ReminderType getType() {
        return ReminderType.ACCOUNT_REPAYMENT_DAY;
    }

    public Account getAccount() {
        return this.account;
    }
}
