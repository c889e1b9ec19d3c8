/*
 * Bundles every list of one account book's data together with its base currency code. isEmpty
 * treats a null list the same as an empty one. Categories and tags are left out of that check, so
 * a book holding only those still counts as empty.
 */
package bravevex.lonicera.bean;

import java.util.List;

/**
 * 帐本相关信息，包括数据等
 *
 */
public class AccountBookData {
    //基本货币
    public String baseCurrencyCode;
    public List<Account> accounts;
    public List<Transaction> transactions;
    public List<Category> categories;
    public List<Budget> budgets;
    public List<TransactionTag> transactionTags;
    public List<Tag> tags;
    public List<Bill> bills;
    public List<Project> projects;
    public List<Merchant> merchants;

    public boolean isEmpty() {
        return (accounts == null || accounts.isEmpty())
                && (transactions == null || transactions.isEmpty())
                && (transactionTags == null || transactionTags.isEmpty())
                && (budgets == null || budgets.isEmpty())
                && (bills == null || bills.isEmpty())
                && (projects == null || projects.isEmpty())
                && (merchants == null || merchants.isEmpty());
    }
}
