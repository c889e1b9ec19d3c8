/*
 * Pairs an account type with a balance figure for that type.
 */
package bravevex.lonicera.data.bean;

public class AccountStat {
    public double numBalance;

    public AccountType type;
}
