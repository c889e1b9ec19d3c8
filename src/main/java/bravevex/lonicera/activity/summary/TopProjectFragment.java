/*
 * Lists the projects returned by a project spending query for a time range, asking for at most
 * three. loadData runs the query against the host activity's backup database, and refreshView
 * shows either the empty text or the list. Each row shows the project name or a no-project
 * fallback and the absolute amount with two decimals. Tapping a row opens the expense transactions
 * of that project for the same range.
 */
package bravevex.lonicera.activity.summary;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import bravevex.lonicera.PageRouter;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.BaseFragment;
import bravevex.lonicera.data.bean.ProjectStat;
import bravevex.lonicera.data.bean.TransactionType;
import bravevex.lonicera.data.bean.TransactionView;
import bravevex.lonicera.data.db.WeekSummaryDao;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.utils.FormatUtils;
import bravevex.lonicera.widget.LinearView;

public class TopProjectFragment extends BaseFragment {
    /**
     * Passed to the query as its row limit; the adapter shows every row returned, so this limit is
     * the only cap.
     */
    private static final int TOP_MERCHANT_MAX_COUNT = 3;

    private long startTime;
    private long endTime;

    private LinearView lv;
    private TextView emptyTV;
    private LinearLayout dataLL;
    private List<ProjectStat> stats;

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public void initListeners() {
    }

    @Override
    protected void loadData() {
        // Requires the host activity to be a BaseActivity, or the cast throws ClassCastException.
        stats = WeekSummaryDao.getProjectSpendingStats(((BaseActivity) getActivity()).getBackupDatabase(), startTime, endTime, TOP_MERCHANT_MAX_COUNT);
        refreshView();
    }

    private void refreshView() {
        // A null or empty result hides the data area and shows the empty text; the views from
        // initViews must already exist.
        if (stats == null || stats.isEmpty()) {
            emptyTV.setVisibility(View.VISIBLE);
            dataLL.setVisibility(View.GONE);
            return;
        }

        emptyTV.setVisibility(View.GONE);
        dataLL.setVisibility(View.VISIBLE);

        // A new adapter on each refresh makes the list show the latest stats.
        lv.setAdapter(new TopMerchantAdapter(stats));
    }

    @Override
    public void initViews() {
        emptyTV = (TextView) findView(R.id.empty_tv);
        dataLL = (LinearLayout) findView(R.id.data_ll);
        lv = (LinearView) findView(R.id.top_project_lv);

        // Rows are split by dividers one dp high and as wide as the list.
        LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DensityUtils.dpToPx(getActivity(), 1));
        lv.setDividerLayoutParams(dividerLayoutParams);
        lv.setDividerEnabled(true);
        lv.setDividerResource(R.color.home_divider_color);
    }

    @Override
    public int getLayoutId() {
        return R.layout.summary_project_fragment;
    }

    private class TopMerchantAdapter extends BaseAdapter {
        private List<ProjectStat> items;

        public TopMerchantAdapter(List<ProjectStat> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            // Not capped, unlike the pie fragment's list; the length comes from the query limit.
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, which suits a list
            // of three or fewer rows.
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.summary_project_list_item, null);
            final ProjectStat stat = items.get(position);

            TextView nameTV = (TextView) v.findViewById(R.id.project_tv);
            TextView amountTV = (TextView) v.findViewById(R.id.amount_tv);

            // A project with an empty name is shown with the no-project string.
            if (!TextUtils.isEmpty(stat.projectName)) {
                nameTV.setText(stat.projectName);
            } else {
                nameTV.setText(R.string.app_no_project);
            }

            // Two decimals here, while the pie fragment uses zero; the sign is dropped.
            amountTV.setText(FormatUtils.formatCurrency(getActivity(), Math.abs(stat.amount), 2, ((BaseActivity) getActivity()).getCurrentCurrency().symbol));

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds the query for the transaction page: expense transactions in this
                    // range for this single project id, shown in the base amount view.
                    TransactionView qv = new TransactionView();
                    if (!TextUtils.isEmpty(stat.projectName)) {
                        qv.title = stat.projectName;
                    } else {
                        qv.title = getString(R.string.app_no_project);
                    }
                    // The range is read at tap time, so it matches the latest refresh.
                    qv.startTime = startTime;
                    qv.endTime = endTime;
                    qv.type = TransactionType.EXPENSE;
                    qv.projectId = stat.projectId;
                    qv.amountView = TransactionView.AmountView.BASE;
                    PageRouter.jumpToTransactions(getActivity(), qv);
                }
            });
            return v;
        }
    }
}
