/*
 * Shows one month's cash flow: the month, the net amount coloured by sign, the earned and spent
 * totals, and two bars scaled against each other. The owner hands in data with setCashflowStat.
 * onCreateView inflates the layout, binds the views, then calls onRefresh, which returns early
 * while no stat is set. onRefresh writes to the views bound in initView, so it expects
 * onCreateView to have run first. Tapping the card opens the cash flow page for the stat's year
 * and month.
 */
package bravevex.lonicera.activity.home;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bravevex.lonicera.PageRouter;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.data.bean.CashflowStat;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.utils.FormatUtils;
import bravevex.lonicera.widget.ProgressChartView;

public class CashflowFragment extends Fragment {

    private View v;

    private CashflowStat cashflowStat;

    private TextView monthTV;
    private TextView amountTV;
    private TextView earnedTV;
    private TextView spentTV;
    private ProgressChartView earnedChart;
    private ProgressChartView spentChart;

    /**
     * Returns null while detached or finishing. Otherwise it casts the host to BaseActivity, so
     * the host must be one.
     */
    public String getBaseCurrencySymbol() {
        return getActivity() == null || getActivity().isFinishing() ? null
                : ((BaseActivity) getActivity()).getCurrentCurrency().symbol;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = LayoutInflater.from(getActivity()).inflate(R.layout.home_overview_cashflow_fragment, container, false);
        initData();
        initView(v);
        // Fills the views at once if a stat was set before the view was created.
        onRefresh();
        return v;
    }


    /**
     * Only stores the stat; the caller must call onRefresh to show it.
     */
    public void setCashflowStat(CashflowStat cashflowStat) {
        this.cashflowStat = cashflowStat;
    }


    private void initData() {

    }

    public void onRefresh() {
        if (cashflowStat == null) {
            return;
        }

        monthTV.setText(FormatUtils.formatMonth(cashflowStat.month));
        amountTV.setText(FormatUtils.formatCurrency(getActivity(), cashflowStat.numAmount, 0, getBaseCurrencySymbol()));
        // Zero counts as non-negative and is shown green.
        if (cashflowStat.numAmount >= 0) {
            amountTV.setTextColor(getResources().getColor(R.color.green));
        } else {
            amountTV.setTextColor(getResources().getColor(R.color.black));
        }

        earnedTV.setText(FormatUtils.formatCurrency(getActivity(), cashflowStat.earnedAmount, 0, getBaseCurrencySymbol()));
        spentTV.setText(FormatUtils.formatCurrency(getActivity(), cashflowStat.spentAmount, 0, getBaseCurrencySymbol()));
        // Both bars share one scale, the larger absolute amount. Example: earned 800 and spent
        // -200 give max 800, so earned is 1.0 and spent is 0.25.
        double max = Math.max(Math.abs(cashflowStat.earnedAmount), Math.abs(cashflowStat.spentAmount));
        // When both amounts are zero, max is 0 and the progress stays 0, which avoids dividing by
        // zero. Math.min keeps the value at most 1.
        double earnedProgress = max > 0 ? Math.min(1, Math.abs(cashflowStat.earnedAmount) / max) : 0;
        double spentProgress = max > 0 ? Math.min(1, Math.abs(cashflowStat.spentAmount) / max) : 0;
        earnedChart.setActualProgress((float) earnedProgress);
        spentChart.setActualProgress((float) spentProgress);

    }

    private void initView(View v) {
        v.findViewById(R.id.cf_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before any stat is set does nothing.
                if (cashflowStat == null) {
                    return;
                }
                PageRouter.jumpToCashFlow(getActivity(), cashflowStat.year, cashflowStat.month);
            }
        });

        monthTV = (TextView) v.findViewById(R.id.cashflow_month_tv);
        amountTV = (TextView) v.findViewById(R.id.cashflow_amount_tv);
        earnedTV = (TextView) v.findViewById(R.id.cashflow_earned_tv);
        spentTV = (TextView) v.findViewById(R.id.cashflow_spent_tv);

        earnedChart = (ProgressChartView) v.findViewById(R.id.earned_chart);
        // The bar height is 20dp, converted to pixels for the device.
        earnedChart.setBarHeight(DensityUtils.dpToPx(getActivity(), 20));
        earnedChart.setBarBackgroundColor(getResources().getColor(R.color.progress_chart_bg));
        earnedChart.setActualProgressColor(getResources().getColor(R.color.green));
        // Only the bar itself is drawn, with no mark line or text labels.
        earnedChart.setDrawMarkLine(false);
        earnedChart.setDrawMarkLineComment(false);
        earnedChart.setDrawProgressComment(false);

        spentChart = (ProgressChartView) v.findViewById(R.id.spent_chart);
        spentChart.setBarHeight(DensityUtils.dpToPx(getActivity(), 20));
        spentChart.setBarBackgroundColor(getResources().getColor(R.color.progress_chart_bg));
        spentChart.setActualProgressColor(getResources().getColor(R.color.red));
        spentChart.setDrawMarkLine(false);
        spentChart.setDrawMarkLineComment(false);
        spentChart.setDrawProgressComment(false);
    }


}
