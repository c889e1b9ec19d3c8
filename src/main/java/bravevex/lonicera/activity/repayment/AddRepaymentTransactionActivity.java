/*
 * Builds and saves one transfer transaction for the borrowing, lending, repayment, receipt and
 * reimbursement subtypes, shown as a list of attribute rows. onCreate reads the subtype and two
 * optional ids, builds a single Transaction, lets a TransferDraftLoader fill it, and then builds
 * the rows. Every row reads its value from that shared Transaction, and every dialog callback
 * writes to it and calls refreshAttributes. Amounts come back from a calculator activity under
 * request code 101. Image deletions arrive over an EventBus key that this screen both registers
 * and hands to the image preview. Saving validates the required link, may first create a borrowing
 * or lending record, and then writes the transaction, its handling charge link and its attachments
 * in one database transaction before finishing.
 */
package bravevex.lonicera.activity.repayment;

import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.android.sdk.eventbus.Event;
import bravevex.android.sdk.eventbus.EventBus;
import bravevex.android.sdk.eventbus.EventListener;
import bravevex.android.sdk.imagepicker.ImageSourceDialog;
import bravevex.android.sdk.cache.OnPermissionCallback;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.mactivity.CloudListSync;
import bravevex.lonicera.activity.tag.TagSelectDialog;
import bravevex.lonicera.activity.transactions.MerchantPickerDialog;
import bravevex.lonicera.activity.transactions.ProjectSelectDialog;
import bravevex.lonicera.activity.transactions.add.AttrClickListener;
import bravevex.lonicera.activity.transactions.add.AttrItem;
import bravevex.lonicera.activity.transactions.add.AttrListView;
import bravevex.lonicera.activity.transactions.add.AttrView;
import bravevex.lonicera.activity.transactions.add.CheckableHandleView;
import bravevex.lonicera.activity.transactions.add.ImageAttrView;
import bravevex.lonicera.activity.transactions.add.ImageItem;
import bravevex.lonicera.activity.transactions.add.ValueClearer;
import bravevex.lonicera.analytics.Analytics;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.data.dao.AttachmentDao;
import bravevex.lonicera.data.dao.RepaymentDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.data.dao.TransactionLinkDao;
import bravevex.lonicera.files.AttachDirs;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Blender;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.ExchangeRates;
import bravevex.lonicera.model.Merchant;
import bravevex.lonicera.model.Project;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.Transfer;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util.DecimalUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.AmountDialog;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.EditRateDialog;
import bravevex.lonicera.widget.SingleDateDialog;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.widget.TimePickerDialog;

import net.simonvt.timepicker.TimePicker;

/**
 * 往来交易添加页面
 *
 */
public class AddRepaymentTransactionActivity extends TitleActivity {
    //交易
    protected Transaction transaction;

    //属性列表
    private AttrListView attrListView;

    /**
     * Read from getCurrentAccountBook in readArguments. initTransaction takes the default currency
     * code from it, so it must be set before the transaction is built.
     */
    private AccountBook accountBook;
    /**
     * Set once from saved state or from the intent. readArguments rejects a null or non-transfer
     * value, so later code switches on it without a null check.
     */
    private TransactionSubtype subtype;
    /**
     * Preset partner id from the caller, -1 when absent. When positive it becomes
     * transaction.installmentId and keeps the partner row out of the list. For borrowing and
     * lending it also switches the title to the append variant.
     */
    private long blenderId = -1;
    /**
     * Preset repayment record id, -1 when absent. It seeds transaction.lendingId, and when
     * positive for a reimbursement subtype the debt row is not offered.
     */
    private long repaymentId = -1;
    //交易数据加载器
    private TransferDraftLoader transactionHelper;
    /**
     * Loaded from the application context in readArguments. If loading throws IOException, the
     * stack trace is printed and this stays null when it is passed to the loader.
     */
    private ExchangeRates attachmentStore;

    /**
     * Created in onCreate before readArguments, because onActivityResult and
     * onRequestPermissionsResult forward to it. Chosen images are appended to
     * transaction.imagePaths.
     */
    private ImageSourceDialog imagePicker;
    /**
     * Non-null once registered. The null check in registerImageDeleteListener keeps a second call
     * from registering another listener, and unregisterImageDeleteListener uses this field to
     * remove the listener.
     */
    private EventListener imageDeleteListener;


    /**
     * The dialog fields hold the instance currently in use. Most show methods dismiss the previous
     * dialog and build a new one; the tag dialog is built once and reused. This account picker is
     * written with its full package because the unqualified AccountSelectDialog of this package is
     * a different class.
     */
    protected bravevex.lonicera.activity.account.AccountSelectDialog accountSelectDialog;
    private ItemSearchDialog partnerDialog;
    protected EditRateDialog rateDialog;
    protected CategorySelectDialog categoryDialog;
    /**
     * This same-package AccountSelectDialog lists Transfer records of getRepaymentType() instead
     * of accounts; the chosen record lands in transaction.reimbursement.
     */
    private AccountSelectDialog debtDialog;
    protected SingleDateDialog transactionDateDialog;
    protected SingleDateDialog repaymentDateDialog;
    protected TimePickerDialog timePickerDialog;
    protected ProjectSelectDialog projectDialog;
    protected MerchantPickerDialog merchantDialog;
    protected TagSelectDialog tagDialog;
    protected AmountDialog amountDialog;

    /**
     * Restores the subtype and both ids, preferring savedInstanceState over the intent so a
     * recreated screen keeps what it was opened with. Missing values fall back to NONE and -1. It
     * then builds the transaction and the loader.
     */
    private void readArguments(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            subtype = TransactionSubtype.fromCode(
                    savedInstanceState.getInt("subtype", TransactionSubtype.NONE.code));
            blenderId = savedInstanceState.getLong("blenderId", -1);
            repaymentId = savedInstanceState.getLong("repaymentId", -1);
        } else {
            subtype = TransactionSubtype.fromCode(
                    getIntent().getIntExtra("subtype", TransactionSubtype.NONE.code));
            blenderId = getIntent().getLongExtra("blenderId", -1);
            repaymentId = getIntent().getLongExtra("repaymentId", -1);
        }

        // A null result from fromCode and a non-transfer subtype both abort creation with an
        // exception, because every later branch assumes a transfer subtype.
        if (subtype == null || !subtype.isTransfer()) {
            throw new IllegalArgumentException("subtype must be transfer!");
        }

        // Order matters here. initTransaction needs accountBook for the currency and subtype for
        // the reimbursement lookup, and the loader needs the finished transaction.
        accountBook = getCurrentAccountBook();
        try {
            attachmentStore = ExchangeRates.load(getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }

        initTransaction();
        transactionHelper = new TransferDraftLoader((LoniceraApplication) getApplication(), accountBook, getBackupDatabase(), attachmentStore, transaction);
        // loadAll runs before any row exists. The final refreshAttributes in onCreate then reads
        // whatever it placed on the transaction.
        transactionHelper.loadAll();
    }

    /**
     * Shows a rate editor converting baseAmount from one currency code to another. The preview
     * amount comes from DecimalUtils.multiplyAbs of the amount and the starting rate, and the
     * caller's listener decides what to do with the chosen rate.
     */
    private void showRateDialog(String title, double baseAmount, double rate, String fromCurrencyCode, String toCurrencyCode, EditRateDialog.OnResultListener onResultListener) {
        if (rateDialog != null) {
            rateDialog.dismiss();
        }
        rateDialog = new EditRateDialog(this, baseAmount, fromCurrencyCode, toCurrencyCode);
        rateDialog.setTitle(title);
        rateDialog.setAmount(DecimalUtils.multiplyAbs(baseAmount, rate));
        rateDialog.setRate(rate);
        rateDialog.setOnResultListener(onResultListener);
        rateDialog.show();
    }

    /**
     * Fills transaction.note only when the note is empty and repaymentName is non-empty. It picks
     * one of four string templates by subtype, with the name inserted. Any other subtype, or a
     * note the user typed, is left unchanged. saveTransaction calls it just before the insert, so
     * the stored row carries the text.
     */
    private void fillDefaultNote(Transaction transaction) {
        if (transaction == null) {
            return;
        }
        String noteText = transaction.note;
        if (!TextUtils.isEmpty(noteText)) {
            return;
        }
        String partnerName = transaction.repaymentName;
        if (TextUtils.isEmpty(partnerName)) {
            return;
        }

        switch (transaction.subtype) {
            case TRANSFER_REPAYMENT:
                noteText = getString(R.string.repayment_i_return, partnerName);
                break;
            case TRANSFER_RECEIPT:
                noteText = getString(R.string.repayment_return_me, partnerName);
                break;
            case TRANSFER_LENDING:
                noteText = getString(R.string.repayment_i_lent, partnerName);
                break;
            case TRANSFER_BORROWING:
                noteText = getString(R.string.repayment_lent_me, partnerName);
                break;
            default:
                return;
        }
        transaction.note = noteText;
    }

    /**
     * Rebuilds the merchant picker and preselects the current merchant id, or -1 when none is set.
     * loadTagName runs after every selection, before the rows refresh.
     */
    private void showMerchantDialog() {
        if (merchantDialog != null) {
            merchantDialog.dismiss();
        }
        merchantDialog = new MerchantPickerDialog(this, getBackupDatabase());
        merchantDialog.setOnMerchantSelectedListener(new MerchantPickerDialog.MerchantSelectListener() {
            @Override
            public void onMerchantSelected(Merchant merchant) {
                // An id of zero or less is the no-merchant choice, so merchant and groupId are
                // both reset instead of storing that item.
                if (merchant.merchantId <= 0) {
                    transaction.merchant = null;
                    transaction.groupId = -1;
                } else {
                    transaction.merchant = merchant;
                }
                transactionHelper.loadTagName();
                refreshAttributes();
            }
        });
        if (transaction.merchant != null) {
            merchantDialog.selectMerchant(transaction.merchant.merchantId);
        } else {
            merchantDialog.selectMerchant(-1);
        }
        merchantDialog.show();
    }

    /**
     * Unlike the other pickers, this dialog is created once and reused. Its done button closes it
     * and copies the dialog's selection into transaction.tags. The current tags are pushed back in
     * only when the list is non-empty.
     */
    private void showTagDialog() {
        if (tagDialog == null) {
            tagDialog = new TagSelectDialog(this, getBackupDatabase());
            tagDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tagDialog.dismiss();
                    transaction.tags = tagDialog.getSelectedTags();
                    refreshAttributes();
                }
            });
        }
        if (transaction.tags != null && !transaction.tags.isEmpty()) {
            tagDialog.setSelectedTags(transaction.tags);
        }
        tagDialog.show();
    }

    private void showHandlingChargeDialog() {
        if (amountDialog != null) {
            amountDialog.dismiss();
        }
        amountDialog = new AmountDialog(this);
        amountDialog.setTitle(R.string.app_handling_charge);
        amountDialog.setEmptyMessage(R.string.trans_charge_input_null_hint);
        // An existing non-zero charge is shown as its absolute value rounded to 6 decimals, so a
        // stored -2.5 opens as 2.5.
        if (transaction.rewardAmount != null && transaction.rewardAmount != 0) {
            amountDialog.setAmount(DecimalUtils.roundToPrecision(Math.abs(transaction.rewardAmount), 6));
        }
        amountDialog.setListener(new AmountDialog.AmountListener() {
            @Override
            public void onAmount(double amount) {
                // Premium status is checked when the amount is confirmed, not when the dialog
                // opens. A non-premium user can type a value, but it is dropped and the membership
                // screen opens instead.
                if (!getPreferenceManager().isPremium()) {
                    ActivityNavigator.openVipMember(AddRepaymentTransactionActivity.this);
                    return;
                }

                // The charge is always stored as a negative number, whatever sign was entered:
                // both 2.5 and -2.5 become -2.5. createChargeAttr formats this signed value.
                transaction.rewardAmount = -Math.abs(amount);
                // Visibility follows the subtype each time a charge is confirmed. Borrowing and
                // receipt mark the transaction not visible; every other subtype marks it visible.
                if (transaction.subtype == TransactionSubtype.TRANSFER_BORROWING
                        || transaction.subtype == TransactionSubtype.TRANSFER_RECEIPT) {
                    transaction.visible = false;
                } else {
                    transaction.visible = true;
                }
                refreshAttributes();
            }
        });
        amountDialog.show();
    }

    /**
     * Saves the screen's transaction and closes the screen. The steps run in a fixed order:
     * validation, a new id, an optional new borrowing or lending record, a location reset, the
     * default note, then one database transaction for the row, its handling charge link and its
     * attachments. If validation fails, nothing is written and the screen stays open.
     */
    private void saveTransaction() {
        boolean validateOk = validateTransaction(transaction);
        if (!validateOk) {
            return;
        }
        KeyboardUtils.hideKeyboard(getWindow().getDecorView());

        // The id is assigned only here, after validation succeeds, so each successful save inserts
        // a new row.
        transaction.id = TransactionDao.newTransactionId(getBackupDatabase());
        // Borrowing and lending without an existing record first get a new Transfer, so the
        // transaction can point at it through lendingId. The record's type and title follow the
        // subtype, with the partner name taken from transaction.budget, which must be non-null on
        // this path.
        if (transaction.lendingId <= 0L && (transaction.subtype == TransactionSubtype.TRANSFER_BORROWING
                || transaction.subtype == TransactionSubtype.TRANSFER_LENDING)) {
            long lendingId = RepaymentDao.generateId(getBackupDatabase());
            Transfer.TransferType lendingType = Transfer.TransferType.BORROWING;
            String lendingName = getString(R.string.repayment_lent_me, transaction.budget.name);
            if (transaction.subtype == TransactionSubtype.TRANSFER_LENDING) {
                lendingType = Transfer.TransferType.LENDING;
                lendingName = getString(R.string.repayment_i_lent, transaction.budget.name);
            }
            Transfer lending = new Transfer(lendingId, lendingName, lendingType, transaction.installmentId);
            // datePosted holds seconds and createTime takes milliseconds. Multiplying by 1000L
            // widens to long before scaling, so 90061 becomes 90061000 without int overflow.
            lending.createTime = transaction.datePosted * 1000L;

            // The record is written by its own call, ahead of the batched writes below. Its id is
            // copied into lendingId so that TransactionDao.insert stores the link.
            RepaymentDao.insert(getBackupDatabase(), lending);
            transaction.lendingId = lending.transferId;
        }

        // The location fields are set to -1, -1 and null on every save from this screen.
        transaction.latitude = -1;
        transaction.longitude = -1;
        transaction.address = null;

        fillDefaultNote(transaction);

        SQLiteDatabase db = getBackupDatabase();
        // The three writes share one SQLite transaction. endTransaction in the finally block
        // commits only if setTransactionSuccessful was reached, so an exception from any write
        // rolls all three back and propagates out of saveTransaction.
        db.beginTransaction();
        try {
            TransactionDao.insert(db, transaction);
            TransactionLinkDao.createHandlingChargeTransaction((LoniceraApplication) getApplication(), db, transaction, getSyncSettings().getHandlingChargeMode());
            AttachmentDao.save((LoniceraApplication) getApplication(), db, transaction);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // After the write, each of these four subtypes removes its own remote list key. Repayment,
        // receipt and any other subtype remove nothing.
        if (transaction.subtype == TransactionSubtype.TRANSFER_LENDING) {
            CloudListSync.removeRemoteItem("add_lending");
        } else if (transaction.subtype == TransactionSubtype.TRANSFER_BORROWING) {
            CloudListSync.removeRemoteItem("add_borrowing");
        } else if (transaction.subtype == TransactionSubtype.TRANSFER_REIMBURSEMENT_LENDING) {
            CloudListSync.removeRemoteItem("add_reimbursement_expense");
        } else if (transaction.subtype == TransactionSubtype.TRANSFER_REIMBURSEMENT_RECEIPT) {
            CloudListSync.removeRemoteItem("add_reimbursement_receipt");
        }
        trackSaveEvent();
        showToastRes(R.string.trans_saved);
        refreshAll(true);
        finish();
    }

    private void trackSaveEvent() {
        Analytics.logEvent(getApplicationContext(), "event_add_repayment_transaction");
    }

    /**
     * Every callback calls this after changing the transaction, so the single attrListView.refresh
     * call is the one place the list is brought back in line with the model.
     */
    private void refreshAttributes() {
        attrListView.refresh();
    }

    /**
     * Creates a new TRANSFER transaction with amount 0 and the account book's currency. createTime
     * and datePosted are both set to now in whole seconds; for example, 1234567890123 ms gives
     * 1234567890.
     */
    private void initTransaction() {
        transaction = new Transaction();
        transaction.type = TransactionType.TRANSFER;
        transaction.subtype = subtype;
        transaction.amount = 0;
        transaction.currencyCode = accountBook.currencyCode;
        transaction.createTime = (int) (System.currentTimeMillis() / 1000);
        transaction.datePosted = transaction.createTime;
        transaction.note = null;
        transaction.checked = false;
        transaction.relatedId = -1;

        // debtId starts at -1, meaning no repayment date. The repayment date row stores epoch
        // milliseconds in this field.
        transaction.debtId = -1;
        transaction.lendingId = repaymentId;
        transaction.installmentId = blenderId;
        // Reimbursements opened without a record id preselect the latest unfinished record of the
        // matching type. If none exists, lendingId keeps the passed value (-1 by default) and
        // validation will ask the user to pick one.
        if (transaction.lendingId <= 0 && transaction.subtype.isReimbursement()) {
            Transfer reimbursement = RepaymentDao.findLatestUnfinishedByType(getBackupDatabase(), getRepaymentType());
            if (reimbursement != null) {
                transaction.lendingId = reimbursement.transferId;
            }
        }
    }

    /**
     * Images are written under the attachment directory. Chosen URIs are appended to
     * transaction.imagePaths as strings, and the list is created on first use. A null or empty
     * selection still refreshes the rows.
     */
    private void initImagePicker() {
        imagePicker = new ImageSourceDialog(this);
        imagePicker.setOutputDir(AttachDirs.getAttachDir(getApplicationContext()));
        imagePicker.setCallback(new ImageSourceDialog.ImagesCallback() {
            @Override
            public void onImagesSelected(ArrayList<Uri> uris) {
                if (transaction.imagePaths == null) {
                    transaction.imagePaths = new ArrayList<>();
                }
                if (uris != null && !uris.isEmpty()) {
                    for (int i = 0; i < uris.size(); i++) {
                        transaction.imagePaths.add(uris.get(i).toString());
                    }
                }
                refreshAttributes();
            }
        });
    }

    /**
     * Listens on the same event key that createAmountAttr passes to the image preview, so deleting
     * an image there removes it here. The event must carry a non-empty path that is already in
     * imagePaths. List.remove(Object) then drops only the first matching entry. Every other case
     * returns without refreshing.
     */
    private void registerImageDeleteListener() {
        if (imageDeleteListener != null) {
            return;
        }
        imageDeleteListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                String path = (String) event.get("path");
                if (TextUtils.isEmpty(path)) {
                    return;
                }
                if (transaction == null) {
                    return;
                }
                if (transaction.imagePaths == null || transaction.imagePaths.isEmpty()) {
                    return;
                }
                if (!transaction.imagePaths.contains(path)) {
                    return;
                }
                transaction.imagePaths.remove(path);
                refreshAttributes();
            }
        };
        EventBus.getInstance().register("repayment.add.image.delete", imageDeleteListener);
    }

    /**
     * Uses the same key and listener instance as registration. onDestroy calls this to pair the
     * registration made in onCreate.
     */
    private void unregisterImageDeleteListener() {
        if (imageDeleteListener != null) {
            EventBus.getInstance().unregister("repayment.add.image.delete", imageDeleteListener);
        }
    }

    /**
     * Sets the title, wires both save controls and builds the rows. It must run after
     * readArguments has set subtype, blenderId and transaction, because the rows bind to them.
     */
    private void initViews() {
        setMoreEnabled(false);
        setSwipeBackEnabled(false);
        // With a preset partner, borrowing and lending get an append title. Every other case uses
        // the subtype's own display name.
        if (blenderId > 0 && subtype == TransactionSubtype.TRANSFER_BORROWING) {
            setTitle(R.string.app_transfer_append_borrowing);
        } else if (blenderId > 0 && subtype == TransactionSubtype.TRANSFER_LENDING) {
            setTitle(R.string.app_transfer_append_lending);
        } else {
            setTitleText(subtype.getName(getApplicationContext()));
        }

        // The toolbar icon and the bottom button both call saveTransaction, so either one saves.
        ImageView saveIcon = addIconAction(R.drawable.ic_done_white_24dp, 0, null, getString(R.string.com_save));
        saveIcon.setPadding(DensityUtils.dpToPx(this, 16.0F), 0, DensityUtils.dpToPx(this, 16.0F), 0);
        saveIcon.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                saveTransaction();
            }
        });
        saveIcon.setColorFilter(getResources().getColor(R.color.skin_title_foreground));

        Button saveBtn = (Button) findViewById(R.id.save_btn);
        saveBtn.setBackground(DrawableFactory.createGreenButtonBackground());
        saveBtn.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                saveTransaction();
            }
        });

        attrListView = (AttrListView) findViewById(R.id.attr_lv);
        initAttributes();
    }

    /**
     * Adds rows in display order. Some rows appear only when the subtype or a display preference
     * asks for them, so the list differs from screen to screen.
     */
    private void initAttributes() {
        ImageItem amountAttr = createAmountAttr();
        attrListView.addAttr(amountAttr);

        AttrItem rateAttr = createRateAttr();
        attrListView.addAttr(rateAttr);

        // The else-if adds at most one of two selector rows. The partner row appears for borrowing
        // or lending without a preset partner. The debt row appears for reimbursements without a
        // preset record.
        if ((subtype == TransactionSubtype.TRANSFER_BORROWING || subtype == TransactionSubtype.TRANSFER_LENDING)
                && transaction.installmentId <= 0) {
            AttrItem partnerAttr = createPartnerAttr();
            attrListView.addAttr(partnerAttr);
        } else if (subtype.isReimbursement() && repaymentId <= 0) {
            AttrItem debtAttr = createDebtAttr();
            attrListView.addAttr(debtAttr);
        }
        // Only reimbursement lending gets a category row, which feeds transaction.label.
        if (subtype == TransactionSubtype.TRANSFER_REIMBURSEMENT_LENDING) {
            AttrItem categoryAttr = createCategoryAttr();
            attrListView.addAttr(categoryAttr);
        }

        // The payment and receipt checks are independent. A subtype for which both return true
        // gets both account and rate pairs, and one for which neither does gets no account row.
        if (subtype.isPayment()) {
            AttrItem outAccountAttr = createTransferOutAttr();
            attrListView.addAttr(outAccountAttr);

            AttrItem rateOutAttr = createRateOutAttr();
            attrListView.addAttr(rateOutAttr);
        }
        if (subtype.isReceipt()) {
            AttrItem inAccountAttr = createTransferInAttr();
            attrListView.addAttr(inAccountAttr);

            AttrItem rateInAttr = createRateInAttr();
            attrListView.addAttr(rateInAttr);
        }

        AttrItem dateAttr = createDateAttr();
        attrListView.addAttr(dateAttr);

        if (getPreferenceManager().isDisplayTransactionTime()) {
            AttrItem timeAttr = createTimeAttr();
            attrListView.addAttr(timeAttr);
        }

        // The repayment date row belongs to borrowing and lending only, whether or not a partner
        // was preset.
        if (subtype == TransactionSubtype.TRANSFER_BORROWING || subtype == TransactionSubtype.TRANSFER_LENDING) {
            AttrItem debtDateAttr = createRepaymentDateAttr();
            attrListView.addAttr(debtDateAttr);
        }
        if (getPreferenceManager().isDisplayProject()) {
            AttrItem projectAttr = createProjectAttr();
            attrListView.addAttr(projectAttr);
        }
        // The merchant row needs both the display preference and a reimbursement subtype.
        if (getPreferenceManager().isDisplayMerchant() && transaction.subtype.isReimbursement()) {
            AttrItem merchantAttr = createMerchantAttr();
            attrListView.addAttr(merchantAttr);
        }


        AttrItem notesAttr = createNotesAttr();
        attrListView.addAttr(notesAttr);

        if (getPreferenceManager().isDisplayTag()) {
            AttrItem tagsAttr = createTagsAttr();
            attrListView.addAttr(tagsAttr);
        }

        // transaction.type is always TRANSFER here because initTransaction sets it, so whether the
        // charge row appears depends on isReimbursementRelated.
        if (transaction.type == TransactionType.TRANSFER && !subtype.isReimbursementRelated()) {
            //服务手续费
            AttrItem chargeAttr = createChargeAttr();
            chargeAttr.setItemId(2);
            chargeAttr.setGroupId(2);
            attrListView.addAttr(chargeAttr);
        }

        if (getPreferenceManager().isDisplayRecorded()) {
            AttrItem recordedAttr = createRecordedAttr();
            attrListView.addAttr(recordedAttr);
        }
    }

    /**
     * Maps the subtype to the record type used to look up and label repayment records. The checks
     * run in order (outflow, then inflow, then reimbursement), so a subtype matching more than one
     * gets the first. Any other subtype throws, so every caller relies on one of the three
     * matching.
     */
    private Transfer.TransferType getRepaymentType() {
        Transfer.TransferType repaymentType;
        if (subtype.isOutflow()) {
            repaymentType = Transfer.TransferType.BORROWING;
        } else if (subtype.isInflow()) {
            repaymentType = Transfer.TransferType.LENDING;
        } else if (subtype.isReimbursement()) {
            repaymentType = Transfer.TransferType.REIMBURSEMENT;
        } else {
            throw new RuntimeException("subtype cannot for repaymentType:" + subtype.getName(AddRepaymentTransactionActivity.this));
        }
        return repaymentType;
    }

    /**
     * Lists records of getRepaymentType(). An item with id <= 0 clears the link by setting
     * reimbursement to null and lendingId to -1. A real item replaces only
     * transaction.reimbursement. loadCurrency runs in either case before the rows refresh.
     */
    private void showDebtDialog() {
        if (debtDialog != null) {
            debtDialog.dismiss();
        }
        debtDialog = new AccountSelectDialog(this, getBackupDatabase(), getRepaymentType());
        debtDialog.setOnItemSelectedListener(new AccountSelectDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(Transfer reimbursement) {
                if (reimbursement.transferId <= 0) {
                    transaction.reimbursement = null;
                    transaction.lendingId = -1;
                } else {
                    transaction.reimbursement = reimbursement;
                }
                transactionHelper.loadCurrency();
                refreshAttributes();
            }
        });
        debtDialog.show();
    }

    /**
     * Opens the category picker seeded with the id of the subtype's default category. The chosen
     * category goes into transaction.label, and loadRecord runs before the rows refresh.
     */
    private void showCategoryDialog() {
        if (categoryDialog != null) {
            categoryDialog.dismiss();
        }
        Category defaultLabel = transaction.subtype.getDefaultCategory(getApplicationContext(), getBackupDatabase());
        assert (defaultLabel != null);
        categoryDialog = new CategorySelectDialog(this, getBackupDatabase(), transaction.type, defaultLabel.id);
        categoryDialog.setListener(new CategorySelectDialog.OnCategorySelectedListener() {
            @Override
            public void onCategorySelected(Category label) {
                transaction.label = label;
                transactionHelper.loadRecord();
                refreshAttributes();
            }
        });
        categoryDialog.show();
    }

    /**
     * Only the hour and minute are replaced; the day and the seconds of datePosted are kept. For
     * example, a value at 09:15:30 set to 18:40 becomes 18:40:30 on the same day and is stored
     * back as whole seconds.
     */
    private void showTimeDialog() {
        if (timePickerDialog != null) {
            timePickerDialog.dismiss();
        }
        timePickerDialog = new TimePickerDialog(this);
        Calendar calendar = Calendar.getInstance();
        // datePosted is int seconds. Multiplying by 1000L widens it to long first, so the
        // millisecond value cannot overflow.
        calendar.setTimeInMillis(transaction.datePosted * 1000L);
        timePickerDialog.initTime(true, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        timePickerDialog.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                // A result that arrives while the activity is finishing is ignored, so the
                // transaction is left untouched.
                if (isFinishing()) {
                    return;
                }
                timePickerDialog.dismiss();
                Calendar date = Calendar.getInstance();
                date.setTimeInMillis(transaction.datePosted * 1000L);
                date.set(Calendar.HOUR_OF_DAY, hour);
                date.set(Calendar.MINUTE, minute);
                transaction.datePosted = (int) (date.getTimeInMillis() / 1000L);
                refreshAttributes();
            }
        });
        timePickerDialog.show();
    }

    /**
     * Preselects the current project id, or -1 when none is set. A selection with id <= 0 clears
     * projectId and project. A created project becomes the selection. A renamed project is applied
     * only if it is the one already selected. A null project is ignored in all three callbacks.
     */
    private void showProjectDialog() {
        if (projectDialog != null) {
            projectDialog.dismiss();
        }
        projectDialog = new ProjectSelectDialog(this, getBackupDatabase());
        projectDialog.setListener(new ProjectSelectDialog.ProjectListener() {
            @Override
            public void onProjectSelected(Project project) {
                if (project == null) {
                    return;
                }
                if (project.projectId <= 0) {
                    transaction.projectId = -1;
                    transaction.project = null;
                } else {
                    transaction.project = project;
                }
                transactionHelper.loadProjectName();
                refreshAttributes();
            }

            @Override
            public void onProjectCreated(Project project) {
                if (project == null) {
                    return;
                }
                transaction.project = project;
                transactionHelper.loadProjectName();
                refreshAttributes();
            }

            @Override
            public void onProjectRenamed(Project project) {
                if (project == null) {
                    return;
                }
                // only refresh when the renamed project is the selected one
                if (transaction.project != null && transaction.project.projectId == project.projectId) {
                    transaction.project = project;
                    transactionHelper.loadProjectName();
                    refreshAttributes();
                }
            }
        });
        if (transaction.project != null) {
            projectDialog.selectProject(transaction.project.projectId);
        } else {
            projectDialog.selectProject(-1);
        }
        projectDialog.show();
    }

    /**
     * Applies a rate to every side whose currency matches the code, ignoring case. The account
     * sides use the account's remark as their currency code. For example, with base USD and an out
     * account whose remark is usd, one call with USD sets both baseRate and outRate. A code that
     * matches nothing changes nothing.
     */
    private void updateRate(String currencyCode, double rate) {
        if (currencyCode.equalsIgnoreCase(transaction.baseCurrencyCode)) {
            transaction.baseRate = rate;
        }
        if (transaction.outAccount != null && currencyCode.equalsIgnoreCase(transaction.outAccount.remark)) {
            transaction.outRate = rate;
        }
        if (transaction.inAccount != null && currencyCode.equalsIgnoreCase(transaction.inAccount.remark)) {
            transaction.inRate = rate;
        }
    }

    /**
     * Checks only the link each subtype needs: a partner (installmentId > 0) for borrowing and
     * lending, and a record (lendingId > 0) for reimbursements. On failure it shows a toast naming
     * what to pick and returns false. All other subtypes pass.
     */
    private boolean validateTransaction(Transaction transaction) {
        if (transaction.subtype == TransactionSubtype.TRANSFER_BORROWING) {
            if (transaction.installmentId <= 0) {
                showToastRes(R.string.repayment_select_lender);
                return false;
            }
        } else if (transaction.subtype == TransactionSubtype.TRANSFER_LENDING) {
            if (transaction.installmentId <= 0) {
                showToastRes(R.string.repayment_select_borrower);
                return false;
            }
        } else if (transaction.subtype.isReimbursement()) {
            if (transaction.lendingId <= 0) {
                showToast(getString(R.string.com_please_select_of, getRepaymentType().getProjectLabel(AddRepaymentTransactionActivity.this)));
                return false;
            }
        }
        return true;
    }

    /**
     * accountType 2 edits the outgoing account and 3 the incoming one, matching the calls from the
     * transfer-out and transfer-in rows. A null account clears the id and the object and calls the
     * matching load account method with false. A picked account sets only the object and calls the
     * matching loadDefault method. Any other type value only refreshes.
     */
    private void showAccountDialog(final int accountType) {
        if (accountSelectDialog != null) {
            accountSelectDialog.dismiss();
        }
        accountSelectDialog = new bravevex.lonicera.activity.account.AccountSelectDialog(this, getBackupDatabase(), true);
        accountSelectDialog.setOnAccountSelectListener(new bravevex.lonicera.activity.account.AccountSelectDialog.OnAccountSelectListener() {
            @Override
            public void onAccountSelected(Account account) {
                if (account == null) {
                    if (accountType == 2) {
                        transaction.outAccountId = -1;
                        transaction.outAccount = null;
                        transactionHelper.loadFromAccount(false);
                    } else if (accountType == 3) {
                        transaction.inAccountId = -1;
                        transaction.inAccount = null;
                        transactionHelper.loadToAccount(false);
                    }
                } else {
                    if (accountType == 2) {
                        transaction.outAccount = account;
                        transactionHelper.loadDefaultFromAccount();
                    } else if (accountType == 3) {
                        transaction.inAccount = account;
                        transactionHelper.loadDefaultToAccount();
                    }
                }
                refreshAttributes();
            }
        });
        accountSelectDialog.show();
    }

    /**
     * Opens the partner search under the row's title. An item with id <= 0 clears budget and
     * installmentId; otherwise the item becomes transaction.budget. loadOwner runs in both cases
     * before the rows refresh.
     */
    private void showPartnerDialog(String title) {
        if (partnerDialog != null) {
            partnerDialog.dismiss();
        }
        partnerDialog = new ItemSearchDialog(this, getBackupDatabase(), title);
        partnerDialog.setOnItemSelectedListener(new ItemSearchDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(Blender budget) {
                if (budget.id <= 0) {
                    transaction.budget = null;
                    transaction.installmentId = -1;
                } else {
                    transaction.budget = budget;
                }
                transactionHelper.loadOwner();
                refreshAttributes();
            }
        });
        partnerDialog.show();
    }

    /**
     * Builds the lender or borrower row, with title and hint chosen by subtype. For any other
     * subtype the title stays null, but initAttributes adds this row only for borrowing and
     * lending. The row shows the selected partner's name, or nothing.
     */
    protected AttrItem createPartnerAttr() {
        final AttrItem attrItem = new AttrItem(this, transaction, true, false, true);
        String title = null;
        if (subtype == TransactionSubtype.TRANSFER_BORROWING) {
            title = getString(R.string.app_lender);
            attrItem.setHint(R.string.repayment_select_lender);
        } else if (subtype == TransactionSubtype.TRANSFER_LENDING) {
            title = getString(R.string.app_borrower);
            attrItem.setHint(R.string.repayment_select_borrower);
        }
        attrItem.setName(title);
        // Copied to a final local so the anonymous click listener can capture it.
        final String finalTitle = title;
        attrItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPartnerDialog(finalTitle);
            }
        });

        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem attrItem, Transaction transaction) {
                attrItem.setValue(transaction.budget == null ? null : transaction.budget.name);
            }
        });
        return attrItem;
    }

    /**
     * Record row labelled with the record type's project label. It opens showDebtDialog and shows
     * the name of transaction.reimbursement, or nothing when none is set.
     */
    protected AttrItem createDebtAttr() {
        final AttrItem attrItem = new AttrItem(this, transaction, true, false, true);
        attrItem.setName(getRepaymentType().getProjectLabel(this));
        attrItem.setHint(getString(R.string.com_please_select_of, getRepaymentType().getProjectLabel(this)));
        attrItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDebtDialog();
            }
        });
        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem attrItem, Transaction transaction) {
                attrItem.setValue(transaction.reimbursement == null ? null : transaction.reimbursement.name);
            }
        });
        return attrItem;
    }

    /**
     * Amount row that also hosts the images. A tap opens the calculator with request code 101,
     * which onActivityResult matches. It passes the absolute amount, the current currency and the
     * shouldCheckAccount flag.
     */
    protected ImageItem createAmountAttr() {
        final ImageItem attrItem = new ImageItem(this, transaction);
        attrItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityNavigator.startCalculatorForResult(AddRepaymentTransactionActivity.this,
                        101, Math.abs(transaction.amount), CurrencyRepository.getByCode(getApplicationContext(), transaction.currencyCode)
                        , true, shouldCheckAccount());
            }
        });
        attrItem.setTouchHelper(new ImageAttrView.TouchHelper() {

            // Adding images is premium-only. Otherwise the picker is offered with the maximum
            // image count from the sync settings.
            @Override
            public void onEmptyClick() {
                if (!getPreferenceManager().isPremium()) {
                    ActivityNavigator.openVipMember(AddRepaymentTransactionActivity.this);
                    return;
                }
                imagePicker.showOptions(getSyncSettings().getMaxImageCount());
            }

            @Override
            public void onImageClick(View view, List<String> imgs, int index, String attachDir) {
                // The preview gets a copy of the paths and the delete event key that
                // registerImageDeleteListener handles.
                ActivityNavigator.openImagePreview(AddRepaymentTransactionActivity.this
                        , new ArrayList<String>(imgs), index
                        , "repayment.add.image.delete", view);
            }
        });
        attrItem.setListener(new ImageItem.ImageItemListener() {
            @Override
            public void onItemClick(ImageItem item, Transaction transaction) {
                // Shows the signed amount with two decimals and the currency symbol, together with
                // the current image list.
                item.setValue(MoneyFormatter.format(getApplicationContext(), transaction.amount, 2,
                        CurrencyRepository.getByCode(getApplicationContext(), transaction.currencyCode).symbol));
                item.setImages(AddRepaymentTransactionActivity.this, transaction.imagePaths);
            }
        });
        return attrItem;
    }

    /**
     * Rate from the transaction currency to the base currency. Only positive rates from the dialog
     * are applied, through updateRate, so account sides in the same currency change too.
     */
    protected AttrItem createRateAttr() {
        AttrItem attrItem = new AttrItem(this, transaction, true, false, false);
        attrItem.setName(getApplicationContext().getString(R.string.trans_rate_to_base));
        attrItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRateDialog(getResources().getString(R.string.trans_rate_to_base), transaction.amount, transaction.baseRate
                        , transaction.currencyCode, transaction.baseCurrencyCode
                        , new EditRateDialog.OnResultListener() {
                            @Override
                            public void onResult(double rate) {
                                if (rate > 0) {
                                    updateRate(transaction.baseCurrencyCode, rate);
                                    refreshAttributes();
                                } else {
                                    showToastRes(R.string.trans_rate_must_more_zero);
                                }
                            }
                        });
            }
        });
        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem attrItem, Transaction transaction) {
                // The row is shown only when a base currency exists and differs, ignoring case,
                // from the transaction currency.
                if (!TextUtils.isEmpty(transaction.baseCurrencyCode)
                        && !transaction.currencyCode.equalsIgnoreCase(transaction.baseCurrencyCode)) {
                    attrItem.getAttrView().setVisibility(View.VISIBLE);
                    // A negative baseRate is taken as a failed lookup and shows the failure text.
                    // Zero passes the >= 0 test and is formatted as a rate.
                    String text = transaction.baseRate >= 0 ? formatRateText(transaction.baseCurrencyCode, transaction.baseRate) : getString(R.string.trans_get_rate_failed);
                    attrItem.setValue(text);
                } else {
                    attrItem.getAttrView().setVisibility(View.GONE);
                }
            }
        });
        return attrItem;
    }

    /**
     * Formats the rate to 4 decimals, followed in brackets by the converted amount inside the
     * trans_amount_to text. For amount 100 and rate 0.5, the bracket holds 50 with two decimals
     * and the target currency's symbol. The amount is always transaction.amount, not a parameter.
     */
    protected String formatRateText(String currencyCode, double rate) {
        String rateText = DecimalUtils.formatNumber(rate, 4);
        Resources resources = getResources();
        double convertedAmount = DecimalUtils.multiply(transaction.amount, rate);
        String money = MoneyFormatter.format(this, convertedAmount, 2, CurrencyRepository.getByCode(this, currencyCode).symbol);
        return rateText + " (" + resources.getString(R.string.trans_amount_to, money) + ")";
    }

    /**
     * Same layout as formatRateText, but it leads with the original amount in its own currency
     * instead of the rate. For example, a charge of -2.5 at rate 4 shows -2.5 in the source
     * currency followed by -10 in the target currency, both with two decimals.
     */
    protected String formatConvertedAmount(String fromCurrencyCode, double amount, String toCurrencyCode, double rate) {
        String fromMoney = MoneyFormatter.format(this, amount, 2, CurrencyRepository.getByCode(this, fromCurrencyCode).symbol);
        Resources resources = getResources();
        double convertedAmount = DecimalUtils.multiply(amount, rate);
        String money = MoneyFormatter.format(this, convertedAmount, 2, CurrencyRepository.getByCode(this, toCurrencyCode).symbol);
        return fromMoney + " (" + resources.getString(R.string.trans_amount_to, money) + ")";
    }

    /**
     * Shows the chosen category's display name or plain name, depending on the parent-category
     * preference, and a no-category text when none is set.
     */
    protected AttrItem createCategoryAttr() {
        final AttrItem attrItem = new AttrItem(this, transaction, true, false, true);
        attrItem.setName(getApplicationContext().getString(R.string.app_reimbursement_category));
        attrItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCategoryDialog();
            }
        });
        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem attrItem, Transaction transaction) {
                if (transaction.label == null) {
                    attrItem.setValue(R.string.trans_no_categories);
                } else {
                    attrItem.setValue(getPreferenceManager().isDisplayParentCategory() ? transaction.label.getDisplayName() : transaction.label.name);
                }
            }
        });
        return attrItem;
    }

    /**
     * Outgoing account row, which opens the account picker with type 2. With the balance
     * preference on, the account name is followed in brackets by its balance, formatted with two
     * decimals in the currency named by the account's remark.
     */
    protected AttrItem createTransferOutAttr() {
        final AttrItem attrItem = new AttrItem(this, transaction, true, false, true);
        attrItem.setName(R.string.app_transfer_out);
        attrItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAccountDialog(2);
            }
        });
        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem attrItem, Transaction transaction) {
                if (transaction.outAccount == null) {
                    attrItem.setValue(R.string.trans_no_accounts);
                } else {
                    String balanceDesc = null;
                    if (!getPreferenceManager().isDisplayAccountBalance()) {
                        balanceDesc = transaction.outAccount.name;
                    } else {
                        Currency currency = CurrencyRepository.getByCode(getApplicationContext(), transaction.outAccount.remark);
                        double balance = 0.0;
                        if (transaction.outAccount.position > 0) {
                            balance = transaction.outAccount.balance;
                        } else {
                            balance = transaction.outAccount.balance;
                        }
                        String amount = MoneyFormatter.format(AddRepaymentTransactionActivity.this.getApplicationContext(), balance, 2, currency.symbol);
                        balanceDesc = transaction.outAccount.name + " (" + amount + ")";
                    }
                    attrItem.setValue(balanceDesc);
                }
            }
        });
        return attrItem;
    }

    /**
     * Incoming account row, the counterpart of createTransferOutAttr, using inAccount and picker
     * type 3.
     */
    protected AttrItem createTransferInAttr() {
        final AttrItem attrItem = new AttrItem(this, transaction, true, false, true);
        attrItem.setName(R.string.app_transfer_in);
        attrItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAccountDialog(3);
            }
        });
        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem attrItem, Transaction transaction) {
                if (transaction.inAccount == null) {
                    attrItem.setValue(R.string.trans_no_accounts);
                } else {
                    String balanceDesc = null;
                    if (!getPreferenceManager().isDisplayAccountBalance()) {
                        balanceDesc = transaction.inAccount.name;
                    } else {
                        Currency currency = CurrencyRepository.getByCode(getApplicationContext(), transaction.inAccount.remark);
                        double balance = 0.0;
                        if (transaction.inAccount.position > 0) {
                            balance = transaction.inAccount.balance;
                        } else {
                            balance = transaction.inAccount.balance;
                        }
                        String amount = MoneyFormatter.format(AddRepaymentTransactionActivity.this.getApplicationContext(), balance, 2, currency.symbol);
                        balanceDesc = transaction.inAccount.name + " (" + amount + ")";
                    }
                    attrItem.setValue(balanceDesc);
                }
            }
        });
        return attrItem;
    }

    /**
     * Rate from the transaction currency to the outgoing account's currency, which is its remark.
     * The row is shown only when an out account is set and its currency differs, and the click
     * handler reads outAccount.remark. Negative rates show the failure text. Accepted rates go
     * through updateRate, which can also set baseRate or inRate when the currencies coincide.
     */
    protected AttrItem createRateOutAttr() {
        AttrItem attrItem = new AttrItem(this, transaction, true, false, false);
        attrItem.setName(R.string.trans_rate_to_out);
        attrItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRateDialog(getResources().getString(R.string.trans_rate_to_out), transaction.amount, transaction.outRate
                        , transaction.currencyCode, transaction.outAccount.remark
                        , new EditRateDialog.OnResultListener() {
                            @Override
                            public void onResult(double rate) {
                                if (rate > 0) {
                                    updateRate(transaction.outAccount.remark, rate);
                                    refreshAttributes();
                                } else {
                                    showToastRes(R.string.trans_rate_must_more_zero);
                                }
                            }
                        });
            }
        });
        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem attrItem, Transaction transaction) {
                if (transaction.outAccount != null) {
                    if (transaction.outRate >= 0) {
                        attrItem.setValue(formatRateText(transaction.outAccount.remark, transaction.outRate));
                    } else {
                        attrItem.setValue(R.string.trans_get_rate_failed);
                    }
                }
                if (transaction.outAccount != null && !transaction.currencyCode.equalsIgnoreCase(transaction.outAccount.remark)) {
                    attrItem.getAttrView().setVisibility(View.VISIBLE);
                } else {
                    attrItem.getAttrView().setVisibility(View.GONE);
                }
            }
        });
        return attrItem;
    }

    /**
     * Counterpart of createRateOutAttr for the incoming account, with the same visibility rule
     * based on inAccount and its remark currency.
     */
    protected AttrItem createRateInAttr() {
        AttrItem attrItem = new AttrItem(this, transaction, true, false, false);
        attrItem.setName(R.string.trans_rate_to_in);
        attrItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRateDialog(getResources().getString(R.string.trans_rate_to_in), transaction.amount, transaction.inRate
                        , transaction.currencyCode, transaction.inAccount.remark
                        , new EditRateDialog.OnResultListener() {
                            @Override
                            public void onResult(double rate) {
                                if (rate > 0) {
                                    updateRate(transaction.inAccount.remark, rate);
                                    refreshAttributes();
                                } else {
                                    showToastRes(R.string.trans_rate_must_more_zero);
                                }
                            }
                        });
            }
        });
        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem attrItem, Transaction transaction) {
                if (transaction.inAccount != null) {
                    if (transaction.inRate >= 0) {
                        attrItem.setValue(formatRateText(transaction.inAccount.remark, transaction.inRate));
                    } else {
                        attrItem.setValue(R.string.trans_get_rate_failed);
                    }
                }
                if (transaction.inAccount != null && !transaction.currencyCode.equalsIgnoreCase(transaction.inAccount.remark)) {
                    attrItem.getAttrView().setVisibility(View.VISIBLE);
                } else {
                    attrItem.getAttrView().setVisibility(View.GONE);
                }
            }
        });
        return attrItem;
    }

    /**
     * The repayment date is kept in transaction.debtId as epoch milliseconds, and values <= 0 mean
     * none. Clearing resets it to -1, and the row's value then becomes null.
     */
    protected AttrItem createRepaymentDateAttr() {
        AttrItem attrItem = new AttrItem(this, transaction, false, false, false);
        attrItem.setName(R.string.app_repayment_date);
        attrItem.setHint(R.string.repayment_no_repayment_date);
        attrItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRepaymentDatePicker();
            }
        });
        attrItem.setValueClearer(new ValueClearer() {
            @Override
            public void clear(Transaction transaction) {
                transaction.debtId = -1;
            }
        });
        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem attrItem, Transaction transaction) {
                String text = transaction.debtId <= 0 ? null :
                        MoneyFormatter.formatDate(getApplicationContext(), transaction.debtId);
                attrItem.setValue(text);
            }
        });
        return attrItem;
    }

    /**
     * datePosted holds seconds, so it is widened to long and scaled to milliseconds before
     * formatting. The same text goes to both the value and the handle.
     */
    protected AttrItem createDateAttr() {
        AttrItem attrItem = new AttrItem(this, transaction, false, false, false);
        attrItem.setName(R.string.app_date);
        attrItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });
        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem attrItem, Transaction transaction) {
                String text = MoneyFormatter.formatDate(getApplicationContext(), ((long) transaction.datePosted) * 1000L);
                attrItem.setValue(text);
                attrItem.setHandleText(text);
            }
        });
        return attrItem;
    }

    /**
     * Shows only the time part of datePosted, using the same seconds-to-milliseconds conversion as
     * the date row.
     */
    protected AttrItem createTimeAttr() {
        AttrItem attrItem = new AttrItem(this, transaction, false, false, false);
        attrItem.setName(R.string.app_time);
        attrItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimeDialog();
            }
        });
        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem attrItem, Transaction transaction) {
                attrItem.setValue(MoneyFormatter.formatTime(((long) transaction.datePosted) * 1000L));
                attrItem.setHandleText(MoneyFormatter.formatTime(((long) transaction.datePosted) * 1000L));
            }
        });
        return attrItem;
    }

    protected AttrItem createProjectAttr() {
        AttrItem attrItem = new AttrItem(this, transaction, false, false, false);
        attrItem.setName(getApplicationContext().getString(R.string.trans_project));
        attrItem.setHint(R.string.trans_no_projects);
        // Clearing resets the id, the name and the object together, so the three project fields
        // stay consistent.
        attrItem.setValueClearer(new ValueClearer() {
            @Override
            public void clear(Transaction transaction) {
                transaction.projectId = -1;
                transaction.projectName = null;
                transaction.project = null;
            }
        });
        attrItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProjectDialog();
            }
        });

        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem attrItem, Transaction transaction) {
                String text = transaction.project == null ? null : transaction.project.name;
                attrItem.setValue(text);
            }
        });
        return attrItem;
    }

    protected AttrItem createMerchantAttr() {
        AttrItem attrItem = new AttrItem(this, transaction, false, false, false);
        attrItem.setName(R.string.app_merchant);
        attrItem.setHint(R.string.trans_no_merchant);
        // Clearing resets groupId together with the merchant name and object, as the no-merchant
        // case in showMerchantDialog does.
        attrItem.setValueClearer(new ValueClearer() {
            @Override
            public void clear(Transaction transaction) {
                transaction.groupId = -1;
                transaction.merchantName = null;
                transaction.merchant = null;
            }
        });
        attrItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMerchantDialog();
            }
        });
        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem attrItem, Transaction transaction) {
                String merchantName = transaction.merchant == null ? null : transaction.merchant.name;
                attrItem.setValue(merchantName);
            }
        });
        return attrItem;
    }

    /**
     * Editable notes row limited to 256 characters by an InputFilter. Each edit goes straight into
     * transaction.note, so typed text reaches saveTransaction and fillDefaultNote leaves it alone.
     */
    protected AttrItem createNotesAttr() {
        AttrItem attrItem = new AttrItem(this, transaction, true, false, true);
        attrItem.setEditable(true);
        attrItem.setName(R.string.app_notes);
        attrItem.setHint(R.string.trans_add_notes);
        attrItem.setSingleLine(false);
        attrItem.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
        attrItem.setValueChangedListener(new AttrView.ValueChangedListener() {
            @Override
            public void onValueChanged(String value) {
                transaction.note = value;
            }
        });
        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem attrItem, Transaction transaction) {
                attrItem.setValue(transaction.note);
            }
        });
        return attrItem;
    }

    protected AttrItem createTagsAttr() {
        AttrItem attrItem = new AttrItem(this, transaction, false, false, false);
        attrItem.setName(R.string.app_label);
        attrItem.setHint(R.string.trans_add_tags);
        attrItem.setSingleLine(false);
        attrItem.setValueClearer(new ValueClearer() {
            @Override
            public void clear(Transaction transaction) {
                transaction.tags = null;
            }
        });
        attrItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTagDialog();
            }
        });
        // Tag names are joined with four spaces, so Food and Trip give "Food    Trip". No tags
        // gives an empty string.
        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem attrItem, Transaction transaction) {
                //标签
                StringBuilder labelsText = new StringBuilder();
                if (transaction.tags != null && !transaction.tags.isEmpty()) {
                    int size = transaction.tags.size();
                    for (int i = 0; i < size; i++) {
                        labelsText.append(transaction.tags.get(i).name);
                        if (i < size - 1) {
                            labelsText.append("    ");
                        }
                    }
                }
                attrItem.setValue(labelsText.toString());
            }
        });
        return attrItem;
    }

    /**
     * Checkbox row bound both ways to transaction.included: toggling it writes the field, and
     * refreshing reads the field back.
     */
    protected AttrItem createRecordedAttr() {
        AttrItem attrItem = AttrItem.createCheckable(this, transaction);
        attrItem.setHandleText(getString(R.string.trans_recorded));
        attrItem.setCheckedChangeListener(new CheckableHandleView.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckableHandleView handleView, boolean isChecked) {
                transaction.included = isChecked;
            }
        });
        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem attrItem, Transaction transaction) {
                attrItem.setChecked(transaction.included);
            }
        });
        return attrItem;
    }

    /**
     * Handling charge row. Clearing sets rewardAmount to null, which the display treats as no
     * charge, and a click opens showHandlingChargeDialog.
     */
    protected AttrItem createChargeAttr() {
        AttrItem attrItem = new AttrItem(this, transaction, false, false, false);
        attrItem.setName(getResources().getString(R.string.app_handling_charge));
        attrItem.setHint(R.string.app_no_handling_charge);
        attrItem.setValueClearer(new ValueClearer() {
            @Override
            public void clear(Transaction transaction) {
                transaction.rewardAmount = null;
                attrListView.updateDividers();
            }
        });
        attrItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attrListView.updateDividers();
                showHandlingChargeDialog();
            }
        });
        attrItem.setListener(new AttrClickListener() {
            @Override
            public void onAttrClick(AttrItem attrItem, Transaction transaction) {
                if (transaction.rewardAmount == null) {
                    attrItem.setValue(null);
                } else {
                    // The charge is shown plainly in the transaction currency when there is no
                    // separate base currency or baseRate is negative. Otherwise it is shown
                    // converted at the base rate through formatConvertedAmount.
                    if (TextUtils.isEmpty(transaction.baseCurrencyCode)
                            || transaction.currencyCode.equalsIgnoreCase(transaction.baseCurrencyCode)
                            || transaction.baseRate < 0) {
                        String amount = MoneyFormatter.format(AddRepaymentTransactionActivity.this.getApplicationContext(), transaction.rewardAmount, 2,
                                CurrencyRepository.getByCode(getApplicationContext(), transaction.currencyCode).symbol);
                        attrItem.setValue(amount);
                    } else {
                        String text = formatConvertedAmount(transaction.currencyCode, transaction.rewardAmount, transaction.baseCurrencyCode, transaction.baseRate);
                        attrItem.setValue(text);
                    }
                }
            }
        });
        return attrItem;
    }

    /**
     * Opens on the stored repayment date, or on today when debtId <= 0. The yesterday shortcut is
     * hidden.
     */
    protected void showRepaymentDatePicker() {
        if (repaymentDateDialog != null) {
            repaymentDateDialog.dismiss();
        }
        repaymentDateDialog = new SingleDateDialog(this);
        repaymentDateDialog.hideYesterdayAction();
        final Calendar calendar = Calendar.getInstance();
        long debtDate = transaction.debtId <= 0 ? System.currentTimeMillis() : transaction.debtId;
        calendar.setTimeInMillis(debtDate);
        repaymentDateDialog.setDate(calendar.get(Calendar.YEAR)
                , calendar.get(Calendar.MONTH)
                , calendar.get(Calendar.DATE));
        repaymentDateDialog.setOnDateSetListener(new SingleDateDialog.OnDateSetListener() {
            @Override
            public void onDateSet(SingleDateDialog view, int year, int monthOfYear, int dayOfMonth) {
                if (isFinishing()) {
                    return;
                }
                repaymentDateDialog.dismiss();
                final Calendar date = Calendar.getInstance();
                // Only the year, month and day are set. A stored value keeps its time of day, for
                // example 10:30 moved to another day is still 10:30. With nothing stored, the
                // current time of day is kept. The milliseconds go back into debtId.
                if (transaction.debtId > 0) {
                    date.setTimeInMillis(transaction.debtId);
                }
                date.set(year, monthOfYear, dayOfMonth);
                transaction.debtId = date.getTimeInMillis();
                refreshAttributes();
            }
        });
        repaymentDateDialog.show();
    }

    /**
     * Changes only the calendar day of datePosted. Hour, minute and second are kept, and the
     * result is stored back as int seconds. Results that arrive while finishing are ignored.
     */
    protected void showDatePicker() {
        if (transactionDateDialog != null) {
            transactionDateDialog.dismiss();
        }
        transactionDateDialog = new SingleDateDialog(this);
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(transaction.datePosted * 1000L);
        transactionDateDialog.setDate(calendar.get(Calendar.YEAR)
                , calendar.get(Calendar.MONTH)
                , calendar.get(Calendar.DATE));
        transactionDateDialog.setOnDateSetListener(new SingleDateDialog.OnDateSetListener() {

            @Override
            public void onDateSet(SingleDateDialog view, int year, int monthOfYear, int dayOfMonth) {
                if (isFinishing()) {
                    return;
                }
                transactionDateDialog.dismiss();
                final Calendar date = Calendar.getInstance();
                date.setTimeInMillis(transaction.datePosted * 1000L);
                date.set(year, monthOfYear, dayOfMonth);
                transaction.datePosted = (int) (date.getTimeInMillis() / 1000L);
                refreshAttributes();
            }
        });
        transactionDateDialog.show();
    }

    /**
     * Reads the isNeedGuard extra, true when it is absent. The amount row passes it on to the
     * calculator.
     */
    @Override
    public boolean shouldCheckAccount() {
        return getIntent().getBooleanExtra("isNeedGuard", true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each result is first offered to the account picker and the image picker, and only then
        // checked for the calculator request code.
        if (accountSelectDialog != null) {
            accountSelectDialog.handleActivityResult(requestCode, resultCode, data);
        }
        if (imagePicker != null) {
            imagePicker.handleActivityResult(requestCode, resultCode, data);
        }
        // A missing data intent is ignored. Otherwise the amount defaults to 0 when the extra is
        // absent, and amount and currency are replaced together.
        if (resultCode == RESULT_OK && requestCode == 101) {
            if (data == null) {
                return;
            }
            double amount = data.getDoubleExtra("value", 0);
            String currencyCode = data.getStringExtra("currencyCode");
            transaction.amount = amount;
            transaction.currencyCode = currencyCode;
            // normalizeAmount and then formatDisplayValues run after both fields are set, so they
            // see the new currency with the new amount.
            transactionHelper.normalizeAmount();
            transactionHelper.formatDisplayValues();
            refreshAttributes();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters. The image picker and the delete listener exist before anything can call
        // back into them, readArguments builds the transaction before initViews creates rows bound
        // to it, and refreshAttributes runs last to fill the rows.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repayment_add_transaction);
        initImagePicker();
        registerImageDeleteListener();
        setImageCache((OnPermissionCallback) null);
        readArguments(savedInstanceState);
        initViews();
        refreshAttributes();
    }

    @Override
    protected void onDestroy() {
        // Dismisses each dialog still held, then removes the image delete listener registered in
        // onCreate.
        super.onDestroy();
        if (partnerDialog != null) {
            partnerDialog.dismiss();
            partnerDialog = null;
        }
        if (rateDialog != null) {
            rateDialog.dismiss();
            rateDialog = null;
        }
        if (categoryDialog != null) {
            categoryDialog.dismiss();
            categoryDialog = null;
        }
        if (accountSelectDialog != null) {
            accountSelectDialog.dismiss();
        }
        if (repaymentDateDialog != null) {
            repaymentDateDialog.dismiss();
        }
        if (debtDialog != null) {
            debtDialog.dismiss();
        }
        if (transactionDateDialog != null) {
            transactionDateDialog.dismiss();
        }
        if (timePickerDialog != null) {
            timePickerDialog.dismiss();
        }
        if (projectDialog != null) {
            projectDialog.dismiss();
        }
        if (merchantDialog != null) {
            merchantDialog.dismiss();
        }
        if (tagDialog != null) {
            tagDialog.dismiss();
        }
        if (amountDialog != null) {
            amountDialog.dismiss();
        }
        unregisterImageDeleteListener();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // After the base class handles the result, it is forwarded to the image picker.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        imagePicker.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the three values that readArguments looks for first. The transaction itself is
        // not saved, so on recreation it is rebuilt from these values by initTransaction and the
        // loader. A null subtype is skipped, and readArguments then falls back to NONE.
        super.onSaveInstanceState(outState);
        if (subtype != null) {
            outState.putInt("subtype", subtype.code);
        }
        outState.putLong("blenderId", blenderId);
        outState.putLong("repaymentId", repaymentId);
    }
}
