/*
 * Shows one chart report configuration: its title, a filter header, a chart, the total with its
 * change ratio, and an expandable list of chart items whose groups may have children. The config
 * and two flags come from the saved state or the launching intent and are handed to
 * StatFilterView. That view computes a ChartData and calls back onDataChanged, which stores the
 * result in statResult, draws the chart and the header, and installs a fresh StatAdapter that
 * reads statResult for every row. When needUpdateConfig is set, localStatName is empty and the
 * user is premium, onPageRefresh reloads the config from ConfigStore: it refilters if the stored
 * copy changed, and closes the page if the config is gone.
 */
package bravevex.lonicera.activity.customstat;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.mactivity.CloudListSync;
import bravevex.lonicera.data.dao.ConfigStore;
import bravevex.lonicera.datefilter.ChartData;
import bravevex.lonicera.datefilter.ChartItem;
import bravevex.lonicera.datefilter.ChartType;
import bravevex.lonicera.datefilter.ReportConfig;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.StatChartView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 自定义统计的详情页面
 *
 * <p>（注：统计，指的是统计图表功能。即：柱状图，折线图等那些东西）
 *
 */
public class StatDetailActivity extends TitleActivity {

    /**
     * The config being shown; onPageRefresh may replace it with a newer stored copy.
     */
    private ReportConfig config;
    /**
     * When false, or when localStatName is set, the page neither reloads the config from
     * ConfigStore nor offers the edit action.
     */
    private boolean needUpdateConfig = true;
    private String localStatName;
    /**
     * Latest result delivered by the filter view; StatAdapter and the row click handlers read it,
     * so it must be set before an adapter is installed.
     */
    private ChartData statResult;

    private ExpandableListView listView;
    private TextView totalTv;
    private TextView ratioTv;
    private StatFilterView filterView;
    private StatChartView chartView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customstat_detail);
        // readArguments must run first because initViews hands config and both flags to the filter
        // view; refreshFilter must run last because it needs the views that initViews looks up.
        readArguments(savedInstanceState);
        initViews();
        refreshFilter();

        CloudListSync.removeRemoteItem("view_stat_detail");
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        // Returns early unless the page tracks a stored config: needUpdateConfig is true, the id
        // is non-empty and localStatName is empty.
        if (!needUpdateConfig || TextUtils.isEmpty(config.getId()) || !TextUtils.isEmpty(localStatName)) {
            return;
        }

        if (!getPreferenceManager().isPremium()) {
            return;
        }

        // The local variable shadows the field. The field is replaced and the filter rerun only
        // when isSameAs reports a difference; a null result means the id is no longer found, so
        // the page finishes.
        ReportConfig config = ConfigStore.getStatConfig(getBackupDatabase(), this.config.getId());
        if (config != null && !this.config.isSameAs(config)) {
            this.config = config;
            refreshFilter();
        } else if (config == null) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The three values are written under the same keys that readArguments reads back, so a
        // recreated page restores the same config and flags.
        if (outState != null && config != null) {
            outState.putSerializable("config", config);
            outState.putBoolean("needUpdateConfig", needUpdateConfig);
            outState.putString("localStatName", localStatName);
        }
    }

    private void refreshFilter() {
        // Pushes the current config into the filter view and asks it to recompute; results reach
        // the page through the listener set in initViews.
        setTitleText(config.getTitle());

        filterView.setConfig(config);
        filterView.refreshData();
    }

    private void initViews() {
        setSwipeBackEnabled(true);

        setMoreEnabled(false);
        setShareEnabled(false);

        // The edit action depends on the same two flags that gate reloading in onPageRefresh.
        if (needUpdateConfig && TextUtils.isEmpty(localStatName)) {
            addTitleAction(getString(R.string.customstat_edit), new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    ActivityNavigator.openEditStat(StatDetailActivity.this, config);
                }
            });
        }

        listView = (ExpandableListView) findViewById(R.id.lv);
        // The filter, chart and totals live in a list header, so they scroll together with the
        // rows.
        View headerView = LayoutInflater.from(this).inflate(R.layout.customstat_detail_header, null);
        listView.addHeaderView(headerView);
        View footerView = LayoutInflater.from(this).inflate(R.layout.stat_detail_list_footer, null);
        listView.addFooterView(footerView);

        totalTv = (TextView) headerView.findViewById(R.id.total_tv);
        ratioTv = (TextView) headerView.findViewById(R.id.ratio_tv);

        filterView = (StatFilterView) headerView.findViewById(R.id.filter_view);
        // The filter view gets the activity, config and both flags before the data listener is
        // set. chartView is looked up further down, so no data should be delivered before
        // initViews returns.
        filterView.setActivity(this);
        filterView.setConfig(config);
        filterView.setNeedUpdateConfig(needUpdateConfig);
        filterView.setLocalStatName(localStatName);
        filterView.setOnDataChangedListener(new StatFilterView.OnDataChangedListener() {
            @Override
            public void onDataChanged(ChartData statResult) {
                // Line charts hide the x lines and use a 0.4 height ratio before they are drawn.
                if (statResult.getEffectiveChartType() == ChartType.LINE) {
                    chartView.setShowXLines(false);
                    chartView.setHeightRatio(0.4f);
                }
                chartView.showChart(statResult);
                // statResult is stored before the new adapter is created, because every
                // StatAdapter method reads this field.
                StatDetailActivity.this.statResult = statResult;

                totalTv.setText(statResult.getValueFormatter().formatValue(statResult.getTotal()));
                ratioTv.setText(getString(R.string.app_mom_value, MoneyFormatter.formatPercent(statResult.getChangeRatio(), 1, true)));

                // Both colors come from the result's indexer: the total is colored by its own
                // value, and the ratio by the total and the change ratio together.
                totalTv.setTextColor(statResult.getIndexer().getColorOf(statResult.getTotal()));
                ratioTv.setTextColor(statResult.getIndexer().getColorOfChange(statResult.getTotal(), statResult.getChangeRatio()));

                // A new adapter is created for each result, and setting it resets the list,
                // including which groups were expanded.
                StatAdapter adapter = new StatAdapter();
                listView.setAdapter(adapter);
            }
        });

        chartView = (StatChartView) headerView.findViewById(R.id.stat_view);
        chartView.setShowFilled(true);

        // The built-in indicators are removed because each group row draws its own arrow in
        // getGroupView.
        listView.setGroupIndicator(null);
        listView.setChildIndicator(null);

        // Groups are expanded only through the arrow button
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
    }

    private void readArguments(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Saved state takes precedence over the intent. In both paths needUpdateConfig
            // defaults to true and localStatName to null.
            config = (ReportConfig) savedInstanceState.getSerializable("config");
            needUpdateConfig = savedInstanceState.getBoolean("needUpdateConfig", true);
            localStatName = savedInstanceState.getString("localStatName", null);

        } else {
            Intent intent = getIntent();
            config = (ReportConfig) intent.getSerializableExtra("config");
            needUpdateConfig = intent.getBooleanExtra("needUpdateConfig", true);
            localStatName = intent.getStringExtra("localStatName");
        }
        // config must be non-null here, whichever source supplied it; it is marked enabled before
        // any view receives it.
        config.setEnabled(true);
    }

    private class StatAdapter extends BaseExpandableListAdapter {

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Returns null when the group is missing or has no children.
            ChartItem groupItem = statResult.getListItem(groupPosition);
            if (groupItem == null) {
                return null;
            }

            final List<ChartItem> children = statResult.getChildren(groupItem);
            if (children != null && !children.isEmpty()) {
                return children.get(childPosition);
            }

            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions and hasStableIds returns false, so ids carry no meaning
            // across data changes.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(StatDetailActivity.this).inflate(R.layout.customstat_detail_list_item, null);
            }

            final ChartItem item = (ChartItem) getChild(groupPosition, childPosition);
            TextView categoryTv = (TextView) convertView.findViewById(R.id.category_tv);
            TextView amountTv = (TextView) convertView.findViewById(R.id.amount_tv);
            TextView noteTv = (TextView) convertView.findViewById(R.id.note_tv);
            TextView ratioTv = (TextView) convertView.findViewById(R.id.ratio_tv);
            View leaderView = convertView.findViewById(R.id.leader);
            // INVISIBLE rather than GONE keeps the leader's space, so child rows keep the same
            // layout as group rows but without the colored dot.
            leaderView.setVisibility(View.INVISIBLE);

            categoryTv.setText(item.getLabel());
            amountTv.setText(statResult.getValueFormatter().formatValue(item.getValue()));
            // The change rate is computed with statResult.isReversedSign(), and that same rate
            // also drives the ratio's text color.
            ratioTv.setText(getString(R.string.app_yoy_value, MoneyFormatter.formatPercent(item.getChangeRate(statResult.isReversedSign()), 1, true)));
            ratioTv.setTextColor(statResult.getIndexer().getColorOfChange(item.getValue(), item.getChangeRate(statResult.isReversedSign())));
            // Built from the text color set just above, so the badge outline follows the ratio color.
            // Keep this after setTextColor.
            ratioTv.setBackground(DrawableFactory.createStrokedBackground(getApplicationContext(), ratioTv.getTextColors().getDefaultColor(), 16));
            // Example: an item with count 3 shows its formatted ratio, two spaces, then the count
            // string; with count 0 only the formatted ratio appears.
            noteTv.setText(item.getCount() > 0 ? MoneyFormatter.formatPercent(item.getRatio(), 1, false) + "  " + getString(R.string.com_number_of_bi, item.getCount()) : MoneyFormatter.formatPercent(item.getRatio(), 1, false));


            ImageView shiftIv = (ImageView) convertView.findViewById(R.id.shift_iv);
            ImageView arrowIv = (ImageView) convertView.findViewById(R.id.arrow_iv);
            // Child rows show the shift icon and never the arrow; group rows do the reverse.
            shiftIv.setVisibility(View.VISIBLE);
            arrowIv.setVisibility(View.GONE);

            // Clicks go to the result's item listener, if it has one, with this page's config and
            // the tapped item; group rows do the same.
            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    ChartData.ItemClickListener itemClickListener = statResult.getItemClickListener();
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(StatDetailActivity.this, config, item);
                    }
                }
            });
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A missing group has 0 children; otherwise ChartData supplies the count.
            ChartItem groupItem = statResult.getListItem(groupPosition);
            if (groupItem == null) {
                return 0;
            }

            return statResult.getChildCount(groupItem);
        }

        @Override
        public Object getGroup(int groupPosition) {
            return statResult.getListItem(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return statResult.getListCount();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(StatDetailActivity.this).inflate(R.layout.customstat_detail_list_item, null);
            }

            final ChartItem item = (ChartItem) getGroup(groupPosition);
            TextView categoryTv = (TextView) convertView.findViewById(R.id.category_tv);
            TextView amountTv = (TextView) convertView.findViewById(R.id.amount_tv);
            TextView noteTv = (TextView) convertView.findViewById(R.id.note_tv);
            TextView ratioTv = (TextView) convertView.findViewById(R.id.ratio_tv);
            View leaderView = convertView.findViewById(R.id.leader);
            leaderView.setVisibility(View.VISIBLE);
            // The dot color depends on the chart type: pie charts use statResult.getIndex of the
            // item key, and every other type uses the indexer's color for the item value.
            leaderView.setBackground(DrawableFactory.createOvalDrawable(statResult.getEffectiveChartType() == ChartType.PIE ? statResult.getIndex(item.getKey()) : statResult.getIndexer().getColorOf(item.getValue())));

            categoryTv.setText(item.getLabel());
            amountTv.setText(statResult.getValueFormatter().formatValue(item.getValue()));
            ratioTv.setText(getString(R.string.app_yoy_value, MoneyFormatter.formatPercent(item.getChangeRate(statResult.isReversedSign()), 1, true)));
            ratioTv.setTextColor(statResult.getIndexer().getColorOfChange(item.getValue(), item.getChangeRate(statResult.isReversedSign())));
            // Same ordering rule as in the child row: the outline is built from the text color set
            // just above.
            ratioTv.setBackground(DrawableFactory.createStrokedBackground(getApplicationContext(), ratioTv.getTextColors().getDefaultColor(), 16));

            noteTv.setText(item.getCount() > 0 ? MoneyFormatter.formatPercent(item.getRatio(), 1, false) + "  " + getString(R.string.com_number_of_bi, item.getCount()) : MoneyFormatter.formatPercent(item.getRatio(), 1, false));

            ImageView shiftIv = (ImageView) convertView.findViewById(R.id.shift_iv);
            final ImageView arrowIv = (ImageView) convertView.findViewById(R.id.arrow_iv);
            shiftIv.setVisibility(View.GONE);
            // The arrow shows only for groups with children. Its icon is set from the list's
            // current expansion state, because a recycled view may still carry the other icon.
            if (statResult.hasChildren(item)) {
                arrowIv.setVisibility(View.VISIBLE);
                arrowIv.setImageResource(listView.isGroupExpanded(groupPosition) ? R.drawable.ic_expand_less_black_18dp : R.drawable.ic_expand_more_black_18dp);
            } else {
                arrowIv.setVisibility(View.GONE);
            }
            arrowIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling sets the icon right away, so it matches the new state without
                    // waiting for a rebind.
                    if (listView.isGroupExpanded(groupPosition)) {
                        listView.collapseGroup(groupPosition);
                        arrowIv.setImageResource(R.drawable.ic_expand_more_black_18dp);
                    } else {
                        listView.expandGroup(groupPosition);
                        arrowIv.setImageResource(R.drawable.ic_expand_less_black_18dp);
                    }
                }
            });

            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    ChartData.ItemClickListener itemClickListener = statResult.getItemClickListener();
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(StatDetailActivity.this, config, item);
                    }
                }
            });
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Child rows report as not selectable, yet their own click listener still handles
            // taps.
            return false;
        }
    }

}
