/*
 * Reuses all of RepaymentDateItem's behaviour and only reports the borrowing repayment reminder
 * type.
 */
package bravevex.lonicera.model;

/**
 * 借入款到期提醒：与借出款到期提醒相同，只是类型不同
 */
public class BorrowingRepaymentAlert extends RepaymentDateItem {

    public BorrowingRepaymentAlert(Transaction transaction) {
        super(transaction);
    }

    @Override
    public ReminderType getType() {
        return ReminderType.BORROWING_REPAYMENT_DATE;
    }
}
