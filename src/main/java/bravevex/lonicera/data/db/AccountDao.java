/*
 * Reads and writes rows of the Account table in a database the caller supplies. Writes turn an
 * Account into ContentValues through translate(Account). Reads pass a cursor through obtain or
 * obtainAll, which use translate(Cursor) and close the cursor. List queries sort by accessTime
 * descending, so updateAccessTime decides the order. The two translate methods must name the same
 * columns for a row to read back the same as it was written.
 */
package bravevex.lonicera.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.data.bean.Account;
import bravevex.lonicera.data.bean.AccountStat;
import bravevex.lonicera.data.bean.AccountType;
import bravevex.lonicera.data.bean.Visibility;

/**
 * 账户DAO
 */
public class AccountDao {

    /**
     * Changes only the visibility column. An id with no matching row updates nothing and reports
     * no error.
     */
    public static void setVisibility(SQLiteDatabase db, long id, Visibility visibility) {
        ContentValues cv = new ContentValues();
        cv.put("visibility", visibility.nativeInt);
        db.update("Account", cv, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * The limit is bound as a string parameter. The most recently accessed visible accounts come
     * first.
     */
    public static List<Account> getRecentUseAccounts(SQLiteDatabase db, int limit) {
        Cursor cursor = db.rawQuery("select * from Account where visibility=? order by accessTime desc limit ?",
                new String[]{String.valueOf(Visibility.VISIBLE.nativeInt), String.valueOf(limit)});

        return obtainAll(cursor);
    }

    /**
     * Sums nBaseRealBalance of visible accounts per account type; the literal visibility=0 matches
     * Visibility.VISIBLE. Returns null only when the cursor is null, and an empty list when there
     * are no accounts.
     */
    public static List<AccountStat> getAccountStats(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("select type,sum(nBaseRealBalance) as numBalance from Account where visibility=0 " +
                "group by type order by type asc", null);
        List<AccountStat> accountStats = null;
        if (cursor != null) {
            accountStats = new ArrayList<>();
            while (cursor.moveToNext()) {
                AccountStat stat = new AccountStat();
                stat.type = AccountType.valueOf(cursor.getInt(cursor.getColumnIndex("type")));
                stat.numBalance = cursor.getDouble(cursor.getColumnIndex("numBalance"));
                accountStats.add(stat);
            }

            if (cursor != null) {
                cursor.close();
            }
        }
        return accountStats;
    }

    /**
     * 获取默认账户
     */
    public static Account getDefault(SQLiteDatabase db) {
        Cursor cursor = db.query("Account", null, "type=? and visibility=?",
                new String[]{String.valueOf(AccountType.CASH.nativeInt), String.valueOf(Visibility.VISIBLE.nativeInt)},
                null, null, null);
        Account account = obtain(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return account;
    }

    /**
     * Inserts the row with the id the account already carries; no id is generated here.
     */
    public static void add(SQLiteDatabase db, Account account) {
        ContentValues contentValues = translate(account);
        db.insert("Account", null, contentValues);
    }

    /**
     * A null list inserts nothing. Accounts are inserted one at a time, in list order.
     */
    public static void addAll(SQLiteDatabase db, List<Account> accounts) {
        for (int i = 0; accounts != null && i < accounts.size(); i++) {
            add(db, accounts.get(i));
        }
    }

    /**
     * Overwrites every column that translate writes, id included, on the row matching account.id.
     */
    public static void update(SQLiteDatabase db, Account account) {
        ContentValues contentValues = translate(account);
        db.update("Account", contentValues, "id=?", new String[]{String.valueOf(account.id)});
    }

    /**
     * A newer accessTime moves the account up in getRecentUseAccounts, getVisibleAccounts and
     * getAll, since all three sort by it descending.
     */
    public static void updateAccessTime(SQLiteDatabase db, long id, int accessTime) {
        ContentValues values = new ContentValues();
        values.put("accessTime", accessTime);
        db.update("Account", values, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Looks the account up by id first, then updates it or inserts it. The check and the write are
     * two separate statements.
     */
    public static void addOrUpdate(SQLiteDatabase db, Account account) {
        Account find = find(db, account.id);
        if (find != null) {
            update(db, account);
        } else {
            add(db, account);
        }
    }

    public static void delete(SQLiteDatabase db, long accountId) {
        db.delete("Account", "id=?", new String[]{String.valueOf(accountId)});
    }

    /**
     * The null where clause removes every row in the table.
     */
    public static void deleteAll(SQLiteDatabase db) {
        db.delete("Account", null, null);
    }

    /**
     * Returns null when no row has this id; obtain closes the cursor on both paths.
     */
    public static Account find(SQLiteDatabase db, long id) {
        Cursor cursor = db.query("Account", null, "id=?",
                new String[]{String.valueOf(id)}, null, null, null);

        return obtain(cursor);
    }

    /**
     * 查询可见的账户，排除冻结的账户
     */
    public static List<Account> getVisibleAccounts(SQLiteDatabase db) {
        Cursor cursor = db.query("Account", null, "visibility=?",
                new String[]{String.valueOf(Visibility.VISIBLE.nativeInt)}, null, null, "accessTime desc");

        return obtainAll(cursor);
    }

    /**
     * Includes invisible accounts, unlike getVisibleAccounts.
     */
    public static List<Account> getAll(SQLiteDatabase db) {
        Cursor cursor = db.query("Account", null, null, null, null, null, "accessTime desc");

        return obtainAll(cursor);
    }

    /**
     * Counts every row whatever its visibility. Returns 0 when the cursor is null or has no row.
     */
    public static int getCount(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("select count(*) as count from Account", null);

        int count = 0;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                count = cursor.getInt(cursor.getColumnIndex("count"));
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Translates only the first row and ignores any others. A null cursor gives null, and the
     * cursor is closed whether or not a row was found.
     */
    private static Account obtain(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        Account account = null;
        if (cursor.moveToNext()) {
            account = translate(cursor);
        } else {
            cursor.close();
            return null;
        }

        if (cursor != null) {
            cursor.close();
        }

        return account;
    }

    /**
     * Returns null for a null cursor but an empty list when nothing matched, so callers must
     * handle both cases.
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
     * Columns are looked up by name, so a select * result works in any column order. isHidden
     * reads as true only for a stored 1. A stored visibility outside 0 and 1 throws
     * IllegalArgumentException from Visibility.valueOf.
     */
    private static Account translate(Cursor cursor) {
        Account account = new Account();
        account.id = cursor.getLong(cursor.getColumnIndex("id"));
        account.name = cursor.getString(cursor.getColumnIndex("name"));
        account.type = AccountType.valueOf(cursor.getInt(cursor.getColumnIndex("type")));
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
     * ContentValues stores the boolean isHidden as 1 or 0, which matches the == 1 check on read. A
     * null type or visibility throws NullPointerException when its code is read.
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

}
