/*
 * Groups one list per entity kind into a plain holder with no logic. Any of the lists may be null,
 * since none is initialised here.
 */
package bravevex.lonicera.data.bean;

import java.util.List;

/**
 * 用户数据。包含用户的所有数据，例如分类、账户、交易等。
 */
public class UserData {

    public List<Category> categories;
    public List<Tag> tags;
    public List<Account> accounts;
    public List<Book> books;
    public List<Transaction> transactions;
    public List<TransactionTag> transactionTags;
    public List<Project> projects;
    public List<Budget> budgets;
    public List<Bill> bills;

}
