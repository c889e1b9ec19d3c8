/*
 * Builds the reminder lists shown to the user and counts the ones still pending. Each query method
 * reads accounts, transactions or budgets from the user database, wraps each match in a reminder
 * item, and marks it dismissed by looking up an AlertCenter record in the alert database for the
 * given year and month. countPending calls every query for the current time and adds one for each
 * item not dismissed. queryCategorySpikes builds on queryCategoryTotals for two consecutive
 * months. Most queries return null rather than an empty list when no rows match, so callers check
 * for both.
 */
package bravevex.lonicera.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.lonicera.data.alert.AlertCenter;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountItem;
import bravevex.lonicera.model.AccountRepayment;
import bravevex.lonicera.bean.AccountType;
import bravevex.lonicera.model.BorrowingRepaymentAlert;
import bravevex.lonicera.model.Budget;
import bravevex.lonicera.model.BudgetItem;
import bravevex.lonicera.model.ExpenseRankItem;
import bravevex.lonicera.model.IncomeDropItem;
import bravevex.lonicera.model.InstallmentSummary;
import bravevex.lonicera.model.OverBudgetItem;
import bravevex.lonicera.model.RepaymentDateItem;
import bravevex.lonicera.model.SurplusReminder;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.Transfer;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionReminder;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.StringUtils;

/**
 * 提醒查询
 */
public class ReminderQuery {

    /**
     * 查询待办提醒数量
     * @param userDb 用户数据库
     * @param alertDb 提醒数据库
     * @param start 每月起始日
     * @return 待办提醒数量
     */
    public static int countPending(SQLiteDatabase userDb, SQLiteDatabase alertDb, int start) {
        int count = 0;
        // The transaction reminders below take their year and month from this unshifted wall-clock
        // calendar; every later query reads them after the start-day shift.
        long now = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        // 记一笔提醒数量
        List<TransactionReminder> transactionReminders = AlertCenter.listTransactionReminders(alertDb, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), userDb);
        // Dismissed reminders are skipped, so only reminders still open add to the count.
        if (transactionReminders != null && !transactionReminders.isEmpty()) {
            for (int i = 0; i < transactionReminders.size(); i++) {
                TransactionReminder reminder = transactionReminders.get(i);
                if (reminder.isDismissed()) {
                    continue;
                }
                count++;
            }
        }

        // From here on each query receives the year and month this call leaves in the calendar, so
        // the transaction reminders above can use a different month if the shift crosses a month
        // boundary.
        DateUtils.setDayOfMonthStart(calendar, start);//这个月起始日

        // 账单提醒数量
        List<AccountItem> billingAccounts = queryBillingAccounts(userDb, alertDb, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
        // The billing window is chosen from today's date inside queryBillingAccounts; the year and
        // month passed here only select which dismissal records apply.
        if (billingAccounts != null && !billingAccounts.isEmpty()) {
            for (int i = 0; i < billingAccounts.size(); i++) {
                AccountItem accountItem = billingAccounts.get(i);
                if (accountItem.isDismissed()) {
                    continue;
                }
                count++;
            }
        }

        // 待还款提醒数量
        List<AccountRepayment> repayments = queryRepaymentAccounts(userDb, alertDb, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
        // Accounts with no remaining charge are already dropped by queryRepaymentAccounts, so
        // every item here has something left to repay.
        if (repayments != null && !repayments.isEmpty()) {
            for (int i = 0; i < repayments.size(); i++) {
                AccountRepayment accountRepayment = repayments.get(i);
                if (accountRepayment.isDismissed()) {
                    continue;
                }
                count++;
            }
        }

        // 借入款到期提醒数量
        List<BorrowingRepaymentAlert> borrowingDue = queryBorrowingDue(userDb, alertDb, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
        // Due borrowings include overdue ones, because the query has no lower bound on the
        // repayment time.
        if (borrowingDue != null && !borrowingDue.isEmpty()) {
            for (int i = 0; i < borrowingDue.size(); i++) {
                BorrowingRepaymentAlert alert = borrowingDue.get(i);
                if (alert.isDismissed()) {
                    continue;
                }
                count++;
            }
        }

        // 借出款到期提醒数量
        List<RepaymentDateItem> lendingDue = queryLendingDue(userDb, alertDb, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
        // Same rule as borrowings, but for lent money.
        if (lendingDue != null && !lendingDue.isEmpty()) {
            for (int i = 0; i < lendingDue.size(); i++) {
                RepaymentDateItem alert = lendingDue.get(i);
                if (alert.isDismissed()) {
                    continue;
                }
                count++;
            }
        }

        // 超支提醒数量
        List<OverBudgetItem> overBudgets = queryActiveBudgets(userDb, alertDb, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
        // Only budgets whose used ratio is above 1 for this year and month appear here.
        if (overBudgets != null && !overBudgets.isEmpty()) {
            for (int i = 0; i < overBudgets.size(); i++) {
                OverBudgetItem overBudgetItem = overBudgets.get(i);
                if (overBudgetItem.isDismissed()) {
                    continue;
                }
                count++;
            }
        }

        // 开销骤升提醒数量
        List<ExpenseRankItem> expenseRankItems = queryCategorySpikes(userDb, alertDb, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), start);
        // A category counts once per month when its spending grew by more than ten percent over
        // the previous month.
        if (expenseRankItems != null && !expenseRankItems.isEmpty()) {
            for (int i = 0; i < expenseRankItems.size(); i++) {
                ExpenseRankItem expenseRankItem = expenseRankItems.get(i);
                if (expenseRankItem.isDismissed()) {
                    continue;
                }
                count++;
            }
        }

        // 收入下降提醒
        IncomeDropItem incomeDropItem = queryMonthlyIncomeChange(userDb, alertDb, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), start);
        // A non-null result already means income fell, so this adds at most one.
        if (incomeDropItem != null && !incomeDropItem.isDismissed()) {
            count++;
        }

        // 结余下降提醒
        SurplusReminder surplusReminder = queryMonthlyExpenseChange(userDb, alertDb, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), start);
        // As with income, a non-null result means the net total fell, and it adds at most one.
        if (surplusReminder != null && !surplusReminder.isDismissed()) {
            count++;
        }
        return count;
    }

    /**
     * 查询指定月份的分类合计
     * @param userDb 用户数据库
     * @param year 年
     * @param month 月
     * @param start 每月起始日
     * @return 分类合计列表
     */
    public static List<BudgetItem> queryCategoryTotals(SQLiteDatabase userDb, int year, int month, int start) {
        // Both bounds come from the accounting month that begins on day start, and the query
        // treats them as inclusive.
        long startMillis = DateUtils.getDayOfMonthStartMillis(year, month, start);
        long endMillis = DateUtils.getDayOfMonthEndMillis(year, month, start);

        // datePosted is stored in seconds, so the millisecond bounds are divided by 1000. Hidden
        // rows are excluded, and grouping by categoryId yields one row per category with its
        // transaction count and summed base amount.
        Cursor cursor = userDb.rawQuery("select count(*) as numTransactions,sum(nBaseAmount) as amount,categoryId,nParentCategoryId,nParentCategoryName,nCategoryName " +
                        "from UserTransaction where datePosted>=?  and datePosted<=?   and nIsHidden=0  group by categoryId",
                new String[]{String.valueOf((int) (startMillis / 1000L)), String.valueOf((int) (endMillis / 1000L))});
        List<BudgetItem> items = new ArrayList<>();
        // Keyed by category id so a child row can find its parent's row in the pass below.
        androidx.collection.LongSparseArray<BudgetItem> itemMap = new androidx.collection.LongSparseArray<>(64);

        while (cursor != null && cursor.moveToNext()) {
            BudgetItem budgetItem = new BudgetItem();
            // BudgetItem fields are reused: time holds the category id, createTime the parent
            // category id, sortValue the summed amount, index the year and level the month.
            budgetItem.time = cursor.getLong(cursor.getColumnIndex("categoryId"));
            budgetItem.title = cursor.getString(cursor.getColumnIndex("nCategoryName"));
            budgetItem.createTime = cursor.getLong(cursor.getColumnIndex("nParentCategoryId"));
            budgetItem.sortValue = cursor.getDouble(cursor.getColumnIndex("amount"));
            budgetItem.index = year;
            budgetItem.level = month;
            budgetItem.count = cursor.getInt(cursor.getColumnIndex("numTransactions"));
            items.add(budgetItem);
            itemMap.put(budgetItem.time, budgetItem);
        }
        if (cursor != null) {
            cursor.close();
        }
        // An empty period returns null, and queryCategorySpikes relies on that to stop early.
        if (items.isEmpty()) {
            return null;
        }

        // 子分类的金额和笔数累加到父分类
        for (int k = 0; k < items.size(); k++) {
            BudgetItem budgetItem = items.get(k);
            // A parent id of zero or less marks a top-level category, which has nothing to roll up
            // into.
            if (budgetItem.createTime <= 0L) {
                continue;
            }
            // The parent row exists only if the parent category had its own transactions in the
            // period; otherwise the child's total stays only on the child.
            BudgetItem pBudgetItem = itemMap.get(budgetItem.createTime, null);
            if (pBudgetItem == null) {
                continue;
            }
            // Example: parent Food has 100 over 2 rows and child Lunch has 30 over 3; Food becomes
            // 130 over 5 and Lunch stays 30. Child rows stay in the list, so summing every item
            // counts children twice. Totals move up one level only.
            pBudgetItem.sortValue = pBudgetItem.sortValue + budgetItem.sortValue;
            pBudgetItem.count = pBudgetItem.count + budgetItem.count;
        }
        return items;
    }

    /**
     * 查询账单日在今天起6天内的信用账户
     * @param userDb 用户数据库
     * @param alertDb 提醒数据库
     * @param year 年
     * @param month 月
     * @return 账单列表
     */
    public static List<AccountItem> queryBillingAccounts(SQLiteDatabase userDb, SQLiteDatabase alertDb, int year, int month) {
        Cursor cursor = null;
        // The window is taken from the current clock, not from the year and month arguments, which
        // only key the dismissal lookup.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int today = calendar.get(Calendar.DAY_OF_MONTH);// 今天是本月的第几天
        calendar.add(Calendar.DAY_OF_MONTH, 6);// 日期向后推6天
        int weekLater = calendar.get(Calendar.DAY_OF_MONTH);// 6天后是当月的第几天

        // If the day number six days on is not smaller, the window stays inside this month.
        // Example: today is the 10th, so days 10 to 16 match.
        if (weekLater >= today) {
            cursor = userDb.query("Account", null, "type=? and visibility=? and billingDay>=? and billingDay<=?",
                    new String[]{String.valueOf(AccountType.CREDIT.nativeInt), String.valueOf(Visibility.VISIBLE.code),
                            String.valueOf(today), String.valueOf(weekLater)},
                    null, null, "nAccessTime desc");
        } else {
            // The window wraps past month end. Example: today is the 28th of a 31-day month, six
            // days on is the 3rd, so days 28 to 31 or 1 to 3 match. The fixed bound of 31 covers
            // every month length.
            cursor = userDb.query("Account", null, "type=? and visibility=? and ((billingDay>=? and billingDay<=?) or (billingDay>=? and billingDay<=?))",
                    new String[]{String.valueOf(AccountType.CREDIT.nativeInt), String.valueOf(Visibility.VISIBLE.code),
                            String.valueOf(today), String.valueOf(31),
                            String.valueOf(1), String.valueOf(weekLater)},
                    null, null, "nAccessTime desc");
        }
        // A null cursor and an empty account list both give null, never an empty list.
        if (cursor == null) {
            return null;
        }
        List<Account> accounts = AccountDao.listFromCursor(cursor);
        if (accounts == null || accounts.isEmpty()) {
            return null;
        }
        List<AccountItem> items = new ArrayList<>();
        for (int i = 0; i < accounts.size(); i++) {
            Account account = accounts.get(i);
            // Whether the account was dismissed depends on its type and key together with the
            // given year and month.
            AccountItem accountItem = new AccountItem(account);
            // 查询账单是否已经提醒
            accountItem.setDismissed(AlertCenter.findItemAlert(alertDb, accountItem.getType(), accountItem.getKey(), year, month));
            items.add(accountItem);
        }
        return items;
    }

    /**
     * 查询开销骤升
     * @param userDb 用户数据库
     * @param alertDb 提醒数据库
     * @param year 年
     * @param month 月
     * @param start 每月起始日
     * @return 开销骤升列表
     */
    public static List<ExpenseRankItem> queryCategorySpikes(SQLiteDatabase userDb, SQLiteDatabase alertDb, int year, int month, int start) {
        // The current period's totals already include child amounts rolled into their parents.
        List<BudgetItem> categoryTotals = queryCategoryTotals(userDb, year, month, start);
        if (categoryTotals == null || categoryTotals.isEmpty()) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        // Setting the date to day start and going back one month gives the previous period's year
        // and month. Example: month 0 (January) becomes month 11 of the year before.
        calendar.set(year, month, start);
        calendar.add(Calendar.MONTH, -1);

        List<BudgetItem> lastTotals = queryCategoryTotals(userDb, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), start);
        if (lastTotals == null || lastTotals.isEmpty()) {
            return null;
        }
        // Indexed by category id so each current category finds last month's row directly.
        androidx.collection.LongSparseArray<BudgetItem> lastExpenseMap = new androidx.collection.LongSparseArray<>(lastTotals.size());
        for (int k = 0; k < lastTotals.size(); k++) {
            BudgetItem budgetItem = lastTotals.get(k);
            lastExpenseMap.put(budgetItem.time, budgetItem);
        }
        List<ExpenseRankItem> spikes = new ArrayList<>();
        for (int m = 0; m < categoryTotals.size(); m++) {
            BudgetItem budgetItem = categoryTotals.get(m);
            BudgetItem lastBudgetItem = lastExpenseMap.get(budgetItem.time, null);
            // Categories with no rows last month are not compared.
            if (lastBudgetItem == null) {
                continue;
            }
            // Expenses sum to negative amounts, so only categories that were net spending in both
            // months go on; zero or positive totals are skipped.
            if (budgetItem.sortValue >= 0D || lastBudgetItem.sortValue >= 0D) {
                continue;
            }
            // A spike means the spending grew by more than ten percent. Example: last month -200
            // gives a limit of 220; -215 is skipped and -230 is reported.
            if (Math.abs(budgetItem.sortValue) <= Math.abs(lastBudgetItem.sortValue) * 1.1F) {
                continue;
            }
            // Because parent totals include their children, both a parent and its child can be
            // reported in the same month.
            ExpenseRankItem item = new ExpenseRankItem();
            item.year = year;
            item.month = month;
            item.id = budgetItem.time;
            item.name = budgetItem.title;
            item.parentCategoryId = budgetItem.createTime;
            item.amount = budgetItem.sortValue;
            // The ratio field receives last month's amount, not a computed ratio.
            item.ratio = lastBudgetItem.sortValue;
            // 查询是否已提醒
            item.setDismissed(AlertCenter.findCategoryAlert(alertDb, String.valueOf(item.id), year, month));
            spikes.add(item);
        }
        return spikes;
    }
    
    /**
     * 查询还款日在今天起6天内的信用账户还款
     * @param userDb 用户数据库
     * @param alertDb 提醒数据库
     * @param year 年
     * @param month 月
     * @return 账单还款列表
     */
    public static List<AccountRepayment> queryRepaymentAccounts(SQLiteDatabase userDb, SQLiteDatabase alertDb, int year, int month) {
        Cursor cursor = null;
        // As with billing, the six-day window comes from today's date and wraps past month end in
        // the same way, here applied to repaymentDay.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int today = calendar.get(Calendar.DAY_OF_MONTH);// 今天是本月的第几天
        calendar.add(Calendar.DAY_OF_MONTH, 6);// 日期向后推6天
        int weekLater = calendar.get(Calendar.DAY_OF_MONTH);// 6天后是当月的第几天

        if (weekLater >= today) {
            cursor = userDb.query("Account", null, "type=? and visibility=? and repaymentDay>=? and repaymentDay<=?",
                    new String[]{String.valueOf(AccountType.CREDIT.nativeInt), String.valueOf(Visibility.VISIBLE.code),
                            String.valueOf(today), String.valueOf(weekLater)},
                    null, null, "nAccessTime desc");
        } else {
            cursor = userDb.query("Account", null, "type=? and visibility=? and ((repaymentDay>=? and repaymentDay<=?) or (repaymentDay>=? and repaymentDay<=?))",
                    new String[]{String.valueOf(AccountType.CREDIT.nativeInt), String.valueOf(Visibility.VISIBLE.code),
                            String.valueOf(today), String.valueOf(31),
                            String.valueOf(1), String.valueOf(weekLater)},
                    null, null, "nAccessTime desc");
        }
        if (cursor == null) {
            return null;
        }
        List<Account> accounts = AccountDao.listFromCursor(cursor);
        if (accounts == null || accounts.isEmpty()) {
            return null;
        }
        List<AccountRepayment> items = new ArrayList<>();
        for (int i = 0; i < accounts.size(); i++) {
            Account account = accounts.get(i);
            // The summary is built from the user database for each account. An account whose
            // summary has no remaining charge gets no repayment reminder even when its repayment
            // day falls in the window.
            InstallmentSummary summary = new InstallmentSummary(userDb, account);
            if (!summary.hasRemainingCharge()) {
                continue;
            }
            // 构建账单还款
            AccountRepayment repayment = new AccountRepayment(account, summary);
            // 查询账单还款是否已经提醒
            repayment.setDismissed(AlertCenter.findItemAlert(alertDb, repayment.getType(), repayment.getKey(), year, month));

            // Only accounts with something left to repay reach the list, so it can be empty while
            // the account query found rows.
            items.add(repayment);
        }
        return items;
    }

    /**
     * 比较上个月与上上个月的收入
     * @param userDb 用户数据库
     * @param alertDb 提醒数据库
     * @param year 年
     * @param month 月
     * @param start 每月起始日
     * @return 收入下降时返回提醒，否则返回null
     */
    public static IncomeDropItem queryMonthlyIncomeChange(SQLiteDatabase userDb, SQLiteDatabase alertDb, int year, int month, int start) {
        Calendar calendar = Calendar.getInstance();
        // Going back one month from the given period makes the first sum cover the month before
        // it; from countPending that is last month.
        calendar.set(year, month, start);
        calendar.add(Calendar.MONTH, -1);

        IncomeDropItem incomeDropItem = new IncomeDropItem();
        TransactionFilter filter = new TransactionFilter();

        // 上个月的收入
        filter.minDate = DateUtils.getDayOfMonthStartMillis(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), start);
        // The same filter object is reused for the second month, so each field it needs is set
        // again below.
        filter.maxDate = DateUtils.getDayOfMonthEndMillis(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), start);
        filter.type = TransactionType.INCOME;
        double income = TransactionDao.sumByFilter(userDb, filter);

        // The year, month and amount fields describe the more recent of the two months.
        incomeDropItem.year = calendar.get(Calendar.YEAR);
        incomeDropItem.month = calendar.get(Calendar.MONTH);
        incomeDropItem.amount = income;

        // 上上个月的收入
        calendar.add(Calendar.MONTH, -1);

        filter.minDate = DateUtils.getDayOfMonthStartMillis(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), start);
        filter.maxDate = DateUtils.getDayOfMonthEndMillis(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), start);
        filter.type = TransactionType.INCOME;
        double lastIncome = TransactionDao.sumByFilter(userDb, filter);

        incomeDropItem.lastYear = calendar.get(Calendar.YEAR);
        // For the earlier month, rank holds the month and ratio holds the income.
        incomeDropItem.rank = calendar.get(Calendar.MONTH);
        incomeDropItem.ratio = lastIncome;

        // The dismissal lookup uses the given year and month, not the two months being compared,
        // and runs even when null is returned.
        incomeDropItem.setDismissed(AlertCenter.findIncomeAlert(alertDb, incomeDropItem.buildKey(), year, month));
        // Example: 5000 last month against 6000 the month before returns the item; equal or higher
        // income returns null.
        if (lastIncome > income) {
            return incomeDropItem;
        }
        return null;
    }

    /**
     * 查询今天起6天内到期的借入款
     * @param userDb 用户数据库
     * @param alertDb 提醒数据库
     * @param year 年
     * @param month 月
     * @return 借入款到期列表
     */
    public static List<BorrowingRepaymentAlert> queryBorrowingDue(SQLiteDatabase userDb, SQLiteDatabase alertDb, int year, int month) {
        // Ids of the repayment records of borrowing type; the transactions below must point to one
        // of them.
        List repaymentIds = RepaymentDao.findVisibleIdsByType(userDb, Transfer.TransferType.BORROWING);
        // Stopping here also keeps the query from building an empty in() list.
        if (repaymentIds == null || repaymentIds.isEmpty()) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // 6天后
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        // The ids are joined into the SQL text while the subtype and time are bound. repaymentTime
        // is compared in milliseconds, and requiring it above zero leaves out rows with no due
        // time. Newest postings come first.
        Cursor cursor = userDb.rawQuery("select * from UserTransaction where repaymentId in (" + StringUtils.joinList(repaymentIds, ",") + ")"
                        + " and subtype=? and repaymentTime<=? and repaymentTime>0 order by datePosted desc",
                new String[]{String.valueOf(TransactionSubtype.TRANSFER_BORROWING.code), String.valueOf(calendar.getTimeInMillis())});
        List<Transaction> transactions = TransactionDao.readAll(cursor);
        if (transactions == null || transactions.isEmpty()) {
            return null;
        }
        List<BorrowingRepaymentAlert> borrowingRepaymentAlerts = new ArrayList<>();
        for (int k = 0; k < transactions.size(); k++) {
            Transaction transaction = transactions.get(k);
            // Each matching borrowing transaction becomes one alert whose type and key decide its
            // dismissal record.
            BorrowingRepaymentAlert alert = new BorrowingRepaymentAlert(transaction);
            // 查询并设置是否已提醒
            alert.setDismissed(AlertCenter.findItemAlert(alertDb, alert.getType(), alert.getKey(), year, month));

            borrowingRepaymentAlerts.add(alert);
        }
        return borrowingRepaymentAlerts;
    }

    /**
     * 比较上个月与上上个月的非转账收支合计
     * @param userDb 用户数据库
     * @param alertDb 提醒数据库
     * @param year 年
     * @param month 月
     * @param start 每月起始日
     * @return 结余下降时返回提醒，否则返回null
     */
    public static SurplusReminder queryMonthlyExpenseChange(SQLiteDatabase userDb, SQLiteDatabase alertDb, int year, int month, int start) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, start);
        // Same month arithmetic as the income check: the first sum covers the month before the
        // given period.
        calendar.add(Calendar.MONTH, -1);

        SurplusReminder surplusReminder = new SurplusReminder();
        TransactionFilter filter = new TransactionFilter();

        // 上个月的非转账收支合计
        filter.minDate = DateUtils.getDayOfMonthStartMillis(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), start);
        filter.maxDate = DateUtils.getDayOfMonthEndMillis(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), start);
        // Excluding transfers leaves income and expense rows, so the sum is the month's net result
        // rather than its spending alone.
        filter.rawWhere = "type!=" + TransactionType.TRANSFER.code;
        double amount = TransactionDao.sumByFilter(userDb, filter);

        surplusReminder.year = calendar.get(Calendar.YEAR);
        surplusReminder.month = calendar.get(Calendar.MONTH);
        surplusReminder.amount = amount;

        // 上上个月的非转账收支合计
        calendar.add(Calendar.MONTH, -1);
        filter.minDate = DateUtils.getDayOfMonthStartMillis(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), start);
        filter.maxDate = DateUtils.getDayOfMonthEndMillis(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), start);
        filter.rawWhere = "type!=" + TransactionType.TRANSFER.code;
        // The filter keeps the same rawWhere, and the second sum covers the month before that.
        double lastAmount = TransactionDao.sumByFilter(userDb, filter);

        surplusReminder.lastYear = calendar.get(Calendar.YEAR);
        surplusReminder.lastMonth = calendar.get(Calendar.MONTH);
        // The earlier month's totals go into the last-prefixed fields, the more recent month's
        // into the plain ones.
        surplusReminder.lastAmount = lastAmount;

        surplusReminder.setDismissed(AlertCenter.findSurplusAlert(alertDb, surplusReminder.buildKey(), year, month));
        // Example: a net 800 last month against 1200 the month before returns the reminder; a rise
        // or no change returns null.
        if (lastAmount > amount) {
            return surplusReminder;
        }
        return null;
    }

    /**
     * 查询今天起6天内到期的借出款
     * @param userDb 用户数据库
     * @param alertDb 提醒数据库
     * @param year 年
     * @param month 月
     * @return 借出款到期列表
     */
    public static List<RepaymentDateItem> queryLendingDue(SQLiteDatabase userDb, SQLiteDatabase alertDb, int year, int month) {
        // Mirrors queryBorrowingDue with lending records; an empty id list stops before the in()
        // clause is built.
        List repaymentIds = RepaymentDao.findVisibleIdsByType(userDb, Transfer.TransferType.LENDING);
        if (repaymentIds == null || repaymentIds.isEmpty()) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // 6天后
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        // Only lending transfers due within six days from now, overdue included, are matched.
        Cursor cursor = userDb.rawQuery("select * from UserTransaction where repaymentId in (" + StringUtils.joinList(repaymentIds, ",") + ")"
                        + " and subtype=? and repaymentTime<=? and repaymentTime>0 order by datePosted desc",
                new String[]{String.valueOf(TransactionSubtype.TRANSFER_LENDING.code), String.valueOf(calendar.getTimeInMillis())});
        List<Transaction> transactions = TransactionDao.readAll(cursor);
        if (transactions == null || transactions.isEmpty()) {
            return null;
        }
        List<RepaymentDateItem> lendingRepaymentAlerts = new ArrayList<>();
        for (int k = 0; k < transactions.size(); k++) {
            Transaction transaction = transactions.get(k);
            // Dismissal is looked up per transaction with the given year and month.
            RepaymentDateItem alert = new RepaymentDateItem(transaction);
            // 查询并设置是否已提醒
            alert.setDismissed(AlertCenter.findItemAlert(alertDb, alert.getType(), alert.getKey(), year, month));
            lendingRepaymentAlerts.add(alert);
        }
        return lendingRepaymentAlerts;
    }

    /**
     * 查询已超支的预算
     * @param userDb 用户数据库
     * @param alertDb 提醒数据库
     * @param year 年
     * @param month 月
     * @return 超支预算列表
     */
    public static List<OverBudgetItem> queryActiveBudgets(SQLiteDatabase userDb, SQLiteDatabase alertDb, int year, int month) {
        // Unlike the day-window queries, year and month filter the budget rows directly. A used
        // ratio above 1 means over budget: 1.05 matches, exactly 1 does not. Only visible budgets
        // are read, in their display order.
        Cursor cursor = userDb.query("Budget", null,
                "nUsedRatio>? and year=? and month=? and visibility=?",
                new String[]{String.valueOf(1), String.valueOf(year), String.valueOf(month), String.valueOf(Visibility.VISIBLE.code)},
                null, null, "nOrderNumber asc");
        if (cursor == null) {
            return null;
        }
        List<Budget> budgets = BudgetDao.readAll(cursor);
        if (budgets == null || budgets.isEmpty()) {
            return null;
        }
        List<OverBudgetItem> items = new ArrayList<>();
        for (int k = 0; k < budgets.size(); k++) {
            Budget budget = budgets.get(k);
            // Budget dismissals are keyed by the budget id as text.
            OverBudgetItem overBudgetItem = new OverBudgetItem(budget);
            // 查询预算是否已经提醒
            overBudgetItem.setDismissed(AlertCenter.findBudgetAlert(alertDb, String.valueOf(budget.id), year, month));
            items.add(overBudgetItem);
        }
        return items;
    }

}
