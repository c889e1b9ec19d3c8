/*
 * Alert that presents a transaction as a lending repayment-date reminder, keyed by the transaction
 * id so each transaction yields one key.
 */
package bravevex.lonicera.model;

public class RepaymentDateItem extends Alert {

    private final Transaction transaction;

    public RepaymentDateItem(Transaction transaction) {
        this.transaction = transaction;
    }

    @Override
    public String getKey() {
        return String.valueOf(transaction.id);
    }

    @Override
    public ReminderType getType() {
        return ReminderType.LENDING_REPAYMENT_DATE;
    }

    public Transaction getTransaction() {
        return transaction;
    }


}
