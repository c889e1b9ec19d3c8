package bravevex.lonicera.activity.repayment;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.BlenderDao;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.data.dao.MerchantDao;
import bravevex.lonicera.data.dao.ProjectDao;
import bravevex.lonicera.data.dao.RepaymentDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.bean.AccountType;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.ExchangeRates;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;

/**
 * Transfer record draft loading tool class.
 * Responsible for concrete loading steps of loading/resetting Transfer draft records (transferring between accounts).
 */
public class TransferDraftLoader {
    /**
     * Application context
     */
    private LoniceraApplication app;
    /**
     * Current account book
     */
    private AccountBook accountBook;
    /**
     * Database read/write object
     */
    private SQLiteDatabase db;
    /**
     * Exchange rate group
     */
    private ExchangeRates rates;
    /**
     * Transfer record draft
     */
    private Transaction draft;

    /**
     * Constructor
     *
     * @param app       Application context
     * @param accountBook Current account book
     * @param db        Database read/write object
     * @param rates     Exchange rate group
     * @param draft     Transfer record draft
     */
    public TransferDraftLoader(LoniceraApplication app, AccountBook accountBook, SQLiteDatabase db, ExchangeRates rates, Transaction draft) {
        this.app = app;
        this.accountBook = accountBook;
        this.db = db;
        this.rates = rates;
        this.draft = draft;
    }

    /**
     * Determines if the account is the transfer source.
     *
     * @param account Account
     * @return true means the account is the transfer source; false means not
     */
    private boolean isFromTransferSide(Account account) {
        // A null or hidden account never counts as fitting, so the caller looks it up again or
        // picks a replacement.
        if (account == null || account.visibility != Visibility.VISIBLE) {
            return false;
        }

        // Source side: borrowing and receipt-type transfers start at a PAYABLE or RECEIVABLE
        // account. Lending, repayment and reimbursement lending start at an account that is
        // neither.
        switch (draft.subtype) {
            case TRANSFER_BORROWING:
                if (account.accountType == AccountType.PAYABLE) {
                    return true;
                } else {
                    return false;
                }

            case TRANSFER_LENDING:
                if (account.accountType != AccountType.PAYABLE
                        && account.accountType != AccountType.RECEIVABLE) {
                    return true;
                } else {
                    return false;
                }

            case TRANSFER_REPAYMENT:
                if (account.accountType != AccountType.PAYABLE
                        && account.accountType != AccountType.RECEIVABLE) {
                    return true;
                } else {
                    return false;
                }

            case TRANSFER_RECEIPT:
                if (account.accountType == AccountType.RECEIVABLE) {
                    return true;
                } else {
                    return false;
                }

            case TRANSFER_REIMBURSEMENT_LENDING:
                if (account.accountType != AccountType.PAYABLE
                        && account.accountType != AccountType.RECEIVABLE) {
                    return true;
                } else {
                    return false;
                }

            case TRANSFER_REIMBURSEMENT_RECEIPT:
                if (account.accountType == AccountType.RECEIVABLE) {
                    return true;
                } else {
                    return false;
                }

            default:
                // Only reached for a non-transfer subtype. loadAll prevents this through
                // ensureSubtype, but calling loadFromAccount or loadToAccount directly does not.
                throw new IllegalArgumentException("subtype must be transfer!");
        }
    }

    /**
     * Determines if the account is the transfer destination.
     *
     * @param account Account
     * @return true means the account is the transfer destination; false means not
     */
    private boolean isToTransferSide(Account account) {
        if (account == null || account.visibility != Visibility.VISIBLE) {
            return false;
        }

        // Destination side mirrors the source side: each subtype's debt account on one end, an
        // account that is neither PAYABLE nor RECEIVABLE on the other.
        switch (draft.subtype) {
            case TRANSFER_BORROWING:
                if (account.accountType != AccountType.PAYABLE
                        && account.accountType != AccountType.RECEIVABLE) {
                    return true;
                } else {
                    return false;
                }

            case TRANSFER_LENDING:
                if (account.accountType == AccountType.RECEIVABLE) {
                    return true;
                } else {
                    return false;
                }

            case TRANSFER_REPAYMENT:
                if (account.accountType == AccountType.PAYABLE) {
                    return true;
                } else {
                    return false;
                }

            case TRANSFER_RECEIPT:
                if (account.accountType != AccountType.PAYABLE
                        && account.accountType != AccountType.RECEIVABLE) {
                    return true;
                } else {
                    return false;
                }

            case TRANSFER_REIMBURSEMENT_LENDING:
                if (account.accountType == AccountType.RECEIVABLE) {
                    return true;
                } else {
                    return false;
                }

            case TRANSFER_REIMBURSEMENT_RECEIPT:
                if (account.accountType != AccountType.PAYABLE
                        && account.accountType != AccountType.RECEIVABLE) {
                    return true;
                } else {
                    return false;
                }

            default:
                throw new IllegalArgumentException("subtype must be transfer!");
        }
    }

    /**
     * Loads all needed fields for transfers.
     */
    public void loadAll() {
        // Order matters. The type and subtype are fixed first because the category and account
        // checks compare against them, and the side checks throw on a non-transfer subtype.
        // formatDisplayValues runs after both account loads so it sees their final currency codes.
        setTransferType();
        ensureSubtype();
        normalizeAmount();
        loadRecord();
        loadProjectName();
        loadTagName();
        doNothing();
        resetTransfer();
        loadDefaultFromAccount();
        loadDefaultToAccount();
        formatDisplayValues();
        loadOwner();
        loadCurrency();
    }

    /**
     * Loads the transfer source account.
     *
     * @param useDefault Whether to fall back to the default account
     */
    public void loadFromAccount(boolean useDefault) {
        // The cached object is reloaded by id only when it does not fit the source side. An object
        // that fits is kept as is.
        if (!isFromTransferSide(draft.outAccount)
                && draft.outAccountId > 0) {
            draft.outAccount = AccountDao.findById(db, draft.outAccountId);
        }
        if (!isFromTransferSide(draft.outAccount)) {
            // Only receipt subtypes get a remembered or named default. Other subtypes use the most
            // recent non-debt account when useDefault is set, and otherwise keep whatever was
            // loaded.
            if (draft.subtype.isReceipt()) {
                //Look up an existing record with the same subtype
                Transaction lastByTotype = TransactionDao.getFirstBySubtype(db, draft.subtype);
                Account account = null;
                if (lastByTotype != null && lastByTotype.outAccountId > 0) {
                    account = AccountDao.findById(db, lastByTotype.outAccountId);
                }
                if (account != null) {
                    //If that record has a source account, use it (making it visible again if hidden)
                    if (account.visibility == Visibility.INVISIBLE) {
                        account.visibility = Visibility.VISIBLE;
                        // modifyTime is stored as whole seconds since the epoch in an int.
                        account.modifyTime = (int) (System.currentTimeMillis() / 1000);
                        AccountDao.update(db, account);
                    }
                    draft.outAccount = account;
                } else {
                    //Otherwise use the account that belongs to the subtype
                    if (draft.subtype == TransactionSubtype.TRANSFER_BORROWING) {
                        //Borrowing, defaults to borrowing account
                        draft.outAccount = AccountDao.findOrCreateByName(db, AccountType.PAYABLE, app.getString(R.string.app_transfer_borrowing), accountBook.currencyCode);
                    } else if (draft.subtype == TransactionSubtype.TRANSFER_RECEIPT) {
                        //Collection, defaults to lending account
                        draft.outAccount = AccountDao.findOrCreateByName(db, AccountType.RECEIVABLE, app.getString(R.string.app_transfer_lending), accountBook.currencyCode);
                    } else if (draft.subtype == TransactionSubtype.TRANSFER_REIMBURSEMENT_RECEIPT) {
                        //Reimbursement collection, defaults to reimbursement account
                        draft.outAccount = AccountDao.findOrCreateByName(db, AccountType.RECEIVABLE, app.getString(R.string.app_transfer_reimbursement), accountBook.currencyCode);
                    }
                }
            } else if (useDefault) {
                //Otherwise fall back to the default account
                draft.outAccount = AccountDao.findMostRecentNonDebt(db);
            }
        }

        // -1 marks "no account". The currency, rate and base amount are cleared with it so no
        // stale values from an earlier account remain.
        if (draft.outAccount == null) {
            draft.outAccountId = -1;
            draft.outCurrencyCode = null;
            draft.outRate = 0;
            draft.outAccountName = null;
            draft.outAmountBase = 0;
        } else {
            draft.outAccountId = draft.outAccount.id;
            draft.outAccountName = draft.outAccount.name;
            //The record time must be later than the account's version
            if (draft.datePosted < draft.outAccount.version) {
                // An earlier posting time is moved just past the account's version, e.g. version
                // 1000 and datePosted 900 gives 1001. A datePosted equal to the version is left
                // unchanged.
                draft.datePosted = draft.outAccount.version + 1;
            }

            // remark is used as the account's currency code and must not be null here. The rate is
            // recomputed only when that code changes; formatDisplayValues refreshes it later
            // anyway.
            if (!draft.outAccount.remark.equals(draft.outCurrencyCode)) {
                draft.outCurrencyCode = draft.outAccount.remark;
                draft.outRate = rates.convert(draft.currencyCode, draft.outCurrencyCode);
            }
        }
    }

    /**
     * Determines if Category is a matching category.
     *
     * @param category Category
     * @return true means it is a matching category; false means not
     */
    public boolean isMatchingRecord(Category category) {
        if (category == null
                || category.type != draft.type
                || category.visibility != Visibility.VISIBLE) {
            return false;
        }

        // A category with selected set never matches, even if its name fits.
        if (category.selected) {
            return false;
        }

        if (category.name.equals(draft.subtype.getName(app))) {
            //Named after the subtype
            return true;
        }
        if (draft.subtype == TransactionSubtype.TRANSFER_REIMBURSEMENT_LENDING) {
            //Reimbursement lending also matches a category whose parent is named after the subtype
            if (category.lastUsed <= 0) {
                return false;
            }

            // lastUsed is read as the id of another category. That category must be visible, of
            // the draft's type, not selected, and named after the subtype.
            Category c = CategoryDao.findById(db, category.lastUsed);
            if (c == null || c.type != draft.type || c.visibility != Visibility.VISIBLE) {
                return false;
            }
            if (c.selected) {
                return false;
            }
            if (!c.name.equals(draft.subtype.getName(app))) {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Sets the record type to Transfer.
     */
    public void setTransferType() {
        draft.type = TransactionType.TRANSFER;
    }

    /**
     * Loads the transfer destination account.
     *
     * @param useDefault Whether to fall back to the default account
     */
    public void loadToAccount(boolean useDefault) {
        if (!isToTransferSide(draft.inAccount)
                && draft.inAccountId > 0) {
            draft.inAccount = AccountDao.findById(db, draft.inAccountId);
        }
        if (!isToTransferSide(draft.inAccount)) {
            // Only payment subtypes get a remembered or named default destination. Others fall
            // back to the most recent non-debt account when useDefault is set.
            if (draft.subtype.isPayment()) {
                //Look up an existing record with the same subtype
                Transaction lastByTotype = TransactionDao.getFirstBySubtype(db, draft.subtype);
                Account account = null;
                if (lastByTotype != null && lastByTotype.inAccountId > 0) {
                    account = AccountDao.findById(db, lastByTotype.inAccountId);
                }
                if (account != null) {
                    //If that record has a destination account, use it (making it visible again if hidden)
                    if (account.visibility == Visibility.INVISIBLE) {
                        account.visibility = Visibility.VISIBLE;
                        account.modifyTime = (int) (System.currentTimeMillis() / 1000);
                        AccountDao.update(db, account);
                    }
                    draft.inAccount = account;
                } else {
                    //Otherwise use the account that belongs to the subtype
                    if (draft.subtype == TransactionSubtype.TRANSFER_LENDING) {
                        //Lending, defaults to lending account
                        draft.inAccount = AccountDao.findOrCreateByName(db, AccountType.RECEIVABLE, app.getString(R.string.app_transfer_lending), accountBook.currencyCode);
                    } else if (draft.subtype == TransactionSubtype.TRANSFER_REPAYMENT) {
                        //Repayment, defaults to borrowing account
                        draft.inAccount = AccountDao.findOrCreateByName(db, AccountType.PAYABLE, app.getString(R.string.app_transfer_borrowing), accountBook.currencyCode);
                    } else if (draft.subtype == TransactionSubtype.TRANSFER_REIMBURSEMENT_LENDING) {
                        //Reimbursement lending, defaults to reimbursement account
                        draft.inAccount = AccountDao.findOrCreateByName(db, AccountType.RECEIVABLE, app.getString(R.string.app_transfer_reimbursement), accountBook.currencyCode);
                    }
                }
            } else if (useDefault) {
                //Otherwise fall back to the default account
                draft.inAccount = AccountDao.findMostRecentNonDebt(db);
            }
        }

        // -1 marks "no account". The currency, rate and base amount are cleared with it.
        if (draft.inAccount == null) {
            draft.inAccountId = -1;
            draft.inCurrencyCode = null;
            draft.inRate = 0;
            draft.inAccountName = null;
            draft.inAmountBase = 0;
        } else {
            draft.inAccountId = draft.inAccount.id;
            draft.inAccountName = draft.inAccount.name;
            //The record time must be later than the account's version
            if (draft.datePosted < draft.inAccount.version) {
                draft.datePosted = draft.inAccount.version + 1;
            }

            // remark is used as the currency code and must not be null here. The rate is
            // recomputed only when the code changes.
            if (!draft.inAccount.remark.equals(draft.inCurrencyCode)) {
                draft.inCurrencyCode = draft.inAccount.remark;
                draft.inRate = rates.convert(draft.currencyCode, draft.inCurrencyCode);
            }
        }
    }

    /**
     * Ensures the record subtype is correct.
     */
    public void ensureSubtype() {
        if (draft.subtype == null) {
            //Should not be null, default to borrowing subtype
            draft.subtype = TransactionSubtype.TRANSFER_BORROWING;
        }
        // Both null and non-transfer subtypes become TRANSFER_BORROWING, so every later step can
        // rely on a transfer subtype.
        if (!draft.subtype.isTransfer()) {
            //Must be a transfer subtype; this is a transfer record
            draft.subtype = TransactionSubtype.TRANSFER_BORROWING;
        }
    }

    /**
     * Normalizes the transfer record amount, ensuring it is non-negative.
     */
    public void normalizeAmount() {
        // The direction of the money comes from the source and destination accounts, so the amount
        // is kept non-negative.
        draft.amount = Math.abs(draft.amount);
    }

    /**
     * Loads the category.
     */
    public void loadRecord() {
        if (!isMatchingRecord(draft.label)
                && draft.categoryId > 0) {
            draft.label = CategoryDao.findById(db, draft.categoryId);
        }

        if (!isMatchingRecord(draft.label)) {
            // subtypeCategory is dereferenced for reimbursement lending, so getDefaultCategory
            // must return a category for that subtype.
            Category subtypeCategory = draft.subtype.getDefaultCategory(app, db);//Get the subtype's category
            if (draft.subtype == TransactionSubtype.TRANSFER_REIMBURSEMENT_LENDING) {
                //Reimbursement lending prefers a child of the subtype's category
                Category secondaryCategory = CategoryDao.findFirstByParent(db, subtypeCategory.id);
                if (secondaryCategory != null)
                    draft.label = secondaryCategory;
                else
                    draft.label = subtypeCategory;
            } else {
                //Default to the subtype's category
                draft.label = subtypeCategory;
            }
        }

        if (draft.label == null) {
            draft.categoryId = -1;
            draft.categoryName = null;
            draft.modifiedTime = -1;

            draft.parentCategoryName = null;
        } else {
            draft.categoryId = draft.label.id;
            draft.categoryName = draft.label.name;
            // modifiedTime takes the category's lastUsed, and -1 when there is no category.
            draft.modifiedTime = draft.label.lastUsed;

            draft.parentCategoryName = draft.label.groupName;
        }
    }

    /**
     * Loads the project.
     */
    public void loadProjectName() {
        // Unlike the accounts and the category, a non-null project is trusted without checking. It
        // is loaded by id only when missing.
        if (draft.project == null
                && draft.projectId > 0) {
            draft.project = ProjectDao.findById(db, draft.projectId);
        }
        if (draft.project == null) {
            draft.projectId = -1;
            draft.projectName = null;
        } else {
            draft.projectId = draft.project.projectId;
            draft.projectName = draft.project.name;
        }
    }

    /**
     * Loads the merchant.
     */
    public void loadTagName() {
        // A non-null merchant is kept as is; it is looked up by groupId only when missing.
        if (draft.merchant == null
                && draft.groupId > 0) {
            draft.merchant = MerchantDao.findById(db, draft.groupId);
        }
        if (draft.merchant == null) {
            draft.groupId = -1;
            draft.merchantName = null;
        } else {
            draft.groupId = draft.merchant.merchantId;
            draft.merchantName = draft.merchant.name;
        }
    }

    /**
     * No-op for transfers.
     */
    public void doNothing() {

    }

    /**
     * Clears the record's single-account fields.
     */
    public void resetTransfer() {
        // A transfer uses only the out and in account fields. The single-account fields are
        // cleared so values left from another record type are not kept.
        draft.account = null;
        draft.accountId = -1;
        draft.accountCurrencyCode = null;
        draft.accountRate = 0;
        draft.summary = null;
        draft.outAmountBase = 0;
    }

    /**
     * Loads the transfer source account, falling back to the default account.
     */
    public void loadDefaultFromAccount() {
        loadFromAccount(true);
    }

    /**
     * Loads the transfer destination account, falling back to the default account.
     */
    public void loadDefaultToAccount() {
        loadToAccount(true);
    }

    /**
     * Refreshes the base currency and the exchange rates of both accounts.
     */
    public void formatDisplayValues() {
        draft.baseCurrencyCode = accountBook.currencyCode;//Base currency of the book
        // Rates are recomputed against the draft's current currency on every call. The account
        // loaders only do this when an account's currency code changes.
        draft.baseRate = rates.convert(draft.currencyCode, draft.baseCurrencyCode);
        // With no source account the code is null, the lookup is skipped, and the rate stays 0 as
        // set by loadFromAccount.
        if (!TextUtils.isEmpty(draft.outCurrencyCode))
            draft.outRate = rates.convert(draft.currencyCode, draft.outCurrencyCode);
        if (!TextUtils.isEmpty(draft.inCurrencyCode))
            draft.inRate = rates.convert(draft.currencyCode, draft.inCurrencyCode);
    }

    /**
     * Loads the budget.
     */
    public void loadOwner() {
        // For reimbursement subtypes the budget is always cleared, even if an id was set.
        if (draft.subtype.isReimbursement()) {
            //Reimbursement subtypes clear the budget
            draft.budget = null;
            draft.installmentId = -1;
            draft.blenderName = null;
            return;
        }

        // A non-null budget is trusted; it is loaded by installmentId only when missing.
        if (draft.budget == null
                && draft.installmentId > 0) {
            draft.budget = BlenderDao.findById(db, draft.installmentId);
        }
        if (draft.budget == null) {
            draft.installmentId = -1;
            draft.blenderName = null;
        } else {
            draft.installmentId = draft.budget.id;
            draft.blenderName = draft.budget.name;
        }
    }

    /**
     * Loads the reimbursement.
     */
    public void loadCurrency() {
        // A non-null reimbursement is trusted; it is loaded by lendingId only when missing, and -1
        // marks none.
        if (draft.reimbursement == null
                && draft.lendingId > 0) {
            draft.reimbursement = RepaymentDao.findById(db, draft.lendingId);
        }
        if (draft.reimbursement == null) {
            draft.lendingId = -1;
            draft.repaymentName = null;
        } else {
            draft.lendingId = draft.reimbursement.transferId;
            draft.repaymentName = draft.reimbursement.name;
        }
    }
}
