/*
 * Recomputes every derived field of an account book (those prefixed with n, such as balances,
 * flows, counts, copied names, budget usage and project summaries) from the stored rows, then
 * writes the book back to SQLite. The first refresh overload loads all tables through the DAOs,
 * replaces the base currency and hands off to the second. The second overload follows a fixed
 * order: it clones the transactions, loads local exchange rates, and resets and indexes projects,
 * categories, tags, accounts, budgets and merchants by id in LongSparseArray maps, with budgets
 * keyed by category id. It then walks each transaction once to join it to its merchant, base
 * currency, accounts, category, project and current-month budget, summarizes projects, and calls
 * save. save rewrites all non-transaction tables inside one database transaction, and it either
 * updates only the changed transactions or reinserts all of them.
 */
package bravevex.lonicera.db.work;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import androidx.collection.LongSparseArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.lonicera.bean.Account;
import bravevex.lonicera.bean.AccountBookData;
import bravevex.lonicera.bean.Bill;
import bravevex.lonicera.bean.Budget;
import bravevex.lonicera.bean.Category;
import bravevex.lonicera.bean.ExchangeRate;
import bravevex.lonicera.bean.Merchant;
import bravevex.lonicera.bean.Project;
import bravevex.lonicera.bean.Tag;
import bravevex.lonicera.bean.Transaction;
import bravevex.lonicera.bean.TransactionTag;
import bravevex.lonicera.bean.TransactionType;
import bravevex.lonicera.bean.Visibility;

/**
 * 工作数据库刷新器
 */
public class WorkDatabaseRefresher {

    /**
     * Shared by refresh and adjustTransactionSelf: refresh sets it to now, and
     * adjustTransactionSelf then overwrites it with each transaction's date, so the current year
     * and month must be read before the transaction loop starts. Being static, it is also shared
     * by every call to this class.
     */
    private static Calendar calendar = Calendar.getInstance();

    /**
     * 刷新工作数据库
     *
     * @param context             android上下文
     * @param database            数据库
     * @param latestBaseCurrency  最新的基础币种代码
     */
    public static void refresh(Context context, SQLiteDatabase database, String latestBaseCurrency) {
        // getAccountBookData does not set a base currency, so the caller's code is written in
        // before refreshing; every transaction's base amount is then recomputed against it.
        AccountBookData userData = getAccountBookData(database);
        userData.baseCurrencyCode = latestBaseCurrency;
        refresh(context, database, userData);
    }

    /**
     * 获取账本数据
     *
     * @param database 数据库
     * @return 账本数据
     */
    public static AccountBookData getAccountBookData(SQLiteDatabase database) {
        // Each list comes straight from its DAO, including the derived columns saved by the last
        // refresh; refresh later compares transactions against these stored values to decide what
        // to rewrite.
        AccountBookData userData = new AccountBookData();
        userData.accounts = AccountDao.getAll(database);
        userData.categories = CategoryDao.getAll(database);
        userData.bills = BillDao.getAll(database);
        userData.projects = ProjectDao.getAll(database);
        userData.transactions = TransactionDao.getAll(database);
        userData.budgets = BudgetDao.getAll(database);
        userData.tags = TagDao.getAll(database);
        userData.transactionTags = TransactionTagDao.getAll(database);
        userData.merchants = MerchantDao.getAll(database);
        return userData;
    }

    /**
     * 刷新账本数据
     *
     * @param context  android上下文
     * @param database 数据库
     * @param userData 账本数据
     */
    public static void refresh(Context context, SQLiteDatabase database, AccountBookData userData) {
        // Used with equalsIgnoreCase on every transaction, so it must be non-null whenever the
        // book has transactions.
        String baseCurrencyCode = userData.baseCurrencyCode;
        // Clones are taken before any transaction field is changed, so save can compare each
        // refreshed transaction with its pre-refresh state by list index. If cloning throws, the
        // exception is only printed and that entry is not copied.
        List<Transaction> oldTransaction = new ArrayList<>();
        if (userData.transactions != null && !userData.transactions.isEmpty()) {
            for (int i = 0; i < userData.transactions.size(); i++) {
                Transaction transaction = userData.transactions.get(i);
                try {
                    oldTransaction.add(transaction.clone());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }
        // A map stays null when its entity list is null or empty; every later join checks for null
        // before using it.
        LongSparseArray<Account> accountMap = null;
        LongSparseArray<Category> categoryMap = null;
        LongSparseArray<Project> projectMap = null;
        LongSparseArray<Tag> tagMap = null;
        LongSparseArray<Budget> budgetMap = null;
        LongSparseArray<Merchant> merchantMap = null;
        ExchangeRate er = null;
        try {
            // If the local rates cannot be read, er stays null and each rate below becomes -1.
            // Base amounts and base balances then fall back to unconverted values, and
            // account-side amounts become 0.
            er = ExchangeRate.getLocalExchangeRate(context);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Every project's summary fields are reset to defaults (EXPENSE, ids -1, null names, count
        // 0) and given a fresh filter, so counts start from zero on each refresh; the filter
        // collects this project's transactions during the main loop.
        if (userData.projects != null && !userData.projects.isEmpty()) {
            projectMap = new LongSparseArray<>(userData.projects.size());
            for (int i = 0; i < userData.projects.size(); i++) {
                Project project = userData.projects.get(i);
                project.nType = TransactionType.EXPENSE;
                project.nCategoryId = -1;
                project.nAccountId = -1;
                project.nOutAccountId = -1;
                project.nInAccountId = -1;
                project.nCategoryName = null;
                project.nAccountName = null;
                project.nOutAccountName = null;
                project.nInAccountName = null;
                project.nTransactionCount = 0;
                project.mProjctFilter = new Project.ProjctFilter();
                projectMap.put(project.id, project);
            }
        }

        // Two passes are needed: every category is indexed and reset first, so the second pass can
        // find a parent even when it appears after its child in the list.
        if (userData.categories != null && !userData.categories.isEmpty()) {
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
        if (userData.categories != null && !userData.categories.isEmpty()
                && categoryMap != null) {
            for (int i = 0; i < userData.categories.size(); i++) {
                Category category = userData.categories.get(i);
                // A parentId of 0 or less marks a top-level category. A child whose parent id is
                // not in the map keeps a null parent name and a VISIBLE parent visibility.
                if (category.parentId > 0) {
                    Category parent = categoryMap.get(category.parentId);
                    if (parent != null) {
                        category.nParentName = parent.name;
                        category.nParentVisibility = parent.visibility;
                        // Only visible children add to the parent's nChildCount; the child's
                        // visibility must be non-null here.
                        if (category.visibility.equals(Visibility.VISIBLE)) {
                            parent.nChildCount++;
                        }
                    }
                }
            }
        }

        if (userData.tags != null && !userData.tags.isEmpty()) {
            tagMap = new LongSparseArray<>(userData.tags.size());
            for (int i = 0; i < userData.tags.size(); i++) {
                Tag tag = userData.tags.get(i);
                tag.nTransactionCount = 0;
                tagMap.put(tag.id, tag);
            }
        }
        // Each link gets its tag's name and adds one to that tag's count, so the count is the
        // number of links. A link to an unknown tag is left with whatever name it already had.
        if (userData.transactionTags != null && !userData.transactionTags.isEmpty()
                && tagMap != null) {
            for (int i = 0; i < userData.transactionTags.size(); i++) {
                TransactionTag transactionTag = userData.transactionTags.get(i);
                Tag tag = tagMap.get(transactionTag.tagId);
                if (tag != null) {
                    transactionTag.nTagName = tag.name;
                    tag.nTransactionCount++;
                }
            }
        }

        if (userData.accounts != null && !userData.accounts.isEmpty()) {
            accountMap = new LongSparseArray<>(userData.accounts.size());
            for (int i = 0; i < userData.accounts.size(); i++) {
                Account account = userData.accounts.get(i);
                // accessTime is floored at createTime here, and the account joins below raise it
                // to the newest createTime among its transactions.
                if (account.accessTime < account.createTime) {
                    account.accessTime = account.createTime;
                }

                // The stored balance is taken as the value at balanceTime; only transactions
                // posted at or after balanceTime move nRealBalance in the join methods.
                account.nRealBalance = account.balance;

                // A negative rate means no conversion is known, so the base balance equals the
                // account balance. For example, a balance of 100 at a rate of 0.14 gives a base
                // balance of 14.
                double rate = er != null ? er.getRate(account.currencyCode, baseCurrencyCode) : -1.0;
                if (rate >= 0) {
                    account.nBaseRealBalance = account.nRealBalance * rate;
                } else {
                    account.nBaseRealBalance = account.nRealBalance;
                }

                // Flow totals restart at zero; nFlowout collects negative values and nFlowin
                // positive ones.
                account.nFlowin = 0;
                account.nFlowout = 0;
                account.nNumTransactions = 0;
                account.nNumForeignTransactions = 0;
                accountMap.put(account.id, account);
            }
        }

        // Budgets are keyed by categoryId rather than by their own id, so a transaction finds its
        // budget through its category. If two budgets share a category, the map keeps the last
        // one.
        if (userData.budgets != null && !userData.budgets.isEmpty()) {
            budgetMap = new LongSparseArray<>(userData.budgets.size());
            for (int i = 0; i < userData.budgets.size(); i++) {
                Budget budget = userData.budgets.get(i);
                budget.nCategoryName = null;
                budget.nParentCategoryId = -1;
                budget.nParentCategoryName = null;
                budget.nOrderNumber = 0;
                budget.nUsedAmount = 0;
                // With nothing spent yet, the remaining amount is the full budget;
                // joinTransaction2Budget lowers it as spending is found.
                budget.nLeftAmount = budget.amount;
                budget.nUsedRatio = 0;
                budget.nHasParentBudget = false;
                budget.nCategoryIsDeprecated = false;
                budget.nCategoryVisibility = Visibility.VISIBLE;
                budgetMap.put(budget.categoryId, budget);
                // When there are no categories at all, this block is skipped: budgets are kept
                // with null names and default order and visibility.
                if (categoryMap != null) {
                    Category category = categoryMap.get(budget.categoryId);
                    if (category != null) {
                        budget.nCategoryName = category.name;
                        budget.nParentCategoryId = category.parentId;
                        budget.nParentCategoryName = category.nParentName;
                        budget.nCategoryIsDeprecated = category.isDeprecated;
                        // A child budget under an invisible parent category takes INVISIBLE; any
                        // other budget takes its own category's visibility.
                        if (category.parentId > 0
                                && category.nParentVisibility == Visibility.INVISIBLE) {
                            budget.nCategoryVisibility = category.nParentVisibility;
                        } else {
                            budget.nCategoryVisibility = category.visibility;
                        }
                        // Scaling by the category count groups children right after their parent.
                        // For example, with 20 categories, a parent with orderNumber 3 gives 60
                        // and its child with orderNumber 4 gives 3*20+4+1 = 65, which sorts before
                        // the next top-level value of 80 as long as orderNumber+1 stays below the
                        // category count.
                        if (category.parentId <= 0) {
                            budget.nOrderNumber = category.orderNumber * categoryMap.size();
                        } else {
                            Category parentCategory = categoryMap.get(category.parentId);
                            if (parentCategory != null) {
                                budget.nOrderNumber = parentCategory.orderNumber * categoryMap.size() + category.orderNumber + 1;
                            } else {
                                // If the parent category is missing, the budget is ordered as if
                                // it were top-level.
                                budget.nOrderNumber = category.orderNumber * categoryMap.size();
                            }
                        }
                    } else {
                        // A budget whose category no longer exists is removed from the list so it
                        // is not saved. The i-- keeps the element that shifts into slot i from
                        // being skipped.
                        userData.budgets.remove(i);
                        i--;
                    }
                }
            }
        }
        // A second pass is needed because the whole budgetMap must be filled first. A budget has a
        // parent budget only when its category's parent category has a budget of its own.
        if (userData.budgets != null && !userData.budgets.isEmpty() && budgetMap != null) {
            for (int i = 0; i < userData.budgets.size(); i++) {
                Budget budget = userData.budgets.get(i);
                if (budget.nParentCategoryId > 0 && budgetMap.get(budget.nParentCategoryId) != null) {
                    budget.nHasParentBudget = true;
                } else {
                    budget.nHasParentBudget = false;
                }
            }
        }

        // Merchants are reset and indexed by id so the transaction loop can count their
        // transactions and copy their names.
        if (userData.merchants != null && !userData.merchants.isEmpty()) {
            merchantMap = new LongSparseArray<>(userData.merchants.size());
            for (int i = 0; i < userData.merchants.size(); i++) {
                Merchant merchant = userData.merchants.get(i);
                merchant.nTransactionCount = 0;
                merchantMap.put(merchant.id, merchant);
            }
        }

        // Only the current year and month are taken; joinTransaction2Budget compares them with
        // each transaction's nYear and nMonth, both using Calendar's zero-based months.
        calendar.setTimeInMillis(System.currentTimeMillis());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        if (userData.transactions != null && !userData.transactions.isEmpty()) {
            for (int i = 0; i < userData.transactions.size(); i++) {
                Transaction t = userData.transactions.get(i);
                // The reset comes first because each join below fills a name only when it finds a
                // match; otherwise a name from the last refresh would survive.
                adjustTransactionSelf(t);

                // A merchantId of 0 or less means no merchant; an unknown id leaves nMerchant
                // null.
                if (t.merchantId > 0 && merchantMap != null) {
                    Merchant merchant = merchantMap.get(t.merchantId);
                    if (merchant != null) {
                        t.nMerchant = merchant.name;
                        merchant.nTransactionCount++;
                    }
                }

                // The order of these joins matters: nBaseAmount (base currency), nIsHidden
                // (account) and nParentCategoryId (category) must all be set before
                // joinTransaction2Budget reads them.
                joinTransaction2BaseCurrencyCode(er, baseCurrencyCode, t);
                joinTransaction2Account(accountMap, baseCurrencyCode, er, t);
                if (categoryMap != null) {
                    joinTransaction2Category(categoryMap, t);
                }
                if (projectMap != null) {
                    Project project = null;
                    // A projectId of 0 or less means no project; the transaction is then added to
                    // no filter.
                    if (t.projectId > 0) {
                        project = projectMap.get(t.projectId);
                    }
                    if (project != null) {
                        t.nProjectName = project.name;
                        project.nTransactionCount++;
                        project.mProjctFilter.add(t);
                    }
                }
                // Runs even when budgetMap is null; the method returns at once in that case.
                joinTransaction2Budget(budgetMap, t, year, month);
            }
        }

        // Each project's summary comes from the type filter returned by getMaxFilter: that filter
        // sets the type, its most-counted category, and its account or accounts. Projects whose
        // filter returns null keep the defaults set earlier.
        if (userData.projects != null && !userData.projects.isEmpty()) {
            for (int i = 0; i < userData.projects.size(); i++) {
                Project project = userData.projects.get(i);
                if (project.mProjctFilter == null) {
                    continue;
                }
                Project.TypeFilter typeFilter = project.mProjctFilter.getMaxFilter();
                if (typeFilter != null) {
                    project.nType = typeFilter.getType();
                    Project.CategoryCount categoryCount = typeFilter.getMaxCategoryCount();
                    if (categoryCount != null) {
                        project.nCategoryId = categoryCount.categoryId;
                        project.nCategoryName = categoryCount.categoryName;
                    }
                    // Expense and income projects record one account; transfer projects record
                    // their out and in accounts separately. Other types set no account.
                    switch (typeFilter.getType()) {
                        case EXPENSE:
                        case INCOME: {
                            Project.AccountCount accountCount = typeFilter.getMaxAccountCount();
                            if (accountCount != null) {
                                project.nAccountId = accountCount.accountId;
                                project.nAccountName = accountCount.accountName;
                            }
                            break;
                        }
                        case TRANSFER: {
                            Project.AccountCount outAccountCount = typeFilter.getMaxOutAccountCount();
                            if (outAccountCount != null) {
                                project.nOutAccountId = outAccountCount.accountId;
                                project.nOutAccountName = outAccountCount.accountName;
                            }
                            Project.AccountCount inAccountCount = typeFilter.getMaxInAccountCount();
                            if (inAccountCount != null) {
                                project.nInAccountId = inAccountCount.accountId;
                                project.nInAccountName = inAccountCount.accountName;
                            }
                            break;
                        }
                    }
                    // The chosen filter's transactions go into the project; batchInsertProject
                    // later stores them through getTransactionsText.
                    project.addAll(typeFilter.getTransactions());
                }
            }
        }

        // The clones from the start of refresh are passed along, matching userData.transactions
        // index for index.
        save(database, oldTransaction, userData);
    }

    /**
     * 调整交易本身字段
     *
     * @param t 要调整的交易
     */
    private static void adjustTransactionSelf(Transaction t) {
        // datePosted is in seconds, so it is scaled to milliseconds; the 1000L keeps the
        // multiplication in long arithmetic. Year, month (zero-based) and day come from the
        // default time zone.
        calendar.setTimeInMillis(t.datePosted * 1000L);
        t.nYear = calendar.get(Calendar.YEAR);
        t.nMonth = calendar.get(Calendar.MONTH);
        t.nDay = calendar.get(Calendar.DAY_OF_MONTH);
        // Hidden defaults to false; the expense and income joins copy the account's isHidden,
        // while the transfer joins leave it false.
        t.nIsHidden = false;
        t.nParentCategoryId = -1;
        t.nCategoryName = null;
        t.nParentCategoryName = null;
        t.nProjectName = null;
        t.nAccountName = null;
        t.nOutAccountName = null;
        t.nInAccountName = null;
        t.nMerchant = null;
    }

    /**
     * 将交易关联基础币种
     *
     * @param er               汇率
     * @param baseCurrencyCode 基础币种
     * @param t                交易
     */
    private static void joinTransaction2BaseCurrencyCode(ExchangeRate er, String baseCurrencyCode,
                                                         Transaction t) {
        // When the book's base currency differs from the one stored on the transaction (ignoring
        // case), the new code is stored and its rate is fetched again, or set to -1 without rates.
        if (!baseCurrencyCode.equalsIgnoreCase(t.baseCurrencyCode)) {
            t.baseCurrencyCode = baseCurrencyCode;
            if (er != null) {
                t.baseRate = er.getRate(t.currencyCode, t.baseCurrencyCode);
            } else {
                t.baseRate = -1;
            }
        }
        // A stored rate that is negative or exactly 1.0 is also looked up again whenever rates are
        // available, so an unknown or 1.0 rate is retried on every refresh.
        if ((t.baseRate < 0 || t.baseRate == 1.0) && er != null) {
            t.baseRate = er.getRate(t.currencyCode, t.baseCurrencyCode);
        }
        // For example, an amount of 50 at rate 7.0 gives nBaseAmount 350. With an unknown rate,
        // the raw amount is used unchanged, unlike the account amounts, which become 0.
        if (t.baseRate >= 0) {
            t.nBaseAmount = t.amount * t.baseRate;
        } else {
            t.nBaseAmount = t.amount;
        }
    }

    /**
     * 将交易关联预算
     *
     * @param budgetMap 预算字典
     * @param t         交易
     * @param year      年份
     * @param month     月份
     */
    private static void joinTransaction2Budget(LongSparseArray<Budget> budgetMap, Transaction t,
                                               int year, int month) {
        // Only expenses that have a category, fall in the current calendar month and year, and are
        // not on a hidden account count toward a budget.
        if (budgetMap != null && t.categoryId > 0
                && t.type == TransactionType.EXPENSE
                && t.nYear == year && t.nMonth == month
                && !t.nIsHidden) {
            // get the budget of current category from map
            Budget budget = budgetMap.get(t.categoryId);
            // If the category has no budget, its parent category's budget is used. For an unknown
            // category, nParentCategoryId is still the -1 set by adjustTransactionSelf.
            if (budget == null) {
                // get the budget of parent category from map
                budget = budgetMap.get(t.nParentCategoryId);
                if (budget == null) {
                    return;
                }
            }

            // The absolute value is added, so the sign of the amount does not matter. For example,
            // a budget of 500 with 120 used leaves 380 at a ratio of 0.24; a budget of 0 or less
            // keeps the ratio at 0, which avoids dividing by it.
            budget.nUsedAmount += Math.abs(t.nBaseAmount);
            budget.nLeftAmount = budget.amount - budget.nUsedAmount;
            if (budget.amount <= 0) {
                budget.nUsedRatio = 0;
            } else {
                budget.nUsedRatio = budget.nUsedAmount / budget.amount;
            }

            // Spending rolls up one level: a child budget's spending is also added to its parent
            // category's budget. When the match came through the fallback above, the budget is the
            // parent's own, so no second addition happens unless that budget has a parent budget
            // of its own.
            if (budget.nHasParentBudget) {
                Budget parentBudget = budgetMap.get(budget.nParentCategoryId);
                if (parentBudget != null) {
                    parentBudget.nUsedAmount += Math.abs(t.nBaseAmount);
                    parentBudget.nLeftAmount = parentBudget.amount - parentBudget.nUsedAmount;
                    if (parentBudget.amount <= 0) {
                        parentBudget.nUsedRatio = 0;
                    } else {
                        parentBudget.nUsedRatio = parentBudget.nUsedAmount / parentBudget.amount;
                    }
                }
            }
        }
    }

    /**
     * 将交易关联类目
     *
     * @param categoryMap 类目字典
     * @param t           交易
     */
    private static void joinTransaction2Category(LongSparseArray<Category> categoryMap, Transaction t) {
        Category category = null;
        Category parentCategory = null;
        // A categoryId of 0 or less means uncategorized; the names stay null from
        // adjustTransactionSelf.
        if (t.categoryId > 0) {
            category = categoryMap.get(t.categoryId);
            if (category != null && category.parentId > 0) {
                parentCategory = categoryMap.get(category.parentId);
            }
        }

        if (category != null) {
            t.nCategoryName = category.name;
            t.nParentCategoryId = category.parentId;
            t.nParentCategoryName = category.nParentName;
            // A transaction in a child category counts toward both the child's and the parent's
            // nTransactionCount.
            category.nTransactionCount++;
            if (parentCategory != null) {
                parentCategory.nTransactionCount++;
            }
        }
    }

    /**
     * 将交易关联到账户
     *
     * @param accountMap       账户字典
     * @param baseCurrencyCode 基础币种代码
     * @param er               汇率
     * @param t                交易
     */
    private static void joinTransaction2Account(LongSparseArray<Account> accountMap,
                                                String baseCurrencyCode, ExchangeRate er, Transaction t) {
        // A transfer updates both its in account and its out account; types other than these three
        // touch no account.
        switch (t.type) {
            case EXPENSE: {
                joinTransaction2ExpenseAccount(accountMap, baseCurrencyCode, er, t);
                break;
            }
            case INCOME: {
                joinTransaction2InComeAccount(accountMap, baseCurrencyCode, er, t);
                break;
            }
            case TRANSFER: {
                joinTransaction2InAccount(accountMap, baseCurrencyCode, er, t);
                joinTransaction2OutAccount(accountMap, baseCurrencyCode, er, t);
                break;
            }
        }
    }

    /**
     * 将支出交易关联到账户
     *
     * @param accountMap       账户字典
     * @param baseCurrencyCode 基础币种代码
     * @param er               汇率
     * @param t                交易
     */
    private static void joinTransaction2ExpenseAccount(LongSparseArray<Account> accountMap,
                                                       String baseCurrencyCode, ExchangeRate er, Transaction t) {
        // Without any accounts, the transaction's stored account currency, rate and amount are
        // left untouched.
        if (accountMap != null) {
            Account account = null;
            if (t.accountId > 0) {
                account = accountMap.get(t.accountId);
            }

            // With an unknown or missing account, the currency is cleared, the rate is set to -1
            // and the amount to 0, so no account balance or flow changes.
            if (account == null) {
                t.accountCurrencyCode = "";
                t.accountRate = -1;
                t.nAccountAmount = 0;
            } else {
                // The account's hidden flag is copied onto the transaction, and
                // joinTransaction2Budget then skips hidden transactions.
                t.nIsHidden = account.isHidden;
                t.nAccountName = account.name;
                // A change in the account's currency forces a fresh rate, and a negative or 1.0
                // rate is retried, in the same way as the base currency.
                if (!account.currencyCode.equalsIgnoreCase(t.accountCurrencyCode)) {
                    t.accountCurrencyCode = account.currencyCode;
                    if (er != null) {
                        t.accountRate = er.getRate(t.currencyCode, t.accountCurrencyCode);
                    } else {
                        t.accountRate = -1;
                    }
                }
                if ((t.accountRate < 0 || t.accountRate == 1.0) && er != null) {
                    t.accountRate = er.getRate(t.currencyCode, t.accountCurrencyCode);
                }
                // For example, 20 in the transaction currency at rate 0.9 becomes 18 in the
                // account currency; an unknown rate gives 0, so the balance does not move.
                if (t.accountRate >= 0) {
                    t.nAccountAmount = t.amount * t.accountRate;
                } else {
                    t.nAccountAmount = 0;
                }

                // A transaction counts as foreign when its own currency differs from the account's
                // currency, ignoring case.
                if (!t.accountCurrencyCode.equalsIgnoreCase(t.currencyCode)) {
                    account.nNumForeignTransactions++;
                }


                // Only transactions posted at or after balanceTime lower the balance, since the
                // stored balance is the value at that time. For example, a balance of 1000 minus
                // an 18 expense posted later gives 982, while an earlier expense leaves 1000. Flow
                // and count include every transaction.
                if (account.balanceTime <= t.datePosted) {
                    account.nRealBalance -= Math.abs(t.nAccountAmount);
                }
                account.nFlowout -= Math.abs(t.nAccountAmount);
                account.nNumTransactions++;
                if (account.accessTime < t.createTime) {
                    account.accessTime = t.createTime;
                }

                // The base balance is recomputed after each joined transaction, so it matches
                // nRealBalance once the loop ends.
                double rate = er != null ? er.getRate(account.currencyCode, baseCurrencyCode) : -1.0;
                if (rate >= 0) {
                    account.nBaseRealBalance = account.nRealBalance * rate;
                } else {
                    account.nBaseRealBalance = account.nRealBalance;
                }
            }
        }
    }

    /**
     * 将收入交易关联到账户
     *
     * @param accountMap       账户字典
     * @param baseCurrencyCode 基础币种代码
     * @param er               汇率
     * @param t                交易
     */
    private static void joinTransaction2InComeAccount(LongSparseArray<Account> accountMap,
                                                      String baseCurrencyCode, ExchangeRate er, Transaction t) {
        // Mirrors the expense join, except that the amount is added to the balance and to nFlowin.
        if (accountMap != null) {
            Account account = null;
            if (t.accountId > 0) {
                account = accountMap.get(t.accountId);
            }

            if (account == null) {
                t.accountCurrencyCode = "";
                t.accountRate = -1;
                t.nAccountAmount = 0;
            } else {
                t.nIsHidden = account.isHidden;
                t.nAccountName = account.name;
                if (!account.currencyCode.equalsIgnoreCase(t.accountCurrencyCode)) {
                    t.accountCurrencyCode = account.currencyCode;
                    if (er != null) {
                        t.accountRate = er.getRate(t.currencyCode, t.accountCurrencyCode);
                    } else {
                        t.accountRate = -1;
                    }
                }
                if ((t.accountRate < 0 || t.accountRate == 1.0) && er != null) {
                    t.accountRate = er.getRate(t.currencyCode, t.accountCurrencyCode);
                }
                if (t.accountRate >= 0) {
                    t.nAccountAmount = t.amount * t.accountRate;
                } else {
                    t.nAccountAmount = 0;
                }

                if (!t.accountCurrencyCode.equalsIgnoreCase(t.currencyCode)) {
                    account.nNumForeignTransactions++;
                }

                // Income posted at or after balanceTime raises the balance by its absolute
                // account-side amount.
                if (account.balanceTime <= t.datePosted) {
                    account.nRealBalance += Math.abs(t.nAccountAmount);
                }
                account.nFlowin += Math.abs(t.nAccountAmount);
                account.nNumTransactions++;
                if (account.accessTime < t.createTime) {
                    account.accessTime = t.createTime;
                }

                double rate = er != null ? er.getRate(account.currencyCode, baseCurrencyCode) : -1.0;
                if (rate >= 0) {
                    account.nBaseRealBalance = account.nRealBalance * rate;
                } else {
                    account.nBaseRealBalance = account.nRealBalance;
                }
            }
        }
    }

    /**
     * 将转账交易关联到转入账户
     *
     * @param accountMap       账户字典
     * @param baseCurrencyCode 基础币种代码
     * @param er               汇率
     * @param t                交易
     */
    private static void joinTransaction2InAccount(LongSparseArray<Account> accountMap,
                                                  String baseCurrencyCode, ExchangeRate er, Transaction t) {
        // The in side of a transfer uses its own currency, rate and amount fields (inCurrencyCode,
        // inRate, nInAmount) and does not copy the account's hidden flag.
        if (accountMap != null) {
            Account inAccount = null;
            if (t.inAccountId > 0) {
                inAccount = accountMap.get(t.inAccountId);
            }

            // With an unknown destination account, the in-side fields are cleared and no account
            // is credited.
            if (inAccount == null) {
                t.inCurrencyCode = "";
                t.inRate = -1;
                t.nInAmount = 0;
            } else {
                if (!inAccount.currencyCode.equalsIgnoreCase(t.inCurrencyCode)) {
                    t.inCurrencyCode = inAccount.currencyCode;
                    if (er != null) {
                        t.inRate = er.getRate(t.currencyCode, t.inCurrencyCode);
                    } else {
                        t.inRate = -1;
                    }
                }
                // A negative or exactly 1.0 inRate is looked up again, as for the other rates.
                if ((t.inRate < 0 || t.inRate == 1.0) && er != null) {
                    t.inRate = er.getRate(t.currencyCode, t.inCurrencyCode);
                }
                if (t.inRate >= 0) {
                    t.nInAmount = t.amount * t.inRate;
                } else {
                    t.nInAmount = 0;
                }

                if (!t.inCurrencyCode.equalsIgnoreCase(t.currencyCode)) {
                    inAccount.nNumForeignTransactions++;
                }

                // The name is copied only when the account exists; otherwise it stays null from
                // adjustTransactionSelf.
                t.nInAccountName = inAccount.name;
                // The credit follows the same balanceTime rule as income, while flow and count
                // include every transfer.
                if (inAccount.balanceTime <= t.datePosted) {
                    inAccount.nRealBalance += Math.abs(t.nInAmount);
                }
                inAccount.nFlowin += Math.abs(t.nInAmount);
                inAccount.nNumTransactions++;
                if (inAccount.accessTime < t.createTime) {
                    inAccount.accessTime = t.createTime;
                }

                // The base balance of the destination account is refreshed after each credit.
                double rate = er != null ? er.getRate(inAccount.currencyCode, baseCurrencyCode) : -1.0;
                if (rate >= 0) {
                    inAccount.nBaseRealBalance = inAccount.nRealBalance * rate;
                } else {
                    inAccount.nBaseRealBalance = inAccount.nRealBalance;
                }
            }
        }
    }

    /**
     * 将转账交易关联到转出账户
     *
     * @param accountMap       账户字典
     * @param baseCurrencyCode 基础币种代码
     * @param er               汇率
     * @param t                交易
     */
    private static void joinTransaction2OutAccount(LongSparseArray<Account> accountMap,
                                                   String baseCurrencyCode, ExchangeRate er, Transaction t) {
        // The out side of a transfer mirrors the in side with outCurrencyCode, outRate and
        // nOutAmount, and it debits the account.
        if (accountMap != null) {
            Account outAccount = null;
            if (t.outAccountId > 0) {
                outAccount = accountMap.get(t.outAccountId);
            }

            // With an unknown source account, the out-side fields are cleared and no account is
            // debited.
            if (outAccount == null) {
                t.outCurrencyCode = "";
                t.outRate = -1;
                t.nOutAmount = 0;
            } else {
                if (!outAccount.currencyCode.equalsIgnoreCase(t.outCurrencyCode)) {
                    t.outCurrencyCode = outAccount.currencyCode;
                    if (er != null) {
                        t.outRate = er.getRate(t.currencyCode, t.outCurrencyCode);
                    } else {
                        t.outRate = -1;
                    }
                }
                if ((t.outRate < 0 || t.outRate == 1.0) && er != null) {
                    t.outRate = er.getRate(t.currencyCode, t.outCurrencyCode);
                }
                if (t.outRate >= 0) {
                    t.nOutAmount = t.amount * t.outRate;
                } else {
                    t.nOutAmount = 0;
                }

                if (!t.outCurrencyCode.equalsIgnoreCase(t.currencyCode)) {
                    outAccount.nNumForeignTransactions++;
                }

                t.nOutAccountName = outAccount.name;
                // Only a transfer posted at or after balanceTime lowers the source balance.
                if (outAccount.balanceTime <= t.datePosted) {
                    outAccount.nRealBalance -= Math.abs(t.nOutAmount);
                }
                outAccount.nFlowout -= Math.abs(t.nOutAmount);
                outAccount.nNumTransactions++;
                if (outAccount.accessTime < t.createTime) {
                    outAccount.accessTime = t.createTime;
                }

                // The base balance of the source account is refreshed after each debit.
                double rate = er != null ? er.getRate(outAccount.currencyCode, baseCurrencyCode) : -1.0;
                if (rate >= 0) {
                    outAccount.nBaseRealBalance = outAccount.nRealBalance * rate;
                } else {
                    outAccount.nBaseRealBalance = outAccount.nRealBalance;
                }
            }
        }
    }

    /**
     * 保存刷新后的用户数据
     *
     * @param database        数据库
     * @param oldTransactions 旧的交易列表
     * @param userData        要保存的用户数据
     */
    private static void save(SQLiteDatabase database, List<Transaction> oldTransactions,
                             AccountBookData userData) {
        database.execSQL("PRAGMA synchronous=OFF;");// 关闭同步
        database.execSQL("PRAGMA cache_size=8000;");// 页缓存数
        // All deletes and inserts share one transaction: an exception skips
        // setTransactionSuccessful, so endTransaction rolls everything back and the old rows stay.
        database.beginTransaction();
        try {
            // Every table except transactions is wiped and rebuilt from the refreshed lists;
            // transactions are handled separately below.
            AccountDao.deleteAll(database);
            CategoryDao.deleteAll(database);
            TagDao.deleteAll(database);
            TransactionTagDao.deleteAll(database);
            BudgetDao.deleteAll(database);
            BillDao.deleteAll(database);
            ProjectDao.deleteAll(database);
            MerchantDao.deleteAll(database);

            if (userData.accounts != null) {
                batchInsertAccount(database, userData.accounts);
            }

            // A transaction counts as changed when Transaction.equals differs from its clone. If
            // at most a tenth changed (integer division), only those rows are updated; otherwise
            // the table is rebuilt. For example, with 1000 transactions, 100 changes mean 100
            // updates, while 101 changes mean delete and reinsert; with fewer than 10
            // transactions, any change causes a rebuild.
            if (userData.transactions != null && !userData.transactions.isEmpty()) {
                int updateCount = 0;
                int totalCount = userData.transactions.size();
                List<Integer> updated = new ArrayList<>();
                for (int i = 0; i < userData.transactions.size(); i++) {
                    Transaction now = userData.transactions.get(i);
                    // Assumes oldTransactions lines up with transactions index for index, which
                    // holds when every clone succeeded.
                    Transaction old = oldTransactions.get(i);
                    if (!now.equals(old)) {
                        updated.add(i);
                        updateCount++;
                    }
                }
                if (updateCount <= totalCount / 10) {
                    for (int i = 0; i < updated.size(); i++) {
                        Transaction transaction = userData.transactions.get(updated.get(i));
                        TransactionDao.update(database, transaction);
                    }
                } else {
                    TransactionDao.deleteAll(database);
                    batchInsertTransaction(database, userData.transactions);
                }
            }

            // The budget list no longer contains budgets whose category was missing, because
            // refresh removed them.
            if (userData.budgets != null) {
                batchInsertBudget(database, userData.budgets);
            }
            if (userData.categories != null) {
                batchInsertCategory(database, userData.categories);
            }
            if (userData.projects != null) {
                batchInsertProject(database, userData.projects);
            }
            if (userData.tags != null) {
                batchInsertTag(database, userData.tags);
            }
            if (userData.transactionTags != null) {
                batchInsertTransactionTag(database, userData.transactionTags);
            }
            // Refresh computes nothing for bills; they are rewritten unchanged.
            if (userData.bills != null) {
                batchInsertBill(database, userData.bills);
            }
            if (userData.merchants != null) {
                batchInsertMerchant(database, userData.merchants);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * 批量添加流水-标签关系
     *
     * @param database         数据库
     * @param transactionTags 流水-标签列表
     */
    private static void batchInsertTransactionTag(SQLiteDatabase database, List<TransactionTag> transactionTags) {
        // Each batch insert compiles one statement, reuses it for every row and clears its
        // bindings between rows. Null strings become "" because SQLiteStatement.bindString rejects
        // null.
        if (transactionTags == null || transactionTags.isEmpty()) {
            return;
        }
        String sql = "insert into TransactionTag("
                + "id,transactionId,tagId,"
                + "nTagName"
                + ") values("
                + "?,?,?,"
                + "?"
                + ");";
        SQLiteStatement st = database.compileStatement(sql);
        for (int i = 0; i < transactionTags.size(); i++) {
            TransactionTag tag = transactionTags.get(i);
            // clean old bind
            st.clearBindings();
            // The default is written back into the object, so the in-memory link also ends up with
            // "".
            if (tag.nTagName == null) {
                tag.nTagName = "";
            }
            st.bindLong(1, tag.id);
            st.bindLong(2, tag.transactionId);
            st.bindLong(3, tag.tagId);
            st.bindString(4, tag.nTagName);
            st.executeInsert();
        }
        // An insert that throws skips this close, and the exception reaches save, which rolls
        // back.
        st.close();
    }

    /**
     * 批量添加标签
     *
     * @param database 数据库
     * @param tags     标签列表
     */
    private static void batchInsertTag(SQLiteDatabase database, List<Tag> tags) {
        if (tags == null || tags.isEmpty()) {
            return;
        }
        // Booleans are stored as 1 or 0 and times as longs; nTransactionCount is the link count
        // computed in refresh.
        String sql = "insert into Tag("
                + "id,name,isDeprecated,orderNumber,deleted,createTime,updateTime,accessTime,"
                + "nTransactionCount"
                + ") values("
                + "?,?,?,?,?,?,?,?,"
                + "?"
                + ");";
        SQLiteStatement st = database.compileStatement(sql);
        for (int i = 0; i < tags.size(); i++) {
            Tag tag = tags.get(i);
            // clean old bind
            st.clearBindings();
            if (tag.name == null) {
                tag.name = "";
            }
            st.bindLong(1, tag.id);
            st.bindString(2, tag.name);
            st.bindLong(3, tag.isDeprecated ? 1 : 0);
            st.bindLong(4, tag.orderNumber);
            st.bindLong(5, tag.deleted ? 1 : 0);
            st.bindLong(6, tag.createTime);
            st.bindLong(7, tag.updateTime);
            st.bindLong(8, tag.accessTime);
            st.bindLong(9, tag.nTransactionCount);
            st.executeInsert();
        }
        st.close();
    }

    /**
     * 批量添加预算
     *
     * @param database 数据库
     * @param budgets  预算列表
     */
    private static void batchInsertBudget(SQLiteDatabase database, List<Budget> budgets) {
        if (budgets == null || budgets.isEmpty()) {
            return;
        }
        // Thirteen columns, bound in the same order as listed; any new column needs a matching
        // placeholder and bind index.
        String sql = "insert into Budget("
                + "id,categoryId,amount,nParentCategoryId,nCategoryName,nParentCategoryName,"
                + "nOrderNumber,nUsedAmount,nLeftAmount,nUsedRatio,nHasParentBudget,"
                + "nCategoryIsDeprecated,nCategoryVisibility"
                + ") values("
                + "?,?,?,?,?,?,"
                + "?,?,?,?,?,"
                + "?,?"
                + ");";
        SQLiteStatement st = database.compileStatement(sql);
        for (int i = 0; i < budgets.size(); i++) {
            Budget budget = budgets.get(i);
            // clean old bind
            st.clearBindings();
            // Names stay null when no categories existed, so they are defaulted here.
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
            // Visibility is stored as its enum's nativeInt code.
            st.bindLong(13, budget.nCategoryVisibility.nativeInt);
            st.executeInsert();
        }
        st.close();
    }

    /**
     * 批量添加账单
     *
     * @param database 数据库
     * @param bills    账单列表
     */
    private static void batchInsertBill(SQLiteDatabase database, List<Bill> bills) {
        if (bills == null || bills.isEmpty()) {
            return;
        }
        // Bills keep the values loaded by getAccountBookData.
        String sql = "insert into Bill("
                + "id,name,amount,startTime,repeatType"
                + ") values("
                + "?,?,?,?,?"
                + ");";
        SQLiteStatement st = database.compileStatement(sql);
        for (int i = 0; i < bills.size(); i++) {
            Bill bill = bills.get(i);
            // clean old bind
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
     * 批量添加账户
     *
     * @param database 数据库
     * @param accounts 账户列表
     */
    private static void batchInsertAccount(SQLiteDatabase database, List<Account> accounts) {
        if (accounts == null || accounts.isEmpty()) {
            return;
        }
        // Seventeen columns: the stored account fields followed by the derived balances, flows and
        // counts from refresh.
        String sql = "insert into Account("
                + "id,name,type,createTime,balanceTime,"
                + "updateTime,accessTime,isHidden,balance,currencyCode,visibility,"
                + "nRealBalance,nFlowin,nFlowout,nNumTransactions,nNumForeignTransactions,"
                + "nBaseRealBalance"
                + ") values("
                + "?,?,?,?,?,"
                + "?,?,?,?,?,?,"
                + "?,?,?,?,?,"
                + "?"
                + ");";
        SQLiteStatement st = database.compileStatement(sql);
        for (int i = 0; i < accounts.size(); i++) {
            Account account = accounts.get(i);
            // clean old bind
            st.clearBindings();
            if (account.name == null) {
                account.name = "";
            }
            // A null visibility is saved as VISIBLE rather than failing on nativeInt.
            if (account.visibility == null) {
                account.visibility = Visibility.VISIBLE;
            }
            st.bindLong(1, account.id);
            st.bindString(2, account.name);
            // type must be non-null, since its nativeInt is read here.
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
     * 批量添加交易
     *
     * @param database     数据库
     * @param transactions 交易列表
     */
    private static void batchInsertTransaction(SQLiteDatabase database, List<Transaction> transactions) {
        if (transactions == null || transactions.isEmpty()) {
            return;
        }
        // Forty columns, grouped five per line in both the column list and the placeholders; bind
        // indexes 1 to 40 follow this order exactly.
        String sql = "insert into UserTransaction("
                + "id,type,projectId,accountId,outAccountId,"
                + "inAccountId,categoryId,amount,currencyCode,baseCurrencyCode,"
                + "baseRate,accountCurrencyCode,accountRate,outCurrencyCode,outRate,"
                + "inCurrencyCode,inRate,merchantId,note,datePosted,"
                + "createTime,latitude,longitude,address,nBaseAmount,"
                + "nAccountAmount,nOutAmount,nInAmount,nYear,nMonth,nDay,nIsHidden,nParentCategoryId,"
                + "nCategoryName,nParentCategoryName,"
                + "nProjectName,nAccountName,nOutAccountName,"
                + "nInAccountName,nMerchant"
                + ") values("
                + "?,?,?,?,?,"
                + "?,?,?,?,?,"
                + "?,?,?,?,?,"
                + "?,?,?,?,?,"
                + "?,?,?,?,?,"
                + "?,?,?,?,?,?,?,?,"
                + "?,?,"
                + "?,?,?,"
                + "?,?"
                + ");";
        SQLiteStatement st = database.compileStatement(sql);
        for (int i = 0; i < transactions.size(); i++) {
            Transaction t = transactions.get(i);
            // clear old bind
            st.clearBindings();
            // Each null string is replaced in the transaction object itself, so the in-memory list
            // and the saved row agree afterwards.
            if (t.note == null) {
                t.note = "";
            }
            if (t.address == null) {
                t.address = "";
            }
            if (t.nCategoryName == null) {
                t.nCategoryName = "";
            }
            if (t.nParentCategoryName == null) {
                t.nParentCategoryName = "";
            }
            if (t.nProjectName == null) {
                t.nProjectName = "";
            }
            if (t.nMerchant == null) {
                t.nMerchant = "";
            }
            if (t.nAccountName == null) {
                t.nAccountName = "";
            }
            if (t.nOutAccountName == null) {
                t.nOutAccountName = "";
            }
            if (t.nInAccountName == null) {
                t.nInAccountName = "";
            }
            // Currency codes are defaulted too; a join that found no account has already set its
            // side's code to "".
            if (t.currencyCode == null) {
                t.currencyCode = "";
            }
            if (t.baseCurrencyCode == null) {
                t.baseCurrencyCode = "";
            }
            if (t.accountCurrencyCode == null) {
                t.accountCurrencyCode = "";
            }
            if (t.outCurrencyCode == null) {
                t.outCurrencyCode = "";
            }
            if (t.inCurrencyCode == null) {
                t.inCurrencyCode = "";
            }
            // The enum type is stored as its nativeInt; booleans are stored as 1 or 0.
            st.bindLong(1, t.id);
            st.bindLong(2, t.type.nativeInt);
            st.bindLong(3, t.projectId);
            st.bindLong(4, t.accountId);
            st.bindLong(5, t.outAccountId);
            st.bindLong(6, t.inAccountId);
            st.bindLong(7, t.categoryId);
            st.bindDouble(8, t.amount);
            st.bindString(9, t.currencyCode);
            st.bindString(10, t.baseCurrencyCode);
            st.bindDouble(11, t.baseRate);
            st.bindString(12, t.accountCurrencyCode);
            st.bindDouble(13, t.accountRate);
            st.bindString(14, t.outCurrencyCode);
            st.bindDouble(15, t.outRate);
            st.bindString(16, t.inCurrencyCode);
            st.bindDouble(17, t.inRate);
            st.bindLong(18, t.merchantId);
            st.bindString(19, t.note);
            st.bindLong(20, t.datePosted);
            st.bindLong(21, t.createTime);
            st.bindDouble(22, t.latitude);
            st.bindDouble(23, t.longitude);
            st.bindString(24, t.address);
            st.bindDouble(25, t.nBaseAmount);
            st.bindDouble(26, t.nAccountAmount);
            st.bindDouble(27, t.nOutAmount);
            st.bindDouble(28, t.nInAmount);
            st.bindLong(29, t.nYear);
            st.bindLong(30, t.nMonth);
            st.bindDouble(31, t.nDay);
            st.bindLong(32, t.nIsHidden ? 1 : 0);
            st.bindLong(33, t.nParentCategoryId);
            st.bindString(34, t.nCategoryName);
            st.bindString(35, t.nParentCategoryName);
            st.bindString(36, t.nProjectName);
            st.bindString(37, t.nAccountName);
            st.bindString(38, t.nOutAccountName);
            st.bindString(39, t.nInAccountName);
            st.bindString(40, t.nMerchant);
            st.executeInsert();
        }
        st.close();
    }

    /**
     * 批量添加类目
     *
     * @param database   数据库
     * @param categories 类目列表
     */
    private static void batchInsertCategory(SQLiteDatabase database, List<Category> categories) {
        if (categories == null || categories.isEmpty()) {
            return;
        }
        // Fourteen columns: the stored category fields plus the parent name, parent visibility and
        // counts computed in refresh.
        String sql = "insert into Category("
                + "id,parentId,name,type,visibility,"
                + "isDeprecated,orderNumber,createTime,updateTime,accessTime,"
                + "nParentName,nParentVisibility,nChildCount,nTransactionCount"
                + ") values("
                + "?,?,?,?,?,"
                + "?,?,?,?,?,"
                + "?,?,?,?"
                + ");";
        SQLiteStatement st = database.compileStatement(sql);
        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            // clear old bind
            st.clearBindings();
            // Top-level categories and orphans have a null parent name, which is saved as "".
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
     * 批量添加项目
     *
     * @param database 数据库
     * @param projects 项目列表
     */
    private static void batchInsertProject(SQLiteDatabase database, List<Project> projects) {
        if (projects == null || projects.isEmpty()) {
            return;
        }
        // nTransactions holds the text from getTransactionsText for the transactions added in
        // refresh; the other n columns hold the summary chosen there.
        String sql = "insert into Project("
                + "id,name,visibility,nType,nCategoryId,"
                + "nAccountId,nOutAccountId,nInAccountId,nCategoryName,nAccountName,"
                + "nOutAccountName,nInAccountName,nTransactions,nTransactionCount"
                + ") values("
                + "?,?,?,?,?,"
                + "?,?,?,?,?,"
                + "?,?,?,?"
                + ");";
        SQLiteStatement st = database.compileStatement(sql);
        for (int i = 0; i < projects.size(); i++) {
            Project project = projects.get(i);
            // clear old bind
            st.clearBindings();
            // A null type is saved as EXPENSE, the same default that refresh sets.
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
            // A null text is stored as "", like the other null strings.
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
            st.bindLong(14, project.nTransactionCount);
            st.executeInsert();
        }
        st.close();
    }

    /**
     * 批量添加商家
     *
     * @param database  数据库
     * @param merchants 商家列表
     */
    private static void batchInsertMerchant(SQLiteDatabase database, List<Merchant> merchants) {
        if (merchants == null || merchants.isEmpty()) {
            return;
        }
        // Merchants are saved with the nTransactionCount counted in the transaction loop; deleted
        // is stored as 1 or 0.
        String sql = "insert into Merchant("
                + "id,name,deleted,createTime,updateTime,"
                + "accessTime,nTransactionCount"
                + ") values("
                + "?,?,?,?,?,"
                + "?,?"
                + ");";
        SQLiteStatement st = database.compileStatement(sql);
        for (int i = 0; i < merchants.size(); i++) {
            Merchant merchant = merchants.get(i);
            // clear old bind
            st.clearBindings();
            if (merchant.name == null) {
                merchant.name = "";
            }
            st.bindLong(1, merchant.id);
            st.bindString(2, merchant.name);
            st.bindLong(3, merchant.deleted ? 1 : 0);
            st.bindLong(4, merchant.createTime);
            st.bindLong(5, merchant.updateTime);
            st.bindLong(6, merchant.accessTime);
            st.bindLong(7, merchant.nTransactionCount);
            st.executeInsert();
        }
        st.close();
    }

}
