/*
 * Shows a filtered list of transactions, either as a flat list sorted by amount or as an
 * expandable list grouped by a date key, and loads the rows page by page from an iterator that the
 * filter returns. registerListener builds that iterator. When filter.selected is set, it first
 * runs LoadTask to compute count, income and expense totals in the background; that task then
 * clears the loaded state and calls onActivityReady, which installs the adapters, loads the first
 * page and switches the empty view. When a list comes to rest with its last row visible, the next
 * page is pulled; rows are deduplicated by id through transactionIds and re-sorted when a page
 * would break the order. An event bus listener on "work.refresh" patches a pending update or
 * delete from the activity state in place and recomputes the totals, and reloads everything for
 * any other event. The transactions list, the transactionIds map and the two grouped maps are
 * shared state that every load or change must keep in step.
 */
package bravevex.lonicera.activity.transactions;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import bravevex.android.sdk.eventbus.Event;
import bravevex.android.sdk.eventbus.EventBus;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.BaseFragment;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AmountSummary;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.DayStat;
import bravevex.lonicera.model.SimpleDate;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.DrawableFactory;

/**
 * 交易--加载信息到list中的界面间通信
 */
public class TransactionsFragment extends BaseFragment {


    /**
     * Query and sort settings. setFilter or registerListener must set this before rows are loaded,
     * because most methods read filter.order or filter.selected without a null check.
     */
    private TransactionFilter filter;
    /**
     * Filled by computeSums on a background thread and read by showSummary; it stays null until
     * the first LoadTask or RefreshTask has computed totals.
     */
    private AmountSummary summary = null;
    /**
     * Source of the pages; loadData treats null as "nothing loaded yet" and starts a load through
     * registerListener.
     */
    private Iterator<List<Transaction>> pageIterator;
    /**
     * setupAdapters creates only the adapter that matches isSortedByAmount, so the other one may
     * be null or left over from an earlier filter.
     */
    private android.widget.BaseExpandableListAdapter expandableAdapter;
    private android.widget.BaseAdapter listAdapter;
    private android.widget.TextView emptyView;
    protected bravevex.lonicera.activity.repayment.CategorySelectDialog repaymentDialog;

    private CategoryPickerDialog filterDialog;
    private android.widget.ListView listView;

    private ProjectSelectDialog transactionDialog;
    private bravevex.lonicera.widget.ConfirmDialog2 loadingDialog;
    /**
     * 事件监听
     */
    private bravevex.android.sdk.eventbus.EventListener refreshListener;


    /**
     * Used for date ordering; its group clicks are consumed below, so groups stay as
     * notifyDataSetChanged expands them.
     */
    private android.widget.ExpandableListView groupListView;


    /**
     * Insertion-ordered, so group positions follow the order in which rows were grouped, which is
     * the sort order of transactions.
     */
    private java.util.Map<bravevex.lonicera.model.SimpleDate, List<Transaction>> groupedTransactions = new java.util.LinkedHashMap<>();
    /**
     * Per-group counts and totals, kept under the same keys as groupedTransactions.
     */
    private java.util.Map<bravevex.lonicera.model.SimpleDate, DayStat> groupSummaries = new java.util.LinkedHashMap<>();
    /**
     * Every loaded row in display order; TransactionListAdapter reads it directly and applyChange
     * edits it in place.
     */
    private List<Transaction> transactions = new ArrayList<Transaction>();
    /**
     * Index of loaded rows by id, used by removeLoaded to drop rows that a later page repeats.
     */
    private java.util.Map<Long, Transaction> transactionIds = new java.util.HashMap<>();
    /**
     * Header holding the totals; it is created only when filter.selected is set, so the four
     * TextViews below are null otherwise.
     */
    private android.view.View headerView;
    private android.widget.TextView countView;
    private android.widget.TextView incomeView;
    private android.widget.TextView expenseView;
    private android.widget.TextView surplusView;
    /**
     * Resolved from filter.budgetId by setFilter; when it is set, its remark is used as the
     * currency code for the totals and the group sums.
     */
    private Account account = null;


    @Override
    public int getLayoutId() {
        return R.layout.transactions_fragment;
    }

    @Override
    public void initViews() {
        // A null iterator makes the next loadData call start a fresh load.
        pageIterator = null;
    }

    @Override
    public void initListeners() {
        emptyView = (TextView) findView(R.id.empty);
        listView = (ListView) findView(R.id.list_lv);
        groupListView = (ExpandableListView) findView(R.id.group_lv);
        // With the indicators removed and group clicks returning true, groups cannot be collapsed
        // by the user.
        groupListView.setGroupIndicator(null);
        groupListView.setChildIndicator(null);

        groupListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        // One paging listener serves both lists, since only one of them is shown for a given sort
        // order.
        groupListView.setOnScrollListener(scrollListener);
        listView.setOnScrollListener(scrollListener);

        // A pending update or delete for a Transaction is cleared while the views are set up, so
        // the refresh listener below does not apply it to rows that will be loaded fresh.
        String action = getActivityState().getAction();
        Object listenerParam = getActivityState().getData();
        //编辑事件的后续处理，将listener里的参数都清除
        if (("update".equalsIgnoreCase(action) && listenerParam instanceof Transaction)
                //或删除事件的后续处理
                || ("delete".equalsIgnoreCase(action) && listenerParam instanceof Transaction)) {
            getActivityState().setAction(null);
            getActivityState().setData(null);
        }


        // Handles "work.refresh" events; the same instance is unregistered in onDestroyView.
        refreshListener = new bravevex.android.sdk.eventbus.EventListener() {
            @Override
            public void onEvent(Event event) {
                // Events arriving while the host is gone or finishing, or while not added, are
                // ignored.
                if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                    return;
                }
                String action = getActivityState().getAction();
                Object listenerParam = getActivityState().getData();
                // An update or delete that carries a Transaction recomputes the totals in
                // RefreshTask and patches that one row through applyChange. Any other event,
                // including an action without data, falls through to a full reload by
                // registerListener.
                if (!TextUtils.isEmpty(action) && listenerParam != null) {
                    //编辑的后续处理
                    if ("update".equalsIgnoreCase(action) && listenerParam instanceof Transaction) {
                        // The state is cleared before acting, so a later event does not see the
                        // same change again.
                        getActivityState().setAction(null);
                        getActivityState().setData(null);
                        new RefreshTask().execute(new Void[0]);
                        applyChange(action, (Transaction) listenerParam);
                        return;
                    } else if ("delete".equalsIgnoreCase(action) && listenerParam instanceof Transaction) {
                        getActivityState().setAction(null);
                        getActivityState().setData(null);
                        new RefreshTask().execute(new Void[0]);
                        applyChange(action, (Transaction) listenerParam);
                        return;
                    }

                }
                registerListener();
            }
        };
        // Registration happens on every initListeners call and is undone only in onDestroyView.
        bravevex.android.sdk.eventbus.EventBus.getInstance().register("work.refresh", refreshListener);

    }

    /**
     * 应用变化,e为变化的交易
     */
    private void applyChange(String action, Transaction e) {
        // With nothing loaded there is no row to patch.
        if (transactions == null || transactions.isEmpty()) {
            return;
        }
        boolean changed = false;

        // For an update, the matching row is replaced at the same index with a copy read by id, or
        // just removed if the read returns null. For a delete, the matching row and the row whose
        // id equals e.linkedTransaction.id are removed, and i-- keeps the index aligned. Example:
        // ids [5,7,9], deleting 7 linked to 9: 7 goes at i=1, i drops to 0 and steps back to 1,
        // then 9 goes at index 1, leaving [5].
        for (int i = 0; i < transactions.size(); i++) {
            Transaction old = transactions.get(i);
            if (old.id == e.id) {
                transactions.remove(i);
                transactionIds.remove(old.id);
                if ("update".equalsIgnoreCase(action)) {
                    // Synchronous database read on the thread that delivered the event.
                    Transaction newTransaction = TransactionDao.getById(getWritableDatabase(), e.id);
                    if (newTransaction != null) {
                        transactions.add(i, newTransaction);
                        transactionIds.put(newTransaction.id, newTransaction);
                    }
                    changed = true;
                    break;
                } else {
                    i--;
                }
                changed = true;
            } else if (e.linkedTransaction != null && old.id == e.linkedTransaction.id && "delete".equalsIgnoreCase(action)) {
                transactions.remove(i);
                i--;
                transactionIds.remove(old.id);
                changed = true;
            }
        }

        if (!changed) {
            return;
        }

        // The whole list is re-sorted with the same comparators that paging uses. In date mode the
        // groups are rebuilt from scratch, because a removed or replaced row can change any
        // group's totals.
        if (isSortedByAmount()) {
            Collections.sort(transactions, new Comparator<Transaction>() {
                @Override
                public int compare(Transaction lhs, Transaction rhs) {
                    // Amounts compare by absolute accountAmount, so with AMOUNT_DESC an expense of
                    // -50 sorts ahead of an income of 20.
                    if (filter.order == TransactionFilter.SortOrder.AMOUNT_ASC) {
                        return Double.compare(Math.abs(lhs.accountAmount), Math.abs(rhs.accountAmount));
                    }
                    return -Double.compare(Math.abs(lhs.accountAmount), Math.abs(rhs.accountAmount));
                }
            });
            listAdapter.notifyDataSetChanged();
        } else {
            groupedTransactions.clear();
            groupSummaries.clear();
            Collections.sort(transactions, new Comparator<Transaction>() {
                @Override
                public int compare(Transaction lhs, Transaction rhs) {
                    // Any order other than DATE_ASC puts the larger datePosted first.
                    int compareValue = Integer.compare(lhs.datePosted, rhs.datePosted);
                    if (filter.order == TransactionFilter.SortOrder.DATE_ASC) {
                        return compareValue;
                    }
                    return -compareValue;
                }
            });
            groupTransactions(transactions);
            expandableAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 判断是否需要对list中的对象进行重新排序--判断排序顺序最后一个和进来的第一个的顺序
     *
     * @return 是否需要重新排序
     */
    private boolean needsResort(List<Transaction> loaded) {
        if (filter == null) {
            return false;
        }
        if (transactions == null || transactions.isEmpty() || loaded == null || loaded.isEmpty()) {
            return false;
        }

        // Compares the last row already held with the first row of the new page; if they are out
        // of order under filter.order, a full sort is needed. Example: DATE_DESC with last
        // datePosted 20 and new first 25 gives 20 < 25, so true. Only this boundary pair is
        // checked, and it must be read before the page is appended.
        Transaction last = transactions.get(transactions.size() - 1);
        Transaction first = loaded.get(0);
        if (filter.order == TransactionFilter.SortOrder.AMOUNT_ASC) {
            return Math.abs(last.accountAmount) > Math.abs(first.accountAmount);
        }
        if (filter.order == TransactionFilter.SortOrder.AMOUNT_DESC) {
            return Math.abs(last.accountAmount) < Math.abs(first.accountAmount);
        }
        if (filter.order == TransactionFilter.SortOrder.DATE_ASC) {
            return last.datePosted > first.datePosted;
        }
        if (filter.order == TransactionFilter.SortOrder.DATE_DESC) {
            return last.datePosted < first.datePosted;
        }
        // Orders not listed here never trigger a re-sort.
        return false;
    }


    /**
     * 显示list的第一行
     */
    private void showSummary() {
        // Needs summary and the header views, so it only runs after computeSums, with
        // filter.selected set.
        countView.setText(getResources().getString(R.string.trans_stat_count, summary.count));
        String currencySymbol;
        // Without an account the activity's current currency symbol is used; with one,
        // account.remark is looked up as a currency code.
        if (account == null) {
            currencySymbol = getCurrentCurrencySymbol();
        } else {
            Currency currency = CurrencyRepository.getByCode(getContext(), account.remark);
            currencySymbol = currency.symbol;
        }
        // average (the INCOME total from computeSums) goes to the income view, sum (the EXPENSE
        // total) to the expense view, and their sum to surplus. Example: 300 and -120 give a
        // surplus of 180, shown green because it is zero or above.
        incomeView.setText(bravevex.lonicera.util.MoneyFormatter.format(getContext(), summary.average, 2, currencySymbol, false, false));
        expenseView.setText(bravevex.lonicera.util.MoneyFormatter.format(getContext(), summary.sum, 2, currencySymbol, false, false));
        surplusView.setText(bravevex.lonicera.util.MoneyFormatter.format(getContext(), summary.average + summary.sum, 2, currencySymbol, false, false));
        if (summary.average + summary.sum >= 0) {
            surplusView.setTextColor(getResources().getColor(R.color.green));
        } else {
            surplusView.setTextColor(getResources().getColor(R.color.red));
        }
    }


    /**
     * doInBackground forwards to loadInBackground, which computes the totals off the UI thread.
     * onPreExecute shows the loading state, and onPostExecute resets the loaded rows and loads the
     * first page.
     */
    private class LoadTask extends android.os.AsyncTask {

        protected Void loadInBackground(Void... params) {
            SQLiteDatabase db = getWritableDatabase();
            // Without a database the totals are left as they were, but applyLoaded still runs.
            if (db == null) return null;
            //计算汇总
            computeSums(db);
            return null;
        }


        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            applyLoaded((Void) o);
        }

        @Override
        protected void onPreExecute() {
            showLoading();
        }

        /**
         * Loaded rows are cleared only after the totals are ready, then the first page is loaded
         * by onActivityReady from a new iterator, since a second reload may have used the one
         * that registerListener made.
         */
        protected void applyLoaded(Void loadRs) {
            hideLoading();
            groupedTransactions.clear();
            groupSummaries.clear();
            transactions.clear();
            transactionIds.clear();
            pageIterator = filter.iterate(getWritableDatabase());

            onActivityReady();
        }
    }

    /**
     * 计算汇总-TransactionDao
     */
    private void computeSums(SQLiteDatabase db) {
        // Works on a copy of the filter, so setting f.type does not change the shared filter. A
        // null type fills both totals; an EXPENSE filter fills only sum and an INCOME filter only
        // average. With an account the amounts come from sumAmountByFilter instead of sumByFilter.
        summary = new AmountSummary();
        TransactionFilter f = filter.copy();
        summary.count = TransactionDao.countByFilter(db, f);

        if (filter.type == null
                || filter.type == TransactionType.EXPENSE) {
            f.type = TransactionType.EXPENSE;
            if (account == null) {
                summary.sum = TransactionDao.sumByFilter(db, f);
            } else {
                summary.sum = TransactionDao.sumAmountByFilter(db, f);
            }
        }

        if (filter.type == null
                || filter.type == TransactionType.INCOME) {
            f.type = TransactionType.INCOME;
            if (account == null) {
                summary.average = TransactionDao.sumByFilter(db, f);
            } else {
                summary.average = TransactionDao.sumAmountByFilter(db, f);
            }
        }
    }


    private android.widget.AbsListView.OnScrollListener scrollListener = new android.widget.AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Pages load only when scrolling stops with the last adapter position visible.
            // getCount includes the header and, for the grouped list, the group rows as well.
            if (scrollState == SCROLL_STATE_IDLE) {
                if (view.getLastVisiblePosition() == view.getCount() - 1) {
                    loadNextPage();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    private void loadNextPage() {
        // pageIterator must already be set; onActivityReady is reached only after registerListener
        // or applyLoaded has created it.
        if (!pageIterator.hasNext()) {
            return;
        }
        List<Transaction> list = pageIterator.next();
        // Rows already held are removed from the page itself, so the page list must be modifiable.
        removeLoaded(list);

        // Read before appending, because it compares the old tail with the new head.
        boolean needsResort = needsResort(list);
        if (list != null && !list.isEmpty()) {
            transactions.addAll(list);
            indexTransactions(list);
        }

        // Amount mode only re-sorts and refreshes the flat list. In date mode, a re-sort rebuilds
        // every group from the whole list; otherwise only the new page is grouped, and a key that
        // already exists gets the new rows appended to its list.
        if (isSortedByAmount()) {
            if (needsResort) {
                Collections.sort(transactions, new Comparator<Transaction>() {
                    @Override
                    public int compare(Transaction lhs, Transaction rhs) {
                        if (filter.order == TransactionFilter.SortOrder.AMOUNT_ASC) {
                            return Double.compare(Math.abs(lhs.accountAmount), Math.abs(rhs.accountAmount));
                        }
                        return -Double.compare(Math.abs(lhs.accountAmount), Math.abs(rhs.accountAmount));
                    }
                });
            }
            listAdapter.notifyDataSetChanged();
        } else {
            if (needsResort) {
                Collections.sort(transactions, new Comparator<Transaction>() {
                    @Override
                    public int compare(Transaction lhs, Transaction rhs) {
                        int compareValue = Integer.compare(lhs.datePosted, rhs.datePosted);
                        if (filter.order == TransactionFilter.SortOrder.DATE_ASC) {
                            return compareValue;
                        }
                        return -compareValue;
                    }
                });
                groupedTransactions.clear();
                groupSummaries.clear();
                list = transactions;
            }

            groupTransactions(list);
            expandableAdapter.notifyDataSetChanged();
        }
    }

    private void setupAdapters() {
        // The header is rebuilt on each setup and the old one is taken off both lists, since it
        // may sit on either one. The new header goes on whichever list the sort order shows.
        if (filter.selected) {
            if (headerView != null) {
                listView.removeHeaderView(headerView);
                groupListView.removeHeaderView(headerView);
            }
            headerView = LayoutInflater.from(getActivity()).inflate(R.layout.transaction_fragment_list_header, null);
            countView = (TextView) headerView.findViewById(R.id.count_tv);
            incomeView = (TextView) headerView.findViewById(R.id.income_tv);
            expenseView = (TextView) headerView.findViewById(R.id.expense_tv);
            surplusView = (TextView) headerView.findViewById(R.id.surplus_tv);
            if (isSortedByAmount()) {
                listView.addHeaderView(headerView);
            } else {
                groupListView.addHeaderView(headerView);
            }
        }

        // A new adapter is made on each call, so the list starts again from the current shared
        // state.
        if (isSortedByAmount()) {
            listAdapter = new TransactionListAdapter();
            listView.setAdapter(listAdapter);
        } else {
            expandableAdapter = new GroupedTransactionAdapter();
            groupListView.setAdapter(expandableAdapter);
        }
    }

    /**
     * 判断交易页面是否按金额排序
     * @return 是否按金额排序
     */
    private boolean isSortedByAmount() {

        return filter.order == TransactionFilter.SortOrder.AMOUNT_ASC
                || filter.order == TransactionFilter.SortOrder.AMOUNT_DESC;
    }

    /**
     * 在交易数据中移除已经添加到list中的数据
     * @param loaded 新加载的数据
     */
    private void removeLoaded(List<Transaction> loaded) {
        if (loaded == null || loaded.isEmpty() || transactionIds == null || transactionIds.isEmpty()) {
            return;
        }
        // i-- after each removal keeps the next element from being skipped. Example: loaded ids
        // {3,4} and a page [4,5] leave [5].
        for (int i = 0; i < loaded.size(); i++) {
            Transaction transaction = loaded.get(i);
            if (transactionIds.containsKey(transaction.id)) {
                loaded.remove(i);
                i--;
            }
        }
    }


    /**
     * A repeated id overwrites the earlier entry, so the map holds the last row seen for each id.
     */
    private void indexTransactions(List<Transaction> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            Transaction transaction = list.get(i);
            transactionIds.put(transaction.id, transaction);
        }
    }


    /**
     * 按SimpleDate分组保存数据
     */
    private void groupTransactions(List<Transaction> transactions) {
        if (transactions == null || transactions.isEmpty()) {
            return;
        }
        // The currency for group totals is account.remark when it is non-empty, and otherwise the
        // activity's current currency code.
        String currency = null;
        if (account != null) {
            currency = account.remark;
        }
        if (TextUtils.isEmpty(currency)) {
            currency = ((BaseActivity) getActivity()).getCurrentCurrencyCode();
        }
        for (int i = 0; i < transactions.size(); i++) {
            Transaction transaction = transactions.get(i);
            // The key is built from the row's priority, count and orderIndex, and each row is
            // appended to the list for its key.
            SimpleDate group = new SimpleDate(transaction.priority, transaction.count, transaction.orderIndex);
            List<Transaction> items = groupedTransactions.get(group);
            if (items == null) {
                items = new ArrayList<>();
                groupedTransactions.put(group, items);
            }
            items.add(transaction);

            DayStat groupSummary = groupSummaries.get(group);
            if (groupSummary == null) {
                // The DayStat is created from the same three values, with checked false and the
                // chosen currency.
                groupSummary = new DayStat(transaction.priority, transaction.count, transaction.orderIndex);
                groupSummaries.put(group, groupSummary);
                groupSummary.checked = false;
                groupSummary.currencyCode = currency;
            }
            // Every row is counted, but only INCOME and EXPENSE rows add to the amounts.
            ++groupSummary.count;

            if (transaction.type == TransactionType.INCOME || transaction.type == TransactionType.EXPENSE) {
                double amount;
                // Picks the amount that matches the group currency: accountAmount when it equals
                // baseCurrencyCode, outAmountBase when it equals accountCurrencyCode, and amount
                // otherwise.
                if (currency.equalsIgnoreCase(transaction.baseCurrencyCode)) {
                    amount = transaction.accountAmount;
                } else if (currency.equalsIgnoreCase(transaction.accountCurrencyCode)) {
                    amount = transaction.outAmountBase;
                } else {
                    amount = transaction.amount;
                }
                // The sign decides the bucket: an income of 100 and an expense of -40 give total
                // 60, income 100 and expense -40.
                groupSummary.total += amount;
                if (amount >= 0) {
                    groupSummary.income += amount;
                } else {
                    groupSummary.expense += amount;
                }
            }
        }
    }


    public void setFilter(TransactionFilter filter) {
        // Only stores the filter and resolves the account; nothing reloads until registerListener
        // runs, or loadData runs while pageIterator is null.
        this.filter = filter;
        // A null filter or a budgetId of zero or below leaves no account, so the activity currency
        // is used.
        if (filter == null || filter.budgetId <= 0) {
            this.account = null;
        } else {
            this.account = AccountDao.findById(getWritableDatabase(), this.filter.budgetId);
        }
    }

    public void setFilter(TransactionFilter filter, SQLiteDatabase db) {
        // Same as the other setFilter, but reads the account through the database the caller
        // passes.
        this.filter = filter;
        if (filter == null || filter.budgetId <= 0) {
            this.account = null;
        } else {
            this.account = AccountDao.findById(db, this.filter.budgetId);
        }
    }

    public void registerListener() {
        // With no filter, a default selected filter named for all transactions is created, so the
        // totals header is shown.
        if (filter == null) {
            filter = new TransactionFilter();
            filter.selected = true;
            filter.name = getString(R.string.app_all_transactions);
        }
        // In the selected path this iterator is replaced in applyLoaded once the totals are ready.
        pageIterator = filter.iterate(getWritableDatabase());
        if (filter.selected) {
            new LoadTask().execute(new Void[0]);
        } else {
            // Without the header there are no totals to compute, so the state is cleared and the
            // first page loaded right away.
            groupedTransactions.clear();
            groupSummaries.clear();
            transactions.clear();
            transactionIds.clear();

            onActivityReady();
        }
    }

    @Override
    protected void onActivityReady() {
        super.onActivityReady();
        // Adapters must be installed before the first page loads, so that loadNextPage notifies
        // the new adapter.
        setupAdapters();
        loadNextPage();

        // Only the list for the current sort order is shown; the empty view replaces it when
        // nothing was loaded. The summary is shown only when filter.selected is set, since only
        // then does the header exist.
        if (isSortedByAmount()) {
            groupListView.setVisibility(View.GONE);
            if (transactions.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                listView.setSelection(0);
                if (!filter.selected) {
                    return;
                }
                showSummary();
            }
        } else {
            listView.setVisibility(View.GONE);

            if (groupedTransactions.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                groupListView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                groupListView.setVisibility(View.VISIBLE);
                groupListView.setSelection(0);
                if (!filter.selected) {
                    return;
                }
                showSummary();
            }
        }

    }

    @Override
    protected void loadData() {
        // Starts a load only once per fresh iterator; later calls are ignored until initViews
        // clears it again.
        if (pageIterator == null && filter != null) {
            registerListener();
        }
    }

    private class TransactionListAdapter extends android.widget.BaseAdapter {

        @Override
        public int getCount() {
            return transactions.size();
        }

        @Override
        public Object getItem(int position) {
            return transactions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are list positions, not transaction ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row gets a new pressed, rounded background.
            android.graphics.drawable.Drawable drawable = DrawableFactory.createPressedRoundedBackground(getContext());
            Transaction transaction = (Transaction) getItem(position);
            return TransactionItemView.createItemView((BaseActivity) getActivity(), convertView, transaction, drawable, filter);
        }
    }


    private class GroupedTransactionAdapter extends android.widget.BaseExpandableListAdapter {
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Positions are turned into keys by copying the key set into a list on every call, so
            // each lookup is linear in the number of groups.
            SimpleDate group = new ArrayList<>(groupedTransactions.keySet()).get(groupPosition);
            if (group == null) {
                return null;
            }

            List<Transaction> transactions = groupedTransactions.get(group);
            if (transactions == null || transactions.isEmpty()) {
                return null;
            }

            return transactions.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            android.graphics.drawable.Drawable drawable;
            Transaction transaction = (Transaction) getChild(groupPosition, childPosition);
            // A single child is fully rounded, the first child top-rounded, the last
            // bottom-rounded and the middle ones plain, so a group's rows form one block rounded
            // at its ends.
            if (getChildrenCount(groupPosition) == 1) {
                drawable = DrawableFactory.createPressedRoundedBackground(getContext());
            } else if (childPosition == 0) {
                drawable = DrawableFactory.createTopRoundedBackground(getContext());
            } else if (childPosition == getChildrenCount(groupPosition) - 1) {
                drawable = DrawableFactory.createBottomRoundedBackground(getContext());
            } else {
                drawable = DrawableFactory.createPlainPressableBackground(getContext());
            }
            return TransactionItemView.createItemView((BaseActivity) getActivity(), convertView, transaction, drawable, filter);
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            SimpleDate group = new ArrayList<SimpleDate>(groupedTransactions.keySet()).get(groupPosition);
            if (group == null) {
                return 0;
            }

            List<Transaction> transactions = groupedTransactions.get(group);
            if (transactions == null || transactions.isEmpty()) {
                return 0;
            }

            return transactions.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return new ArrayList<SimpleDate>(groupedTransactions.keySet()).get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groupedTransactions.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.transactions_group_item, null);
            }

            SimpleDate group = (SimpleDate) getGroup(groupPosition);
            DayStat groupSummary = groupSummaries.get(group);
            // The symbol comes from the currency recorded on the group when it was built.
            Currency currency = CurrencyRepository.getByCode(getContext(), groupSummary.currencyCode);

            TextView groupView = (TextView) view.findViewById(R.id.group_tv);
            TextView incomeView = (TextView) view.findViewById(R.id.income_tv);
            TextView expenseView = (TextView) view.findViewById(R.id.expense_tv);

            groupView.setText(MoneyFormatter.formatDate(getContext(), group.getMillis()));
            // A zero income or expense hides that view instead of showing a zero amount.
            if (groupSummary.income == 0) {
                incomeView.setVisibility(View.GONE);
            } else {
                incomeView.setVisibility(View.VISIBLE);
                incomeView.setText(MoneyFormatter.format(getContext(), groupSummary.income, 2, currency.symbol, false, true));
            }

            if (groupSummary.expense == 0) {
                expenseView.setVisibility(View.GONE);
            } else {
                expenseView.setVisibility(View.VISIBLE);
                expenseView.setText(MoneyFormatter.format(getContext(), groupSummary.expense, 2, currency.symbol, false, true));
            }
            return view;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positions, so they change whenever the groups are rebuilt.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        @Override
        public void notifyDataSetChanged() {
            // Every group is expanded before the change is announced, so newly added groups appear
            // open.
            for (int i = 0; i < getGroupCount(); i++) {
                groupListView.expandGroup(i);
            }
            super.notifyDataSetChanged();
        }
    }


    @Override
    public void onDestroyView() {
        // Open dialogs are dismissed and the listener is unregistered before the view goes away,
        // so no later "work.refresh" event reaches this fragment's views.
        if (filterDialog != null) {
            filterDialog.dismiss();
        }
        if (transactionDialog != null) {
            transactionDialog.dismiss();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (repaymentDialog != null) {
            repaymentDialog.dismiss();
        }
        EventBus.getInstance().unregister("work.refresh", refreshListener);

        super.onDestroyView();
    }


    /**
     * Recomputes only the totals in the background and shows them when filter.selected is set; the
     * rows themselves are patched by applyChange.
     */
    private class RefreshTask extends android.os.AsyncTask {

        protected Void computeSumsInBackground(Void... params) {
            SQLiteDatabase db = getWritableDatabase();
            // Without a database the totals stay as they were, but showSums still runs.
            if (db == null) return null;
            computeSums(db);
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return computeSumsInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showSums((Void) o);
        }

        protected void showSums(Void result) {
            if (filter.selected) {
                showSummary();
            }
        }

    }
}
