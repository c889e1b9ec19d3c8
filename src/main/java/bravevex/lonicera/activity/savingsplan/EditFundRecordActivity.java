/*
 * Edits one savings-plan fund record, new or saved, and may write one linked transaction for it.
 * onCreate runs loadRecord, which takes the record from saved state or the intent, clones it,
 * looks up its plan and works out originalAmount. It then runs initViews, which builds three
 * groups of rows. Each dialog writes into the cloned record and calls reloadRecord, which fetches
 * the linked transaction again and redraws every group. saveRecord validates the record, stores it
 * and may insert a transaction. The delete action removes the record and every transaction keyed
 * by its plan id, type and id.
 */
package bravevex.lonicera.activity.savingsplan;


import bravevex.lonicera.R;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.account.ActivityResultDispatcher;
import bravevex.lonicera.activity.account.AccountSelectDialog;
import bravevex.lonicera.widget.AmountDialog;
import bravevex.lonicera.widget.SingleDateDialog;
import bravevex.lonicera.widget.GroupingView;

import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.model.DateTime;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.model.FundRecord;
import bravevex.lonicera.data.dao.FundRecordDao;
import bravevex.lonicera.activity.transactions.TransactionItemView;
import bravevex.lonicera.util.DecimalUtils;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.model.SavingsPlan;
import bravevex.lonicera.data.dao.SavingsPlanDao;
import bravevex.lonicera.model.SourceType;
import bravevex.lonicera.data.dao.RemarkDao;
import bravevex.lonicera.model.RemarkSource;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.TransactionQuery;
import bravevex.lonicera.model.TransactionType;

/**
 * 基金记录编辑
 */
public class EditFundRecordActivity extends TitleActivity {

    /**
     * Looked up from record.planId in loadRecord. When it is null, initViews does nothing, and
     * reloadRecord shows a toast and closes the screen.
     */
    public SavingsPlan plan;
    /**
     * Working copy cloned in loadRecord. Every dialog writes into it, and nothing reaches the
     * database until saveRecord or the delete action runs.
     */
    public FundRecord record;

    /**
     * Amount this record already counted against the plan when it was last saved: zero for a new
     * record or one that did not affect the plan. validateInput only checks the increase over this
     * value.
     */
    public double originalAmount;

    public GroupingView groupingView;
    /**
     * Picks the record icon. Activity results and permission results must be passed on to it, as
     * done in onActivityResult and onRequestPermissionsResult.
     */
    public ActivityResultDispatcher remarkDialog;
    /**
     * Kept as fields so an open dialog can be dismissed before a new one replaces it, and again in
     * onDestroy.
     */
    public AccountSelectDialog accountDialog;
    public ConfirmDialog deleteDialog;

    /**
     * Returns early without a record or a plan; reloadRecord is what reports that case and
     * finishes.
     */
    private void initViews() {
        if (record == null || plan == null) {
            return;
        }
        setMoreEnabled(false);
        // An id of zero or less marks an unsaved record, so only saved records get the delete
        // icon.
        if (record.id <= 0) {
            setTitleText(formatText(R.string.add_record_title, record.type.getTypeName(this)));
        } else {
            setTitleText(formatText(R.string.edit_record_title, record.type.getTypeName(this)));
            ImageView deleteItem = addIconAction(R.drawable.ic_delete, 0, null, getString(R.string.delete));
            deleteItem.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
            deleteItem.setColorFilter(getResources().getColor(R.color.title_icon));
            deleteItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDeleteDialog();
                }
            });

        }

        Button saveBtn = (Button) findViewById(R.id.save);
        saveBtn.setBackground(DrawableFactory.createGreenButtonBackground());
        // The throttled listener, built with 1000, sits between taps on save and saveRecord.
        saveBtn.setOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View v) {
                saveRecord();
            }
        });

        // The GroupingView must get its rows before any refresh method runs, because those methods
        // only show, hide or set values on rows added here.
        groupingView = (GroupingView) findViewById(R.id.grouping_view);
        groupingView.setActivity(this);
        groupingView.setShowHelp(true);
        groupingView.setSwitchNotChanged(true);
        initBasicItems();
        initAccountItems();
        initDetailItems();

        // Every click goes to all three handlers. Item ids repeat across groups (ITEM_NAME,
        // ITEM_FROM_ACCOUNT and ITEM_REMARK are all 1), so each handler checks the group id as
        // well as the item id.
        groupingView.setOnGroupingItemClickListener(new GroupingView.OnGroupingItemClickListener() {
            @Override
            public void onItemClick(GroupingView.Item item) {
                onBasicItemClick(item);
                onAccountItemClick(item);
                onDetailItemClick(item);
            }
        });
    }

    /**
     * 初始化基本项
     */
    private void initBasicItems() {
        //名称
        groupingView.addItem(GROUP_BASIC, ITEM_NAME, R.string.name_label, 0, null, getWrappedString(R.string.name));
        //金额
        groupingView.addItem(GROUP_BASIC, ITEM_AMOUNT, joinText(record.type.getTypeName(this), R.string.amount), 0, null, R.string.amount_hint);
        //日期
        FundRecord.Type type = record.type;
        // A wish expense labels its date as the wish date; other types use their type name plus
        // "date".
        if (type == FundRecord.Type.WISH_OUT) {
            groupingView.addItem(GROUP_BASIC, ITEM_TIME, R.string.wish_date, 0, null, 0);
        } else {
            groupingView.addItem(GROUP_BASIC, ITEM_TIME, joinText(type.getTypeName(this), R.string.date), 0, null, 0);
        }
        //影响计划
        groupingView.addItem(GROUP_BASIC, ITEM_AFFECTS_PLAN, R.string.affects_plan, 0, null, 0);
    }

    /**
     * 刷新基本项视图
     */
    private void refreshBasicItems() {
        // Name and affects-plan rows are shown only for wish expenses. Other types hide them, and
        // new manual records get affectsPlan set to true in loadRecord.
        FundRecord.Type type = record.type;
        if (type == FundRecord.Type.WISH_OUT) {
            //名称
            groupingView.showItem(GROUP_BASIC, ITEM_NAME);
            groupingView.setItemValue(GROUP_BASIC, ITEM_NAME, record.name);

            //影响计划
            groupingView.showItem(GROUP_BASIC, ITEM_AFFECTS_PLAN);
            groupingView.setItemValue(GROUP_BASIC, ITEM_AFFECTS_PLAN, record.affectsPlan);
        } else {
            groupingView.hideItem(GROUP_BASIC, ITEM_NAME);
            groupingView.hideItem(GROUP_BASIC, ITEM_AFFECTS_PLAN);
        }

        //金额
        groupingView.setItemValue(GROUP_BASIC, ITEM_AMOUNT, record.amount <= 0 ? null : MoneyFormatter.formatNumber(record.amount, 2));
        //日期
        groupingView.setItemValue(GROUP_BASIC, ITEM_TIME, MoneyFormatter.formatDate(this, record.time));
    }

    private void onBasicItemClick(GroupingView.Item item) {
        if (item.groupId == GROUP_BASIC && item.itemId == ITEM_NAME) {
            // The name is limited to 64 characters.
            showTextInputDialog(item.title, 64, record.name, new EditDialog.TextInputListener() {
                @Override
                public void onInput(String text) {
                    record.name = text;
                    reloadRecord();
                }
            });
        } else if (item.groupId == GROUP_BASIC && item.itemId == ITEM_AMOUNT) {
            // The dialog is prefilled only with a positive amount, so a new record with amount 0
            // opens empty.
            showAmountDialog(item.title, 0, 0, null, record.amount <= 0 ? null : record.amount, new AmountDialog.AmountListener() {
                @Override
                public void onAmount(double amount) {
                    // The amount is rounded to two decimals and stored as its absolute value, so
                    // entering -20 stores 20.
                    record.amount = Math.abs(DecimalUtils.roundScale(amount, 2));
                    reloadRecord();
                }
            });
        } else if (item.groupId == GROUP_BASIC && item.itemId == ITEM_TIME) {
            showDateDialog(null, new DateTime(record.time), new SingleDateDialog.OnDateSetListener() {
                @Override
                public void onDateSet(SingleDateDialog dialog, int year, int month, int day) {
                    record.time = new DateTime(year, month, day).toMillis();
                    reloadRecord();
                }
            });
        } else if (item.groupId == GROUP_BASIC && item.itemId == ITEM_AFFECTS_PLAN) {
            // Toggling calls syncRecordAmounts. Turning it on may copy account ids from the latest
            // same-type record's transaction; turning it off returns from that method at once.
            record.affectsPlan = !record.affectsPlan;
            syncRecordAmounts();
            reloadRecord();
        }
    }

    /**
     * 初始化账户相关项
     */
    public final void initAccountItems() {
        //转出账户
        groupingView.addItem(GROUP_ACCOUNT, ITEM_FROM_ACCOUNT, R.string.from_account, 0, null, R.string.optional);
        //转入账户
        groupingView.addItem(GROUP_ACCOUNT, ITEM_TO_ACCOUNT, R.string.to_account, 0, null, R.string.optional);
    }

    /**
     * 刷新账户组视图
     */
    public final void refreshAccountItems() {
        // The account rows show only while a transaction is still pending: the record affects the
        // plan and has no linked transaction. Once one exists, saveTransaction adds none, so
        // editing accounts here would have no effect.
        if (!isPendingTransaction()) {
            groupingView.collapseGroup(GROUP_ACCOUNT);
            return;
        }
        groupingView.expandGroup(GROUP_ACCOUNT);

        //转出账户
        groupingView.setItemValue(GROUP_ACCOUNT, ITEM_FROM_ACCOUNT, AccountDao.findNameById(getBackupDatabase(), record.fromAccountId));
        FundRecord.Type type = record.type;
        // A wish expense becomes an expense taken from one account, so it has no target account.
        if (type == FundRecord.Type.WISH_OUT) {
            //愿望支出没有转入账户
            groupingView.hideItem(GROUP_ACCOUNT, ITEM_TO_ACCOUNT);
        } else {
            //转入账户
            groupingView.showItem(GROUP_ACCOUNT, ITEM_TO_ACCOUNT);
            groupingView.setItemValue(GROUP_ACCOUNT, ITEM_TO_ACCOUNT, AccountDao.findNameById(getBackupDatabase(), record.toAccountId));
        }

        //账户分组标题
        groupingView.setGroupTitle(GROUP_ACCOUNT, R.string.transaction_accounts);
    }

    public final void onAccountItemClick(GroupingView.Item item) {
        if (item.groupId == GROUP_ACCOUNT && item.itemId == ITEM_FROM_ACCOUNT) {
            showAccountPicker(true);
        } else if (item.groupId == GROUP_ACCOUNT && item.itemId == ITEM_TO_ACCOUNT) {
            showAccountPicker(false);
        }
    }

    /**
     * from picks which id the choice writes. Choosing no account stores -1, which saveTransaction
     * treats as missing because it checks for ids of zero or less.
     */
    private void showAccountPicker(final boolean from) {
        if (accountDialog != null) {
            accountDialog.dismiss();
        }
        accountDialog = new AccountSelectDialog(this, getBackupDatabase());
        accountDialog.setOnAccountSelectListener(new AccountSelectDialog.OnAccountSelectListener() {
            @Override
            public void onAccountSelected(Account account) {
                if (from) {
                    record.fromAccountId = account != null ? account.id : -1;
                } else {
                    record.toAccountId = account != null ? account.id : -1;
                }
                reloadRecord();
            }
        });
        accountDialog.show();
    }

    /**
     * 初始化详细项
     */
    private void initDetailItems() {
        //图标（仅愿望支出显示）
        groupingView.addItem(GROUP_DETAIL, ITEM_REMARK, joinText(R.string.icon_prefix, R.string.icon), 0, null, 0);
        //备注
        groupingView.addItem(GROUP_DETAIL, ITEM_NOTE, R.string.note, 0, null, R.string.optional);
    }

    /**
     * 刷新详细项视图
     */
    private void refreshDetailItems() {
        FundRecord.Type type = record.type;
        // The icon row is shown only for wish expenses, with the drawable from
        // record.getIconRes().
        if (type == FundRecord.Type.WISH_OUT) {
            groupingView.showItem(GROUP_DETAIL, ITEM_REMARK);
            groupingView.setItemValue(GROUP_DETAIL, ITEM_REMARK, getDrawable(record.getIconRes()));
        } else {
            groupingView.hideItem(GROUP_DETAIL, ITEM_REMARK);
        }

        //备注
        groupingView.setItemValue(GROUP_DETAIL, ITEM_NOTE, record.note);
    }

    private void onDetailItemClick(GroupingView.Item item) {
        if (item.groupId == GROUP_DETAIL && item.itemId == ITEM_REMARK) {
            // The picked remark comes back through the OnRemarkChangeListener set in onCreate, not
            // here.
            remarkDialog.show(record.name);
        } else if (item.groupId == GROUP_DETAIL && item.itemId == ITEM_NOTE) {
            // The note is limited to 1024 characters.
            showTextInputDialog(item.title, 1024, record.note, null, new EditDialog.TextInputListener() {
                @Override
                public void onInput(String text) {
                    record.note = text;
                    reloadRecord();
                }
            });
        }
    }

    /**
     * 保存记录
     */
    private void saveRecord() {
        // validateInput returns true when the input is invalid, after it has already shown the
        // message, so true stops the save.
        if (validateInput()) {
            return;
        }

        // Captured before the next line assigns an id, because after that record.id is positive
        // and the record would look saved.
        boolean isNew = record.id <= 0;
        if (record.id <= 0) {
            record.id = FundRecordDao.nextId(getBackupDatabase());
            record.sortOrder = FundRecordDao.nextSortKey(getBackupDatabase());
        }
        // Amounts entered through the dialog are already non-negative. This clamps any other
        // negative value to 0 for records that affect the plan.
        if (record.affectsPlan) {
            record.amount = Math.max(0, record.amount);
        }

        FundRecordDao.save(getBackupDatabase(), record);
        // The remark is saved here only for new records. For saved records onRemarkChange stores
        // it at once, since the id is already known there.
        if (!TextUtils.isEmpty(record.remark) && isNew) {
            RemarkDao.saveRemark(LoniceraApplication.getInstance(), getBackupDatabase(), RemarkSource.Type.FUND_RECORD, String.valueOf(record.id), record.remark);
        }
        // Runs after the record is stored so the transaction key uses the final id.
        saveTransaction();

        showToastRes(R.string.saved);
        refreshAll(true);
        finish();
    }

    /**
     * Inserts at most one transaction. It needs the record to affect the plan, at least one
     * account id above zero, and no transaction already linked.
     */
    private void saveTransaction() {
        if (!record.affectsPlan) {
            return;
        }
        if (record.fromAccountId <= 0 && record.toAccountId <= 0) {
            return;
        }
        // linkedTransaction holds the transaction found by loadTransaction. Non-null means one already
        // exists, so a second is never added.
        if (record.linkedTransaction != null) {
            return;
        }

        Transaction transaction = new Transaction();
        // This plan id, type and record id key is also what loadTransaction queries and what the
        // delete action removes by.
        transaction.planKey = new SavingsPlan.RecordKey(record.planId, record.type, record.id);
        FundRecord.Type type = record.type;
        if (type == FundRecord.Type.WISH_OUT) {
            transaction.type = TransactionType.EXPENSE;
        } else {
            transaction.type = TransactionType.TRANSFER;
        }
        transaction.tradeType = type.getTradeType();
        transaction.categoryId = transaction.tradeType.getCategory(this, getBackupDatabase(), transaction.type).id;
        // Record time is in milliseconds and the transaction keeps whole seconds: 86,400,500 ms
        // becomes 86,400.
        transaction.datePosted = (int) (record.time / 1000);
        transaction.createTime = (int) (System.currentTimeMillis() / 1000);
        // The note joins the plan name, when a plan is loaded, with the record's own note.
        transaction.note = StringUtils.join(plan != null ? plan.name : null, record.note);

        // A wish expense is stored as a negative expense on the source account (30 becomes -30).
        // Other types are stored as a positive transfer between the two accounts.
        if (type == FundRecord.Type.WISH_OUT) {
            //愿望支出，记为支出
            transaction.amount = -Math.abs(record.amount);
            transaction.accountId = record.fromAccountId;
        } else {
            //其他类型，记为转账
            transaction.amount = Math.abs(record.amount);
            transaction.outAccountId = record.fromAccountId;
            transaction.inAccountId = record.toAccountId;
        }
        transaction.source = SourceType.USER;
        TransactionDao.insert(getBackupDatabase(), transaction);
    }

    /**
     * Returns true on an error and shows a message dialog. An empty errorText means the input is
     * valid.
     */
    private boolean validateInput() {
        String errorText = null;

        if (record.type == FundRecord.Type.WISH_OUT && TextUtils.isEmpty(record.name)) {
            //愿望支出未填名称
            errorText = getWrappedString(R.string.name);
        } else if (record.type.isOutgoing() && record.affectsPlan) {
            //取出类型且影响计划
            double savedAmount = plan.amount;
            // Only the increase over originalAmount must be covered by plan.amount. With
            // plan.amount 100 and originalAmount 80, a new amount of 150 needs 70 and passes,
            // while 200 needs 120 and fails.
            if (savedAmount < record.amount - originalAmount) {
                //已累计的金额不够
                errorText = getString(R.string.insufficient_savings, plan.name, MoneyFormatter.formatNumber(savedAmount, 2));
            }
        }

        if (!TextUtils.isEmpty(errorText)) {
            showMessageDialog(getString(R.string.tip), StringUtils.fromHtml(errorText));
            return true;
        }
        return false;
    }

    private String getWrappedString(int stringId) {
        return formatText(R.string.input_hint, stringId);
    }


    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        reloadRecord();
    }

    /**
     * Called after every edit. With no record or plan it closes the screen; otherwise it redraws
     * everything from the in-memory record.
     */
    private void reloadRecord() {
        if (record == null || plan == null) {
            showToastRes(R.string.record_not_found);
            finish();
            return;
        }

        // Fetched from the database on every reload, so isPendingTransaction and the transaction
        // card follow what is stored.
        record.linkedTransaction = loadTransaction(record.id);
        refreshBasicItems();
        refreshAccountItems();
        refreshDetailItems();
        groupingView.render();

        //记录图标
        ImageView remarkIv = groupingView.getItemImageView(GROUP_DETAIL, ITEM_REMARK);
        // The icon is loaded into the row's image view after render; it is skipped when no image
        // view is returned.
        if (remarkIv != null) {
            record.loadIcon(this, remarkIv);
        }

        // 关联交易
        refreshTransaction();
    }

    /**
     * 刷新关联交易显示
     */
    private void refreshTransaction() {
        // Hides the card when no transaction is linked. Otherwise it clears old children before
        // adding the new view, so repeated reloads do not stack cards.
        FrameLayout transactionLayout = (FrameLayout) findViewById(R.id.transaction_layout);
        if (record.linkedTransaction == null) {
            transactionLayout.setVisibility(View.GONE);
            return;
        }

        transactionLayout.setVisibility(View.VISIBLE);
        Drawable bgDrawable = DrawableFactory.createRoundedDrawable(this, getResources().getColor(R.color.card_background));
        View transactionView = TransactionItemView.createItemView(this, null, record.linkedTransaction, bgDrawable, null);
        transactionLayout.removeAllViews();
        transactionLayout.addView(transactionView);
    }

    /**
     * 加载与存取记录关联的交易
     */
    public final Transaction loadTransaction(long recordId) {
        // Unsaved records cannot have transactions yet, so no query is made.
        if (recordId <= 0) {
            return null;
        }

        TransactionQuery query = new TransactionQuery();
        query.key = new SavingsPlan.RecordKey(record.planId, record.type, recordId);
        List<Transaction> transactions = TransactionDao.query(getBackupDatabase(), query);
        if (transactions == null || transactions.isEmpty()) {
            return null;
        }
        // When several transactions share the key, only the first returned is used.
        return transactions.get(0);
    }

    /**
     * 是否尚未生成交易
     */
    public final boolean isPendingTransaction() {
        return record.affectsPlan && record.linkedTransaction == null;
    }

    /**
     * 加载记录信息
     */
    public void loadRecord(Bundle savedInstanceState) {
        //恢复原来的记录信息
        if (savedInstanceState != null) {
            // Saved state takes priority over the intent, so edits survive the activity being
            // recreated.
            record = (FundRecord) savedInstanceState.getSerializable("record");
        }

        // Marks a restored record so syncRecordAmounts is not run again over the account ids the
        // user already chose.
        boolean restored = record != null;

        //从Intent读取记录信息
        if (record == null) {
            record = (FundRecord) getIntent().getSerializableExtra("record");
        }

        if (record == null) {
            return;
        }
        // Works on a clone so edits leave the intent or saved-state object unchanged until save.
        this.record = record.clone();

        // New manual in and manual out records default to affecting the plan.
        if (this.record.id <= 0 && (this.record.type == FundRecord.Type.MANUAL_IN || this.record.type == FundRecord.Type.MANUAL_OUT)) {
            //手动存取默认影响计划
            this.record.affectsPlan = true;
        }

        plan = SavingsPlanDao.findById(getBackupDatabase(), this.record.planId);

        // A saved record counts its stored amount only if the stored copy affects the plan;
        // otherwise originalAmount is 0, so validateInput checks the full amount.
        if (this.record.id <= 0) {
            originalAmount = 0;
        } else {
            FundRecord originRecord = FundRecordDao.findById(getBackupDatabase(), this.record.id);
            if (originRecord == null || !originRecord.affectsPlan) {
                originalAmount = 0;
            } else {
                originalAmount = originRecord.amount;
            }
        }
        if (!restored) {
            syncRecordAmounts();
        }
    }

    /**
     * 当记录还没有生成交易时，尝试从同计划同类型的存取记录关联的交易中获取账户信息，同步给当前编辑的存取记录。
     */
    public final void syncRecordAmounts() {
        // Copies account ids rather than amounts, and only for records that affect the plan.
        if (record == null || !record.affectsPlan) {
            return;
        }

        // A saved record that already affected the plan, or already has a transaction, keeps its
        // own accounts.
        if (record.id > 0) {
            FundRecord originRecord = FundRecordDao.findById(getBackupDatabase(), record.id);
            if (originRecord != null && originRecord.affectsPlan) {
                //已保存的记录已影响计划，不需要同步
                return;
            }

            Transaction transaction = loadTransaction(record.id);
            if (transaction != null) {
                //已有关联交易，不需要同步
                return;
            }
        }

        // Defaults come from the latest record of the same plan and type, and only when that
        // record has a linked transaction.
        FundRecord r = FundRecordDao.findLatest(getBackupDatabase(), this.record.planId, this.record.type);
        if (r == null) {
            return;
        }

        Transaction tr = loadTransaction(r.id);
        if (tr == null) {
            return;
        }
        if (record.type == FundRecord.Type.WISH_OUT) {
            record.fromAccountId = tr.accountId;
        } else {
            record.fromAccountId = tr.outAccountId;
            record.toAccountId = tr.inAccountId;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_fund_record);

        // Must run before remarkDialog and initViews, which both use record.
        loadRecord(savedInstanceState);
        remarkDialog = new ActivityResultDispatcher(this);
        remarkDialog.setRemoveVisible(false);
        remarkDialog.setOnRemarkChangeListener(new ActivityResultDispatcher.OnRemarkChangeListener() {
            @Override
            public void onRemarkChange(String remark) {
                record.remark = remark;
                // Saved records store the remark at once; new ones store it in saveRecord once
                // they have an id.
                if (!TextUtils.isEmpty(record.remark) && record.id > 0) {
                    RemarkDao.saveRemark(LoniceraApplication.getInstance(), getBackupDatabase(), RemarkSource.Type.FUND_RECORD, String.valueOf(record.id), record.remark);
                }
                reloadRecord();
            }
        });

        initViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the working copy so loadRecord can restore unsaved edits.
        if (outState != null && record != null) {
            outState.putSerializable("record", record);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results with data are passed on to remarkDialog.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        remarkDialog.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        remarkDialog.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any open dialogs when the activity is destroyed.
        if (accountDialog != null) {
            accountDialog.dismiss();
        }
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
    }


    private void showDeleteDialog() {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        this.deleteDialog = new ConfirmDialog(this);

        deleteDialog.setTitle(record.getName(this));
        deleteDialog.setMessage(getString(R.string.delete_record_confirm, record.getName(this)));
        deleteDialog.getMessageView().setTextColor(getResources().getColor(R.color.warning));
        deleteDialog.setDoneButton(R.string.delete, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes the record, then every transaction with the same plan, type and id key,
                // then refreshes and closes the screen.
                deleteDialog.dismiss();
                //删除存取记录
                FundRecordDao.delete(getBackupDatabase(), record.id);
                //删除相关联的交易
                TransactionQuery query = new TransactionQuery();
                query.key = new SavingsPlan.RecordKey(record.planId, record.type, record.id);
                TransactionDao.delete(getBackupDatabase(), query);
                refreshAll(true);
                finish();
                showToastRes(R.string.deleted);
            }
        });
        deleteDialog.show();
    }


    /**
     * Group ids are unique, but item ids restart at 1 in each group, so a row is identified by
     * both ids.
     */
    private static final int GROUP_BASIC = 1;//基本项分组ID
    private static final int ITEM_NAME = 1;//名称
    private static final int ITEM_AMOUNT = 2;//金额
    private static final int ITEM_TIME = 3;//时间
    private static final int ITEM_AFFECTS_PLAN = 4;//影响计划

    private static final int GROUP_ACCOUNT = 2;//账户分组ID
    private static final int ITEM_FROM_ACCOUNT = 1;//转出账户
    private static final int ITEM_TO_ACCOUNT = 2;//转入账户

    private static final int GROUP_DETAIL = 3;//详细项分组ID
    private static final int ITEM_REMARK = 1;//图标
    private static final int ITEM_NOTE = 2;//备注
}
