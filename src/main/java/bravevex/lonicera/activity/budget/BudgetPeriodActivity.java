/*
 * Shows one budget period as a list: a header row with column titles and the period's description,
 * one row per budget item with its budget, actual and balance amounts, and a footer tip. onCreate
 * reads the period id from the launching intent and builds the list and footer. Each refresh
 * reloads the period and its items from the backup database into the shared items list and
 * installs a new adapter. The adapter reads both that list and the loaded period, so it only
 * exists after a refresh has found a period. Tapping an item row opens that item by period id and
 * item id.
 */
package bravevex.lonicera.activity.budget;


import bravevex.lonicera.R;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.activity.TitleActivity;

import unnamed.BudgetItem;
import unnamed.BudgetItemManager;
import unnamed.BudgetPeriod;
import unnamed.BudgetPeriodManager;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.utils.ViewUtils;
import unnamed.AccountNavigator;

/**
 * 预算期Activity
 */
public class BudgetPeriodActivity extends TitleActivity {
    private ListView listView;

    /**
     * Set to -1 when the intent has no "id" extra; refresh passes it unchanged to both managers.
     */
    private long periodId;
    /**
     * Shared with the adapter and refilled in place by refresh; adapter position n shows element n
     * - 1, because position 0 is the header.
     */
    private final List<BudgetItem> items = new ArrayList<BudgetItem>();
    /**
     * Last period that loaded successfully; a failed reload keeps the old value. The header row
     * reads it, so it must be non-null before any adapter is set.
     */
    private BudgetPeriod period;
    /**
     * Its text size is copied from the header row's fitted size each time that row is built.
     */
    private TextView footerView;

    private void loadIntentExtras(Bundle savedInstanceState) {
        // savedInstanceState is not read, so the id always comes from the intent.
        periodId = getIntent().getLongExtra("id", -1);
    }

    private void initViews() {
        setMoreEnabled(false);

        listView = (ListView) findViewById(R.id.list_view);
        footerView = (TextView) LayoutInflater.from(this).inflate(R.layout.view_single_text, null);
        int padding = DensityUtils.dpToPx(getApplicationContext(), 14);
        int hPadding = DensityUtils.dpToPx(getApplicationContext(), 26);
        footerView.setPadding(hPadding, padding, hPadding, padding);
        footerView.setTextColor(getResources().getColor(R.color.text_secondary));
        footerView.setText(R.string.budget_period_tips);
        // Added here, before refresh sets any adapter, which older ListView versions require of
        // footer views.
        listView.addFooterView(footerView);
    }

    @Override
    public void refresh() {
        super.refresh();

        BudgetPeriod loaded = BudgetPeriodManager.get(getBackupDatabase(), periodId);
        // No period means no adapter is set, so the title and list keep whatever the last
        // successful refresh showed.
        if (loaded == null) {
            return;
        }
        period = loaded;

        // Cleared before the query, so a null or empty result leaves only the header row; the
        // local list below shadows the field, hence this.items.
        items.clear();
        List<BudgetItem> items = BudgetItemManager.listByPeriod(getBackupDatabase(), periodId);
        if (items != null && !items.isEmpty()) {
            this.items.addAll(items);
        }

        setTitleText(period.name);
        // A fresh adapter is set on each refresh rather than notifying the old one.
        listView.setAdapter(new PeriodAdapter());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_budget_period);

        loadIntentExtras(savedInstanceState);
        initViews();
    }

    private class PeriodAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One extra row for the header: with 3 items the count is 4, and positions 1 to 3 map
            // to items 0 to 2.
            return items.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            if (position == 0) {
                // The header row has no backing item.
                return null;
            }
            return items.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates a new row every time and ignores convertView, so nothing carries over from
            // a recycled row.
            View view = LayoutInflater.from(BudgetPeriodActivity.this).inflate(R.layout.lv_budget_period_item, null);
            int padding = DensityUtils.dpToPx(getApplicationContext(), 14);
            int hPadding = DensityUtils.dpToPx(getApplicationContext(), 26);
            view.setPadding(hPadding, padding, hPadding, padding);

            TextView tvName = (TextView) view.findViewById(R.id.tv_name);
            TextView tvBudgetAmount = (TextView) view.findViewById(R.id.tv_budget_amount);
            TextView tvActualBudgetRate = (TextView) view.findViewById(R.id.tv_actual_budget_rate);
            TextView tvBalance = (TextView) view.findViewById(R.id.tv_balance);
            TextView tvDescription = (TextView) view.findViewById(R.id.tv_description);

            // The header's third column title depends on whether the period type is ACCOUNT.
            if (position == 0) {
                String descText = period.getDescription(BudgetPeriodActivity.this, true);
                if (TextUtils.isEmpty(descText)) {
                    tvDescription.setVisibility(View.GONE);
                } else {
                    tvDescription.setVisibility(View.VISIBLE);
                    tvDescription.setText(descText);
                }

                tvName.setText(R.string.period_item_title);
                tvBudgetAmount.setText(R.string.period_item_budget);
                BudgetPeriod.Label label = period.label;
                tvActualBudgetRate.setText(label.getTitle(BudgetPeriodActivity.this,
                        period.type == BudgetPeriod.Type.ACCOUNT));
                tvBalance.setText(R.string.period_item_balance);
                tvName.setTextColor(getResources().getColor(R.color.text_secondary));
                tvBudgetAmount.setTextColor(getResources().getColor(R.color.text_secondary));
                tvActualBudgetRate.setTextColor(getResources().getColor(R.color.text_secondary));
                tvBalance.setTextColor(getResources().getColor(R.color.text_secondary));
            } else {
                tvDescription.setVisibility(View.GONE);
                tvName.setTextColor(getResources().getColor(R.color.text_primary));
                tvBudgetAmount.setTextColor(getResources().getColor(R.color.text_primary));
                tvActualBudgetRate.setTextColor(getResources().getColor(R.color.text_primary));
                tvBalance.setTextColor(getResources().getColor(R.color.text_primary));

                BudgetItem item = items.get(position - 1);
                tvName.setText(item.target.getName(BudgetPeriodActivity.this));
                // With no transfer the plain amount is shown; otherwise the base amount is
                // followed by the transfer amount in parentheses, e.g. base 800 and transfer 200
                // give the two formatted numbers as "base(transfer)".
                if (item.getTransferAmount() == 0) {
                    tvBudgetAmount.setText(MoneyFormatter.formatNumber(item.amount, 2));
                } else {
                    tvBudgetAmount.setText(MoneyFormatter.formatNumber(item.getBaseAmount(), 2) + "("
                            + MoneyFormatter.formatNumber(item.getTransferAmount(), 2) + ")");
                }
                tvActualBudgetRate.setText(MoneyFormatter.formatNumber(item.getActual(), 2));
                tvBalance.setText(MoneyFormatter.formatNumber(item.getBalance(), 2));
                // Replaces the primary colour set above with a colour chosen by the item from its
                // balance.
                tvBalance.setTextColor(item.getBalanceColor(BudgetPeriodActivity.this));
            }

            // All four columns share the screen width minus 80dp; the header uses the amount-size
            // ceiling and item rows the name-size ceiling, with the same minimum.
            float contentWidth = getResources().getDisplayMetrics().widthPixels
                    - DensityUtils.dpToPx(getApplicationContext(), 80);
            float maxName = getResources().getDimension(R.dimen.period_item_text_size_name);
            float maxAmount = getResources().getDimension(R.dimen.period_item_text_size_amount);
            float minText = getResources().getDimension(
                    R.dimen.period_item_text_size_min);
            if (position == 0) {
                ViewUtils.fitTextSize(contentWidth, maxAmount, minText, false, true, tvName,
                        tvBudgetAmount, tvActualBudgetRate, tvBalance);
                // The description and footer follow the header's fitted size, so the footer only
                // changes when row 0 is rebuilt.
                tvDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvName.getTextSize());
                footerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvName.getTextSize());
                // The header row gets no click action.
                view.setOnClickListener(null);
            } else {
                ViewUtils.fitTextSize(contentWidth, maxName, minText, false, true, tvName, tvBudgetAmount,
                        tvActualBudgetRate, tvBalance);
                view.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        // The item is looked up at click time from the shared list, using the
                        // position captured when the row was built.
                        AccountNavigator.showBudgetItem(BudgetPeriodActivity.this,
                                BudgetPeriodActivity.this.periodId, items.get(position - 1).id);
                    }
                });
            }
            return view;
        }
    }

}
