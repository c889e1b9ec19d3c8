/*
 * Shows one statistics report, or two side by side, as a title, totals with change ratios, a chart
 * and a row of tappable filter chips, with more chips in a wrap-around area that can be expanded.
 * Tapping a chip opens a dialog matching the filter's type, and the dialog's callback edits that
 * filter object inside the report config and then calls notifyFilterChanged. That method copies
 * the edited filters into the second config, tells the config listener, optionally saves the
 * config, and calls refresh. refresh loads fresh chart data, in the background by default, then
 * updateViews informs the data listeners and rebuilds the title, totals, chips and chart. An
 * activity and a config must be set first, because refresh does nothing while the activity is
 * null.
 */
package bravevex.lonicera.activity.customstat;

import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.android.sdk.http.AsyncCallback;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.mactivity.CloudListSync;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.data.dao.ConfigStore;
import bravevex.lonicera.datefilter.ChartData;
import bravevex.lonicera.datefilter.ReportConfig;
import bravevex.lonicera.datefilter.StatAttribute;
import bravevex.lonicera.datefilter.StatDateRange;
import bravevex.lonicera.datefilter.range.DateFilter;
import bravevex.lonicera.datefilter.range.HierarchicalFilter;
import bravevex.lonicera.datefilter.range.ListFilter;
import bravevex.lonicera.datefilter.range.ScopeSet;
import bravevex.lonicera.datefilter.range.TitledText;
import bravevex.lonicera.datefilter.range.ValueRange;
import bravevex.lonicera.datefilter.range.CategoryScope;
import bravevex.lonicera.datefilter.range.FilterItem;
import bravevex.lonicera.f.stat.TransactionStat;
import bravevex.lonicera.model.CalendarDay;
import bravevex.lonicera.model.Displayable;
import bravevex.lonicera.model.QuarterDate;
import bravevex.lonicera.model.SimpleDate;
import bravevex.lonicera.model.YearWeek;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.util.SpanUtils;
import bravevex.lonicera.widget.AutoLinefeedLayout;
import bravevex.lonicera.widget.StatChartView;
import bravevex.lonicera.widget.MultiSelectDialog;
import bravevex.lonicera.widget.DateRangeDialog;
import bravevex.lonicera.widget.MonthPickerDialog;
import bravevex.lonicera.widget.MonthRangeDialog;
import bravevex.lonicera.widget.QuarterDialog;
import bravevex.lonicera.widget.DateQuarterRangeDialog;
import bravevex.lonicera.widget.DateWeekDialog;
import bravevex.lonicera.widget.DateWeekRangeDialog;
import bravevex.lonicera.widget.YearDialog;
import bravevex.lonicera.widget.YearRangeDialog;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.widget.EditRangeDialog;
import bravevex.lonicera.widget.MultiSelectDialog2;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 统计面板视图
 *
 */
public class StatPanelView extends LinearLayout {
    /**
     * Host for every dialog, for navigation, for load-failure handling, for the backup database
     * and for sync settings. It stays null until the two-argument constructor or setActivity sets
     * it.
     */
    private BaseActivity activity;
    /**
     * Each dialog field holds the latest dialog of its kind. Each show method dismisses the held
     * instance before building a new one, so at most one dialog per kind is kept, and
     * dismissDialogs can close them all.
     */
    private EditDialog inputDialog;
    private MultiSelectDialog multiChoiceDialog;
    private MultiSelectDialog2 choiceDialog;
    private EditRangeDialog amountRangeDialog;
    private MultiSelectDialog dateRangeDialog;
    private YearDialog yearDialog;
    private YearRangeDialog yearRangeDialog;
    private MonthPickerDialog monthDialog;
    private QuarterDialog quarterDialog;
    private MonthRangeDialog monthRangeDialog;
    private DateQuarterRangeDialog quarterRangeDialog;
    private DateWeekDialog weekDialog;
    private DateWeekRangeDialog weekRangeDialog;
    private DateRangeDialog dayRangeDialog;

    /**
     * These views are looked up by id in initViews, so any layout returned by an override of
     * getLayoutId is expected to provide the same ids.
     */
    protected TextView titleView;
    protected StatChartView chartView;
    protected LinearLayout totalLayout;
    protected LinearLayout dualTotalLayout;
    protected TextView dual1NameView;
    protected TextView dual1TotalView;
    protected TextView dual1RatioView;
    protected TextView dual2NameView;
    protected TextView dual2TotalView;
    protected TextView dual2RatioView;
    protected TextView totalView;
    protected TextView ratioView;
    /**
     * config drives the panel. When secondConfig is non-null, the panel compares two reports:
     * filter edits are copied into it, and the totals and chart switch to their dual form.
     */
    protected ReportConfig config;
    protected ReportConfig secondConfig;
    /**
     * loadData writes these results, possibly on a worker thread, and updateViews reads them on
     * the UI side. Both methods are synchronized on this view, so a read never interleaves with a
     * write.
     */
    protected ChartData statResult;
    protected ChartData secondResult;

    private OnConfigChangedListener configChangedListener;
    private OnDataChangedListener dataChangedListener;
    private OnDualDataChangedListener dualDataChangedListener;


    /**
     * When false, notifyFilterChanged still reloads the data but skips saving the config through
     * ConfigStore.
     */
    private boolean needUpdateConfig = true;
    /**
     * Number of filters shown inline in filterLayout. Filters beyond this count go to
     * filterMoreLayout behind an expand button. A change takes effect at the next refresh.
     */
    private int fixedFilterCount = 2;//固定显示的筛选条件项数量
    /**
     * When non-empty, updateTitle shows this text instead of the config's title.
     */
    private String customTitle;

    /**
     * Read once in the constructor from the current account book and used to turn a chosen year,
     * or year range, into start and end times. A later change to the account book does not reach a
     * panel that already exists.
     */
    private int monthStartDay;//月起始日
    private int yearStartMonth;//年起始月

    //需要排除的统计项列表
    private List<StatAttribute> excludedFilters;

    /**
     * filterLayout holds the first fixedFilterCount filter views plus the expand button.
     * filterMoreLayout holds the remaining filter views and wraps them onto new lines.
     */
    private LinearLayout contentLayout;
    private LinearLayout filterLayout;
    private AutoLinefeedLayout filterMoreLayout;
    private ImageView detailView;
    private ImageView settingView;

    /**
     * Called from updateViews after each load that produced a result, before the views are
     * rebuilt.
     */
    public interface OnDataChangedListener {
        void onDataChanged(ChartData statResult);
    }

    /**
     * Called alongside OnDataChangedListener. secondResult is null when no second config has been
     * set.
     */
    public interface OnDualDataChangedListener {
        void onDualDataChanged(ChartData statResult, ChartData secondResult);
    }

    /**
     * Called on every filter edit, after the second config has been synced and before the config
     * is saved and reloaded.
     */
    public interface OnConfigChangedListener {
        void onConfigChanged(ReportConfig config, ReportConfig secondConfig);
    }

    public StatPanelView(Context context) {
        this(context, null);
    }

    public StatPanelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The layout is inflated before initViews because initViews finds its children by id.
     * getLayoutId is called here, while the superclass constructor runs, so an override runs
     * before the subclass's own field initializers and cannot depend on them.
     */
    public StatPanelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(getLayoutId(), this, true);

        loadSettings();

        initViews();
    }

    /**
     * activity and config are assigned only after the chained constructors finish. Click listeners
     * built in initViews read these fields at click time, so they see the values assigned here.
     */
    public StatPanelView(BaseActivity activity, ReportConfig config) {
        this(activity);
        this.activity = activity;
        this.config = config;
    }

    /**
     * A StatAttribute in the filter list is swapped for the live filter value the config holds for
     * it. Any other object, such as a CategoryScope, is returned as it is. Views and dialogs
     * therefore act on the value inside the config.
     */
    private Object getSafeFilter(Object filter) {
        if (filter instanceof StatAttribute) {
            return config.getAttrValue(((StatAttribute) filter));
        }

        return filter;
    }

    /**
     * Lists the date scopes the ScopeSet offers as a single-choice list. A fixed range is applied
     * at once; a range that needs a concrete date opens the matching picker.
     */
    private void showDateRangeDialog(final ScopeSet scopeSet) {
        if (dateRangeDialog != null) {
            dateRangeDialog.dismiss();
        }
        dateRangeDialog = new MultiSelectDialog(activity);
        dateRangeDialog.setItems(scopeSet.getAvailableScopes());
        dateRangeDialog.setSingleChoice();
        dateRangeDialog.setTitle(getContext().getString(R.string.com_date_range));
        dateRangeDialog.setOnSelectedListener(new MultiSelectDialog.OnSelectedListener() {
            @Override
            public void onSelected(List<Displayable> items) {
                // A null or empty selection closes the dialog without changing anything.
                if (items == null || items.isEmpty()) {
                    return;
                }

                StatDateRange dateRange = (StatDateRange) items.get(0);
                DateFilter dateScope = dateRange.toStatScope();
                // A fixed range carries its own dates, so it can be selected directly and
                // reported.
                if (dateRange.isFixedRange()) {
                    scopeSet.selectItem(dateScope);
                    // CloudListSync.removeRemoteItem is called with this key only when THIS_YEAR
                    // is chosen on a CATEGORY target.
                    if (dateRange == StatDateRange.THIS_YEAR && config.getTarget().equals(TransactionStat.CATEGORY)) {
                        CloudListSync.removeRemoteItem("adjust_date_of_category_stat_panel");
                    }
                    notifyFilterChanged();
                } else {
                    // When the current selection has the same date type, its dates are copied in,
                    // so the picker opens on the period already shown rather than on the new
                    // scope's default.
                    DateFilter currentDate = scopeSet.getSelected();
                    if (currentDate != null && currentDate.type == dateScope.type) {
                        dateScope.copyFrom(currentDate);
                    }
                    showDatePicker(scopeSet, dateScope);
                }
            }
        });
        dateRangeDialog.show();
    }

    /**
     * Sends each date type to its picker. The picker then writes the start and end times into
     * dateFilter and selects it. Any type not listed here throws IllegalArgumentException.
     */
    private void showDatePicker(ScopeSet scopeSet, DateFilter dateFilter) {
        switch (dateFilter.type) {
            case BY_MONTH:
                showMonthDialog(scopeSet, dateFilter);
                break;
            case BY_QUARTER:
                showQuarterDialog(scopeSet, dateFilter);
                break;
            case BY_YEAR:
                showYearDialog(scopeSet, dateFilter);
                break;
            case BY_WEEK:
                showWeekDialog(scopeSet, dateFilter);
                break;
            case RANGE_MONTH:
                showMonthRangeDialog(scopeSet, dateFilter);
                break;
            case RANGE_QUARTER:
                showQuarterRangeDialog(scopeSet, dateFilter);
                break;
            case RANGE_YEAR:
                showYearRangeDialog(scopeSet, dateFilter);
                break;
            case RANGE_WEEK:
                showWeekRangeDialog(scopeSet, dateFilter);
                break;
            case RANGE_DAY:
                showDayRangeDialog(scopeSet, dateFilter);
                break;
            default:
                throw new IllegalArgumentException("unknown date type:" + dateFilter.type);
        }
    }

    /**
     * Opens a dialog over the filter's values grouped by parent. The dialog's result replaces the
     * whole selection.
     */
    private void showChoiceDialog(final HierarchicalFilter filter) {
        if (choiceDialog != null) {
            choiceDialog.dismiss();
        }
        choiceDialog = new MultiSelectDialog2(activity);
        choiceDialog.setData(filter.getValuesByParent());
        // Single-select filters call setSingleChoice. Multi-select filters allow confirming with
        // nothing selected, which clears the filter.
        if (!filter.isAllowMultiSelect()) {
            choiceDialog.setSingleChoice();
        } else {
            choiceDialog.setMinCount(0);
        }

        choiceDialog.setTitle(filter.getTitle());
        choiceDialog.setOnSelectListener(new MultiSelectDialog2.OnSelectListener() {
            @Override
            public void onSelected(List<Displayable> displayableList) {
                // The selection is cleared first, so afterwards it holds exactly what the dialog
                // returned. A null or empty list leaves nothing selected, and the chip then shows
                // in the hint colour.
                filter.clearSelection();
                if (displayableList != null && !displayableList.isEmpty()) {
                    for (int i = 0; i < displayableList.size(); i++) {
                        Displayable displayable = displayableList.get(i);
                        filter.selectItem((FilterItem) displayable);
                    }
                }

                notifyFilterChanged();
            }
        });
        choiceDialog.show();
    }

    /**
     * Works the same way as showChoiceDialog, but over the flat item list of a ListFilter.
     */
    private void showMultiChoiceDialog(final ListFilter filter) {
        if (multiChoiceDialog != null) {
            multiChoiceDialog.dismiss();
        }
        multiChoiceDialog = new MultiSelectDialog(activity);
        multiChoiceDialog.setItems(filter.getItems());
        // A multi-select filter sets a minimum count of 0, so confirming with nothing selected
        // clears the filter.
        if (!filter.isAllowMultiSelect()) {
            multiChoiceDialog.setSingleChoice();
        } else {
            multiChoiceDialog.setMinCount(0);
        }

        multiChoiceDialog.setTitle(filter.getTitle());
        multiChoiceDialog.setOnSelectedListener(new MultiSelectDialog.OnSelectedListener() {
            @Override
            public void onSelected(List<Displayable> items) {
                // The selection is rebuilt from the dialog's result, so items the user unticked
                // are dropped.
                filter.clearSelection();
                if (items != null && !items.isEmpty()) {
                    for (int i = 0; i < items.size(); i++) {
                        Displayable displayable = items.get(i);
                        filter.selectItem((FilterItem) displayable);
                    }
                }

                notifyFilterChanged();
            }
        });
        multiChoiceDialog.show();
    }

    /**
     * Edits the start and end of a ValueRange. The dialog is pre-filled with the current bounds.
     */
    private void showAmountRangeDialog(final ValueRange amountRange) {
        if (amountRangeDialog != null) {
            amountRangeDialog.dismiss();
        }
        amountRangeDialog = new EditRangeDialog(activity);
        amountRangeDialog.fillRange(amountRange.getStart(), amountRange.getEnd());
        // The title is chosen by config.isPercentMeasure: true gives the amount-range title, false
        // the quantity-range title.
        if (config.isPercentMeasure()) {
            amountRangeDialog.setTitle(R.string.app_amount_range);
        } else {
            amountRangeDialog.setTitle(R.string.app_quantity_range);
        }
        amountRangeDialog.setListener(new EditRangeDialog.RangeListener() {
            @Override
            public void onRangeConfirmed(int start, int end) {
                // The range receives the dialog's integers unchanged, and the chip text comes from
                // ValueRange.toString at the next rebuild.
                amountRange.setRange(start, end);
                notifyFilterChanged();
            }
        });
        amountRangeDialog.show();
    }

    /**
     * Edits the free-text value of a TitledText filter.
     */
    private void showInputDialog(final TitledText titledText) {
        if (inputDialog != null) {
            inputDialog.dismiss();
        }
        inputDialog = new EditDialog(activity);
        inputDialog.setTitle(titledText.getTitle());
        // Caps the entered text at 32 characters.
        inputDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        inputDialog.setText((CharSequence) titledText.getText());
        // Places the cursor after any existing text. This is skipped for empty text, where calling
        // length would not be needed.
        if (!TextUtils.isEmpty(titledText.getText())) {
            inputDialog.setSelection(titledText.getText().length());
        }
        inputDialog.setDoneButton(R.string.app_done, new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed first, then its text is read and stored, then the change
                // is reported.
                inputDialog.dismiss();
                titledText.setText(inputDialog.getInputText());
                notifyFilterChanged();
            }
        });
        inputDialog.show();
    }

    /**
     * Builds an underlined chip for a list, hierarchical, range or text filter. The chip is drawn
     * in the hint colour while the filter has no value.
     */
    private TextView createFilterView(final Object filter) {
        TextView filterView = new TextView(getContext());
        filterView.setTextColor(getResources().getColor(R.color.skin_content_foreground_secondary));
        filterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_note_size));
        filterView.setSingleLine();
        filterView.setEllipsize(TextUtils.TruncateAt.END);
        // Limits the chip to half the chart width, and long titles end in an ellipsis. For
        // example, with a chart width of 952px the chip is at most 476px wide.
        filterView.setMaxWidth(getChartWidth() / 2);

        int filterViewPadding = DensityUtils.dpToPx(getContext(), 8);
        int filterViewPaddingVertical = DensityUtils.dpToPx(getContext(), 2);
        filterView.setPadding(filterViewPadding, filterViewPaddingVertical, filterViewPadding, filterViewPaddingVertical);
        // The chip's text, colour and click target all use the resolved value, not the
        // StatAttribute wrapper.
        Object resolvedFilter = getSafeFilter(filter);
        String filterName = null;
        if (resolvedFilter instanceof ListFilter) {
            ListFilter listFilter = (ListFilter) resolvedFilter;
            filterName = listFilter.getTitle();
            // Nothing selected means the filter is inactive, so the chip switches from the
            // secondary colour to the hint colour.
            if (!listFilter.hasSelected()) {
                filterView.setTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
            }
        } else if (resolvedFilter instanceof HierarchicalFilter) {
            HierarchicalFilter listFilter = (HierarchicalFilter) resolvedFilter;
            filterName = listFilter.getTitle();
            if (!listFilter.hasSelected()) {
                filterView.setTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
            }
        } else if (resolvedFilter instanceof ValueRange) {
            ValueRange filterRange = (ValueRange) resolvedFilter;
            // A range chip shows the range itself as its text, not a title.
            filterName = filterRange.toString();
            if (filterRange.isEmpty()) {
                filterView.setTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
            }
        } else if (resolvedFilter instanceof TitledText) {
            TitledText titledText = (TitledText) resolvedFilter;
            filterName = titledText.getTitle();
            if (titledText.isTextEmpty()) {
                filterView.setTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
            }
        }

        // When the resolved filter has no name, or is of none of the four types, the chip keeps
        // empty text.
        if (!TextUtils.isEmpty(filterName)) {
            SpannableString content = new SpannableString(filterName);
            SpanUtils.setUnderline(content, 0, filterName.length());
            filterView.setText(content);
        }

        // The click listener keeps the filter object resolved now. A chip rebuilt after refresh
        // resolves it again.
        final Object finalFilter = resolvedFilter;
        filterView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (finalFilter instanceof ListFilter) {
                    //列表筛选项
                    ListFilter listFilter = (ListFilter) finalFilter;
                    showMultiChoiceDialog(listFilter);
                } else if (finalFilter instanceof HierarchicalFilter) {
                    HierarchicalFilter filter = (HierarchicalFilter) finalFilter;
                    showChoiceDialog(filter);
                } else if (finalFilter instanceof ValueRange) {
                    //范围筛选项
                    ValueRange amountRange = (ValueRange) finalFilter;
                    showAmountRangeDialog(amountRange);
                } else if (finalFilter instanceof ScopeSet) {
                    //时间筛选
                    ScopeSet dateScopeSet = (ScopeSet) finalFilter;
                    showDateRangeDialog(dateScopeSet);
                } else if (finalFilter instanceof TitledText) {
                    //文本内容筛选
                    TitledText titledText = (TitledText) finalFilter;
                    showInputDialog(titledText);
                }
            }
        });
        return filterView;
    }

    /**
     * Turns the picked year into start and end times using the account book's month start day and
     * year start month, so a year here follows the book's own year boundaries.
     */
    private void showYearDialog(final ScopeSet scopeSet, final DateFilter dateFilter) {
        if (yearDialog != null) {
            yearDialog.dismiss();
        }
        yearDialog = new YearDialog(activity);
        yearDialog.setDateMillis(dateFilter.getStartTime());
        yearDialog.setOnYearSelectListener(new YearDialog.OnYearSelectListener() {
            @Override
            public void onYearSelected(int year) {
                // Start and end come from the same year, so the selection covers exactly one book
                // year.
                long startTime = DateUtils.getYearStart(year, monthStartDay, yearStartMonth);
                long endTime = DateUtils.getYearEnd(year, monthStartDay, yearStartMonth);
                dateFilter.setStartTime(startTime);
                dateFilter.setEndTime(endTime);
                scopeSet.selectItem(dateFilter);
                notifyFilterChanged();
            }
        });
        yearDialog.show();
    }

    /**
     * Builds the date chip: a tappable label with previous and next arrows that step the selected
     * period.
     */
    private View createDateFilterView(final Object filter) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.custom_chart_filter_date, null);
        // The chip fills the row's height, so the arrows get a full-height tap area.
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final ImageView preView = (ImageView) view.findViewById(R.id.pre_iv);
        final ImageView nextView = (ImageView) view.findViewById(R.id.next_iv);
        final TextView dateView = (TextView) view.findViewById(R.id.date_tv);

        preView.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
        nextView.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
        dateView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Each listener resolves the filter again at click time, so it acts on the
                // config's current ScopeSet and not on a value captured at build time.
                ScopeSet dateScopeSet = (ScopeSet) getSafeFilter(filter);
                showDateRangeDialog(dateScopeSet);
            }
        });
        preView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ScopeSet dateScopeSet = (ScopeSet) getSafeFilter(filter);
                DateFilter dateFilter = dateScopeSet.getSelected();
                // previousPeriod returns a DateFilter. That result is selected in the set and
                // reported, which reloads the data and rebuilds this chip with the new label.
                dateFilter = dateFilter.previousPeriod();
                dateScopeSet.selectItem(dateFilter);
                notifyFilterChanged();
            }
        });
        nextView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ScopeSet dateScopeSet = (ScopeSet) getSafeFilter(filter);
                DateFilter dateFilter = dateScopeSet.getSelected();
                dateFilter = dateFilter.nextPeriod();
                dateScopeSet.selectItem(dateFilter);
                notifyFilterChanged();
            }
        });

        ScopeSet dateScopeSet = (ScopeSet) getSafeFilter(filter);
        DateFilter dateFilter = dateScopeSet.getSelected();
        int paddingH = DensityUtils.dpToPx(getContext(), 14);
        // A filter of type ALL gets 14dp of horizontal padding on its label. Every other type gets
        // none.
        if (dateFilter.type == DateFilter.DateType.ALL) {
            dateView.setPadding(paddingH, 0, paddingH, 0);
        } else {
            dateView.setPadding(0, 0, 0, 0);
        }
        String dateText = dateScopeSet.getLabel(getContext());
        if (!TextUtils.isEmpty(dateText)) {
            SpannableString ss = new SpannableString(dateText);
            SpanUtils.setUnderline(ss, 0, dateText.length());
            dateView.setText(ss);
        }

        // The previous arrow shows only when isRestricted is true, and the next arrow only when
        // isNotAllType is true.
        if (dateFilter.isRestricted()) {
            preView.setVisibility(View.VISIBLE);
        } else {
            preView.setVisibility(View.GONE);
        }
        if (dateFilter.isNotAllType()) {
            nextView.setVisibility(View.VISIBLE);
        } else {
            nextView.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * A picked month writes that month's start and end times into dateFilter, then selects it in
     * the set.
     */
    private void showMonthDialog(final ScopeSet scopeSet, final DateFilter dateFilter) {
        if (monthDialog != null) {
            monthDialog.dismiss();
        }
        monthDialog = new MonthPickerDialog(activity);
        monthDialog.setDate(dateFilter.getStartTime());
        monthDialog.setOnMonthSelectedListener(new MonthPickerDialog.OnMonthSelectedListener() {
            @Override
            public void onMonthSelected(CalendarDay date) {
                dateFilter.setStartTime(date.startTimeMillis());
                dateFilter.setEndTime(date.endTimeMillis());
                scopeSet.selectItem(dateFilter);
                notifyFilterChanged();
            }
        });
        monthDialog.show();
    }

    /**
     * Works like showMonthDialog, with the start and end times taken from the chosen quarter.
     */
    private void showQuarterDialog(final ScopeSet scopeSet, final DateFilter dateFilter) {
        if (quarterDialog != null) {
            quarterDialog.dismiss();
        }
        quarterDialog = new QuarterDialog(activity);
        quarterDialog.setDate(dateFilter.getStartTime());
        quarterDialog.setOnQuarterSelectedListener(new QuarterDialog.OnQuarterSelectedListener() {
            @Override
            public void onQuarterSelected(QuarterDate date) {
                dateFilter.setStartTime(date.startTimeMillis());
                dateFilter.setEndTime(date.endTimeMillis());
                scopeSet.selectItem(dateFilter);
                notifyFilterChanged();
            }
        });
        quarterDialog.show();
    }

    /**
     * Works like showMonthDialog, with the start and end times taken from the chosen week.
     */
    private void showWeekDialog(final ScopeSet scopeSet, final DateFilter dateFilter) {
        if (weekDialog != null) {
            weekDialog.dismiss();
        }
        weekDialog = new DateWeekDialog(activity);
        weekDialog.setDateMillis(dateFilter.getStartTime());
        weekDialog.setOnWeekSelectListener(new DateWeekDialog.OnWeekSelectListener() {
            @Override
            public void onWeekSelected(YearWeek yearWeek) {
                dateFilter.setStartTime(yearWeek.startMillis());
                dateFilter.setEndTime(yearWeek.endMillis());
                scopeSet.selectItem(dateFilter);
                notifyFilterChanged();
            }
        });
        weekDialog.show();
    }

    /**
     * The range runs from the start of the from-year to the end of the to-year, both based on the
     * book's start settings. Choosing 2 to 3, for example, covers two whole book years.
     */
    private void showYearRangeDialog(final ScopeSet scopeSet, final DateFilter dateFilter) {
        if (yearRangeDialog != null) {
            yearRangeDialog.dismiss();
        }
        yearRangeDialog = new YearRangeDialog(activity);
        yearRangeDialog.setRangeByTime(dateFilter.getStartTime(), dateFilter.getEndTime());
        yearRangeDialog.setOnRangeSelectedListener(new YearRangeDialog.YearRangeListener() {
            @Override
            public void onYearRangeSelected(int from, int to) {
                long startTime = DateUtils.getYearStart(from, monthStartDay, yearStartMonth);
                long endTime = DateUtils.getYearEnd(to, monthStartDay, yearStartMonth);
                dateFilter.setStartTime(startTime);
                dateFilter.setEndTime(endTime);
                scopeSet.selectItem(dateFilter);
                notifyFilterChanged();
            }
        });
        yearRangeDialog.show();
    }

    /**
     * The range runs from the first day of the start month to the last moment of the end month.
     */
    private void showMonthRangeDialog(final ScopeSet scopeSet, final DateFilter dateFilter) {
        if (monthRangeDialog != null) {
            monthRangeDialog.dismiss();
        }
        monthRangeDialog = new MonthRangeDialog(activity);
        monthRangeDialog.setRange(dateFilter.getStartTime(), dateFilter.getEndTime());
        monthRangeDialog.setOnRangeSelectedListener(new MonthRangeDialog.OnRangeSelectedListener() {
            @Override
            public void onRangeSelected(CalendarDay start, CalendarDay end) {
                dateFilter.setStartTime(start.startTimeMillis());
                dateFilter.setEndTime(end.endTimeMillis());
                scopeSet.selectItem(dateFilter);
                notifyFilterChanged();
            }
        });
        monthRangeDialog.show();
    }

    /**
     * The screen width minus 32dp on each side. For example, on a 1080px-wide screen where 1dp is
     * 2px, the margin is 64 × 2 = 128 and the width is 952.
     */
    private int getChartWidth() {
        int margin = DensityUtils.dpToPx(getContext(), 32) * 2;
        return getResources().getDisplayMetrics().widthPixels - margin;
    }

    /**
     * Builds the ordered list of things to show as chips: the config's filter attributes, minus
     * the excluded ones, plus an optional category scope.
     */
    private List<Object> getFilters() {
        List<Object> filters = null;
        List<StatAttribute> filterAttrs = config.getFilterAttrs();//全部筛选属性
        if (filterAttrs == null || filterAttrs.isEmpty()) {
            filters = new ArrayList<>();
        } else {
            // Sorts the list returned by getFilterAttrs in place, ascending by order.
            // Collections.sort is stable, so attributes with equal order keep their relative
            // order.
            Collections.sort(filterAttrs, new Comparator<StatAttribute>() {
                @Override
                public int compare(StatAttribute o1, StatAttribute o2) {
                    return Integer.compare(o1.order, o2.order);
                }
            });
            // Copies the list, so the removal and addition below do not change the list the config
            // returned.
            filters = new ArrayList<>(filterAttrs);
        }

        // removeAll drops every attribute that equals, by equals, any entry in excludedFilters.
        // Those entries are copies, so removal depends on equals matching a copy.
        if (excludedFilters != null && !excludedFilters.isEmpty()) {
            //移除需排除的筛选项
            filters.removeAll(excludedFilters);
        }

        // The CategoryScope is appended last. With the default fixedFilterCount of 2 and two or
        // more attributes before it, it lands in the expandable area.
        if (config.getTarget().equals(TransactionStat.CATEGORY) && activity.getSyncSettings().isCategoryFilterEnabled()) {
            filters.add(new CategoryScope(((TransactionStat) config)));
        }
        return filters;
    }

    /**
     * Returns the attributes whose filters notifyFilterChanged copies into the second config. It
     * returns null when the config has none.
     */
    private List<StatAttribute> getVariableAttrs() {
        List<StatAttribute> filterAttrs = config.getFilterAttrs();//全部筛选属性
        if (filterAttrs == null || filterAttrs.isEmpty()) {
            return null;
        }

        List<StatAttribute> variableAttrs = null;
        if (excludedFilters == null || excludedFilters.isEmpty()) {
            // With no exclusions, this returns the config's own list itself, not a copy.
            variableAttrs = filterAttrs;
        } else {
            variableAttrs = new ArrayList<>(filterAttrs);
            variableAttrs.removeAll(excludedFilters);
        }

        return variableAttrs;
    }

    /**
     * The range runs from the start of the first quarter to the end of the last quarter.
     */
    private void showQuarterRangeDialog(final ScopeSet scopeSet, final DateFilter dateFilter) {
        if (quarterRangeDialog != null) {
            quarterRangeDialog.dismiss();
        }
        quarterRangeDialog = new DateQuarterRangeDialog(activity);
        quarterRangeDialog.setRangeMillis(dateFilter.getStartTime(), dateFilter.getEndTime());
        quarterRangeDialog.setOnRangeListener(new DateQuarterRangeDialog.OnQuarterRangeListener() {
            @Override
            public void onRangeSelected(QuarterDate from, QuarterDate to) {
                dateFilter.setStartTime(from.startTimeMillis());
                dateFilter.setEndTime(to.endTimeMillis());
                scopeSet.selectItem(dateFilter);
                notifyFilterChanged();
            }
        });
        quarterRangeDialog.show();
    }

    /**
     * Reads the current account book's month start day and year start month. It runs in the
     * constructor, so the application must already have a current account book at that point.
     */
    private void loadSettings() {
        LoniceraApplication app = LoniceraApplication.getInstance();
        AccountBook currentAccountBook = app.getCurrentAccountBook();
        this.monthStartDay = currentAccountBook.getMonthStart();
        this.yearStartMonth = currentAccountBook.getYearStart();
    }

    /**
     * The range runs from the start of the first week to the end of the last week.
     */
    private void showWeekRangeDialog(final ScopeSet scopeSet, final DateFilter dateFilter) {
        if (weekRangeDialog != null) {
            weekRangeDialog.dismiss();
        }
        weekRangeDialog = new DateWeekRangeDialog(activity);
        weekRangeDialog.setDateMillis(dateFilter.getStartTime(), dateFilter.getEndTime());
        weekRangeDialog.setOnRangeSelectedListener(new DateWeekRangeDialog.OnRangeSelectListener() {
            @Override
            public void onRangeSelected(YearWeek from, YearWeek to) {
                dateFilter.setStartTime(from.startMillis());
                dateFilter.setEndTime(to.endMillis());
                scopeSet.selectItem(dateFilter);
                notifyFilterChanged();
            }
        });
        weekRangeDialog.show();
    }

    /**
     * Looks up the child views, tints the two action icons, and wires their default navigation.
     * The lookups need the layout that the constructor has already inflated.
     */
    private void initViews() {
        totalLayout = (LinearLayout) findViewById(R.id.total_ll);
        titleView = (TextView) findViewById(R.id.title_tv);
        totalView = (TextView) findViewById(R.id.total_tv);
        ratioView = (TextView) findViewById(R.id.ratio_tv);

        dualTotalLayout = (LinearLayout) findViewById(R.id.dual_total_ll);
        dual1NameView = (TextView) findViewById(R.id.d1_name_tv);
        dual1TotalView = (TextView) findViewById(R.id.d1_total_tv);
        dual1RatioView = (TextView) findViewById(R.id.d1_ratio_tv);
        dual2NameView = (TextView) findViewById(R.id.d2_name_tv);
        dual2TotalView = (TextView) findViewById(R.id.d2_total_tv);
        dual2RatioView = (TextView) findViewById(R.id.d2_ratio_tv);

        contentLayout = (LinearLayout) findViewById(R.id.content_ll);
        filterLayout = (LinearLayout) findViewById(R.id.filter_ll);
        filterMoreLayout = (AutoLinefeedLayout) findViewById(R.id.filter_more_ll);
        detailView = (ImageView) findViewById(R.id.detail_iv);
        settingView = (ImageView) findViewById(R.id.setting_iv);
        detailView.setColorFilter(getContext().getResources().getColor(R.color.skin_content_foreground_secondary));
        settingView.setColorFilter(getContext().getResources().getColor(R.color.skin_content_foreground_secondary));
        // Opens the default detail screen for the current config. setDetailOnClickListener can
        // replace this listener.
        detailView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openStatDetailDefault(activity, config);
            }
        });
        settingView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openEditStat(activity, config);
            }
        });

        chartView = (StatChartView) findViewById(R.id.chart_view);
        // By default the chart is half as tall as it is wide.
        setChartHeightRatio(0.5);
    }

    /**
     * The range runs from the start of the first day to the end of the last day.
     */
    private void showDayRangeDialog(final ScopeSet scopeSet, final DateFilter dateFilter) {
        if (dayRangeDialog != null) {
            dayRangeDialog.dismiss();
        }
        dayRangeDialog = new DateRangeDialog(activity);
        dayRangeDialog.setRangeMillis(dateFilter.getStartTime(), dateFilter.getEndTime());
        dayRangeDialog.setOnRangeSelectedListener(new DateRangeDialog.OnRangeSelectedListener() {
            @Override
            public void onRangeSelected(SimpleDate from, SimpleDate to) {
                dateFilter.setStartTime(from.getStartMillis());
                dateFilter.setEndTime(to.getEndMillis());
                scopeSet.selectItem(dateFilter);
                notifyFilterChanged();
            }
        });
        dayRangeDialog.show();
    }

    /**
     * Rebuilds the inline chips from scratch. When there are no filters, it hides the row.
     */
    private void refreshFilters() {
        List<Object> filters = getFilters();
        if (filters.isEmpty()) {
            filterLayout.setVisibility(GONE);
            return;
        }

        filterLayout.setVisibility(VISIBLE);
        filterLayout.removeAllViews();

        // For example, with fixedFilterCount 2 and five filters, two chips and the expand button
        // are shown here, and refreshMoreFilters shows the other three. With one filter, one chip
        // is shown and no button.
        final boolean showExpandButton = filters.size() > fixedFilterCount;
        final int filterShow = Math.min(fixedFilterCount, filters.size());
        final LinearLayout.LayoutParams filterLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        filterLp.leftMargin = DensityUtils.dpToPx(getContext(), 0);

        int paddingLarge = DensityUtils.dpToPx(getContext(), 16);
        int paddingMiddle = DensityUtils.dpToPx(getContext(), 8);
        int paddingSmall = DensityUtils.dpToPx(getContext(), 2);
        final LinearLayout titleLayout = (LinearLayout) findViewById(R.id.title_ll);
        // The title row's padding is reset on every rebuild, so a narrower padding from an earlier
        // rebuild is not kept.
        titleLayout.setPadding(paddingLarge, paddingLarge, paddingMiddle, paddingMiddle);
        for (int i = 0; i < filterShow; i++) {
            Object filter = filters.get(i);
            View filterView;
            filter = getSafeFilter(filter);
            if (filter instanceof ScopeSet) {
                filterView = createDateFilterView(filters.get(i));
                // When the last inline chip is a date chip and no expand button follows it, the
                // title row's right padding drops from 8dp to 2dp, so the next arrow sits closer
                // to the edge.
                if (i == filterShow - 1 && !showExpandButton) {
                    titleLayout.setPadding(paddingLarge, paddingLarge, paddingSmall, paddingMiddle);
                }
            } else {
                filterView = createFilterView(filters.get(i));
            }
            filterLayout.addView(filterView);
        }

        if (showExpandButton) {
            filterLayout.addView(createExpandButton());
        }
    }

    /**
     * Fills the wrap-around area with every filter after the first fixedFilterCount. When there
     * are none, it hides the area.
     */
    private void refreshMoreFilters() {
        List<Object> filters = getFilters();
        if (filters.size() <= fixedFilterCount) {
            filterMoreLayout.setVisibility(GONE);
            return;
        }

        // Visibility follows config.isExpandable, so the expanded or collapsed state survives each
        // rebuild.
        if (this.config.isExpandable()) {
            filterMoreLayout.setVisibility(View.VISIBLE);
        } else {
            filterMoreLayout.setVisibility(View.GONE);
        }

        filterMoreLayout.removeAllViews();

        // Starts at fixedFilterCount, so no filter appears in both areas.
        for (int i = fixedFilterCount; i < filters.size(); i++) {
            View filterView;
            Object filter = filters.get(i);
            filter = getSafeFilter(filter);

            if (filter instanceof ScopeSet) {
                filterView = createDateFilterView(filters.get(i));
            } else {
                filterView = createFilterView(filters.get(i));
            }
            filterMoreLayout.addView(filterView);
        }


    }

    /**
     * Creates the toggle for the expandable filter area. Its icon follows config.isExpandable,
     * pointing up when the area is open.
     */
    private ImageView createExpandButton() {
        final ImageView expandButton = new ImageView(getContext());
        expandButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        expandButton.setBackgroundResource(R.drawable.skin_content_background_transparent_selector);
        expandButton.setImageResource(config.isExpandable() ? R.drawable.icon_expand_light_up : R.drawable.icon_expand_light);
        int buttonPadding = DensityUtils.dpToPx(getContext(), 8);
        expandButton.setPadding(buttonPadding, 0, buttonPadding, 0);
        expandButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Flips the area's visibility and the icon, and stores the new state in
                // config.setExpandable.
                if (StatPanelView.this.filterMoreLayout.getVisibility() == View.VISIBLE) {
                    StatPanelView.this.filterMoreLayout.setVisibility(View.GONE);
                    expandButton.setImageResource(R.drawable.icon_expand_light);
                    StatPanelView.this.config.setExpandable(false);
                } else {
                    StatPanelView.this.filterMoreLayout.setVisibility(View.VISIBLE);
                    expandButton.setImageResource(R.drawable.icon_expand_light_up);
                    StatPanelView.this.config.setExpandable(true);
                }
                // Reporting the change saves the new expandable state with the config, when saving
                // is enabled, and rebuilds the panel.
                notifyFilterChanged();
            }
        });

        return expandButton;
    }

    /**
     * Computes chart data for both configs. It runs on a worker thread when shouldLoadAsync is
     * true.
     */
    private synchronized void loadData() {
        try {
            statResult = config.newListData();

            if (secondConfig != null) {
                secondResult = secondConfig.newListData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pushes the latest results to the listeners and the views. It runs after loadData.
     */
    private synchronized void updateViews() {
        // When a config and an activity are set but there is no result, the activity handles the
        // failed load and no views are touched.
        if (config != null && statResult == null && activity != null) {
            activity.handleLoadFailure(true);
            return;
        }

        // Any other missing piece leaves the panel as it is.
        if (statResult == null || config == null || activity == null) {
            return;
        }

        // Listeners hear about the new data before the panel's own views are rebuilt.
        if (dataChangedListener != null) {
            dataChangedListener.onDataChanged(statResult);
        }
        if (dualDataChangedListener != null) {
            dualDataChangedListener.onDualDataChanged(statResult, secondResult);
        }

        // The title comes first, then the totals, the inline chips, the expandable chips and
        // finally the chart.
        updateTitle();
        updateTotalViews();
        refreshFilters();
        refreshMoreFilters();
        updateChart();
    }

    /**
     * 筛选条件改变时进行通知
     */
    private void notifyFilterChanged() {
        // The second config is synced before the listener runs and before the save, so both of
        // them see configs whose filters match. refresh comes last, so the reload uses the edited
        // filters.
        syncVariableConfig();
        if (configChangedListener != null) {
            configChangedListener.onConfigChanged(config, secondConfig);
        }
        // Saving goes through the activity's backup database, so a non-null activity is needed
        // here as well.
        if (needUpdateConfig) {
            ConfigStore.saveStatConfigIfEnabled(activity.getBackupDatabase(), config, true);
        }

        // Reloads the data and rebuilds every view, including the chip that triggered the change.
        refresh();
    }

    /**
     * Makes the second config use the same filter values as the first for every non-excluded
     * attribute. Excluded attributes keep their own values in each config.
     */
    private void syncVariableConfig() {
        if (secondConfig == null) {
            return;
        }

        List<StatAttribute> variableAttrs = getVariableAttrs();
        if (variableAttrs == null || variableAttrs.isEmpty()) {
            return;
        }

        for (int i = 0; i < variableAttrs.size(); i++) {
            StatAttribute attr = variableAttrs.get(i);
            // findFilterAttr looks up the second config's counterpart of each attribute.
            // Attributes with no counterpart are skipped.
            StatAttribute correspondingAttr = secondConfig.findFilterAttr(attr);
            // The assignment copies the reference, so afterwards both attributes point to one
            // filter object, and later edits to it reach both configs.
            if (correspondingAttr != null) {
                //同步筛选项内容
                correspondingAttr.filter = attr.filter;
            }
        }
    }

    /**
     * With no second config, this fills the single total line. When both results exist, it fills
     * the two-column layout instead. If secondConfig is set but secondResult is null, neither
     * layout is changed.
     */
    protected void updateTotalViews() {
        if (secondConfig == null && statResult != null) {
            //单个统计目标
            totalLayout.setVisibility(VISIBLE);
            dualTotalLayout.setVisibility(GONE);

            // The single total is formatted by the result's own value formatter and coloured by
            // its indexer.
            totalView.setText(statResult.getValueFormatter().formatValue(statResult.getTotal()));
            totalView.setTextColor(statResult.getIndexer().getColorOf(statResult.getTotal()));
            ratioView.setTextColor(statResult.getIndexer().getColorOfChange(statResult.getTotal(), statResult.getChangeRatio()));
            // The change ratio is shown only when the result has one. Its colour is set first
            // either way.
            if (statResult.hasRatio()) {
                ratioView.setVisibility(VISIBLE);
                ratioView.setText(MoneyFormatter.formatChangeRatio(getContext(), statResult.getChangeRatio(), getResources().getDimensionPixelSize(R.dimen.font_hint_size)));
            } else {
                ratioView.setVisibility(GONE);
            }
        } else if (statResult != null && secondResult != null) {
            //双个统计目标
            totalLayout.setVisibility(GONE);
            dualTotalLayout.setVisibility(VISIBLE);

            // In dual mode, each column shows its config's title and the total formatted by
            // formatNumber with 0 as its second argument, instead of the result's value formatter.
            // Each total uses the indexer's plain colour rather than a colour derived from the
            // value.
            dual1NameView.setText(config.getTitle());
            dual1TotalView.setText(MoneyFormatter.formatNumber(statResult.getTotal(), 0));
            dual1TotalView.setTextColor(statResult.getIndexer().getColor());
            dual1RatioView.setTextColor(statResult.getIndexer().getColorOfChange(statResult.getTotal(), statResult.getChangeRatio()));
            if (statResult.hasRatio()) {
                dual1RatioView.setVisibility(VISIBLE);
                dual1RatioView.setText(MoneyFormatter.formatChangeRatio(getContext(), statResult.getChangeRatio(), getResources().getDimensionPixelSize(R.dimen.font_hint_size)));
            } else {
                dual1RatioView.setVisibility(GONE);
            }

            dual2NameView.setText(secondConfig.getTitle());
            dual2TotalView.setText(MoneyFormatter.formatNumber(secondResult.getTotal(), 0));
            dual2TotalView.setTextColor(secondResult.getIndexer().getColor());
            dual2RatioView.setTextColor(secondResult.getIndexer().getColorOfChange(secondResult.getTotal(), secondResult.getChangeRatio()));
            if (secondResult.hasRatio()) {
                dual2RatioView.setVisibility(VISIBLE);
                dual2RatioView.setText(MoneyFormatter.formatChangeRatio(getContext(), secondResult.getChangeRatio(), getResources().getDimensionPixelSize(R.dimen.font_hint_size)));
            } else {
                dual2RatioView.setVisibility(GONE);
            }
        }

    }

    /**
     * 设置图表的高度，高度=可用宽度×比例
     *
     * @param ratio 比例
     */
    public void setChartHeightRatio(double ratio) {
        // For example, on a 1080px screen where 1dp is 2px, the available width is 952, so a ratio
        // of 0.5 gives a 476px-tall chart. The chart also gets 16dp side margins.
        int paddingH = DensityUtils.dpToPx(getContext(), 32) * 2;
        double w = getResources().getDisplayMetrics().widthPixels - paddingH;
        int h = (int) (w * ratio);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, h);
        lp.leftMargin = DensityUtils.dpToPx(getContext(), 16);
        lp.rightMargin = DensityUtils.dpToPx(getContext(), 16);
        chartView.setLayoutParams(lp);
    }

    /**
     * 设置内容区域的内边距
     */
    public void setContentPadding(int left, int top, int right, int bottom) {
        contentLayout.setPadding(left, top, right, bottom);
    }

    /**
     * 添加需排除的统计项
     */
    public void addExcludedFilter(StatAttribute filter) {
        // The list is created on first use.
        if (excludedFilters == null) {
            excludedFilters = new ArrayList<>();
        }

        // A copy is stored, so later changes to the caller's attribute do not affect which filters
        // are excluded.
        excludedFilters.add(filter.copy());
    }

    protected void updateTitle() {
        // customTitle wins over the config's title. When both are empty, the text already in
        // titleView is kept.
        if (!TextUtils.isEmpty(customTitle)) {
            titleView.setText(customTitle);
        } else if (!TextUtils.isEmpty(config.getTitle())) {
            titleView.setText(config.getTitle());
        }
        titleView.setTextColor(getResources().getColor(R.color.skin_content_foreground));
    }

    protected void updateChart() {
        // A non-null secondResult switches the chart to comparison mode.
        if (secondResult != null) {
            chartView.showComparison(statResult, secondResult);
        } else {
            chartView.showChart(statResult);
        }
    }

    public void refresh() {
        // Without a live activity there is nowhere to show results or dialogs, so nothing is
        // loaded.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // The background task runs loadData on a worker, and onResult calls updateViews. Both
        // methods are synchronized, so a second refresh that overlaps the first waits for it
        // rather than interleaving with it.
        if (shouldLoadAsync()) {
            TaskExecutor.execute(new AsyncCallback<Void>() {
                @Override
                public Void getResult() {
                    loadData();
                    return null;
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onResult(Void data) {
                    // The activity may finish while the load is running, so views are not updated
                    // in that case.
                    if (activity.isFinishing()) {
                        return;
                    }
                    updateViews();
                }
            }, 0L);
        } else {
            // When loading is not asynchronous, the data is loaded and shown on the calling
            // thread.
            loadData();
            updateViews();
        }
    }

    /**
     * 隐藏操作按钮
     */
    public void hideActions() {
        // The content area gets only 16dp of bottom padding in place of the hidden actions row.
        findViewById(R.id.stat_action_ll).setVisibility(GONE);
        contentLayout.setPadding(0, 0, 0, DensityUtils.dpToPx(getContext(), 16));
    }

    public void hideSettingButton() {
        findViewById(R.id.setting_iv).setVisibility(GONE);
    }

    /**
     * 隐藏标题栏（标题、筛选项和设置按钮）
     */
    public void hideHeader() {
        // refreshFilters still rebuilds the chips while the row is hidden.
        findViewById(R.id.title_ll).setVisibility(GONE);
    }

    /**
     * Subclasses can return false to load and update on the calling thread inside refresh.
     */
    protected boolean shouldLoadAsync() {
        return true;
    }

    /**
     * Called from the constructor to choose the layout to inflate.
     */
    protected int getLayoutId() {
        return R.layout.customstat_panel_view;
    }

    /**
     * Closes every dialog the panel has opened. The dialog fields keep their references.
     */
    public void dismissDialogs() {
        if (inputDialog != null) {
            inputDialog.dismiss();
        }
        if (multiChoiceDialog != null) {
            multiChoiceDialog.dismiss();
        }
        if (choiceDialog != null) {
            choiceDialog.dismiss();
        }
        if (amountRangeDialog != null) {
            amountRangeDialog.dismiss();
        }
        if (dateRangeDialog != null) {
            dateRangeDialog.dismiss();
        }
        if (yearDialog != null) {
            yearDialog.dismiss();
        }
        if (yearRangeDialog != null) {
            yearRangeDialog.dismiss();
        }
        if (monthDialog != null) {
            monthDialog.dismiss();
        }
        if (monthRangeDialog != null) {
            monthRangeDialog.dismiss();
        }
        if (weekDialog != null) {
            weekDialog.dismiss();
        }
        if (weekRangeDialog != null) {
            weekRangeDialog.dismiss();
        }
        if (dayRangeDialog != null) {
            dayRangeDialog.dismiss();
        }
        if (quarterRangeDialog != null) {
            quarterRangeDialog.dismiss();
        }
        if (quarterDialog != null) {
            quarterDialog.dismiss();
        }
    }

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Does not reload anything. Call refresh to show the new config.
     */
    public void setConfig(ReportConfig config) {
        this.config = config;
    }

    /**
     * Setting a second config switches the next refresh to comparison mode. A secondResult loaded
     * earlier stays in place until loadData runs with a non-null second config.
     */
    public void setSecondConfig(ReportConfig config) {
        this.secondConfig = config;
    }

    /**
     * Replaces the default listener that opens the detail screen.
     */
    public void setDetailOnClickListener(OnClickListener listener) {
        this.detailView.setOnClickListener(listener);
    }

    /**
     * Takes effect at the next refresh, when both filter areas are rebuilt.
     */
    public void setFixedFilterCount(int fixedFilterCount) {
        this.fixedFilterCount = fixedFilterCount;
    }

    /**
     * Shows the title now and keeps it, so updateTitle keeps showing it after each reload.
     */
    public void setFixedTitle(String title) {
        this.customTitle = title;
        titleView.setText(title);
    }

    /**
     * Passing false keeps filter edits in memory only and skips saving them through ConfigStore.
     */
    public void setNeedUpdateConfig(boolean needUpdateConfig) {
        this.needUpdateConfig = needUpdateConfig;
    }

    public void setOnConfigChangedListener(OnConfigChangedListener listener) {
        this.configChangedListener = listener;
    }

    public void setOnDataChangedListener(OnDataChangedListener listener) {
        this.dataChangedListener = listener;
    }

    public void setOnDualDataChangedListener(OnDualDataChangedListener listener) {
        this.dualDataChangedListener = listener;
    }

    /**
     * Sets the text only. The next updateTitle replaces it with customTitle or the config's title,
     * unless both are empty.
     */
    public void setTempTitle(String title) {
        titleView.setText(title);
    }

}
