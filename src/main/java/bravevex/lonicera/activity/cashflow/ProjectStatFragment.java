/*
 * Shows per-project statistics for one transaction type in one month, either as amounts or as
 * increases with relative ratios. The type, year, month and display mode are set through the
 * setters, written to the saved-state Bundle, and read back in onCreate only when the year or the
 * type is still unset. loadData refills the shared data list from CashflowDao and sorts it
 * according to the display mode. It then tells the adapter built in initViews to redraw. Tapping a
 * project row opens the transaction list for that project and month, while tapping the total row
 * does nothing.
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
import bravevex.lonicera.data.bean.ProjectStat;
import bravevex.lonicera.data.bean.TransactionType;
import bravevex.lonicera.data.bean.TransactionView;
import bravevex.lonicera.data.db.CashflowDao;
import bravevex.lonicera.utils.FormatUtils;

public class ProjectStatFragment extends BaseFragment {
    private TransactionType type;
    private int year;
    private int month;
    private boolean isShowRelativeRatio;

    private List<ProjectStat> data = new ArrayList<>();
    private ListView projectLV;
    private BaseAdapter adapter;

    /**
     * Returns null when the fragment has no activity or the activity is finishing, so callers must
     * accept a missing symbol.
     */
    public String getBaseCurrencySymbol() {
        return (getActivity() == null || getActivity().isFinishing()) ? null : ((BaseActivity) getActivity()).getCurrentCurrency().symbol;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores only when the setters have not already given both a non-zero year and a type.
        // For example, after the fragment is recreated the fields hold their defaults (year 0,
        // type null), so the saved values are used.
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
            // No key is written when type is null, so on restore getInt returns 0 and the type
            // stays unset.
            if (type != null) {
                outState.putInt("type", type.nativeInt);
            }
        }
    }

    protected void onRestoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            year = savedInstanceState.getInt("year");
            month = savedInstanceState.getInt("month");
            isShowRelativeRatio = savedInstanceState.getBoolean("isShowRelativeRatio");
            int typeValue = savedInstanceState.getInt("type");
            // Only positive stored values become a type. Otherwise the type stays null, and
            // loadData will throw.
            if (typeValue > 0) {
                type = TransactionType.valueOf(typeValue);
            }
        }
    }

    protected boolean needRestoreState() {
        // True when either the year or the type is missing, which means the saved Bundle is needed
        // to rebuild the fragment.
        return year == 0 || type == null;
    }

    /**
     * 设置是否显示相对比率
     *
     * @param isShowRelativeRatio true表示显示相对增幅/数，否则显示金额
     */
    public void setShowRelativeRatio(boolean isShowRelativeRatio) {
        this.isShowRelativeRatio = isShowRelativeRatio;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setType(TransactionType type) {
        this.type = type;
    }


    @Override
    public void initListeners() {
    }

    @Override
    protected void loadData() {
        // Calendar.MONTH is zero-based, so month 0 (January) is valid and only a negative month
        // counts as unset. For example, if the server time falls in March, month becomes 2.
        if (this.year <= 0 || month < 0) {
            long currentTime = ((BaseActivity) getActivity()).getServerTime();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentTime);
            this.year = calendar.get(Calendar.YEAR);
            this.month = calendar.get(Calendar.MONTH);
        }

        if (this.type == null) {
            throw new RuntimeException("type is null.");
        }

        data.clear();
        // The same relative-ratio query runs in both modes. isShowRelativeRatio only changes the
        // sort order and which text view is shown.
        List<ProjectStat> projectStats = CashflowDao.getRelativeRatioProjectStats(getBackupDatabase(), this.type,
                this.year, this.month, true);
        if (projectStats != null && !projectStats.isEmpty()) {
            data.addAll(projectStats);
        }

        if (!isShowRelativeRatio) {
            // Amount mode uses ProjectStat's own natural ordering.
            Collections.sort(data);
        } else {
            // Total rows sort after every non-total row, and the rest sort by ascending
            // relativeRatio. For example, ratios 0.3, -0.1 and a total row end up as -0.1, 0.3,
            // total. Two total rows are compared by ratio.
            Collections.sort(data, new Comparator<ProjectStat>() {
                @Override
                public int compare(ProjectStat lhs, ProjectStat rhs) {
                    if (lhs.isTotal && !rhs.isTotal) {
                        return 1;
                    }

                    if (rhs.isTotal && !lhs.isTotal) {
                        return -1;
                    }

                    if (lhs.relativeRatio > rhs.relativeRatio) {
                        return 1;
                    } else if (lhs.relativeRatio < rhs.relativeRatio) {
                        return -1;
                    }

                    return 0;
                }
            });
        }

        // initViews must have run first, because the adapter is only created there.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void initViews() {
        this.projectLV = (ListView) findView(R.id.project_list);
        this.projectLV.setEmptyView(findView(R.id.project_empty));
        this.projectLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition returns the adapter's getItem, which here is the ProjectStat
                // at that index.
                ProjectStat stat = (ProjectStat) parent.getItemAtPosition(position);
                if (stat.isTotal) {
                    return;
                }

                // The transaction page is filtered by the fragment's current type, year, month and
                // the tapped project, and shows amounts in the base currency.
                TransactionView transactionView = new TransactionView();
                transactionView.title = stat.projectName;
                transactionView.type = type;
                transactionView.year = year;
                transactionView.month = month;
                transactionView.projectId = stat.projectId;
                transactionView.amountView = TransactionView.AmountView.BASE;
                PageRouter.jumpToTransactions(getActivity(), transactionView);
            }
        });
        this.adapter = new ProjectStatAdapter();
        this.projectLV.setAdapter(this.adapter);
    }

    @Override
    public int getLayoutId() {
        return R.layout.cf_project_fragment;
    }


    /**
     * Reads the fragment's data list directly, so any change to that list must be followed by
     * notifyDataSetChanged.
     */
    public class ProjectStatAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return (data == null || data.isEmpty()) ? 0 : data.size();
        }

        @Override
        public ProjectStat getItem(int position) {
            // Returns null for an empty list. Otherwise it indexes the list directly, so an
            // out-of-range position throws.
            return (data == null || data.isEmpty()) ? null : data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // A recycled row is reused as is, so every text, visibility and color that varies
            // between rows must be set again below.
            if (convertView != null) {
                v = convertView;
            } else {
                v = LayoutInflater.from(getActivity()).inflate(R.layout.cf_list_item, null);
            }

            ProjectStat item = data.get(position);
            TextView titleTV = v.findViewById(R.id.title_tv);
            TextView amountTV = v.findViewById(R.id.amount_tv);
            TextView increaseTV = v.findViewById(R.id.increase_tv);
            // The increase text is the formatted increase amount followed by the formatted
            // relative ratio in parentheses, each with two decimals.
            increaseTV.setText(new StringBuilder(String.valueOf(FormatUtils.formatNumber(item.increaseAmount, 2, true))).append(" (").append(FormatUtils.formatPercent(item.relativeRatio, 2, true)).append(")").toString());
            // Only one of the two value views is visible: the increase view in ratio mode, the
            // amount view otherwise.
            if (isShowRelativeRatio) {
                increaseTV.setVisibility(View.VISIBLE);
                amountTV.setVisibility(View.GONE);
            } else {
                increaseTV.setVisibility(View.GONE);
                amountTV.setVisibility(View.VISIBLE);
            }

            titleTV.setText(item.projectName);
            // This overrides the plain name. The total row gets the total label, a positive
            // projectId keeps the project name, and a projectId of zero or less shows the
            // no-project label.
            if (item.isTotal) {
                titleTV.setText(R.string.cl_total);
            } else if (item.projectId > 0) {
                titleTV.setText(item.projectName);
            } else {
                titleTV.setText(R.string.app_no_project);
            }
            amountTV.setText(FormatUtils.formatCurrency(getActivity(), item.amount, 2, getBaseCurrencySymbol()));

            // Total rows are black in both views. Other rows are green for income, black for
            // expense and the transfer color for transfers, and any other type sets no color.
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
