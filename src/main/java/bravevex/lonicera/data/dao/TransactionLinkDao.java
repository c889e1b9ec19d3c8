/*
 * Records links between a transaction and the transactions derived from it in the TransactionLink
 * table. Each link holds the owner id, the derived id and a HandlingChargeType code. save and
 * createHandlingChargeTransaction first insert the derived transaction through TransactionDao and
 * then the link. The lookups go from a link row back to transactions with TransactionDao.getById,
 * and the handling-charge category is resolved or created through CategoryDao.
 */
package bravevex.lonicera.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.data.account.AccountInfo;
import bravevex.lonicera.data.account.AccountManager;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.HandlingChargeType;
import bravevex.lonicera.model.OperationRecord;
import bravevex.lonicera.model.TradeType;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util.Timeouts;

import java.util.ArrayList;
import java.util.List;

public class TransactionLinkDao {

    /**
     * The column mapping is serialId to id, ownerId to transactionId, refId to linkId and the
     * operation code to type. readLink reverses it.
     */
    private static ContentValues toValues(OperationRecord link) {
        ContentValues values = new ContentValues();
        values.put("id", link.serialId);
        values.put("transactionId", link.ownerId);
        values.put("linkId", link.refId);
        values.put("type", link.operation.code);
        values.put("createTime", link.timestamp);
        return values;
    }

    public static long nextUnusedId(SQLiteDatabase database) {
        // keep generating ids until one is not taken yet
        while (true) {
            long id = Timeouts.getDefaultTimeout();
            OperationRecord other = findById(database, id);
            if (other == null) {
                return id;
            }
        }
    }

    /**
     * Picks the expense category for a charge. Example: with an empty categoryName, the generic
     * name from app_handling_charge is used. With categoryName "Bank", the formatted
     * app_handling_charge_of name is looked up first. Only when it is absent is it created, with
     * parent -1 when discernCategory is false and under the generic category otherwise.
     */
    private static Category getOrCreateHandlingChargeCategory(Context context, SQLiteDatabase database,
                                                              String categoryName, boolean discernCategory) {
        final String name = context.getResources().getString(R.string.app_handling_charge);
        if (TextUtils.isEmpty(categoryName)) {
            return CategoryDao.getOrCreate(database, TransactionType.EXPENSE, -1, name);
        }

        String handlingChargeName = context.getResources().getString(R.string.app_handling_charge_of, categoryName);
        Category category = CategoryDao.getOrRestoreByName(database, TransactionType.EXPENSE, handlingChargeName);
        if (category != null) {
            return category;
        }
        if (!discernCategory) {
            return CategoryDao.getOrCreate(database, TransactionType.EXPENSE, -1, handlingChargeName);
        }

        Category parent = CategoryDao.getOrCreate(database, TransactionType.EXPENSE, -1, name);
        return CategoryDao.getOrCreate(database, TransactionType.EXPENSE, parent.id, handlingChargeName);
    }

    private static OperationRecord readFirstLink(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }

        OperationRecord link = readLink(cursor);
        cursor.close();
        return link;
    }

    /**
     * Only the first link of this type owned by the transaction is returned.
     */
    public static OperationRecord findByTransactionAndType(SQLiteDatabase database, long transactionId, HandlingChargeType chargeType) {
        Cursor cursor = database.query("TransactionLink", null,
                "transactionId=? and type=?", new String[]{String.valueOf(transactionId), String.valueOf(chargeType.code)},
                null, null, null);
        return readFirstLink(cursor);
    }


    public static void deleteByTransactionId(SQLiteDatabase database, long transactionId) {
        database.delete("TransactionLink", "transactionId=?", new String[]{String.valueOf(transactionId)});
    }

    public static void insert(SQLiteDatabase database, OperationRecord link) {
        database.insert("TransactionLink", null, toValues(link));
    }

    public static void createHandlingChargeTransaction(LoniceraApplication app, SQLiteDatabase database,
                                                       Transaction transaction, boolean discernCategory) {
        // Only transfers with a non-null rewardAmount get a charge. The current account book's
        // AccountInfo must also exist and have recordHandlingCharge set.
        if (transaction == null ||
                transaction.type != TransactionType.TRANSFER ||
                transaction.rewardAmount == null) {
            return;
        }

        AccountInfo account = AccountManager.getAccountInfo(app.getCurrentAccountBook().id);
        if (account == null) {
            return;
        }

        if (!account.recordHandlingCharge) {
            return;
        }

        // The charge starts as a copy of the transfer and gets a fresh id. It then becomes an
        // expense with the handling-charge subtype, and its amount is rewardAmount.
        Transaction handingChargeTransaction = transaction.copy();
        handingChargeTransaction.id = TransactionDao.newTransactionId(database);
        handingChargeTransaction.type = TransactionType.EXPENSE;
        handingChargeTransaction.subtype = TransactionSubtype.EXPENSE_HANDLING_CHARGE;
        Category category =
                getOrCreateHandlingChargeCategory(app, database, transaction.categoryName, discernCategory);
        handingChargeTransaction.categoryId = category.id;
        handingChargeTransaction.amount = transaction.rewardAmount;
        // The charge is booked on the out side of the transfer when visible is true and on the in
        // side otherwise. All transfer-side fields are then cleared so it reads as a plain
        // expense.
        if (transaction.visible) {
            handingChargeTransaction.accountId = transaction.outAccountId;
            handingChargeTransaction.accountCurrencyCode = transaction.outCurrencyCode;
            handingChargeTransaction.accountRate = transaction.outRate;
        } else {
            handingChargeTransaction.accountId = transaction.inAccountId;
            handingChargeTransaction.accountCurrencyCode = transaction.inCurrencyCode;
            handingChargeTransaction.accountRate = transaction.inRate;
        }
        handingChargeTransaction.outAccountId = -1;
        handingChargeTransaction.outCurrencyCode = null;
        handingChargeTransaction.outRate = 0;
        handingChargeTransaction.inAccountId = -1;
        handingChargeTransaction.inCurrencyCode = null;
        handingChargeTransaction.inRate = 0;
        // The charge is inserted before the link, so the link's refId points at a stored row.
        TransactionDao.insertWithItems(database, handingChargeTransaction);

        OperationRecord link = new OperationRecord(database, transaction.id,
                handingChargeTransaction.id, HandlingChargeType.HANDING_CHARGE);
        insert(database, link);
    }


    /**
     * Returns null when there is no such link. Otherwise it returns whatever
     * TransactionDao.getById gives for the link's refId.
     */
    public static Transaction findLinkedTransaction(SQLiteDatabase database, long transactionId, HandlingChargeType chargeType) {
        OperationRecord link = findByTransactionAndType(database, transactionId, chargeType);
        if (link == null) {
            return null;
        }

        return TransactionDao.getById(database, link.refId);
    }

    /**
     * Checks linkId, not transactionId. It is true when this transaction is the derived side of
     * some link, not when it owns follow-ups.
     */
    public static boolean isLinked(SQLiteDatabase database, long transactionId) {
        Cursor cursor = database.query("TransactionLink", null,
                "linkId=?", new String[]{String.valueOf(transactionId)},
                null, null, null);
        return readFirstLink(cursor) != null;
    }

    private static OperationRecord readLink(Cursor cursor) {
        OperationRecord link = new OperationRecord();
        link.serialId = cursor.getLong(cursor.getColumnIndex("id"));
        link.ownerId = cursor.getLong(cursor.getColumnIndex("transactionId"));
        link.refId = cursor.getLong(cursor.getColumnIndex("linkId"));
        // The stored type code is turned back into a HandlingChargeType through fromCode.
        link.operation = HandlingChargeType.fromCode(cursor.getInt(cursor.getColumnIndex("type")));
        link.timestamp = cursor.getLong(cursor.getColumnIndex("createTime"));
        return link;
    }

    public static OperationRecord findById(SQLiteDatabase database, long id) {
        Cursor cursor = database.query("TransactionLink", null,
                "id=?", new String[]{String.valueOf(id)}, null, null, null);
        return readFirstLink(cursor);
    }

    /**
     * 一笔交易的某种关联记录(如退款)的交易；visibleOnly 时不含已隐藏的交易
     */
    public static List<Transaction> getRelatedTransactions(SQLiteDatabase database, long transactionId,
                                                           HandlingChargeType type, boolean visibleOnly) {
        List<Transaction> result = new ArrayList<>();
        Cursor cursor = database.query("TransactionLink", null, "transactionId=? and type=?",
                new String[]{String.valueOf(transactionId), String.valueOf(type.code)}, null, null, "createTime asc");
        try {
            while (cursor.moveToNext()) {
                Transaction related = TransactionDao.getById(database, readLink(cursor).refId);
                // Links whose derived transaction does not load are skipped. With visibleOnly set,
                // those whose deleted flag is set are skipped too.
                if (related != null && (!visibleOnly || !related.deleted)) {
                    result.add(related);
                }
            }
        } finally {
            // Closes the cursor even if loading a related transaction throws.
            cursor.close();
        }
        return result;
    }

    /**
     * 为一笔交易记一笔后续的记录并与它关联：
     * 退款记同类交易、相反的金额；拆分把一部分金额移到另一个分类，原交易减少这部分；
     * 优惠记同类交易、相反的金额，原金额已含优惠时原交易加上优惠；手续费记支出；盈亏记收入
     */
    public static Transaction save(Context context, SQLiteDatabase database, HandlingChargeType type, Transaction original,
                                   double amount, boolean amountIncludeDiscount, Category category, Account account,
                                   Account inAccount, Account outAccount, long date, String note) {
        // The entry starts with the original's type, category and currency, the given amount and
        // note, and date converted from milliseconds to seconds. The switch below then adjusts it
        // for each link type.
        Transaction entry = new Transaction();
        entry.id = TransactionDao.newTransactionId(database);
        entry.type = original.type;
        entry.categoryId = original.categoryId;
        entry.currencyCode = original.currencyCode;
        entry.amount = amount;
        entry.datePosted = (int) (date / 1000);
        entry.createTime = (int) (System.currentTimeMillis() / 1000);
        entry.note = note;
        // A null account is stored as -1. The in and out accounts are set only when the original
        // is a transfer.
        entry.accountId = account == null ? -1 : account.id;
        if (original.type == TransactionType.TRANSFER) {
            entry.outAccountId = outAccount == null ? -1 : outAccount.id;
            entry.inAccountId = inAccount == null ? -1 : inAccount.id;
        }
        // sign is -1 for a negative original amount and 1 otherwise, including zero.
        double sign = original.amount < 0 ? -1 : 1;
        switch (type) {
            case HANDING_CHARGE:
                entry.type = TransactionType.EXPENSE;
                entry.categoryId = getOrCreateHandlingChargeCategory(context, database, original.categoryName, false).id;
                // Always stored as a negative expense: an amount of 5 or -5 both become -5.
                entry.amount = -Math.abs(amount);
                break;
            case PL:
                entry.type = TransactionType.INCOME;
                // An amount of 0 or more goes to the investment-profit category, and one below 0
                // to the loss category. The amount keeps its sign.
                entry.categoryId = (amount >= 0 ? TradeType.INV_PROFIT : TradeType.INV_LOSS)
                        .getCategory(context, database, TransactionType.INCOME).id;
                break;
            case SPLIT:
                if (category != null) {
                    entry.categoryId = category.id;
                }
                // The original object is changed here, before any database write. Example: an
                // original of 100 and a split of 30 give an original of 70 and an entry of 30.
                original.amount -= amount;
                break;
            case DISCOUNT:
                // Example: an original of -50 and an amount of 10 give sign -1 and an entry of 10.
                // With amountIncludeDiscount set, the original becomes -60.
                entry.amount = -sign * Math.abs(amount);
                if (amountIncludeDiscount) {
                    original.amount += sign * Math.abs(amount);
                }
                break;
            // Other types keep the original's type and category and the amount as given.
            default:
                break;
        }
        // The entry insert, the original's update and the link insert commit together or not at
        // all. The original is updated only for the cases where the switch changed its amount.
        database.beginTransaction();
        try {
            TransactionDao.insert(database, entry);
            if (type == HandlingChargeType.SPLIT || (type == HandlingChargeType.DISCOUNT && amountIncludeDiscount)) {
                TransactionDao.update(database, original);
            }
            insert(database, new OperationRecord(database, original.id, entry.id, type));
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return entry;
    }
}
