/*
 * Wraps an Account as an Alert whose key is the account id as decimal text and whose reminder type
 * is always the account billing day.
 */
package bravevex.lonicera.model;

public class AccountItem extends Alert {
    private final Account account;

    public AccountItem(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }

    @Override
    public String getKey() {
        return String.valueOf(account.id);
    }

    @Override
    public ReminderType getType() {
        return ReminderType.ACCOUNT_BILLING_DAY;
    }
}
