/*
 * Rebuilds every derived figure of the ledger from the stored records and writes the results back.
 * recalculateAll first carries last month's budgets into the current month and generates any due
 * recurring and installment transactions, each in its own database transaction. It then opens one
 * more transaction in which it loads a snapshot of all tables, resets the cached counters and
 * names, replays the transactions in list order, and deletes and reinserts the affected tables.
 * The objects inside the BackupData snapshot are shared mutable state passed through every step.
 * Later steps read the maps and fields that earlier steps reset or fill, so the order of calls
 * matters.
 */
package bravevex.lonicera.data.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import androidx.collection.LongSparseArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.data.alert.AlertCenter;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.BackupData;
import bravevex.lonicera.model.Blender;
import bravevex.lonicera.bean.Bill;
import bravevex.lonicera.model.Budget;
import bravevex.lonicera.model.CalendarDay;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.ChargeType;
import bravevex.lonicera.model.ExchangeRates;
import bravevex.lonicera.model.Installment;
import bravevex.lonicera.model.InstallmentLink;
import bravevex.lonicera.model.InstallmentPeriod;
import bravevex.lonicera.model.Merchant;
import bravevex.lonicera.model.Project;
import bravevex.lonicera.model.QuarterDate;
import bravevex.lonicera.model.RecordRef;
import bravevex.lonicera.model.RecurringTransaction;
import bravevex.lonicera.model.ReminderType;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Transfer;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.util.TwoKeyMap;

/**
 * All members are static and the class keeps no fields, so the only shared state is the monitor
 * taken by the synchronized recalculateAll.
 */
public class LedgerRebuilder {
    //加载重算所需的全部数据
    private static BackupData loadSnapshot(SQLiteDatabase db) {
        // One BackupData object holds every list. Budgets come from listVisible, and saveAll
        // deletes only visible budgets before reinserting, so the budgets that are not loaded stay
        // in the table. Transactions come from listAllByDate, and applyStatistics replays them in
        // this list order.
        BackupData data = new BackupData();
        //账户
        data.accounts = AccountDao.listAll(db);
        //分类
        data.categories = CategoryDao.listAll(db);
        //账单
        data.bills = BillDao.listAll(db);
        //项目
        data.projects = ProjectDao.listAll(db);
        //交易
        data.transactions = TransactionDao.listAllByDate(db);
        //预算
        data.budgets = BudgetDao.listVisible(db);
        //标签
        data.tags = TagDao.listAll(db);
        //交易标签
        data.recordRefs = TransactionTagDao.listAll(db);
        //商户
        data.merchants = MerchantDao.listRecentlyAccessed(db);
        //周期交易
        data.recurringTransactions = CycleTransactionDao.listAll(db);
        //结算对象
        data.billings = BlenderDao.listAll(db);
        //借还款
        data.transfers = RepaymentDao.listAll(db);
        // Any list may be null or empty. Every consumer checks for that before building its map.
        return data;
    }

    //将上月预算结转到本月
    private static void carryOverBudgets(Context context, SQLiteDatabase db) {
        // The app object supplies both the account book, whose month-start day defines the
        // accounting month, and the sync settings flagged at the end.
        LoniceraApplication app = LoniceraApplication.from(context);
        AccountBook accountBook = app.getCurrentAccountBook();

        // The calendar starts at the current instant and is aligned to the book's month-start day
        // before the year and month are read, so they describe the current accounting period.
        Calendar cal = Calendar.getInstance();
        DateUtils.setDayOfMonthStart(cal, accountBook.getMonthStart());
        int currentYear = DateUtils.getYear(cal.getTimeInMillis());
        int currentMonth = DateUtils.getMonth(cal.getTimeInMillis());
        // Resetting to the month-start day of the current period before stepping back keeps the
        // subtraction on a fixed day. Calendar.add rolls the year, so a current period in January
        // yields December of the previous year.
        cal.set(currentYear, currentMonth, accountBook.getMonthStart());
        cal.add(Calendar.MONTH, -1);
        int previousYear = DateUtils.getYear(cal.getTimeInMillis());
        int previousMonth = DateUtils.getMonth(cal.getTimeInMillis());
        // Only the budgets stored for the previous period are candidates for carrying over.
        List<Budget> previousBudgets = BudgetDao.listByMonth(db, previousYear, previousMonth);
        // With nothing stored for last month there is nothing to copy, and the sync flag is left
        // untouched.
        if (previousBudgets == null || previousBudgets.isEmpty()) {
            return;
        }
        for (int i = 0; i < previousBudgets.size(); i++) {
            // Each previous-month object is reused as the new row, so its fields overwritten here
            // change only this in-memory copy.
            Budget b = previousBudgets.get(i);
            // A new id is taken so that inserting does not collide with the previous month's row.
            b.id = BudgetDao.generateId(db);
            b.year = currentYear;
            b.month = currentMonth;
            b.createTime = System.currentTimeMillis();
            // If the current month already has a budget for this category the copy is dropped.
            // Calling this repeatedly in the same month therefore never creates a second budget
            // per category.
            if (BudgetDao.getByMonthCategory(db, currentYear, currentMonth, b.categoryId) != null) {
                continue;
            }
            // Only budgets flagged for auto-transfer take on a new amount. The others keep exactly
            // last month's amount.
            if (b.autoTransferToNext) {
                // The new amount is the previous month's leftover plus
                // BudgetDao.sumCarryOverAmount, which is queried with the already updated year and
                // month. Example: leftAmount 80 plus a sum of 20 gives 100.
                b.amount = b.leftAmount + BudgetDao.sumCarryOverAmount(db, b.categoryId, b.year, b.month);
                // A negative result is clamped to zero. Example: a leftover of -50 plus 10 gives
                // -40, which is stored as 0.
                if (b.amount < 0) {
                    b.amount = 0d;
                }
            }
            BudgetDao.insert(db, b);
        }

        // The flag is set whenever previous-month budgets existed, regardless of how many were
        // actually inserted.
        app.getSyncSettings().setNeedSync(true);
    }

    //重算总账
    public static synchronized void recalculateAll(Context context, SQLiteDatabase db, String baseCurrencyCode) {
        //结转预算
        carryOverBudgets(context, db);
        //执行周期交易
        processCycleTransactions(context, db);
        // The due occurrences have already been generated and inserted by processCycleTransactions
        // when this deletion runs. The three preparation steps each commit in their own
        // transactions before the main rebuild starts.
        TransactionDao.deleteCycleTransactions(db);
        //分期处理
        processInstallments(context, db);
        // Runs after processInstallments has generated the due installment transactions and marked
        // their periods.
        InstallmentPeriodDao.deleteStopped(db);
        // The snapshot load, the recalculation and the delete-and-reinsert in saveAll share this
        // one transaction. An exception anywhere skips setTransactionSuccessful, so endTransaction
        // rolls everything back and the tables stay as they were.
        db.beginTransaction();
        try {
            //加载总账数据
            BackupData data = loadSnapshot(db);
            //设置本位币
            data.title = baseCurrencyCode;
            //统计总账
            applyStatistics(context, db, data);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    //统计总账
    private static void applyStatistics(Context context, SQLiteDatabase db, BackupData data) {
        // The account book decides month start, year start and week start for every period and
        // budget calculation below.
        AccountBook accountBook = LoniceraApplication.from(context).getCurrentAccountBook();
        // The base currency arrives through the title field set by recalculateAll. It must not be
        // null, because updateTransactionRate calls equalsIgnoreCase on it.
        String baseCurrencyCode = data.title;
        //用户交易原始清单
        List<Transaction> originalTransactions = new ArrayList<>();
        // Copies are taken before any field is changed. saveAll compares each mutated transaction
        // with the copy at the same index, using equals.
        if (data.transactions != null && !data.transactions.isEmpty()) {
            for (int k = 0; k < data.transactions.size(); k++) {
                // The copy list keeps the same order and size as data.transactions. The comparison
                // by index in saveAll depends on this, because the transaction list is never
                // reordered or resized here.
                originalTransactions.add(data.transactions.get(k).copy());
            }
        }
        // If loading fails, exchangeRates stays null and every conversion below treats the rate as
        // -1, meaning unknown. Amounts are then left unconverted or set to zero, depending on the
        // step.
        ExchangeRates exchangeRates = null;
        try {
            exchangeRates = ExchangeRates.load(context);
        } catch (IOException e) {
            e.printStackTrace();
        }

        //按ID索引结算对象并清零金额
        Map<Long, Blender> blenderMap = null;
        // Blender payable, receivable and settlement are zeroed so the totals are rebuilt only
        // from this run's repayments in accumulateBlenderAmounts and computeBlenderSettlement.
        if (data.billings != null && !data.billings.isEmpty()) {
            blenderMap = new HashMap<>(data.billings.size());
            for (int i = 0; i < data.billings.size(); i++) {
                Blender blender = data.billings.get(i);
                blender.payable = 0;
                blender.receivable = 0;
                blender.settlementAmount = 0;
                blenderMap.put(blender.id, blender);
            }
        }

        //按ID索引借还款并清零金额
        Map<Long, Transfer> repaymentMap = null;
        // The repayment totals are zeroed here and rebuilt by applyRepaymentTransaction. The map
        // is keyed by transferId, which matches the transaction's lendingId.
        if (data.transfers != null && !data.transfers.isEmpty()) {
            repaymentMap = new HashMap<>(data.transfers.size());
            for (int i = 0; i < data.transfers.size(); i++) {
                Transfer repayment = data.transfers.get(i);
                repayment.repaidAmount = 0;
                repayment.amount = 0d;
                // dueTime is used as the id of the related blender, and that blender's name is
                // cached in remark, which is stored in the nBlenderName column. If no blender
                // matches, remark keeps its loaded value.
                if (repayment.dueTime > 0 && blenderMap != null && !blenderMap.isEmpty()) {
                    Blender blender = blenderMap.get(repayment.dueTime);
                    if (blender != null) {
                        repayment.remark = blender.name;
                    }
                }
                repaymentMap.put(repayment.transferId, repayment);
            }
        }

        //按ID索引项目
        LongSparseArray<Project> projectMap = null;
        // Project sortOrder is reset and counts transactions during the replay. insertProjects
        // writes it as nTransactionCount.
        if (data.projects != null && !data.projects.isEmpty()) {
            projectMap = new LongSparseArray<>(data.projects.size());
            for (int i = 0; i < data.projects.size(); i++) {
                Project project = data.projects.get(i);
                project.sortOrder = 0;
                projectMap.put(project.projectId, project);
            }
        }

        //按ID索引分类
        LongSparseArray<Category> categoryMap = null;
        // These category fields are the cached columns nParentName, nParentVisibility,
        // nChildCount, nTransactionCount and nLastTransactionAmount. Each is reset so the passes
        // below can rebuild it.
        if (data.categories != null && !data.categories.isEmpty()) {
            categoryMap = new LongSparseArray<>(data.categories.size());
            for (int i = 0; i < data.categories.size(); i++) {
                Category a = data.categories.get(i);
                a.groupName = null;
                a.visibility = Visibility.VISIBLE;
                a.orderIndex = 0;
                a.colorIndex = 0;
                a.budgetAmount = 0;
                categoryMap.put(a.id, a);
            }
        }

        //关联父分类
        if (data.categories != null && !data.categories.isEmpty() && categoryMap != null) {
            // lastUsed holds the parent category id; insertCategories binds it to parentId. This
            // pass needs categoryMap to be complete, so it cannot be merged with the loop above.
            for (int i = 0; i < data.categories.size(); i++) {
                Category a = data.categories.get(i);
                // A category naming itself as parent is turned into a top-level category, so it
                // never counts as its own child.
                if (a.lastUsed == a.id) {
                    a.lastUsed = -1;
                }
                // Ids of zero or below mean top level and are left unchanged.
                if (a.lastUsed > 0) {
                    Category parent = categoryMap.get(a.lastUsed);
                    if (parent != null) {
                        // A child inherits its parent's name and its parent's own default
                        // visibility into the cached parent columns.
                        a.groupName = parent.name;
                        a.visibility = parent.defaultVisibility;
                        if (a.defaultVisibility.equals(Visibility.VISIBLE)) {
                            // Only children whose own default visibility is VISIBLE add to the
                            // parent's child count. Hidden children still get the parent's name.
                            parent.orderIndex = parent.orderIndex + 1;
                        }
                    } else {
                        // A child whose parent id matches no loaded category becomes top level, so
                        // its cached parent name is cleared.
                        a.lastUsed = -1;
                        a.groupName = null;
                    }
                }
            }
        }

        //重算标签的交易数
        LongSparseArray<Category2> tagMap = null;
        // Tag level is reused as the transaction count and written as nTransactionCount by
        // insertTags.
        if (data.tags != null && !data.tags.isEmpty()) {
            tagMap = new LongSparseArray<>(data.tags.size());
            for (int i = 0; i < data.tags.size(); i++) {
                Category2 tag = data.tags.get(i);
                tag.level = 0;
                tagMap.put(tag.categoryId, tag);
            }
        }
        // Each link whose tag exists caches the tag name in title, which becomes nTagName, and
        // adds one to that tag's count. Links to unknown tags keep their title and are still
        // reinserted.
        if (data.recordRefs != null && !data.recordRefs.isEmpty() && tagMap != null) {
            for (int i = 0; i < data.recordRefs.size(); i++) {
                RecordRef transactionTag = data.recordRefs.get(i);
                Category2 tag = tagMap.get(transactionTag.refId);
                if (tag != null) {
                    transactionTag.title = tag.name;
                    tag.level = tag.level + 1;
                }
            }
        }

        //重置账户统计并整理排序
        LongSparseArray<Account> accountMap = null;
        // Account ordering is normalised and the running figures are reset here, before any
        // transaction is replayed.
        if (data.accounts != null && !data.accounts.isEmpty()) {
            accountMap = new LongSparseArray<>(data.accounts.size());
            for (int i = 0; i < data.accounts.size(); i++) {
                Account account = data.accounts.get(i);
                // A negative sequence falls back to the creation time, so accounts without an
                // explicit order sort by age.
                if (account.sequence < 0) {
                    account.sequence = account.createTime;
                }
                // The replay starts from initialBalance, which insertAccounts stores in the
                // balance column, while the replayed balance goes to nRealBalance.
                account.balance = account.initialBalance;
                // account.remark is treated as the account's currency code. A negative rate means
                // no conversion is known, and then the base-currency balance stays in the
                // account's own currency.
                double rate = exchangeRates == null ? -1 : exchangeRates.convert(account.remark, baseCurrencyCode);
                account.dueAmount = account.balance;
                if (rate >= 0) {
                    account.dueAmount = account.dueAmount * rate;
                }
                // limit, interestRate, position and color are the inflow, outflow, transaction
                // count and foreign-transaction count columns. Each is reset so the apply methods
                // can accumulate them.
                account.limit = 0;
                account.interestRate = 0;
                account.position = 0;
                account.color = 0;
                accountMap.put(account.id, account);
            }

            // Sorting data.accounts in place also changes insertion order. The map holds the same
            // objects and is unaffected.
            Collections.sort(data.accounts, new Comparator<Account>() {
                @Override
                public int compare(Account o1, Account o2) {
                    return Integer.compare(o1.sequence, o2.sequence);
                }
            });
            // After sorting, duplicate or non-increasing sequences are pushed up so each sequence
            // is strictly greater than the previous one. Example: 3, 3, 5, 5 becomes 3, 4, 5, 6.
            // The first account never changes.
            int lastSequence = -1;
            for (int i = 0; i < data.accounts.size(); i++) {
                Account account = data.accounts.get(i);
                if (lastSequence != -1 && account.sequence <= lastSequence) {
                    account.sequence = ++lastSequence;
                }
                lastSequence = account.sequence;
            }

        }

        //统计可视预算
        TwoKeyMap<CalendarDay, Long, Budget> budgetMap = null;
        // The budget map is keyed by the (year, month) pair and the category id, with -1 as the
        // key for the month's total budget.
        if (data.budgets != null && !data.budgets.isEmpty()) {
            budgetMap = new TwoKeyMap<>(16, 16);
            // Walking backwards lets remove(i) drop the current entry without shifting the entries
            // still to be visited.
            for (int i = data.budgets.size() - 1; i >= 0; i--) {
                Budget b = data.budgets.get(i);
                // Every category id of zero or below is normalised to -1, so all such rows count
                // as the total budget for their month.
                if (b.categoryId <= 0) {
                    b.categoryId = -1;
                }
                //分类不存在的预算不保存
                if (b.categoryId > 0) {
                    // Budgets for categories that no longer exist are removed from the list, so
                    // saveAll never reinserts them.
                    boolean needDelete = (categoryMap == null || categoryMap.get(b.categoryId) == null);
                    if (needDelete) {
                        data.budgets.remove(i);
                        continue;
                    }
                }
                //同月同分类有重复预算时，保留金额大的
                CalendarDay day = new CalendarDay(b.year, b.month);
                // A hit means an entry with a higher index, visited earlier, already holds this
                // month and category.
                Budget previous = budgetMap.get(day, b.categoryId);
                if (previous != null) {
                    // When amounts are equal the earlier-visited entry is kept. Example: two March
                    // budgets of 100 and 150 for category 7 leave only the 150 one.
                    if (previous.amount < b.amount) {
                        data.budgets.remove(previous);
                        budgetMap.put(day, b.categoryId, b);
                        //移除的预算位于当前项之后，当前项位置不变
                    } else {
                        data.budgets.remove(i);
                    }
                } else {
                    budgetMap.put(day, b.categoryId, b);
                }
            }
            // The derived fields are reset for every surviving budget: usage goes back to zero and
            // leftAmount back to the full amount, ready for applyBudgetUsed.
            for (int i = data.budgets.size() - 1; i >= 0; i--) {
                Budget b = data.budgets.get(i);
                b.categoryName = null;
                b.parentCategoryId = -1;
                b.parentCategoryName = null;
                b.orderNumber = 0;
                b.usedAmount = 0;
                b.leftAmount = b.amount;
                b.usedRatio = 0;
                b.categoryIsDeprecated = false;
                b.categoryVisibility = Visibility.VISIBLE;
                // The budget's time range runs from the book's month-start day in its year and
                // month to the end of that accounting month.
                b.startTime = DateUtils.getDayOfMonthStartMillis(b.year, b.month, accountBook.getMonthStart());
                b.endTime = DateUtils.getDayOfMonthEndMillis(b.year, b.month, accountBook.getMonthStart());
                // Total budgets get order number -1 and never take category data below.
                if (b.categoryId <= 0) {
                    b.categoryId = -1;
                    b.orderNumber = -1;
                }
                b.childAmount = 0;
                if (categoryMap != null && b.categoryId > 0) {
                    Category c = categoryMap.get(b.categoryId);
                    if (c != null) {
                        Category p;
                        // The parent is looked up through the category's lastUsed parent id, which
                        // the earlier pass has already checked.
                        if (c.lastUsed > 0) {
                            p = categoryMap.get(c.lastUsed);
                        } else {
                            p = null;
                        }
                        b.categoryName = c.name;
                        b.parentCategoryId = c.lastUsed;
                        b.parentCategoryName = c.groupName;
                        // The category's selected flag is the value stored in its isDeprecated
                        // column.
                        b.categoryIsDeprecated = c.selected;
                        // A child is hidden when its inherited parent visibility is INVISIBLE or
                        // its parent is missing. Otherwise the category's own default visibility
                        // applies.
                        if (c.lastUsed > 0 && (c.visibility == Visibility.INVISIBLE || p == null)) {
                            b.categoryVisibility = Visibility.INVISIBLE;
                        } else {
                            b.categoryVisibility = c.defaultVisibility;
                        }
                        if (c.lastUsed > 0 && p != null) {
                            // Children sort right after their parent. With 10 categories, a parent
                            // with sortOrder 2 gets 20, and its child with sortOrder 3 gets
                            // 2*10+3+1=24.
                            b.orderNumber = p.sortOrder * categoryMap.size() + c.sortOrder + 1;
                        } else {
                            b.orderNumber = c.sortOrder * categoryMap.size();
                        }
                    }
                }
                CalendarDay parentDay = new CalendarDay(b.year, b.month);
                // A budget has a parent budget only when its parent category also has a budget in
                // the same month.
                b.hasParentBudget = (b.parentCategoryId > 0 && budgetMap.containsKey(parentDay, b.parentCategoryId));
            }

            // First pass: each child budget's amount is added to its parent budget's childAmount.
            for (int i = 0; i < data.budgets.size(); i++) {
                Budget b = data.budgets.get(i);
                if (!b.hasParentBudget) {
                    continue;
                }
                Budget p = budgetMap.get(new CalendarDay(b.year, b.month), b.parentCategoryId);
                if (p == null) {
                    continue;
                }
                p.childAmount = p.childAmount + b.amount;
            }

            // Top-level category budgets are raised to at least the sum of their children's
            // budgets. Example: a parent of 100 with children of 60 and 70 becomes 130, and
            // leftAmount follows.
            for (int i = 0; i < data.budgets.size(); i++) {
                Budget b = data.budgets.get(i);
                if (b.categoryId <= 0 || b.parentCategoryId > 0) {
                    continue;
                }
                if (b.amount < b.childAmount) {
                    b.amount = b.childAmount;
                    b.leftAmount = b.amount;
                }
            }

            // Every category budget without a parent budget, including a child whose parent
            // category has no budget, adds to the month's total. This uses amounts already raised
            // in the previous pass, so that pass must run first.
            for (int i = 0; i < data.budgets.size(); i++) {
                Budget b = data.budgets.get(i);
                if (b.hasParentBudget) {
                    continue;
                }
                if (b.categoryId == -1) {
                    continue;
                }
                Budget p = budgetMap.get(new CalendarDay(b.year, b.month), -1L);
                if (p == null) {
                    continue;
                }
                p.childAmount = p.childAmount + b.amount;
            }

            // The total budget is raised to at least that sum. Example: a total of 500, a raised
            // parent of 130 and an orphan child of 400 give 530.
            for (int i = 0; i < data.budgets.size(); i++) {
                Budget b = data.budgets.get(i);
                if (b.categoryId != -1) {
                    continue;
                }
                if (b.amount < b.childAmount) {
                    b.amount = b.childAmount;
                    b.leftAmount = b.amount;
                }
            }
        }

        //按ID索引商户
        LongSparseArray<Merchant> merchantMap = null;
        // Merchant sortOrder counts transactions and is written as nTransactionCount. modifyTime
        // is raised during the replay and written as nAccessTime.
        if (data.merchants != null && !data.merchants.isEmpty()) {
            merchantMap = new LongSparseArray<>(data.merchants.size());
            for (int i = 0; i < data.merchants.size(); i++) {
                Merchant merchant = data.merchants.get(i);
                merchant.sortOrder = 0;
                merchantMap.put(merchant.merchantId, merchant);
            }
        }

        //周期交易名称取自分类
        if (data.recurringTransactions != null && !data.recurringTransactions.isEmpty()) {
            // Recurring names are refreshed from their category's display name. These objects are
            // later written back through updateCycleTransactions.
            for (int i = 0; i < data.recurringTransactions.size(); i++) {
                RecurringTransaction r = data.recurringTransactions.get(i);
                Category category = null;
                if (categoryMap != null && r.categoryId > 0) {
                    category = categoryMap.get(r.categoryId);
                }
                if (category != null) {
                    r.name = category.getDisplayName();
                } else if (TextUtils.isEmpty(r.name)) {
                    // With no matching category and an empty name, the localized no-category
                    // string is used. A non-empty name is kept.
                    r.name = context.getResources().getString(R.string.app_no_category);
                }
            }
        }

        //用户交易统计
        if (data.transactions != null && !data.transactions.isEmpty()) {
            // Per-transaction order matters: the time fields and resets come first,
            // updateTransactionRate sets accountAmount before the repayment and budget steps read
            // it, and bindCategoryLink sets the parent id the budget step uses.
            for (int i = 0; i < data.transactions.size(); i++) {
                Transaction t = data.transactions.get(i);
                // This also clears the cached names and the parent id, so every later step fills
                // them from the current maps.
                fillTransactionTimeFields(accountBook, t);
                //按商户统计
                if (t.groupId > 0 && merchantMap != null) {
                    // groupId is the merchant id; insertTransactions binds it to merchantId.
                    Merchant merchant = merchantMap.get(t.groupId);
                    if (merchant != null) {
                        t.merchantName = merchant.name;
                        merchant.sortOrder++;
                        // createTime is scaled by 1000 before it is compared with the merchant's
                        // time, and the merchant keeps the latest value.
                        if (merchant.modifyTime < t.createTime * 1000L) {
                            merchant.modifyTime = t.createTime * 1000L;
                        }
                    }
                }
                //本位汇率
                updateTransactionRate(exchangeRates, baseCurrencyCode, t);
                //更新账户金额及余额
                applyTransactionAmount(accountMap, baseCurrencyCode, exchangeRates, t);
                //按分类统计
                if (categoryMap != null) {
                    bindCategoryLink(categoryMap, t);

                }

                //按项目统计
                if (projectMap != null) {
                    // Only a positive project id is looked up. Otherwise projectName stays null
                    // and is written as an empty string.
                    Project project = null;
                    if (t.projectId > 0) {
                        project = projectMap.get(t.projectId);
                    }
                    if (project != null) {
                        t.projectName = project.name;
                        //增加项目交易次数
                        project.sortOrder++;
                    }

                }

                //结算对象名称
                if (t.installmentId > 0 && blenderMap != null && !blenderMap.isEmpty()) {
                    // installmentId is used as the blender id and is bound to the blenderId
                    // column. When no blender matches, blenderName keeps the value it had.
                    Blender blender = blenderMap.get(t.installmentId);
                    if (blender != null) {
                        t.blenderName = blender.name;
                    }
                }

                //借还款统计
                applyRepaymentTransaction(repaymentMap, t);

                //预算统计
                applyBudgetToTransaction(budgetMap, accountBook, t);


            }
        }

        // Runs after the replay so that isUnsettled sees the rebuilt repayment totals.
        resetUnsettledRepayments(context, data.transfers);

        //统计结算对象
        accumulateBlenderAmounts(blenderMap, data.transfers);
        // Settlement is receivable minus payable, so it must follow the accumulation step that
        // runs just before. The write-back comes last because it persists every object changed
        // above.
        computeBlenderSettlement(data.billings);


        //写回数据库
        saveAll(db, originalTransactions, data);
    }

    //重置未结清的借还款并发出提醒
    private static void resetUnsettledRepayments(Context context, List<Transfer> repayments) {
        // Nothing to check when there are no repayments.
        if (repayments == null || repayments.isEmpty()) {
            return;
        }
        LoniceraApplication app = LoniceraApplication.from(context);
        // Alerts go to the application's database, not the database passed to recalculateAll.
        SQLiteDatabase db = app.getDatabase();
        for (int i = 0; i < repayments.size(); i++) {
            Transfer repayment = repayments.get(i);
            // Only repayments whose isUnsettled check succeeds are touched.
            if (!repayment.isUnsettled()) {
                continue;
            }
            // pending is stored in the isFinal column.
            repayment.pending = false;
            // The alert is keyed by the repayment's transferId as a string, and its text includes
            // the repayment name.
            AlertCenter.postAlert(db, ReminderType.REPAYMENT_RESET_UNSETTLED, String.valueOf(repayment.transferId), context.getResources().getString(R.string.alert_repayment_reset_unsettled_detail, repayment.name));
        }
    }


    /**
     * Recurring transactions are updated row by row instead of deleted and reinserted, because
     * saveAll never clears their table.
     */
    private static void updateCycleTransactions(SQLiteDatabase db, List<RecurringTransaction> cycleTransactions) {
        if (cycleTransactions == null || cycleTransactions.isEmpty()) {
            return;
        }
        for (int i = 0; i < cycleTransactions.size(); i++) {
            RecurringTransaction cycleTransaction = cycleTransactions.get(i);
            CycleTransactionDao.update(db, cycleTransaction);
        }
    }

    /**
     * Runs inside recalculateAll's transaction, so the deletes and inserts below commit together
     * or not at all. Transactions are not among the tables cleared up front.
     */
    private static void saveAll(SQLiteDatabase db, List<Transaction> originalTransactions, BackupData data) {
        // Raises SQLite's page cache for this connection before the bulk deletes and inserts.
        db.execSQL("PRAGMA cache_size=4000;");

        // These tables are cleared completely, except the budget table, where only visible rows
        // go. Each is then refilled from the snapshot.
        AccountDao.deleteAll(db);
        CategoryDao.deleteAll(db);
        TagDao.deleteAll(db);
        TransactionTagDao.deleteAll(db);
        BudgetDao.deleteAllVisible(db);
        BillDao.deleteAll(db);
        ProjectDao.deleteAll(db);
        MerchantDao.deleteAll(db);
        BlenderDao.deleteAll(db);
        RepaymentDao.deleteAll(db);

        if (data.accounts != null) {
            insertAccounts(db, data.accounts);
        }

        //变动不超过一成时逐条更新，否则整表重写
        if (data.transactions != null && !data.transactions.isEmpty()) {
            // The threshold uses integer division. With 25 transactions, up to 2 changed rows are
            // updated one by one and 3 trigger a full rewrite. Below 10 transactions any change
            // forces the rewrite.
            int total = data.transactions.size();
            int changeCount = 0;
            List<Integer> modifiedIndexes = new ArrayList<>();
            for (int i = 0; i < data.transactions.size(); i++) {
                Transaction newTransaction = data.transactions.get(i);
                Transaction originalTransaction = originalTransactions.get(i);
                // Only transactions whose equals check fails against their copy count as changed.
                // The copy at the same index is the same transaction because neither list was
                // reordered.
                boolean changed = !newTransaction.equals(originalTransaction);
                if (changed) {
                    modifiedIndexes.add(i);
                    changeCount++;
                }
            }
            if (changeCount <= total / 10) {
                for (int i = 0; i < modifiedIndexes.size(); i++) {
                    // Each changed row is updated in place; unchanged rows are not written at all.
                    TransactionDao.update(db, data.transactions.get(modifiedIndexes.get(i)));
                }
            } else {
                // The full rewrite clears the table and bulk-inserts every transaction through one
                // compiled statement.
                TransactionDao.deleteAll(db);
                insertTransactions(db, data.transactions);
            }
        }

        // Visible budgets that survived pruning and deduplication are reinserted with their
        // rebuilt figures.
        if (data.budgets != null) {
            insertBudgets(db, data.budgets);
        }

        if (data.categories != null) {
            insertCategories(db, data.categories);
        }

        if (data.projects != null) {
            insertProjects(db, data.projects);
        }

        if (data.tags != null) {
            insertTags(db, data.tags);
        }

        if (data.recordRefs != null) {
            insertTransactionTags(db, data.recordRefs);
        }

        if (data.bills != null) {
            insertBills(db, data.bills);
        }

        if (data.merchants != null) {
            insertMerchants(db, data.merchants);
        }

        // Recurring names refreshed in applyStatistics are written back with an update.
        if (data.recurringTransactions != null) {
            updateCycleTransactions(db, data.recurringTransactions);
        }

        if (data.billings != null) {
            insertBlenders(db, data.billings);
        }

        if (data.transfers != null) {
            insertRepayments(db, data.transfers);
        }
    }


    //按交易类型更新账户
    private static void applyTransactionAmount(LongSparseArray<Account> accountMap, String baseCurrencyCode, ExchangeRates exchangeRates, Transaction t) {
        // Expenses and incomes change one account. A transfer changes the receiving account first
        // and then the paying account. Any other type changes no account.
        switch (t.type) {
            case EXPENSE:
                applyExpenseAmount(accountMap, baseCurrencyCode, exchangeRates, t);
                break;
            case INCOME:
                applyIncomeAmount(accountMap, baseCurrencyCode, exchangeRates, t);
                break;
            case TRANSFER:
                applyTransferInAmount(accountMap, baseCurrencyCode, exchangeRates, t);
                applyTransferOutAmount(accountMap, baseCurrencyCode, exchangeRates, t);
                break;
            default:
                break;
        }
    }

    //设置交易的分类属性并统计分类
    private static void bindCategoryLink(LongSparseArray<Category> categoryMap, Transaction t) {
        // Category data is bound only for a positive category id. The parent is looked up only
        // when the category has a positive parent id.
        Category category = null;
        Category parent = null;
        if (t.categoryId > 0) {
            category = categoryMap.get(t.categoryId);
            parent = category != null && category.lastUsed > 0 ? categoryMap.get(category.lastUsed) : null;
        }
        // Without a category, the names and parent id cleared by fillTransactionTimeFields stay
        // unset and are stored as empty or -1.
        if (category == null) {
            return;
        }
        t.categoryName = category.name;
        // modifiedTime receives the parent category id. It is stored as nParentCategoryId and read
        // by applyBudgetToTransaction.
        t.modifiedTime = category.lastUsed;
        t.parentCategoryName = category.groupName;
        //增加分类交易次数
        category.colorIndex = category.colorIndex + 1;
        // This is overwritten on every matching transaction, so it ends with the amount of the
        // last one in replay order.
        category.budgetAmount = t.amount;
        //增加父分类交易次数
        if (parent != null) {
            // A transaction also counts toward its parent category's transaction total.
            parent.colorIndex = parent.colorIndex + 1;
        }
        // The category keeps the latest scaled transaction time as its access time.
        if (category.modifiedAt < t.createTime * 1000L) {
            category.modifiedAt = t.createTime * 1000L;
        }
    }

    /**
     * Writes the rebuilt accounts through one compiled statement that is reused with clearBindings
     * for each row.
     */
    private static void insertAccounts(SQLiteDatabase db, List<Account> r) {
        if (r == null || r.isEmpty()) {
            return;
        }
        // The statement has 26 columns matched by position to the bindings below, so adding a
        // column means changing both the list and the numbering.
        SQLiteStatement stmt = db.compileStatement("insert into Account(id,name,type,createTime,balanceTime,updateTime,accessTime,isHidden,balance,limitAmount,currencyCode,visibility,nRealBalance,nFlowin,nFlowout,nNumTransactions,nNumForeignTransactions,nBaseRealBalance,billingDay,repaymentDay,note,orderNumber,isBillingDayInCurrent,isNotShown,nAccessTime,iconId) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
        for (int i = 0; i < r.size(); i++) {
            Account a = r.get(i);
            stmt.clearBindings();
            // Null strings are replaced first because SQLiteStatement.bindString rejects null.
            if (a.name == null) {
                a.name = "";
            }
            if (a.iconKey == null) {
                a.iconKey = "";
            }
            if (a.note == null) {
                a.note = "";
            }
            if (a.visibility == null) {
                a.visibility = Visibility.VISIBLE;
            }
            stmt.bindLong(1, a.id);
            stmt.bindString(2, a.name);
            stmt.bindLong(3, a.accountType.nativeInt);
            stmt.bindLong(4, a.createTime);
            // version fills balanceTime. The apply methods compare it with each transaction's
            // datePosted to decide whether the transaction changes the replayed balance.
            stmt.bindLong(5, a.version);
            stmt.bindLong(6, a.modifyTime);
            stmt.bindLong(7, a.syncTime);
            stmt.bindLong(8, a.hidden ? 1 : 0);

            // initialBalance goes into the balance column and the replayed balance into
            // nRealBalance. The running flows go to nFlowin and nFlowout, and dueAmount to
            // nBaseRealBalance.
            stmt.bindDouble(9, a.initialBalance);
            stmt.bindDouble(10, a.totalIncome);
            stmt.bindString(11, a.remark);
            stmt.bindLong(12, a.visibility.code);
            stmt.bindDouble(13, a.balance);
            stmt.bindDouble(14, a.limit);
            stmt.bindDouble(15, a.interestRate);
            // position and color are the transaction and foreign-currency transaction counts.
            stmt.bindLong(16, a.position);
            stmt.bindLong(17, a.color);
            stmt.bindDouble(18, a.dueAmount);
            stmt.bindLong(19, a.groupId);
            stmt.bindLong(20, a.parentId);
            stmt.bindString(21, a.note);
            stmt.bindLong(22, a.sequence);
            stmt.bindLong(23, a.archived ? 1 : 0);
            stmt.bindLong(24, a.enabled ? 1 : 0);
            stmt.bindLong(25, a.modifiedAt);
            stmt.bindString(26, a.iconKey);
            stmt.executeInsert();
        }
        stmt.close();
    }

    /**
     * Bulk-inserts every transaction; saveAll uses it only after clearing the whole table.
     */
    private static void insertTransactions(SQLiteDatabase db, List<Transaction> r) {
        if (r == null || r.isEmpty()) {
            return;
        }
        // There are 58 columns in positional order. Many cached columns take fields whose names
        // differ from the column names, so the binding order below is the only mapping.
        SQLiteStatement stmt = db.compileStatement("insert into UserTransaction(id,type,projectId,accountId,outAccountId,inAccountId,categoryId,amount,currencyCode,baseCurrencyCode,baseRate,accountCurrencyCode,accountRate,outCurrencyCode,outRate,inCurrencyCode,inRate,merchantId,note,datePosted,createTime,latitude,longitude,address,nBaseAmount,nAccountAmount,nOutAmount,nInAmount,nYear,nMonth,nDay,nIsHidden,nParentCategoryId,nCategoryName,nParentCategoryName,nProjectName,nAccountName,nOutAccountName,nInAccountName,nMerchant,cycleId,notIncludedInBudget,subtype,repaymentTime,repaymentId,blenderId,nRepaymentName,nBlenderName,nAccountBalance,nInBalance,nOutBalance,nWeekday,nStatMonth,nStatYear,nWeekYear,nWeekNumber,nStatQuarter,recorded) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
        for (int i = 0; i < r.size(); i++) {
            Transaction t = r.get(i);
            stmt.clearBindings();
            // Every string field bound below is replaced by an empty string when null, since
            // bindString rejects null.
            if (t.repaymentName == null) {
                t.repaymentName = "";
            }
            if (t.blenderName == null) {
                t.blenderName = "";
            }
            if (t.note == null) {
                t.note = "";
            }
            if (t.address == null) {
                t.address = "";
            }
            if (t.categoryName == null) {
                t.categoryName = "";
            }
            if (t.parentCategoryName == null) {
                t.parentCategoryName = "";
            }
            if (t.projectName == null) {
                t.projectName = "";
            }
            if (t.merchantName == null) {
                t.merchantName = "";
            }
            if (t.summary == null) {
                t.summary = "";
            }
            if (t.outAccountName == null) {
                t.outAccountName = "";
            }
            if (t.inAccountName == null) {
                t.inAccountName = "";
            }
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
            // The ids and the type code are bound first, followed by the amounts, currencies and
            // rates for the transaction, base, account, outgoing and incoming sides.
            stmt.bindLong(1, t.id);
            stmt.bindLong(2, t.type.code);
            stmt.bindLong(3, t.projectId);
            stmt.bindLong(4, t.accountId);
            stmt.bindLong(5, t.outAccountId);
            stmt.bindLong(6, t.inAccountId);
            stmt.bindLong(7, t.categoryId);
            stmt.bindDouble(8, t.amount);
            stmt.bindString(9, t.currencyCode);
            stmt.bindString(10, t.baseCurrencyCode);
            stmt.bindDouble(11, t.baseRate);
            stmt.bindString(12, t.accountCurrencyCode);
            stmt.bindDouble(13, t.accountRate);
            stmt.bindString(14, t.outCurrencyCode);
            stmt.bindDouble(15, t.outRate);
            stmt.bindString(16, t.inCurrencyCode);
            stmt.bindDouble(17, t.inRate);
            stmt.bindLong(18, t.groupId);
            stmt.bindString(19, t.note);
            stmt.bindLong(20, t.datePosted);
            stmt.bindLong(21, t.createTime);
            stmt.bindDouble(22, t.latitude);
            stmt.bindDouble(23, t.longitude);
            stmt.bindString(24, t.address);
            // accountAmount holds the base-currency amount (nBaseAmount), and outAmountBase the
            // amount in the account's currency (nAccountAmount). inAmountBase holds the paying
            // side (nOutAmount), and baseAmount the receiving side (nInAmount).
            stmt.bindDouble(25, t.accountAmount);
            stmt.bindDouble(26, t.outAmountBase);
            stmt.bindDouble(27, t.inAmountBase);
            stmt.bindDouble(28, t.baseAmount);
            // priority, count and orderIndex hold year, month and day, filled by
            // fillTransactionTimeFields.
            stmt.bindLong(29, t.priority);
            stmt.bindLong(30, t.count);
            stmt.bindDouble(31, t.orderIndex);
            stmt.bindLong(32, t.deleted ? 1 : 0);
            // modifiedTime is the parent category id. summary, written as nAccountName, holds the
            // expense or income account name.
            stmt.bindLong(33, t.modifiedTime);
            stmt.bindString(34, t.categoryName);
            stmt.bindString(35, t.parentCategoryName);
            stmt.bindString(36, t.projectName);
            stmt.bindString(37, t.summary);
            stmt.bindString(38, t.outAccountName);
            stmt.bindString(39, t.inAccountName);
            stmt.bindString(40, t.merchantName);
            // relatedId fills cycleId and checked fills notIncludedInBudget. debtId fills
            // repaymentTime, lendingId fills repaymentId, and installmentId fills blenderId.
            stmt.bindLong(41, t.relatedId);
            stmt.bindLong(42, t.checked ? 1 : 0);
            stmt.bindLong(43, t.subtype.code);
            stmt.bindLong(44, t.debtId);
            stmt.bindLong(45, t.lendingId);
            stmt.bindLong(46, t.installmentId);
            stmt.bindString(47, t.repaymentName);
            stmt.bindString(48, t.blenderName);
            // feeAmount, discountAmount and taxAmount hold the running balances after this
            // transaction for the main, receiving and paying accounts.
            stmt.bindDouble(49, t.feeAmount);
            stmt.bindDouble(50, t.discountAmount);
            stmt.bindDouble(51, t.taxAmount);
            stmt.bindLong(52, t.status);

            // status, syncStatus, reconcileStatus, colorIndex, repeatIndex and sortWeight hold the
            // weekday, accounting month and year, week-year, week number and quarter. included is
            // written to the recorded column.
            stmt.bindLong(53, t.syncStatus);
            stmt.bindLong(54, t.reconcileStatus);
            stmt.bindLong(55, t.colorIndex);
            stmt.bindLong(56, t.repeatIndex);
            stmt.bindLong(57, t.sortWeight);
            stmt.bindLong(58, t.included ? 1 : 0);
            stmt.executeInsert();
        }
        stmt.close();
    }

    /**
     * Writes categories with the rebuilt cached columns: parent name and visibility, child count,
     * transaction count, last amount and access time.
     */
    private static void insertCategories(SQLiteDatabase db, List<Category> r) {
        if (r == null || r.isEmpty()) {
            return;
        }
        // lastUsed goes into parentId, defaultVisibility into visibility, and the inherited parent
        // visibility into nParentVisibility.
        SQLiteStatement stmt = db.compileStatement("insert into Category(id,parentId,name,type,visibility,isDeprecated,orderNumber,createTime,updateTime,accessTime,nParentName,nParentVisibility,nChildCount,nTransactionCount,nLastTransactionAmount,nAccessTime) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
        for (int i = 0; i < r.size(); i++) {
            Category c = r.get(i);
            stmt.clearBindings();
            if (c.groupName == null) {
                c.groupName = "";
            }
            if (c.visibility == null) {
                c.visibility = Visibility.VISIBLE;
            }
            stmt.bindLong(1, c.id);
            stmt.bindLong(2, c.lastUsed);
            stmt.bindString(3, c.name);
            stmt.bindLong(4, c.type.code);
            stmt.bindLong(5, c.defaultVisibility.code);
            // selected fills isDeprecated and sortOrder fills orderNumber.
            stmt.bindLong(6, c.selected ? 1 : 0);
            stmt.bindLong(7, c.sortOrder);
            stmt.bindLong(8, c.createTime);
            stmt.bindLong(9, c.updateTime);
            stmt.bindLong(10, c.version);
            stmt.bindString(11, c.groupName);
            stmt.bindLong(12, c.visibility.code);
            stmt.bindLong(13, c.orderIndex);
            stmt.bindLong(14, c.colorIndex);
            stmt.bindDouble(15, c.budgetAmount);
            stmt.bindLong(16, c.modifiedAt);
            stmt.executeInsert();
        }
        stmt.close();
    }

    /**
     * Writes budgets with the rebuilt usage, order, visibility and time range. Only visible
     * budgets were deleted, so the rows not loaded remain beside these.
     */
    private static void insertBudgets(SQLiteDatabase db, List<Budget> r) {
        if (r == null || r.isEmpty()) {
            return;
        }
        // The 20 columns are bound by position; nHasParentBudget and nCategoryIsDeprecated take 1
        // or 0.
        SQLiteStatement stmt = db.compileStatement("insert into Budget(id,categoryId,amount,nParentCategoryId,nCategoryName,nParentCategoryName,nOrderNumber,nUsedAmount,nLeftAmount,nUsedRatio,nHasParentBudget,nCategoryIsDeprecated,nCategoryVisibility,year,month,nStartTime,nEndTime,createTime,autoTransferToNext,visibility) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
        for (int i = 0; i < r.size(); i++) {
            Budget b = r.get(i);
            stmt.clearBindings();
            if (b.categoryName == null) {
                b.categoryName = "";
            }
            if (b.parentCategoryName == null) {
                b.parentCategoryName = "";
            }
            stmt.bindLong(1, b.id);
            stmt.bindLong(2, b.categoryId);
            stmt.bindDouble(3, b.amount);
            stmt.bindLong(4, b.parentCategoryId);
            stmt.bindString(5, b.categoryName);
            stmt.bindString(6, b.parentCategoryName);
            stmt.bindLong(7, b.orderNumber);
            stmt.bindDouble(8, b.usedAmount);
            stmt.bindDouble(9, b.leftAmount);
            stmt.bindDouble(10, b.usedRatio);
            stmt.bindLong(11, b.hasParentBudget ? 1 : 0);
            stmt.bindLong(12, b.categoryIsDeprecated ? 1 : 0);
            stmt.bindLong(13, b.categoryVisibility.code);
            stmt.bindLong(14, b.year);
            stmt.bindLong(15, b.month);
            stmt.bindLong(16, b.startTime);
            stmt.bindLong(17, b.endTime);
            stmt.bindLong(18, b.createTime);
            stmt.bindLong(19, b.autoTransferToNext ? 1 : 0);
            stmt.bindLong(20, b.visibility.code);
            stmt.executeInsert();
        }
        stmt.close();
    }

    /**
     * Writes blenders with the receivable, payable and settlement totals computed in this run.
     */
    private static void insertBlenders(SQLiteDatabase db, List<Blender> r) {
        if (r == null || r.isEmpty()) {
            return;
        }
        SQLiteStatement stmt = db.compileStatement("insert into Blender(id,name,createTime,orderNumber,visibility,nReceivableAmount,nPayableAmount,nSettlementAmount) values(?,?,?,?,?,?,?,?);");
        for (int i = 0; i < r.size(); i++) {
            Blender a = r.get(i);
            if (a.name == null) {
                a.name = "";
            }
            stmt.clearBindings();
            stmt.bindLong(1, a.id);
            stmt.bindString(2, a.name);
            stmt.bindLong(3, a.createTime);
            stmt.bindLong(4, a.orderNumber);
            stmt.bindLong(5, a.visibility.code);
            stmt.bindDouble(6, a.receivable);
            stmt.bindDouble(7, a.payable);
            stmt.bindDouble(8, a.settlementAmount);
            stmt.executeInsert();
        }
        stmt.close();
    }

    //按可见的借还款累计结算对象的应收应付
    private static void accumulateBlenderAmounts(Map<Long, Blender> blenderMap, List<Transfer> repayments) {
        // Nothing accumulates without both blenders and repayments.
        if (blenderMap == null || blenderMap.isEmpty() || repayments == null || repayments.isEmpty()) {
            return;
        }
        for (int i = 0; i < repayments.size(); i++) {
            Transfer repayment = repayments.get(i);
            // Hidden repayments and those with no blender id are ignored, so they never reach any
            // blender total.
            if (repayment.visibility != Visibility.VISIBLE || repayment.dueTime <= 0) {
                continue;
            }
            // dueTime is used as the blender id, as it is when the blender name is cached.
            Blender blender = blenderMap.get(repayment.dueTime);
            if (blender == null) {
                continue;
            }
            // repaidAmount, stored as nLeftAmount, holds the outstanding balance after the replay.
            // Borrowings add to what is payable; lendings and reimbursements add to what is
            // receivable.
            if (repayment.type == Transfer.TransferType.BORROWING) {
                blender.payable += repayment.repaidAmount;
            } else if (repayment.type == Transfer.TransferType.LENDING || repayment.type == Transfer.TransferType.REIMBURSEMENT) {
                blender.receivable += repayment.repaidAmount;
            }
        }
    }

    /**
     * Computes each blender's net position from the totals just accumulated.
     */
    private static void computeBlenderSettlement(List<Blender> r) {
        if (r == null || r.isEmpty()) {
            return;
        }
        for (int i = 0; i < r.size(); i++) {
            Blender a = r.get(i);
            // Example: a receivable of 300 and a payable of 120 give a settlement of 180. A
            // negative value means more is owed than receivable.
            a.settlementAmount = a.receivable - a.payable;
        }
    }

    /**
     * Writes repayments with their rebuilt totals and cached blender name.
     */
    private static void insertRepayments(SQLiteDatabase db, List<Transfer> r) {
        if (r == null || r.isEmpty()) {
            return;
        }
        SQLiteStatement stmt = db.compileStatement("insert into Repayment(id,name,createTime,orderNumber,visibility,type,isFinal,blenderId,nBlenderName,nTotalAmount,nLeftAmount,nAccessTime) values(?,?,?,?,?,?,?,?,?,?,?,?);");
        for (int i = 0; i < r.size(); i++) {
            Transfer a = r.get(i);
            if (a.name == null) {
                a.name = "";
            }
            if (a.remark == null) {
                a.remark = "";
            }
            stmt.clearBindings();
            // timestamp fills orderNumber and pending fills isFinal. dueTime fills blenderId,
            // remark fills nBlenderName, amount fills nTotalAmount, repaidAmount fills nLeftAmount
            // and updateTime fills nAccessTime.
            stmt.bindLong(1, a.transferId);
            stmt.bindString(2, a.name);
            stmt.bindLong(3, a.createTime);
            stmt.bindLong(4, a.timestamp);
            stmt.bindLong(5, a.visibility.code);
            stmt.bindLong(6, a.type.code);
            stmt.bindLong(7, a.pending ? 1 : 0);
            stmt.bindLong(8, a.dueTime);
            stmt.bindString(9, a.remark);
            stmt.bindDouble(10, a.amount);
            stmt.bindDouble(11, a.repaidAmount);
            stmt.bindLong(12, a.updateTime);
            stmt.executeInsert();
        }
        stmt.close();
    }

    /**
     * Reinserts bills unchanged, apart from replacing a null name with an empty string.
     */
    private static void insertBills(SQLiteDatabase db, List<Bill> r) {
        if (r == null || r.isEmpty()) {
            return;
        }
        SQLiteStatement stmt = db.compileStatement("insert into Bill(id,name,amount,startTime,repeatType) values(?,?,?,?,?);");
        for (int i = 0; i < r.size(); i++) {
            Bill a = r.get(i);
            stmt.clearBindings();
            if (a.name == null) {
                a.name = "";
            }
            stmt.bindLong(1, a.id);
            stmt.bindString(2, a.name);
            stmt.bindDouble(3, a.amount);
            stmt.bindLong(4, a.startTime);
            stmt.bindLong(5, a.repeatType);
            stmt.executeInsert();
        }
        stmt.close();
    }

    /**
     * Reinserts projects with sortOrder as their transaction count.
     */
    private static void insertProjects(SQLiteDatabase db, List<Project> r) {
        if (r == null || r.isEmpty()) {
            return;
        }
        SQLiteStatement stmt = db.compileStatement("insert into Project(id,name,visibility,nTransactionCount) values(?,?,?,?);");
        for (int i = 0; i < r.size(); i++) {
            Project a = r.get(i);
            stmt.clearBindings();
            stmt.bindLong(1, a.projectId);
            stmt.bindString(2, a.name);
            stmt.bindLong(3, a.visibility.code);
            stmt.bindLong(4, a.sortOrder);
            stmt.executeInsert();
        }
        stmt.close();
    }

    /**
     * Reinserts merchants. archived fills deleted, syncTime fills accessTime, sortOrder fills
     * nTransactionCount and modifyTime fills nAccessTime.
     */
    private static void insertMerchants(SQLiteDatabase db, List<Merchant> r) {
        if (r == null || r.isEmpty()) {
            return;
        }
        SQLiteStatement stmt = db.compileStatement("insert into Merchant(id,name,deleted,createTime,updateTime,accessTime,nTransactionCount,nAccessTime) values(?,?,?,?,?,?,?,?);");
        for (int i = 0; i < r.size(); i++) {
            Merchant a = r.get(i);
            stmt.clearBindings();
            if (a.name == null) {
                a.name = "";
            }
            stmt.bindLong(1, a.merchantId);
            stmt.bindString(2, a.name);
            stmt.bindLong(3, a.archived ? 1 : 0);
            stmt.bindLong(4, a.createTime);
            stmt.bindLong(5, a.updateTime);
            stmt.bindLong(6, a.syncTime);
            stmt.bindLong(7, a.sortOrder);
            stmt.bindLong(8, a.modifyTime);
            stmt.executeInsert();
        }
        stmt.close();
    }

    /**
     * Reinserts tags. checked fills the deleted column and level fills nTransactionCount.
     */
    private static void insertTags(SQLiteDatabase db, List<Category2> r) {
        if (r == null || r.isEmpty()) {
            return;
        }
        SQLiteStatement stmt = db.compileStatement("insert into Tag(id,name,isDeprecated,orderNumber,deleted,createTime,updateTime,accessTime,nTransactionCount) values(?,?,?,?,?,?,?,?,?);");
        for (int i = 0; i < r.size(); i++) {
            Category2 a = r.get(i);
            stmt.clearBindings();
            if (a.name == null) {
                a.name = "";
            }
            stmt.bindLong(1, a.categoryId);
            stmt.bindString(2, a.name);
            stmt.bindLong(3, a.isDeprecated ? 1 : 0);
            stmt.bindLong(4, a.orderNumber);
            stmt.bindLong(5, a.checked ? 1 : 0);
            stmt.bindLong(6, a.createTime);
            stmt.bindLong(7, a.updateTime);
            stmt.bindLong(8, a.accessTime);
            stmt.bindLong(9, a.level);
            stmt.executeInsert();
        }
        stmt.close();
    }

    /**
     * Reinserts transaction-tag links. recordId is the row id, parentId the transaction id and
     * refId the tag id, and title holds the cached tag name.
     */
    private static void insertTransactionTags(SQLiteDatabase db, List<RecordRef> r) {
        if (r == null || r.isEmpty()) {
            return;
        }
        SQLiteStatement stmt = db.compileStatement("insert into TransactionTag(id,transactionId,tagId,nTagName) values(?,?,?,?);");
        for (int i = 0; i < r.size(); i++) {
            RecordRef a = r.get(i);
            stmt.clearBindings();
            if (a.title == null) {
                a.title = "";
            }
            stmt.bindLong(1, a.recordId);
            stmt.bindLong(2, a.parentId);
            stmt.bindLong(3, a.refId);
            stmt.bindString(4, a.title);
            stmt.executeInsert();
        }
        stmt.close();
    }

    //生成到期的周期交易并发出提醒
    private static void processCycleTransactions(Context context, SQLiteDatabase db) {
        LoniceraApplication app = LoniceraApplication.from(context);
        // Alerts are written to the application's database, while the generated rows go to the
        // database passed in.
        SQLiteDatabase appdb = app.getDatabase();
        // All generated occurrences and recurring updates commit together. An early return still
        // runs endTransaction without the success mark.
        db.beginTransaction();
        try {
            List<RecurringTransaction> cycleTransactions = CycleTransactionDao.listAll(db);
            if (cycleTransactions == null || cycleTransactions.isEmpty()) {
                return;
            }
            // One timestamp is used for the whole pass, so every recurring transaction catches up
            // to the same instant.
            long now = System.currentTimeMillis();
            for (int i = 0; i < cycleTransactions.size(); i++) {
                RecurringTransaction cycleTransaction = cycleTransactions.get(i);
                // generateNext is called until it returns null, so several missed occurrences are
                // all created in one run.
                while (true) {
                    Transaction newT = cycleTransaction.generateNext(db, now);
                    if (newT == null) {
                        break;
                    }
                    // Each occurrence is inserted with its items before the handling-charge
                    // transaction and the attachment copies, which refer to its id.
                    TransactionDao.insertWithItems(db, newT);
                    TransactionLinkDao.createHandlingChargeTransaction(app, db, newT, app.getSyncSettings().getHandlingChargeMode());
                    AttachmentDao.copyAttachments(db, cycleTransaction.id, newT.id);
                    String typeStr = newT.type.getName(context);
                    String dateStr = MoneyFormatter.formatDate(context, newT.datePosted * 1000L) + " " + MoneyFormatter.formatTime(context, newT.datePosted * 1000L);
                    String amountStr = newT.formatAmount(context, 2, false);
                    // The alert text starts with the transaction type code and "::". datePosted is
                    // scaled by 1000 for the formatting and the alert time.
                    AlertCenter.postAlert(appdb, ReminderType.CYCLE_TRANSACTION, String.valueOf(newT.id), newT.type.code + "::" + context.getResources().getString(R.string.alert_cycle_transaction_detail, dateStr, typeStr, cycleTransaction.name, amountStr), newT.datePosted * 1000L);
                }
                // The recurring record is saved after its occurrences so that any state
                // generateNext changed on it is stored.
                CycleTransactionDao.update(db, cycleTransaction);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    //为到期的分期生成交易并发出提醒
    private static void processInstallments(Context context, SQLiteDatabase db) {
        LoniceraApplication app = LoniceraApplication.from(context);
        SQLiteDatabase appdb = app.getDatabase();
        AccountBook accountBook = app.getCurrentAccountBook();
        // Unlike applyStatistics, a failure to load rates here skips installment generation for
        // the whole run.
        ExchangeRates rates;
        try {
            rates = ExchangeRates.load(context);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // All installment transactions, links and period updates commit together.
        db.beginTransaction();
        try {
            List<Installment> activeInstallments = InstallmentDao.listAll(db);
            if (activeInstallments == null || activeInstallments.isEmpty()) {
                return;
            }
            for (int i = 0; i < activeInstallments.size(); i++) {
                Installment installment = activeInstallments.get(i);
                // Installments marked ended or settled generate nothing more.
                if (installment.ended || installment.settled) {
                    continue;
                }
                // Only the periods returned by listDue are processed in this run.
                List<InstallmentPeriod> periods = InstallmentPeriodDao.listDue(db, installment.installmentId);
                if (periods == null || periods.isEmpty()) {
                    continue;
                }
                Account account = AccountDao.findById(db, installment.accountId);
                // A missing or hidden main account skips the installment, so its periods stay
                // ungenerated and are retried on the next run.
                if (account == null || account.visibility != Visibility.VISIBLE) {
                    continue;
                }
                Account handlingAccount = AccountDao.findById(db, installment.chargeAccountId);
                // A hidden handling-charge account is made visible and saved before charges are
                // posted to it.
                if (handlingAccount != null && handlingAccount.visibility != Visibility.VISIBLE) {
                    handlingAccount.visibility = Visibility.VISIBLE;
                    AccountDao.update(db, handlingAccount);
                }
                for (int j = 0; j < periods.size(); j++) {
                    InstallmentPeriod period = periods.get(j);
                    // Periods already generated or disabled are skipped, so rerunning does not
                    // create duplicates.
                    if (period.generated || period.disabled) {
                        continue;
                    }
                    // createTransaction is tried once per charge type. A null result means that
                    // charge type produces no transaction for this period.
                    for (ChargeType chargeType : ChargeType.values()) {
                        Transaction newT = period.createTransaction(context.getApplicationContext(), db, accountBook, account, handlingAccount, rates, chargeType, period.scheduledTime);
                        if (newT == null) {
                            continue;
                        }
                        // The link is built from newT.id before the insert, so createTransaction
                        // must already have assigned the id.
                        InstallmentLink link = new InstallmentLink(db, installment.installmentId, period.recordId, newT.id, chargeType);
                        TransactionDao.insertWithItems(db, newT);
                        InstallmentTransactionDao.insert(db, link);
                        String name = account.name;
                        String typeStr = newT.type.getName(context);
                        String dateStr = MoneyFormatter.formatDate(context, newT.datePosted * 1000L) + " " + MoneyFormatter.formatTime(context, newT.datePosted * 1000L);
                        String amountStr = newT.formatAmount(context, 2, false);
                        // The alert text contains the date, account name, type, category name and
                        // amount.
                        AlertCenter.postAlert(appdb, ReminderType.INSTALLMENT_TRANSACTION, String.valueOf(newT.id), newT.type.code + "::" + context.getResources().getString(R.string.alert_installment_transaction_detail, dateStr, name, typeStr, newT.categoryName, amountStr), newT.datePosted * 1000L);
                    }
                    // The period is marked generated even when no charge type produced a
                    // transaction.
                    period.generated = true;
                    InstallmentPeriodDao.update(db, period);
                    // paidPeriods tracks the highest period number generated so far.
                    if (period.period > installment.paidPeriods) {
                        installment.paidPeriods = period.period;
                    }
                }
                // Example: with 12 periods, generating period 12 makes paidPeriods 12 and settles
                // the installment.
                if (installment.paidPeriods >= installment.periodCount) {
                    installment.settled = true;
                }
                InstallmentDao.update(db, installment);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    //支出
    private static void applyExpenseAmount(LongSparseArray<Account> accountMap, String baseCurrencyCode, ExchangeRates exchangeRates, Transaction t) {
        // Without accounts nothing is applied, and the transaction's account fields stay as
        // loaded.
        if (accountMap == null) {
            return;
        }
        Account account = null;

        if (t.accountId > 0) {
            account = accountMap.get(t.accountId);
        }
        // An unknown account clears the account currency and sets the rate to -1. Its converted
        // amount and running balance become zero.
        if (account == null) {
            t.accountCurrencyCode = "";
            t.accountRate = -1;
            t.outAmountBase = 0d;
            t.feeAmount = 0d;
            return;
        }

        // summary caches the account name for the nAccountName column.
        t.summary = account.name;

        // The cached rate is recalculated when the account's currency differs from the cached
        // code.
        if (!account.remark.equalsIgnoreCase(t.accountCurrencyCode)) {
            t.accountCurrencyCode = account.remark;
            t.accountRate = exchangeRates == null ? -1 : exchangeRates.convert(t.currencyCode, t.accountCurrencyCode);
        }
        // It is also recalculated when the cached rate is unknown (negative) or exactly 1 and
        // rates are loaded.
        if ((t.accountRate < 0 || t.accountRate == 1) && exchangeRates != null) {
            t.accountRate = exchangeRates.convert(t.currencyCode, t.accountCurrencyCode);
        }
        // outAmountBase is the amount in the account's currency. Example: -50 at a rate of 7 gives
        // -350.
        if (t.accountRate >= 0) {
            t.outAmountBase = t.amount * t.accountRate;
        } else {
            t.outAmountBase = 0d;
        }

        //增加账户使用次数
        if (!t.accountCurrencyCode.equalsIgnoreCase(t.currencyCode)) {
            // color counts transactions whose currency differs from the account's currency.
            account.color = account.color + 1;
        }
        // position counts every transaction on the account, including those excluded from the
        // totals.
        account.position = account.position + 1;
        if (account.modifiedAt < t.createTime * 1000L) {
            account.modifiedAt = t.createTime * 1000L;
        }

        // An excluded transaction only records the current balance as its running balance. It
        // changes no balance or flow.
        if (!t.included) {
            t.feeAmount = account.balance;
            return;
        }

        //余额时间之后的交易计入余额
        if (account.version <= t.datePosted) {
            // Only transactions dated at or after the account's balance time (version) move the
            // balance. For earlier ones feeAmount is left unchanged. Example: 1000 plus -350 gives
            // 650.
            account.balance += t.outAmountBase;
            t.feeAmount = account.balance;
        }

        //流出
        if (t.outAmountBase < 0) {
            // The sign decides the bucket: negative amounts add to outflow (interestRate) and
            // others to inflow (limit), regardless of the balance-time cutoff.
            account.interestRate += t.outAmountBase;
        } else {
            //流入
            account.limit += t.outAmountBase;
        }

        // The base-currency balance is refreshed after each applied transaction. An unknown rate
        // leaves it in the account's currency.
        double rate = exchangeRates == null ? -1 : exchangeRates.convert(account.remark, baseCurrencyCode);
        account.dueAmount = rate >= 0 ? account.balance * rate : account.balance;
    }

    //收入
    private static void applyIncomeAmount(LongSparseArray<Account> accountMap, String baseCurrencyCode, ExchangeRates exchangeRates, Transaction t) {
        // Follows applyExpenseAmount step for step. The sign of the amount, not the transaction
        // type, decides the balance change and the flow bucket, so edits to one should be mirrored
        // in the other.
        if (accountMap == null) {
            return;
        }
        Account account = null;

        if (t.accountId > 0) {
            account = accountMap.get(t.accountId);
        }
        // An unknown account zeroes the converted amount and running balance, as for expenses.
        if (account == null) {
            t.accountCurrencyCode = "";
            t.accountRate = -1;
            t.outAmountBase = 0d;
            t.feeAmount = 0d;
            return;
        }

        t.summary = account.name;

        // The same rate caching applies: recalculate on a currency change, or when the cached rate
        // is negative or exactly 1 and rates exist.
        if (!account.remark.equalsIgnoreCase(t.accountCurrencyCode)) {
            t.accountCurrencyCode = account.remark;
            t.accountRate = exchangeRates == null ? -1 : exchangeRates.convert(t.currencyCode, t.accountCurrencyCode);
        }
        if ((t.accountRate < 0 || t.accountRate == 1) && exchangeRates != null) {
            t.accountRate = exchangeRates.convert(t.currencyCode, t.accountCurrencyCode);
        }
        if (t.accountRate >= 0) {
            t.outAmountBase = t.amount * t.accountRate;
        } else {
            t.outAmountBase = 0d;
        }

        //增加账户使用次数
        if (!t.accountCurrencyCode.equalsIgnoreCase(t.currencyCode)) {
            account.color = account.color + 1;
        }
        account.position = account.position + 1;
        if (account.modifiedAt < t.createTime * 1000L) {
            account.modifiedAt = t.createTime * 1000L;
        }

        // An excluded income only records the current balance on the transaction.
        if (!t.included) {
            t.feeAmount = account.balance;
            return;
        }

        //余额时间之后的交易计入余额
        if (account.version <= t.datePosted) {
            // The signed converted amount is added only when the transaction is dated at or after
            // the balance time.
            account.balance += t.outAmountBase;
            t.feeAmount = account.balance;
        }

        //流出
        if (t.outAmountBase < 0) {
            account.interestRate += t.outAmountBase;
        }
        //流入
        else {
            account.limit += t.outAmountBase;
        }

        // Recomputes the base-currency balance from the updated running balance.
        double rate = exchangeRates == null ? -1 : exchangeRates.convert(account.remark, baseCurrencyCode);
        account.dueAmount = rate >= 0 ? account.balance * rate : account.balance;
    }

    //转账的转入账户
    private static void applyTransferInAmount(LongSparseArray<Account> accountMap, String baseCurrencyCode, ExchangeRates exchangeRates, Transaction t) {
        // Handles the receiving side; its results go to inCurrencyCode, inRate, baseAmount
        // (nInAmount) and discountAmount (nInBalance).
        if (accountMap == null) {
            return;
        }
        Account account = null;

        if (t.inAccountId > 0) {
            account = accountMap.get(t.inAccountId);
        }
        // An unknown receiving account zeroes the receiving-side amount and balance.
        if (account == null) {
            t.inCurrencyCode = "";
            t.inRate = -1;
            t.baseAmount = 0d;
            t.discountAmount = 0d;
            return;
        }


        // The receiving rate is cached per currency, like the account rate of expenses.
        if (!account.remark.equalsIgnoreCase(t.inCurrencyCode)) {
            t.inCurrencyCode = account.remark;
            t.inRate = exchangeRates == null ? -1 : exchangeRates.convert(t.currencyCode, t.inCurrencyCode);
        }
        if ((t.inRate < 0 || t.inRate == 1) && exchangeRates != null) {
            t.inRate = exchangeRates.convert(t.currencyCode, t.inCurrencyCode);
        }
        if (t.inRate >= 0) {
            t.baseAmount = t.amount * t.inRate;
        } else {
            t.baseAmount = 0d;
        }


        //增加账户使用次数
        if (!t.inCurrencyCode.equalsIgnoreCase(t.currencyCode)) {
            account.color = account.color + 1;
        }
        // The receiving account's name is cached for the nInAccountName column.
        t.inAccountName = account.name;
        account.position = account.position + 1;
        if (account.modifiedAt < t.createTime * 1000L) {
            account.modifiedAt = t.createTime * 1000L;
        }


        // An excluded transfer records the balance on the receiving side without changing it.
        if (!t.included) {
            t.discountAmount = account.balance;
            return;
        }

        //余额时间之后的交易计入余额，转入金额为正
        if (account.version <= t.datePosted) {
            // The absolute value is used, so the receiving balance always rises. Example: a
            // transfer of 200, positive or negative, adds 200.
            account.balance += Math.abs(t.baseAmount);
            t.discountAmount = account.balance;
        }

        // Inflow rises even for transfers dated before the balance time.
        account.limit += Math.abs(t.baseAmount);
        double rate = exchangeRates == null ? -1 : exchangeRates.convert(account.remark, baseCurrencyCode);
        account.dueAmount = rate >= 0 ? account.balance * rate : account.balance;
    }

    //转账的转出账户
    private static void applyTransferOutAmount(LongSparseArray<Account> accountMap, String baseCurrencyCode, ExchangeRates exchangeRates, Transaction t) {
        // Handles the paying side; its results go to outCurrencyCode, outRate, inAmountBase
        // (nOutAmount) and taxAmount (nOutBalance).
        if (accountMap == null) {
            return;
        }
        Account account = null;

        if (t.outAccountId > 0) {
            account = accountMap.get(t.outAccountId);
        }
        // An unknown paying account zeroes the paying-side amount and balance.
        if (account == null) {
            t.outCurrencyCode = "";
            t.outRate = -1;
            t.inAmountBase = 0d;
            t.taxAmount = 0d;
            return;
        }


        // The paying rate is cached per currency, like the receiving rate.
        if (!account.remark.equalsIgnoreCase(t.outCurrencyCode)) {
            t.outCurrencyCode = account.remark;
            t.outRate = exchangeRates == null ? -1 : exchangeRates.convert(t.currencyCode, t.outCurrencyCode);
        }
        if ((t.outRate < 0 || t.outRate == 1) && exchangeRates != null) {
            t.outRate = exchangeRates.convert(t.currencyCode, t.outCurrencyCode);
        }
        if (t.outRate >= 0) {
            t.inAmountBase = t.amount * t.outRate;
        } else {
            t.inAmountBase = 0d;
        }


        //增加账户使用次数
        if (!t.outCurrencyCode.equalsIgnoreCase(t.currencyCode)) {
            account.color = account.color + 1;
        }
        t.outAccountName = account.name;
        account.position = account.position + 1;
        if (account.modifiedAt < t.createTime * 1000L) {
            account.modifiedAt = t.createTime * 1000L;
        }

        // An excluded transfer records the paying balance without changing it.
        if (!t.included) {
            t.taxAmount = account.balance;
            return;
        }

        //余额时间之后的交易计入余额，转出金额为负
        if (account.version <= t.datePosted) {
            // The absolute value is subtracted, so the paying balance always falls. Example: a
            // transfer of 200 takes 200 off.
            account.balance -= Math.abs(t.inAmountBase);
            t.taxAmount = account.balance;
        }

        // Outflow drops by the same absolute amount, keeping the sign convention of expense
        // outflows.
        account.interestRate -= Math.abs(t.inAmountBase);
        double rate = exchangeRates == null ? -1 : exchangeRates.convert(account.remark, baseCurrencyCode);
        account.dueAmount = rate >= 0 ? account.balance * rate : account.balance;
    }

    //按交易子类型更新借还款金额
    private static void applyRepaymentTransaction(Map<Long, Transfer> repaymentMap, Transaction t) {
        // Only transactions carrying a positive lendingId, the repayment id, take part.
        if (t == null) {
            return;
        }
        if (t.lendingId <= 0) {
            return;
        }

        if (repaymentMap == null || repaymentMap.isEmpty()) {
            return;
        }
        // The repayment is looked up by transferId, as the map in applyStatistics was built.
        Transfer repayment = repaymentMap.get(t.lendingId);
        if (repayment == null) {
            return;
        }
        // The repayment keeps the latest scaled transaction time as its access time.
        if (repayment.updateTime < t.createTime * 1000L) {
            repayment.updateTime = t.createTime * 1000L;
        }
        // The repayment name is cached for the nRepaymentName column.
        t.repaymentName = repayment.name;
        // All amounts use accountAmount, the base-currency amount from updateTransactionRate,
        // which must run first. repaidAmount becomes the outstanding balance and amount the total
        // principal.
        if (repayment.type == Transfer.TransferType.BORROWING) {
            if (t.subtype == TransactionSubtype.TRANSFER_BORROWING) {
                // Example with positive transfer amounts: borrowing 1000, repaying 300 and paying
                // 20 interest leave repaidAmount 720 and amount 1000.
                repayment.repaidAmount += t.accountAmount;
                repayment.amount += t.accountAmount;
            } else if (t.subtype == TransactionSubtype.TRANSFER_REPAYMENT) {
                // A repayment transfer reduces the outstanding balance and leaves the principal
                // unchanged.
                repayment.repaidAmount -= t.accountAmount;
            } else if (t.subtype == TransactionSubtype.EXPENSE_BORROWING_INTEREST) {
                // Interest and debt relief use absolute values, so their sign in the record does
                // not matter.
                repayment.repaidAmount += Math.abs(t.accountAmount);
            } else if (t.subtype == TransactionSubtype.INCOME_DEBT_RELIEF) {
                repayment.repaidAmount -= Math.abs(t.accountAmount);
            }
        } else if (repayment.type == Transfer.TransferType.LENDING) {
            // Lending uses the same scheme: new lending raises both figures, receipts and bad debt
            // lower the outstanding balance, and interest raises it.
            if (t.subtype == TransactionSubtype.TRANSFER_LENDING) {
                repayment.repaidAmount += t.accountAmount;
                repayment.amount += t.accountAmount;
            } else if (t.subtype == TransactionSubtype.TRANSFER_RECEIPT) {
                repayment.repaidAmount -= t.accountAmount;
            } else if (t.subtype == TransactionSubtype.EXPENSE_LENDING_BAD_DEBT) {
                repayment.repaidAmount -= Math.abs(t.accountAmount);
            } else if (t.subtype == TransactionSubtype.INCOME_LENDING_INTEREST) {
                repayment.repaidAmount += Math.abs(t.accountAmount);
            }
        } else if (repayment.type == Transfer.TransferType.REIMBURSEMENT) {
            // Reimbursement uses the same scheme as lending, with its own subtypes.
            if (t.subtype == TransactionSubtype.TRANSFER_REIMBURSEMENT_LENDING) {
                repayment.repaidAmount += t.accountAmount;
                repayment.amount += t.accountAmount;
            } else if (t.subtype == TransactionSubtype.TRANSFER_REIMBURSEMENT_RECEIPT) {
                repayment.repaidAmount -= t.accountAmount;
            } else if (t.subtype == TransactionSubtype.EXPENSE_REIMBURSEMENT_BAD_DEBT) {
                repayment.repaidAmount -= Math.abs(t.accountAmount);
            } else if (t.subtype == TransactionSubtype.INCOME_REIMBURSEMENT_ALLOWANCE) {
                repayment.repaidAmount += Math.abs(t.accountAmount);
            }
        }
    }

    //产生用户交易本位汇率
    private static void updateTransactionRate(ExchangeRates exchangeRates, String baseCurrencyCode, Transaction t) {
        // The base rate is recalculated when the base currency changed since it was cached.
        if (!baseCurrencyCode.equalsIgnoreCase(t.baseCurrencyCode)) {
            t.baseCurrencyCode = baseCurrencyCode;
            t.baseRate = exchangeRates == null ? -1 : exchangeRates.convert(t.currencyCode, t.baseCurrencyCode);
        }
        // It is also recalculated when the cached rate is unknown or exactly 1 and rates are
        // loaded.
        if ((t.baseRate < 0 || t.baseRate == 1) && exchangeRates != null) {
            t.baseRate = exchangeRates.convert(t.currencyCode, t.baseCurrencyCode);
        }
        // accountAmount is the base-currency amount. Example: 10 at a rate of 7.8 gives 78. With
        // an unknown rate the raw amount is used.
        t.accountAmount = t.baseRate >= 0 ? t.amount * t.baseRate : t.amount;
    }

    //将交易计入预算
    private static void applyBudgetUsed(Budget budget, Transaction t) {
        // A missing budget is ignored, so callers may pass the result of a lookup that found
        // nothing.
        if (budget == null || t == null) {
            return;
        }
        //不计入预算的交易
        if (t.checked) {
            return;
        }
        // Expenses carry negative amounts here, so subtracting raises usage. Example: a budget of
        // 500 and an expense of -120 give used 120, left 380 and a ratio of 0.24.
        budget.usedAmount -= t.accountAmount;
        budget.leftAmount = budget.amount - budget.usedAmount;
        // A budget of zero or less reports a ratio of 0 instead of dividing by it.
        if (budget.amount <= 0) {
            budget.usedRatio = 0;
        } else {
            budget.usedRatio = budget.usedAmount / budget.amount;
        }
    }

    //支出按账期年月计入分类、父分类及总预算
    private static void applyBudgetToTransaction(TwoKeyMap<CalendarDay, Long, Budget> budgetMap, AccountBook accountBook, Transaction t) {
        // Only expenses count against budgets.
        if (t.type != TransactionType.EXPENSE) {
            return;
        }
        // Without budgets there is nothing to look up.
        if (budgetMap == null || budgetMap.isEmpty()) {
            return;
        }
        // datePosted is scaled by 1000 before the calendar is set.
        long timestamp = t.datePosted * 1000L;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        // The calendar is aligned to the book's month-start day, so the year and month match the
        // accounting period used as the budget key.
        DateUtils.setDayOfMonthStart(calendar, accountBook.getMonthStart());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        CalendarDay day = new CalendarDay(year, month);
        // The same expense can count three times: against its category's budget, its parent
        // category's budget and the month's total.
        Budget budget = budgetMap.get(day, t.categoryId);
        applyBudgetUsed(budget, t);
        // modifiedTime holds the parent category id set by bindCategoryLink. It is -1 when the
        // category is top level or missing.
        if (t.modifiedTime > 0) {
            budget = budgetMap.get(day, t.modifiedTime);
            applyBudgetUsed(budget, t);
        }
        // The total budget uses key -1, the normalised id of every non-category budget.
        budget = budgetMap.get(day, -1L);
        applyBudgetUsed(budget, t);
    }

    //按账期设置计算交易的时间字段
    private static void fillTransactionTimeFields(AccountBook accountBook, Transaction t) {
        // datePosted is scaled by 1000 for the calendar.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(t.datePosted * 1000L);
        // The week start comes from the account book, so the weekday and week-number fields follow
        // that setting.
        calendar.setFirstDayOfWeek(accountBook.getDefaultWeekStart(LoniceraApplication.getInstance()));
        // priority, count and orderIndex receive the calendar year, zero-based month and day of
        // month. status receives the day of week.
        t.priority = calendar.get(Calendar.YEAR);
        t.count = calendar.get(Calendar.MONTH);
        t.orderIndex = calendar.get(Calendar.DATE);
        t.status = calendar.get(Calendar.DAY_OF_WEEK);

        // syncStatus and reconcileStatus hold the accounting month and year, derived from the
        // book's month-start and year-start settings.
        t.syncStatus = DateUtils.getMonthAfterSettingDay(t.datePosted * 1000L, accountBook.getMonthStart());
        t.reconcileStatus = DateUtils.getYearAfterSettingMonthDay(t.datePosted * 1000L, accountBook.getYearStart(), accountBook.getMonthStart());

        // colorIndex holds the week-based year from DateUtils, and repeatIndex the calendar week
        // number.
        t.colorIndex = DateUtils.getWeekOfYear(calendar);
        t.repeatIndex = calendar.get(Calendar.WEEK_OF_YEAR);

        // sortWeight holds the quarter of the posting time.
        QuarterDate quarterDate = new QuarterDate(t.datePosted * 1000L);
        t.sortWeight = quarterDate.quarter;

        //重置关联字段，后续统计重新填写
        t.deleted = false;
        // The parent category id and cached names are cleared before the other steps of the replay
        // refill them. This must run first for each transaction, or values from an earlier run
        // would survive when a lookup fails.
        t.modifiedTime = -1L;
        t.categoryName = null;
        t.parentCategoryName = null;
        t.projectName = null;
        t.summary = null;
        t.outAccountName = null;
        t.inAccountName = null;
        t.merchantName = null;
    }

}
