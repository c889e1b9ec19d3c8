/*
 * Shows the transactions that match a search keyword as an expandable list grouped by day.
 * SearchTask runs TransactionDao.search off the UI thread with the keyword given through
 * setKeyword. Its onPostExecute copies the result into the shared data map, and refreshView then
 * switches between the list and the empty view. TransactionsAdapter reads that map by position and
 * keeps every day group expanded; tapping a transaction opens its edit page.
 */
package bravevex.lonicera.activity.search;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.PageRouter;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseFragment;
import bravevex.lonicera.data.bean.Day;
import bravevex.lonicera.data.bean.Transaction;
import bravevex.lonicera.data.db.TransactionDao;
import bravevex.lonicera.stat.StatManager;
import bravevex.lonicera.utils.FormatUtils;

/**
 * 显示搜索结果页面
 */
public class ResultFragment extends BaseFragment {

    private ExpandableListView lv;
    private BaseExpandableListAdapter adapter;
    private View emptyView;
    private ProgressBar progressBar;
    /**
     * LinkedHashMap keeps the order of the search result, and the adapter maps group positions to
     * days by that key order. The map is changed only in onPostExecute, on the UI thread.
     */
    private Map<Day, List<Transaction>> data = new LinkedHashMap<Day, List<Transaction>>();
    /**
     * Set through setKeyword before a search runs; SearchTask reads it on its background thread.
     */
    private String keyword;

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public void onResume() {
        super.onResume();
        StatManager.onPageStart(getActivity(), getString(R.string.stat_search_result));
    }

    @Override
    public void onPause() {
        super.onPause();
        StatManager.onPageEnd(getActivity(), getString(R.string.stat_search_result));
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView() {

        lv = (ExpandableListView) findViewById(R.id.result_lv);
        emptyView = findViewById(R.id.empty_tv);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        adapter = new TransactionsAdapter();
        lv.setAdapter(adapter);
        lv.setGroupIndicator(null);
        lv.setChildIndicator(null);
        // Returning true consumes group clicks, so a tapped day header cannot collapse its group.
        lv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        search();
    }

    public void search() {
        // Each call starts a new task, which shows the spinner and then replaces the current
        // results.
        new SearchTask().execute();
    }

    private void refreshView() {
        // notifyDataSetChanged is overridden below to expand every group as well.
        if (data.isEmpty()) {
            lv.setVisibility(View.INVISIBLE);
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(View.VISIBLE);
        } else {
            lv.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.INVISIBLE);
            adapter.notifyDataSetChanged();
            // Scrolls back to the top so a new result set starts at its first day.
            lv.setSelection(0);
        }
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void showLoading() {
        lv.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public int getLayoutId() {
        return R.layout.search_result_fragment;
    }


    /**
     * Holds the query result in its own field until onPostExecute, so the shared map is never
     * touched off the UI thread.
     */
    private final class SearchTask extends AsyncTask<Void, Void, Void> {

        private Map<Day, List<Transaction>> transactions;

        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            transactions = TransactionDao.search(getDatabase(), keyword);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Cleared first, so a null or empty result leaves the map empty and refreshView shows
            // the empty view.
            data.clear();

            if (transactions != null && !transactions.isEmpty()) {
                data.putAll(transactions);
            }

            refreshView();
        }
    }

    private class TransactionsAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return data.size();
        }


        /**
         * Expands every group before notifying, so each day always shows its transactions. Because
         * group clicks are consumed, the groups stay open.
         */
        @Override
        public void notifyDataSetChanged() {
            for (int i = 0; i < getGroupCount(); i++) {
                lv.expandGroup(i);
            }
            super.notifyDataSetChanged();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A position maps to a day by copying the keys in insertion order; with keys [d1, d2,
            // d3], position 1 gives d2. Each call makes a new copy, so its cost grows with the
            // number of groups.
            List<Day> keys = new ArrayList<Day>(data.keySet());
            Day key = keys.get(groupPosition);
            if (key != null) {
                List<Transaction> transactions = data.get(key);
                if (transactions != null && !transactions.isEmpty()) {
                    return transactions.size();
                }
            }
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            List<Day> keys = new ArrayList<Day>(data.keySet());
            return keys.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            List<Day> keys = new ArrayList<Day>(data.keySet());
            Day key = keys.get(groupPosition);
            if (key != null) {
                List<Transaction> transactions = data.get(key);
                if (transactions != null && !transactions.isEmpty()) {
                    return transactions.get(childPosition);
                }
            }
            // Null when the day has no transaction list.
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions, which matches hasStableIds returning false.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            View v = null;
            if (convertView != null) {
                v = convertView;
            } else {
                v = LayoutInflater.from(getActivity()).inflate(R.layout.transactions_group_item, null);
            }

            Day day = (Day) getGroup(groupPosition);
            TextView groupTV = (TextView) v.findViewById(R.id.group_tv);
            groupTV.setText(day.toString());

            return v;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            View v = null;
            if (convertView != null) {
                v = convertView;
            } else {
                v = LayoutInflater.from(getActivity()).inflate(R.layout.transactions_list_item, null);
            }

            final Transaction transaction = (Transaction) getChild(groupPosition, childPosition);
            TextView projectTV = (TextView) v.findViewById(R.id.project_tv);
            TextView amountTV = (TextView) v.findViewById(R.id.amount_tv);
            TextView categoryTV = (TextView) v.findViewById(R.id.category_tv);


            // Positive amounts are green; zero and negative amounts are black.
            if (transaction.amount > 0.0) {
                amountTV.setTextColor(getResources().getColor(R.color.green));
            } else {
                amountTV.setTextColor(getResources().getColor(R.color.black));
            }

            projectTV.setText(transaction.getDisplayName(getActivity()));
            amountTV.setText(FormatUtils.formatCurrency(getActivity(), transaction.amount, 2, getBaseCurrencySymbol()));
            categoryTV.setText(transaction.nCategoryName);

            // The listener is set again on each bind, so a recycled row opens the transaction it
            // now shows.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PageRouter.jumpToTransactionEdit(getActivity(), transaction.id);
                }
            });

            return v;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Row taps are handled by the click listener set in getChildView, not by list
            // selection.
            return false;
        }
    }
}
