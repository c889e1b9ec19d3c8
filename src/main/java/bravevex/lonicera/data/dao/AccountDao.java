/*
 * Reads and writes rows of the SQLite Account table and derives balance figures from them. Each
 * query's cursor is turned into Account objects by readAccount, through listFromCursor or
 * firstFromCursor, which also close it; toValues is the reverse mapping used by insert and update,
 * and those two plus findById also hand the account to InvestDao. calculateBalances and
 * calculateConvertedBalances walk an account's transactions in date order across a sorted set of
 * time points, carrying a running balance. calculateMonthlyBalances builds billing-cycle points
 * for the first of these, and calculateGroupedBalances sums the second across accounts. The
 * findOrCreate methods locate debt or credit accounts through earlier transactions or
 * installments, fall back to a lookup by type and name, and make a found account visible again.
 */
package bravevex.lonicera.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.R;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.bean.AccountType;
import bravevex.lonicera.model.AccountTypeGroup;
import bravevex.lonicera.model.AccountTimeBalance;
import bravevex.lonicera.model.BalanceGroups;
import bravevex.lonicera.model.ExchangeRates;
import bravevex.lonicera.model.Installment;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.Timeouts;

/**
 * 账户数据操作
 *
 */
public class AccountDao {

    /**
     * 获取一个没有使用过的账户ID
     */
    public static long nextId(SQLiteDatabase db) {
        // Returns only when findById finds no row with the candidate id, so the loop ends only
        // once Timeouts.getDefaultTimeout yields an id not already in the table; findById also
        // runs InvestDao.load on every taken id it hits.
        while (true) {
            long id = Timeouts.getDefaultTimeout();
            Account account = findById(db, id);
            if (account == null) {
                return id;
            }
        }
    }

    public static List<Account> listVisibleByOrder(SQLiteDatabase db) {
        // Visible accounts, including those flagged isNotShown, sorted by orderNumber ascending;
        // the visibility code is passed as a bind argument.
        Cursor cursor = db.query("Account", null, "visibility=?", new String[]{String.valueOf(Visibility.VISIBLE.code)}, null, null, "orderNumber asc");
        return listFromCursor(cursor);
    }

    public static List<Account> listShownByOrder(SQLiteDatabase db) {
        // Same as listVisibleByOrder but keeps only rows whose isNotShown column is 0.
        Cursor cursor = db.query("Account", null, "visibility=? and isNotShown=0", new String[]{String.valueOf(Visibility.VISIBLE.code)}, null, null, "orderNumber asc");
        return listFromCursor(cursor);
    }

    public static List<Account> listHiddenByOrder(SQLiteDatabase db) {
        // The other half of the visible rows left out by listShownByOrder: only rows with
        // isNotShown=1.
        Cursor cursor = db.query("Account", null, "visibility=? and isNotShown=1", new String[]{String.valueOf(Visibility.VISIBLE.code)}, null, null, "orderNumber asc");
        return listFromCursor(cursor);
    }

    public static List<Account> listByAccessTime(SQLiteDatabase db) {
        // Orders by nAccessTime descending; toValues fills that column from modifiedAt, so the
        // most recently modified accounts come first.
        Cursor cursor = db.query("Account", null, "visibility=?", new String[]{String.valueOf(Visibility.VISIBLE.code)}, null, null, "nAccessTime desc");
        return listFromCursor(cursor);
    }

    public static List<Account> listRecentNonDebt(SQLiteDatabase db, int num) {
        // Excludes the PAYABLE and RECEIVABLE types by their nativeInt codes; num is bound as a
        // string for LIMIT, and in SQLite a negative limit means no upper bound.
        Cursor cursor = db.rawQuery("select * from Account where visibility=?" +
                " and type!=?" +
                " and isNotShown=0" +
                " and type!=?" +
                " order by nAccessTime desc limit ?", new String[]{String.valueOf(Visibility.VISIBLE.code), String.valueOf(AccountType.PAYABLE.nativeInt), String.valueOf(AccountType.RECEIVABLE.nativeInt), String.valueOf(num)});
        return listFromCursor(cursor);
    }

    public static List<Account> listRecent(SQLiteDatabase db, int size) {
        // Same ordering and filters as listRecentNonDebt without the two type exclusions.
        Cursor cursor = db.rawQuery("select * from Account where visibility=?" +
                " and isNotShown=0" +
                " order by nAccessTime desc limit ?", new String[]{String.valueOf(Visibility.VISIBLE.code), String.valueOf(size)});
        return listFromCursor(cursor);
    }

    public static Account findMostRecentNonDebt(SQLiteDatabase db) {
        // Single-row form of listRecentNonDebt; null when no visible, shown, non-debt account
        // exists.
        Cursor cursor = db.rawQuery("select * from Account where visibility=?" +
                " and type!=?" +
                " and isNotShown=0" +
                " and type!=?" +
                " order by nAccessTime desc limit 1", new String[]{String.valueOf(Visibility.VISIBLE.code), String.valueOf(AccountType.PAYABLE.nativeInt), String.valueOf(AccountType.RECEIVABLE.nativeInt)});
        return firstFromCursor(cursor);
    }

    public static Account findMostRecent(SQLiteDatabase db) {
        // Single-row form of listRecent; null when there is no visible account with isNotShown=0.
        Cursor cursor = db.rawQuery("select * from Account where visibility=?" +
                " and isNotShown=0" +
                " order by nAccessTime desc limit 1", new String[]{String.valueOf(Visibility.VISIBLE.code)});
        return firstFromCursor(cursor);
    }

    /**
     * Column names do not follow field names: for example remark goes to currencyCode, version to
     * balanceTime, dueAmount to nBaseRealBalance, modifiedAt to nAccessTime, groupId to
     * billingDay, archived to isBillingDayInCurrent and enabled to isNotShown. readAccount reads
     * the same columns back into the same fields, so the two methods must be changed together.
     */
    private static ContentValues toValues(Account account) {
        ContentValues values = new ContentValues();
        // The id already on the object is written, so a row keeps the id the caller chose, for
        // example one from nextId.
        values.put("id", account.id);
        values.put("iconId", account.iconKey);
        values.put("name", account.name);
        values.put("type", account.accountType.nativeInt);
        values.put("createTime", account.createTime);
        values.put("balanceTime", account.version);
        values.put("updateTime", account.modifyTime);
        values.put("accessTime", account.syncTime);
        values.put("isHidden", account.hidden);
        values.put("balance", account.initialBalance);
        values.put("limitAmount", account.totalIncome);
        values.put("currencyCode", account.remark);
        values.put("visibility", account.visibility.code);
        values.put("nRealBalance", account.balance);
        values.put("nFlowin", account.limit);
        values.put("nFlowout", account.interestRate);
        values.put("nNumTransactions", account.position);
        values.put("nNumForeignTransactions", account.color);
        values.put("nBaseRealBalance", account.dueAmount);
        values.put("nAccessTime", account.modifiedAt);
        values.put("billingDay", account.groupId);
        values.put("repaymentDay", account.parentId);
        values.put("note", account.note);
        values.put("orderNumber", account.sequence);
        // Booleans are stored as 1 or 0, which readAccount turns back into true only for 1.
        values.put("isBillingDayInCurrent", (account.archived ? 1 : 0));
        values.put("isNotShown", (account.enabled ? 1 : 0));
        return values;
    }

    /**
     * Looks each column up by name, so it works with any column order from select *, but the
     * cursor must contain every column listed here.
     */
    private static Account readAccount(Cursor cursor) {
        Account account = new Account();
        int index = cursor.getColumnIndex("id");
        account.id = cursor.getLong(index);
        index = cursor.getColumnIndex("iconId");
        account.iconKey = cursor.getString(index);
        index = cursor.getColumnIndex("name");
        account.name = cursor.getString(index);
        index = cursor.getColumnIndex("type");
        // The stored int goes back through AccountType.valueOf, the counterpart of the nativeInt
        // written by toValues.
        account.accountType = AccountType.valueOf(cursor.getInt(index));
        index = cursor.getColumnIndex("createTime");
        // The second-based time columns are read as int, while nAccessTime below is read as long.
        account.createTime = cursor.getInt(index);
        index = cursor.getColumnIndex("balanceTime");
        account.version = cursor.getInt(index);
        index = cursor.getColumnIndex("updateTime");
        account.modifyTime = cursor.getInt(index);
        index = cursor.getColumnIndex("accessTime");
        account.syncTime = cursor.getInt(index);
        index = cursor.getColumnIndex("isHidden");
        // Any stored value other than 1 reads as false.
        account.hidden = (cursor.getInt(index) == 1) ? true : false;
        index = cursor.getColumnIndex("balance");
        account.initialBalance = cursor.getDouble(index);
        index = cursor.getColumnIndex("limitAmount");
        account.totalIncome = cursor.getDouble(index);
        index = cursor.getColumnIndex("currencyCode");
        account.remark = cursor.getString(index);
        index = cursor.getColumnIndex("visibility");
        // Visibility.fromCode reverses the code written by toValues.
        account.visibility = Visibility.fromCode(cursor.getInt(index));
        index = cursor.getColumnIndex("nRealBalance");
        account.balance = cursor.getDouble(index);
        index = cursor.getColumnIndex("nFlowin");
        account.limit = cursor.getDouble(index);
        index = cursor.getColumnIndex("nFlowout");
        account.interestRate = cursor.getDouble(index);
        index = cursor.getColumnIndex("nNumTransactions");
        account.position = cursor.getInt(index);
        index = cursor.getColumnIndex("nNumForeignTransactions");
        account.color = cursor.getInt(index);
        index = cursor.getColumnIndex("nBaseRealBalance");
        account.dueAmount = cursor.getDouble(index);
        index = cursor.getColumnIndex("nAccessTime");
        account.modifiedAt = cursor.getLong(index);
        index = cursor.getColumnIndex("billingDay");
        account.groupId = cursor.getInt(index);
        index = cursor.getColumnIndex("repaymentDay");
        account.parentId = cursor.getInt(index);
        index = cursor.getColumnIndex("note");
        account.note = cursor.getString(index);
        index = cursor.getColumnIndex("orderNumber");
        account.sequence = cursor.getInt(index);
        index = cursor.getColumnIndex("isBillingDayInCurrent");
        account.archived = (cursor.getInt(index) == 1) ? true : false;
        index = cursor.getColumnIndex("isNotShown");
        account.enabled = (cursor.getInt(index) == 1) ? true : false;
        return account;
    }

    /**
     * Returns null only for a null cursor, otherwise a possibly empty list; the cursor is read
     * from its current position to the end and then closed, so callers must not use it afterwards.
     */
    public static List<Account> listFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        List<Account> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            Account account = readAccount(cursor);
            list.add(account);
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * Reads at most the first row and closes the cursor on both paths; null for a null cursor or
     * an empty result.
     */
    private static Account firstFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        if (cursor.moveToNext()) {
            Account account = readAccount(cursor);
            cursor.close();
            return account;
        }
        cursor.close();
        return null;
    }

    /**
     * 删除所有账户
     */
    public static void deleteAll(SQLiteDatabase db) {
        // Removes every row regardless of visibility; this method does not call InvestDao.
        db.delete("Account", null, null);
    }

    /**
     * 根据Id查找账户
     */
    public static Account findById(SQLiteDatabase db, long id) {
        // Unlike the list methods this ignores visibility, so invisible accounts are found too;
        // InvestDao.load runs only when a row was found.
        Cursor cursor = db.query("Account", null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        Account account = firstFromCursor(cursor);
        if (account != null) {
            InvestDao.load(db, account);
        }
        return account;
    }

    /**
     * 列出所有账户
     */
    public static List<Account> listAll(SQLiteDatabase db) {
        // Every row, invisible ones included, most recently accessed first.
        Cursor cursor = db.query("Account", null, null, null, null, null, "nAccessTime desc");
        return listFromCursor(cursor);
    }

    /**
     * 列出指定账户类型的所有账户
     */
    public static List<Account> listByType(SQLiteDatabase db, AccountType type) {
        // Ordered by orderNumber and, unlike listVisibleByType, not filtered on isNotShown.
        Cursor cursor = db.rawQuery("select * from Account where visibility=? and type=? order by orderNumber asc", new String[]{String.valueOf(Visibility.VISIBLE.code), String.valueOf(type.nativeInt)});
        return listFromCursor(cursor);
    }

    /**
     * 列出某些账户类型的所有账户
     */
    public static List<Account> listByTypes(SQLiteDatabase db, AccountType[] types) {
        // The type codes are concatenated into the SQL instead of being bound; for types with
        // nativeInt 1 and 3 the clause becomes "type in (1,3)". An empty array gives "type in ()",
        // which SQLite accepts and which matches no row.
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select * from Account where ");
        sqlBuilder.append("visibility=" + Visibility.VISIBLE.code + " ");
        sqlBuilder.append("and isNotShown=0 ");
        sqlBuilder.append("and type in (");
        for (int i = 0; i < types.length; i++) {
            sqlBuilder.append(types[i].nativeInt);
            // Writes a comma after every element except the last.
            if (i != types.length - 1) {
                sqlBuilder.append(",");
            }
        }
        sqlBuilder.append(") ");
        sqlBuilder.append("order by nAccessTime desc");
        Cursor cursor = db.rawQuery(sqlBuilder.toString(), null);
        return listFromCursor(cursor);
    }

    /**
     * 列出指定账户类型的所有未隐藏的账户
     */
    public static List<Account> listNotHiddenByType(SQLiteDatabase db, AccountType type) {
        // Filters on isHidden, a different flag from the isNotShown column used by
        // listVisibleByType.
        Cursor cursor = db.rawQuery("select * from Account where visibility=? and isHidden=0 and type=? order by nAccessTime desc", new String[]{String.valueOf(Visibility.VISIBLE.code), String.valueOf(type.nativeInt)});
        return listFromCursor(cursor);
    }

    /**
     * 列出指定账户类型的所有可见账户
     */
    public static List<Account> listVisibleByType(SQLiteDatabase db, AccountType type) {
        // Filters on isNotShown but not on isHidden, the reverse of listNotHiddenByType.
        Cursor cursor = db.rawQuery("select * from Account where visibility=? and type=? and isNotShown=0 order by nAccessTime desc", new String[]{String.valueOf(Visibility.VISIBLE.code), String.valueOf(type.nativeInt)});
        return listFromCursor(cursor);
    }

    /**
     * 统计可见账户的余额
     */
    public static double totalVisibleBalance(SQLiteDatabase db) {
        // Sums nBaseRealBalance, which holds each account's dueAmount, over visible rows with
        // isHidden=0; returns 0 when there is no cursor or no row.
        Cursor cursor = db.rawQuery("select sum(nBaseRealBalance) as amount from Account where visibility=? and isHidden=0", new String[]{String.valueOf(Visibility.VISIBLE.code)});
        if (cursor == null) {
            return 0d;
        }
        double totalBalance = 0d;
        if (cursor.moveToNext()) {
            totalBalance = cursor.getDouble(cursor.getColumnIndex("amount"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return totalBalance;
    }

    /**
     * 统计可见账户的正余额
     */
    public static double totalPositiveBalance(SQLiteDatabase db) {
        // Only positive balances are summed; with balances 50, -20 and 30 this gives 80,
        // totalNegativeBalance gives -20 and totalVisibleBalance gives 60.
        Cursor cursor = db.rawQuery("select sum(nBaseRealBalance) as amount from Account where visibility=? and nBaseRealBalance>0 and isHidden=0", new String[]{String.valueOf(Visibility.VISIBLE.code)});
        if (cursor == null) {
            return 0d;
        }
        double totalBalance = 0d;
        if (cursor.moveToNext()) {
            totalBalance = cursor.getDouble(cursor.getColumnIndex("amount"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return totalBalance;
    }

    /**
     * 统计可见账户的负余额
     */
    public static double totalNegativeBalance(SQLiteDatabase db) {
        // Only negative balances are summed, so any non-zero result is below zero.
        Cursor cursor = db.rawQuery("select sum(nBaseRealBalance) as amount from Account where visibility=? and nBaseRealBalance<0 and isHidden=0", new String[]{String.valueOf(Visibility.VISIBLE.code)});
        if (cursor == null) {
            return 0d;
        }
        double totalBalance = 0d;
        if (cursor.moveToNext()) {
            totalBalance = cursor.getDouble(cursor.getColumnIndex("amount"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return totalBalance;
    }

    /**
     * 计算流水后的账户余额
     *
     * @param db        数据库
     * @param accountId 要计算的账户ID
     * @param startTime 第一个时间段的起始时间
     * @param times     要计算结果时间
     * @param start     未使用
     * @param end       未使用
     * @return 返回在指定时间点的账户余额统计结果
     */
    public static List<AccountTimeBalance> calculateBalances(SQLiteDatabase db,
                                                             long accountId, long startTime, List<Long> times,
                                                             long start, long end) {
        // Null for a null or empty time list, and below for an id with no row.
        if (times == null || times.isEmpty()) {
            return null;
        }
        // findById builds a new Account from the row, and its initialBalance is then used as the
        // running balance and changed in place; no Account object held by the caller is modified.
        Account account = findById(db, accountId);
        if (account == null) {
            return null;
        }
        // Copies before sorting, so the caller's list keeps its order; results come back in
        // ascending time, which can differ from the input order.
        List<Long> sortedTimes = new ArrayList<>(times);
        Collections.sort(sortedTimes);
        // The latest point, converted from milliseconds to seconds, bounds the transaction query,
        // which starts at account.version. The loop below takes from the front and stops at the
        // first transaction after a point, so it treats this list as ordered by datePosted
        // ascending.
        long lastTime = sortedTimes.get(sortedTimes.size() - 1);
        List<Transaction> rawTransactions = TransactionDao.listRecordedByAccountInRange(db, account.id, account.version, (int) (lastTime / 1000L));
        List<AccountTimeBalance> balances = new ArrayList<>(sortedTimes.size());
        // Point i covers the span from the previous point plus 1 ms up to its own time, and the
        // first point starts at startTime; with startTime 1000 and times [5000, 2000] the spans
        // are 1000..2000 and 2001..5000.
        for (int i = 0; i < sortedTimes.size(); i++) {
            long time = sortedTimes.get(i);
            AccountTimeBalance balance = new AccountTimeBalance(time);
            balance.expense = 0d;
            balance.extra = 0d;
            balance.income = 0d;
            balance.visible = true;
            if (i == 0) {
                balance.startTime = startTime;
            } else {
                balance.startTime = sortedTimes.get(i - 1) + 1;
            }
            // A span starting after the current time is flagged not visible and gets zero balance
            // below.
            if (balance.startTime > System.currentTimeMillis()) {
                // 已经超出当前时间
                balance.visible = false;
            }
            // version is in seconds, hence the factor 1000; a point before that moment lies before
            // the account existed.
            if (time < account.version * 1000L) {
                // 还没开户
                balance.visible = false;
            }
            // A skipped span consumes no transactions, so any left up to this point are counted in
            // the next visible span.
            if (!balance.visible) {
                // 无效的时间段，跳过计算
                balance.balance = 0d;
                balance.transfer = 0d;
                balances.add(balance);
                continue;
            }

            // Each transaction up to this point is applied and removed, so the running balance
            // carries over and later points only see later transactions.
            if (rawTransactions != null && !rawTransactions.isEmpty()) {
                while (rawTransactions.size() > 0) {
                    Transaction transaction = rawTransactions.get(0);
                    if (transaction.datePosted * 1000L > time) {
                        break;
                    }
                    switch (transaction.type) {
                        case EXPENSE:
                        case INCOME: {
                            // Amounts are signed: an opening balance of 100 and an EXPENSE of -30
                            // leave 70.
                            account.initialBalance += transaction.amount;
                            // In the first span, transactions posted before startTime change the
                            // balance but not the span's income or expense; in later spans every
                            // consumed transaction counts.
                            if (i > 0 || transaction.datePosted * 1000L >= startTime) {
                                // Split by sign, not by type: a non-negative EXPENSE counts as
                                // income and is also added to extra.
                                if (transaction.amount >= 0) {
                                    balance.income += transaction.amount;
                                    if (transaction.type == TransactionType.EXPENSE) {
                                        balance.extra += transaction.amount;
                                    }
                                } else {
                                    balance.expense += transaction.amount;
                                }
                            }
                        }
                        break;
                        case TRANSFER: {
                            // Incoming transfers add the absolute baseAmount and outgoing ones
                            // subtract the absolute inAmountBase; a transfer matching neither id
                            // changes nothing.
                            if (transaction.inAccountId == account.id) {
                                account.initialBalance += Math.abs(transaction.baseAmount);
                                if (i > 0 || transaction.datePosted * 1000L >= startTime) {
                                    balance.income += Math.abs(transaction.baseAmount);
                                }
                            } else if (transaction.outAccountId == account.id) {
                                account.initialBalance -= Math.abs(transaction.inAmountBase);
                                if (i > 0 || transaction.datePosted * 1000L >= startTime) {
                                    balance.expense -= Math.abs(transaction.inAmountBase);
                                }
                            }
                        }
                        break;
                        default:
                            break;
                    }
                    rawTransactions.remove(0);
                }
            }
            // The balance after every transaction up to this point.
            balance.balance = account.initialBalance;
            // Net flow, because expense is kept negative: income 50 and expense -20 give 30.
            balance.transfer = balance.expense + balance.income;
            balances.add(balance);
        }
        return balances;
    }

    /**
     * 计算按账单周期的账户余额变化
     *
     * @param db      数据库
     * @param account 要计算的账户
     * @param year    要计算的年份
     */
    public static List<AccountTimeBalance> calculateMonthlyBalances(SQLiteDatabase db,
                                                                    Account account, int year) {
        // groupId is what toValues stores as billingDay; zero or negative means no billing day and
        // yields null.
        if (account.groupId <= 0) {
            // 没有账单日的账户，不用处理
            return null;
        }

        // version is in seconds, so this is the opening moment in milliseconds; it and the period
        // end are passed through to calculateBalances.
        long start = account.version * 1000L;
        long end = DateUtils.getPeriodEnd(account.groupId, account.archived);

        // 按账单周期生成时间点
        Calendar calendar = Calendar.getInstance();
        long startTime = 0;
        List<Long> times = new ArrayList<>();
        // 1月到12月
        for (int month = Calendar.JANUARY; month <= Calendar.DECEMBER; month++) {
            // The same calendar is reused, and this resets it to the first of each month before
            // the billing day is set with DateUtils.setClampedDayOfMonth.
            calendar.set(year, month, 1);
            DateUtils.setClampedDayOfMonth(calendar, account.groupId);
            // archived is stored as isBillingDayInCurrent; when false the period closes the day
            // before the billing day, so a billing day landing on the 15th gives a January point
            // at the end of the 14th, and the end of the 15th when true.
            if (!account.archived) {
                // 账单日不计入本期的，需要减1天
                calendar.add(Calendar.DATE, -1);
            }
            DateUtils.setToEndOfDay(calendar);
            times.add(calendar.getTimeInMillis());

            // The January pass also derives the first period's start: the previous month's billing
            // day, one day later when the billing day belongs to the current period, at start of
            // day. With the billing day on the 15th that is 16 December of the previous year when
            // archived is true, and 15 December when false.
            if (month == Calendar.JANUARY) {
                // 第一个账单周期的起始时间
                calendar.set(Calendar.DATE, 1);
                calendar.add(Calendar.MONTH, -1);
                DateUtils.setClampedDayOfMonth(calendar, account.groupId);
                if (account.archived) {
                    // 账单日计入本期的，需要加1天
                    calendar.add(Calendar.DATE, 1);
                }
                DateUtils.setToStartOfDay(calendar);
                startTime = calendar.getTimeInMillis();
            }
        }
        // Twelve points, one per month, in ascending order.
        return calculateBalances(db, account.id, startTime, times, start, end);
    }

    /**
     * 计算在某些时间点的账户的转换后的余额，不分组
     *
     * @param db                    数据库
     * @param account               需要计算的账户
     * @param startTime             第一个时间段的起始时间
     * @param times                 要统计结果的时间
     * @param exchangeRates         币种汇率
     * @param baseCurrencyCode      基准币种的code
     * @return 返回在指定时间点的账户余额统计结果
     */
    public static List<AccountTimeBalance> calculateConvertedBalances(SQLiteDatabase db, Account account, long startTime,
                                                                      List<Long> times,
                                                                      ExchangeRates exchangeRates, String baseCurrencyCode) {
        // Uses the given Account without reloading it; the running balance is kept in a local
        // variable, so the object's fields are not changed.
        if (times == null || times.isEmpty()) {
            return null;
        }
        if (account == null) {
            return null;
        }
        List<Long> sortedTimes = new ArrayList<>(times);
        Collections.sort(sortedTimes);
        long lastTime = sortedTimes.get(sortedTimes.size() - 1);
        List<Transaction> rawTransactions = TransactionDao.listRecordedByAccountInRange(db, account.id, account.version, (int) (lastTime / 1000L));
        List<AccountTimeBalance> balances = new ArrayList<>(sortedTimes.size());
        // remark is the field stored in the currencyCode column and serves as the account's
        // currency; a negative rate leaves every amount unconverted, otherwise a rate of 7 turns
        // an opening balance of 10 into 70.
        double rate = exchangeRates.convert(account.remark, baseCurrencyCode);
        double balance = account.initialBalance;
        if (rate >= 0) {
            balance = account.initialBalance * rate;
        }
        // Spans flagged not visible are not skipped here: they still consume transactions and
        // receive the running balance.
        for (int i = 0; i < sortedTimes.size(); i++) {
            long time = sortedTimes.get(i);
            AccountTimeBalance balanceObj = new AccountTimeBalance(time);
            balanceObj.expense = 0d;
            balanceObj.income = 0d;
            if (i == 0) {
                balanceObj.startTime = startTime;
            } else {
                balanceObj.startTime = sortedTimes.get(i - 1) + 1;
            }
            if (balanceObj.startTime > System.currentTimeMillis()) {
                // 已经超出当前时间
                balanceObj.visible = false;
            }
            if (time < account.version * 1000L) {
                // 还没开户
                balanceObj.visible = false;
            }
            if (rawTransactions != null && !rawTransactions.isEmpty()) {
                while (rawTransactions.size() > 0) {
                    Transaction transaction = rawTransactions.get(0);
                    if (transaction.datePosted * 1000L > time) {
                        break;
                    }
                    switch (transaction.type) {
                        case EXPENSE:
                        case INCOME: {
                            double amount = transaction.amount;
                            if (rate >= 0) {
                                amount *= rate;
                            }
                            balance += amount;
                            if (i > 0 || transaction.datePosted * 1000L >= startTime) {
                                if (amount >= 0) {
                                    balanceObj.income += amount;
                                    if (transaction.type == TransactionType.EXPENSE) {
                                        balanceObj.extra += amount;
                                    }
                                } else {
                                    balanceObj.expense += amount;
                                }
                            }
                        }
                        break;
                        case TRANSFER: {
                            if (transaction.inAccountId == account.id) {
                                // The same single rate converts both transfer fields.
                                double amount = transaction.baseAmount;
                                if (rate >= 0) {
                                    amount *= rate;
                                }
                                balance += Math.abs(amount);
                                if (i > 0 || transaction.datePosted * 1000L >= startTime) {
                                    balanceObj.income += Math.abs(amount);
                                }
                            } else if (transaction.outAccountId == account.id) {
                                double amount = transaction.inAmountBase;
                                if (rate >= 0) {
                                    amount *= rate;
                                }
                                balance -= Math.abs(amount);
                                if (i > 0 || transaction.datePosted * 1000L >= startTime) {
                                    balanceObj.expense -= Math.abs(amount);
                                }
                            }
                        }
                        break;
                        default:
                            break;
                    }
                    rawTransactions.remove(0);
                }
            }
            balanceObj.balance = balance;
            balanceObj.transfer = balanceObj.expense + balanceObj.income;
            // Each point lists this account, which calculateGroupedBalances copies into its
            // groups.
            balanceObj.items.add(account);

            balances.add(balanceObj);
        }
        return balances;
    }

    /**
     * 计算在某个时间点的账户余额
     *
     * @param db        数据库
     * @param accountId 要计算的账户ID
     * @param startTime 时间段的起始时间
     * @param time      要计算结果时间
     * @param start     未使用
     * @param end       未使用
     * @return 返回在指定时间点的账户余额统计结果
     */
    public static AccountTimeBalance calculateBalanceAt(SQLiteDatabase db,
                                                        long accountId, long startTime, long time,
                                                        long start, long end) {
        // Wraps one time point; startTime is the start of that single span, and null comes back
        // whenever calculateBalances returns null.
        List<Long> times = new ArrayList<>();
        times.add(time);
        List<AccountTimeBalance> balances = calculateBalances(db, accountId, startTime, times, start, end);
        if (balances == null || balances.isEmpty()) {
            return null;
        }
        return balances.get(0);
    }

    /**
     * 计算多个账户在某些时间点的转换后的余额，并按全部、正余额、负余额分组
     *
     * @param db                    数据库
     * @param accounts              需要计算的账户
     * @param startTime             第一个时间段的起始时间
     * @param times                 要统计结果的时间
     * @param exchangeRates         币种汇率
     * @param baseCurrencyCode      基准币种的code
     * @return 返回在指定时间点的账户余额统计结果
     */
    public static BalanceGroups calculateGroupedBalances(SQLiteDatabase db, List<Account> accounts, long startTime,
                                                         List<Long> times,
                                                         ExchangeRates exchangeRates, String baseCurrencyCode) {
        if (times == null || times.isEmpty()) {
            return null;
        }
        if (accounts == null || accounts.isEmpty()) {
            return null;
        }
        // Result index j for each account is added to index j of the all, positive and negative
        // lists, so they are matched by position.
        BalanceGroups balanceGroups = new BalanceGroups(times);
        for (int i = 0; i < accounts.size(); i++) {
            Account account = accounts.get(i);
            List<AccountTimeBalance> timeBalances = calculateConvertedBalances(db, account, startTime, times, exchangeRates, baseCurrencyCode);
            if (timeBalances == null || timeBalances.isEmpty()) {
                continue;
            }
            for (int j = 0; j < timeBalances.size(); j++) {
                AccountTimeBalance allBalance = balanceGroups.all.get(j);
                AccountTimeBalance positiveBalance = balanceGroups.positive.get(j);
                AccountTimeBalance negativeBalance = balanceGroups.negative.get(j);
                AccountTimeBalance timeBalance = timeBalances.get(j);
                allBalance.income += timeBalance.income;
                allBalance.expense += timeBalance.expense;
                allBalance.transfer += timeBalance.transfer;
                allBalance.balance += timeBalance.balance;
                if (!timeBalance.items.isEmpty()) {
                    allBalance.items.addAll(timeBalance.items);
                }
                // Grouping is per point, so an account can be negative at one point and positive
                // at another; zero counts as positive. With A at 100 and B at -40, all gets 60,
                // positive 100 and negative -40.
                if (timeBalance.balance < 0) {
                    negativeBalance.income += timeBalance.income;
                    negativeBalance.expense += timeBalance.expense;
                    negativeBalance.transfer += timeBalance.transfer;
                    negativeBalance.balance += timeBalance.balance;
                    if (!timeBalance.items.isEmpty()) {
                        negativeBalance.items.addAll(timeBalance.items);
                    }
                } else {
                    positiveBalance.income += timeBalance.income;
                    positiveBalance.expense += timeBalance.expense;
                    positiveBalance.transfer += timeBalance.transfer;
                    positiveBalance.balance += timeBalance.balance;
                    if (!timeBalance.items.isEmpty()) {
                        positiveBalance.items.addAll(timeBalance.items);
                    }
                }
            }
        }
        return balanceGroups;
    }

    /**
     * 插入一个账户
     */
    public static void insert(SQLiteDatabase db, Account account) {
        // The row is inserted first, then InvestDao saves the account's related data.
        db.insert("Account", null, toValues(account));
        InvestDao.save(db, account);
    }

    /**
     * 插入多个账户
     */
    public static void insertAll(SQLiteDatabase db, List<Account> accounts) {
        // A null list is treated as empty.
        for (int i = 0; accounts != null && i < accounts.size(); i++) {
            Account account = accounts.get(i);
            insert(db, account);
        }
    }

    /**
     * 更新一个账户
     */
    public static void update(SQLiteDatabase db, Account account) {
        // Matches on id and rewrites every column from the object, followed by the same InvestDao
        // save as insert.
        db.update("Account", toValues(account), "id=?", new String[]{String.valueOf(account.id)});
        InvestDao.save(db, account);
    }

    /**
     * 更新账户的可见性
     */
    public static void updateVisibility(SQLiteDatabase db, long accountId, Visibility visibility) {
        // Only the visibility column changes, and InvestDao is not called; this is how an account
        // is marked deleted without losing its row.
        ContentValues values = new ContentValues();
        values.put("visibility", visibility.code);
        db.update("Account", values, "id=?", new String[]{String.valueOf(accountId)});
    }

    /**
     * 已删除(不可见)的账户
     */
    public static List<Account> listInvisible(SQLiteDatabase db) {
        // Accounts marked INVISIBLE, in orderNumber order.
        Cursor cursor = db.query("Account", null, "visibility=?", new String[]{String.valueOf(Visibility.INVISIBLE.code)}, null, null, "orderNumber asc");
        return listFromCursor(cursor);
    }

    /**
     * 彻底删除已删除(不可见)的账户
     */
    public static void deleteInvisible(SQLiteDatabase db) {
        // Permanently removes the rows marked INVISIBLE.
        db.delete("Account", "visibility=?", new String[]{String.valueOf(Visibility.INVISIBLE.code)});
    }

    /**
     * 账户名称，账户不存在时返回 null
     */
    public static String findNameById(SQLiteDatabase db, long id) {
        // Goes through findById, so InvestDao.load also runs for a found account.
        Account account = findById(db, id);
        return account == null ? null : account.name;
    }

    /**
     * 根据名称查找账户
     */
    public static Account findByName(SQLiteDatabase db, String name) {
        // Ignores visibility and returns the first match when names repeat; no InvestDao.load
        // here.
        Cursor cursor = db.query("Account", null, "name=?", new String[]{name}, null, null, null);
        return firstFromCursor(cursor);
    }

    /**
     * 根据账户类型与名称查找账户
     */
    public static Account findByTypeAndName(SQLiteDatabase db, AccountType type, String name) {
        // Same as findByName with a type filter, used by findOrCreateByName.
        Cursor cursor = db.query("Account", null, "type=? and name=?", new String[]{String.valueOf(type.nativeInt), name}, null, null, null);
        return firstFromCursor(cursor);
    }

    /**
     * 根据账户类型与名称查找账户，如果没有时，会自动创建
     */
    public static Account findOrCreateByName(SQLiteDatabase db, AccountType type, String name, String currencyCode) {
        // A new account gets an id from nextId and a zero opening balance; an invisible match is
        // made visible again with modifyTime set in seconds.
        Account account = findByTypeAndName(db, type, name);
        if (account == null) {
            long accountId = AccountDao.nextId(db);
            account = new Account(db, accountId, name, type, 0d, Visibility.VISIBLE, currencyCode);
            AccountDao.insert(db, account);
        } else if (account.visibility == Visibility.INVISIBLE) {
            //将不可见的账户恢复为可见
            account.visibility = Visibility.VISIBLE;
            account.modifyTime = (int) (System.currentTimeMillis() / 1000);
            AccountDao.update(db, account);
        }
        return account;
    }

    /**
     * 找出可见账户中最大的排序值
     */
    public static int maxOrderNumber(SQLiteDatabase db) {
        // Fetches the whole top row only to read its sequence; 0 when there is no visible account.
        String sql = "select * from Account where visibility=? order by orderNumber desc limit 1";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(Visibility.VISIBLE.code)});
        Account account = firstFromCursor(cursor);
        if (account == null) {
            return 0;
        }
        return account.sequence;
    }

    /**
     * 统计可见账户的数量
     */
    public static int countVisible(SQLiteDatabase db) {
        // Counts every visible row, isNotShown included.
        String sql = "select count(*) as count from Account where visibility=?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(Visibility.VISIBLE.code)});
        if (cursor == null) {
            return 0;
        }
        int count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    /**
     * 统计可见且未设置为不显示的账户数量
     */
    public static int countShown(SQLiteDatabase db) {
        // Counts visible rows with isNotShown=0, the same set listShownByOrder returns.
        String sql = "select count(*) as count from Account where visibility=? and isNotShown=0";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(Visibility.VISIBLE.code)});
        if (cursor == null) {
            return 0;
        }
        int count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    /**
     * 列出所有可见账户，并按账户类型分组
     */
    public static List<AccountTypeGroup> listGroupsByType(SQLiteDatabase db) {
        // Uses the shown accounts in orderNumber order; null rather than an empty list when there
        // are none.
        List<Account> accounts = listShownByOrder(db);
        if (accounts == null || accounts.isEmpty()) {
            return null;
        }

        Map<AccountType, Integer> accountTypeOrders = ConfigStore.getAccountTypeOrders(db);
        // LinkedHashMap keeps groups in order of first appearance before the sort.
        Map<AccountType, AccountTypeGroup> groupMap = new LinkedHashMap<>();
        List<AccountTypeGroup> groups = new ArrayList<>();

        for (int i = 0; i < accounts.size(); i++) {
            Account account = accounts.get(i);
            AccountTypeGroup group = groupMap.get(account.accountType);
            if (group == null) {
                group = new AccountTypeGroup();
                group.type = account.accountType;
                Integer order = accountTypeOrders.get(account.accountType);
                // The configured order wins; without one the type's nativeInt is used, so a type
                // configured as 2 sorts after an unconfigured type with nativeInt 1.
                group.sequence = (order != null) ? order : account.accountType.nativeInt;
                groupMap.put(account.accountType, group);
            }

            // Hidden accounts add to hiddenBalance and the rest to total, both using dueAmount,
            // the value stored as nBaseRealBalance; every account is still listed in its group.
            if (account.hidden) {
                group.hasHidden = true;
                group.hiddenBalance += account.dueAmount;
            } else {
                group.hasVisible = true;
                group.total += account.dueAmount;
            }

            group.accounts.add(account);
        }
        if (!groupMap.isEmpty()) {
            Collection<AccountTypeGroup> groupList = groupMap.values();
            for (AccountTypeGroup group : groupList) {
                if (!group.hasVisible && !group.hasHidden) {
                    continue;
                }
                groups.add(group);
            }
        }

        if (!groups.isEmpty()) {
            // 进行排序
            Collections.sort(groups, new Comparator<AccountTypeGroup>() {
                @Override
                public int compare(AccountTypeGroup o1, AccountTypeGroup o2) {
                    return Integer.compare(o1.sequence, o2.sequence);
                }
            });
        }
        return groups;
    }

    /**
     * 查找最近访问的其它账户
     */
    public static Account findOtherRecent(SQLiteDatabase db, long exceptId) {
        // Excludes one id and, unlike listRecent, does not filter on isNotShown.
        String sql = "select * from Account where id!=? and visibility=? order by nAccessTime desc limit 1";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(exceptId), String.valueOf(Visibility.VISIBLE.code)});
        Account account = firstFromCursor(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return account;
    }

    /**
     * 找到或创建一个债务账户，代表借入款，找到的是用于记录借入款的账户
     */
    public static Account findOrCreateBorrowingAccount(Context context, SQLiteDatabase db, String currencyCode) {
        Account account = null;
        // Reuses the out side of the first TRANSFER_BORROWING transaction, then falls back to a
        // PAYABLE account named after that subtype.
        Transaction transaction = TransactionDao.getFirstBySubtype(db, TransactionSubtype.TRANSFER_BORROWING);
        if (transaction != null && transaction.outAccountId > 0) {
            account = AccountDao.findById(db, transaction.outAccountId);
        }

        if (account == null) {
            account = findOrCreateByName(db, AccountType.PAYABLE, TransactionSubtype.TRANSFER_BORROWING.getName(context), currencyCode);
        }

        // findOrCreateByName already revives invisible matches, so this check matters for an
        // account found through the transaction.
        if (account.visibility == Visibility.INVISIBLE) {
            //将不可见的账户恢复为可见
            account.visibility = Visibility.VISIBLE;
            account.modifyTime = (int) (System.currentTimeMillis() / 1000);
            AccountDao.update(db, account);
        }
        return account;
    }

    /**
     * 找到或创建一个债务账户，根据指定账户的分期来查找，代表分期还款
     */
    public static Account findOrCreateInstallmentAccount(Context context, SQLiteDatabase db, Account borrowingAccount) {
        if (borrowingAccount == null) {
            return null;
        }

        Account account = null;
        // Reuses the charge account of the borrowing account's installment, otherwise one named
        // from R.string.installment_of with the borrowing account's name and remark, which holds
        // its currency code.
        Installment installment = InstallmentDao.findByAccount(db, borrowingAccount.id);
        if (installment != null && installment.chargeAccountId > 0) {
            account = AccountDao.findById(db, installment.chargeAccountId);
        }
        if (account == null) {
            account = findOrCreateByName(db, AccountType.PAYABLE, context.getResources().getString(R.string.installment_of, borrowingAccount.name), borrowingAccount.remark);
        }
        if (account.visibility == Visibility.INVISIBLE) {
            //将不可见的账户恢复为可见
            account.visibility = Visibility.VISIBLE;
            account.modifyTime = (int) (System.currentTimeMillis() / 1000);
            AccountDao.update(db, account);
        }
        return account;
    }

    /**
     * 找到或创建一个债权账户，代表借出款，找到的是用于记录借出款的账户
     */
    public static Account findOrCreateLendingAccount(Context context, SQLiteDatabase db, String currencyCode) {
        Account account = null;
        // Same scheme as the borrowing account, using the in side of the first TRANSFER_LENDING
        // transaction and a RECEIVABLE fallback.
        Transaction transaction = TransactionDao.getFirstBySubtype(db, TransactionSubtype.TRANSFER_LENDING);
        if (transaction != null && transaction.inAccountId > 0) {
            account = AccountDao.findById(db, transaction.inAccountId);
        }

        if (account == null) {
            account = findOrCreateByName(db, AccountType.RECEIVABLE, TransactionSubtype.TRANSFER_LENDING.getName(context), currencyCode);
        }

        if (account.visibility == Visibility.INVISIBLE) {
            //将不可见的账户恢复为可见
            account.visibility = Visibility.VISIBLE;
            account.modifyTime = (int) (System.currentTimeMillis() / 1000);
            AccountDao.update(db, account);
        }
        return account;
    }

    /**
     * 找到或创建一个用于记录借出款报销的债权账户，找到的是用于记录借出款报销的账户
     */
    public static Account findOrCreateReimbursementAccount(Context context, SQLiteDatabase db, String currencyCode) {
        Account account = null;
        // Same scheme with TRANSFER_REIMBURSEMENT_LENDING, the in side and a RECEIVABLE fallback.
        Transaction transaction = TransactionDao.getFirstBySubtype(db, TransactionSubtype.TRANSFER_REIMBURSEMENT_LENDING);
        if (transaction != null && transaction.inAccountId > 0) {
            account = AccountDao.findById(db, transaction.inAccountId);
        }

        if (account == null) {
            account = findOrCreateByName(db, AccountType.RECEIVABLE, TransactionSubtype.TRANSFER_REIMBURSEMENT_LENDING.getName(context), currencyCode);
        }

        if (account.visibility == Visibility.INVISIBLE) {
            //将不可见的账户恢复为可见
            account.visibility = Visibility.VISIBLE;
            account.modifyTime = (int) (System.currentTimeMillis() / 1000);
            AccountDao.update(db, account);
        }
        return account;
    }

    /**
     * 统计所有可见账户的总余额
     */
    public static double totalBalance(SQLiteDatabase db) {
        // Visibility is compared to the literal 0 in the SQL instead of a bound Visibility code.
        String sql = "select sum(nBaseRealBalance) as numBalance " +
                "from Account where visibility=0 and isHidden=0";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor == null) {
            return 0f;
        }
        double totalBalance = 0d;
        if (cursor.moveToNext()) {
            totalBalance = cursor.getDouble(cursor.getColumnIndex("numBalance"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return totalBalance;
    }

    /**
     * 统计指定账户类型的总余额
     */
    public static double totalBalanceByType(SQLiteDatabase db, AccountType accountType) {
        String sql = "select sum(nBaseRealBalance) as numBalance " +
                "from Account where visibility=0 and type=? and isHidden=0";
        // Like totalBalance, narrowed to one type by its nativeInt.
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(accountType.nativeInt)});
        if (cursor == null) {
            return 0f;
        }
        double totalBalance = 0d;
        if (cursor.moveToNext()) {
            totalBalance = cursor.getDouble(cursor.getColumnIndex("numBalance"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return totalBalance;
    }

}
