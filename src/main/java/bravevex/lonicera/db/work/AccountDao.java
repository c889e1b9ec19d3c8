/*
 * Provides static queries and writes on the Account table, with literal column names in each SQL
 * string. Each query hands its cursor to obtain for a single account or to obtainAll for a list;
 * both map rows through translate and close the cursor, while writes build ContentValues with the
 * other translate. Several reads filter on visibility and sort by accessTime, so setVisibility and
 * updateAccessTime change what the list and count methods return. Aggregates over nBaseRealBalance
 * give per-type and total asset figures.
 */
package bravevex.lonicera.db.work;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.bean.Account;
import bravevex.lonicera.bean.AccountStat;
import bravevex.lonicera.bean.AccountType;
import bravevex.lonicera.bean.Visibility;
import bravevex.lonicera.utils.LongIdGenerator;

public class AccountDao {

    /**
     * Generates ids until one has no Account row; each attempt runs a find query.
     */
    public static long nextId(SQLiteDatabase database) {
        long id = LongIdGenerator.next();
        while (true) {
            Account existed = find(database, id);
            if (existed == null) {
                return id;
            }

            id = LongIdGenerator.next();
        }
    }

    /**
     * 设置账户可见性
     *
     * @param database   数据库实例
     * @param id         账户ID
     * @param visibility 可见性
     */
    public static void setVisibility(SQLiteDatabase database, long id, Visibility visibility) {
        ContentValues cv = new ContentValues();
        // Only the visibility column changes; the other fields of the row keep their values.
        cv.put("visibility", visibility.nativeInt);
        database.update("Account", cv,
                "id=?",
                new String[]{String.valueOf(id)});
    }

    /**
     * 获得缺省账户：可见的现金账户
     *
     * @param database 数据库实例
     * @return 缺省账户
     */
    public static Account getDefault(SQLiteDatabase database) {
        // Picks a visible CASH account. No order is given, so if several match, obtain keeps
        // whichever row the database returns first; null comes back when none exist.
        Cursor cursor = database.query("Account", null,
                "type=? and visibility=?",
                new String[]{
                        String.valueOf(AccountType.CASH.nativeInt),
                        String.valueOf(Visibility.VISIBLE.nativeInt)

                }, null, null, null);
        Account account = obtain(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return account;
    }

    /**
     * 添加账户
     *
     * @param database 数据库实例
     * @param account  账户
     */
    public static void add(SQLiteDatabase database, Account account) {
        // Writes every field from translate, id included, so the caller must already have set id,
        // for example from nextId.
        database.insert("Account", null, translate(account));
    }

    /**
     * 添加账户
     *
     * @param database 数据库实例
     * @param accounts 待添加账户
     */
    public static void addAll(SQLiteDatabase database, List<Account> accounts) {
        // A null list adds nothing; each account is inserted separately, in list order.
        for (int i = 0; accounts != null && i < accounts.size(); i++) {
            Account account = accounts.get(i);
            add(database, account);
        }
    }

    /**
     * 更新账户
     *
     * @param database 数据库实例
     * @param account  账户
     */
    public static void update(SQLiteDatabase database, Account account) {
        // Replaces every column of the row with the matching id using the account's current
        // fields.
        database.update("Account", translate(account),
                "id=?",
                new String[]{String.valueOf(account.id)});
    }

    /**
     * 更新账户的最后访问时间
     *
     * @param database   数据库实例
     * @param id         账户ID
     * @param accessTime 最新访问时间
     */
    public static void updateAccessTime(SQLiteDatabase database, long id, int accessTime) {
        ContentValues cv = new ContentValues();
        // Changing accessTime reorders getVisibleAccounts, getAll and getRecentUseAccounts, which
        // all sort by it descending.
        cv.put("accessTime", accessTime);
        database.update("Account", cv,
                "id=?",
                new String[]{String.valueOf(id)});
    }

    /**
     * 添加或更新
     *
     * @param database 数据库实例
     * @param account  账户
     */
    public static void addOrUpdate(SQLiteDatabase database, Account account) {
        // Existence is checked with find before choosing update or insert, so calling this again
        // with the same id does not insert a second time.
        Account localTransaction = find(database, account.id);
        if (localTransaction != null) {
            update(database, account);
        } else {
            add(database, account);
        }
    }

    /**
     * 删除账户
     *
     * @param database 数据库实例
     * @param id       账户ID
     */
    public static void delete(SQLiteDatabase database, long id) {
        // Removes rows whose id matches; a missing id deletes nothing.
        database.delete("Account",
                "id=?",
                new String[]{String.valueOf(id)});
    }

    /**
     * 删除所有账户
     *
     * @param database 数据库实例
     */
    public static void deleteAll(SQLiteDatabase database) {
        database.delete("Account", null, null);
    }

    /**
     * 查询指定账户
     *
     * @param database 数据库实例
     * @param id       账户ID
     * @return 账户
     */
    public static Account find(SQLiteDatabase database, long id) {
        // The id is bound as a string argument; obtain returns the first matching row, or null.
        Cursor cursor = database.query(
                "Account", null,
                "id=?",
                new String[]{String.valueOf(id)}, null, null, null);
        return obtain(cursor);
    }

    /**
     * 查询所有可见账户
     *
     * @param database 数据库实例
     * @return 所有可见账户
     */
    public static List<Account> getVisibleAccounts(SQLiteDatabase database) {
        // Newest accessTime comes first, so the most recently used visible account leads the list.
        Cursor cursor = database.query(
                "Account", null,
                "visibility=?",
                new String[]{String.valueOf(Visibility.VISIBLE.nativeInt)}, null, null,
                "accessTime desc");
        return obtainAll(cursor);
    }

    /**
     * 查询所有账户
     *
     * @param database 数据库实例
     * @return 所有账户
     */
    public static List<Account> getAll(SQLiteDatabase database) {
        // Includes accounts of every visibility, ordered like getVisibleAccounts.
        Cursor cursor = database.query(
                "Account", null,
                null,
                null, null, null,
                "accessTime desc");
        return obtainAll(cursor);
    }

    /**
     * 查询可见账户个数
     *
     * @param database 数据库实例
     * @return 可见账户个数
     */
    public static int getCount(SQLiteDatabase database) {
        // Counts only visible accounts, unlike getAll, which returns every account.
        String sql = "select count(*) as count from Account where visibility=?";
        Cursor cursor = database.rawQuery(sql, new String[]{
                String.valueOf(Visibility.VISIBLE.nativeInt)
        });
        if (cursor == null) {
            return 0;
        }

        int count = 0;
        if (cursor.moveToNext()) {
            // count(*) always produces one row, so the 0 default applies only when the cursor
            // yields no row at all.
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }

        if (cursor != null) {
            cursor.close();
        }

        return count;
    }

    /**
     * Closes the cursor both when there is no row and after reading the first row; any rows after
     * the first are ignored.
     */
    private static Account obtain(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }

        Account account = translate(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return account;
    }

    /**
     * Returns null only for a null cursor; otherwise a list in cursor order, possibly empty.
     */
    private static List<Account> obtainAll(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        List<Account> accounts = new ArrayList<>();
        while (cursor.moveToNext()) {
            Account account = translate(cursor);
            accounts.add(account);
        }
        if (cursor != null) {
            cursor.close();
        }

        return accounts;
    }

    /**
     * Type and visibility are decoded through their enums' valueOf, and isHidden is true only when
     * the stored integer is 1.
     */
    private static Account translate(Cursor cursor) {
        Account account = new Account();
        account.id = cursor.getLong(cursor.getColumnIndex("id"));
        account.name = cursor.getString(cursor.getColumnIndex("name"));
        account.type = AccountType.valueOf(cursor.getInt(cursor.getColumnIndex("type")));
        // The four time fields are read as int, matching the int parameter of updateAccessTime.
        account.createTime = cursor.getInt(cursor.getColumnIndex("createTime"));
        account.balanceTime = cursor.getInt(cursor.getColumnIndex("balanceTime"));
        account.updateTime = cursor.getInt(cursor.getColumnIndex("updateTime"));
        account.accessTime = cursor.getInt(cursor.getColumnIndex("accessTime"));
        account.isHidden = cursor.getInt(cursor.getColumnIndex("isHidden")) == 1;
        account.balance = cursor.getDouble(cursor.getColumnIndex("balance"));
        account.currencyCode = cursor.getString(cursor.getColumnIndex("currencyCode"));
        account.visibility = Visibility.valueOf(cursor.getInt(cursor.getColumnIndex("visibility")));
        account.nRealBalance = cursor.getDouble(cursor.getColumnIndex("nRealBalance"));
        account.nFlowin = cursor.getDouble(cursor.getColumnIndex("nFlowin"));
        account.nFlowout = cursor.getDouble(cursor.getColumnIndex("nFlowout"));
        account.nNumTransactions = cursor.getInt(cursor.getColumnIndex("nNumTransactions"));
        account.nNumForeignTransactions = cursor.getInt(cursor.getColumnIndex("nNumForeignTransactions"));
        account.nBaseRealBalance = cursor.getDouble(cursor.getColumnIndex("nBaseRealBalance"));
        return account;
    }

    /**
     * Mirror of the cursor translate: type and visibility are stored as nativeInt, so a null type
     * or visibility throws NullPointerException before anything is written.
     */
    private static ContentValues translate(Account account) {
        ContentValues cv = new ContentValues();
        cv.put("id", account.id);
        cv.put("name", account.name);
        cv.put("type", account.type.nativeInt);
        cv.put("createTime", account.createTime);
        cv.put("balanceTime", account.balanceTime);
        cv.put("updateTime", account.updateTime);
        cv.put("accessTime", account.accessTime);
        cv.put("isHidden", account.isHidden);
        cv.put("balance", account.balance);
        cv.put("currencyCode", account.currencyCode);
        cv.put("visibility", account.visibility.nativeInt);
        cv.put("nRealBalance", account.nRealBalance);
        cv.put("nFlowin", account.nFlowin);
        cv.put("nFlowout", account.nFlowout);
        cv.put("nNumTransactions", account.nNumTransactions);
        cv.put("nNumForeignTransactions", account.nNumForeignTransactions);
        cv.put("nBaseRealBalance", account.nBaseRealBalance);
        return cv;
    }

    /**
     * 获取最近使用的账户集合
     *
     * @param database 数据库实例
     * @param count    最多返回数量
     * @return 最近使用的账户集合
     */
    public static List<Account> getRecentUseAccounts(SQLiteDatabase database, int count) {
        // Both values are bound as strings, the limit included. With count 3 and five visible
        // accounts, the three with the latest accessTime come back.
        String sql = "select * from Account where visibility=? order by accessTime desc limit ?";
        Cursor cursor = database.rawQuery(sql, new String[]{
                String.valueOf(Visibility.VISIBLE.nativeInt),
                String.valueOf(count)
        });
        return obtainAll(cursor);
    }

    /**
     * 返回按账户类型分组的统计数据
     *
     * @param database 数据库实例
     * @return 返回按账户类型分组的统计数据
     */
    public static List<AccountStat> getAccountStats(SQLiteDatabase database) {
        // Sums nBaseRealBalance per account type over rows with visibility 0, giving one row per
        // type in ascending type order; a type with no such rows is absent.
        String sql = "select type,sum(nBaseRealBalance) as numBalance from Account"
                + " where visibility=0 group by type order by type asc";
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor == null) {
            return null;
        }

        List<AccountStat> accountStats = new ArrayList<>();
        while (cursor.moveToNext()) {
            // A fresh AccountStat is made for each grouped row, holding the type decoded through
            // AccountType.valueOf and the summed balance as a double.
            AccountStat accountStat = new AccountStat();
            accountStat.type = AccountType.valueOf(cursor.getInt(cursor.getColumnIndex("type")));
            accountStat.numBalance = cursor.getDouble(cursor.getColumnIndex("numBalance"));
            accountStats.add(accountStat);
        }
        if (cursor != null) {
            cursor.close();
        }
        return accountStats;
    }

    /**
     * 获取所有总的账户资产：即现在手上，银行里总的金额
     *
     * @param database 数据库实例
     * @return 总资产
     */
    public static double getTotalAccountAssets(SQLiteDatabase database) {
        // Uses the same column and filter as getAccountStats without grouping, so it equals the
        // sum of their numBalance values; accounts at 100 and -30 give 70.
        String sql = "select sum(nBaseRealBalance) as numBalance from Account where visibility=0";
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor == null) {
            return 0;
        }

        double amount = 0;
        if (cursor.moveToNext()) {
            amount = cursor.getDouble(cursor.getColumnIndex("numBalance"));
        }
        if (cursor != null) {
            cursor.close();
        }

        return amount;
    }
}
