/*
 * Holds the categories, accounts, transactions and projects that a subclass builds in translate
 * from an imported file, and offers lookups over them. The find methods search these in-memory
 * lists by name, optionally with transaction or account type. The findLocal methods ask the
 * database through CategoryDao and ProjectDao instead, so a translator can link records that
 * already exist and create only the missing ones. adjustAccountTime takes every account's times
 * from the transactions that name it, so it only gives useful results after translate has filled
 * the transaction list.
 */
package bravevex.lonicera.data.importer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.data.bean.Account;
import bravevex.lonicera.data.bean.AccountType;
import bravevex.lonicera.data.bean.Category;
import bravevex.lonicera.data.bean.Project;
import bravevex.lonicera.data.bean.Transaction;
import bravevex.lonicera.data.bean.TransactionType;
import bravevex.lonicera.data.db.CategoryDao;
import bravevex.lonicera.data.db.ProjectDao;

/**
 * 数据翻译
 *
 */
public abstract class DataTranslator {
    protected Context context;
    protected SQLiteDatabase database;
    protected List<Category> categories;
    protected List<Account> accounts;
    protected List<Transaction> transactions;
    protected List<Project> projects;
    /**
     * Source app description that subclasses may read during translate, so setApp must be called
     * before translate runs.
     */
    protected ImportApp app;

    public DataTranslator(Context context, SQLiteDatabase database) {
        this.categories = new ArrayList<>();
        this.accounts = new ArrayList<>();
        this.transactions = new ArrayList<>();
        this.projects = new ArrayList<>();

        this.context = context;
        this.database = database;

        reset();
    }

    /**
     * 重置数据
     */
    public void reset() {
        // Empties all four lists in place, so the same list objects stay shared with anyone who
        // got them from the getters.
        categories.clear();
        accounts.clear();
        transactions.clear();
        projects.clear();
    }

    public void setApp(ImportApp app) {
        this.app = app;
    }

    /**
     * The getters return the live lists, not copies, so callers see later additions and their own
     * changes alter this translator's state.
     */
    public List<Category> getCategories() {
        return categories;
    }

    public List<Account> getAccounts() {
        return accounts;
    }

    public List<Transaction> getTransactions() {
        return transactions;
    }

    public List<Project> getProjects() {
        return projects;
    }

    public Category findCategory(TransactionType transactionType, String categoryName) {
        if (transactionType == null || TextUtils.isEmpty(categoryName)) {
            return null;
        }

        // Linear search of the categories collected so far for a case-sensitive name match of the
        // same type. It returns null for a null type, an empty name or no match.
        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            if (transactionType == category.type && categoryName.equals(category.name)) {
                return category;
            }
        }
        return null;
    }

    public Category findLocalCategory(TransactionType transactionType, String categoryName) {
        if (transactionType == null || TextUtils.isEmpty(categoryName)) {
            return null;
        }

        // Looks in the database rather than in memory, and the guard above keeps empty names from
        // reaching CategoryDao.
        return CategoryDao.find(database, transactionType, categoryName);
    }

    public Project findProject(String projectName) {
        if (TextUtils.isEmpty(projectName)) {
            return null;
        }

        for (int i = 0; i < projects.size(); i++) {
            Project project = projects.get(i);
            if (projectName.equals(project.name)) {
                return project;
            }
        }
        return null;
    }

    public Project findLocalProject(String projectName) {
        if (TextUtils.isEmpty(projectName)) {
            return null;
        }
        return ProjectDao.findByName(database, projectName);
    }


    public Account findAccount(String accountName) {
        if (!TextUtils.isEmpty(accountName)) {
            for (int i = 0; i < accounts.size(); i++) {
                Account account = accounts.get(i);
                if (accountName.equals(account.name)) {
                    return account;
                }
            }
            return null;
        }
        return null;
    }

    public Account findAccount(String accountName, AccountType accountType) {
        if (TextUtils.isEmpty(accountName)) {
            return null;
        }
        if (accountType == null) {
            // With a null type this falls back to the name-only search, so the first account with
            // that name is returned whatever its type.
            return findAccount(accountName);
        }
        for (int i = 0; i < accounts.size(); i++) {
            Account account = accounts.get(i);
            if (accountName.equals(account.name) && account.type == accountType) {
                return account;
            }
        }
        return null;
    }


    /**
     * Overwrites the create, update, balance and access time of each collected account with the
     * earliest posting time found for it, so any times a translator set earlier do not survive
     * this call.
     */
    public void adjustAccountTime() {
        for (int i = 0; i < accounts.size(); i++) {
            Account account = accounts.get(i);
            int createTime = getAccountCreateTime(account.name);
            account.createTime = createTime;
            account.updateTime = account.createTime;
            account.balanceTime = account.createTime;
            account.accessTime = account.createTime;
        }
    }

    /**
     * Starts from the current time in seconds and lowers it to the smallest datePosted among
     * transactions that name the account as plain, in or out account. For example, postings at 500
     * and 900 give 500, and an account that no transaction names gets the current time. An empty
     * name gives 0.
     */
    private int getAccountCreateTime(String accountName) {
        if (TextUtils.isEmpty(accountName)) {
            return 0;
        }


        //最早交易的时间
        int minTime = (int) (System.currentTimeMillis() / 1000);

        for (int i = 0; i < transactions.size(); i++) {
            Transaction transaction = transactions.get(i);
            if (!accountName.equals(transaction.nAccountName)
                    && !accountName.equals(transaction.nInAccountName)
                    && !accountName.equals(transaction.nOutAccountName)) {
                continue;
            }

            if (transaction.datePosted < minTime) {
                minTime = transaction.datePosted;
            }
        }

        return minTime;
    }


    protected abstract void translate(File file) throws Exception;

}
