/*
 * Shows an income-versus-expense comparison as a list. loadConfig takes two ReportConfig objects
 * from the saved state or the launch intent, and initViews hands them to the StatPanelView as its
 * first and second config. When the panel reports a pair of ChartData, a fresh CashFlowAdapter
 * pairs the two item lists by index. A tapped row opens the transaction list for that row.
 * loadConfig must run before initViews, which reads both configs, and refreshStatPanel runs last
 * so that listView is already assigned when data arrives.
 */
package bravevex.lonicera.activity.customstat;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.datefilter.ChartData;
import bravevex.lonicera.datefilter.ChartItem;
import bravevex.lonicera.datefilter.ReportConfig;
import bravevex.lonicera.f.stat.TransactionStat;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 现金流比较详情页面
 */
public class CashFlowCompDetailActivity extends TitleActivity {

    /**
     * 统计控制面板
     */
    private StatPanelView statPanel;

    private ReportConfig incomeConfig;
    private ReportConfig expenseConfig;

    /**
     * When false, config changes made in the panel are not written back to sync settings.
     */
    private boolean needUpdateConfig = true;

    private ChartData incomeData;

    private ChartData expenseData;

    private ListView listView;

    /**
     * Copies both item lists in field initializers, which run before the constructor body, so
     * incomeData and expenseData must already hold the new data when it is built.
     */
    private class CashFlowAdapter extends BaseAdapter {
        private List<ChartItem> incomes = new ArrayList<ChartItem>(incomeData.getItems());
        private List<ChartItem> expenses = new ArrayList<ChartItem>(expenseData.getItems());

        private CashFlowAdapter() {
            // Both lists are reversed together, so index i still refers to the same period in
            // each.
            Collections.reverse(incomes);
            Collections.reverse(expenses);

            // The bound is recomputed on every pass because the lists shrink. A pair is dropped
            // only when neither side is countable. For example, with pairs A, B, C where only B
            // fails, B is removed and i steps back from 1 to 0, then moves on to 1, which now
            // holds C.
            for (int i = 0; i < Math.min(incomes.size(), expenses.size()); i++) {
                ChartItem income = incomes.get(i);
                ChartItem expense = expenses.get(i);
                if (income.isCountable() || expense.isCountable()) {
                    continue;
                }

                incomes.remove(i);
                expenses.remove(i);
                i -= 1;
            }
        }

        /**
         * Zero counts as non-negative and is shown green. Only strictly negative values are red.
         */
        private int getColorByValue(double value) {
            return getResources().getColor(value >= 0 ? R.color.green : R.color.red);
        }

        @Override
        public int getCount() {
            // The row count follows the income list alone.
            return incomes.size();
        }

        @Override
        public Object getItem(int i) {
            return incomes.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled rows are reused, and a layout is inflated only when no recycled view is
            // passed in.
            if (view == null) {
                view = LayoutInflater.from(CashFlowCompDetailActivity.this).inflate(R.layout.customstat_cash_flow_comp_list_item,
                        null);
            }
            final ChartItem income = incomes.get(i);
            final ChartItem expense = expenses.get(i);

            TextView dateTv = view.findViewById(R.id.date_tv);
            TextView incomeTv = view.findViewById(R.id.income_tv);
            TextView expenseTv = view.findViewById(R.id.expense_tv);
            TextView surplusTv = view.findViewById(R.id.surplus_tv);

            dateTv.setText(income.getDisplayName());

            incomeTv.setTextColor(getColorByValue(income.getValue()));
            incomeTv.setText(MoneyFormatter.formatNumber(income.getValue(), 0));

            expenseTv.setTextColor(getColorByValue(expense.getValue()));
            expenseTv.setText(MoneyFormatter.formatNumber(expense.getValue(), 0));

            // The surplus is the plain sum of the two values. For example, 500 and -300 give 200,
            // shown green.
            surplusTv.setTextColor(getColorByValue(income.getValue() + expense.getValue()));
            surplusTv.setText(MoneyFormatter.formatNumber(income.getValue() + expense.getValue(), 0));

            // The listener is replaced on every bind so that it captures the items of the row now
            // shown.
            view.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    TransactionFilter filter = new TransactionFilter();
                    filter.name = income.getLabel();
                    // Each config turns its own item into a condition, and the two are joined with
                    // "or". The resulting filter matches transactions from either side of the row.
                    filter.rawWhere = "(" + incomeConfig.getItemLabel(income) + ") or (" + expenseConfig.getItemLabel(expense) + ")";
                    ActivityNavigator.openTransactions(CashFlowCompDetailActivity.this, filter);
                }
            });
            return view;
        }
    }

    /**
     * init view
     */
    private void initViews() {
        setTitle(R.string.com_detail);
        setSwipeBackEnabled(true);
        setMoreEnabled(true);
        setShareEnabled(true);
        statPanel = findViewById(R.id.stat_panel);
        statPanel.setActivity(this);
        statPanel.setFixedTitle(getString(R.string.home_cashflow_comparison));
        statPanel.setFixedFilterCount(1);

        statPanel.setConfig(incomeConfig);
        statPanel.setSecondConfig(expenseConfig);
        // Persisting is left to the config listener below, which checks needUpdateConfig.
        statPanel.setNeedUpdateConfig(false);
        statPanel.hideActions();
        // TransactionStat.TYPE is excluded from the panel's filters.
        statPanel.addExcludedFilter(TransactionStat.TYPE);
        statPanel.setOnConfigChangedListener(new StatPanelView.OnConfigChangedListener() {
            @Override
            public void onConfigChanged(ReportConfig config, ReportConfig secondConfig) {
                if (needUpdateConfig) {
                    getSyncSettings().saveCashFlowCompareConfigs(config, secondConfig);
                }
            }
        });
        // Every data change replaces the adapter instead of updating the old one, so the reversed
        // and pruned lists are always rebuilt from the latest data.
        statPanel.setOnDualDataChangedListener(new StatPanelView.OnDualDataChangedListener() {
            @Override
            public void onDualDataChanged(ChartData data, ChartData secondData) {
                incomeData = data;
                expenseData = secondData;

                CashFlowAdapter adapter = new CashFlowAdapter();
                listView.setAdapter(adapter);
            }
        });

        listView = findViewById(R.id.lv);
        View header = LayoutInflater.from(this).inflate(R.layout.customstat_cash_flow_comp_list_header, null);
        // The header is added before any adapter is set. It occupies the list's first position,
        // and the adapter positions follow it.
        listView.addHeaderView(header);
    }

    /**
     * 刷新统计面板
     */
    private void refreshStatPanel() {
        statPanel.refresh();
    }

    /**
     * 加载config对象
     */
    private void loadConfig(Bundle savedInstanceState) {
        // Saved state takes priority over the intent. Each source is expected to carry both
        // configs, because both are dereferenced just below.
        if (savedInstanceState != null) {
            this.incomeConfig = (ReportConfig) savedInstanceState.getSerializable("income");
            this.expenseConfig = (ReportConfig) savedInstanceState.getSerializable("expense");
            this.needUpdateConfig = savedInstanceState.getBoolean("needUpdateConfig", true);
        } else {
            Intent intent = getIntent();
            this.incomeConfig = (ReportConfig) intent.getSerializableExtra("income");
            this.expenseConfig = (ReportConfig) intent.getSerializableExtra("expense");
            this.needUpdateConfig = intent.getBooleanExtra("needUpdateConfig", true);
        }

        // Both configs are forced to enabled, whatever flag they arrived with.
        incomeConfig.setEnabled(true);
        expenseConfig.setEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customstat_cash_flow_comp_detail);

        loadConfig(savedInstanceState);

        initViews();

        refreshStatPanel();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            if (incomeConfig != null) {
                outState.putSerializable("income", incomeConfig);
            }
            if (expenseConfig != null) {
                outState.putSerializable("expense", expenseConfig);
            }
            // The flag is saved so that a recreated page keeps the same persist-or-not behaviour.
            outState.putBoolean("needUpdateConfig", needUpdateConfig);
        }
    }

}
