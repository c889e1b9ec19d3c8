/*
 * Shows a header with net assets, assets, debt and a yearly trend chart, then one card per
 * account-type group, then a footer that opens the hidden-account list. loadData hands
 * loadAccounts to TaskExecutor; that method reads totals and groups from the database, fills
 * missing icon keys inside one transaction and loads the yearly stat. onResult then refills the
 * shared accounts list, and onActivityReady switches between the empty view and the list and
 * refreshes the outer adapter. Each card holds a nested RecyclerView whose StreamAdapter shows a
 * group row and, when expanded, that group's accounts. Drag callbacks on both levels swap sequence
 * values, persist them and set the repository's sync flag.
 */
package bravevex.lonicera.activity.main;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import bravevex.android.sdk.http.AsyncCallback;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseFragment;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.ConfigStore;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountBalanceReport;
import bravevex.lonicera.model.AccountGroup;
import bravevex.lonicera.model.AccountGroupType;
import bravevex.lonicera.bean.AccountType;
import bravevex.lonicera.model.AccountTypeGroup;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.InstallmentSummary;
import bravevex.lonicera.model.PeriodType;
import bravevex.lonicera.util.DecimalUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.RoundedImageView;
import bravevex.lonicera.widget.StatChartView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 账户管理页面
 */
public class AccountListFragment extends BaseFragment {
    /**
     * Outer list: position 0 is the header, positions 1..n are group cards, and the last position
     * is the footer.
     */
    private RecyclerView listView;
    private AccountAdapter accountAdapter;
    /**
     * Shown in place of listView when hasAccounts is false.
     */
    private View emptyView;

    /**
     * Built in loadAccounts for the net-assets group; the header draws a chart only when this is
     * non-null.
     */
    private AccountBalanceReport yearStat;//年账户余额统计

    /**
     * Shared by AccountAdapter and AccountDragCallback. Adapter position p maps to index p - 1
     * because the header takes position 0. Created once in initViews and then only cleared and
     * refilled, so the adapter keeps reading the same list object.
     */
    private List<AccountTypeGroup> accounts;
    /**
     * Decides between the empty view and the list in onActivityReady. It also lets getItemCount
     * return 2 (header and footer) when accounts itself is empty.
     */
    private boolean hasAccounts;

    /**
     * Written in loadAccounts and read when the header is bound.
     */
    private double netAssets = 0.0;
    private double totalAssets = 0.0;
    private double totalDebt = 0.0;


    /**
     * Synchronized on the fragment, which is the same monitor onActivityReady uses, so the two
     * never overlap. Totals are read first and cleared of near-zero values. Groups are then loaded
     * and prepared, and yearStat is built last. May return null or an empty list, and onResult
     * handles both.
     */
    private synchronized List<AccountTypeGroup> loadAccounts() {
        hasAccounts = AccountDao.countVisible(getWritableDatabase()) > 0;
        netAssets = AccountDao.totalVisibleBalance(getWritableDatabase());
        totalAssets = AccountDao.totalPositiveBalance(getWritableDatabase());
        totalDebt = AccountDao.totalNegativeBalance(getWritableDatabase());

        netAssets = DecimalUtils.clearNearZero(netAssets);
        totalAssets = DecimalUtils.clearNearZero(totalAssets);
        totalDebt = DecimalUtils.clearNearZero(totalDebt);

        // Each returned group carries its accounts, a type, a total and a sequence used for drag
        // ordering.
        List<AccountTypeGroup> accounts = AccountDao.listGroupsByType(getWritableDatabase());
        if (accounts != null && !accounts.isEmpty()) {
            // All icon-key updates share one transaction so they commit together. endTransaction
            // in the finally block rolls them back if any update throws before
            // setTransactionSuccessful.
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (AccountTypeGroup t : accounts) {
                    // Restores each group's expanded state from the repository, keyed by type.
                    // toggleGroup writes the same key.
                    t.expanded = getRepository().isExpanded(t.type);
                    t.total = DecimalUtils.clearNearZero(t.total);

                    // A group without accounts is skipped here. StreamAdapter gives it zero rows,
                    // so its card shows nothing.
                    if (t.accounts == null || t.accounts.isEmpty()) {
                        continue;
                    }
                    for (Account a : t.accounts) {
                        // An account with no icon key gets one resolved and written back, and the
                        // sync flag is set to record the change.
                        if (TextUtils.isEmpty(a.iconKey)) {
                            a.resolveIconKey();
                            AccountDao.update(db, a);
                            getRepository().setNeedSync(true);
                        }
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        // Loaded after the transaction has ended, so it runs outside it.
        yearStat = AccountBalanceReport.loadForYear(getWritableDatabase(), new AccountGroup(AccountGroupType.NET_ASSETS));
        return accounts;
    }


    @Override
    public void initViews() {
        // accounts must exist before the adapter counts items or onResult clears it.
        accounts = new ArrayList<>();
    }

    @Override
    public void initListeners() {
        // Despite its name, this method builds the list, its decoration, drag handling and the add
        // button.
        listView = (RecyclerView) findView(R.id.summary_lv);
        accountAdapter = new AccountAdapter();
        listView.setHasFixedSize(true);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.addItemDecoration(new CardSpacingDecoration());
        listView.setAdapter(accountAdapter);
        // Enables dragging of whole group cards. Header and footer are excluded in
        // getMovementFlags.
        AccountDragCallback mcb = new AccountDragCallback();
        ItemTouchHelper mIth = new ItemTouchHelper(mcb);
        mIth.attachToRecyclerView(listView);

        int padding = DensityUtils.dpToPx(getContext(), 16f);
        // The top padding is the status bar height plus 4dp, so the header clears the status bar.
        // For example, a 72px status bar at density 3 gives 72 + 12 = 84px top and 48px bottom.
        int topPadding = KeyboardUtils.getStatusBarHeight(getContext()) + DensityUtils.dpToPx(getContext(), 4f);
        listView.setPadding(0, topPadding, 0, padding);

        emptyView = findView(R.id.empty_ll);
        View addView = findView(R.id.add_tv);
        addView.setBackground(DrawableFactory.createGreenRectBackground());
        addView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openAddAccount(getActivity());
            }
        });

        ViewCompat.setElevation(addView, DensityUtils.dpToPx(getContext(), 2));
    }


    @Override
    protected void loadData() {
        // getResult does the database work through loadAccounts. onResult copies the result into
        // the existing accounts list instead of replacing it, then refreshes the views.
        TaskExecutor.execute(new AsyncCallback<List<AccountTypeGroup>>() {
            @Override
            public void onStart() {

            }

            @Override
            public List<AccountTypeGroup> getResult() {
                return loadAccounts();
            }

            @Override
            public void onResult(List<AccountTypeGroup> result) {
                accounts.clear();
                // A null or empty result leaves accounts empty. The adapter then shows only header
                // and footer if hasAccounts is true, and nothing otherwise.
                if (result != null && !result.isEmpty()) {
                    accounts.addAll(result);
                }

                onActivityReady();
            }

        }, 0L);
    }

    @Override
    public int getLayoutId() {
        return R.layout.account_fragment2;
    }

    @Override
    protected synchronized void onActivityReady() {
        super.onActivityReady();

        if (!hasAccounts) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            // A full refresh rebinds the header totals and every card, and each card pushes its
            // group into the nested adapter.
            accountAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Leaves a card_padding gap below every outer item except the last one, which is the footer
     * when groups exist.
     */
    private class CardSpacingDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Despite the name, this holds the view's adapter position, which is compared with the
            // last index.
            int last = parent.getChildAdapterPosition(view);
            if (last == accountAdapter.getItemCount() - 1) {
                outRect.set(0, 0, 0, 0);
            } else {
                int divider = getResources().getDimensionPixelSize(R.dimen.card_padding);
                outRect.set(0, 0, 0, divider);
            }
        }
    }


    /**
     * Group cards can be dragged up and down but not swiped. Header (type 1) and footer (type 3)
     * get no movement flags.
     */
    private class AccountDragCallback extends ItemTouchHelper.Callback {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int viewType = viewHolder.getItemViewType();
            if (viewType == 1 || viewType == 3) {
                return makeMovementFlags(0, 0);
            }
            // The value 3 is ItemTouchHelper.UP | ItemTouchHelper.DOWN, so only vertical drags are
            // allowed.
            return makeMovementFlags(3, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            int fromViewType = viewHolder.getItemViewType();
            int targetViewType = target.getItemViewType();
            // A card may only trade places with another card, never with the header or footer.
            if (fromViewType != targetViewType) {
                return false;
            }


            int fromPos = viewHolder.getAdapterPosition();
            int toPos = target.getAdapterPosition();

            if (accounts == null || accounts.isEmpty()) {
                return false;
            }

            // Positions outside 1..size would be the header or footer. The method returns true
            // without changing anything.
            if (fromPos < 1 || fromPos > accounts.size() || toPos < 1 || toPos > accounts.size()) {
                return true;
            }


            // Example: dragging from position 2 to 3 uses indices 1 and 2. If their sequences are
            // 5 and 7 they become 7 and 5, and both are saved through ConfigStore by group type.
            AccountTypeGroup fromAccount = accounts.get(fromPos - 1);
            AccountTypeGroup toAcount = accounts.get(toPos - 1);

            int tempSequence = fromAccount.sequence;
            fromAccount.sequence = toAcount.sequence;
            toAcount.sequence = tempSequence;

            ConfigStore.saveAccountTypeOrder(getWritableDatabase(), fromAccount.type, fromAccount.sequence);
            ConfigStore.saveAccountTypeOrder(getWritableDatabase(), toAcount.type, toAcount.sequence);
            getRepository().setNeedSync(true);

            // The list is swapped after saving so that index p - 1 again matches what
            // notifyItemMoved reports.
            Collections.swap(accounts, fromPos - 1, toPos - 1);

            accountAdapter.notifyItemMoved(fromPos, toPos);
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }


        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // Runs when a drag or its animation ends, and re-expands the card if needed.
            expandGroup(viewHolder);
        }

        /**
         * A long press both starts a drag (ItemTouchHelper enables long-press drag by default)
         * and, through ChildTapListener, collapses the card without saving that state. After the
         * drop, this restores expansion when the repository still marks the group expanded but its
         * in-memory flag is false.
         */
        private void expandGroup(RecyclerView.ViewHolder viewHolder) {
            int viewType = viewHolder.getItemViewType();
            if (viewType == 1 || viewType == 3) {
                return;
            }

            // Every view type other than 1 and 3 is created as ChildListViewHolder in
            // onCreateViewHolder.
            ChildListViewHolder childListHolder = (ChildListViewHolder) viewHolder;
            StreamAdapter mAdapter = (StreamAdapter) childListHolder.childList.getAdapter();
            if (mAdapter == null) {
                return;
            }
            final AccountTypeGroup group = mAdapter.account;
            if (group == null) {
                return;
            }

            if (!getRepository().isExpanded(group.type)) {
                return;
            }
            if (group.expanded) {
                return;
            }

            group.expanded = true;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reorders accounts inside one card. Position 0 is the group row (type 1) and cannot move;
     * accounts sit at positions 1..n.
     */
    private class StreamDragCallback extends ItemTouchHelper.Callback {
        private StreamAdapter adapter;

        private StreamDragCallback(StreamAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            if (viewHolder.getItemViewType() == 1) {
                return makeMovementFlags(0, 0);
            }

            return makeMovementFlags(3, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            int fromViewType = viewHolder.getItemViewType();
            int targetViewType = target.getItemViewType();
            if (fromViewType != targetViewType) {
                return false;
            }

            int fromPos = viewHolder.getAdapterPosition();
            int toPos = target.getAdapterPosition();

            if (adapter == null || adapter.account == null) {
                return false;
            }
            List<Account> accounts = adapter.account.accounts;
            if (accounts == null || accounts.isEmpty()) {
                return false;
            }
            // Positions outside 1..size are left unchanged, but the method still reports the move
            // as handled.
            if (fromPos < 1 || fromPos > accounts.size() || toPos < 1 || toPos > accounts.size()) {
                return true;
            }


            // The two accounts trade sequence values and get modifyTime set to the current time in
            // whole seconds (milliseconds / 1000 cast to int). Both are written with
            // AccountDao.update and the sync flag is set.
            Account fromAccount = accounts.get(fromPos - 1);
            Account toAcount = accounts.get(toPos - 1);

            int tempSequence = fromAccount.sequence;
            fromAccount.sequence = toAcount.sequence;
            toAcount.sequence = tempSequence;
            fromAccount.modifyTime = (int) (System.currentTimeMillis() / 1000);
            toAcount.modifyTime = (int) (System.currentTimeMillis() / 1000);
            AccountDao.update(getWritableDatabase(), fromAccount);
            AccountDao.update(getWritableDatabase(), toAcount);
            getRepository().setNeedSync(true);

            // The list is swapped after persisting so that adapter position p again maps to index
            // p - 1.
            Collections.swap(accounts, fromPos - 1, toPos - 1);

            // The RecyclerView's adapter is the StreamAdapter this callback was built with.
            recyclerView.getAdapter().notifyItemMoved(fromPos, toPos);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }
    }


    /**
     * Finds views and styles the chart once, and wires the add and trend buttons. Amounts and the
     * eye icon are set in AccountAdapter.onBindViewHolder.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView totalText;
        private final ImageView eyeIcon;
        private final TextView assetsText;
        private final TextView debtText;
        private final StatChartView chartView;

        private HeaderViewHolder(View itemView) {
            super(itemView);

            ImageView addView = (ImageView) itemView.findViewById(R.id.add_iv);
            addView.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
            addView.setBackground(DrawableFactory.createOvalDrawable(getResources().getColor(R.color.skin_content_background)));
            // Elevation is applied only when ViewUtils reports API 21 or later.
            if (ViewUtils.isAtLeastApi21()) {
                ViewCompat.setElevation(addView, DensityUtils.dpToPx(getContext(), 4f));
            }
            addView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    ActivityNavigator.openAddAccount(getActivity());
                }
            });


            totalText = (TextView) itemView.findViewById(R.id.total_tv);
            assetsText = (TextView) itemView.findViewById(R.id.assets_tv);
            debtText = (TextView) itemView.findViewById(R.id.debt_tv);
            eyeIcon = (ImageView) itemView.findViewById(R.id.eye_iv);

            //趋势图
            chartView = (StatChartView) itemView.findViewById(R.id.stat_view);
            chartView.setAutoAdjustHeight(true);
            chartView.setShowXLines(false);
            chartView.setShowFilled(false);
            chartView.setShowYLabels(false);
            chartView.setShowYLines(false);
            chartView.setWhiteMode(true);

            TextView moreView = (TextView) itemView.findViewById(R.id.more_tv);
            moreView.setBackground(DrawableFactory.createStrokedRoundedDrawable(getContext(), Color.WHITE, 16, 2));
            moreView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // Opens the trend screen for the net-assets group with a yearly period.
                    ActivityNavigator.openAccountTrend(getActivity(), new AccountGroup(AccountGroupType.NET_ASSETS), PeriodType.YEAR, -1, -1);
                }
            });

            RoundedImageView headerView = (RoundedImageView) itemView.findViewById(R.id.header_iv);
            headerView.setFitImageSize(false);
            headerView.setRadius(DensityUtils.dpToPx(getContext(), 16));
        }

    }

    /**
     * Its only job is the button that opens the hidden-account list.
     */
    private class FooterViewHolder extends RecyclerView.ViewHolder {

        private FooterViewHolder(View itemView) {
            super(itemView);
            itemView.findViewById(R.id.look_tv).setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    ActivityNavigator.openHiddenAccountList(getActivity());
                }
            });
        }

    }

    /**
     * The group row at position 0 of each card. StreamAdapter sets its texts and padding.
     */
    private class GroupViewHolder extends RecyclerView.ViewHolder {
        private TextView typeText;
        private TextView totalText;
        private View divider;
        private View groupView;

        private GroupViewHolder(View itemView) {
            super(itemView);

            typeText = (TextView) itemView.findViewById(R.id.type_tv);
            totalText = (TextView) itemView.findViewById(R.id.total_tv);
            divider = itemView.findViewById(R.id.divider);
            groupView = itemView.findViewById(R.id.group_view);
        }

    }

    /**
     * Static, so it only reaches the context through itemView. The label's outline is drawn in the
     * label's current text color, read before any binding.
     */
    private static class StreamViewHolder extends RecyclerView.ViewHolder {
        private final ImageView iconView;
        private final TextView nameText;
        private final TextView typeText;
        private final TextView balanceText;

        private StreamViewHolder(View itemView) {
            super(itemView);

            iconView = (ImageView) itemView.findViewById(R.id.icon_iv);
            nameText = (TextView) itemView.findViewById(R.id.name_tv);
            typeText = (TextView) itemView.findViewById(R.id.type_tv);
            balanceText = (TextView) itemView.findViewById(R.id.balance_tv);

            typeText.setBackground(DrawableFactory.createStrokedBackground(itemView.getContext(), typeText.getCurrentTextColor(), 16));
        }

    }

    /**
     * Holds the nested list for one card. Its adapter, decorations and touch handlers are attached
     * on the first bind and reused after that.
     */
    private class ChildListViewHolder extends RecyclerView.ViewHolder {
        private RecyclerView childList;

        private ChildListViewHolder(View itemView) {
            super(itemView);
            childList = (RecyclerView) itemView.findViewById(R.id.child_lv);
        }
    }


    /**
     * Outer adapter over accounts. Header and footer are bound from fragment fields, and each card
     * delegates its rows to a StreamAdapter.
     */
    private class AccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            if (accounts != null && !accounts.isEmpty()) {
                // Example with 3 groups: 1 + 3 + 1 = 5 items, that is the header at 0, cards at
                // 1..3 and the footer at 4.
                return 1 + accounts.size() + 1;
            }

            // No loaded groups while hasAccounts is true still yields header and footer. Position
            // 1 then equals accounts.size() + 1 and is typed as the footer.
            if (hasAccounts) {
                return 2;
            }

            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 1;
            } else if (position == accounts.size() + 1) {
                return 3;
            }

            return 2;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.account_list_header2, parent, false);
                return new HeaderViewHolder(view);
            } else if (viewType == 3) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.account_list_footer, parent, false);
                return new FooterViewHolder(view);
            }

            View view = LayoutInflater.from(getContext()).inflate(R.layout.account_summary_item, parent, false);
            return new ChildListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof HeaderViewHolder) {
                HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

                // When the hide setting is on, every amount is masked. The eye icon flips the
                // setting and refreshes the whole list, so group totals and account balances are
                // re-masked or unmasked as well.
                if (!getSettings().isAccountHideAssets()) {
                    String baseCurrency = getCurrentCurrencySymbol();
                    headerHolder.totalText.setText(MoneyFormatter.format(getContext(), netAssets, 2, baseCurrency));
                    headerHolder.eyeIcon.setImageResource(R.drawable.ic_eye_open);
                    headerHolder.assetsText.setText(MoneyFormatter.format(getContext(), totalAssets, 2, baseCurrency));
                    headerHolder.debtText.setText(MoneyFormatter.format(getContext(), totalDebt, 2, baseCurrency));
                } else {
                    headerHolder.totalText.setText("* * * * * *");
                    headerHolder.assetsText.setText("* * *");
                    headerHolder.debtText.setText("* * *");
                    headerHolder.eyeIcon.setImageResource(R.drawable.ic_eye_close);
                }
                headerHolder.eyeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getSettings().setAccountHideAssets(!getSettings().isAccountHideAssets());
                        accountAdapter.notifyDataSetChanged();
                    }
                });

                //趋势图
                if (yearStat != null) {
                    // Only drawn when loadAccounts produced a stat.
                    headerHolder.chartView.showChart(yearStat.buildChart(PeriodType.YEAR));
                }
            } else if (holder instanceof ChildListViewHolder) {
                ChildListViewHolder childListHolder = (ChildListViewHolder) holder;

                // Card position p maps to group index p - 1.
                final AccountTypeGroup group = accounts.get(position - 1);

                // A reused holder only swaps its group into the existing StreamAdapter. Re-running
                // the setup branch on every bind would stack extra decorations, touch listeners
                // and ItemTouchHelpers on the same list.
                if (childListHolder.childList.getAdapter() != null) {
                    ((StreamAdapter) childListHolder.childList.getAdapter()).setAccount(group);
                    childListHolder.childList.getAdapter().notifyDataSetChanged();
                } else {
                    childListHolder.childList.setLayoutManager(new LinearLayoutManager(getContext()));
                    childListHolder.childList.addItemDecoration(new DividerDecoration());
                    StreamAdapter childAdapter = new StreamAdapter(group);
                    childListHolder.childList.setAdapter(childAdapter);

                    // The detector sees every event through onInterceptTouchEvent. Because that
                    // method returns false, events are never taken away from scrolling, row clicks
                    // or the drag helper.
                    final GestureDetectorCompat detector = new GestureDetectorCompat(childListHolder.childList.getContext(), new ChildTapListener(childListHolder.childList));
                    childListHolder.childList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                        @Override
                        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                            detector.onTouchEvent(e);
                            return false;
                        }

                        @Override
                        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

                        }

                        @Override
                        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

                        }

                    });

                    StreamDragCallback mcb = new StreamDragCallback(childAdapter);
                    ItemTouchHelper mIth = new ItemTouchHelper(mcb);
                    mIth.attachToRecyclerView(childListHolder.childList);
                }
            }


        }

        /**
         * Turns taps and long presses on a card's group row into expand and collapse changes.
         */
        private class ChildTapListener extends GestureDetector.SimpleOnGestureListener {
            private RecyclerView recyclerView;

            private ChildTapListener(RecyclerView recyclerView) {
                this.recyclerView = recyclerView;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View swipedView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (swipedView == null) {
                    return false;
                }

                RecyclerView.ViewHolder swipedViewHolder = recyclerView.getChildViewHolder(swipedView);
                if (swipedViewHolder instanceof GroupViewHolder) {
                    toggleGroup();
                    return false;
                }

                return false;
            }

            /**
             * Collapses the card for the duration of a long press on the group row. The repository
             * is not updated, so AccountDragCallback.clearView can bring the expansion back.
             */
            @Override
            public void onLongPress(MotionEvent e) {
                View swipedView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (swipedView == null) {
                    return;
                }

                RecyclerView.ViewHolder swipedViewHolder = recyclerView.getChildViewHolder(swipedView);
                if (swipedViewHolder instanceof GroupViewHolder) {
                    collapseGroup();
                }
            }

            /**
             * Changes only the in-memory flag and refreshes rows. Already-collapsed or missing
             * groups are ignored.
             */
            private void collapseGroup() {
                StreamAdapter mAdapter = (StreamAdapter) recyclerView.getAdapter();
                if (mAdapter == null) {
                    return;
                }
                AccountTypeGroup group = mAdapter.account;
                if (group == null) {
                    return;
                }
                if (!group.expanded) {
                    return;
                }

                group.expanded = false;
                mAdapter.notifyDataSetChanged();
            }

            /**
             * Flips the flag and saves it by type. loadAccounts reads it back on the next load,
             * and expandGroup checks it after a drag.
             */
            private void toggleGroup() {
                StreamAdapter mAdapter = (StreamAdapter) recyclerView.getAdapter();
                if (mAdapter == null) {
                    return;
                }
                AccountTypeGroup group = mAdapter.account;
                if (group == null) {
                    return;
                }

                group.expanded = !group.expanded;
                getRepository().setExpanded(group.type, group.expanded);
                mAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Rows for one group: position 0 is the group row and positions 1..n are its accounts, shown
     * only when the group is expanded.
     */
    private class StreamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private AccountTypeGroup account;

        private StreamAdapter(AccountTypeGroup account) {
            this.account = account;
        }

        /**
         * Used when a reused outer holder is bound to another group. The caller must then notify
         * the adapter.
         */
        private void setAccount(AccountTypeGroup account) {
            this.account = account;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 1;
            }
            return 2;
        }

        @Override
        public int getItemCount() {
            // Example: a group with 4 accounts gives 1 row collapsed and 5 rows expanded. A null
            // group, or one without accounts, gives 0.
            if (account == null || account.accounts == null || account.accounts.isEmpty()) {
                return 0;
            }

            if (!account.expanded) {
                return 1;
            }

            return 1 + account.accounts.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.account_group_item, parent, false);
                return new GroupViewHolder(view);
            }

            View view = LayoutInflater.from(getContext()).inflate(R.layout.account_stream_list_item, parent, false);
            return new StreamViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof GroupViewHolder) {
                GroupViewHolder groupHolder = (GroupViewHolder) holder;
                String baseCurrency = getCurrentCurrencySymbol();
                groupHolder.typeText.setText(account.type.getName(getContext()));
                if (getSettings().isAccountHideAssets()) {
                    groupHolder.totalText.setText("* * *");
                } else {
                    groupHolder.totalText.setText(MoneyFormatter.format(getContext(), account.total, 2, baseCurrency));
                }


                // Left and top padding both use the 16dp value and the right side uses 10dp. The
                // bottom is 16dp when the group row stands alone, but only 4dp when account rows
                // follow.
                int topPadding = DensityUtils.dpToPx(getContext(), 16);
                int bottomPadding = DensityUtils.dpToPx(getContext(), 10);
                int groupBottomPadding = DensityUtils.dpToPx(getContext(), 4);

                // A count of 1 means the group is collapsed, so only the row itself is shown.
                int childrenCount = getItemCount();
                View groupView = groupHolder.itemView;
                if (childrenCount <= 1) {
                    groupView.setPadding(topPadding, topPadding, bottomPadding, topPadding);
                    return;
                }

                groupView.setPadding(topPadding, topPadding, bottomPadding, groupBottomPadding);
            } else if (holder instanceof StreamViewHolder) {
                // Account rows start at position 1, so position p reads account index p - 1.
                final Account item = account.accounts.get(position - 1);
                StreamViewHolder streamHolder = (StreamViewHolder) holder;
                // item.remark is used as the currency code for the symbol lookup, so each balance
                // is shown in its own account's currency.
                String accountCurrency = CurrencyRepository.getByCode(getContext(), item.remark).symbol;

                streamHolder.iconView.setImageResource(item.getIconResId());

                // An InstallmentSummary is built from the database on every bind, but only for
                // credit accounts.
                InstallmentSummary billSummary = null;
                if (item.accountType == AccountType.CREDIT) {
                    billSummary = new InstallmentSummary(getWritableDatabase(), item);
                }

                streamHolder.typeText.setVisibility(View.VISIBLE);
                // The first case that matches picks the label: billed amount (remaining charge and
                // non-zero principalPaid), else unbilled amount (principalDue), else available
                // amount (surplus, when totalIncome is positive). Otherwise the label is hidden,
                // which always happens for non-credit accounts.
                if (billSummary != null && billSummary.hasRemainingCharge() && !DecimalUtils.isZero(billSummary.principalPaid)) {
                    streamHolder.typeText.setText(getString(R.string.account_bill_amount, MoneyFormatter.format(getContext(), billSummary.principalPaid, 2, accountCurrency)));
                } else if (billSummary != null && billSummary.hasRemainingPrincipal()) {
                    streamHolder.typeText.setText(getString(R.string.account_unbilled_amount, MoneyFormatter.format(getContext(), billSummary.principalDue, 2, accountCurrency)));
                } else if (billSummary != null && item.totalIncome > 0) {
                    streamHolder.typeText.setText(getString(R.string.account_available_amount, MoneyFormatter.format(getContext(), billSummary.surplus, 2, accountCurrency)));
                } else {
                    streamHolder.typeText.setVisibility(View.GONE);
                }

                streamHolder.nameText.setText(item.name);
                if (getSettings().isAccountHideAssets()) {
                    streamHolder.balanceText.setText("* * *");
                } else {
                    streamHolder.balanceText.setText(MoneyFormatter.format(getContext(), DecimalUtils.clearNearZero(item.balance), 2, accountCurrency));
                }
                // Hidden accounts use the hint color. Others are green when the balance is zero or
                // more and red when it is below zero.
                if (item.hidden) {
                    streamHolder.balanceText.setTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
                } else {
                    streamHolder.balanceText.setTextColor(getResources().getColor(item.balance >= 0 ? R.color.green : R.color.red));
                }

                streamHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityNavigator.openAccountDetail(getActivity(), item.id);
                    }
                });
            }
        }
    }

    /**
     * Separates rows inside a card with a 1px line inset 16dp on both sides. No line is drawn
     * after the last row.
     */
    private class DividerDecoration extends RecyclerView.ItemDecoration {
        private final Paint paint;

        private DividerDecoration() {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStrokeWidth(1);
            paint.setColor(getResources().getColor(R.color.skin_content_divider));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // The item count from state identifies the last row, which gets no bottom gap.
            if (parent.getChildAdapterPosition(view) == state.getItemCount() - 1) {
                outRect.set(0, 0, 0, 0);
            } else {
                outRect.set(0, 0, 0, 1);
            }
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(c, parent, state);
            int childCount = parent.getChildCount();
            // Stopping at childCount - 1 leaves the last attached child without a line.
            for (int i = 0; i < childCount - 1; i++) {
                View child = parent.getChildAt(i);
                // The 16dp inset is converted to pixels on every child on every draw.
                int left = child.getLeft() + DensityUtils.dpToPx(getContext(), 16);
                int top = child.getBottom();
                int right = child.getRight() - DensityUtils.dpToPx(getContext(), 16);
                int bottom = top + 1;
                c.drawLine(left, top, right, bottom, paint);
            }
        }
    }

}
