/*
 * Shows the home panel of recent transactions. loadData takes the first non-empty source among the
 * current period, the next period and the three most recent entries, flags which one it used, and
 * sums income and expense for the first two. updateView sets the title and the totals line from
 * those flags and hands the list to an adapter that shows at most three rows. Both methods hold
 * the panel's lock, so a render never sees a half-reset load.
 */
package bravevex.lonicera.activity.main.home;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.transactions.TransactionItemView;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.util.ColorUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.AbstractPanelView;
import bravevex.lonicera.widget.LinearView;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 最近交易摘要
 */
public class TransactionPanel extends AbstractPanelView {

    /**
     * Set to null at the start of each load and assigned only at the end, so it ends up as the
     * list from the chosen source, which may be null or empty.
     */
    private volatile List<Transaction> transactions;
    /**
     * hasToday and hasYesterday record which query returned rows; hasIncome and hasExpense record
     * whether any row of that type was summed.
     */
    private volatile boolean hasToday = false;
    private volatile boolean hasYesterday = false;
    private volatile boolean hasIncome = false;
    private volatile boolean hasExpense = false;
    /**
     * Not volatile, but written in synchronized loadData and read in synchronized updateView, so
     * the shared lock makes the values visible.
     */
    private double incomeTotal;
    private double expenseTotal;

    private TextView titleView;
    private TextView totalView;
    private LinearView listView;
    private View titleLayout;

    public TransactionPanel(BaseActivity activity) {
        super(activity);
    }

    @Override
    protected void initViews() {
        titleView = findViewById(R.id.title_tv);
        totalView = findViewById(R.id.total_tv);
        listView = findViewById(R.id.lv);
        titleLayout = findViewById(R.id.title_ll);

        ImageView moreIV = findViewById(R.id.more_iv);
        moreIV.setColorFilter(getResources().getColor(R.color.green));
        int moreIvSize = getResources().getDimensionPixelSize(R.dimen.font_note_size);
        moreIV.setBackground(DrawableFactory.createSizedOvalDrawable(ColorUtils.withAlpha(getResources().getColor(R.color.green), 50), moreIvSize));


        // Opens the transaction list with a filter that carries only a name, the all-transactions
        // string.
        titleLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                TransactionFilter filter = new TransactionFilter();
                filter.name = TransactionPanel.this.getString(R.string.app_all_transactions);
                ActivityNavigator.openTransactions(getActivity(), filter);
            }
        });
    }

    @Override
    protected boolean isAsync() {
        return true;
    }

    /**
     * Each later query runs only when the earlier ones came back empty; a null result counts as
     * empty.
     */
    @Override
    protected synchronized void loadData() {
        transactions = null;
        hasToday = false;
        hasYesterday = false;
        this.expenseTotal = 0;
        this.incomeTotal = 0;
        this.hasExpense = false;
        this.hasIncome = false;

        List<Transaction> list = TransactionDao.listInCurrentPeriod(getWorkDatabase());
        if (list != null && !list.isEmpty()) {
            hasToday = true;
        }

        if (!hasToday) {
            list = TransactionDao.listInNextPeriod(getWorkDatabase());
            if (list != null && !list.isEmpty()) {
                hasYesterday = true;
            }
        }

        if (!hasToday && !hasYesterday) {
            list = TransactionDao.listRecent(getWorkDatabase(), 3);
        }

        // Totals cover every row of the chosen list, not only the three shown. Types other than
        // expense and income add nothing. For the recent fallback no totals are computed, and the
        // totals line is hidden.
        if (hasToday || hasYesterday) {
            if (list != null && !list.isEmpty()) {
                for (Transaction trans : list) {
                    if (trans.type == TransactionType.EXPENSE) {
                        expenseTotal += trans.accountAmount;
                        hasExpense = true;
                    } else if (trans.type == TransactionType.INCOME) {
                        incomeTotal += trans.accountAmount;
                        hasIncome = true;
                    }
                }
            }
        }

        transactions = list;
    }

    /**
     * With no rows, the title gets 16dp padding on every side and the list is hidden; with rows,
     * the bottom padding is dropped so the list follows the title directly.
     */
    @Override
    protected synchronized void updateView() {
        int padding = DensityUtils.dpToPx(getContext(), 16.0F);
        if (transactions == null || transactions.isEmpty()) {
            titleLayout.setPadding(padding, padding, padding, padding);
            listView.setVisibility(View.GONE);
        } else {
            titleLayout.setPadding(padding, padding, padding, 0);
            listView.setVisibility(View.VISIBLE);
        }

        // A new adapter is built on each render, so the rows always come from the latest load.
        RecentTransactionAdapter recentTransactionAdapter = new RecentTransactionAdapter(transactions);
        listView.setAdapter(recentTransactionAdapter);

        if (hasToday) {
            titleView.setText(R.string.home_today_transactions);
        } else if (hasYesterday) {
            titleView.setText(R.string.home_yesterday_transactions);
        } else {
            titleView.setText(R.string.home_recent_transactions);
        }

        if (!hasToday && !hasYesterday) {
            totalView.setVisibility(View.GONE);
        } else {
            totalView.setVisibility(View.VISIBLE);
            // Example: income 50 and expense 20 give the two formatted amounts joined by two
            // spaces; with only one type, just that amount shows. If rows exist but are of neither
            // type, the line stays visible and empty.
            StringBuilder totalSB = new StringBuilder();
            if (hasIncome) {
                totalSB.append(MoneyFormatter.formatSignedAmount(incomeTotal, 2, true));
            }
            if (hasExpense) {
                if (totalSB.length() > 0) {
                    totalSB.append("  ");
                }
                totalSB.append(MoneyFormatter.formatSignedAmount(expenseTotal, 2, true));
            }
            totalView.setText(totalSB.toString());
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.home_panel_transaction;
    }

    /**
     * Copies the given list into its own, so reassigning the panel's field leaves it untouched;
     * getCount caps the rows at three.
     */
    private class RecentTransactionAdapter extends BaseAdapter {
        private final List<Transaction> items = new ArrayList<>();

        private RecentTransactionAdapter(List<Transaction> items) {
            if (items != null && !items.isEmpty()) {
                this.items.addAll(items);
            }
        }

        public int getCount() {
            return Math.min(items.size(), 3);
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * convertView is ignored; each call builds a fresh item view with its own pressed rounded
         * background.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            Transaction item = items.get(position);
            Drawable bgDrawable = DrawableFactory.createPressedRoundedBackground(getContext());
            return TransactionItemView.createItemView(activity, null, item, bgDrawable, null);
        }
    }

}
