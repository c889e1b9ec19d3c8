/*
 * Shows a filtered, paged list of transactions under a summary header, and lets the user browse
 * them, tick them off in check mode, or select them for copy, batch edit and delete. readArguments
 * restores or builds the TransactionView filter and its pager, initViews wires the views, and
 * loadTransactions and refreshSummary fill the transactions list, which refreshDisplay sorts and
 * expands into displayItems (day headers mixed with transactions) for TransactionListAdapter.
 * Selection lives in three pieces of shared state: the selected flag on each loaded transaction,
 * selectIds, and hasSelectAll. When hasSelectAll is set, the selection means every matching
 * transaction except the loaded ones left unselected. The mode stored in transactionView decides
 * which controls show and how clicks behave, while SummaryTask and SelectionLoader do their
 * database reads away from the click handlers.
 */
package bravevex.lonicera.activity.transactions;


import bravevex.lonicera.R;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.widget.RoundedImageView;

import unnamed.AccountNavigator;
import bravevex.lonicera.ActivityNavigator;
import unnamed.ActionPopup;
import bravevex.lonicera.util.MoneyFormatter;
import unnamed.AppEvent;
import unnamed.AppEventBus;
import unnamed.AppEventListener;
import bravevex.android.sdk.http.AsyncCallback;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.widget.ThrottledClickListener;
import unnamed.CollectionUtils;
import bravevex.lonicera.model.ColorValue;
import bravevex.lonicera.util.CompareUtils;
import unnamed.DateRange;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.DrawableFactory;
import unnamed.FilterOption;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.lonicera.util.TextMeasureUtils;
import unnamed.ThemeColors;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.data.dao.TransactionDao;
import unnamed.TransactionEditMode;
import unnamed.TransactionGroup;
import bravevex.lonicera.activity.transactions.TransactionItemView;
import unnamed.TransactionSummary;
import bravevex.lonicera.model.TransactionType;
import unnamed.TransactionView;
import unnamed.TransactionViewMenu;
import bravevex.lonicera.util.KeyboardUtils;

/**
 * 账单列表
 */
public class TransactionListActivity extends BaseActivity {

    /**
     * 当前显示的账单记录列表
     */
    public final List<Transaction> transactions = new ArrayList<>();

    /**
     * 当前显示的账单项列表
     */
    public final List<Object> displayItems = new ArrayList<>();

    /**
     * 用户在编辑模式，勾选要批量操作的账单 id 列表
     */
    public HashMap<Long, Boolean> selectIds = new HashMap<>();

    /**
     * 是否全选了所有账单
     */
    public boolean hasSelectAll = false;

    /**
     * 账单总数
     */
    public int totalCount = 0;

    /**
     * 当前查看的账单的筛选条件
     */
    public TransactionView transactionView;

    /**
     * Created once from transactionView at the end of readArguments. loadTransactions pages
     * through it with reset, hasNext and next, and refreshSummary reloads a leading block with
     * loadFirst.
     */
    public TransactionView.Pager transactionPager;

    /**
     * Read from the "fromHome" intent extra. When it is true, reloadTransactions stores the
     * current filter through saveLastView before reloading.
     */
    public boolean fromHome = false;

    /**
     * Created once by registerListener for "event_add_transaction" events and unregistered in
     * onDestroy. Each event appends its transaction to transactions.
     */
    public AppEventListener eventListener;

    /**
     * Batch toolbar. switchMode shows it only in EDIT mode and hides it for BROWSE and CHECK.
     */
    public View editBar;

    /**
     * Built by initPopupMenu with four entries and shown from the more button in the title bar.
     */
    public ActionPopup popupMenu;

    /**
     * Select-all icon. clearSelection and updateTitleBar switch it between the on and off images
     * to match the selection count.
     */
    public ImageView selectAllIcon;
    /**
     * Label beside the select-all icon. It shows the select-all text, or the selected count and
     * amount when more than one but not all are selected.
     */
    public TextView summaryText;
    /**
     * Shown only when exactly one transaction is selected, because copying edits a single
     * transaction.
     */
    public TextView copyText;
    public TextView batchText;
    public TextView cancelText;
    public TextView deleteText;

    /**
     * Header container. applyTheme measures it and uses its height to size the header image.
     */
    public LinearLayout headerLayout;
    public RoundedImageView headerIcon;
    public ListView listView;
    /**
     * Shown in place of listView when no transactions are loaded. refreshDisplay also decides
     * whether noResultView is visible.
     */
    public View emptyView;
    public View noResultView;
    /**
     * TransactionListAdapter over displayItems, set on listView in initViews.
     */
    public BaseAdapter adapter;
    /**
     * Filter bar. Its config comes from transactionView, and its change callbacks reload the list.
     */
    public TransactionFilterView filterView;

    /**
     * Header line with the total number of matching transactions, written by SummaryTask.
     */
    public TextView countText;

    /**
     * Keyword field. Searching hides the keyboard and clears focus, and losing focus hides
     * searchHistoryView.
     */
    public EditText searchEdit;
    public SearchHistoryView searchHistoryView;

    //头部汇总区域的各文本控件
    public TextView expenseLabelText;
    /**
     * The label, amount and detail views are recolored together by applyTheme and filled in by
     * SummaryTask.onPostExecute.
     */
    public TextView expenseAmountText;
    public TextView expenseDetailText;
    public TextView balanceAmountText;
    public TextView incomeLabelText;
    public TextView incomeAmountText;
    public TextView incomeDetailText;
    public TextView balanceLabelText;
    public TextView balanceDetailText;

    /**
     * Mode that was active before the latest switchMode call. onTransactionSelectChanged reads it
     * to learn whether EDIT was entered from CHECK.
     */
    public TransactionView.Mode lastMode = null;
    /**
     * Set when EDIT was entered from CHECK. The next request for BROWSE is turned into CHECK, and
     * the flag is cleared.
     */
    public boolean checkPending = false;

    /**
     * Batch helper built from the loaded selection. It receives every activity result and is
     * released in onDestroy.
     */
    public TransactionAdapter selectionAdapter;

    /**
     * Kept so that opening the options dialog again, or destroying the activity, dismisses the
     * previous one.
     */
    public ListOptionsDialog menuDialog;

    /**
     * Delete confirmation dialog, kept for the same reason as menuDialog.
     */
    public ConfirmDialog detailDialog;


    /**
     * Order matters here. readArguments must run before initViews, because initViews reads
     * transactionView, the pager and the filter config, and it ends with switchMode on the
     * restored mode, so a saved EDIT or CHECK mode is re-entered.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_list);

        readArguments(savedInstanceState);

        initViews();
        applyWindowStyle();
        registerListener();
    }


    /**
     * Saves the filter, which also carries the current mode, together with the explicit selected
     * ids and the select-all flag, under the keys readArguments reads back. An empty selectIds map
     * is not written, and readArguments replaces a missing map with a new one.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (transactionView != null) {
            outState.putSerializable("transactionView", transactionView);
        }
        if (selectIds != null && !selectIds.isEmpty()) {
            outState.putSerializable("selectIds", selectIds);
        }
        outState.putBoolean("hasSelectAll", hasSelectAll);
    }


    /**
     * Unregisters the event listener, then releases the batch helper and dismisses any open
     * dialogs so that none of them outlive the activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterListener();
        if (selectionAdapter != null) {
            selectionAdapter.release();
            selectionAdapter = null;
        }
        if (detailDialog != null) {
            detailDialog.dismiss();
            detailDialog = null;
        }
        if (menuDialog != null) {
            menuDialog.dismiss();
            menuDialog = null;
        }
    }


    /**
     * Each data change goes through refreshSummary, which refetches the visible block while
     * keeping the selection and scroll position.
     */
    @Override
    public void onDataChanged() {
        super.onDataChanged();
        refreshSummary();
    }


    /**
     * Back first leaves EDIT or CHECK and finishes only from BROWSE. If EDIT was entered from
     * CHECK, the first back lands in CHECK through checkPending, the second back reaches BROWSE,
     * and the third back finishes.
     */
    @Override
    public void onBackPressed() {
        if (transactionView.mode != TransactionView.Mode.BROWSE) {
            switchMode(TransactionView.Mode.BROWSE);
            return;
        }
        super.onBackPressed();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded before the result code is checked, so the batch helper sees every result
        // whatever its request code.
        if (selectionAdapter != null) {
            selectionAdapter.onActivityResult(requestCode, resultCode, data);
        }

        if (resultCode == RESULT_OK && data != null) {
            //选择头部颜色
            if (requestCode == 209) {
                ColorValue color = new ColorValue(data.getStringExtra("color"));
                getPreferenceManager().setHeaderColor(color);
                applyTheme(color);
            }
        }
    }


    /**
     * Uses two row types, TransactionGroup day headers (type 0) and transactions (type 1), so the
     * ListView only recycles a view into a row of the same kind.
     */
    public class TransactionListAdapter extends BaseAdapter {

        @Override
        public int getViewTypeCount() {
            return 2;
        }


        @Override
        public int getItemViewType(int position) {
            Object item = getItem(position);
            if (item instanceof TransactionGroup) {
                return 0;
            }
            return 1;
        }


        @Override
        public int getCount() {
            return displayItems.size();
        }


        @Override
        public Object getItem(int position) {
            // Out-of-range positions return null instead of throwing. getView relies on this when
            // it looks at the neighbours of the first and last rows.
            if (position < 0 || position >= displayItems.size()) {
                return null;
            }
            return displayItems.get(position);
        }


        @Override
        public long getItemId(int position) {
            // The id is the position, so ids change whenever displayItems is rebuilt.
            return position;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);

            if (item instanceof Transaction) {//账单
                final Transaction transaction = (Transaction) item;

                // The neighbouring rows decide whether this transaction starts, ends or sits
                // inside a day's block.
                Object prev = getItem(position - 1);
                Object next = getItem(position + 1);

                boolean isPrevTransaction = prev instanceof Transaction;
                boolean isNextTransaction = next instanceof Transaction;
                //列表中含有日期分组时，账单按所在位置使用不同的背景
                boolean grouped = transactions.size() != displayItems.size();
                // grouped is true only when computeTotals inserted headers, because amount
                // ordering copies transactions alone and both sizes match. For example, with rows
                // [G, A, B, G, C], A gets the top-rounded background and B the bottom-rounded one.
                // C, with a header before it and nothing after it, falls to the fully rounded
                // background in the else branch.
                Drawable background;
                if (grouped && !isPrevTransaction && isNextTransaction) {//首部账单
                    background = DrawableFactory.createTopRoundedBackground(TransactionListActivity.this);
                } else if (grouped && isPrevTransaction && !isNextTransaction) {//尾部账单
                    background = DrawableFactory.createBottomRoundedBackground(TransactionListActivity.this);
                } else if (grouped && isPrevTransaction && isNextTransaction) {//中间的账单
                    background = DrawableFactory.createPlainPressableBackground(TransactionListActivity.this);
                } else {
                    background = DrawableFactory.createPressedRoundedBackground(TransactionListActivity.this);
                }

                // The last argument tells the item view whether rows stand alone, which is the
                // case in amount order.
                View view = TransactionItemView.getView(TransactionListActivity.this, convertView, transaction, background, transactionView, !grouped);
                return view;
            }

            //日期分组标题
            if (convertView == null) {
                // A recycled view here is always a header layout, because getItemViewType keeps
                // headers and transactions apart.
                convertView = LayoutInflater.from(TransactionListActivity.this).inflate(R.layout.transaction_list_group_item, null);
            }

            final TransactionGroup group = (TransactionGroup) item;
            TextView dateText = (TextView) convertView.findViewById(R.id.date_tv);
            TextView incomeText = (TextView) convertView.findViewById(R.id.income_tv);
            TextView expenseText = (TextView) convertView.findViewById(R.id.expense_tv);
            ImageView selectIcon = (ImageView) convertView.findViewById(R.id.select_icon);

            // The header shows a check box in CHECK mode and a select box in EDIT mode. In BROWSE
            // it hides the icon and uses even padding on both sides.
            final boolean isCheck = (transactionView.mode == TransactionView.Mode.CHECK);
            boolean isEdit = (transactionView.mode == TransactionView.Mode.EDIT);

            int smallPadding = DensityUtils.dpToPx(getApplicationContext(), 8);
            int mediumPadding = DensityUtils.dpToPx(getApplicationContext(), 12);
            int largePadding = DensityUtils.dpToPx(getApplicationContext(), 16);
            if (isCheck || isEdit) {
                convertView.setPadding(0, smallPadding, largePadding, smallPadding);

                selectIcon.setVisibility(View.VISIBLE);
                if (isCheck) {
                    if (group.isChecked()) {
                        selectIcon.setImageResource(R.drawable.ic_check_on);
                    } else {
                        selectIcon.setImageResource(R.drawable.ic_check_off);
                    }
                } else {
                    if (group.isSelected()) {
                        selectIcon.setImageResource(R.drawable.ic_select_on);
                    } else {
                        selectIcon.setImageResource(R.drawable.ic_select_off);
                    }
                }
            } else {
                convertView.setPadding(largePadding, mediumPadding, largePadding, mediumPadding);
                selectIcon.setVisibility(View.GONE);
            }


            if (isCheck || isEdit) {
                // In CHECK mode a tap flips the checked state of the whole day and writes it to
                // the database for all of the group's transactions. In EDIT mode it toggles the
                // day's transactions in selectIds and updates the title bar. The adapter is
                // refreshed in both cases so the rows redraw.
                convertView.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        if (isCheck) {
                            group.toggleChecked();
                            TransactionDao.updateCheckStatus(getBackupDatabase(), group.transactions);
                        } else {
                            group.toggleSelected(selectIds);
                            updateTitleBar();
                        }
                        TransactionListAdapter.this.notifyDataSetChanged();
                    }
                });
            } else {
                // Cleared in BROWSE so that a recycled header does not keep a handler from an
                // earlier mode.
                convertView.setOnClickListener(null);
            }

            dateText.setText(MoneyFormatter.formatLongDate(getApplicationContext(), group.date));

            // A zero total hides its field instead of showing a zero amount.
            if (group.income == 0) {
                incomeText.setVisibility(View.GONE);
            } else {
                incomeText.setVisibility(View.VISIBLE);
                incomeText.setText(MoneyFormatter.format(getApplicationContext(), group.income, 2, "", false, true));
            }

            if (group.expense == 0) {
                expenseText.setVisibility(View.GONE);
            } else {
                expenseText.setVisibility(View.VISIBLE);
                expenseText.setText(MoneyFormatter.format(getApplicationContext(), group.expense, 2, "", false, true));
            }
            return convertView;
        }
    }


    /**
     * 获取当前所有被选择的账单
     */
    private List<Transaction> getSelectedTransactions() {
        if (transactions.isEmpty()) {
            return null;
        }

        List<Transaction> selected = null;
        if (!hasSelectAll) {
            selected = new ArrayList<>();
            for (Transaction t : transactions) {
                if (t.selected) {
                    selected.add(t);
                }
            }
        } else {
            selected = TransactionDao.queryTransactions(getBackupDatabase(), transactionView);
            for (Transaction t : transactions) {
                if (!t.selected) {
                    selected.remove(t);
                }
            }
        }
        return selected;
    }


    /**
     * 删除当前所有选中的账单
     */
    public final void deleteSelected() {
        if (transactions.isEmpty()) {
            return;
        }

        if (getSelectedCount() >= totalCount) {
            transactionView.deleteAll(getBackupDatabase());
        } else {
            if (!hasSelectAll) {
                List<Long> deleteIds = new ArrayList<>();
                for (int i = 0; i < transactions.size(); i++) {
                    Transaction t = transactions.get(i);
                    if (t.selected) {
                        deleteIds.add(t.id);
                    }
                }
                TransactionDao.deleteByIds(getBackupDatabase(), deleteIds);
            } else {
                List<Long> skippedIds = new ArrayList<>();
                for (int i = 0; i < transactions.size(); i++) {
                    Transaction t = transactions.get(i);
                    if (!t.selected) {
                        skippedIds.add(t.id);
                    }
                }
                transactionView.deleteAllExcept(getBackupDatabase(), skippedIds);
            }
        }

        clearSelection();

        refreshAll(true);
    }


    /**
     * Without select-all, only the flags on loaded rows are counted. With select-all, the unticked
     * loaded rows are subtracted from totalCount, so 120 matches with 2 unticked gives 118, even
     * though only 50 rows are loaded.
     */
    private int getSelectedCount() {
        if (!hasSelectAll) {
            int selectedCount = 0;
            for (Transaction t : transactions) {
                if (t.selected) {
                    selectedCount++;
                }
            }
            return selectedCount;
        }

        int unselectedCount = 0;
        for (Transaction t : transactions) {
            if (!t.selected) {
                unselectedCount++;
            }
        }

        return totalCount - unselectedCount;
    }


    /**
     * Lays the content out under a transparent status bar. Each setSystemUiVisibility call
     * replaces the flags set before it, so the dark-mode branch decides the final set, and outside
     * dark mode the light-status-bar flag asks for dark status icons.
     */
    public final void applyWindowStyle() {
        Window w = getWindow();
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        w.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        if (!getPreferenceManager().isDarkMode(getResources().getConfiguration())) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }


    /**
     * Resets all three selection stores together and restores the select-all icon and label at
     * full text size. It does not redraw the list, so callers refresh the adapter or reload
     * afterwards.
     */
    private void clearSelection() {
        selectIds.clear();
        for (Transaction t : transactions) {
            t.selected = false;
        }
        hasSelectAll = false;

        selectAllIcon.setImageResource(R.drawable.ic_select_off);
        summaryText.setText(R.string.select_all);
        summaryText.setTextSize(0, getResources().getDimension(R.dimen.title_text_size));
    }


    /**
     * Flags every loaded transaction and sets hasSelectAll, so pages loaded later arrive selected
     * and counts are taken against totalCount. With nothing loaded, hasSelectAll stays false.
     */
    private void selectAll() {

        for (Transaction t : transactions) {
            t.selected = true;
            selectIds.put(t.id, true);
        }

        hasSelectAll = !transactions.isEmpty();
        //更新选择区域界面
        updateTitleBar();
    }


    /**
     * For example, with totalCount 10 and no select-all, three rows of 5, 7 and 8 give the count 3
     * with the amount 20 to two decimals. Under select-all, the amount is the database sum for the
     * filter minus the unselected loaded rows. With zero or one row selected, or with all of them,
     * the label keeps the select-all text.
     */
    private void updateTitleBar() {
        int selectedCount = getSelectedCount();
        if (totalCount > 0 && selectedCount >= totalCount) {
            selectAllIcon.setImageResource(R.drawable.ic_select_on);

            summaryText.setText(R.string.select_all);
        } else {
            selectAllIcon.setImageResource(R.drawable.ic_select_off);

            if (selectedCount <= 1 || selectedCount >= totalCount) {
                summaryText.setText(R.string.select_all);
            } else {
                double excludeAmount = 0;
                double includeAmount = 0;
                for (Transaction iter : transactions) {
                    if (iter.selected) {
                        includeAmount += iter.amount;
                    } else {
                        excludeAmount += iter.amount;
                    }
                }

                double amount = hasSelectAll
                        ? TransactionDao.sumAmount(getBackupDatabase(), transactionView) - excludeAmount
                        : includeAmount;
                summaryText.setText(selectedCount + " : " + MoneyFormatter.formatNumber(amount, 2));
            }
        }

        // Before the first layout the label's width is 0, so the text falls back to the large
        // size. After layout it is shrunk between the two dimension values until it fits.
        float largeTextSize = getResources().getDimension(R.dimen.title_text_size);
        float smallTextSize = getResources().getDimension(R.dimen.title_text_size_min);
        int summaryWidth = summaryText.getWidth();
        if (summaryWidth > 0) {
            ViewUtils.fitTextSize(summaryText.getWidth() - 10, largeTextSize, smallTextSize, false, summaryText);
        } else {
            summaryText.setTextSize(0, largeTextSize);
        }

        // Copy applies to a single transaction. Its handler edits the first entry of the loaded
        // selection.
        if (selectedCount == 1) {
            copyText.setVisibility(View.VISIBLE);
        } else {
            copyText.setVisibility(View.GONE);
        }
    }


    /**
     * 计算账单总结数
     */
    private void loadSummary() {
        // Each call starts a new SummaryTask, and each task overwrites the header when it
        // finishes.
        new SummaryTask().execute();
    }


    /**
     * 重新加载账单列表
     */
    public final void reloadTransactions() {
        if (fromHome) {
            getDao().saveLastView(transactionView);
        }
        //清除选中项
        clearSelection();

        loadTransactions(true);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(0);
            }
        }, 50);

    }


    /**
     * Amount orders compare absolute values, so in ascending order a 20 income comes before a -30
     * expense. Date orders let CompareUtils break ties by time and then by id. Any other order
     * leaves the list as loaded, and lists of zero or one entry return at once.
     */
    public final void sortTransactions() {
        if (transactions.size() <= 1) {
            return;
        }

        if (transactionView.order == TransactionView.Order.AMOUNT_ASC || transactionView.order == TransactionView.Order.AMOUNT_DESC) {
            Collections.sort(transactions, new Comparator<Transaction>() {
                @Override
                public int compare(Transaction o1, Transaction o2) {
                    if (transactionView.order == TransactionView.Order.AMOUNT_ASC) {
                        return Double.compare(Math.abs(o1.amount), Math.abs(o2.amount));
                    }
                    return -Double.compare(Math.abs(o1.amount), Math.abs(o2.amount));
                }
            });
        } else if (transactionView.order == TransactionView.Order.DATE_ASC || transactionView.order == TransactionView.Order.DATE_DESC) {
            final boolean asc = transactionView.order == TransactionView.Order.DATE_ASC;
            Collections.sort(transactions, new Comparator<Transaction>() {
                @Override
                public int compare(Transaction lhs, Transaction rhs) {
                    return CompareUtils.compare(asc, lhs.date, lhs.time, lhs.id, rhs.date, rhs.time, rhs.id);
                }
            });
        }
    }


    /**
     * 切换浏览、编辑或核对模式
     */
    public final void switchMode(TransactionView.Mode mode) {
        if (checkPending && mode == TransactionView.Mode.BROWSE) {
            mode = TransactionView.Mode.CHECK;
            checkPending = false;
        }
        lastMode = transactionView.mode;
        transactionView.mode = mode;
        switch (mode) {
            case BROWSE:
                editBar.setVisibility(View.GONE);
                clearSelection();
                refreshAdapter();
                break;
            case EDIT:
                //进入显示批量操作状态栏
                editBar.setVisibility(View.VISIBLE);
                refreshAdapter();
                break;
            case CHECK:
                editBar.setVisibility(View.GONE);
                clearSelection();
                refreshAdapter();
                break;
            default:
                break;
        }
    }


    /**
     * 按日期分组并计算每组的收支总额
     */
    public final void computeTotals() {
        long accountId = transactionView.getAccountId();
        TransactionGroup currentDayGroup = null;
        for (int i = 0; i < transactions.size(); i++) {
            Transaction transaction = transactions.get(i);
            if (currentDayGroup == null || currentDayGroup.year != transaction.year || currentDayGroup.month != transaction.month || currentDayGroup.day != transaction.day) {
                currentDayGroup = new TransactionGroup(transaction.year, transaction.month, transaction.day);
                displayItems.add(currentDayGroup);
            }
            displayItems.add(transaction);

            currentDayGroup.count++;
            currentDayGroup.add(transaction);

            TransactionType type = transaction.type;
            // Income and expense rows add their amount to the matching total. Transfers count only
            // when exactly one side is among the viewed accounts, so a transfer between two viewed
            // accounts, or between two others, changes neither total.
            if (type == TransactionType.INCOME || type == TransactionType.EXPENSE) {
                double amount = (accountId > 0 ? transaction.accountAmount : transaction.amount);
                if (type == TransactionType.INCOME) {
                    currentDayGroup.income += amount;
                } else {
                    currentDayGroup.expense += amount;
                }
            } else if (type == TransactionType.TRANSFER) {
                if (!transactionView.containsAccount(transaction.fromAccountId)
                        && transactionView.containsAccount(transaction.toAccountId)) {//转入当前查看的账户
                    double amount = accountId > 0 ? transaction.toAmount : transaction.amount;
                    currentDayGroup.income += amount;
                } else if (!transactionView.containsAccount(transaction.toAccountId) && transactionView.containsAccount(transaction.fromAccountId)) {//从当前查看的账户转出
                    double amount = accountId > 0 ? transaction.fromAmount : transaction.amount;
                    // An outgoing transfer is subtracted from expense, so a 50 transfer out moves
                    // the day's expense by -50, while an expense row adds its amount.
                    currentDayGroup.expense -= amount;
                }
            }
        }
    }


    /**
     * 重新绘制列表
     */
    public void refreshDisplay() {
        displayItems.clear();
        if (transactions.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(transactionView.keyword)
                    && !transactionView.isFilterEmpty(true)) {
                noResultView.setVisibility(View.VISIBLE);
            } else {
                noResultView.setVisibility(View.GONE);
            }
            return;
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }

        sortTransactions();
        //如果是按金额排序，则不用归总并显示按日期和分类的总额，否则需要显示
        if (transactionView.order == TransactionView.Order.AMOUNT_ASC || transactionView.order == TransactionView.Order.AMOUNT_DESC) {
            listView.setDividerHeight(DensityUtils.dpToPx(this, 16));
            displayItems.addAll(transactions);
        } else {
            listView.setDividerHeight(DensityUtils.dpToPx(this, 0));
            computeTotals();
        }

        adapter.notifyDataSetChanged();
    }


    /**
     * 用新的账单刷新现有的账单列表
     */
    public final void refreshSummary() {

        totalCount = TransactionDao.count(getBackupDatabase(), transactionView);

        //第一个可见位置
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        //记录刷新前已加载的账单
        final Map<Long, Boolean> selectedMap = new HashMap<>();
        for (Transaction t : transactions) {
            selectedMap.put(t.id, true);
        }

        //已不存在的账单数
        int offset = 0;
        //总偏移数
        int totalOffset = 0;
        if (!this.transactions.isEmpty()) {
            Map<?, ?> map = CollectionUtils.toMap(TransactionDao.queryIds(getBackupDatabase(), transactionView));
            if (map != null && !map.isEmpty()) {
                // The loop runs from the end, so a day's transactions are visited before their
                // header. Their removed flags are therefore set when the header is asked whether
                // all of its rows were removed.
                for (int i = displayItems.size() - 1; i >= 0; i--) {
                    Object obj = displayItems.get(i);
                    if (obj instanceof Transaction) {
                        Transaction t = (Transaction) obj;

                        if (!map.containsKey(t.id)) {
                            offset++;
                            if (i < firstVisiblePosition) {
                                //如果当前可见项之前的记录发生了变化，则需要计算偏移数，以便保持滚动条的在相同位置
                                totalOffset--;
                                t.removed = true;
                            }
                        }
                    } else {
                        TransactionGroup group = (TransactionGroup) obj;
                        if (group.isAllRemoved()) {
                            totalOffset--;
                        }
                    }
                }
            } else {
                offset = this.transactions.size();
            }

        }
        // Rows that still match but were not loaded stay out of the reloaded block, and later
        // pages arrive by scrolling.
        List<Transaction> matches = transactionPager.loadFirst((this.transactions.size() - offset));
        this.transactions.clear();
        if (matches != null && !matches.isEmpty()) {
            this.transactions.addAll(matches);
            if (transactionView.mode == TransactionView.Mode.EDIT) {
                for (Transaction t : transactions) {
                    // In EDIT mode, a row counts as selected if its id was selected explicitly, or
                    // if select-all is on and the row was not loaded before. Under select-all, a
                    // newly matching row therefore joins the selection.
                    t.selected = selectIds.containsKey(t.id) || (hasSelectAll && !selectedMap.containsKey(t.id));
                }
            }
        }

        updateTitleBar();

        refreshDisplay();
        //重新读取汇总数
        loadSummary();
        if (totalOffset != 0) {
            final int maxOffset = totalOffset;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Moves the list up by one row for each removed transaction above the first
                    // visible position and for each header whose rows were all removed, clamped at
                    // 0.
                    listView.setSelection(Math.max(listView.getFirstVisiblePosition() + maxOffset, 0));
                }
            }, 50);
        }
    }


    /**
     * The batch-edit and check entries each toggle their mode, going back to BROWSE when already
     * in it. They go through switchMode, so a pending check can turn that BROWSE into CHECK.
     */
    public final void initPopupMenu() {
        popupMenu = new ActionPopup(this);

        popupMenu.addItem(getString(R.string.menu_view_options), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new TransactionViewMenu(TransactionListActivity.this, transactionView).show();
            }
        });

        popupMenu.addItem(getString(R.string.menu_batch_edit), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (transactionView.mode != TransactionView.Mode.EDIT) {
                    switchMode(TransactionView.Mode.EDIT);
                } else {
                    switchMode(TransactionView.Mode.BROWSE);
                }
            }
        });

        popupMenu.addItem(getString(R.string.menu_check), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (transactionView.mode != TransactionView.Mode.CHECK) {
                    switchMode(TransactionView.Mode.CHECK);
                } else {
                    switchMode(TransactionView.Mode.BROWSE);
                }
            }
        });

        popupMenu.addItem(getString(R.string.menu_display_options), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOptionsDialog();
            }
        });
    }


    /**
     * Saved state takes priority over the intent. Any failure while reading it is printed, and the
     * null checks below then supply an empty selection and a default filter.
     */
    private void readArguments(Bundle savedInstanceState) {
        fromHome = getIntent().getBooleanExtra("fromHome", false);

        try {
            if (savedInstanceState != null) {
                transactionView = (TransactionView) savedInstanceState.getSerializable("transactionView");

                // Unchecked cast. A missing key yields null, which is replaced below.
                selectIds = (HashMap<Long, Boolean>) savedInstanceState.getSerializable("selectIds");
                hasSelectAll = savedInstanceState.getBoolean("hasSelectAll", false);
            } else {
                transactionView = (TransactionView) getIntent().getSerializableExtra("transactionView");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (selectIds == null) {
            selectIds = new HashMap<>();
        }

        if (transactionView == null) {
            transactionView = new TransactionView();
        }

        // -1 means the extra is absent. Otherwise the range overrides the start date, end date and
        // title, even after a restore.
        int dateRange = getIntent().getIntExtra("dateRange", -1);
        if (dateRange != -1) {
            DateRange ds = DateRange.fromValue(dateRange);
            transactionView.startDate = ds.getStart();
            transactionView.endDate = ds.getEnd();
            transactionView.title = getString(R.string.title_date_range, ds.getName(TransactionListActivity.this));
        }
        // Created last so the pager sees the date-range changes made above.
        transactionPager = transactionView.createPager(getBackupDatabase());
    }


    private void initViews() {
        //编辑工具栏区域
        View back = findViewById(R.id.back_btn);
        editBar = findViewById(R.id.edit_bar);
        selectAllIcon = (ImageView) findViewById(R.id.select_all_icon);
        summaryText = (TextView) findViewById(R.id.select_summary);
        batchText = (TextView) findViewById(R.id.batch_btn);
        copyText = (TextView) findViewById(R.id.copy_btn);
        cancelText = (TextView) findViewById(R.id.cancel_btn);
        deleteText = (TextView) findViewById(R.id.delete_btn);

        // Delete goes through a confirmation dialog that shows the selected count.
        deleteText.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showSummaryDialog();
            }
        });

        //选择全部或反选全部
        selectAllIcon.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // Compares against totalCount rather than the loaded size, so pressing after
                // select-all clears the selection.
                if (getSelectedCount() < totalCount) {
                    selectAll();
                } else {
                    clearSelection();
                }
                refreshAdapter();
            }
        });

        //返回普通浏览状态
        cancelText.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                switchMode(TransactionView.Mode.BROWSE);
            }
        });

        //复制选中的账单
        copyText.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The selection is read through SelectionLoader because under select-all it needs
                // a database query.
                new SelectionLoader(TransactionListActivity.this, new SelectionLoader.Callback() {
                    @Override
                    public void onLoaded(List<Transaction> transactions) {
                        if (transactions != null && !transactions.isEmpty()) {
                            final Transaction transaction = transactions.get(0);
                            AccountNavigator.startEditTransaction(TransactionListActivity.this, TransactionEditMode.COPY, transaction, true);
                        }
                    }
                }).start();
            }
        });

        //批量处理选中的账单
        batchText.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                new SelectionLoader(TransactionListActivity.this, new SelectionLoader.Callback() {
                    @Override
                    public void onLoaded(List<Transaction> transactions) {
                        if (transactions != null && !transactions.isEmpty()) {
                            // A new batch helper replaces the field for each batch, so
                            // onActivityResult forwards results to the latest one.
                            selectionAdapter = new TransactionAdapter(TransactionListActivity.this, transactions);
                            selectionAdapter.start();
                        }
                    }
                }).start();
            }
        });

        initPopupMenu();

        searchHistoryView = (SearchHistoryView) findViewById(R.id.search_history);
        searchHistoryView.setListener(new SearchHistoryView.OnKeywordClickListener() {
            @Override
            public void onKeywordClick(String tag) {
                // Tapping a history keyword fills the field and searches for it at once.
                searchEdit.setText(tag);
                search(tag);
            }
        });


        View actionBarArea = findViewById(R.id.action_bar);
        // The window draws under the status bar (see applyWindowStyle), so the action bar is
        // pushed down by the status bar height plus 10 dp.
        actionBarArea.setPadding(0, KeyboardUtils.getStatusBarHeight(this) + DensityUtils.dpToPx(this, 10), 0, 0);

        listView = (ListView) findViewById(R.id.list_view);
        emptyView = findViewById(R.id.empty_view);
        noResultView = findViewById(R.id.no_result_view);
        noResultView.setBackground(DrawableFactory.createPlainPressableBackground(TransactionListActivity.this));

        noResultView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Tapping the no-result view resets the filter, rebuilds the filter bar from the
                // reset config, and reloads.
                transactionView.resetFilter(true);
                filterView.setConfig(transactionView.getFilterConfig());
                filterView.rebuild();

                reloadTransactions();
            }
        });

        View headerView = LayoutInflater.from(this).inflate(R.layout.transaction_list_header, null);
        View footerView = LayoutInflater.from(this).inflate(R.layout.transaction_list_footer, null);

        // The header and footer are added before setAdapter, which older Android releases require.
        // ListView positions therefore include the header and footer.
        listView.addHeaderView(headerView);
        listView.addFooterView(footerView);

        adapter = new TransactionListAdapter();

        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Because getCount includes the header and footer, the next page loads once
                // scrolling stops with the footer as the last visible row.
                if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
                    loadTransactions(false);
                }
            }


            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        back.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                onBackPressed();
            }
        });

        final ImageView deleteSearchBtn = (ImageView) findViewById(R.id.clear_search_btn);
        final ImageView searchBtn = (ImageView) findViewById(R.id.search_btn);
        searchEdit = (EditText) findViewById(R.id.search_edit);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }


            @Override
            public void afterTextChanged(Editable s) {
                // The clear button appears only when the trimmed text is non-empty.
                if (TextUtils.isEmpty(s.toString().trim())) {
                    deleteSearchBtn.setVisibility(View.INVISIBLE);
                } else {
                    deleteSearchBtn.setVisibility(View.VISIBLE);
                }
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String keyWord = searchEdit.getText().toString().trim();
                // Search, done, next and go all trigger a search. Other actions return false so
                // the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO) {
                    search(keyWord);
                    return true;
                }
                return false;
            }
        });

        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus brings up the search history, and losing focus hides it.
                if (hasFocus) {
                    searchHistoryView.showHistory();
                } else {
                    searchHistoryView.setVisibility(View.GONE);
                }
            }
        });

        deleteSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEdit.setText(null);
                deleteSearchBtn.setVisibility(View.INVISIBLE);
                searchEdit.requestFocus();
                KeyboardUtils.showKeyboard(searchEdit);
            }
        });

        searchBtn.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The first press only reveals the hidden field and opens the keyboard. Later
                // presses search for the trimmed text.
                if (searchEdit.getVisibility() == View.INVISIBLE) {
                    searchEdit.setVisibility(View.VISIBLE);
                    searchEdit.requestFocus();
                    KeyboardUtils.showKeyboard(searchEdit);
                } else {
                    String keyWord = searchEdit.getText().toString().trim();
                    search(keyWord);
                }
            }
        });
        // The "forSearch" extra opens the search field with the keyboard, shown after a 300 ms
        // delay.
        if (getIntent().getBooleanExtra("forSearch", false)) {
            searchEdit.setVisibility(View.VISIBLE);
            searchEdit.requestFocus();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.showKeyboard(searchEdit);
                }
            }, 300);
        }


        ImageView linkBtn = (ImageView) findViewById(R.id.link_btn);
        final ImageView moreBtn = (ImageView) findViewById(R.id.more_btn);
        linkBtn.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Opens the linked view for the first transaction at or below the top of the list.
                // That value is null when no transaction row is found.
                Transaction current = findVisibleTransaction();
                AccountNavigator.openLinkedView(TransactionListActivity.this, 0, true, transactionView.forTransaction(current));
            }
        });
        moreBtn.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                View view = findViewById(R.id.title_bar);
                double screenWidth = getResources().getDisplayMetrics().widthPixels;
                // The second argument to show is 0.55 of the screen width minus 32 dp, which for a
                // 1080 px screen at 3x density is 594 - 96 = 498 px. The window is then resized to
                // 0.45 of the width, 486 px.
                int popWidth = (int) (0.55f * screenWidth - DensityUtils.dpToPx(getApplicationContext(), 32));
                popupMenu.show(view, popWidth, -(view.getHeight() - moreBtn.getHeight()) / 2);

                int width = (int) (screenWidth * 0.45f);
                popupMenu.getPopupWindow().update(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });

        //筛选视图
        filterView = (TransactionFilterView) findViewById(R.id.filter_view);
        filterView.setActivity(this);
        filterView.setConfig(transactionView.getFilterConfig());
        filterView.setTransactionView(transactionView);
        // Any config change reloads the list. A selected option first writes itself into
        // transactionView.
        filterView.setOnConfigChangedListener(new TransactionFilterView.OnConfigChangedListener() {
            @Override
            public void onConfigChanged(TransactionView config) {
                reloadTransactions();
            }


            @Override
            public void onOptionSelected(FilterOption option) {
                option.apply(transactionView, null);
                reloadTransactions();
            }
        });
        filterView.rebuild();

        headerIcon = (RoundedImageView) headerView.findViewById(R.id.header_image);
        headerIcon.setFitImageSize(false);
        headerIcon.setRadius(DensityUtils.dpToPx(this, 16));
        // A long press opens the color picker with request code 209 and the current header color.
        // onActivityResult handles the answer.
        headerIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ColorValue themeColor = getPreferenceManager().getHeaderColor();
                String selectedColor = null;
                if (themeColor != null) {
                    selectedColor = themeColor.toString();
                }
                ActivityNavigator.openColorPicker(TransactionListActivity.this, 209, true, selectedColor, headerIcon.getWidth(), headerIcon.getHeight(), headerIcon.getWidth(), headerIcon.getHeight());
                return true;
            }
        });

        headerLayout = (LinearLayout) headerView.findViewById(R.id.header_layout);
        countText = (TextView) headerView.findViewById(R.id.count_tv);
        expenseLabelText = (TextView) headerView.findViewById(R.id.expense_label_tv);
        expenseAmountText = (TextView) headerView.findViewById(R.id.expense_tv);
        expenseDetailText = (TextView) headerView.findViewById(R.id.expense_detail_tv);
        incomeLabelText = (TextView) headerView.findViewById(R.id.income_label_tv);
        incomeAmountText = (TextView) headerView.findViewById(R.id.income_tv);
        incomeDetailText = (TextView) headerView.findViewById(R.id.income_detail_tv);
        balanceLabelText = (TextView) headerView.findViewById(R.id.balance_label_tv);
        balanceAmountText = (TextView) headerView.findViewById(R.id.balance_tv);
        balanceDetailText = (TextView) headerView.findViewById(R.id.balance_detail_tv);

        // applyTheme needs the header views found above, and switchMode runs last so the
        // mode-dependent views exist.
        applyTheme(getPreferenceManager().getHeaderColor());

        switchMode(transactionView.mode);
    }


    /**
     * The header image is sized to the screen width minus 32 dp and the header's measured height.
     * A null theme, or any failure while reading it, lands in the catch block and uses the
     * fallback color.
     */
    public final void applyTheme(ColorValue theme) {
        int maxWidth = getResources().getDisplayMetrics().widthPixels - DensityUtils.dpToPx(this, 32);

        ViewUtils.measureView(headerLayout);
        int maxHeight = headerLayout.getMeasuredHeight();

        int textColor;
        Drawable photo;
        try {
            textColor = theme.getTextColor();
            photo = theme.getDrawable(this, maxWidth, maxHeight, false);
        } catch (Throwable e) {
            theme = new ColorValue(ThemeColors.FALLBACK);
            textColor = theme.getTextColor();
            photo = theme.getDrawable(this, maxWidth, maxHeight, false);
        }

        headerIcon.setImageDrawable(photo);
        expenseLabelText.setTextColor(textColor);
        expenseAmountText.setTextColor(textColor);
        expenseDetailText.setTextColor(textColor);
        incomeLabelText.setTextColor(textColor);
        incomeAmountText.setTextColor(textColor);
        incomeDetailText.setTextColor(textColor);
        balanceLabelText.setTextColor(textColor);
        balanceAmountText.setTextColor(textColor);
        balanceDetailText.setTextColor(textColor);
    }


    /**
     * The null check keeps repeated calls from registering a second listener.
     */
    public final void registerListener() {
        if (eventListener == null) {
            eventListener = new AppEventListener() {
                @Override
                public void onEvent(AppEvent event) {
                    Transaction transaction = (Transaction) event.get("transaction");
                    transactions.add(transaction);
                }
            };
            AppEventBus.getInstance().register("event_add_transaction", eventListener);
        }
    }


    /**
     * Undoes registerListener with the same event name and listener instance.
     */
    public final void unregisterListener() {
        if (eventListener != null) {
            AppEventBus.getInstance().unregister("event_add_transaction", eventListener);
        }
    }


    /**
     * 加载下一页记录
     */
    public final void loadTransactions(boolean fromStart) {
        if (fromStart) {
            transactions.clear();
            transactionPager.reset();

            totalCount = TransactionDao.count(getBackupDatabase(), transactionView);
        }

        if (transactionPager.hasNext()) {
            List<Transaction> matches = transactionPager.next();
            if (matches != null && !matches.isEmpty()) {
                if (transactionView.mode == TransactionView.Mode.EDIT && hasSelectAll) {//全选状态下，新加载的记录也置为选中
                    for (Transaction t : matches) {
                        t.selected = true;
                    }
                }
                transactions.addAll(matches);
            }
        }

        refreshDisplay();
        if (fromStart) {
            loadSummary();
        }
    }


    /**
     * Redraws rows from the current displayItems without rebuilding them.
     */
    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }


    /**
     * 账单的选中状态发生变化
     */
    public void onTransactionSelectChanged(Transaction transaction) {
        if (transaction.selected) {
            if (!selectIds.containsKey(transaction.id)) {
                selectIds.put(transaction.id, true);
            }
        } else {
            selectIds.remove(transaction.id);
        }
        updateTitleBar();
        switchMode(TransactionView.Mode.EDIT);
        //从核对模式进入编辑时，退出编辑后回到核对模式
        if (lastMode == TransactionView.Mode.CHECK) {
            checkPending = true;
        }
    }


    /**
     * Scans from the first visible position and skips day headers. Returns the first transaction
     * found, or null when none follows.
     */
    public final Transaction findVisibleTransaction() {
        int position = listView.getFirstVisiblePosition();
        if (position < 0) {
            return null;
        }
        for (int i = position; i < displayItems.size(); i++) {
            Object obj = displayItems.get(i);
            if (obj instanceof Transaction) {
                return (Transaction) obj;
            }
        }
        return null;
    }


    /**
     * With the full-amount setting, gives two decimals and the current book's currency symbol.
     * Otherwise gives a shortened number with no decimals.
     */
    public final String formatShort(double amount) {
        if (getPreferenceManager().isShowFullAmount()) {
            return MoneyFormatter.format(TransactionListActivity.this, amount, 2, LoniceraApplication.getInstance().getCurrentBook().getCurrencySymbol());
        }
        return MoneyFormatter.formatNumberShort(amount, 0, true);
    }


    /**
     * Always carries the currency symbol, with two decimals only when the full-amount setting is
     * on.
     */
    public final String formatFull(double amount) {
        return MoneyFormatter.format(TransactionListActivity.this, amount, getPreferenceManager().isShowFullAmount() ? 2 : 0, LoniceraApplication.getInstance().getCurrentBook().getCurrencySymbol(), false, true);
    }


    /**
     * Any earlier dialog is dismissed first. The message is built with the selected count at the
     * moment the dialog opens, and confirming deletes the selection.
     */
    public void showSummaryDialog() {
        if (detailDialog != null) {
            detailDialog.dismiss();
        }
        detailDialog = new ConfirmDialog(this);
        detailDialog.setCancelable(true);
        detailDialog.setCanceledOnTouchOutside(true);

        detailDialog.setTitle(R.string.delete_title);
        detailDialog.setMessage(this.getString(R.string.delete_message, getSelectedCount()));

        detailDialog.setDoneButton(R.string.delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailDialog.dismiss();
                deleteSelected();
            }
        });
        detailDialog.show();
    }


    /**
     * The setting is captured when the dialog opens, so the summary reloads only if the amount
     * display mode actually changed. Rows are redrawn on every change.
     */
    public final void showOptionsDialog() {
        if (menuDialog != null) {
            menuDialog.dismiss();
        }
        menuDialog = new ListOptionsDialog(this);
        final boolean showFullAmount = getPreferenceManager().isShowFullAmount();
        menuDialog.setOnChangedListener(new ListOptionsDialog.OnChangedListener() {
            @Override
            public void onChanged() {
                if (showFullAmount != getPreferenceManager().isShowFullAmount()) {//金额显示方式改变，需要重新加载汇总数
                    loadSummary();
                }
                refreshAdapter();
            }
        });
        menuDialog.show();
    }


    /**
     * 加载头部的汇总数据
     */
    public class SummaryTask extends AsyncTask<Void, Void, TransactionSummary> {

        @Override
        public TransactionSummary doInBackground(Void... params) {
            TransactionSummary summary = transactionView.computeSummary(getBackupDatabase());
            return summary;
        }


        @Override
        public void onPostExecute(TransactionSummary s) {
            incomeAmountText.setText(formatShort(s.income));
            // Each detail line joins the full amount and a whole-number percentage, separated by
            // two spaces.
            incomeDetailText.setText(formatFull(s.getIncomeDetail()) + "  " + MoneyFormatter.formatPercent(s.getIncomeRate(), 0, true));
            expenseAmountText.setText(formatShort(s.expense));
            expenseDetailText.setText(formatFull(s.getExpenseDetail()) + "  " + MoneyFormatter.formatPercent(s.getExpenseRate(), 0, true));
            balanceAmountText.setText(formatShort(s.balance));
            balanceDetailText.setText(formatFull(s.getBalanceDetail()) + "  " + MoneyFormatter.formatPercent(s.getBalanceRate(), 0, true));

            if (s.showTotal) {
                expenseLabelText.setText(R.string.label_expense_total);
                incomeLabelText.setText(R.string.label_income_total);
            } else {
                expenseLabelText.setText(R.string.label_expense);
                incomeLabelText.setText(R.string.label_income);
            }

            if (s.showBalanceTotal) {
                balanceLabelText.setText(R.string.label_balance_total);
            } else {
                balanceLabelText.setText(R.string.label_balance);
            }
            // Uses the totalCount field, which loadTransactions and refreshSummary set before they
            // start this task.
            countText.setText(getResources().getString(R.string.transaction_count, totalCount));

            //调整各指标字的大小
            int columnWidth = getResources().getDisplayMetrics().widthPixels;
            int labelWith = 3;//每行3列
            int maxWidth = (columnWidth - DensityUtils.dpToPx(getApplicationContext(), 32)) / labelWith
                    - DensityUtils.dpToPx(getApplicationContext(), 32);
            float textSize = getResources().getDimension(R.dimen.summary_text_size);
            float minSize = getResources().getDimension(R.dimen.summary_text_size_min);
            List<String> strs = new ArrayList<>();
            strs.add(incomeAmountText.getText().toString());
            strs.add(expenseAmountText.getText().toString());
            strs.add(balanceAmountText.getText().toString());
            Paint testPaint = new Paint();
            testPaint.setFakeBoldText(true);
            for (; textSize > minSize; textSize -= 1) {
                testPaint.setTextSize(textSize);

                float textWidth = 0;
                for (String str : strs) {
                    textWidth = Math.max(textWidth, TextMeasureUtils.measureWidth(testPaint, str));
                }
                if (textWidth <= maxWidth) {
                    break;
                }
            }
            incomeAmountText.setTextSize(0, textSize);
            expenseAmountText.setTextSize(0, textSize);
            balanceAmountText.setTextSize(0, textSize);

        }
    }


    /**
     * Hides the keyboard even when nothing changes. The same keyword, compared null-safely, does
     * nothing. An empty keyword clears the search without being added to history.
     */
    private void search(String keyword) {
        //隐藏软键盘
        KeyboardUtils.hideKeyboard(searchEdit);
        searchEdit.clearFocus();

        if (StringUtils.equalsNullSafe(keyword, transactionView.keyword)) {
            return;
        }

        if (!TextUtils.isEmpty(keyword)) {//空的不需要保存
            getDao().getSearchHistory().add(keyword);
        }
        transactionView.keyword = keyword;

        reloadTransactions();
    }


    /**
     * 在后台读取当前选中的账单
     */
    public static class SelectionLoader {
        public final TransactionListActivity activity;
        public final Callback callback;


        public SelectionLoader(TransactionListActivity activity, Callback callback) {
            this.activity = activity;
            this.callback = callback;
        }


        public void start() {
            TaskExecutor.execute(new AsyncCallback() {
                @Override
                public void onStart() {
                    activity.showWaitDialog();
                }


                @Override
                public List<Transaction> getResult() {
                    return activity.getSelectedTransactions();
                }


                @Override
                public void onResult(Object result) {
                    List<Transaction> transactions = (List<Transaction>) result;
                    activity.dismissWaitDialog();
                    if (callback != null) {
                        callback.onLoaded(transactions);
                    }
                }
            }, 0);
        }


        /**
         * Receives the list from getSelectedTransactions. Both callers ignore a null or empty
         * list.
         */
        public interface Callback {
            void onLoaded(List<Transaction> transactions);
        }
    }
}
