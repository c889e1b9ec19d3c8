/*
 * Home stat card that lists the categories of a transaction statistic with their change against a
 * baseline period, sorted by the chosen change type. renderContent first calls render, which
 * copies and sorts statData's items and puts a total row in front. It then calls loadStatData,
 * which picks the visible slice and refreshes the adapter. Collapsed, at most six rows show, the
 * total counting as one, and a more/retract toggle appears when there are more than six. Tapping a
 * row's amount or change opens item drill-downs for the current or baseline data through
 * statData's click listeners. Extra filter dialogs switch the ratio and the change type.
 */
package bravevex.lonicera.activity.main.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.android.sdk.eventbus.Event;
import bravevex.android.sdk.eventbus.EventBus;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.datefilter.ChartData;
import bravevex.lonicera.datefilter.ChartItem;
import bravevex.lonicera.datefilter.StatChangeType;
import bravevex.lonicera.datefilter.StatDateRange;
import bravevex.lonicera.datefilter.range.ChangeTypeDialog;
import bravevex.lonicera.datefilter.range.RatioDialog;
import bravevex.lonicera.datefilter.range.ScopeSet;
import bravevex.lonicera.f.stat.TransactionStat;
import bravevex.lonicera.util.DecimalUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.AbstractStatDataView;
import bravevex.lonicera.widget.LinearView;
import bravevex.lonicera.widget.ThrottledClickListener;

public class CategoryCompareView extends AbstractStatDataView {

    private TextView ratioTv;
    private View moreDivider;
    private TextView moreTv;
    /**
     * Starts collapsed and is toggled by the more button. It survives re-renders because render
     * does not reset it.
     */
    private boolean expanded = false;
    private LinearView listView;
    private BaseAdapter adapter;
    /**
     * Sorted category rows with the total row at index 0, rebuilt on every render.
     */
    private List<ChartItem> items;
    private String currencyCode;
    /**
     * The rows the adapter shows: the first six of items when collapsed, all of them when
     * expanded. The same list instance is cleared and refilled so the adapter keeps reading it.
     */
    private List<ChartItem> visibleItems;

    public CategoryCompareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CategoryCompareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CategoryCompareView(BaseActivity activity, TransactionStat statistic) {
        super(activity, statistic);
    }

    /**
     * Requires render to have set items first. Example: 9 rows (the total plus 8 categories)
     * collapsed shows rows 0 to 5 and the toggle; 5 rows show in full with the toggle hidden.
     */
    private void loadStatData() {
        if (items.size() > 6) {
            moreTv.setVisibility(VISIBLE);
            moreDivider.setVisibility(VISIBLE);
        } else {
            moreTv.setVisibility(GONE);
            moreDivider.setVisibility(GONE);
        }
        visibleItems.clear();
        if (!expanded) {
            visibleItems.addAll(items.subList(0, Math.min(6, items.size())));
            moreTv.setText(R.string.com_more);
        } else {
            visibleItems.addAll(items);
            moreTv.setText(R.string.com_retract);
        }
        adapter.notifyDataSetChanged();
        // The ratio label is refreshed on every pass so it follows a ratio filter change.
        ratioTv.setText(statistic.getRatio().getName(getContext()));
    }

    /**
     * Sorts a copy, so the order of statData's own list is untouched. The total row is inserted
     * after sorting, so it stays first whatever its change value.
     */
    private void render() {
        final StatChangeType changeType = statistic.getStatChange();
        items = new ArrayList<>(statData.getListItems());
        if (!items.isEmpty()) {
            Collections.sort(items, new Comparator<ChartItem>() {
                @Override
                public int compare(ChartItem o1, ChartItem o2) {
                    // AMOUNT_IN and PER_IN put the largest change first, and the DROP types put
                    // the smallest first. Any other change type throws, so a new StatChangeType
                    // needs a case here.
                    switch (changeType) {
                        case AMOUNT_IN: {
                            return -Double.compare(getChange(o1), getChange(o2));
                        }
                        case AMOUNT_DROP: {
                            return Double.compare(getChange(o1), getChange(o2));
                        }
                        case PER_IN: {
                            return -Double.compare(getGrowthRatio(o1), getGrowthRatio(o2));
                        }
                        case PER_DROP: {
                            return Double.compare(getGrowthRatio(o1), getGrowthRatio(o2));
                        }
                        default:
                            throw new RuntimeException("unknown change:" + changeType);
                    }
                }
            });
        }

        ChartItem totalItem = new ChartItem("", getContext().getString(R.string.app_total_amount, ""), true, statData.getTotal());
        // The total row gets a baseline only when statData has one, matching how the rows below
        // are compared.
        if (statData.isBaselineSet()) {
            totalItem.setBaselineValue(statData.getBaselineTotal());
        }
        items.add(0, totalItem);
    }

    @Override
    public List<StatDateRange> getSubFilters(ScopeSet scopeSet) {
        // Same sub-filters as the parent minus ALL, so this card cannot be set to the all-time
        // range.
        List<StatDateRange> result = super.getSubFilters(scopeSet);
        result.remove(StatDateRange.ALL);
        return result;
    }

    @Override
    protected void init() {
        super.init();

        // The value stored in currencyCode is the current account book's currency symbol. It is
        // put before row amounts when they are formatted.
        currencyCode = activity.getCurrentCurrencySymbol();
        visibleItems = new ArrayList<>();
    }

    /**
     * Returns 0 when the baseline is zero, avoiding division by zero. Expense-only stats divide by
     * the signed baseline; others divide by its absolute value. Example: not expense-only,
     * baseline -200 and value -100 give (-100 + 200) / 200 = 0.5. Expense-only, baseline 200 and
     * value 150 give -0.25.
     */
    public double getGrowthRatio(ChartItem item) {
        if (DecimalUtils.isZero(item.getBaselineValue())) {
            return 0;
        }
        double denominator;
        if (statistic.isExpenseOnly()) {
            denominator = item.getBaselineValue();
        } else {
            denominator = Math.abs(item.getBaselineValue());
        }
        return (item.getValue() - item.getBaselineValue()) / denominator;
    }

    /**
     * For expense-only stats the sign is flipped to baseline minus value, so spending less gives a
     * positive change: baseline 500 and value 300 give 200. Other stats use value minus baseline.
     */
    public double getChange(ChartItem item) {
        double minuend;
        double subtrahend;
        if (statistic.isExpenseOnly()) {
            minuend = item.getBaselineValue();
            subtrahend = item.getValue();
        } else {
            minuend = item.getValue();
            subtrahend = item.getBaselineValue();
        }
        return minuend - subtrahend;
    }

    @Override
    protected void bindViews() {
        super.bindViews();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The panel layout is inflated into the contentLayout set up by the parent's bindViews, so
        // the find calls below can reach its views.
        View contentView = inflater.inflate(R.layout.home_category_compare_panel, null);
        contentLayout.addView(contentView);

        listView = (LinearView) findViewById(R.id.lv);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        dividerParams.leftMargin = DensityUtils.dpToPx(getContext(), 16);
        dividerParams.rightMargin = DensityUtils.dpToPx(getContext(), 16);
        listView.setDividerLayoutParams(dividerParams);
        listView.setDividerEnabled(true);
        listView.setDividerResource(R.color.skin_content_divider);
        adapter = new CategoryAdapter();
        listView.setAdapter(adapter);

        moreTv = (TextView) findViewById(R.id.more_tv);
        moreTv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // When collapsing, an event carrying this view's top position is sent before the
                // rows shrink, so a listener can scroll back to the card.
                if (expanded) {
                    Event event = new Event("event_scroll_to_child_top");
                    event.put("childTop", getTop());
                    EventBus.getInstance().sendEvent(event);
                }

                expanded = !expanded;
                loadStatData();
            }
        });

        ratioTv = (TextView) findViewById(R.id.ratio_tv);
        moreDivider = findViewById(R.id.more_divider);
    }

    @Override
    protected void renderContent() {
        render();
        loadStatData();
    }

    @Override
    protected List<Object> getExtraFilters() {
        // Ratio and change-type dialogs, in that order.
        List<Object> extraFilters = new ArrayList<>();
        extraFilters.add(new RatioDialog(statistic));
        extraFilters.add(new ChangeTypeDialog(statistic));
        return extraFilters;
    }

    private class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return visibleItems.size();
        }

        @Override
        public Object getItem(int idx) {
            return visibleItems.get(idx);
        }

        @Override
        public long getItemId(int idx) {
            return idx;
        }

        @Override
        public View getView(int idx, View contentView, ViewGroup parent) {
            if (contentView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                contentView = inflater.inflate(R.layout.home_category_compare_list_item, null);
            }

            TextView nameTv = (TextView) contentView.findViewById(R.id.name_tv);
            TextView currentTv = (TextView) contentView.findViewById(R.id.current_tv);
            TextView growthTv = (TextView) contentView.findViewById(R.id.growth_tv);

            final ChartItem item = visibleItems.get(idx);
            nameTv.setText(item.getDisplayName());
            // Whole amounts with the book's currency symbol; the colour comes from statData's
            // indexer for this value.
            currentTv.setText(MoneyFormatter.format(activity, item.getValue(), 0, currencyCode));
            currentTv.setTextColor(statData.getIndexer().getColorOf(item.getValue()));

            StatChangeType changeType = statistic.getStatChange();
            int growthTextColor;
            // Without a baseline, a hint-coloured no-comparison text replaces the change for every
            // row.
            if (!statData.isBaselineSet()) {
                growthTv.setText(R.string.app_no_yoy);
                growthTextColor = getContext().getResources().getColor(R.color.skin_content_foreground_hint);
            } else {
                // The amount types show the signed difference and the percent types show the
                // ratio, both with zero decimals. Each is coloured by the indexer from the value
                // and that change.
                if (changeType == StatChangeType.AMOUNT_DROP || changeType == StatChangeType.AMOUNT_IN) {
                    growthTv.setText(MoneyFormatter.formatSignedAmount(getChange(item), 0, true));
                    growthTextColor = statData.getIndexer().getColorOfChange(item.getValue(), getChange(item));
                } else {
                    growthTv.setText(MoneyFormatter.formatPercent(getGrowthRatio(item), 0, true));
                    growthTextColor = statData.getIndexer().getColorOfChange(item.getValue(), getGrowthRatio(item));
                }
            }
            growthTv.setTextColor(growthTextColor);

            currentTv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChartData.ItemClickListener itemClickListener = statData.getItemClickListener();
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(activity, statistic, item);
                    }
                }
            });
            growthTv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the change opens the matching baseline item with the baseline's own
                    // listener and report, and does nothing when the baseline has no matching
                    // item.
                    ChartItem lastYearItem = statData.getBaselineItem(item);
                    if (lastYearItem == null)
                        return;
                    ChartData.ItemClickListener itemClickListener = statData.getBaseline().getItemClickListener();
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(activity, statData.getBaseline().getReport(), lastYearItem);
                    }
                }
            });

            return contentView;
        }

    }
}
