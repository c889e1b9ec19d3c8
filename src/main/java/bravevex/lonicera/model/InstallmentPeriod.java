/*
 * Represents one scheduled period of an installment plan and turns it into ledger transactions.
 * generateTransactions first checks that the period has no linked transactions, is enabled, and
 * that its plan and visible account exist. Then, inside one database transaction, it builds each
 * part through createTransaction, inserts it with an InstallmentLink, marks the period generated,
 * and advances the plan's paidPeriods and settled flag. Period 0 stands for the purchase, so its
 * principal transfer runs in the opposite direction to the later periods.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.IOException;
import java.io.Serializable;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.data.dao.InstallmentDao;
import bravevex.lonicera.data.dao.InstallmentPeriodDao;
import bravevex.lonicera.data.dao.InstallmentTransactionDao;
import bravevex.lonicera.data.dao.TransactionDao;

/**
 * 分期还款期次信息，可以生成还款流水
 */
public class InstallmentPeriod implements Serializable, Cloneable {

    /**
     * Database id; also used as the period id in link rows and in the check for existing
     * transactions.
     */
    public long recordId;

    public long installmentId;

    /**
     * 该期次第几期，0表示首期（即购买期），1表示第一期
     */
    public int period;
    /**
     * 该期次对应的本金还款金额，不包含手续费
     */
    public double amount;

    /**
     * 该期次收取的手续费
     */
    public double chargeAmount;

    /**
     * 该期次计划还款日
     */
    public long scheduledTime;

    public long paidTime;

    /**
     * 该期次分期是否被禁用，如果被禁用，则不能记账
     */
    public boolean disabled = false;

    /**
     * 该期次是否已经生成了流水记录
     */
    public boolean generated = false;


    public long referenceId;

    /**
     * Code 1 takes the order or principal wording and code 2 the one-time or per-period
     * service-charge wording, chosen by whether this is period 0. Any other code throws.
     */
    private String chargeTitle(Context context, ChargeType chargeType) {
        String title;
        switch (chargeType.code) {
            case 1: {
                title = period == 0 ? context.getResources().getString(R.string.installment_order)
                        : context.getResources().getString(R.string.installment_principal_chargeback);
                break;
            }
            case 2: {
                title = period == 0 ? context.getResources().getString(R.string.installment_onetime_service_charge) :
                        context.getResources().getString(R.string.installment_service_charge);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown value:" + chargeType.code);
        }
        return  title;
    }

    /**
     * Principal uses a transfer category with id −1. A charge uses an expense category: it passes
     * the id of a visible, unselected top-level category named after app_handling_charge when one
     * exists, and −1 otherwise. The category with the name from chargeTitle is then fetched or
     * created.
     */
    private Category resolveCategory(Context context, SQLiteDatabase db, ChargeType type) {
        long categoryId;
        String categoryName;
        TransactionType transactionType;
        if (type == ChargeType.PRINCIPAL) {
            transactionType = TransactionType.TRANSFER;
            categoryId = -1;
        } else {
            transactionType = TransactionType.EXPENSE;
            //优先查找是否有【手续费】这个分类
            Category category = CategoryDao.findTopLevelByName(db, transactionType, context.getString(R.string.app_handling_charge));
            if (category != null && !category.selected && category.defaultVisibility == Visibility.VISIBLE) {
                categoryId = category.id;
            } else {
                categoryId = -1;
            }
        }
        categoryName = chargeTitle(context, type);
        return CategoryDao.getOrCreate(db, transactionType, categoryId, categoryName);
    }

    /**
     * Sets the rates from the transaction currency to the base currency and to each account
     * currency that is set; a currency that is not set gets rate 0. It must run after all the
     * currency codes are assigned.
     */
    private void convertAmounts(Transaction transaction, ExchangeRates exchangeRates) {
        transaction.baseRate = exchangeRates.convert(transaction.currencyCode, transaction.baseCurrencyCode);
        if (!TextUtils.isEmpty(transaction.accountCurrencyCode)) {
            transaction.accountRate = exchangeRates.convert(transaction.currencyCode, transaction.accountCurrencyCode);
        } else {
            transaction.accountRate = 0D;
        }
        if (!TextUtils.isEmpty(transaction.outCurrencyCode)) {
            transaction.outRate = exchangeRates.convert(transaction.currencyCode, transaction.outCurrencyCode);
        } else {
            transaction.outRate = 0D;
        }
        if (!TextUtils.isEmpty(transaction.inCurrencyCode)) {
            transaction.inRate = exchangeRates.convert(transaction.currencyCode, transaction.inCurrencyCode);
        } else {
            transaction.inRate = 0D;
        }
    }

    public String getTitle(Context context) {
        int period = this.period;

        Resources res= context.getResources();
        if (period == 0) {
            return res.getString(R.string.installment_order);
        } else {
            return res.getString(R.string.installment_period_which, period);
        }
    }

    /**
     * Shallow copy; the class implements Cloneable, so CloneNotSupportedException is not expected
     * here.
     */
    public InstallmentPeriod copy() {
        try {
            return (InstallmentPeriod) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    public Transaction createTransaction(Context context, SQLiteDatabase db, AccountBook accountBook, Account outAccount,
                                         Account inAccount, ExchangeRates exchangeRates, ChargeType type, long createTime) {
        // A charge with no positive amount yields null, which generateTransactions skips; the
        // principal part is always built.
        if (type == ChargeType.CHARGE && chargeAmount <= 0D) {
            return null;
        }

        Transaction transaction = new Transaction();
        transaction.id = TransactionDao.newTransactionId(db);
        // Stored in whole seconds: datePosted comes from the caller and createTime from the
        // current time.
        transaction.datePosted = (int) (createTime / 1000);
        transaction.createTime = (int) (System.currentTimeMillis() / 1000);
        transaction.baseCurrencyCode = accountBook.currencyCode;

        if (period > 0) {
            transaction.note = context.getString(R.string.installment_period_which, period);
        }
        // Currency is the out account's remark code, or the book's currency when there is no out
        // account.
        transaction.currencyCode = outAccount != null ? outAccount.remark : accountBook.currencyCode;

        Category category = resolveCategory(context, db, type);
        if (category != null) {
            transaction.categoryId = category.id;
            transaction.categoryName = category.name;
        }

        transaction.accountId = -1;
        transaction.outAccountId = -1;
        transaction.inAccountId = -1;

        if (type == ChargeType.PRINCIPAL) {
            transaction.type = TransactionType.TRANSFER;
            transaction.subtype = TransactionSubtype.TRANSFER_INSTALLMENT_PRINCIPAL;
            transaction.amount = Math.abs(amount);
            if (outAccount != null) {
                // After period 0, money moves from outAccount to inAccount; for period 0 the roles
                // swap. Example: for period 3, out is outAccount and in is inAccount; for period
                // 0, out is inAccount and in is outAccount.
                if (period > 0) {
                    transaction.outAccountId = outAccount.id;
                    transaction.outCurrencyCode = outAccount.remark;
                } else {
                    transaction.inAccountId = outAccount.id;
                    transaction.inCurrencyCode = outAccount.remark;
                }
            }
            if (inAccount != null) {
                if (period > 0) {
                    transaction.inAccountId = inAccount.id;
                    transaction.inCurrencyCode = inAccount.remark;
                } else {
                    transaction.outAccountId = inAccount.id;
                    transaction.outCurrencyCode = inAccount.remark;
                }
            }
        } else {
            transaction.type = TransactionType.EXPENSE;
            transaction.subtype = TransactionSubtype.EXPENSE_INSTALLMENT_CHARGE;
            // Charges are stored as negative amounts on outAccount alone, while principal
            // transfers use a positive amount.
            transaction.amount = -Math.abs(chargeAmount);
            if (outAccount != null) {
                transaction.accountId = outAccount.id;
                transaction.accountCurrencyCode = outAccount.remark;
            }
        }
        convertAmounts(transaction, exchangeRates);

        return transaction;
    }

    public void generateTransactions(Context ctx, SQLiteDatabase db) {
        // Returns early when links already exist for this period or it is disabled, so repeated
        // calls do not create duplicate transactions.
        if (InstallmentTransactionDao.hasTransactionsForPeriod(db, recordId) || disabled) {
            return;
        }
        Installment installment = InstallmentDao.findById(db, installmentId);
        if (installment == null) {
            return;
        }
        if (installment.ended) {
            return;
        }
        Account account = AccountDao.findById(db, installment.accountId);
        // A missing or hidden main account stops generation. A hidden charge account is instead
        // made visible and saved, outside the database transaction below.
        if (account == null || account.visibility != Visibility.VISIBLE) {
            return;
        }


        Account chargeAccount = AccountDao.findById(db, installment.chargeAccountId);
        if (chargeAccount != null && chargeAccount.visibility != Visibility.VISIBLE) {
            chargeAccount.visibility = Visibility.VISIBLE;
            AccountDao.update(db, chargeAccount);
        }

        AccountBook accountBook = LoniceraApplication.getInstance().getCurrentAccountBook();
        ExchangeRates exchangeRates;
        try {
            // Rates load before any write, so on failure the method returns with nothing inserted.
            exchangeRates = ExchangeRates.load(ctx);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        ChargeType[] types = ChargeType.values();
        // All inserts and both updates commit together or not at all.
        db.beginTransaction();
        try {
            // One pass per ChargeType value, each non-null transaction inserted before its link.
            for (ChargeType type : types) {
                Transaction transaction = createTransaction(ctx.getApplicationContext(), db, accountBook, account,
                        chargeAccount, exchangeRates, type, System.currentTimeMillis());
                if (transaction == null) {
                    continue;
                }
                InstallmentLink link = new InstallmentLink(db, installment.installmentId, recordId,
                        transaction.id, type);
                TransactionDao.insertWithItems(db, transaction);
                InstallmentTransactionDao.insert(db, link);

            }
            generated = true;
            InstallmentPeriodDao.update(db, this);

            // paidPeriods is only raised here, never lowered, and reaching periodCount marks the
            // plan settled. Example: with periodCount 12, generating period 12 sets paidPeriods to
            // 12 and settled to true.
            if (period > installment.paidPeriods) {
                installment.paidPeriods = period;
            }

            if (installment.paidPeriods >= installment.periodCount) {
                installment.settled = true;
            }
            InstallmentDao.update(db, installment);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public Object clone() {
        return copy();
    }


}
