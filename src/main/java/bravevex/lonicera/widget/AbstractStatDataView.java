/*
 * Shows one statistic as a card: a title, a row of tappable filter chips, an optional wrapping row
 * of further chips, and a content area that subclasses fill in renderContent. refresh() loads
 * ChartData from the TransactionStat, either directly or through TaskExecutor, and then render()
 * draws the title, both filter rows and the content, in that order. Each chip opens a dialog or
 * date picker that changes the filter held by the statistic. Every such change goes through
 * notifyChanged, which tells the listener, may save the config and then calls refresh again, so
 * every view is rebuilt from the statistic's current state. Only the constructor taking an
 * activity and a statistic prepares the view for refresh; the other constructors leave activity
 * null, so refresh does nothing.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.android.sdk.http.AsyncCallback;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.data.dao.ConfigStore;
import bravevex.lonicera.datefilter.ChartData;
import bravevex.lonicera.datefilter.ReportConfig;
import bravevex.lonicera.datefilter.StatAttribute;
import bravevex.lonicera.datefilter.StatDateRange;
import bravevex.lonicera.datefilter.range.CategoryScope;
import bravevex.lonicera.datefilter.range.DateFilter;
import bravevex.lonicera.datefilter.range.FilterItem;
import bravevex.lonicera.datefilter.range.HierarchicalFilter;
import bravevex.lonicera.datefilter.range.ListFilter;
import bravevex.lonicera.datefilter.range.ScopeSet;
import bravevex.lonicera.datefilter.range.TitledText;
import bravevex.lonicera.datefilter.range.ValueRange;
import bravevex.lonicera.f.stat.TransactionStat;
import bravevex.lonicera.model.Displayable;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.SpanUtils;

/**
 * Base card for one TransactionStat; subclasses provide the content area through renderContent and
 * may change the layout, the loading mode and the extra filters.
 */
public abstract class AbstractStatDataView extends LinearLayout {

    protected BaseActivity activity;
    protected TransactionStat statistic;
    protected TextView titleView;
    protected FrameLayout contentLayout;

    private LinearLayout filterLayout;
    private AutoLinefeedLayout filterMoreLayout;
    private DateRangeDialogController dateSelector;
    private MultiSelectDialog listDialog;
    private MultiSelectDialog2 checkDialog;
    private EditRangeDialog rangeDialog;
    private EditDialog inputDialog;

    /**
     * Result of the last successful load; render reads it and renderContent is expected to draw
     * from it.
     */
    protected ChartData statData;

    private List<StatAttribute> excludedFilters;
    private DataLoadedListener dataLoadedListener;
    private ConfigChangedListener configChangedListener;
    /**
     * When true, notifyChanged saves the statistic's config through ConfigStore before reloading.
     */
    private boolean needUpdateConfig = false;
    /**
     * How many filters go in the inline row; filters from this index on go in the wrapping row
     * behind an expand button.
     */
    private int fixedFilterCount = 2;

    /**
     * Called last in render, after title and filters, and only when statData, statistic and
     * activity are all non-null.
     */
    protected abstract void renderContent();

    public AbstractStatDataView(Context context) {
        this(context, null);
    }

    public AbstractStatDataView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * getLayoutId is called here, during construction, so an override must not depend on fields of
     * its own subclass, which are not yet initialized at this point.
     */
    public AbstractStatDataView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(getLayoutId(), this, true);
    }

    /**
     * Only this constructor sets activity and statistic, then calls init before bindViews, so the
     * hook can prepare state that bindViews and later rendering rely on.
     */
    public AbstractStatDataView(BaseActivity activity, TransactionStat statistic) {
        this(activity);

        this.activity = activity;
        this.statistic = statistic;

        init();
        bindViews();
    }

    /**
     * Empty hook; it runs once, after activity and statistic are set and before any view is looked
     * up.
     */
    protected void init() {

    }

    /**
     * The date selector is shared by every date chip, and its listener writes the picked range
     * into the statistic's DATE_PERIOD attribute; if the statistic has no value for that
     * attribute, the pick is ignored and nothing reloads.
     */
    protected void bindViews() {
        dateSelector = new DateRangeDialogController(activity, null);
        dateSelector.setOnChangeListener(new DateRangeDialogController.OnDateRangeChangedListener() {
            @Override
            public void onDateRangeChanged(DateRangeDialogController controller, DateFilter dateFilter) {
                ScopeSet timeRangeAttr = (ScopeSet) statistic.getAttrValue(TransactionStat.DATE_PERIOD);
                if (timeRangeAttr != null) {
                    timeRangeAttr.selectItem(dateFilter);
                    notifyChanged();
                }
            }
        });

        titleView = (TextView) findViewById(R.id.title_tv);
        contentLayout = (FrameLayout) findViewById(R.id.content_ll);
        filterLayout = (LinearLayout) findViewById(R.id.filter_ll);
        filterMoreLayout = (AutoLinefeedLayout) findViewById(R.id.filter_more_ll);
    }

    /**
     * Reloads and redraws the card; it is also the last step of every filter change, through
     * notifyChanged.
     */
    public void refresh() {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Synchronous subclasses load and render in the caller's thread; otherwise loading runs in
        // getResult and rendering in onResult, after checking again that the activity is still
        // alive.
        if (!isAsyncLoad()) {
            loadStatData();
            render();
        } else {
            TaskExecutor.execute(new AsyncCallback<Void>() {
                @Override
                public void onStart() {

                }

                @Override
                public Void getResult() {
                    loadStatData();
                    return null;
                }

                @Override
                public void onResult(Void aVoid) {
                    if (activity.isFinishing()) {
                        return;
                    }
                    render();
                }
            }, 0);

        }
    }

    /**
     * Defaults to loading through TaskExecutor; a subclass returns false to load and render inside
     * refresh itself.
     */
    protected boolean isAsyncLoad() {
        return true;
    }

    /**
     * Null or empty means no extra filters; any returned objects are added after the statistic's
     * own filter attributes and the category scope.
     */
    protected List<Object> getExtraFilters() {
        return null;
    }

    // Attributes are replaced by their current value in the statistic; other filters are used as they are
    private Object resolveFilter(Object filter) {
        if (filter instanceof StatAttribute) {
            StatAttribute attr = (StatAttribute) filter;
            return statistic.getAttrValue(attr);

        } else {
            return filter;
        }
    }

    /**
     * Any open dialog of this kind is dismissed and replaced, so this field holds at most one live
     * instance. On confirm the filter's selection is cleared and then rebuilt from the chosen
     * items, so an empty choice leaves nothing selected; each chosen item must be a FilterItem,
     * since it is cast to one.
     */
    private void showCheckDialog(final HierarchicalFilter filter) {
        if (checkDialog != null) {
            checkDialog.dismiss();
        }

        checkDialog = new MultiSelectDialog2(activity);
        checkDialog.setData(filter.getValuesByParent());
        // Single-select filters get setSingleChoice(). Multi-select ones set a minimum count of
        // 0, so they can be confirmed with nothing chosen.
        if (!filter.isAllowMultiSelect()) {
            checkDialog.setSingleChoice();
        } else {
            checkDialog.setMinCount(0);
        }
        checkDialog.setTitle(filter.getTitle());
        checkDialog.setOnSelectListener(new MultiSelectDialog2.OnSelectListener() {
            @Override
            public void onSelected(List<Displayable> selectedItems) {
                filter.clearSelection();

                if (selectedItems != null && !selectedItems.isEmpty()) {
                    for (int i = 0; i < selectedItems.size(); i++) {
                        Displayable displayable = selectedItems.get(i);
                        FilterItem target = (FilterItem) displayable;
                        filter.selectItem(target);
                    }
                }

                notifyChanged();
            }
        });

        checkDialog.show();
    }

    /**
     * Same flow as showCheckDialog but for a flat item list; selection is cleared first, then each
     * chosen item is selected, then the card reloads.
     */
    private void showListDialog(final ListFilter filter) {
        if (listDialog != null) {
            listDialog.dismiss();
        }

        listDialog = new MultiSelectDialog(activity);
        listDialog.setItems(filter.getItems());
        if (!filter.isAllowMultiSelect()) {
            listDialog.setSingleChoice();
        } else {
            listDialog.setMinCount(0);
        }
        listDialog.setTitle(filter.getTitle());
        listDialog.setOnSelectedListener(new MultiSelectDialog.OnSelectedListener() {
            @Override
            public void onSelected(List<Displayable> selectedItems) {
                filter.clearSelection();

                if (selectedItems != null && !selectedItems.isEmpty()) {
                    for (int i = 0; i < selectedItems.size(); i++) {
                        Displayable displayable = selectedItems.get(i);
                        FilterItem target = (FilterItem) displayable;
                        filter.selectItem(target);
                    }
                }

                notifyChanged();
            }
        });
        listDialog.show();
    }

    /**
     * The dialog starts with the filter's current bounds. Its title says amount range or quantity
     * range, depending on whether the statistic has amounts, and the confirmed integers are stored
     * as they arrive before reloading.
     */
    private void showRangeDialog(final ValueRange filter) {
        if (rangeDialog != null) {
            rangeDialog.dismiss();
        }

        rangeDialog = new EditRangeDialog(activity);
        rangeDialog.fillRange(filter.getStart(), filter.getEnd());
        if (statistic.hasAmount()) {
            rangeDialog.setTitle(R.string.app_amount_range);
        } else {
            rangeDialog.setTitle(R.string.app_quantity_range);
        }
        rangeDialog.setListener(new EditRangeDialog.RangeListener() {
            @Override
            public void onRangeConfirmed(int start, int end) {
                filter.setRange(start, end);

                notifyChanged();
            }
        });
        rangeDialog.show();
    }

    /**
     * Input is capped at 32 characters, and when text already exists the cursor is placed after
     * its last character. On Done the dialog is dismissed, its text is written to the filter and
     * the card reloads.
     */
    private void showInputDialog(final TitledText filter) {
        if (inputDialog != null) {
            inputDialog.dismiss();
        }

        inputDialog = new EditDialog(activity);
        inputDialog.setTitle(filter.getTitle());
        inputDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        inputDialog.setText((CharSequence) filter.getText());
        if (!TextUtils.isEmpty(filter.getText())) {
            inputDialog.setSelection(filter.getText().length());
        }
        inputDialog.setDoneButton(R.string.app_done, new OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDialog.dismiss();
                filter.setText(inputDialog.getInputText());

                notifyChanged();
            }
        });
        inputDialog.show();
    }

    /**
     * Builds one underlined chip for a non-date filter. Its width is capped at half the chart
     * width: for example, if the screen is 1080 px wide and 32 dp is 96 px, the chart width is
     * 1080 - 192 = 888, so the chip is at most 444 px wide.
     */
    private TextView createFilterView(final Object filter) {
        TextView filterTextView = new TextView(getContext());
        filterTextView.setTextColor(getResources().getColor(R.color.skin_content_foreground_secondary));
        filterTextView.setTextSize(13);
        filterTextView.setSingleLine();
        filterTextView.setEllipsize(TextUtils.TruncateAt.END);
        filterTextView.setMaxWidth(getChartWidth() / 2);

        int hPadding = DensityUtils.dpToPx(getContext(), 8);
        int vPadding = DensityUtils.dpToPx(getContext(), 2);
        filterTextView.setPadding(hPadding, vPadding, hPadding, vPadding);

        String text = null;
        // Resolved once when the chip is built; the click handler uses this captured object, which
        // stays current because every change rebuilds the chips.
        final Object resolved = resolveFilter(filter);

        // Each filter type gives its own summary text, and an empty or unselected filter is shown
        // in the hint colour instead of the secondary colour.
        if (resolved instanceof ListFilter) {
            ListFilter r = (ListFilter) resolved;
            text = r.getSummary();
            if (!r.hasSelected()) {
                filterTextView.setTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
            }

        } else if (resolved instanceof HierarchicalFilter) {
            HierarchicalFilter r = (HierarchicalFilter) resolved;
            text = r.getSummary();
            if (!r.hasSelected()) {
                filterTextView.setTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
            }

        } else if (resolved instanceof ValueRange) {
            ValueRange r = (ValueRange) resolved;
            text = r.toString();
            if (r.isEmpty()) {
                filterTextView.setTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
            }

        } else if (resolved instanceof TitledText) {
            TitledText r = (TitledText) resolved;
            text = r.getDisplayText();
            if (r.isTextEmpty()) {
                filterTextView.setTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
            }
        }

        // A resolved type matched by no branch leaves text null, so the chip shows no text but is
        // still clickable.
        if (!TextUtils.isEmpty(text)) {
            SpannableString sp = new SpannableString(text);
            SpanUtils.setUnderline(sp, 0, text.length());
            filterTextView.setText(sp);
        }

        // Dispatch follows the same type order as the text branches, with an added ScopeSet case
        // that opens the shared date type picker.
        filterTextView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (resolved instanceof ListFilter) {
                    showListDialog((ListFilter) resolved);

                } else if (resolved instanceof HierarchicalFilter) {
                    showCheckDialog((HierarchicalFilter) resolved);

                } else if (resolved instanceof ValueRange) {
                    showRangeDialog((ValueRange) resolved);

                } else if (resolved instanceof ScopeSet) {
                    dateSelector.showTypePicker(getSubFilters((ScopeSet) resolved));

                } else if (resolved instanceof TitledText) {
                    showInputDialog((TitledText) resolved);
                }
            }
        });
        return filterTextView;
    }

    /**
     * Inflated without a parent, so no layout params come from the XML root; they are set here so
     * the view fills the row's height.
     */
    private View createDateFilterView(final Object filter) {
        View timeFilterView = LayoutInflater.from(getContext()).inflate(R.layout.custom_chart_filter_date, null);
        timeFilterView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        ImageView preIv = (ImageView) timeFilterView.findViewById(R.id.pre_iv);
        ImageView nextIv = (ImageView) timeFilterView.findViewById(R.id.next_iv);
        TextView dateTv = (TextView) timeFilterView.findViewById(R.id.date_tv);

        preIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
        nextIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
        // Unlike createFilterView, the date chip resolves its filter again on each click rather
        // than capturing it.
        dateTv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Object resolved = resolveFilter(filter);
                dateSelector.showTypePicker(getSubFilters((ScopeSet) resolved));
            }
        });

        // Moves the selected date range one step, stores it in the ScopeSet and reloads, which
        // rebuilds this view with the new label.
        preIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ScopeSet timeRangeAttr = (ScopeSet) resolveFilter(filter);
                timeRangeAttr.selectItem(timeRangeAttr.getSelected().nextPeriod());

                notifyChanged();
            }
        });
        nextIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ScopeSet timeRangeAttr = (ScopeSet) resolveFilter(filter);
                timeRangeAttr.selectItem(timeRangeAttr.getSelected().previousRangePeriod());

                notifyChanged();
            }
        });

        // The resolved filter must be a ScopeSet with a selected DateFilter; callers only build
        // this view after checking the resolved type.
        ScopeSet items = (ScopeSet) resolveFilter(filter);
        DateFilter dateFilter = items.getSelected();

        int hPadding = DensityUtils.dpToPx(getContext(), 14);
        // ALL-type ranges get 14 dp of side padding on the label; other types get none.
        if (dateFilter.type == DateFilter.DateType.ALL) {
            dateTv.setPadding(hPadding, 0, hPadding, 0);
        } else {
            dateTv.setPadding(0, 0, 0, 0);
        }

        String text = items.getLabel(getContext());

        if (!TextUtils.isEmpty(text)) {
            SpannableString sp = new SpannableString(text);
            SpanUtils.setUnderline(sp, 0, text.length());
            dateTv.setText(sp);
        }

        // The left arrow is shown only for a restricted range, and the right arrow only for a
        // range that is not of ALL type.
        if (dateFilter.isRestricted()) {
            preIv.setVisibility(View.VISIBLE);
        } else {
            preIv.setVisibility(View.GONE);
        }

        if (dateFilter.isNotAllType()) {
            nextIv.setVisibility(View.VISIBLE);
        } else {
            nextIv.setVisibility(View.GONE);
        }

        return timeFilterView;
    }

    /**
     * Synchronized with render, so a load and a render on this view never overlap. If newListData
     * throws, the trace is printed and statData keeps its previous value; if it returns null,
     * statData becomes null and render handles that.
     */
    private synchronized void loadStatData() {
        try {
            statData = statistic.newListData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The order matters: the data listener gets the data first, then the title, inline filters,
     * wrapping filters and subclass content are drawn, each from the statistic's current state.
     */
    private synchronized void render() {
        // Data could not be loaded for this statistic: let the activity reload everything
        if (statistic != null && statData == null && activity != null) {
            activity.refreshAll(true);
            return;
        }

        if (statData == null || statistic == null || activity == null) {
            return;
        }

        if (dataLoadedListener != null) {
            dataLoadedListener.onDataLoaded(statData);
        }
        renderTitle();
        renderFilters();
        renderMoreFilters();
        renderContent();
    }

    /**
     * Screen width in pixels minus 32 dp on each side; it is only used to limit the width of
     * filter chips.
     */
    private int getChartWidth() {
        int padding = DensityUtils.dpToPx(getContext(), 32) * 2;
        return getResources().getDisplayMetrics().widthPixels - padding;
    }

    /**
     * The order is listener, then optional save, then refresh, so listeners and storage see the
     * changed statistic before it is reloaded.
     */
    private void notifyChanged() {
        if (configChangedListener != null) {
            configChangedListener.onConfigChanged(statistic);
        }

        if (needUpdateConfig) {
            ConfigStore.saveStatConfigIfEnabled(activity.getBackupDatabase(), statistic, true);
        }

        refresh();
    }

    /**
     * Builds a new list on every call: the statistic's filter attributes sorted by group, without
     * excluded ones, then the category scope if it applies, then the extras.
     */
    private List<Object> getFilters() {
        List<Object> filters;
        List<StatAttribute> attrs = statistic.getFilterAttrs();
        if (attrs == null || attrs.isEmpty()) {
            filters = new ArrayList<>();
        } else {
            // The sort acts on the returned list itself and is stable, so attributes in one group
            // keep their order: groups 2, 1, 2 come out as 1, 2, 2.
            Collections.sort(attrs, new Comparator<StatAttribute>() {
                @Override
                public int compare(StatAttribute o1, StatAttribute o2) {
                    return Integer.compare(o1.group, o2.group);
                }
            });
            filters = new ArrayList<Object>(attrs);
        }

        if (excludedFilters != null && !excludedFilters.isEmpty()) {
            filters.removeAll(excludedFilters);
        }

        // The category scope is added after exclusion, so excludedFilters cannot remove it. It
        // appears only for category statistics and only when the sync settings enable it.
        if (statistic.getTarget().equals(TransactionStat.CATEGORY)) {
            if (activity.getSyncSettings().isCategoryFilterEnabled()) {
                filters.add(new CategoryScope(statistic));
            }
        }

        List<Object> extraFilters = getExtraFilters();
        if (extraFilters != null && !extraFilters.isEmpty()) {
            filters.addAll(extraFilters);
        }

        return filters;
    }

    /**
     * An empty title keeps the previous text, but the colour is reset on every render.
     */
    protected void renderTitle() {
        if (!TextUtils.isEmpty(statistic.getTitle())) {
            titleView.setText(statistic.getTitle());
        }

        titleView.setTextColor(getResources().getColor(R.color.skin_content_foreground));
    }

    /**
     * Draws the first fixedFilterCount filters inline and adds an expand button when more exist.
     * For example, with 5 filters and a count of 2, chips 0 and 1 are shown, followed by the
     * button, and chips 2 to 4 go to the wrapping row.
     */
    private void renderFilters() {
        List<Object> filters = getFilters();

        if (filters.isEmpty()) {
            filterLayout.setVisibility(GONE);
            return;
        }

        filterLayout.setVisibility(VISIBLE);
        filterLayout.removeAllViews();

        boolean hasExpander = filters.size() > fixedFilterCount;
        int renderedCount = Math.min(fixedFilterCount, filters.size());

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int leftOffset = DensityUtils.dpToPx(getContext(), 0);
        layoutParams.leftMargin = leftOffset;
        int dp16 = DensityUtils.dpToPx(getContext(), 16);
        int dp8 = DensityUtils.dpToPx(getContext(), 8);
        int dp2 = DensityUtils.dpToPx(getContext(), 2);

        LinearLayout titleLayout = (LinearLayout) this.findViewById(R.id.title_ll);
        // The title's right padding is reset to 8 dp on each render and narrowed to 2 dp only when
        // the last inline chip is a date view with no expand button after it.
        titleLayout.setPadding(dp16, dp16, dp8, dp16);

        for (int i = 0; i < renderedCount; i++) {
            Object filter = filters.get(i);
            View view;

            if (resolveFilter(filter) instanceof ScopeSet) {
                view = createDateFilterView(filter);
                boolean isLast = (i == renderedCount - 1);
                if (isLast && !hasExpander) {
                    titleLayout.setPadding(dp16, dp16, dp2, dp16);
                }
            } else {
                view = createFilterView(filter);
            }

            filterLayout.addView(view);
        }

        if (hasExpander) {
            filterLayout.addView(createExpandButton());
        }
    }

    /**
     * Recomputes the filter list and shows the indices that renderFilters skipped. The row stays
     * hidden when nothing overflows, and otherwise follows the statistic's expandable flag, so its
     * state survives the rebuild after each change.
     */
    private void renderMoreFilters() {
        List<Object> filters = getFilters();
        if (filters.size() <= fixedFilterCount) {
            filterMoreLayout.setVisibility(GONE);
            return;
        }

        if (statistic.isExpandable()) {
            filterMoreLayout.setVisibility(VISIBLE);
        } else {
            filterMoreLayout.setVisibility(GONE);
        }

        filterMoreLayout.removeAllViews();

        for (int i = fixedFilterCount; i < filters.size(); i++) {
            Object filter = filters.get(i);
            View view;

            if (resolveFilter(filter) instanceof ScopeSet) {
                view = createDateFilterView(filter);
            } else {
                view = createFilterView(filter);
            }

            filterMoreLayout.addView(view);
        }
    }

    /**
     * The arrow icon reflects the statistic's expandable flag. A click toggles the row and the
     * icon, stores the new flag in the statistic and then reloads through notifyChanged, which
     * rebuilds this button from that flag.
     */
    private ImageView createExpandButton() {
        final ImageView expandView = new ImageView(getContext());
        expandView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        expandView.setBackgroundResource(R.drawable.skin_content_background_transparent_selector);

        if (statistic.isExpandable()) {
            expandView.setImageResource(R.drawable.icon_expand_light_up);
        } else {
            expandView.setImageResource(R.drawable.icon_expand_light);
        }

        int dp8 = DensityUtils.dpToPx(getContext(), 8);
        expandView.setPadding(dp8, 0, dp8, 0);
        expandView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (filterMoreLayout.getVisibility() == View.VISIBLE) {
                    filterMoreLayout.setVisibility(View.GONE);
                    expandView.setImageResource(R.drawable.icon_expand_light);
                    statistic.setExpandable(false);
                } else {
                    filterMoreLayout.setVisibility(View.VISIBLE);
                    expandView.setImageResource(R.drawable.icon_expand_light_up);
                    statistic.setExpandable(true);
                }

                notifyChanged();
            }
        });
        return expandView;
    }

    /**
     * Gives the date picker the ranges that the ScopeSet offers; subclasses can override this to
     * offer a different list.
     */
    public List<StatDateRange> getSubFilters(ScopeSet scopeSet) {
        return scopeSet.getAvailableScopes();
    }

    protected int getLayoutId() {
        return R.layout.app_stat_data_view;
    }

    /**
     * Takes effect on the next render; a count at or above the number of filters puts every chip
     * inline, with no expand button.
     */
    public void setFixedFilterCount(int fixedFilterCount) {
        this.fixedFilterCount = fixedFilterCount;
    }

    public void setNeedUpdateConfig(boolean needUpdateConfig) {
        this.needUpdateConfig = needUpdateConfig;
    }

    public void setOnConfigChangedListener(ConfigChangedListener configChangedListener) {
        this.configChangedListener = configChangedListener;
    }

    public void setOnDataChangedListener(DataLoadedListener dataLoadedListener) {
        this.dataLoadedListener = dataLoadedListener;
    }

    /**
     * Receives the statistic itself after every filter or expand change, before the card reloads.
     */
    public static interface ConfigChangedListener {
        void onConfigChanged(ReportConfig config);
    }

    /**
     * Called on every successful render, before the title and filters are drawn, with the freshly
     * loaded data.
     */
    public static interface DataLoadedListener {
        void onDataLoaded(ChartData data);
    }

}
