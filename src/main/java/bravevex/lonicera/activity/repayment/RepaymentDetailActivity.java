/*
 * Shows one borrowing, lending or reimbursement record (a Transfer) with its total, the part paid
 * or received, the remaining balance and the transactions linked to it. onCreate reads the record
 * id and exchange rates, then initView binds the views and click handlers. onPageRefresh reloads
 * the record from the backup database and splits its transactions into three lists, each fed to
 * its own RecordAdapter. Title actions rename or hide the record, and the settle button closes it,
 * posting a balancing income or expense transaction when a nonzero balance remains. The repayment
 * field holds the record from the last refresh and is read by every handler.
 */
package bravevex.lonicera.activity.repayment;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.mactivity.CloudListSync;
import bravevex.lonicera.activity.transactions.TransactionItemView;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.RepaymentDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.ExchangeRates;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.Transfer;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util.DecimalUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.widget.LinearView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * Uses inherited helpers for the title bar actions, getBackupDatabase, the current account book
 * and the onPageRefresh hook, and builds everything else itself.
 */
public class RepaymentDetailActivity extends TitleActivity {

    /**
     * -1 means no id was given; onPageRefresh loads a record only when the id is above zero, and
     * onSaveInstanceState saves it only then.
     */
    private long repaymentId = -1;

    /**
     * Record loaded by the last onPageRefresh; it stays null when the id is missing or not found,
     * and the rename, delete and settle handlers check for that before acting.
     */
    private Transfer repayment = null;

    /**
     * Its currency code is used for every amount shown, for the settle transaction and for the
     * system account that transaction is booked to.
     */
    private AccountBook accountBook;

    private String currencySymbol;

    /**
     * Loaded once in readArguments and null if loading throws; createSettleTransaction then
     * returns null, so a nonzero balance cannot be settled.
     */
    private ExchangeRates currencyHelper;

    /**
     * Three sections: lend-side transfers, payment-side transfers and settlement (non-transfer)
     * rows, each showing at most three rows.
     */
    private LinearView lendTransView;
    private LinearView paymentTransView;
    private LinearView settleTransView;

    private RecordAdapter lendAdapter;
    private RecordAdapter paymentAdapter;
    private RecordAdapter settleAdapter;

    private TextView totalTv;
    private TextView leftLabelTv;
    private TextView paymentTv;
    private TextView settleTv;

    private TextView totalAmountTv;
    private TextView leftAmountTv;
    private TextView paymentAmountTv;

    private TextView lendTransTv;
    private TextView paymentTransTv;
    private TextView lendTransMoreTv;
    private TextView paymentTransMoreTv;
    private LinearLayout settleTransLayout;
    private TextView settleTransTv;
    private ImageView lendTransAddIv;
    private ImageView paymentTransAddIv;

    private TextView settleTransMoreTv;

    /**
     * Each dialog field holds the one shown last; the show methods dismiss the previous instance
     * before replacing it, and onDestroy dismisses all of them.
     */
    private EditDialog renameDialog;

    private CheckConfirmDialog deleteDialog;

    private ConfirmDialog settleDialog;

    /**
     * Needs the layout set by setContentView; binds the views that onPageRefresh later fills,
     * attaches one RecordAdapter per list, and wires the title actions, section headers and more
     * links.
     */
    private void initView() {
        setMoreEnabled(false);

        // Rename and delete appear as title icons tinted with the title foreground color, with
        // 12dp and 16dp side padding respectively.
        ImageView renameIv = addIconAction(R.drawable.ic_action_edit, 0, null, getString(R.string.com_rename));
        renameIv.setPadding(DensityUtils.dpToPx(this, 12), 0, DensityUtils.dpToPx(this, 12), 0);
        renameIv.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        renameIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog();
            }
        });

        ImageView deleteIv = addIconAction(R.drawable.ic_delete_black_24dp, 0, null, getString(R.string.app_delete));
        deleteIv.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        deleteIv.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        deleteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });

        leftLabelTv = (TextView) findViewById(R.id.left_tv);
        leftAmountTv = (TextView) findViewById(R.id.left_amount_tv);
        settleTv = (TextView) findViewById(R.id.settle_tv);
        totalTv = (TextView) findViewById(R.id.total_tv);
        totalAmountTv = (TextView) findViewById(R.id.total_amount_tv);
        paymentTv = (TextView) findViewById(R.id.payment_tv);
        paymentAmountTv = (TextView) findViewById(R.id.payment_amount_tv);
        lendTransTv = (TextView) findViewById(R.id.lend_trans_tv);
        lendTransAddIv = (ImageView) findViewById(R.id.lend_trans_add_iv);
        lendTransAddIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
        lendTransView = (LinearView) findViewById(R.id.lend_trans_lv);
        lendTransMoreTv = (TextView) findViewById(R.id.lend_trans_more_tv);
        paymentTransTv = (TextView) findViewById(R.id.payment_trans_tv);
        paymentTransAddIv = (ImageView) findViewById(R.id.payment_trans_add_iv);
        paymentTransAddIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
        paymentTransView = (LinearView) findViewById(R.id.payment_trans_lv);
        paymentTransMoreTv = (TextView) findViewById(R.id.payment_trans_more_tv);
        settleTransLayout = (LinearLayout) findViewById(R.id.settle_trans_ll);
        settleTransTv = (TextView) findViewById(R.id.settle_trans_tv);
        settleTransView = (LinearView) findViewById(R.id.settle_trans_lv);
        settleTransMoreTv = (TextView) findViewById(R.id.settle_trans_more_tv);

        // One params object shared by all three lists: full width, 1px tall, inset 16dp on each
        // side.
        LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        dividerLayoutParams.leftMargin = DensityUtils.dpToPx(getApplicationContext(), 16);
        dividerLayoutParams.rightMargin = DensityUtils.dpToPx(getApplicationContext(), 16);

        lendTransView.setDividerLayoutParams(dividerLayoutParams);
        lendTransView.setDividerEnabled(false);
        lendTransView.setDividerResource(R.color.skin_content_divider);
        lendAdapter = new RecordAdapter();
        lendTransView.setAdapter(lendAdapter);

        paymentTransView.setDividerLayoutParams(dividerLayoutParams);
        paymentTransView.setDividerEnabled(false);
        paymentTransView.setDividerResource(R.color.skin_content_divider);
        paymentAdapter = new RecordAdapter();
        paymentTransView.setAdapter(paymentAdapter);

        settleTransView.setDividerLayoutParams(dividerLayoutParams);
        settleTransView.setDividerEnabled(false);
        settleTransView.setDividerResource(R.color.skin_content_divider);
        settleAdapter = new RecordAdapter();
        settleTransView.setAdapter(settleAdapter);

        // Throttled so a quick double tap cannot settle twice; a zero balance closes the record
        // directly, while any other balance goes through the confirmation dialog.
        settleTv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                if (repayment == null) {
                    return;
                }

                // Nothing remains: mark as settled without a settlement transaction
                if (DecimalUtils.isZero(repayment.repaidAmount)) {
                    // pending set to true is what onPageRefresh reads to show the settled label
                    // and disable this button.
                    repayment.pending = true;
                    RepaymentDao.update(getBackupDatabase(), repayment);
                    refreshAll(true);
                    // This branch removes the remote item for every record type, whereas the
                    // dialog path removes it only for reimbursements.
                    CloudListSync.removeRemoteItem("settle_reimbursement_form");
                    return;
                }

                showSettleDialog();
            }
        });

        // Opens the add screen preset with the lend-side subtype for this record type, passing
        // dueTime and transferId, the same pair createSettleTransaction stores as installmentId
        // and lendingId.
        findViewById(R.id.lend_header).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                if (repayment.type == Transfer.TransferType.BORROWING) {
                    ActivityNavigator.openAddRepaymentTransaction(RepaymentDetailActivity.this, TransactionSubtype.TRANSFER_BORROWING,
                            repayment.dueTime, repayment.transferId);
                } else if (repayment.type == Transfer.TransferType.LENDING) {
                    ActivityNavigator.openAddRepaymentTransaction(RepaymentDetailActivity.this, TransactionSubtype.TRANSFER_LENDING,
                            repayment.dueTime, repayment.transferId);
                } else if (repayment.type == Transfer.TransferType.REIMBURSEMENT) {
                    ActivityNavigator.openAddRepaymentTransaction(RepaymentDetailActivity.this, TransactionSubtype.TRANSFER_REIMBURSEMENT_LENDING,
                            repayment.dueTime, repayment.transferId);
                }
            }
        });

        // Same as the lend header but with the payment-side subtype: borrowing maps to repayment,
        // lending to receipt, reimbursement to reimbursement receipt.
        findViewById(R.id.payment_header).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                if (repayment.type == Transfer.TransferType.BORROWING) {
                    ActivityNavigator.openAddRepaymentTransaction(RepaymentDetailActivity.this, TransactionSubtype.TRANSFER_REPAYMENT,
                            repayment.dueTime, repayment.transferId);
                } else if (repayment.type == Transfer.TransferType.LENDING) {
                    ActivityNavigator.openAddRepaymentTransaction(RepaymentDetailActivity.this, TransactionSubtype.TRANSFER_RECEIPT,
                            repayment.dueTime, repayment.transferId);
                } else if (repayment.type == Transfer.TransferType.REIMBURSEMENT) {
                    ActivityNavigator.openAddRepaymentTransaction(RepaymentDetailActivity.this, TransactionSubtype.TRANSFER_REIMBURSEMENT_RECEIPT,
                            repayment.dueTime, repayment.transferId);
                }
            }
        });

        // Opens the full list, reachable only when the section has more than three rows. It is
        // filtered by this repayment id, TRANSFER type and the lend-side subtype, newest first,
        // and the section title text becomes the filter name.
        lendTransMoreTv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                TransactionFilter filter = new TransactionFilter();
                filter.name = lendTransTv.getText().toString().trim();
                filter.type = TransactionType.TRANSFER;
                filter.repaymentId = repaymentId;
                filter.order = TransactionFilter.SortOrder.DATE_DESC;
                if (repayment.type == Transfer.TransferType.BORROWING) {
                    filter.subtype = TransactionSubtype.TRANSFER_BORROWING;
                } else if (repayment.type == Transfer.TransferType.LENDING) {
                    filter.subtype = TransactionSubtype.TRANSFER_LENDING;
                } else if (repayment.type == Transfer.TransferType.REIMBURSEMENT) {
                    filter.subtype = TransactionSubtype.TRANSFER_REIMBURSEMENT_LENDING;
                }
                ActivityNavigator.openTransactions(RepaymentDetailActivity.this, filter);
            }
        });

        paymentTransMoreTv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                TransactionFilter filter = new TransactionFilter();
                filter.name = paymentTransTv.getText().toString().trim();
                filter.type = TransactionType.TRANSFER;
                filter.repaymentId = repaymentId;
                filter.order = TransactionFilter.SortOrder.DATE_DESC;

                if (repayment.type == Transfer.TransferType.BORROWING) {
                    filter.subtype = TransactionSubtype.TRANSFER_REPAYMENT;
                } else if (repayment.type == Transfer.TransferType.LENDING) {
                    filter.subtype = TransactionSubtype.TRANSFER_RECEIPT;
                } else if (repayment.type == Transfer.TransferType.REIMBURSEMENT) {
                    filter.subtype = TransactionSubtype.TRANSFER_REIMBURSEMENT_RECEIPT;
                }
                ActivityNavigator.openTransactions(RepaymentDetailActivity.this, filter);
            }
        });

        settleTransMoreTv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                TransactionFilter filter = new TransactionFilter();
                filter.name = settleTransTv.getText().toString().trim();
                // Settlement rows have no single subtype, so this filter keeps every non-transfer
                // transaction carrying this repayment id.
                filter.rawWhere = "type!=" + String.valueOf(TransactionType.TRANSFER.code);
                filter.repaymentId = repaymentId;
                filter.order = TransactionFilter.SortOrder.DATE_DESC;
                ActivityNavigator.openTransactions(RepaymentDetailActivity.this, filter);
            }
        });

    }

    /**
     * Builds the settle transaction first and shows the dialog only if one could be built; nothing
     * is written until OK is pressed.
     */
    private void showSettleDialog() {
        if (settleDialog != null) {
            settleDialog.dismiss();
        }

        final Transaction transaction = createSettleTransaction();
        if (transaction == null) {
            return;
        }
        int messageRsdId;
        // The message resource follows the subtype picked in createSettleTransaction; each format
        // gets the unsigned amount, the signed amount and the subtype name, so a -150 bad-debt
        // expense supplies 150 and -150, both formatted to two decimals with the book's symbol.
        if (transaction.subtype == TransactionSubtype.INCOME_DEBT_RELIEF) {
            messageRsdId = R.string.repayment_settle_debt_relief;
        } else if (transaction.subtype == TransactionSubtype.EXPENSE_BORROWING_INTEREST) {
            messageRsdId = R.string.repayment_settle_borrowing_interest;
        } else if (transaction.subtype == TransactionSubtype.EXPENSE_LENDING_BAD_DEBT) {
            messageRsdId = R.string.repayment_settle_lending_bad_debt;
        } else if (transaction.subtype == TransactionSubtype.INCOME_LENDING_INTEREST) {
            messageRsdId = R.string.repayment_settle_lending_interest;
        } else if (transaction.subtype == TransactionSubtype.EXPENSE_REIMBURSEMENT_BAD_DEBT) {
            messageRsdId = R.string.repayment_settle_reimbursement_bad_debt;
        } else if (transaction.subtype == TransactionSubtype.INCOME_REIMBURSEMENT_ALLOWANCE) {
            messageRsdId = R.string.repayment_settle_reimbursement_allowance;
        } else {
            messageRsdId = 0;
        }

        String amountStr = MoneyFormatter.format(getApplicationContext(),
                Math.abs(transaction.amount), 2, currencySymbol);
        String amountStrWithSign = MoneyFormatter.format(getApplicationContext(),
                transaction.amount, 2, currencySymbol);
        String message = getString(messageRsdId, amountStr, amountStrWithSign,
                transaction.subtype.getName(getApplicationContext()));

        settleDialog = new ConfirmDialog(RepaymentDetailActivity.this);
        settleDialog.setTitle(R.string.repayment_settle);
        settleDialog.setMessage(message);
        settleDialog.setDoneButton(R.string.com_ok, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // The transaction is inserted before the record is flagged settled through
                // RepaymentDao, matching the zero-balance path, and only then is the page
                // refreshed.
                settleDialog.dismiss();
                TransactionDao.insertWithItems(getBackupDatabase(), transaction);
                repayment.pending = true;
                RepaymentDao.update(getBackupDatabase(), repayment);
                refreshAll(true);
                if (repayment.type == Transfer.TransferType.REIMBURSEMENT) {
                    CloudListSync.removeRemoteItem("settle_reimbursement_form");
                }
            }
        });
        settleDialog.show();
    }

    /**
     * Returns an unsaved transaction that books the remaining balance to the system account for
     * the record's kind. It returns null when there is no record, the balance is exactly zero or
     * the rates failed to load.
     */
    private Transaction createSettleTransaction() {
        if (repayment == null || repayment.repaidAmount == 0 || currencyHelper == null) {
            return null;
        }

        Transaction transaction = new Transaction();
        // The id is taken from TransactionDao now, but the row is only inserted when the settle
        // dialog is confirmed.
        transaction.id = TransactionDao.newTransactionId(getBackupDatabase());
        // Epoch seconds cast to int; the posting date is the same moment as the creation time.
        transaction.createTime = (int) (System.currentTimeMillis() / 1000);
        transaction.datePosted = transaction.createTime;
        // These two fields tie the transaction to the record, so listByRepaymentId later returns
        // it and onPageRefresh places it in the settlement list.
        transaction.lendingId = repayment.transferId;
        transaction.installmentId = repayment.dueTime;
        Account account = null;
        // A positive repayment.repaidAmount is still owed and a negative one was overpaid. For
        // borrowing, an unpaid rest becomes debt-relief income and an overpayment becomes interest
        // expense. Lending and reimbursement are the reverse: an unpaid rest is bad-debt expense
        // and an overpayment is interest or allowance income.
        if (repayment.type == Transfer.TransferType.BORROWING) {
            if (repayment.repaidAmount > 0) {
                transaction.type = TransactionType.INCOME;
                transaction.subtype = TransactionSubtype.INCOME_DEBT_RELIEF;
            } else {
                transaction.type = TransactionType.EXPENSE;
                transaction.subtype = TransactionSubtype.EXPENSE_BORROWING_INTEREST;
            }
            // The system account is looked up, or created, in the book's currency for each of the
            // three record types.
            account = AccountDao.findOrCreateBorrowingAccount(getApplicationContext(), getBackupDatabase(),
                    accountBook.currencyCode);
        } else if (repayment.type == Transfer.TransferType.LENDING) {
            if (repayment.repaidAmount > 0) {
                transaction.type = TransactionType.EXPENSE;
                transaction.subtype = TransactionSubtype.EXPENSE_LENDING_BAD_DEBT;
            } else {
                transaction.type = TransactionType.INCOME;
                transaction.subtype = TransactionSubtype.INCOME_LENDING_INTEREST;
            }
            account = AccountDao.findOrCreateLendingAccount(getApplicationContext(), getBackupDatabase(),
                    accountBook.currencyCode);
        } else if (repayment.type == Transfer.TransferType.REIMBURSEMENT) {
            if (repayment.repaidAmount > 0) {
                transaction.type = TransactionType.EXPENSE;
                transaction.subtype = TransactionSubtype.EXPENSE_REIMBURSEMENT_BAD_DEBT;
            } else {
                transaction.type = TransactionType.INCOME;
                transaction.subtype = TransactionSubtype.INCOME_REIMBURSEMENT_ALLOWANCE;
            }
            account = AccountDao.findOrCreateReimbursementAccount(getApplicationContext(), getBackupDatabase(),
                    accountBook.currencyCode);
        }
        // Income is stored positive and expense negative, whatever the sign of repayment.repaidAmount.
        // For example, lending with 150 still owed gives an EXPENSE of -150, and borrowing
        // overpaid by 200 (amount -200) gives an EXPENSE of -200.
        if (transaction.type == TransactionType.INCOME) {
            transaction.amount = Math.abs(repayment.repaidAmount);
        } else if (transaction.type == TransactionType.EXPENSE) {
            transaction.amount = -Math.abs(repayment.repaidAmount);
        }
        // The category is set only when the subtype has a default; otherwise categoryId is left as
        // constructed.
        Category defaultCategory = transaction.subtype.getDefaultCategory(getApplicationContext(), getBackupDatabase());
        if (defaultCategory != null) {
            transaction.categoryId = defaultCategory.id;
        }

        // The amount is in the book currency, which is also the base, hence baseRate 1; the
        // account rate converts from the book currency to the code the account keeps in remark.
        transaction.currencyCode = accountBook.currencyCode;
        transaction.baseCurrencyCode = accountBook.currencyCode;
        transaction.baseRate = 1;
        // If the type matched none of the three branches, no account fields are filled.
        if (account != null) {
            transaction.accountId = account.id;
            transaction.accountCurrencyCode = account.remark;
            transaction.accountRate = currencyHelper.convert(transaction.currencyCode, account.remark);
        }
        return transaction;
    }

    /**
     * Saved state takes priority over the launching intent, so the same record reopens after
     * recreation; both sources default to -1.
     */
    private void readArguments(Bundle savedInstanceState) {
        repaymentId = savedInstanceState != null ? savedInstanceState.getLong("repaymentId", -1L) :
                getIntent().getLongExtra("repaymentId", -1);
        accountBook = getCurrentAccountBook();
        currencySymbol = CurrencyRepository.getByCode(getApplicationContext(), accountBook.currencyCode).symbol;

        // A failed load is only printed; currencyHelper stays null and the rest of the screen
        // still works.
        try {
            currencyHelper = ExchangeRates.load(getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the header padding based on whether its list has rows: left and top 16dp, right is
     * verSize (14dp with a header, else 16dp), and bottom 0 when rows follow or 16dp when the list
     * is hidden. An empty payment list gives 16,16,14,16 dp and a GONE list view; a null list
     * counts as empty.
     */
    private void updateListPadding(List<Transaction> list, View header, View listView, boolean hasHeader) {
        int count = list != null ? list.size() : 0;
        int horSize = DensityUtils.dpToPx(getApplicationContext(), 16);
        int verSize = hasHeader ? DensityUtils.dpToPx(getApplicationContext(), 14) : horSize;
        if (count > 0) {
            header.setPadding(horSize, horSize, verSize, 0);
            listView.setVisibility(View.VISIBLE);
        } else {
            header.setPadding(horSize, horSize, verSize, horSize);
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Confirming hides the record rather than removing its row, and optionally deletes its
     * transactions.
     */
    private void showDeleteDialog() {
        if (repayment == null) {
            return;
        }
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        deleteDialog = new CheckConfirmDialog(this);
        deleteDialog.setTitle(repayment.name);
        // Reimbursements get their own message and checkbox text; borrowing and lending share one
        // pair.
        if (repayment.type == Transfer.TransferType.REIMBURSEMENT) {
            deleteDialog.setMessage(R.string.repayment_reimbursement_delete_message);
            deleteDialog.setCheckText(R.string.repayment_reimbursement_delete_check_text);
        } else {
            deleteDialog.setMessage(R.string.repayment_delete_message);
            deleteDialog.setCheckText(R.string.repayment_delete_check_text);
        }
        // The checkbox for also deleting linked transactions starts checked for unsettled records
        // and unchecked for settled ones.
        deleteDialog.setChecked(!repayment.pending);
        deleteDialog.getDoneView().setTextColor(getResources().getColor(R.color.red));
        deleteDialog.setDoneButton(R.string.app_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                // Visibility becomes INVISIBLE whatever the checkbox says; only when it is checked
                // does TransactionDao delete the transactions tied to transferId.
                RepaymentDao.updateVisibility(getBackupDatabase(),
                        repayment.transferId, Visibility.INVISIBLE);
                if (deleteDialog.isChecked()) {
                    TransactionDao.deleteByRepaymentId(getBackupDatabase(), repayment.transferId);
                }
                // Reloads before finishing so the screen underneath no longer shows the record,
                // then confirms with a toast.
                reload();
                finish();
                showToastRes(R.string.com_deleted);
            }
        });
        deleteDialog.show();
    }

    /**
     * Rebuilds every label, amount, button state and list from the database, using the views and
     * adapters created in initView.
     */
    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        // Looked up again on each refresh so changes written since the last one show up; a missing
        // record returns early and leaves the views as they were.
        repayment = repaymentId > 0 ? RepaymentDao.findById(getBackupDatabase(), repaymentId) : null;
        if (repayment == null) {
            return;
        }

        setTitleText(repayment.name);

        // Borrowing shows the balance in red and the other kinds in green. A repaidAmount of zero
        // or more is labelled as remaining, and a negative one as overpaid or over-received; the
        // number is always shown unsigned.
        if (repayment.type == Transfer.TransferType.BORROWING) {
            leftAmountTv.setTextColor(getResources().getColor(R.color.red));
            leftLabelTv.setText(repayment.repaidAmount >= 0 ? R.string.repayment_remaining_payable :
                    R.string.repayment_repayment_over);
        } else {
            leftAmountTv.setTextColor(getResources().getColor(R.color.green));
            leftLabelTv.setText(repayment.repaidAmount >= 0 ? R.string.repayment_remaining_receivable :
                    R.string.repayment_receipt_over);
        }
        leftAmountTv.setText(MoneyFormatter.format(getApplicationContext(), Math.abs(repayment.repaidAmount), 2, currencySymbol));

        if (repayment.type == Transfer.TransferType.BORROWING) {
            totalTv.setText(R.string.repayment_total_borrowing);
        } else if (repayment.type == Transfer.TransferType.LENDING) {
            totalTv.setText(R.string.repayment_total_lending);
        } else if (repayment.type == Transfer.TransferType.REIMBURSEMENT) {
            totalTv.setText(R.string.repayment_total_reimbursement);
        }
        totalAmountTv.setText(MoneyFormatter.format(getApplicationContext(), repayment.amount, 2, currencySymbol));

        if (repayment.type == Transfer.TransferType.BORROWING) {
            paymentTv.setText(R.string.repayment_amount_repaid);
        } else if (repayment.type == Transfer.TransferType.LENDING
                || repayment.type == Transfer.TransferType.REIMBURSEMENT) {
            paymentTv.setText(R.string.repayment_amount_received);
        }
        // Paid or received is derived as amount minus repaidAmount: amount 1000 with 300 left
        // shows 700 paid and 300 remaining, while repaidAmount -50 shows 1050 paid and 50 over.
        paymentAmountTv.setText(MoneyFormatter.format(getApplicationContext(),
                repayment.amount - repayment.repaidAmount, 2, currencySymbol));

        if (repayment.type == Transfer.TransferType.BORROWING) {
            lendTransTv.setText(R.string.app_transfer_borrowing);
            paymentTransTv.setText(R.string.app_transfer_repayment);
        } else if (repayment.type == Transfer.TransferType.LENDING) {
            lendTransTv.setText(R.string.app_transfer_lending);
            paymentTransTv.setText(R.string.app_transfer_receipt);
        } else if (repayment.type == Transfer.TransferType.REIMBURSEMENT) {
            lendTransTv.setText(R.string.app_transfer_reimbursement);
            paymentTransTv.setText(R.string.app_transfer_receipt);
        }

        // A settled record gets a grey, disabled button with the settled label; an open one gets a
        // green, enabled settle button.
        if (repayment.pending) {
            settleTv.setText(R.string.repayment_settled);
            settleTv.setBackgroundResource(R.drawable.skin_content_press_background_round2);
            settleTv.setTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
            settleTv.setEnabled(false);
        } else {
            settleTv.setText(R.string.repayment_settle);
            settleTv.setBackground(DrawableFactory.createGreenButtonBackground());
            settleTv.setTextColor(getResources().getColor(R.color.white));
            settleTv.setEnabled(true);
        }

        List<Transaction> lendList = new ArrayList<>();
        List<Transaction> paymentList = new ArrayList<>();
        List<Transaction> settleList = new ArrayList<>();
        // Each transaction lands in exactly one list: the three lend-side transfer subtypes, the
        // three payment-side ones, or settlement for any other subtype, such as the rows from
        // createSettleTransaction.
        List<Transaction> transactionList = TransactionDao.listByRepaymentId(getBackupDatabase(), repaymentId);
        if (transactionList != null && !transactionList.isEmpty()) {
            for (int i = 0; i < transactionList.size(); i++) {
                Transaction transaction = transactionList.get(i);
                if (transaction.subtype == TransactionSubtype.TRANSFER_BORROWING
                        || transaction.subtype == TransactionSubtype.TRANSFER_LENDING
                        || transaction.subtype == TransactionSubtype.TRANSFER_REIMBURSEMENT_LENDING) {
                    lendList.add(transaction);
                } else if (transaction.subtype == TransactionSubtype.TRANSFER_RECEIPT
                        || transaction.subtype == TransactionSubtype.TRANSFER_REPAYMENT
                        || transaction.subtype == TransactionSubtype.TRANSFER_REIMBURSEMENT_RECEIPT) {
                    paymentList.add(transaction);
                } else {
                    settleList.add(transaction);
                }
            }
        }

        // At most three rows per list are shown, in the order the DAO returned them; with five
        // lend rows the first three appear and the more link becomes visible.
        if (lendList.size() <= 3) {
            lendTransMoreTv.setVisibility(View.GONE);
            lendAdapter.setData(lendList);
        } else {
            lendTransMoreTv.setVisibility(View.VISIBLE);
            lendAdapter.setData(lendList.subList(0, 3));
        }
        updateListPadding(lendList, findViewById(R.id.lend_header), lendTransView, true);

        if (paymentList.size() <= 3) {
            paymentTransMoreTv.setVisibility(View.GONE);
            paymentAdapter.setData(paymentList);
        } else {
            paymentTransMoreTv.setVisibility(View.VISIBLE);
            paymentAdapter.setData(paymentList.subList(0, 3));
        }
        updateListPadding(paymentList, findViewById(R.id.payment_header), paymentTransView, true);

        // The settlement section is hidden entirely when empty, but its padding is still updated,
        // using its title as the header and no extra header spacing.
        if (settleList.isEmpty()) {
            settleTransLayout.setVisibility(View.GONE);
        } else {
            settleTransLayout.setVisibility(View.VISIBLE);
            if (settleList.size() <= 3) {
                settleTransMoreTv.setVisibility(View.GONE);
                settleAdapter.setData(settleList);
            } else {
                settleTransMoreTv.setVisibility(View.VISIBLE);
                settleAdapter.setData(settleList.subList(0, 3));
            }
        }
        updateListPadding(settleList, settleTransTv, settleTransView, false);
    }

    /**
     * Dismisses and clears each open dialog so none outlives the activity's window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (settleDialog != null) {
            settleDialog.dismiss();
            settleDialog = null;
        }
        if (renameDialog != null) {
            renameDialog.dismiss();
            renameDialog = null;
        }
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    /**
     * Only a positive id is saved; otherwise readArguments falls back to -1 on recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (repaymentId > 0) {
            outState.putLong("repaymentId", repaymentId);
        }
    }

    /**
     * The layout must be set before initView looks up views, and readArguments loads the id,
     * account book and symbol that later refreshes rely on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reapyment_detail);
        readArguments(savedInstanceState);
        initView();
    }

    /**
     * Prefills the current name with the cursor at the end and limits input to 128 characters; an
     * empty entry shows a hint toast and keeps the dialog open, otherwise the name is saved and
     * the page refreshed.
     */
    public void showRenameDialog() {
        if (repayment == null) {
            return;
        }

        if (renameDialog != null) {
            renameDialog.dismiss();
        }

        renameDialog = new EditDialog(this, true);
        renameDialog.setTitle(R.string.com_rename);
        renameDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
        ViewUtils.setTextAndSelectEnd(renameDialog.getEditText(), repayment.name);
        renameDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = renameDialog.getInputText();
                if (TextUtils.isEmpty(value)) {
                    showToastRes(R.string.repayment_input_reimbursement_form_name_hint);
                    return;
                }
                renameDialog.dismiss();
                repayment.name = value;
                RepaymentDao.update(getBackupDatabase(), repayment);
                refreshAll(true);
            }
        });
        renameDialog.show();
    }

    /**
     * Feeds one section's LinearView and keeps its own copy of the rows, so the sublists passed in
     * are not held.
     */
    private class RecordAdapter extends BaseAdapter {

        private final List<Transaction> items = new ArrayList<>();

        /**
         * Replaces all rows; null or empty input leaves the adapter empty, and listeners are
         * notified in every case.
         */
        public void setData(List<Transaction> data) {
            items.clear();
            if (data != null && !data.isEmpty()) {
                items.addAll(data);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since rows are only ever replaced as a whole.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new item view is built on every call and convertView is not reused; the filter
            // passes this repayment id to TransactionItemView.
            Transaction transaction = items.get(position);
            TransactionFilter filter = new TransactionFilter();
            filter.repaymentId = repaymentId;
            return TransactionItemView.createItemView(RepaymentDetailActivity.this, null, transaction,
                    DrawableFactory.createPressedRoundedBackground(RepaymentDetailActivity.this),
                    filter);
        }
    }

}
