/*
 * Rebuilds every derived "n" field in the local bookkeeping data and writes all tables back in one
 * database transaction. getUserData loads each table through its DAO. sync then builds id-keyed
 * lookups, resets derived fields, and walks every transaction once: it converts amounts with the
 * local exchange rates, attaches the transaction to accounts, categories, projects and
 * current-month budgets, and finally sets each project's dominant values. save deletes the tables
 * and reinserts the updated objects. One static Calendar is shared by sync and
 * adjustTransactionSelf, so the current year and month are read before the transaction loop reuses
 * it.
 */
package bravevex.lonicera.data.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import androidx.collection.LongSparseArray;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import bravevex.lonicera.data.bean.Account;
import bravevex.lonicera.data.bean.Bill;
import bravevex.lonicera.data.bean.Book;
import bravevex.lonicera.data.bean.BookType;
import bravevex.lonicera.data.bean.Budget;
import bravevex.lonicera.data.bean.Category;
import bravevex.lonicera.data.bean.ExchangeRate;
import bravevex.lonicera.data.bean.Project;
import bravevex.lonicera.data.bean.Tag;
import bravevex.lonicera.data.bean.Transaction;
import bravevex.lonicera.data.bean.TransactionTag;
import bravevex.lonicera.data.bean.TransactionType;
import bravevex.lonicera.data.bean.UserData;
import bravevex.lonicera.data.bean.Visibility;
import bravevex.lonicera.data.db.AccountDao;
import bravevex.lonicera.data.db.BillDao;
import bravevex.lonicera.data.db.BookDao;
import bravevex.lonicera.data.db.BudgetDao;
import bravevex.lonicera.data.db.CategoryDao;
import bravevex.lonicera.data.db.ProjectDao;
import bravevex.lonicera.data.db.TagDao;
import bravevex.lonicera.data.db.TransactionDao;
import bravevex.lonicera.data.db.TransactionTagDao;
import bravevex.lonicera.utils.TimeStatUtils;

/**
 * 本地同步器
 */
public class NativeSynchronizer {

    /**
     * Shared scratch calendar; each use sets its time first, so no value carries over between
     * calls.
     */
    private static Calendar calendar = Calendar.getInstance();

    /**
     * Convenience entry point that loads the whole database with getUserData and then recomputes
     * and rewrites it.
     */
    public static void sync(Context context, SQLiteDatabase db) {
        UserData userData = getUserData(db);
        sync(context, db, userData);
    }

    /**
     * Each DAO's getAll fills one list of UserData; bills are loaded only so save can write them
     * back unchanged after it clears the Bill table.
     */
    public static UserData getUserData(SQLiteDatabase db) {
        UserData userData = new UserData();

        userData.books = BookDao.getAll(db);
        userData.accounts = AccountDao.getAll(db);
        userData.categories = CategoryDao.getAll(db);
        userData.bills = BillDao.getAll(db);
        userData.projects = ProjectDao.getAll(db);

        userData.transactions = TransactionDao.getAll(db);

        userData.budgets = BudgetDao.getAll(db);
        userData.tags = TagDao.getAll(db);
        userData.transactionTags = TransactionTagDao.getAll(db);
        return userData;
    }

    /**
     * The passes must run in this order. Books come first because the default book's currency
     * drives every base conversion. Categories come before budgets because budgets copy
     * nParentName. The budget parent flags come before transactions, which read them. Within each
     * transaction, the category join sets nParentCategoryId and the account join sets nIsHidden
     * before the budget join uses both. Any list may be null or empty; its lookup map then stays
     * null and the dependent steps are skipped.
     */
    public static void sync(Context context, SQLiteDatabase db, UserData userData) {
        TimeStatUtils.start();

        // Id-keyed lookups, each built only when its list has entries; a null map is the signal
        // later code checks to skip a join.
        LongSparseArray<Book> bookMap = null;
        LongSparseArray<Account> accountMap = null;
        LongSparseArray<Category> categoryMap = null;
        LongSparseArray<Project> projectMap = null;
        LongSparseArray<Tag> tagMap = null;
        LongSparseArray<Budget> budgetMap = null;

        // Stays null when no book has type DEFAULT; if several do, the last one in the list wins.
        Book defaultBook = null;


        ExchangeRate er = null;
        // A failed load leaves er null. All conversions then fall back: base balances equal native
        // balances, and missing rates become -1.
        try {
            er = ExchangeRate.getLocalExchangeRate(context);
        } catch (IOException e) {
            e.printStackTrace();
        }

        /*--依赖关系：Book--*/
        if (userData.books != null && !userData.books.isEmpty()) {
            // Keyed by book id; a duplicate id keeps only the last book in the map, though every
            // book stays in the list and is saved.
            bookMap = new LongSparseArray<>(userData.books.size());
            for (int i = 0; i < userData.books.size(); i++) {
                Book book = userData.books.get(i);
                if (book.type == BookType.DEFAULT) {
                    defaultBook = book;
                }
                adjustBook(book);
                bookMap.put(book.id, book);
            }
        }
        /*--依赖关系：Project--*/
        if (userData.projects != null && !userData.projects.isEmpty()) {
            projectMap = new LongSparseArray<>(userData.projects.size());
            for (int i = 0; i < userData.projects.size(); i++) {
                Project project = userData.projects.get(i);
                // Resets the project's derived fields to their defaults (EXPENSE, -1 ids, null
                // names). A project with no matching transactions keeps these values, and
                // batchInsertProject saves the null names as empty strings.
                project.nType = TransactionType.EXPENSE;
                project.nCategoryId = -1;
                project.nAccountId = -1;
                project.nOutAccountId = -1;
                project.nInAccountId = -1;

                project.nCategoryName = null;
                project.nAccountName = null;
                project.nOutAccountName = null;
                project.nInAccountName = null;

                // A fresh filter per sync gathers this project's transactions in the transaction
                // loop; the results are read in the project pass after that loop.
                project.mProjctFilter = new Project.ProjctFilter();

                projectMap.put(project.id, project);
            }
        }

        /*--依赖关系：Category--*/
        if (userData.categories != null && !userData.categories.isEmpty()) {
            // First pass clears derived fields and fills the map. Parents are linked in a separate
            // pass so that a child listed before its parent still finds it.
            categoryMap = new LongSparseArray<>(userData.categories.size());
            for (int i = 0; i < userData.categories.size(); i++) {
                Category category = userData.categories.get(i);
                category.nParentName = null;
                category.nParentVisibility = Visibility.VISIBLE;
                category.nChildCount = 0;
                category.nTransactionCount = 0;
                categoryMap.put(category.id, category);
            }
        }
        // Only categories with a positive parentId that resolves in the map get the parent's name
        // and visibility; others keep the null name and VISIBLE defaults.
        if (userData.categories != null && !userData.categories.isEmpty() && categoryMap != null) {
            for (int i = 0; i < userData.categories.size(); i++) {
                Category category = userData.categories.get(i);
                if (category.parentId <= 0) {
                    continue;
                }
                Category parent = categoryMap.get(category.parentId);
                if (parent == null) {
                    continue;
                }
                category.nParentName = parent.name;
                category.nParentVisibility = parent.visibility;

                // nChildCount counts visible children only; hidden children still receive the
                // parent's name.
                if (category.visibility.equals(Visibility.VISIBLE)) {
                    parent.nChildCount++;
                }
            }
        }

        /*--依赖关系：Tag--*/
        if (userData.tags != null && !userData.tags.isEmpty()) {
            // Tags are mapped only so that transaction-tag rows can copy the tag name.
            tagMap = new LongSparseArray<>(userData.tags.size());
            for (int i = 0; i < userData.tags.size(); i++) {
                Tag tag = userData.tags.get(i);
                tagMap.put(tag.id, tag);
            }
        }
        /*--依赖关系：TransactionTag--*/
        if (userData.transactionTags != null && !userData.transactionTags.isEmpty() && tagMap != null) {
            for (int i = 0; i < userData.transactionTags.size(); i++) {
                TransactionTag transactionTag = userData.transactionTags.get(i);
                // A link whose tag id is unknown keeps whatever nTagName it was loaded with; it is
                // not cleared.
                Tag tag = tagMap.get(transactionTag.tagId);
                if (tag == null) {
                    continue;
                }
                transactionTag.nTagName = tag.name;
            }
        }

        /*--依赖关系：Account--*/
        if (userData.accounts != null && !userData.accounts.isEmpty()) {
            // Each account's derived totals restart from its stored balance, and the transaction
            // loop then adds to them.
            accountMap = new LongSparseArray<>(userData.accounts.size());

            for (int i = 0; i < userData.accounts.size(); i++) {
                Account account = userData.accounts.get(i);
                // An account is never reported as accessed before its creation; transactions may
                // raise accessTime further.
                if (account.accessTime < account.createTime) {
                    account.accessTime = account.createTime;
                }

                account.nRealBalance = account.balance;

                // Base balance is the native balance in the default book's currency. For example,
                // a balance of 200 at a rate of 7 gives 1400. A negative rate, or a missing er or
                // book, leaves the native value.
                double rate = (er != null && defaultBook != null)
                        ? er.getRate(account.currencyCode, defaultBook.currencyCode) : -1;
                if (rate >= 0) {
                    account.nBaseRealBalance = account.nRealBalance * rate;
                } else {
                    account.nBaseRealBalance = account.nRealBalance;
                }
                account.nFlowin = 0;
                account.nFlowout = 0;
                account.nNumTransactions = 0;
                account.nNumForeignTransactions = 0;
                accountMap.put(account.id, account);
            }
        }
        /*--依赖关系：Budget--*/
        if (userData.budgets != null && !userData.budgets.isEmpty()) {
            // nLeftAmount starts equal to the full amount and nUsedAmount at zero;
            // joinTransaction2Budget lowers the left amount as spending is added.
            budgetMap = new LongSparseArray<>(userData.budgets.size());
            for (int i = 0; i < userData.budgets.size(); i++) {
                Budget budget = userData.budgets.get(i);
                budget.nCategoryName = null;
                budget.nParentCategoryId = -1;
                budget.nParentCategoryName = null;
                budget.nOrderNumber = 0;
                budget.nUsedAmount = 0;
                budget.nLeftAmount = budget.amount;
                budget.nUsedRatio = 0;
                budget.nHasParentBudget = false;
                budget.nCategoryIsDeprecated = false;
                budget.nCategoryVisibility = Visibility.VISIBLE;
                // The map is keyed by categoryId, not budget id, because transactions find budgets
                // by category. Two budgets on one category leave only the later one in the map,
                // but both are still saved.
                budgetMap.put(budget.categoryId, budget);
                if (categoryMap==null) {
                    continue;
                }
                Category category = categoryMap.get(budget.categoryId);
                if (category == null) {
                    continue;
                }
                budget.nCategoryName = category.name;
                budget.nParentCategoryId = category.parentId;
                budget.nParentCategoryName = category.nParentName;

                budget.nCategoryIsDeprecated = category.isDeprecated;
                // A child category under an invisible parent is reported as invisible; otherwise
                // the category's own visibility applies.
                if (category.parentId > 0
                        && category.nParentVisibility == Visibility.INVISIBLE) {
                    budget.nCategoryVisibility = category.nParentVisibility;
                } else {
                    budget.nCategoryVisibility = category.visibility;
                }

                // nOrderNumber sorts budgets so that children follow their parent. With 10
                // categories, a top-level category at orderNumber 2 gets 20. Its child at
                // orderNumber 3 gets 2*10+3+1 = 24.
                if (category.parentId <= 0) {
                    budget.nOrderNumber = category.orderNumber * categoryMap.size();
                } else {
                    Category parentCategory = categoryMap.get(category.parentId);
                    if (parentCategory == null) {
                        budget.nOrderNumber = category.orderNumber * categoryMap.size();
                    } else {
                        budget.nOrderNumber = parentCategory.orderNumber * categoryMap.size() + category.orderNumber + 1;
                    }
                }
            }
        }
        // Second pass over budgets. It needs the fully built budgetMap, because a child's budget
        // may precede its parent's budget in the list.
        if (userData.budgets != null && !userData.budgets.isEmpty()
                && budgetMap != null) {
            for (int i = 0; i < userData.budgets.size(); i++) {
                Budget budget = userData.budgets.get(i);
                // True only when the category has a positive parent id and that parent category
                // has its own budget.
                if (budget.nParentCategoryId > 0 && budgetMap.get(budget.nParentCategoryId) != null) {
                    budget.nHasParentBudget = true;
                } else {
                    budget.nHasParentBudget = false;
                }
            }
        }

        // The current year and month are captured before the loop, because adjustTransactionSelf
        // overwrites the shared calendar for each transaction. Calendar.MONTH is zero-based,
        // matching nMonth.
        calendar.setTimeInMillis(System.currentTimeMillis());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);

        /*--依赖关系：Tansaction--*/
        if (userData.transactions != null && !userData.transactions.isEmpty()) {
            // Per-transaction steps run in order: reset self fields, convert to base currency,
            // join accounts, join category, join project, then join budget last.
            for (int i = 0; i < userData.transactions.size(); i++) {
                Transaction transaction = userData.transactions.get(i);

                adjustTransactionSelf(transaction);

                // Produces nBaseAmount, which the budget step later adds to spending.
                joinTransaction2Book(er, defaultBook, transaction);

                joinTransaction2Account(accountMap, defaultBook, er, transaction);

                // The category join runs only when categories exist; otherwise nParentCategoryId
                // stays -1, so the budget join cannot fall back to a parent budget.
                if (categoryMap != null) {
                    joinTransaction2Category(categoryMap, transaction);
                }

                if (projectMap != null) {
                    //计算项目
                    Project project = null;
                    // Only positive project ids are looked up; a transaction without a project
                    // keeps the null nProjectName set in adjustTransactionSelf.
                    if (transaction.projectId > 0) {
                        project = projectMap.get(transaction.projectId);
                    }
                    if (project != null) {
                        transaction.nProjectName = project.name;
                        project.mProjctFilter.add(transaction);
                    }
                }

                //计算预算
                joinTransaction2Budget(budgetMap, transaction, year, month);
            }
        }
        // Each project takes its type, category and accounts from the TypeFilter returned by
        // getMaxFilter. When there is none, the first-pass defaults remain.
        if (userData.projects != null && !userData.projects.isEmpty()) {
            for (int i = 0; i < userData.projects.size(); i++) {
                Project project = userData.projects.get(i);

                if (project.mProjctFilter == null) {
                    continue;
                }
                Project.TypeFilter typeFilter = project.mProjctFilter.getMaxFilter();
                if (typeFilter == null) {
                    continue;
                }
                // The category fields are filled whatever the type; the account fields depend on
                // it. EXPENSE and INCOME use a single account, while TRANSFER uses separate out
                // and in accounts.
                project.nType = typeFilter.getType();
                Project.CategoryCount maxCategoryCount = typeFilter.getMaxCategoryCount();

                if (maxCategoryCount != null) {
                    project.nCategoryId = maxCategoryCount.categoryId;
                    project.nCategoryName = maxCategoryCount.categoryName;
                }

                switch (typeFilter.getType()) {
                    case EXPENSE:
                    case INCOME: {
                        Project.AccountCount maxAccountCount = typeFilter.getMaxAccountCount();
                        if (maxAccountCount != null) {
                            project.nAccountId = maxAccountCount.accountId;
                            project.nAccountName = maxAccountCount.accountName;
                        }

                        break;
                    }
                    case TRANSFER: {
                        Project.AccountCount maxOutAccountCount = typeFilter.getMaxOutAccountCount();
                        if (maxOutAccountCount != null) {
                            project.nOutAccountId = maxOutAccountCount.accountId;
                            project.nOutAccountName = maxOutAccountCount.accountName;
                        }
                        Project.AccountCount maxInAccountCount = typeFilter.getMaxInAccountCount();
                        if (maxInAccountCount != null) {
                            project.nInAccountId = maxInAccountCount.accountId;
                            project.nInAccountName = maxInAccountCount.accountName;
                        }

                        break;
                    }
                    default: {
                        break;
                    }
                }

                // The chosen filter's transactions are added to the project; batchInsertProject
                // later stores them through getTransactionsText.
                project.addAll(typeFilter.getTransactions());
            }
        }

        TimeStatUtils.printConsume();

        // Everything computed above exists only in memory until save replaces the table contents.
        save(db, userData);
    }

    private static void adjustBook(Book book) {
    }

    /**
     * Clears every derived field that the later joins may set, so values from an earlier sync
     * never survive when a lookup fails.
     */
    private static void adjustTransactionSelf(Transaction transaction) {
        // datePosted is treated as seconds since the epoch and scaled to milliseconds, giving the
        // local-time year, zero-based month and day.
        calendar.setTimeInMillis(transaction.datePosted * 1000);
        transaction.nYear = calendar.get(Calendar.YEAR);
        transaction.nMonth = calendar.get(Calendar.MONTH);
        transaction.nDay = calendar.get(Calendar.DAY_OF_MONTH);
        // nIsHidden starts false; only the expense and income account joins set it from the
        // account.
        transaction.nIsHidden = false;
        transaction.nParentCategoryId = -1;
        transaction.nCategoryName = null;
        transaction.nParentCategoryName = null;
        transaction.nProjectName = null;
        transaction.nAccountName = null;
        transaction.nOutAccountName = null;
        transaction.nInAccountName = null;
    }


    /**
     * Without a default book, the transaction is its own base: rate 1 and base amount equal to the
     * amount. Otherwise the base currency follows the book. When the currency code changes, the
     * rate is refetched, or set to -1 if er is null.
     */
    private static void joinTransaction2Book(ExchangeRate er, Book defaultBook, Transaction transaction) {
        if (defaultBook == null) {
            transaction.baseCurrencyCode = transaction.currencyCode;
            transaction.baseRate = 1;
            transaction.nBaseAmount = transaction.amount;
        } else {
            if (!defaultBook.currencyCode.equalsIgnoreCase(
                    transaction.baseCurrencyCode)) {
                transaction.baseCurrencyCode = defaultBook.currencyCode;
                if (er != null) {
                    transaction.baseRate = er.getRate(transaction.currencyCode, transaction.baseCurrencyCode);
                } else {
                    transaction.baseRate = -1;
                }
            }
            // A negative or exactly-1 rate is looked up again whenever er is available, even if
            // the currency code did not change.
            if ((transaction.baseRate < 0 || transaction.baseRate == 1) && er != null) {
                transaction.baseRate = er.getRate(transaction.currencyCode, transaction.baseCurrencyCode);
            }
            // A negative rate is treated as unavailable, and the amount is then used unconverted.
            // For example, an amount of 100 at a rate of 0.14 gives a base amount of 14.
            if (transaction.baseRate >= 0) {
                transaction.nBaseAmount = transaction.amount * transaction.baseRate;
            } else {
                transaction.nBaseAmount = transaction.amount;
            }
        }
    }

    /**
     * Adds a transaction's base amount to at most two budgets. It must run after the account and
     * category joins, which set nIsHidden and nParentCategoryId.
     */
    private static void joinTransaction2Budget(LongSparseArray<Budget> budgets,
                                               Transaction transaction, int year, int month) {
        if (budgets == null) {
            return;
        }
        // Only visible expense transactions with a category, dated in the current year and month,
        // count toward budgets.
        if (transaction.categoryId <= 0) {
            return;
        }
        if (transaction.type != TransactionType.EXPENSE) {
            return;
        }
        if (transaction.nYear != year || transaction.nMonth != month) {
            return;
        }
        if (transaction.nIsHidden) {
            return;
        }

        // The transaction's own category budget is used first, then its parent category's budget;
        // without either, nothing is counted.
        Budget budget = budgets.get(transaction.categoryId);
        if (budget == null) {
            //该分类没有预算时，看看父分类是否有预算
            budget = budgets.get(transaction.nParentCategoryId);
            if (budget == null) {
                return;
            }
        }
        // Spending is added as an absolute value, so the sign of the amount does not matter. For
        // example, a budget of 1000 with 250 used gives a left amount of 750 and a ratio of 0.25.
        // A zero or negative amount gives a ratio of 0.
        budget.nUsedAmount += Math.abs(transaction.nBaseAmount);
        budget.nLeftAmount = budget.amount - budget.nUsedAmount;
        if (budget.amount <= 0) {
            budget.nUsedRatio = 0;
        } else {
            budget.nUsedRatio = budget.nUsedAmount / budget.amount;
        }

        // A child budget's spending also counts toward its parent category's budget.
        if (budget.nHasParentBudget) {
            Budget parentBudget = budgets.get(budget.nParentCategoryId);
            if (parentBudget != null) {
                parentBudget.nUsedAmount += Math.abs(transaction.nBaseAmount);
                parentBudget.nLeftAmount = parentBudget.amount - parentBudget.nUsedAmount;
                if (parentBudget.amount <= 0) {
                    parentBudget.nUsedRatio = 0;
                } else {
                    parentBudget.nUsedRatio = parentBudget.nUsedAmount / parentBudget.amount;
                }
            }
        }

    }

    /**
     * Copies the category name and parent details onto the transaction. It increments
     * nTransactionCount on the category and, when the parent resolves, on the parent too.
     */
    private static void joinTransaction2Category(LongSparseArray<Category> categoryMap, Transaction transaction) {
        Category category = null;
        Category parentCategory = null;
        if (transaction.categoryId > 0) {
            category = categoryMap.get(transaction.categoryId);
            // The parent is looked up only for a positive parentId; if it is missing, only the
            // category's own count rises.
            if (category != null && category.parentId > 0) {
                parentCategory = categoryMap.get(category.parentId);
            }
        }
        if (category != null) {
            transaction.nCategoryName = category.name;
            transaction.nParentCategoryId = category.parentId;
            transaction.nParentCategoryName = category.nParentName;

            category.nTransactionCount++;
            if (parentCategory != null) {
                parentCategory.nTransactionCount++;
            }
        }
    }

    /**
     * Dispatches on type. EXPENSE and INCOME touch one account; TRANSFER credits the in-account,
     * then debits the out-account. Other types leave the account fields untouched.
     */
    private static void joinTransaction2Account(LongSparseArray<Account> accountMap, Book defaultBook, ExchangeRate er, Transaction transaction) {
        switch (transaction.type) {
            case EXPENSE:
                joinTransaction2ExpenseAccount(accountMap, defaultBook, er, transaction);
                break;
            case INCOME:
                joinTransaction2InComeAccount(accountMap, defaultBook, er, transaction);
                break;
            case TRANSFER:
                //转入账户
                joinTransaction2InAccount(accountMap, defaultBook, er, transaction);

                //转出账户
                joinTransaction2OutAccount(accountMap, defaultBook, er, transaction);
                break;
            default:
                break;
        }
    }

    /**
     * Converts the amount into the account's currency and debits it from the account's running
     * totals.
     */
    private static void joinTransaction2ExpenseAccount(LongSparseArray<Account> accountMap, Book defaultBook, ExchangeRate er, Transaction transaction) {
        if (accountMap == null) {
            return;
        }
        Account account = null;
        if (transaction.accountId > 0) {
            account = accountMap.get(transaction.accountId);
        }
        // An unknown or absent account clears the account currency, sets the rate to -1 and the
        // account amount to 0, so no account totals change.
        if (account == null) {
            transaction.accountCurrencyCode = "";
            transaction.accountRate = -1;
            transaction.nAccountAmount = 0;
        } else {
            // The budget step later skips transactions whose account is hidden.
            transaction.nIsHidden = account.isHidden;
            transaction.nAccountName = account.name;
            // The rate is refetched when the account's currency differs from the stored one; this
            // uses the same negative-or-1 recheck as the base-currency step.
            if (!account.currencyCode.equalsIgnoreCase(transaction.accountCurrencyCode)) {
                transaction.accountCurrencyCode = account.currencyCode;
                if (er != null) {
                    transaction.accountRate = er.getRate(transaction.currencyCode, transaction.accountCurrencyCode);
                } else {
                    transaction.accountRate = -1;
                }
            }
            if ((transaction.accountRate < 0 || transaction.accountRate == 1) && er != null) {
                transaction.accountRate = er.getRate(transaction.currencyCode, transaction.accountCurrencyCode);
            }
            // Here, unlike the base amount, an unavailable rate yields 0 rather than the raw
            // amount, so unconverted spending never moves the balance.
            if (transaction.accountRate >= 0) {
                transaction.nAccountAmount = transaction.amount * transaction.accountRate;
            } else {
                transaction.nAccountAmount = 0;
            }

            // A transaction counts as foreign when its currency differs from the account's,
            // ignoring case.
            if (!transaction.accountCurrencyCode.equalsIgnoreCase(transaction.currencyCode)) {
                account.nNumForeignTransactions++;
            }
            // The stored balance is a snapshot at balanceTime. Only transactions posted at or
            // after it move nRealBalance. For example, a balance of 500 and a later expense of 30
            // give 470, while earlier expenses still count in nFlowout.
            if (account.balanceTime <= transaction.datePosted) {
                account.nRealBalance -= Math.abs(transaction.nAccountAmount);
            }
            // nFlowout builds up as a negative total, while nFlowin in the income path builds up
            // as a positive one.
            account.nFlowout -= Math.abs(transaction.nAccountAmount);
            account.nNumTransactions++;
            if (account.accessTime < transaction.createTime) {
                account.accessTime = transaction.createTime;
            }

            // The base balance is recomputed after each change, so it always matches the current
            // nRealBalance.
            double rate = (er != null && defaultBook != null)
                    ? er.getRate(account.currencyCode, defaultBook.currencyCode) : -1;
            if (rate >= 0) {
                account.nBaseRealBalance = account.nRealBalance * rate;
            } else {
                account.nBaseRealBalance = account.nRealBalance;
            }
        }
    }

    /**
     * Mirrors the expense path but credits the account: the balance and nFlowin rise by the
     * absolute converted amount.
     */
    private static void joinTransaction2InComeAccount(LongSparseArray<Account> accountMap, Book defaultBook, ExchangeRate er, Transaction transaction) {
        if (accountMap == null) {
            return;
        }
        Account account = null;
        if (transaction.accountId > 0) {
            account = accountMap.get(transaction.accountId);
        }
        if (account == null) {
            transaction.accountCurrencyCode = "";
            transaction.accountRate = -1;
            transaction.nAccountAmount = 0;
        } else {
            transaction.nIsHidden = account.isHidden;
            transaction.nAccountName = account.name;

            if (!account.currencyCode.equalsIgnoreCase(transaction.accountCurrencyCode)) {
                transaction.accountCurrencyCode = account.currencyCode;
                if (er != null) {
                    transaction.accountRate = er.getRate(transaction.currencyCode, transaction.accountCurrencyCode);
                } else {
                    transaction.accountRate = -1;
                }
            }
            if ((transaction.accountRate < 0 || transaction.accountRate == 1) && er != null) {
                transaction.accountRate = er.getRate(transaction.currencyCode, transaction.accountCurrencyCode);
            }
            if (transaction.accountRate >= 0) {
                transaction.nAccountAmount = transaction.amount * transaction.accountRate;
            } else {
                transaction.nAccountAmount = 0;
            }

            if (!transaction.accountCurrencyCode.equalsIgnoreCase(transaction.currencyCode)) {
                account.nNumForeignTransactions++;
            }
            // As with expenses, income posted before balanceTime is already part of the snapshot
            // balance and adds only to the flow totals.
            if (account.balanceTime <= transaction.datePosted) {
                account.nRealBalance += Math.abs(transaction.nAccountAmount);
            }
            account.nFlowin += Math.abs(transaction.nAccountAmount);
            account.nNumTransactions++;
            if (account.accessTime < transaction.createTime) {
                account.accessTime = transaction.createTime;
            }

            double rate = (er != null && defaultBook != null)
                    ? er.getRate(account.currencyCode, defaultBook.currencyCode) : -1;
            if (rate >= 0) {
                account.nBaseRealBalance = account.nRealBalance * rate;
            } else {
                account.nBaseRealBalance = account.nRealBalance;
            }
        }
    }

    /**
     * Receiving side of a transfer. It converts into the in-account's currency with inRate and
     * credits that account. nIsHidden is not changed here.
     */
    private static void joinTransaction2InAccount(LongSparseArray<Account> accountMap, Book defaultBook, ExchangeRate er, Transaction transaction) {
        if (accountMap == null) {
            return;
        }
        Account inAccount = null;
        if (transaction.inAccountId > 0) {
            inAccount = accountMap.get(transaction.inAccountId);
        }
        // A missing in-account clears the in-fields; the out side is still processed
        // independently.
        if (inAccount == null) {
            transaction.inCurrencyCode = "";
            transaction.inRate = -1;
            transaction.nInAmount = 0;
        } else {
            if (!inAccount.currencyCode.equalsIgnoreCase(transaction.inCurrencyCode)) {
                transaction.inCurrencyCode = inAccount.currencyCode;
                if (er != null) {
                    transaction.inRate = er.getRate(transaction.currencyCode, transaction.inCurrencyCode);
                } else {
                    transaction.inRate = -1;
                }
            }
            if ((transaction.inRate < 0 || transaction.inRate == 1) && er != null) {
                transaction.inRate = er.getRate(transaction.currencyCode, transaction.inCurrencyCode);
            }
            if (transaction.inRate >= 0) {
                transaction.nInAmount = transaction.amount * transaction.inRate;
            } else {
                transaction.nInAmount = 0;
            }

            if (!transaction.inCurrencyCode.equalsIgnoreCase(transaction.currencyCode)) {
                inAccount.nNumForeignTransactions++;
            }
            transaction.nInAccountName = inAccount.name;
            if (inAccount.balanceTime <= transaction.datePosted) {
                inAccount.nRealBalance += Math.abs(transaction.nInAmount);
            }
            inAccount.nFlowin += Math.abs(transaction.nInAmount);
            inAccount.nNumTransactions++;
            if (inAccount.accessTime < transaction.createTime) {
                inAccount.accessTime = transaction.createTime;
            }
            double rate = (er != null && defaultBook != null)
                    ? er.getRate(inAccount.currencyCode, defaultBook.currencyCode) : -1;
            if (rate >= 0) {
                inAccount.nBaseRealBalance = inAccount.nRealBalance * rate;
            } else {
                inAccount.nBaseRealBalance = inAccount.nRealBalance;
            }
        }
    }

    /**
     * Sending side of a transfer. It converts with outRate and debits the out-account's balance
     * and nFlowout, following the expense rules.
     */
    private static void joinTransaction2OutAccount(LongSparseArray<Account> accountMap, Book defaultBook, ExchangeRate er, Transaction transaction) {
        if (accountMap == null) {
            return;
        }
        Account outAccount = null;
        if (transaction.outAccountId > 0) {
            outAccount = accountMap.get(transaction.outAccountId);
        }
        if (outAccount == null) {
            transaction.outCurrencyCode = "";
            transaction.outRate = -1;
            transaction.nOutAmount = 0;
        } else {
            if (!outAccount.currencyCode.equalsIgnoreCase(transaction.outCurrencyCode)) {
                transaction.outCurrencyCode = outAccount.currencyCode;
                if (er != null) {
                    transaction.outRate = er.getRate(transaction.currencyCode, transaction.outCurrencyCode);
                } else {
                    transaction.outRate = -1;
                }
            }
            if ((transaction.outRate < 0 || transaction.outRate == 1) && er != null) {
                transaction.outRate = er.getRate(transaction.currencyCode, transaction.outCurrencyCode);
            }
            if (transaction.outRate >= 0) {
                transaction.nOutAmount = transaction.amount * transaction.outRate;
            } else {
                transaction.nOutAmount = 0;
            }

            if (!transaction.outCurrencyCode.equalsIgnoreCase(transaction.currencyCode)) {
                outAccount.nNumForeignTransactions++;
            }
            transaction.nOutAccountName = outAccount.name;
            // Only outflows dated at or after the account's balanceTime reduce the snapshot
            // balance.
            if (outAccount.balanceTime <= transaction.datePosted) {
                outAccount.nRealBalance -= Math.abs(transaction.nOutAmount);
            }
            outAccount.nFlowout -= Math.abs(transaction.nOutAmount);
            outAccount.nNumTransactions++;
            if (outAccount.accessTime < transaction.createTime) {
                outAccount.accessTime = transaction.createTime;
            }

            double rate = (er != null && defaultBook != null)
                    ? er.getRate(outAccount.currencyCode, defaultBook.currencyCode) : -1;
            if (rate >= 0) {
                outAccount.nBaseRealBalance = outAccount.nRealBalance * rate;
            } else {
                outAccount.nBaseRealBalance = outAccount.nRealBalance;
            }
        }
    }

    /**
     * Clears every table, then reinserts all lists inside a single database transaction. If any
     * insert throws, endTransaction runs without setTransactionSuccessful, so the deletes roll
     * back as well.
     */
    private static void save(SQLiteDatabase db, UserData userData) {
        db.beginTransaction();
        try {
            BookDao.deleteAll(db);
            AccountDao.deleteAll(db);
            TransactionDao.deleteAll(db);
            CategoryDao.deleteAll(db);
            TagDao.deleteAll(db);
            TransactionTagDao.deleteAll(db);
            BudgetDao.deleteAll(db);
            BillDao.deleteAll(db);
            ProjectDao.deleteAll(db);

            // A null list is skipped, and its table stays empty after the delete above.
            if (userData.books != null) {
                batchInsertBook(db, userData.books);
            }
            if (userData.accounts != null) {
                batchInsertAccount(db, userData.accounts);
            }
            if (userData.transactions != null) {
                batchInsertTransaction(db, userData.transactions);
            }
            if (userData.budgets != null) {
                batchInsertBudget(db, userData.budgets);
            }
            if (userData.categories != null) {
                batchInsertCategory(db, userData.categories);
            }
            if (userData.projects != null) {
                batchInsertProject(db, userData.projects);
            }
            if (userData.tags != null) {
                batchInsertTag(db, userData.tags);
            }
            if (userData.transactionTags != null) {
                batchInsertTransactionTag(db, userData.transactionTags);
            }
            if (userData.bills != null) {
                batchInsertBill(db, userData.bills);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Each batch insert compiles one statement and rebinds it for each row. Null strings are
     * replaced with "" first, because SQLiteStatement.bindString rejects null. The replacement
     * also changes the in-memory objects.
     */
    private static void batchInsertTransactionTag(SQLiteDatabase db, List<TransactionTag> transactionTags) {
        if (transactionTags == null || transactionTags.isEmpty()) {
            return;
        }

        String sql = "insert into TransactionTag(transactionId,tagId,nTagName) values(?,?,?);";
        SQLiteStatement st = db.compileStatement(sql);

        for (int i = 0; i < transactionTags.size(); i++) {
            TransactionTag tag = transactionTags.get(i);
            st.clearBindings();
            if (tag.nTagName == null) {
                tag.nTagName = "";
            }

            st.bindLong(1, tag.transactionId);
            st.bindLong(2, tag.tagId);
            st.bindString(3, tag.nTagName);

            st.executeInsert();
        }
        st.close();
    }

    /**
     * Stores tags with isDeprecated as 0 or 1.
     */
    private static void batchInsertTag(SQLiteDatabase db, List<Tag> tags) {
        if (tags == null || tags.isEmpty()) {
            return;
        }

        String sql = "insert into Tag(id,name,isDeprecated,orderNumber) values(?,?,?,?);";
        SQLiteStatement st = db.compileStatement(sql);

        for (int i = 0; i < tags.size(); i++) {
            Tag tag = tags.get(i);
            st.clearBindings();
            if (tag.name == null) {
                tag.name = "";
            }

            st.bindLong(1, tag.id);
            st.bindString(2, tag.name);
            st.bindLong(3, tag.isDeprecated ? 1 : 0);
            st.bindLong(4, tag.orderNumber);

            st.executeInsert();
        }
        st.close();
    }

    /**
     * Writes each budget with its computed usage; booleans are stored as 0 or 1, and visibility as
     * its nativeInt.
     */
    private static void batchInsertBudget(SQLiteDatabase db, List<Budget> budgets) {
        if (budgets == null || budgets.isEmpty()) {
            return;
        }

        String sql = "insert into Budget(id,categoryId,amount,nParentCategoryId,nCategoryName,nParentCategoryName,nOrderNumber,nUsedAmount,nLeftAmount,nUsedRatio,nHasParentBudget,nCategoryIsDeprecated,nCategoryVisibility) values(?,?,?,?,?,?,?,?,?,?,?,?,?);";
        SQLiteStatement st = db.compileStatement(sql);

        for (int i = 0; i < budgets.size(); i++) {
            Budget budget = budgets.get(i);
            st.clearBindings();
            if (budget.nCategoryName == null) {
                budget.nCategoryName = "";
            }
            if (budget.nParentCategoryName == null) {
                budget.nParentCategoryName = "";
            }

            st.bindLong(1, budget.id);
            st.bindLong(2, budget.categoryId);
            st.bindDouble(3, budget.amount);
            st.bindLong(4, budget.nParentCategoryId);
            st.bindString(5, budget.nCategoryName);
            st.bindString(6, budget.nParentCategoryName);
            st.bindLong(7, budget.nOrderNumber);
            st.bindDouble(8, budget.nUsedAmount);
            st.bindDouble(9, budget.nLeftAmount);
            st.bindDouble(10, budget.nUsedRatio);
            st.bindLong(11, budget.nHasParentBudget ? 1 : 0);
            st.bindLong(12, budget.nCategoryIsDeprecated ? 1 : 0);
            st.bindLong(13, budget.nCategoryVisibility.nativeInt);

            st.executeInsert();
        }
        st.close();
    }

    /**
     * Bills are written back exactly as they were loaded; sync computes nothing for them.
     */
    private static void batchInsertBill(SQLiteDatabase db, List<Bill> bills) {
        if (bills == null || bills.isEmpty()) {
            return;
        }

        String sql = "insert into Bill(id,name,amount,startTime,repeatType) values(?,?,?,?,?);";
        SQLiteStatement st = db.compileStatement(sql);

        for (int i = 0; i < bills.size(); i++) {
            Bill bill = bills.get(i);
            st.clearBindings();
            if (bill.name == null) {
                bill.name = "";
            }

            st.bindLong(1, bill.id);
            st.bindString(2, bill.name);
            st.bindDouble(3, bill.amount);
            st.bindLong(4, bill.startTime);
            st.bindLong(5, bill.repeatType);

            st.executeInsert();
        }
        st.close();

    }

    /**
     * Enum type is stored through its nativeInt; currencyCode is bound directly.
     */
    private static void batchInsertBook(SQLiteDatabase db, List<Book> books) {
        if (books == null || books.isEmpty()) {
            return;
        }

        String sql = "insert into Book(id,type,currencyCode,createTime,updateTime,accessTime) values(?,?,?,?,?,?);";
        SQLiteStatement st = db.compileStatement(sql);

        for (int i = 0; i < books.size(); i++) {
            Book book = books.get(i);
            st.clearBindings();
            st.bindLong(1, book.id);
            st.bindLong(2, book.type.nativeInt);
            st.bindString(3, book.currencyCode);
            st.bindLong(4, book.createTime);
            st.bindLong(5, book.updateTime);
            st.bindLong(6, book.accessTime);
            st.executeInsert();
        }
        st.close();
    }

    /**
     * Null names become "" and a null visibility becomes VISIBLE; the defaults are written back
     * onto the account objects.
     */
    private static void batchInsertAccount(SQLiteDatabase db, List<Account> accounts) {
        if (accounts == null || accounts.isEmpty()) {
            return;

        }
        String sql = "insert into Account(id,name,type,createTime,balanceTime,updateTime,accessTime,isHidden,balance,currencyCode,visibility,nRealBalance,nFlowin,nFlowout,nNumTransactions,nNumForeignTransactions,nBaseRealBalance) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        SQLiteStatement st = db.compileStatement(sql);
        for (int i = 0; i < accounts.size(); i++) {
            Account account = accounts.get(i);
            st.clearBindings();
            if (account.name == null) {
                account.name = "";
            }
            if (account.visibility == null) {
                account.visibility = Visibility.VISIBLE;
            }

            st.bindLong(1, account.id);
            st.bindString(2, account.name);
            st.bindLong(3, account.type.nativeInt);
            st.bindLong(4, account.createTime);
            st.bindLong(5, account.balanceTime);
            st.bindLong(6, account.updateTime);
            st.bindLong(7, account.accessTime);
            st.bindLong(8, account.isHidden ? 1 : 0);
            st.bindDouble(9, account.balance);
            st.bindString(10, account.currencyCode);
            st.bindLong(11, account.visibility.nativeInt);
            st.bindDouble(12, account.nRealBalance);
            st.bindDouble(13, account.nFlowin);
            st.bindDouble(14, account.nFlowout);
            st.bindLong(15, account.nNumTransactions);
            st.bindLong(16, account.nNumForeignTransactions);
            st.bindDouble(17, account.nBaseRealBalance);

            st.executeInsert();
        }
        st.close();

    }

    /**
     * Writes 39 columns per transaction, covering stored fields, rates and every derived name and
     * amount. All nine name and text fields are defaulted to "" before binding.
     */
    private static void batchInsertTransaction(SQLiteDatabase db, List<Transaction> transactions) {
        if (transactions == null || transactions.isEmpty()) {
            return;
        }

        String sql = "insert into UserTransaction(id,type,projectId,accountId,outAccountId,inAccountId,categoryId,amount,currencyCode,baseCurrencyCode,baseRate,accountCurrencyCode,accountRate,outCurrencyCode,outRate,inCurrencyCode,inRate,merchant,note,datePosted,createTime,latitude,longitude,address,nBaseAmount,nAccountAmount,nOutAmount,nInAmount,nYear,nMonth,nDay,nIsHidden,nParentCategoryId,nCategoryName,nParentCategoryName,nProjectName,nAccountName,nOutAccountName,nInAccountName) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        SQLiteStatement st = db.compileStatement(sql);
        for (int i = 0; i < transactions.size(); i++) {
            Transaction transaction = transactions.get(i);
            st.clearBindings();
            if (transaction.merchant == null) {
                transaction.merchant = "";
            }
            if (transaction.note == null) {
                transaction.note = "";
            }
            if (transaction.address == null) {
                transaction.address = "";
            }
            if (transaction.nCategoryName == null) {
                transaction.nCategoryName = "";
            }
            if (transaction.nParentCategoryName == null) {
                transaction.nParentCategoryName = "";
            }
            if (transaction.nProjectName == null) {
                transaction.nProjectName = "";
            }
            if (transaction.nAccountName == null) {
                transaction.nAccountName = "";
            }
            if (transaction.nOutAccountName == null) {
                transaction.nOutAccountName = "";
            }
            if (transaction.nInAccountName == null) {
                transaction.nInAccountName = "";
            }

            st.bindLong(1, transaction.id);
            st.bindLong(2, transaction.type.nativeInt);
            st.bindLong(3, transaction.projectId);
            st.bindLong(4, transaction.accountId);
            st.bindLong(5, transaction.outAccountId);
            st.bindLong(6, transaction.inAccountId);
            st.bindLong(7, transaction.categoryId);
            st.bindDouble(8, transaction.amount);
            st.bindString(9, transaction.currencyCode);
            st.bindString(10, transaction.baseCurrencyCode);
            st.bindDouble(11, transaction.baseRate);
            st.bindString(12, transaction.accountCurrencyCode);
            st.bindDouble(13, transaction.accountRate);
            st.bindString(14, transaction.outCurrencyCode);
            st.bindDouble(15, transaction.outRate);
            st.bindString(16, transaction.inCurrencyCode);
            st.bindDouble(17, transaction.inRate);
            st.bindString(18, transaction.merchant);
            st.bindString(19, transaction.note);
            st.bindLong(20, transaction.datePosted);
            st.bindLong(21, transaction.createTime);
            st.bindDouble(22, transaction.latitude);
            st.bindDouble(23, transaction.longitude);
            st.bindString(24, transaction.address);
            st.bindDouble(25, transaction.nBaseAmount);
            st.bindDouble(26, transaction.nAccountAmount);
            st.bindDouble(27, transaction.nOutAmount);
            st.bindDouble(28, transaction.nInAmount);
            st.bindLong(29, transaction.nYear);
            st.bindLong(30, transaction.nMonth);
            st.bindDouble(31, transaction.nDay);
            st.bindLong(32, transaction.nIsHidden ? 1 : 0);
            st.bindLong(33, transaction.nParentCategoryId);
            st.bindString(34, transaction.nCategoryName);
            st.bindString(35, transaction.nParentCategoryName);
            st.bindString(36, transaction.nProjectName);
            st.bindString(37, transaction.nAccountName);
            st.bindString(38, transaction.nOutAccountName);
            st.bindString(39, transaction.nInAccountName);


            st.executeInsert();
        }
        st.close();

    }

    /**
     * Writes categories with the parent name, parent visibility and child and transaction counts
     * computed in sync; a null parent visibility is saved as VISIBLE.
     */
    private static void batchInsertCategory(SQLiteDatabase db, List<Category> categories) {
        if (categories == null || categories.isEmpty()) {
            return;
        }
        String sql = "insert into Category(id,parentId,name,type,visibility,isDeprecated,orderNumber,createTime,updateTime,accessTime,nParentName,nParentVisibility,nChildCount,nTransactionCount) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        SQLiteStatement st = db.compileStatement(sql);
        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);

            st.clearBindings();
            if (category.nParentName == null) {
                category.nParentName = "";
            }
            if (category.nParentVisibility == null) {
                category.nParentVisibility = Visibility.VISIBLE;
            }

            st.bindLong(1, category.id);
            st.bindLong(2, category.parentId);
            st.bindString(3, category.name);
            st.bindLong(4, category.type.nativeInt);
            st.bindLong(5, category.visibility.nativeInt);
            st.bindLong(6, category.isDeprecated ? 1 : 0);
            st.bindLong(7, category.orderNumber);
            st.bindLong(8, category.createTime);
            st.bindLong(9, category.updateTime);
            st.bindLong(10, category.accessTime);
            st.bindString(11, category.nParentName);
            st.bindLong(12, category.nParentVisibility.nativeInt);
            st.bindLong(13, category.nChildCount);
            st.bindLong(14, category.nTransactionCount);

            st.executeInsert();
        }
        st.close();
    }

    /**
     * Null derived names become "", a null nType becomes EXPENSE, and getTransactionsText fills
     * the nTransactions column, or "" when it returns null.
     */
    private static void batchInsertProject(SQLiteDatabase db, List<Project> projects) {
        if (projects == null || projects.isEmpty()) {
            return;
        }

        String sql = "insert into Project(id,name,visibility,nType,nCategoryId,nAccountId,nOutAccountId,nInAccountId,nCategoryName,nAccountName,nOutAccountName,nInAccountName,nTransactions) values(?,?,?,?,?,?,?,?,?,?,?,?,?);";
        SQLiteStatement st = db.compileStatement(sql);
        for (int i = 0; i < projects.size(); i++) {
            Project project = projects.get(i);
            st.clearBindings();
            if (project.nType == null) {
                project.nType = TransactionType.EXPENSE;
            }
            if (project.nCategoryName == null) {
                project.nCategoryName = "";
            }
            if (project.nAccountName == null) {
                project.nAccountName = "";
            }
            if (project.nOutAccountName == null) {
                project.nOutAccountName = "";
            }
            if (project.nInAccountName == null) {
                project.nInAccountName = "";
            }
            String transactionText = project.getTransactionsText();
            if (transactionText == null) {
                transactionText = "";
            }

            st.bindLong(1, project.id);
            st.bindString(2, project.name);
            st.bindLong(3, project.visibility.nativeInt);
            st.bindLong(4, project.nType.nativeInt);
            st.bindLong(5, project.nCategoryId);
            st.bindLong(6, project.nAccountId);
            st.bindLong(7, project.nOutAccountId);
            st.bindLong(8, project.nInAccountId);
            st.bindString(9, project.nCategoryName);
            st.bindString(10, project.nAccountName);
            st.bindString(11, project.nOutAccountName);
            st.bindString(12, project.nInAccountName);
            st.bindString(13, transactionText);

            st.executeInsert();
        }
        st.close();
    }

}
