/*
 * Shows the current account book's details and gives access to its settings and management
 * actions. Each onPageRefresh starts a LoadTask that reads totals and counts in the background and
 * hands them to the main thread as `summary`. refreshViews then fills the screen from that
 * summary, plus a few queries it makes directly. Members come from the server for online books
 * when the user is logged in, and from the local member database otherwise. Reset and delete
 * branch on the book's online flag. An offline book is changed only locally. An online book needs
 * network and login, and when the account has an email it also needs a password check (request
 * codes 10 and 20) before the server task runs. Most click handlers read the shared `summary`
 * field, which stays null until the first load finishes.
 */
package bravevex.lonicera.activity.accountbook;

import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.android.sdk.image.RemoteImageLoader;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.export.CsvExporter;
import bravevex.lonicera.activity.mactivity.CloudListSync;
import bravevex.lonicera.data.DatabaseUtils;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.config.AccountBookDao;
import bravevex.lonicera.data.dao.AccountBookInitializer;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.BlenderDao;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.data.dao.CycleTransactionDao;
import bravevex.lonicera.data.dao.MerchantDao;
import bravevex.lonicera.data.dao.ProjectDao;
import bravevex.lonicera.data.dao.RepaymentDao;
import bravevex.lonicera.data.dao.SyncManager;
import bravevex.lonicera.data.dao.TagDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.data.member.AccountBookMember;
import bravevex.lonicera.data.member.AccountBookMemberDao;
import bravevex.lonicera.data.member.MemberRole;
import bravevex.lonicera.data.sync.SyncOptions;
import bravevex.lonicera.data.sync.SyncRecordStore;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.Transfer;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.net.accountbook.DeleteTask;
import bravevex.lonicera.net.accountbook.UpdateTask;
import bravevex.lonicera.net.data.ResetTask;
import bravevex.lonicera.net.image.ImageStore;
import bravevex.lonicera.net.member.ChangeMemberTask;
import bravevex.lonicera.net.member.DeleteAccountBookTask;
import bravevex.lonicera.net.member.GetMembersTask;
import bravevex.lonicera.net.member.RemoveMemberTask;
import bravevex.lonicera.net.auth.AuthenticateAccountBookTask;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.ImageLoader;
import bravevex.lonicera.util.InputValidator;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.CircleImageView;
import bravevex.lonicera.widget.ConfirmDialog2;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.widget.LinearView;
import bravevex.lonicera.widget.ListDialog;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 账本详情界面
 */
public class AccountBookDetailActivity extends TitleActivity {

    /**
     * Backs MemberAdapter. loadMembers clears and refills it, sorted so the most recent sync time
     * comes first.
     */
    private List<AccountBookMember> members = new ArrayList<>();
    private MemberAdapter memberAdapter = new MemberAdapter();
    /**
     * Backs DataItemAdapter. refreshViews rebuilds it with the same five entries on every refresh.
     */
    private List<DataItem> dataItems = new ArrayList<>();
    private DataItemAdapter dataAdapter = new DataItemAdapter();
    /**
     * Dialogs are kept in fields so that opening one again can dismiss the earlier instance, and
     * so that onDestroy can dismiss every one of them.
     */
    private ListDialog weekStartMenu;
    private ListDialog monthStartMenu;
    private ListDialog yearStartMenu;
    private ListDialog memberMenu;
    private ConfirmDialog2 deleteAlert;
    private ConfirmDialog2 resetAlert;
    private ConfirmDialog2 memberAlert;
    private EditDialog passwordDialog;

    private ImageView coverIv;
    private TextView descriptionTv;
    private TextView tagTv;
    private TextView totalAssetsTv;
    private TextView totalExpendTv;
    private TextView totalIncomeTv;
    private LinearLayout cycleLl;
    private TextView cycleTv;
    private LinearLayout borrowingLl;
    private TextView borrowingTv;
    private TextView borrowingLeftTv;
    private LinearLayout lendingLl;
    private TextView lendingTv;
    private TextView lendingLeftTv;
    private LinearLayout reimbursementLl;
    private TextView reimbursementTv;
    private TextView reimbursementLeftTv;
    private TextView blenderTv;
    private LinearLayout weekStartLl;
    private TextView weekStartTv;
    private LinearLayout monthStartLl;
    private TextView monthStartTv;
    private LinearLayout yearStartLl;
    private TextView yearStartTv;

    private TextView exportTv;
    private TextView importTv;
    private TextView resetTv;
    private TextView deleteTv;

    private LinearLayout memberLl;
    private LinearView memberLv;

    private LinearView dataViewLv;

    /**
     * Assigned only in LoadTask.onPostExecute, so it is null until the first load completes.
     * refreshViews and refreshStartDates return early while it is null.
     */
    AccountBookSummary summary;        //当前账本概要信息

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the views are built here. Loading data and members starts in onPageRefresh.
        setContentView(R.layout.accountbook_detail);

        initViews();
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        // The task runs asynchronously, so the `summary` checked below is still the one from the
        // previous load, not the one this task will produce.
        new LoadTask().execute();

        // Members are resynced only when there is no earlier summary or it belongs to another
        // book. Example: the screen last showed book A and the current book is now B, so the ids
        // differ and syncMembers runs. If the current book is still A, the member list is left as
        // it is.
        if (summary != null && summary.accountBook != null) {
            AccountBook currentAccountBook = getCurrentAccountBook();
            if (currentAccountBook.id.equalsIgnoreCase(summary.accountBook.id)) {
                //如果账本和当前界面显示的账本一致，不做任何处理
                return;
            }
        }
        
        syncMembers();
    }

    /**
     * Uses the server list only when the book is online and the user is logged in. Otherwise it
     * shows the locally stored members straight away.
     */
    private void syncMembers() {
        final AccountBook accountBook = getCurrentAccountBook();
        if (!(accountBook.online && getPreferenceManager().isLoggedIn())) {
            loadMembers();
            return;
        }

        GetMembersTask task = new GetMembersTask();
        task.setUserId(getPreferenceManager().getUserId());
        task.setToken(getPreferenceManager().getUserToken());
        task.setAccountBookId(accountBook.id);
        // The callback is silent and onFinish is empty because no wait dialog is shown for this
        // background sync.
        task.setCallback(task.new ActivityCallback(this) {

            @Override
            public void onFinish() {

            }

            @Override
            public void onError(int code) {
                super.onError(code);
                // Only the no-network error gets its own toast. Every error path still falls back
                // to the locally stored members.
                if (code == R.string.app_no_network) {
                    showToastRes(R.string.accountbook_sync_member_need_network);
                }
                loadMembers();
            }

            @Override
            public void onSuccess(int code, List<AccountBookMember> members) {
                // Any code other than RC_OK leaves the stored members untouched and does not
                // reload the list.
                if (code == ResultCode.RC_OK) {
                    SQLiteDatabase userDb = getMemberDatabase();
                    // The delete and the insert share one transaction. If insertAll throws,
                    // endTransaction in the finally block rolls back the delete and the previous
                    // rows survive. The changes commit only when setTransactionSuccessful has been
                    // reached.
                    userDb.beginTransaction();
                    try {
                        AccountBookMemberDao.deleteByAccountBook(userDb, accountBook.id);
                        // A null or empty server list leaves this book with no member rows, and
                        // loadMembers then hides the member section.
                        if (members != null && !members.isEmpty()) {
                            AccountBookMemberDao.insertAll(userDb, members);
                        }
                        userDb.setTransactionSuccessful();
                    } finally {
                        userDb.endTransaction();
                    }

                    loadMembers();
                }
            }
        }.setSilent(true));
        TaskExecutor.execute(task);
    }

    private void initViews() {
        // Registers the two title actions, sizes the cover and wires both list views and every
        // click handler. The edit action and the three period-start rows require MANAGER role for
        // the current book before they do anything.
        setMoreEnabled(false);
        ImageView editIv = addIconAction(R.drawable.ic_action_edit, 0, null, getString(R.string.com_edit));
        editIv.setPadding(DensityUtils.dpToPx(this, 12), 0, DensityUtils.dpToPx(this, 12), 0);
        editIv.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        editIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the current user lacks MANAGER role, the tap ends here and the edit screen
                // is not opened.
                if (!checkCurrentPermission(MemberRole.MANAGER, true)) {
                    return;
                }
                ActivityNavigator.openAccountBookEdit(AccountBookDetailActivity.this, getCurrentAccountBook().id);
            }
        });

        ImageView changeIv = addIconAction(R.drawable.ic_change_black_24dp, 0, null, getString(R.string.accountbook_change));
        changeIv.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        changeIv.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        // This action uses an explicit 500 ms throttle, while the other rows use
        // ThrottledClickListener's default.
        changeIv.setOnClickListener(new ThrottledClickListener(500) {

            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openAccountBookList(AccountBookDetailActivity.this);
            }
        });

        coverIv = (ImageView) findViewById(R.id.cover_iv);
        //封面高度按屏幕宽度计算
        int width = getResources().getDisplayMetrics().widthPixels - DensityUtils.dpToPx(getApplicationContext(), 57);
        int height = (int) (width / 1.8F + DensityUtils.dpToPx(getApplicationContext(), 32));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        coverIv.setLayoutParams(params);

        descriptionTv = (TextView) findViewById(R.id.description_tv);
        tagTv = (TextView) findViewById(R.id.tag_tv);
        totalAssetsTv = (TextView) findViewById(R.id.total_assets_tv);
        totalExpendTv = (TextView) findViewById(R.id.total_expend_tv);
        totalIncomeTv = (TextView) findViewById(R.id.total_income_tv);

        exportTv = (TextView) findViewById(R.id.export_tv);
        importTv = (TextView) findViewById(R.id.import_tv);
        resetTv = (TextView) findViewById(R.id.reset_tv);

        memberLl = (LinearLayout) findViewById(R.id.member_ll);
        memberLv = (LinearView) findViewById(R.id.member_lv);
        memberLv.setAdapter(memberAdapter);
        // Both lists use a 1 px divider inset by 16 dp on each side, with separate params objects
        // for each list.
        LinearLayout.LayoutParams memberParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        memberParams.leftMargin = DensityUtils.dpToPx(getApplicationContext(), 16);
        memberParams.rightMargin = DensityUtils.dpToPx(getApplicationContext(), 16);
        memberLv.setDividerResource(R.color.skin_content_divider);
        memberLv.setDividerLayoutParams(memberParams);
        memberLv.setDividerEnabled(true);

        dataViewLv = (LinearView) findViewById(R.id.data_view_lv);
        dataViewLv.setAdapter(dataAdapter);
        LinearLayout.LayoutParams dataParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        dataParams.leftMargin = DensityUtils.dpToPx(getApplicationContext(), 16);
        dataParams.rightMargin = DensityUtils.dpToPx(getApplicationContext(), 16);
        dataViewLv.setDividerResource(R.color.skin_content_divider);
        dataViewLv.setDividerLayoutParams(dataParams);
        dataViewLv.setDividerEnabled(true);

        cycleLl = (LinearLayout) findViewById(R.id.cycle_ll);
        cycleLl.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openCycleTransaction(AccountBookDetailActivity.this);
            }
        });
        cycleTv = (TextView) findViewById(R.id.cycle_tv);

        borrowingLl = (LinearLayout) findViewById(R.id.borrowing_ll);
        borrowingLl.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The three repayment rows differ only in the transfer type passed. All three pass
                // -1 as the last argument.
                ActivityNavigator.openRepaymentList(AccountBookDetailActivity.this, Transfer.TransferType.BORROWING, -1);
            }
        });
        borrowingTv = (TextView) findViewById(R.id.borrowing_tv);
        borrowingLeftTv = (TextView) findViewById(R.id.borrowing_left_tv);

        lendingLl = (LinearLayout) findViewById(R.id.lending_ll);
        lendingLl.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openRepaymentList(AccountBookDetailActivity.this, Transfer.TransferType.LENDING, -1);
            }
        });
        lendingTv = (TextView) findViewById(R.id.lending_tv);
        lendingLeftTv = (TextView) findViewById(R.id.lending_left_tv);

        reimbursementLl = (LinearLayout) findViewById(R.id.reimbursement_ll);
        reimbursementLl.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openRepaymentList(AccountBookDetailActivity.this, Transfer.TransferType.REIMBURSEMENT, -1);
            }
        });
        reimbursementTv = (TextView) findViewById(R.id.reimbursement_tv);
        reimbursementLeftTv = (TextView) findViewById(R.id.reimbursement_left_tv);

        blenderTv = (TextView) findViewById(R.id.blender_tv);
        LinearLayout blenderLl = (LinearLayout) findViewById(R.id.blender_ll);
        blenderLl.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openBlenderList(AccountBookDetailActivity.this);
            }
        });

        weekStartLl = (LinearLayout) findViewById(R.id.week_start_ll);
        weekStartTv = (TextView) findViewById(R.id.week_start_tv);
        monthStartLl = (LinearLayout) findViewById(R.id.month_start_ll);
        monthStartTv = (TextView) findViewById(R.id.month_start_tv);
        yearStartLl = (LinearLayout) findViewById(R.id.year_start_ll);
        yearStartTv = (TextView) findViewById(R.id.year_start_tv);

        weekStartLl.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                // The week, month and year start rows each repeat the MANAGER check before opening
                // their menu.
                if (!checkCurrentPermission(MemberRole.MANAGER, true)) {
                    return;
                }
                showWeekStartMenu();
            }
        });
        monthStartLl.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                if (!checkCurrentPermission(MemberRole.MANAGER, true)) {
                    return;
                }
                showMonthStartMenu();
            }
        });
        yearStartLl.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                if (!checkCurrentPermission(MemberRole.MANAGER, true)) {
                    return;
                }
                showYearStartMenu();
            }
        });

        // Export and import run without any role check, unlike edit, the period starts and reset.
        exportTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CsvExporter exporter = new CsvExporter(AccountBookDetailActivity.this);
                exporter.export();
            }
        });

        importTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openSelectExcelFile(AccountBookDetailActivity.this);
            }
        });

        resetTv.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                // The role is checked against summary.accountBook instead of the current book, so
                // this tap relies on LoadTask having set `summary`.
                if (!checkAccountBookPermission(summary.accountBook, MemberRole.MANAGER, true)) {
                    return;
                }
                confirmReset();
            }
        });
        deleteTv = (TextView) findViewById(R.id.delete_tv);
        deleteTv.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                // Delete has no role check at this point. The role is used later, in
                // setImageCache, to choose between deleting the book on the server and only
                // unlinking it.
                confirmDelete();
            }
        });
    }

    private void refreshViews() {
        // These values are read on the main thread at each refresh, outside LoadTask: the cycle
        // transaction count, the three repayment balances and the blender count all come straight
        // from the backup database.
        if (summary == null) {
            return;
        }
        setTitleText(summary.accountBook.name);
        // The symbol is looked up once and reused for all six amounts below.
        String currencySymbol = CurrencyRepository.getByCode(getApplicationContext(), summary.accountBook.currencyCode).symbol;

        cycleTv.setText(getString(R.string.com_number_of_bi, CycleTransactionDao.countAll(getBackupDatabase())));
        ImageLoader.loadImageQuietly(this, summary.accountBook.getCoverPath(this), coverIv, null, false);

        // The sign of each remaining amount picks the label, and the amount itself is shown as an
        // absolute value. Example: a borrowing balance of -50 shows as 50.00 with the "repayment
        // over" label. A balance of exactly 0 still counts as "remaining payable".
        double borrowingLeft = RepaymentDao.sumUnfinishedLeftAmount(getBackupDatabase(), Transfer.TransferType.BORROWING);
        double lendingLeft = RepaymentDao.sumUnfinishedLeftAmount(getBackupDatabase(), Transfer.TransferType.LENDING);
        double reimbursementLeft = RepaymentDao.sumUnfinishedLeftAmount(getBackupDatabase(), Transfer.TransferType.REIMBURSEMENT);

        // Repayment amounts are shown with two decimals, while the totals further down use none.
        borrowingTv.setText(MoneyFormatter.format(getApplicationContext(), Math.abs(borrowingLeft), 2, currencySymbol));
        lendingTv.setText(MoneyFormatter.format(getApplicationContext(), Math.abs(lendingLeft), 2, currencySymbol));
        reimbursementTv.setText(MoneyFormatter.format(getApplicationContext(), Math.abs(reimbursementLeft), 2, currencySymbol));

        if (borrowingLeft >= 0) {
            borrowingLeftTv.setText(R.string.repayment_remaining_payable);
        } else {
            borrowingLeftTv.setText(R.string.repayment_repayment_over);
        }
        if (lendingLeft >= 0) {
            lendingLeftTv.setText(R.string.repayment_remaining_receivable);
        } else {
            lendingLeftTv.setText(R.string.repayment_receipt_over);
        }
        if (reimbursementLeft >= 0) {
            reimbursementLeftTv.setText(R.string.repayment_remaining_receivable);
        } else {
            reimbursementLeftTv.setText(R.string.repayment_receipt_over);
        }
        int blenderCount = BlenderDao.count(getBackupDatabase());
        blenderTv.setText(getString(R.string.app_people_count, blenderCount));

        descriptionTv.setText(summary.accountBook.description);
        // The tag line joins the creation date, online or offline, the book type label and the
        // localized currency name, each separated by two spaces.
        String tagText = MoneyFormatter.formatDate(getApplicationContext(), summary.accountBook.createTime);
        if (summary.accountBook.online) {
            tagText += "  " + getString(R.string.accountbook_online);
        } else {
            tagText += "  " + getString(R.string.accountbook_offline);
        }
        tagText += "  " + summary.accountBook.type.getLabel(getApplicationContext());
        tagText += "  " + CurrencyRepository.getByCode(getApplicationContext(), summary.accountBook.currencyCode).getLocalizedName(getApplicationContext());
        tagTv.setText(tagText);

        totalAssetsTv.setText(MoneyFormatter.format(getApplicationContext(), summary.totalAssets, 0, currencySymbol));
        totalExpendTv.setText(MoneyFormatter.format(getApplicationContext(), summary.totalExpend, 0, currencySymbol));
        totalIncomeTv.setText(MoneyFormatter.format(getApplicationContext(), summary.totalIncome, 0, currencySymbol));

        // The list is rebuilt from scratch so that both the counts and the fixed order
        // (transactions, projects, categories, merchants, labels) match the latest summary.
        dataItems.clear();
        dataItems.add(new DataItem(getString(R.string.app_transaction), getString(R.string.com_number_of_bi, summary.transactionCount), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the name is set on a new, otherwise default filter before the transaction
                // list opens.
                TransactionFilter filter = new TransactionFilter();
                filter.name = getString(R.string.app_all_transactions);
                ActivityNavigator.openTransactions(AccountBookDetailActivity.this, filter);
            }
        }));
        dataItems.add(new DataItem(getString(R.string.app_project), getString(R.string.com_number_of_ge, summary.projectCount), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openProject(AccountBookDetailActivity.this);
            }
        }));
        dataItems.add(new DataItem(getString(R.string.app_category), getString(R.string.com_number_of_ge, summary.categoryCount), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openCategoryManage(AccountBookDetailActivity.this);
            }
        }));
        dataItems.add(new DataItem(getString(R.string.app_merchant), getString(R.string.com_number_of_ge, summary.merchantCount), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openMerchant(AccountBookDetailActivity.this);
            }
        }));
        dataItems.add(new DataItem(getString(R.string.app_label), getString(R.string.com_number_of_ge, summary.labelCount), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openTag(AccountBookDetailActivity.this);
            }
        }));
        dataAdapter.notifyDataSetChanged();

        // The start-date labels are refreshed last, from the same summary.accountBook.
        refreshStartDates();
    }

    /**
     * 加载当前账本下的所有成员
     */
    void loadMembers() {
        // The list is emptied first, so a book with no stored members ends with an empty list and
        // a hidden section.
        members.clear();
        String accountBookId = getCurrentAccountBook().id;
        List<AccountBookMember> list = AccountBookMemberDao.listByAccountBook(getMemberDatabase(), accountBookId);
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                AccountBookMember member = list.get(i);
                // Each member gets the last sync time recorded for that user in this book's
                // read-only database before sorting.
                member.syncTime = SyncRecordStore.getLastSyncTime(getReadOnlyDatabase(accountBookId), member.userId, accountBookId);
            }
            // Sorts by descending syncTime, so a member at 200 comes before one at 100.
            // Collections.sort is stable, so members with equal times keep the order returned by
            // the database.
            Collections.sort(list, new Comparator<AccountBookMember>() {

                @Override
                public int compare(AccountBookMember lhs, AccountBookMember rhs) {
                    if (lhs.syncTime == rhs.syncTime) {
                        return 0;
                    }
                    return lhs.syncTime > rhs.syncTime ? -1 : 1;
                }
            });
            members.addAll(list);
        }

        // An empty result hides the whole member section. The adapter is notified only when there
        // is something to show.
        if (members == null || members.isEmpty()) {
            memberLl.setVisibility(View.GONE);
        } else {
            memberLl.setVisibility(View.VISIBLE);
            memberAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 密码认证
     *
     * @param requestCode 请求码，用于认证回调的处理
     */
    private void authenticate(String username, String password, final int requestCode) {
        // The current user's password is checked on the server. When the result is RC_OK,
        // requestCode picks the follow-up action, and any code other than 10 or 20 does nothing
        // further.
        AuthenticateAccountBookTask task = new AuthenticateAccountBookTask();
        task.setLoginName(username);
        task.setPassword(password);
        task.setCallback(task.new ActivityCallback(this) {

            @Override
            public void onFinish() {
                dismissWaitDialog();
            }

            @Override
            public void onSuccess(int code, Void data) {
                if (code == ResultCode.RC_OK) {
                    // These codes match the ones given to showPasswordDialog: confirmReset passes
                    // 10 and confirmDelete passes 20. Both paths reuse summary.accountBook as it
                    // is when the response arrives.
                    if (requestCode == 10) {    //重置账本
                        resetOnline(summary.accountBook);
                    } else if (requestCode == 20) {    //删除账本
                        setImageCache(summary.accountBook);
                    }
                    return;
                }

                // Known failure codes map to specific messages, and any other code falls back to
                // the generic error.
                int messageId;
                if (code == ResultCode.RC_USER_PASSWORD_MISMATHCH) {
                    //1001 : 用户密码不正确
                    messageId = R.string.com_password_incorrect;
                } else if (code == ResultCode.RC_USER_LOCKED) {
                    //1002 : 用户已锁定
                    messageId = R.string.login_erro_locked;
                } else if (code == ResultCode.RC_USER_DELETE) {
                    //1003 : 用户已删除
                    messageId = R.string.login_erro_deleted;
                } else {
                    messageId = R.string.com_unknown_error;
                }
                showToastRes(messageId);
            }
        });

        showWaitDialog();
        TaskExecutor.execute(task);
    }

    private void setImageCache(AccountBook accountBook) {
        // Users with MANAGER role delete the book on the server through deleteOnline. Anyone else
        // goes through unlinkOnline.
        if (checkCurrentPermission(MemberRole.MANAGER, false)) {
            deleteOnline(accountBook);
        } else {
            unlinkOnline(accountBook);
        }
    }

    /**
     * 显示成员操作菜单
     */
    private void showMemberMenu(final AccountBookMember member) {
        // A new menu is built for each tapped member so that its listeners capture that member,
        // and any menu still open is dismissed first.
        if (memberMenu != null) {
            memberMenu.dismiss();
        }
        memberMenu = new ListDialog(this);
        memberMenu.setTitle(member.getNickName());

        String[] operateMenus = getResources().getStringArray(R.array.accountbook_member_operate_menus);
        for (int i = 0; i < operateMenus.length; i++) {
            final int index = i;
            memberMenu.add(operateMenus[i], new ThrottledClickListener() {

                @Override
                public void onThrottledClick(View v) {
                    // Menu positions 0, 1 and 2 map to member, observer and remove. Any further
                    // entries in the string array do nothing when tapped.
                    if (index == 0) {   //设置为成员
                        showMemberRoleAlert(member, 0, MemberRole.MEMBER);
                    } else if (index == 1) {    //设置为观察员
                        showMemberRoleAlert(member, 1, MemberRole.OBSERVER);
                    } else if (index == 2) {   //移除
                        showMemberRoleAlert(member, 2, null);
                    }
                }
            });
        }
        memberMenu.setCancelable(true);
        memberMenu.setCanceledOnTouchOutside(true);
        memberMenu.show();
    }

    /**
     * 显示成员操作提示框
     * @param action 更新操作动作。0 : 设置为成员 ， 1 ： 设置为观察员 , 2 ： 移除
     */
    private void showMemberRoleAlert(final AccountBookMember member, final int action, final MemberRole newRole) {
        // The previous alert is dismissed and a new one is created, so the red confirm color set
        // for a removal never carries over to a later role change.
        if (memberAlert != null) {
            memberAlert.dismiss();
        }
        memberAlert = new ConfirmDialog2(this);
        String message;
        // For action 2 the caller passes a null newRole, and this branch never reads it. The
        // role-change branch is reached only with actions 0 and 1, which always pass a role.
        if (action == 2) {
            //移除成员操作
            message = getString(R.string.accountbook_member_remove_alert, member.getNickName(), member.bookName);
        } else {
            //修改成员角色操作
            message = getString(R.string.accountbook_member_role_update_alert, member.getNickName(), newRole.getName(getApplicationContext()));
        }
        memberAlert.setMessage(message);

        int confirmText;
        if (action == 2) {
            memberAlert.setConfirmTextColor(getResources().getColor(R.color.red));
            confirmText = R.string.app_remove;
        } else {
            confirmText = R.string.app_ok;
        }
        memberAlert.setConfirmText(confirmText);
        memberAlert.setConfirmListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                memberAlert.dismiss();
                // On confirm, the operation is chosen by `action`, not by newRole. newRole only
                // feeds the message text.
                if (action == 0) {
                    updateMemberRole(member, MemberRole.MEMBER);
                } else if (action == 1) {
                    updateMemberRole(member, MemberRole.OBSERVER);
                } else if (action == 2) {
                    removeMember(member);
                }
            }
        });
        memberAlert.show();
    }

    /**
     * 更新成员角色
     */
    private void updateMemberRole(final AccountBookMember member, final MemberRole newRole) {
        // The server is called first. The local member row is updated only after RC_OK, and the
        // list is then reloaded from the database.
        ChangeMemberTask task = new ChangeMemberTask();
        task.setUserId(getPreferenceManager().getUserId());
        task.setToken(getPreferenceManager().getUserToken());
        task.setAccountBookId(member.bookId);
        task.setMemberUserId(member.userId);
        task.setRole(newRole);
        task.setCallback(task.new ActivityCallback(this) {

            @Override
            public void onFinish() {
                dismissWaitDialog();
            }

            @Override
            public void onSuccess(int code, Void data) {
                if (code == ResultCode.RC_OK) {
                    // The member object is changed in place before it is written, but loadMembers
                    // rebuilds the list from the database anyway.
                    member.role = newRole;
                    AccountBookMemberDao.update(getMemberDatabase(), member);
                    showToast(getString(R.string.accountbook_member_role_update_success, member.getNickName(), newRole.getName(getApplicationContext())));
                    loadMembers();
                    return;
                }

                if (code == ResultCode.RC_USER_DELETE) {
                    showToastRes(R.string.user_delete);
                } else if (code == 8402) {
                    showToastRes(R.string.accountbook_not_exists);
                } else if (code == 9402) {
                    showToastRes(R.string.accountbook_member_not_exists);
                } else if (code == ResultCode.RC_NOT_ALLOWED) {
                    showToastRes(R.string.app_not_allowed);
                } else {
                    showToastRes(R.string.com_unknown_error);
                }
            }
        });
        showWaitDialog();
        TaskExecutor.execute(task);
    }

    /**
     * 刷新各种日期汇总
     */
    void refreshStartDates() {
        // Returns early when `summary` is null or has no book.
        if (summary == null || summary.accountBook == null) {
            return;
        }
        // The week start is read through getDefaultWeekStart with a context, while the month and
        // year starts use plain getters.
        weekStartTv.setText(MoneyFormatter.formatWeekStart(getApplicationContext(), summary.accountBook.getDefaultWeekStart(getApplicationContext())));
        monthStartTv.setText(MoneyFormatter.formatMonthStart(getApplicationContext(), summary.accountBook.getMonthStart()));
        yearStartTv.setText(MoneyFormatter.formatYearStart(getApplicationContext(), summary.accountBook.getYearStart()));
    }

    /**
     * 显示删除账本提示框
     */
    private void confirmDelete() {
        // The dialog is built once and reused. Its listener reads `summary` at tap time, so it
        // always acts on the latest loaded book.
        if (deleteAlert == null) {
            deleteAlert = new ConfirmDialog2(this);
            deleteAlert.setMessage(R.string.accountbook_delete_alert);
            deleteAlert.setConfirmTextColor(getResources().getColor(R.color.red));
            deleteAlert.setConfirm(R.string.app_delete, new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    deleteAlert.dismiss();
                    // The last remaining book cannot be deleted. Example: with one book in the
                    // user database the toast shows and nothing changes.
                    if (AccountBookDao.count(getUserDatabase()) <= 1) {
                        showToastRes(R.string.accountbook_must_keep_one);
                        return;
                    }

                    if (!summary.accountBook.online) {
                        // An offline book is removed only from the local databases, with no server
                        // call, and the screen closes.
                        deleteLocalData(summary.accountBook);
                        showToastRes(R.string.com_deleted);
                        finish();
                        return;
                    }

                    if (!KeyboardUtils.isNetworkAvailable(getApplicationContext())) {
                        showToastRes(R.string.accountbook_delete_no_network);
                        return;
                    }
                    if (!getPreferenceManager().isLoggedIn()) {
                        showToastRes(R.string.accountbook_delete_no_login);
                        return;
                    }
                    // The password check uses the email as login name, so an account without an
                    // email goes straight to setImageCache. Any other account must enter its
                    // password first (request code 20).
                    if (TextUtils.isEmpty(getPreferenceManager().getUserEmail())) {
                        setImageCache(summary.accountBook);
                    } else {
                        showPasswordDialog(20);
                    }
                }
            });
        }
        deleteAlert.show();
    }

    /**
     * 确认重置账本提示框
     */
    private void confirmReset() {
        // The dialog is built once like deleteAlert. The checks run in the same order as for
        // delete, but there is no minimum book count.
        if (resetAlert == null) {
            resetAlert = new ConfirmDialog2(this);
            resetAlert.setMessage(R.string.accountbook_reset_data_alert);
            resetAlert.setConfirmTextColor(getResources().getColor(R.color.red));
            resetAlert.setConfirm(R.string.com_reset, new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    resetAlert.dismiss();

                    if (!summary.accountBook.online) {
                        // An offline reset wipes and reseeds the local data, then onPageRefresh
                        // reloads the summary.
                        resetLocalData(summary.accountBook);
                        showToastRes(R.string.com_reset_completed);
                        onPageRefresh();
                        return;
                    }
                    if (!KeyboardUtils.isNetworkAvailable(getApplicationContext())) {
                        showToastRes(R.string.accountbook_reset_no_network);
                        return;
                    }
                    if (!getPreferenceManager().isLoggedIn()) {
                        showToastRes(R.string.accountbook_reset_no_login);
                        return;
                    }
                    if (TextUtils.isEmpty(getPreferenceManager().getUserEmail())) {
                        resetOnline(summary.accountBook);
                    } else {
                        // Accounts with an email are asked for their password with request code
                        // 10. After a successful check, authenticate calls resetOnline.
                        showPasswordDialog(10);
                    }
                }
            });
        }
        resetAlert.show();
    }

    /**
     * 显示每周从周几开始的菜单
     */
    private void showWeekStartMenu() {
        // A new menu is built on each open, and any menu still open is dismissed first.
        if (weekStartMenu != null) {
            weekStartMenu.dismiss();
        }
        weekStartMenu = new ListDialog(this);
        weekStartMenu.setTitle(R.string.accountbook_week_start);
        String[] weekStartMenus = MoneyFormatter.getWeekStartNames(getApplicationContext());
        for (int i = 0; i < weekStartMenus.length; i++) {
            final int index = i;
            weekStartMenu.add(weekStartMenus[i], new ThrottledClickListener() {

                @Override
                public void onThrottledClick(View v) {
                    // The week start is stored one-based: the first menu entry saves 1.
                    int newWeekStart = index + 1;
                    // The change is made on a copy, so summary.accountBook stays as it is unless
                    // saveAccountBook succeeds and swaps the copy in.
                    AccountBook data = summary.accountBook.copy();
                    data.setWeekStart(newWeekStart);
                    data.updateTime = System.currentTimeMillis();
                    saveAccountBook(data);
                }
            });
        }
        weekStartMenu.setCancelable(true);
        weekStartMenu.setCanceledOnTouchOutside(true);
        weekStartMenu.show();
    }

    /**
     * 显示月初从几号开始的菜单
     */
    private void showMonthStartMenu() {
        if (monthStartMenu != null) {
            monthStartMenu.dismiss();
        }
        monthStartMenu = new ListDialog(this);
        monthStartMenu.setTitle(R.string.accountbook_month_start);
        String[] monthStartMenus = MoneyFormatter.getMonthStartNames(getApplicationContext());
        for (int i = 0; i < monthStartMenus.length; i++) {
            final int index = i;
            monthStartMenu.add(monthStartMenus[i], new ThrottledClickListener() {

                @Override
                public void onThrottledClick(View v) {
                    // The month start is also one-based: the first entry means day 1.
                    int newMonthStart = index + 1;
                    AccountBook data = summary.accountBook.copy();
                    data.setMonthStart(newMonthStart);
                    data.updateTime = System.currentTimeMillis();
                    saveAccountBook(data);
                    // Only the month-start change does this. It runs as soon as saveAccountBook
                    // returns, which for an online book is before the server has answered.
                    CloudListSync.removeRemoteItem("modify_month_start");
                }
            });
        }
        monthStartMenu.setCancelable(true);
        monthStartMenu.setCanceledOnTouchOutside(true);
        monthStartMenu.show();
    }

    /**
     * 显示年初第几个月开始的菜单
     */
    private void showYearStartMenu() {
        if (yearStartMenu != null) {
            yearStartMenu.dismiss();
        }
        yearStartMenu = new ListDialog(this);
        yearStartMenu.setTitle(R.string.accountbook_year_start);
        String[] yearStartMenus = MoneyFormatter.getYearStartNames(getApplicationContext());
        for (int i = 0; i < yearStartMenus.length; i++) {
            final int index = i;
            yearStartMenu.add(yearStartMenus[i], new ThrottledClickListener() {

                @Override
                public void onThrottledClick(View v) {
                    // The year start is stored as the zero-based index: the first entry saves 0,
                    // unlike the week and month starts, which add one.
                    int newYearStart = index;
                    AccountBook data = summary.accountBook.copy();
                    data.setYearStart(newYearStart);
                    data.updateTime = System.currentTimeMillis();
                    saveAccountBook(data);
                }
            });
        }
        yearStartMenu.setCancelable(true);
        yearStartMenu.setCanceledOnTouchOutside(true);
        yearStartMenu.show();
    }

    /**
     * 删除本地账本数据
     */
    private void deleteLocalData(AccountBook accountBook) {
        // Only these two deletions happen here: the book row in the user database and its member
        // rows in the member database.
        AccountBookDao.deleteById(getUserDatabase(), accountBook.id);
        AccountBookMemberDao.deleteByAccountBook(getMemberDatabase(), accountBook.id);
    }

    /**
     * 移除账本成员
     */
    private void removeMember(final AccountBookMember member) {
        // Same request fields as updateMemberRole minus the role. After RC_OK the local row is
        // deleted by member.id and the list is reloaded.
        RemoveMemberTask task = new RemoveMemberTask();
        task.setUserId(getPreferenceManager().getUserId());
        task.setToken(getPreferenceManager().getUserToken());
        task.setAccountBookId(member.bookId);
        task.setMemberUserId(member.userId);
        task.setCallback(task.new ActivityCallback(this) {

            @Override
            public void onFinish() {
                dismissWaitDialog();
            }

            @Override
            public void onSuccess(int code, Void data) {
                if (code == ResultCode.RC_OK) {
                    AccountBookMemberDao.delete(getMemberDatabase(), member.id);
                    showToast(getString(R.string.accountbook_member_remove_success, member.getNickName()));
                    loadMembers();
                    return;
                }

                if (code == ResultCode.RC_USER_DELETE) {
                    showToastRes(R.string.user_delete);
                } else if (code == 8402) {
                    showToastRes(R.string.accountbook_not_exists);
                } else if (code == 9402) {
                    showToastRes(R.string.accountbook_member_not_exists);
                } else if (code == ResultCode.RC_NOT_ALLOWED) {
                    showToastRes(R.string.app_not_allowed);
                } else {
                    showToastRes(R.string.com_unknown_error);
                }
            }
        });
        showWaitDialog();
        TaskExecutor.execute(task);
    }

    /**
     * 重置本地账本数据
     */
    private void resetLocalData(AccountBook accountBook) {
        //清空账本下的数据
        DatabaseUtils.clearAllTables(getBookDatabase(accountBook.id));
        // Together with the clear just above, four databases tied to the book id are emptied.
        // initLocalData then reseeds them, so the clearing has to come first or it would erase the
        // seed data.
        DatabaseUtils.clearAllTables(getReadOnlyDatabase(accountBook.id));
        DatabaseUtils.clearAllTables(getBookDatabaseCache().getCurrentDatabase(accountBook.id));
        DatabaseUtils.clearAllTables(getAccountDatabase(accountBook.id));

        //初始化数据
        initLocalData(accountBook);
    }

    /**
     * 初始化本地账本数据
     */
    private void initLocalData(AccountBook accountBook) {
        //重置完成后的初始化工作
        SQLiteDatabase db = getBookDatabase(accountBook.id);
        // Seed data goes into the book's database first. The sync record step runs afterwards so
        // that it sees the seeded rows, and it uses INIT priority.
        AccountBookInitializer.loadInitData(getApplicationContext(), accountBook, db);
        SyncManager.saveRecordsFromWorkDb((LoniceraApplication) getApplication(), getPreferenceManager().getUserId(), accountBook.id, SyncOptions.NotifyPriority.INIT);
    }

    /**
     * 在线删除账本
     */
    private void deleteOnline(final AccountBook accountBook) {
        // The server deletes the book first. Only after RC_OK are the cover and logo images
        // removed from ImageStore, the local rows deleted and the screen closed.
        DeleteTask task = new DeleteTask();
        task.setUserId(getPreferenceManager().getUserId());
        task.setToken(getPreferenceManager().getUserToken());
        task.setAccountBookId(accountBook.id);
        task.setCallback(task.new ActivityCallback(this) {

            @Override
            public void onFinish() {
                dismissWaitDialog();
            }

            @Override
            public void onSuccess(int code, Void data) {
                if (code == ResultCode.RC_OK) {
                    ImageStore.remove(getApplicationContext(), accountBook.coverId);
                    ImageStore.remove(getApplicationContext(), accountBook.logoId);
                    deleteLocalData(accountBook);
                    showToastRes(R.string.com_deleted);
                    finish();
                } else if (code == ResultCode.RC_NOT_ALLOWED) {
                    showToastRes(R.string.app_not_allowed);
                } else {
                    showToastRes(R.string.com_unknown_error);
                }
            }
        });
        showWaitDialog();
        TaskExecutor.execute(task);
    }

    /**
     * 在线解除分享的账本
     */
    private void unlinkOnline(final AccountBook accountBook) {
        // The unlink path is taken by users without MANAGER role in setImageCache.
        DeleteAccountBookTask task = new DeleteAccountBookTask();
        task.setUserId(getPreferenceManager().getUserId());
        task.setToken(getPreferenceManager().getUserToken());
        task.setAccountBookId(accountBook.id);
        task.setCallback(task.new ActivityCallback(this) {

            @Override
            public void onFinish() {
                dismissWaitDialog();
            }

            @Override
            public void onSuccess(int code, Void data) {
                // RC_OK and the two numeric codes used elsewhere for a missing book or member all
                // count as success here, so local data is removed in all three cases.
                if (code == ResultCode.RC_OK || code == 8402 || code == 9402) {
                    deleteLocalData(accountBook);
                    showToastRes(R.string.com_deleted);
                    finish();
                } else if (code == ResultCode.RC_NOT_ALLOWED) {
                    showToastRes(R.string.app_not_allowed);
                } else {
                    showToastRes(R.string.com_unknown_error);
                }
            }
        });
        showWaitDialog();
        TaskExecutor.execute(task);
    }

    /**
     * 在线重置账本
     */
    private void resetOnline(final AccountBook accountBook) {
        // The server reset comes first. Local data is cleared and reseeded only after RC_OK, and
        // any other code shows the generic error.
        ResetTask task = new ResetTask();
        task.setUserId(getPreferenceManager().getUserId());
        task.setToken(getPreferenceManager().getUserToken());
        task.setAccountBookId(accountBook.id);
        task.setCallback(task.new ActivityCallback(this) {

            @Override
            public void onFinish() {
                dismissWaitDialog();
            }

            @Override
            public void onSuccess(int code, Void data) {
                if (code == ResultCode.RC_OK) {
                    resetLocalData(accountBook);
                    showToastRes(R.string.com_reset_completed);
                    onPageRefresh();
                } else {
                    showToastRes(R.string.com_unknown_error);
                }
            }
        });
        showWaitDialog();
        TaskExecutor.execute(task);
    }

    /**
     * 显示输入密码对话框
     * @param requestCode 请求码
     */
    private void showPasswordDialog(final int requestCode) {
        // Input is limited to 32 characters and masked. An empty or invalid password shows a toast
        // and keeps the dialog open. A valid one closes the dialog and calls authenticate with the
        // user's email as login name.
        if (passwordDialog != null) {
            passwordDialog.dismiss();
        }
        passwordDialog = new EditDialog(this, true);
        passwordDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        passwordDialog.getEditText().setHint(R.string.com_enter_login_password);
        passwordDialog.getEditText().setTransformationMethod(new PasswordTransformationMethod());
        passwordDialog.setTitle(R.string.com_password_authentication);
        passwordDialog.setDoneButton(R.string.com_ok, new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                String password = passwordDialog.getInputText();
                if (TextUtils.isEmpty(password)) {
                    showToastRes(R.string.com_enter_login_password);
                    return;
                }
                if (!InputValidator.isValidPassword(password)) {
                    showToastRes(R.string.login_input_password_hint);
                    return;
                }

                passwordDialog.dismiss();
                authenticate(getPreferenceManager().getUserEmail(), password, requestCode);
            }
        });
        passwordDialog.show();
    }

    /**
     * 保存账本
     */
    private void saveAccountBook(final AccountBook accountBook) {
        // An offline book is saved locally at once. An online book is saved locally only after the
        // server returns RC_OK. Both paths then swap the new copy into `summary`, refresh the
        // start dates, show a toast and call refreshAll(true).
        if (!accountBook.online) {
            AccountBookDao.update(getUserDatabase(), accountBook);
            if (this.summary != null) {
                this.summary.accountBook = accountBook;
                refreshStartDates();
            }
            showToastRes(R.string.accountbook_updated);
            refreshAll(true);
            return;
        }

        UpdateTask task = new UpdateTask();
        task.setUserId(getPreferenceManager().getUserId());
        task.setToken(getPreferenceManager().getUserToken());
        task.setAccountBook(accountBook);
        task.setCallback(task.new ActivityCallback(this) {

            @Override
            public void onFinish() {
                dismissWaitDialog();
            }

            @Override
            public void onSuccess(int code, Void data) {
                if (code == ResultCode.RC_OK) {
                    AccountBookDao.update(getUserDatabase(), accountBook);
                    if (AccountBookDetailActivity.this.summary != null) {
                        AccountBookDetailActivity.this.summary.accountBook = accountBook;
                        refreshStartDates();
                    }
                    showToastRes(R.string.accountbook_updated);
                    refreshAll(true);
                } else if (code == ResultCode.RC_NOT_EXISTS) {
                    showToastRes(R.string.accountbook_not_exists);
                } else if (code == ResultCode.RC_NOT_ALLOWED) {
                    showToastRes(R.string.app_not_allowed);
                } else {
                    showToastRes(R.string.com_unknown_error);
                }
            }
        });
        showWaitDialog();
        TaskExecutor.execute(task);
    }

    @Override
    protected void onDestroy() {
        // All eight dialog fields are dismissed if they were ever created, so none stays attached
        // to the finished activity.
        super.onDestroy();
        if (deleteAlert != null) {
            deleteAlert.dismiss();
        }
        if (resetAlert != null) {
            resetAlert.dismiss();
        }
        if (memberMenu != null) {
            memberMenu.dismiss();
        }
        if (memberAlert != null) {
            memberAlert.dismiss();
        }
        if (weekStartMenu != null) {
            weekStartMenu.dismiss();
        }
        if (monthStartMenu != null) {
            monthStartMenu.dismiss();
        }
        if (yearStartMenu != null) {
            yearStartMenu.dismiss();
        }
        if (passwordDialog != null) {
            passwordDialog.dismiss();
        }
    }

    /**
     * One row of the data list: a label, a count text and the screen that a tap opens.
     */
    private class DataItem {

        public String name;
        public String value;
        public View.OnClickListener listener;

        public DataItem(String name, String value, View.OnClickListener listener) {
            this.name = name;
            this.value = value;
            this.listener = listener;
        }
    }

    /**
     * Adapter for the five data rows, read from `dataItems`.
     */
    private class DataItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return dataItems.size();
        }

        @Override
        public Object getItem(int position) {
            return dataItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, and convertView is not reused.
            View view = LayoutInflater.from(AccountBookDetailActivity.this).inflate(R.layout.accountbook_dataview_list_item, null);
            DataItem dataItem = dataItems.get(position);
            TextView nameTv = (TextView) view.findViewById(R.id.name_tv);
            TextView valueTv = (TextView) view.findViewById(R.id.value_tv);

            nameTv.setText(dataItem.name);
            valueTv.setText(dataItem.value);

            view.setOnClickListener(dataItem.listener);
            return view;
        }
    }

    /**
     * The counts are computed off the main thread into the task's own summary object.
     * onPostExecute then hands that object over on the main thread in one assignment, so the
     * activity never sees a half-filled summary.
     */
    private final class LoadTask extends AsyncTask<Void, Void, Void> {

        private AccountBookSummary summary;

        @Override
        protected void onPreExecute() {
            showWaitDialog();
        }

        @Override
        protected Void doInBackground(Void... params) {
            summary = new AccountBookSummary();
            //加载账本的概要信息
            summary.accountBook = AccountBookDao.findById(getUserDatabase(), getCurrentAccountBook().id);

            // Every total and count below comes from the backup database.
            SQLiteDatabase db = getBackupDatabase();
            //账户总余额
            summary.totalAssets = AccountDao.totalBalance(db);
            //总支出、总收入
            summary.totalExpend = TransactionDao.sumAmountByType(db, TransactionType.EXPENSE);
            summary.totalIncome = TransactionDao.sumAmountByType(db, TransactionType.INCOME);
            summary.transactionCount = TransactionDao.countAll(db);
            summary.projectCount = ProjectDao.countVisible(db);
            summary.categoryCount = CategoryDao.countVisible(db);
            // Merchants and labels are counted as active entries, while projects and categories
            // are counted as visible ones.
            summary.merchantCount = MerchantDao.countActive(db);
            summary.labelCount = TagDao.countActive(db);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            AccountBookDetailActivity.this.summary = this.summary;
            dismissWaitDialog();
            refreshViews();
        }
    }

    /**
     * Holds one load's results. refreshViews reads every field, and saveAccountBook replaces
     * `accountBook` after a successful save.
     */
    class AccountBookSummary {

        public AccountBook accountBook;
        public double totalAssets;
        public double totalExpend;
        public double totalIncome;
        public int transactionCount;
        public int projectCount;
        public int categoryCount;
        public int merchantCount;
        public int labelCount;
    }

    /**
     * Adapter for the member rows, read from `members` in their sorted order.
     */
    private class MemberAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(AccountBookDetailActivity.this).inflate(R.layout.accountbook_member_list_item, null);
            final AccountBookMember member = members.get(position);

            CircleImageView avatarIv = (CircleImageView) view.findViewById(R.id.avatar_iv);
            TextView nameTv = (TextView) view.findViewById(R.id.name_tv);
            TextView roleTv = (TextView) view.findViewById(R.id.role_tv);
            TextView syncTimeTv = (TextView) view.findViewById(R.id.sync_time_tv);

            String name = member.getNickName();
            // The current user's own row gets a "me" suffix after the nickname.
            if (member.userId == getPreferenceManager().getUserId()) {
                name += " ( " + getString(R.string.app_me) + " ) ";
            }
            nameTv.setText(name);

            roleTv.setText(member.role.getName(getApplicationContext()));

            long lastCommitTime = member.syncTime;
            Resources resources = getResources();
            String timeText;
            // A sync time of zero or less shows the "no recent commit" text instead of a date.
            if (lastCommitTime > 0) {
                timeText = resources.getString(R.string.accountbook_recent_commit_time, MoneyFormatter.formatDateTime(getApplicationContext(), member.syncTime));
            } else {
                timeText = resources.getString(R.string.accountbook_recent_commit_none);
            }
            syncTimeTv.setText(timeText);

            // A background-colored placeholder is set first. It is then replaced by the remote
            // avatar when a URI exists, or by the default avatar otherwise.
            Drawable defaultCover = new ColorDrawable(getResources().getColor(R.color.skin_layout_background));
            avatarIv.setImageDrawable(defaultCover);
            if (!TextUtils.isEmpty(member.avatarUri)) {
                RemoteImageLoader.load(AccountBookDetailActivity.this, member.avatarUri, avatarIv, getImageCache());
            } else {
                avatarIv.setImageResource(R.drawable.ic_avatar_default);
            }

            // Tapping a row opens the operations menu for that member.
            view.setOnClickListener(new ThrottledClickListener() {

                @Override
                public void onThrottledClick(View v) {
                    showMemberMenu(member);
                }
            });

            return view;
        }
    }
}
