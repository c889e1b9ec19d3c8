/*
 * Lists one month's statistics per category, loaded through CashflowDao and shown in a ListView.
 * It can be ordered for plain amounts or for relative change. The host activity sets year, month
 * and the display mode before loading. The same values are saved to the instance state and
 * restored only when no setter has run. Tapping a non-total row opens that category's transactions
 * for the month.
 */
package bravevex.lonicera.activity.cashflow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.lonicera.PageRouter;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.BaseFragment;
import bravevex.lonicera.data.bean.CategoryStat;
import bravevex.lonicera.data.bean.TransactionType;
import bravevex.lonicera.data.bean.TransactionView;
import bravevex.lonicera.data.db.CashflowDao;
import bravevex.lonicera.utils.FormatUtils;

public class CategoryStatFragment extends BaseFragment {
    private ListView categoryLV;

    private BaseAdapter adapter;

    private List<CategoryStat> data = new ArrayList<>();

    private int year;

    private int month;

    private boolean isShowRelativeRatio;

    public void setShowRelativeRatio(boolean isShowRelativeRatio) {
        this.isShowRelativeRatio = isShowRelativeRatio;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    /**
     * Returns null when there is no activity or it is finishing, so callers get no symbol while
     * the fragment is detached.
     */
    public String getBaseCurrencySymbol() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            return ((BaseActivity) getActivity()).getCurrentCurrency().symbol;
        }

        return null;
    }

    @Override
    public void initListeners() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring only when needRestoreState is true lets values set by the host through setters
        // win over stale saved state.
        if (savedInstanceState != null && needRestoreState()) {
            onRestoreState(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putInt("year", year);
            outState.putInt("month", month);
            outState.putBoolean("isShowRelativeRatio", isShowRelativeRatio);
        }
    }

    protected void onRestoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            year = savedInstanceState.getInt("year");
            month = savedInstanceState.getInt("month");
            isShowRelativeRatio = savedInstanceState.getBoolean("isShowRelativeRatio");
        }
    }

    protected boolean needRestoreState() {
        // year stays at its default 0 until setYear runs, so 0 means nothing has been pushed in
        // and the saved values should be used.
        return year == 0;
    }

    @Override
    protected void loadData() {
        // Fallback for a year ≤ 0 or a negative month. It assumes the host is a BaseActivity,
        // which supplies the server time.
        if (year <= 0 || month < 0) {
            //保底措施
            long serverTime = ((BaseActivity) getActivity()).getServerTime();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(serverTime);
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
        }

        // Cleared before reloading so repeated loads never duplicate rows. A null or empty query
        // result leaves the list empty, and the empty view then shows.
        data.clear();
        List<CategoryStat> categoryStats = CashflowDao.getRelativeRatioCategoryStats(getBackupDatabase(), year, month, true);
        if (categoryStats != null && !categoryStats.isEmpty()) {
            data.addAll(categoryStats);
        }

        if (!isShowRelativeRatio) {
            // Amount mode uses CategoryStat's own natural ordering.
            Collections.sort(data);
        } else {
            Collections.sort(data, new Comparator<CategoryStat>() {
                @Override
                public int compare(CategoryStat lhs, CategoryStat rhs) {
                    // Ratio mode places total rows after all others, then orders by type's
                    // nativeInt, then by relativeRatio ascending. For example, two expense rows
                    // with ratios 0.3 and -0.1 list -0.1 first.
                    if (lhs.isTotal && !rhs.isTotal) {
                        return 1;
                    }
                    if (rhs.isTotal && !lhs.isTotal) {
                        return -1;
                    }

                    if (lhs.type != rhs.type) {
                        return lhs.type.nativeInt > rhs.type.nativeInt ? 1 : (lhs.type.nativeInt < rhs.type.nativeInt) ? -1 : 0;
                    } else {
                        return lhs.relativeRatio > rhs.relativeRatio ? 1 : (lhs.relativeRatio < rhs.relativeRatio ? -1 : 0);
                    }
                }
            });
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void initViews() {
        categoryLV = (ListView) findView(R.id.category_list);
        categoryLV.setEmptyView(findView(R.id.category_empty));
        categoryLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CategoryStat categoryStat = (CategoryStat) parent.getItemAtPosition(position);
                // Total rows are summaries with no single category, so tapping them does nothing.
                if (categoryStat.isTotal) {
                    return;
                }

                TransactionView qv = new TransactionView();
                qv.title = categoryStat.categoryName;
                qv.year = year;
                qv.month = month;
                qv.addCategoryId(categoryStat.categoryId);
                // The jump covers sub-categories and base-currency amounts, so the list opened
                // matches the aggregated figure shown.
                qv.isContainSubCategories = true;
                qv.amountView = TransactionView.AmountView.BASE;
                PageRouter.jumpToTransactions(getActivity(), qv);
            }
        });
        adapter = new CategoryStatAdapter();
        categoryLV.setAdapter(adapter);
    }

    @Override
    public int getLayoutId() {
        return R.layout.cf_category_fragment;
    }

    public class CategoryStatAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null or empty list reports 0 rows, which lets the ListView show its empty view.
            return data != null && !data.isEmpty() ? data.size() : 0;
        }

        @Override
        public CategoryStat getItem(int position) {
            return data != null && !data.isEmpty() ? data.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            // Reuses recycled rows. Every view is then fully reset below, because a reused row
            // keeps the previous item's text, colors and visibility.
            if (convertView != null) {
                v = convertView;
            } else {
                v = LayoutInflater.from(getActivity()).inflate(R.layout.cf_list_item, null);
            }

            CategoryStat item = data.get(position);

            TextView titleTV = (TextView) v.findViewById(R.id.title_tv);
            TextView amountTV = (TextView) v.findViewById(R.id.amount_tv);
            TextView increaseTV = (TextView) v.findViewById(R.id.increase_tv);

            // The change text is always filled in. Only its visibility depends on the mode, and
            // the amount is shown in its place when the mode is off.
            increaseTV.setText(FormatUtils.formatNumber(item.increaseAmount, 2, true) + " (" + FormatUtils.formatPercent(item.relativeRatio, 2, true) + ")");
            if (isShowRelativeRatio) {
                increaseTV.setVisibility(View.VISIBLE);
                amountTV.setVisibility(View.GONE);
            } else {
                increaseTV.setVisibility(View.GONE);
                amountTV.setVisibility(View.VISIBLE);
            }

            if (item.isTotal) {
                titleTV.setText(R.string.cl_total_excepted_transfer);
            } else {
                // A categoryId ≤ 0 marks stats without a category, labelled with the no-category
                // string.
                if (item.categoryId > 0) {
                    titleTV.setText(item.categoryName);
                } else {
                    titleTV.setText(R.string.app_no_category);
                }
            }

            amountTV.setText(FormatUtils.formatCurrency(getActivity(), item.amount, 2, getBaseCurrencySymbol()));
            // Totals are always black. Other rows are colored by type: income green, expense
            // black, transfer in the transfer color.
            if (item.isTotal) {
                amountTV.setTextColor(getResources().getColor(R.color.black));
                increaseTV.setTextColor(getResources().getColor(R.color.black));
            } else {
                if (item.type == TransactionType.INCOME) {
                    amountTV.setTextColor(getResources().getColor(R.color.green));
                } else if (item.type == TransactionType.EXPENSE) {
                    amountTV.setTextColor(getResources().getColor(R.color.black));
                } else if (item.type == TransactionType.TRANSFER) {
                    amountTV.setTextColor(getResources().getColor(R.color.transaction_transfer_color));
                }

                if (item.type == TransactionType.INCOME) {
                    increaseTV.setTextColor(getResources().getColor(R.color.green));
                } else if (item.type == TransactionType.EXPENSE) {
                    increaseTV.setTextColor(getResources().getColor(R.color.black));
                } else if (item.type == TransactionType.TRANSFER) {
                    increaseTV.setTextColor(getResources().getColor(R.color.transaction_transfer_color));
                }
            }

            return v;
        }

    }

}
