/*
 * Holds the invest-only settings and holdings of an Account in the AccountInvest table, one row
 * per accountId. load copies a stored row into an Account, and save writes one back with
 * replace-on-conflict. applyTrade connects them: it finds the invest account a Transaction
 * touches, adjusts its quantity, cost and cost price by trade type, and then saves. Net values are
 * stored as a JSON array of date and value objects, converted by readNetValues and writeNetValues.
 */
package bravevex.lonicera.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.DateTime;
import bravevex.lonicera.model.InvestType;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.util.DecimalUtils;

/**
 * 投资账户的设置和持仓，表 AccountInvest，在账本数据库中；普通账户没有这一行
 */
public class InvestDao {

    private static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS AccountInvest(" +
                "accountId integer primary key," +
                "investType text," +
                "holdingQuantity double," +
                "holdingProfit double," +
                "cost double," +
                "costPrice double," +
                "buyFeeRate double," +
                "sellFeeRate double," +
                "noMinFee integer," +
                "confirmDays integer," +
                "trackProfit integer," +
                "quoteCurrencyCode text," +
                "closed integer," +
                "linkedAccountId integer," +
                "netValues text)");
    }

    /**
     * 读入账户的投资设置和持仓；没有时不改动
     */
    public static void load(SQLiteDatabase db, Account account) {
        Cursor cursor;
        try {
            cursor = db.query("AccountInvest", null, "accountId=?", new String[]{String.valueOf(account.id)}, null, null, null);
        } catch (SQLiteException e) {
            // 还没有任何投资账户时表不存在
            return;
        }
        try {
            // With no row for this account, every invest field on the Account keeps the value it
            // had before the call.
            if (!cursor.moveToFirst()) {
                return;
            }
            // save stores investType with name() and load reads it back with valueOf, which throws
            // IllegalArgumentException for a stored name that matches no InvestType constant.
            account.investType = InvestType.valueOf(cursor.getString(cursor.getColumnIndex("investType")));
            account.holdingQuantity = cursor.getDouble(cursor.getColumnIndex("holdingQuantity"));
            account.holdingProfit = cursor.getDouble(cursor.getColumnIndex("holdingProfit"));
            account.cost = cursor.getDouble(cursor.getColumnIndex("cost"));
            account.costPrice = cursor.getDouble(cursor.getColumnIndex("costPrice"));
            account.buyFeeRate = cursor.getDouble(cursor.getColumnIndex("buyFeeRate"));
            account.sellFeeRate = cursor.getDouble(cursor.getColumnIndex("sellFeeRate"));
            account.noMinFee = cursor.getInt(cursor.getColumnIndex("noMinFee")) == 1;
            account.confirmDays = cursor.getInt(cursor.getColumnIndex("confirmDays"));
            account.trackProfit = cursor.getInt(cursor.getColumnIndex("trackProfit")) == 1;
            account.quoteCurrencyCode = cursor.getString(cursor.getColumnIndex("quoteCurrencyCode"));
            account.closed = cursor.getInt(cursor.getColumnIndex("closed")) == 1;
            account.linkedAccountId = cursor.getLong(cursor.getColumnIndex("linkedAccountId"));
            account.netValues = readNetValues(cursor.getString(cursor.getColumnIndex("netValues")));
        } finally {
            cursor.close();
        }
    }

    /**
     * 保存投资账户的设置和持仓；普通账户不保存
     */
    public static void save(SQLiteDatabase db, Account account) {
        // Returns before createTable, so a database with only ordinary accounts never gains the
        // table.
        if (account.investType == null || account.investType == InvestType.NONE) {
            return;
        }
        createTable(db);
        ContentValues values = new ContentValues();
        values.put("accountId", account.id);
        values.put("investType", account.investType.name());
        values.put("holdingQuantity", account.holdingQuantity);
        values.put("holdingProfit", account.holdingProfit);
        values.put("cost", account.cost);
        values.put("costPrice", account.costPrice);
        values.put("buyFeeRate", account.buyFeeRate);
        values.put("sellFeeRate", account.sellFeeRate);
        values.put("noMinFee", account.noMinFee ? 1 : 0);
        values.put("confirmDays", account.confirmDays);
        values.put("trackProfit", account.trackProfit ? 1 : 0);
        values.put("quoteCurrencyCode", account.quoteCurrencyCode);
        values.put("closed", account.closed ? 1 : 0);
        values.put("linkedAccountId", account.linkedAccountId);
        values.put("netValues", writeNetValues(account.netValues));
        // Because accountId is the primary key, CONFLICT_REPLACE overwrites the account's existing
        // row, so save handles both the first write and later updates.
        db.insertWithOnConflict("AccountInvest", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * 一笔投资交易改变其投资账户的持仓：买入增加数量和成本，卖出按平均成本价减少，送股只增加数量
     */
    public static void applyTrade(SQLiteDatabase db, Transaction transaction) {
        if (transaction.tradeType == null) {
            return;
        }
        // The first of inAccountId, outAccountId and accountId that names an invest account is the
        // one updated; the others are not touched.
        Account account = findInvestAccount(db, transaction.inAccountId);
        if (account == null) {
            account = findInvestAccount(db, transaction.outAccountId);
        }
        if (account == null) {
            account = findInvestAccount(db, transaction.accountId);
        }
        if (account == null) {
            return;
        }
        double quantity = transaction.getQuantity();
        switch (transaction.tradeType) {
            case STOCK_BUY:
            case FUND_SUB:
            case FIN_IN:
            case DIV_REINVEST:
                // Holding 100 at cost 1000, a buy of 50 for 600 gives quantity 150 and cost 1600,
                // so costPrice becomes about 10.67.
                account.holdingQuantity += quantity;
                account.cost += transaction.amount;
                break;
            case STOCK_SELL:
            case FUND_REDEEM:
                // Cost falls by costPrice times the quantity sold, passed through roundScale with
                // scale 2, not by the sale amount. Holding 100 at cost 1000 (costPrice 10),
                // selling 30 leaves cost 700 and quantity 70, so costPrice stays 10.
                account.cost -= DecimalUtils.roundScale(account.costPrice * quantity, 2);
                account.holdingQuantity -= quantity;
                break;
            case FIN_OUT:
                // Only cost drops; the quantity held does not change.
                account.cost -= transaction.amount;
                break;
            case DIV_SHARES:
                // The share count comes from transaction.amount and cost stays the same, so the
                // recomputed cost price falls.
                account.holdingQuantity += transaction.amount;
                break;
            default:
                // Any other trade type leaves the account unchanged and unsaved.
                return;
        }
        // Recomputed after every handled trade; when the quantity is zero or below, costPrice
        // becomes 0 and no division happens.
        account.costPrice = account.holdingQuantity > 0 ? account.cost / account.holdingQuantity : 0;
        save(db, account);
    }

    private static Account findInvestAccount(SQLiteDatabase db, long accountId) {
        // An id of zero or below means no account, so no lookup runs.
        if (accountId <= 0) {
            return null;
        }
        Account account = AccountDao.findById(db, accountId);
        // An account counts only when its investType is not NONE.
        return account != null && account.investType != InvestType.NONE ? account : null;
    }

    private static ArrayList<DateTime> readNetValues(String text) {
        ArrayList<DateTime> list = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // Each entry must be an object with a long "date" and a double "value".
                DateTime date = new DateTime(item.getLong("date"), false);
                date.value = item.getDouble("value");
                list.add(date);
            }
        } catch (JSONException e) {
            // 损坏的净值记录按没有净值处理
        }
        // If parsing stops at a bad entry, the entries read before it stay in the returned list.
        return list;
    }

    private static String writeNetValues(ArrayList<DateTime> netValues) {
        JSONArray array = new JSONArray();
        if (netValues != null) {
            try {
                for (DateTime date : netValues) {
                    // Dates are written with getDateMillis. JSONObject.put rejects NaN or infinite
                    // values with JSONException, which is rethrown as IllegalStateException.
                    array.put(new JSONObject().put("date", date.getDateMillis()).put("value", date.value));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        // A null list is written as an empty array, which readNetValues later reads as an empty
        // list.
        return array.toString();
    }
}
