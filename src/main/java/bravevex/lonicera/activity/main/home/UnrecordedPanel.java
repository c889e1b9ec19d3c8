/*
 * Shows the home panel of transactions not yet recorded. The title is fixed at setup, loadData
 * fetches the unrecorded list, and updateView hides or shows the list and gives an adapter at most
 * the first three items. It reuses the recent-transactions layout, so both panels look up the same
 * view ids. Tapping the title opens the transaction list filtered to unrecorded entries.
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
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.util.ColorUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.AbstractPanelView;
import bravevex.lonicera.widget.LinearView;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 未入账的交易摘要
 */
public class UnrecordedPanel extends AbstractPanelView {

    private volatile List<Transaction> transactions;

    private LinearView listView;
    private View titleLayout;

    public UnrecordedPanel(BaseActivity activity) {
        super(activity);
    }

    @Override
    protected void initViews() {
        TextView titleView = findViewById(R.id.title_tv);
        titleView.setText(R.string.trans_not_recorded);
        listView = findViewById(R.id.lv);
        titleLayout = findViewById(R.id.title_ll);

        ImageView moreIV = findViewById(R.id.more_iv);
        moreIV.setColorFilter(getResources().getColor(R.color.green));
        int moreIvSize = getResources().getDimensionPixelSize(R.dimen.font_note_size);
        moreIV.setBackground(DrawableFactory.createSizedOvalDrawable(ColorUtils.withAlpha(getResources().getColor(R.color.green), 50), moreIvSize));


        // Setting recorded to false makes the opened list hold the same kind of entries this panel
        // shows, under the panel's own title.
        titleLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                TransactionFilter filter = new TransactionFilter();
                filter.name = UnrecordedPanel.this.getString(R.string.trans_not_recorded);
                filter.recorded = false;
                ActivityNavigator.openTransactions(getActivity(), filter);
            }
        });
    }

    @Override
    protected boolean isAsync() {
        return true;
    }

    /**
     * Synchronized like updateView, so a render sees either the whole old list or the whole new
     * one.
     */
    @Override
    protected synchronized void loadData() {
        this.transactions = TransactionDao.listUnrecorded(getWorkDatabase());
    }

    @Override
    protected synchronized void updateView() {
        int padding = DensityUtils.dpToPx(getContext(), 16.0F);
        // Same padding rule as the recent panel: full 16dp padding when there are no rows, and no
        // bottom padding when rows follow the title.
        if (transactions == null || transactions.isEmpty()) {
            titleLayout.setPadding(padding, padding, padding, padding);
            listView.setVisibility(View.GONE);
        } else {
            titleLayout.setPadding(padding, padding, padding, 0);
            listView.setVisibility(View.VISIBLE);
        }

        // subList gives a view of the first three items backed by the loaded list; the adapter
        // copies it at once, and its getCount also caps the rows at three.
        List<Transaction> listData = transactions;
        if (listData != null && listData.size() > 3) {
            listData = listData.subList(0, 3);
        }

        UnrecordedTransactionAdapter recordedTransactionAdapter = new UnrecordedTransactionAdapter(listData);
        listView.setAdapter(recordedTransactionAdapter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.home_panel_transaction;
    }

    /**
     * Holds its own copy of the items, so a later load that replaces the panel's field does not
     * change rows already bound.
     */
    private class UnrecordedTransactionAdapter extends BaseAdapter {
        private final List<Transaction> items = new ArrayList<>();

        private UnrecordedTransactionAdapter(List<Transaction> items) {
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
         * Builds a new row view on every call without reusing convertView, each with a fresh
         * pressed rounded background.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            Transaction item = items.get(position);
            Drawable bgDrawable = DrawableFactory.createPressedRoundedBackground(getContext());
            return TransactionItemView.createItemView(activity, null, item, bgDrawable, null);
        }
    }

}
