/*
 * Plain container grouping accounts, projects, tags, transactions, transfers, categories,
 * billings, merchants, budgets, recurring transactions, record references and bills; it has no
 * logic.
 */
package bravevex.lonicera.model;

import java.util.List;

import bravevex.lonicera.bean.Bill;

public class BackupData {
    public String title;
    public List<Account> accounts;
    public List<Project> projects;
    public List<Category2> tags;
    public List<Transaction> transactions;
    public List<Transfer> transfers;
    public List<Category> categories;
    public List<Blender> billings;
    public List<Merchant> merchants;
    public List<Budget> budgets;
    public List<RecurringTransaction> recurringTransactions;
    public List<RecordRef> recordRefs;
    public List<Bill> bills;
}
