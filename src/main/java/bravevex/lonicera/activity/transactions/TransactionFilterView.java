/*
 * Builds a wrapping row of filter chips from a FilterConfig and edits them through dialogs.
 * rebuild gets an ordered list from getFilters and maps each entry through resolveItem to the
 * config's current item. It draws a period stepper chip for a ToggleItem and a labelled chip for
 * anything else, then appends a show-all/less chip and, while the TransactionView reports it is
 * not added, an add chip. Each dialog changes the item in place and calls dispatchChange, which
 * notifies OnConfigChangedListener and rebuilds. activity and config must be set before rebuild,
 * because getFilters dereferences config and the chips inflate from activity.
 */
package bravevex.lonicera.activity.transactions;


import bravevex.lonicera.R;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.widget.AutoLinefeedLayout;
import bravevex.lonicera.widget.DateRangeDialogController;
import bravevex.lonicera.widget.RangeDialog;
import bravevex.lonicera.widget.SelectDialog;
import bravevex.lonicera.widget.SingleChoiceDialog;

import unnamed.AccountFilter;
import unnamed.AmountFilter;
import unnamed.AppSettings;
import unnamed.CategoryFilter;
import unnamed.ChoiceOption;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.datefilter.range.DateFilter;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.DrawableFactory;
import unnamed.FilterConfig;
import unnamed.FilterItem;
import unnamed.MultiChoiceItem;
import unnamed.NoteFilter;
import unnamed.PeriodFilter;
import unnamed.RangeItem;
import unnamed.SingleChoiceItem;
import unnamed.TagFilter;
import bravevex.lonicera.widget.EditDialog;
import unnamed.TextItem;
import unnamed.TimeFilter;
import unnamed.ToggleItem;
import unnamed.TransactionView;

/**
 * 流水筛选视图
 *
 */
public class TransactionFilterView extends AutoLinefeedLayout {

    public BaseActivity activity;

    /**
     * Items reached through it are edited in place by the dialogs; the add chip replaces it with
     * transactionView.getConfig().
     */
    public FilterConfig config;

    public OnConfigChangedListener listener;

    public TransactionView transactionView;

    /**
     * Each dialog field keeps the last dialog of its kind so that opening a new one first
     * dismisses the old one.
     */
    public DateRangeDialogController filterEditDialog;
    public EditDialog textDialog;
    /**
     * While false, getFilters drops every inactive item; the show-all chip flips it.
     */
    public boolean showingAll = false;

    public SelectDialog multiChoiceDialog;
    public SingleChoiceDialog singleChoiceDialog;
    public RangeDialog rangeDialog;

    public TransactionFilterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TransactionFilterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setDividerHorizontal(DensityUtils.dpToPx(context, 8f));
        setDividerVertical(DensityUtils.dpToPx(context, 8f));
    }

    /**
     * Returns chips in four groups: active FilterItems sorted by order, then active multi-choice
     * filters, then inactive FilterItems, then inactive multi-choice filters. For example, with
     * showingAll true, items A(order 2, active), B(order 1, inactive) and C(order 0, active), and
     * only the account filter active among account, category and note, the result is C, A,
     * account, B, category, note. With showingAll false the result is C, A, account.
     */
    private List<Object> getFilters() {
        AppSettings appSettings = LoniceraApplication.getInstance().getSettings();
        List<Object> filterList = new ArrayList<>();
        // Copied so the removals and sorting below leave the config's own list untouched.
        List<FilterItem> filterItems = new ArrayList<>(config.getFilterItems());
        List<MultiChoiceItem> multiChoiceItems = new ArrayList<>();
        multiChoiceItems.add(new AccountFilter(config));
        multiChoiceItems.add(new CategoryFilter(config));
        // Time, period and tag filters are candidates only when the config already holds a value
        // or the setting enables them; account, category and note filters always are.
        if (config.time != null || appSettings.isTimeFilterEnabled()) {
            //添加日期筛选器
            multiChoiceItems.add(new TimeFilter(config));
        }
        if (config.period != null || appSettings.isPeriodFilterEnabled()) {
            multiChoiceItems.add(new PeriodFilter(config));
        }
        if (config.tags != null || appSettings.isTagFilterEnabled()) {
            //添加标签筛选器
            multiChoiceItems.add(new TagFilter(config));
        }
        //添加备注筛选器
        multiChoiceItems.add(new NoteFilter(config));

        // 第一个未启用筛选项的位置，没有则为 -1
        int selectedFilterIndex = -1;
        if (!showingAll) {
            // Removing inside an indexed loop shifts the next element into slot i, so i-- makes
            // the loop check that element instead of skipping it.
            for (int i = 0; i < filterItems.size(); i++) {
                FilterItem item = filterItems.get(i);
                if (!item.isActive()) {
                    filterItems.remove(i);
                    i--;
                }
            }
            for (int i = 0; i < multiChoiceItems.size(); i++) {
                MultiChoiceItem item = multiChoiceItems.get(i);
                if (!item.isActive()) {
                    multiChoiceItems.remove(i);
                    i--;
                }
            }
        }
        // 已启用的排在前面，其余按顺序排列
        Collections.sort(filterItems, new Comparator<FilterItem>() {
            @Override
            public int compare(FilterItem lhs, FilterItem rhs) {
                boolean leftSelected = lhs.isActive();
                boolean rightSelected = rhs.isActive();
                if (leftSelected == rightSelected) {
                    return Integer.compare(lhs.order, rhs.order);
                }

                if (leftSelected) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });

        // After the sort all active items precede inactive ones, so the first inactive index
        // splits the list; it stays -1 when every item is active or the list is empty.
        for (int i = 0; i < filterItems.size(); i++) {
            FilterItem item = filterItems.get(i);
            if (!item.isActive()) {
                selectedFilterIndex = i;
                break;
            }
        }
        if (selectedFilterIndex >= 0) {
            filterList.addAll(filterItems.subList(0, selectedFilterIndex));
        } else {
            filterList.addAll(filterItems);
        }

        // Moves active multi-choice filters into the result so that only inactive ones remain for
        // the final step.
        for (int i = 0; i < multiChoiceItems.size(); i++) {
            MultiChoiceItem item = multiChoiceItems.get(i);
            if (item.isActive()) {
                multiChoiceItems.remove(i);
                filterList.add(item);
                i--;
            }
        }

        // Appends the inactive FilterItems after the active multi-choice filters.
        if (selectedFilterIndex != -1 && selectedFilterIndex < filterItems.size()) {
            filterList.addAll(filterItems.subList(selectedFilterIndex, filterItems.size()));
        }

        if (!multiChoiceItems.isEmpty()) {
            filterList.addAll(multiChoiceItems);
        }
        return filterList;
    }

    private Drawable getItemBackground() {
        return DrawableFactory.createRoundedDrawable(getContext(), getResources().getColor(R.color.itemBackground));
    }

    /**
     * Swaps a FilterItem for the matching instance held by the config, so a chip always shows and
     * edits the config's current item; any other object passes through unchanged.
     */
    private Object resolveItem(Object rawFilter) {
        if (rawFilter instanceof FilterItem) {
            FilterItem item = (FilterItem) rawFilter;
            return config.findItem(item);
        } else {
            return rawFilter;
        }
    }

    /**
     * The listener sees the changed config before the chips are rebuilt from it.
     */
    private void dispatchChange() {
        if (listener != null) {
            listener.onConfigChanged(config);
        }
        rebuild();
    }

    /**
     * The list is computed before removeAllViews, so an exception in getFilters leaves the old
     * chips in place.
     */
    public void rebuild() {
        List<Object> filters = getFilters();
        removeAllViews();

        for (int i = 0; i < filters.size(); i++) {
            Object rawFilter = filters.get(i);
            Object resolvedFilter = resolveItem(rawFilter);

            View filterView;
            // The type test uses the resolved item, but the toggle chip receives the raw one and
            // resolves it again on every click, so a click edits whatever the config holds at that
            // time.
            if (resolvedFilter instanceof ToggleItem) {
                filterView = createToggleView(rawFilter);
            } else {
                filterView = createFilterView(resolvedFilter);
            }
            addView(filterView);
        }

        View showAllView = createShowAllView();
        addView(showAllView);

        // isAdded(true) is asked on each rebuild, so the add chip appears or disappears with the
        // TransactionView's state.
        if (transactionView != null && !transactionView.isAdded(true)) {
            View addView = createAddView();
            addView(addView);
        }
    }

    /**
     * Period stepper chip: tapping the name opens a date range picker, and the arrows step the
     * period forward or back. An arrow is tinted with the hint color when the period has no next
     * or previous step.
     */
    private View createToggleView(final Object rawFilter) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.periodfilteritem, null);
        view.setBackground(getItemBackground());
        ImageView increaseImageView = (ImageView) view.findViewById(R.id.increase);
        ImageView decreaseImageView = (ImageView) view.findViewById(R.id.decrease);
        TextView nameTextView = (TextView) view.findViewById(R.id.name);
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.itemTextSize));

        nameTextView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Object resolvedFilter = resolveItem(rawFilter);
                ToggleItem item = (ToggleItem) resolvedFilter;
                // A new picker is created on each tap and kept in filterEditDialog; choosing a
                // range writes it into the item and dispatches the change.
                filterEditDialog = new DateRangeDialogController(activity, item.getPeriod());

                filterEditDialog.setOnChangeListener(new DateRangeDialogController.OnDateRangeChangedListener() {
                    @Override
                    public void onDateRangeChanged(DateRangeDialogController picker, DateFilter period) {
                        item.setPeriod(period);
                        dispatchChange();
                    }
                });
                filterEditDialog.showTypePicker(item);
            }
        });
        increaseImageView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Object resolvedFilter = resolveItem(rawFilter);
                ToggleItem item = (ToggleItem) resolvedFilter;
                item.setPeriod(item.getPeriod().next());
                dispatchChange();
            }
        });
        decreaseImageView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Object resolvedFilter = resolveItem(rawFilter);
                ToggleItem item = (ToggleItem) resolvedFilter;
                item.setPeriod(item.getPeriod().previous());
                dispatchChange();
            }
        });

        Object resolvedFilter = resolveItem(rawFilter);
        ToggleItem item = (ToggleItem) resolvedFilter;
        if (!item.getPeriod().hasNext()) {
            increaseImageView.setColorFilter(getResources().getColor(R.color.textHint));
        }
        if (!item.getPeriod().hasPrevious()) {
            decreaseImageView.setColorFilter(getResources().getColor(R.color.textHint));
        }

        String filterName = item.getLabel(getContext());
        if (!TextUtils.isEmpty(filterName)) {
            nameTextView.setText(filterName);
        }

        return view;
    }

    /**
     * Receives the already resolved item. MultiChoiceItem and SingleChoiceItem count as empty when
     * inactive, RangeItem and TextItem when isEmpty. Empty chips use the hint color, and the
     * others use the primary text color.
     */
    private View createFilterView(final Object rawFilter) {
        View view = LayoutInflater.from(activity)
                .inflate(R.layout.filteritem, null);
        view.setBackground(getItemBackground());
        TextView filterTextView = (TextView) view.findViewById(R.id.text);
        filterTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.itemTextSize));
        // Caps the label at a third of the screen width, e.g. 360 px on a 1080 px wide display.
        filterTextView.setMaxWidth(getResources().getDisplayMetrics().widthPixels / 3);

        String filterName = null;
        boolean isFilterEmpty = false;
        if (rawFilter instanceof MultiChoiceItem) {
            MultiChoiceItem item = (MultiChoiceItem) rawFilter;
            filterName = item.getLabel();
            isFilterEmpty = !item.isActive();
        } else if (rawFilter instanceof SingleChoiceItem) {
            SingleChoiceItem item = (SingleChoiceItem) rawFilter;
            filterName = item.getLabel();
            isFilterEmpty = !item.isActive();
        } else if (rawFilter instanceof RangeItem) {
            RangeItem item = (RangeItem) rawFilter;
            // An empty range shows the anyRange string instead of its own text.
            if (item.isEmpty()) {
                filterName = getContext().getString(R.string.anyRange);
            } else {
                filterName = item.toString();
            }
            isFilterEmpty = item.isEmpty();
        } else if (rawFilter instanceof TextItem) {
            TextItem item = (TextItem) rawFilter;
            filterName = item.getLabel();
            isFilterEmpty = item.isEmpty();
        }
        // An object of none of the four kinds gets a null label, primary color and a click that
        // opens nothing.
        filterTextView.setText(filterName);

        int textColor;
        if (isFilterEmpty) {
            textColor = getContext().getResources().getColor(R.color.textHint);
        } else {
            textColor = getContext().getResources().getColor(R.color.textPrimary);
        }
        filterTextView.setTextColor(textColor);
        // setCompoundDrawableTintList needs API 23, so below that the drawable keeps its own
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            filterTextView.setCompoundDrawableTintList(ColorStateList.valueOf(textColor));
        }

        filterTextView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (rawFilter instanceof MultiChoiceItem) {
                    MultiChoiceItem item = (MultiChoiceItem) rawFilter;
                    showMultiChoiceDialog(item);
                } else if (rawFilter instanceof SingleChoiceItem) {
                    SingleChoiceItem item = (SingleChoiceItem) rawFilter;
                    showSingleChoiceDialog(item);
                } else if (rawFilter instanceof RangeItem) {
                    RangeItem item = (RangeItem) rawFilter;
                    showRangeDialog(item);
                } else if (rawFilter instanceof TextItem) {
                    TextItem item = (TextItem) rawFilter;
                    showTextDialog(item);
                }
            }
        });

        return view;
    }

    /**
     * Flipping showingAll only rebuilds; the config is unchanged, so the listener is not notified.
     */
    public final View createShowAllView() {
        View view = LayoutInflater.from(activity).inflate(R.layout.filteritem, null);
        view.setBackground(getItemBackground());
        TextView showAllTextView = (TextView) view.findViewById(R.id.text);
        showAllTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.itemTextSize));
        if (!showingAll) {
            showAllTextView.setText(R.string.showAll);
        } else {
            showAllTextView.setText(R.string.showLess);
        }

        showAllTextView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showingAll = !showingAll;
                rebuild();
            }
        });

        return view;
    }

    /**
     * The add chip calls add on the TransactionView, takes its config as the new config, and
     * reports through onTransactionViewChanged rather than onConfigChanged. It then rebuilds from
     * the new config.
     */
    public final View createAddView() {
        View view = LayoutInflater.from(activity).inflate(R.layout.addfilteritem, null);
        view.setBackground(getItemBackground());
        TextView addTextView = (TextView) view.findViewById(R.id.text);
        addTextView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (transactionView != null) {
                    transactionView.add();
                    config = transactionView.getConfig();
                    if (listener != null) {
                        listener.onTransactionViewChanged(transactionView);
                    }
                    rebuild();
                }
            }
        });
        return view;
    }

    /**
     * The selection is rebuilt from scratch: the filter is cleared and each returned option is
     * selected. An empty or null result additionally resets AmountFilter and AccountFilter, while
     * other filters stay cleared.
     */
    private void showMultiChoiceDialog(final MultiChoiceItem multiFilter) {
        if (multiChoiceDialog != null) {
            multiChoiceDialog.dismiss();
        }

        multiChoiceDialog = new SelectDialog(activity);
        multiChoiceDialog.setChoices(multiFilter.getChoices());

        if (!multiFilter.isAllSelected()) {
            multiChoiceDialog.updateChecked();
        } else {
            multiChoiceDialog.setChecked(0);
        }
        multiChoiceDialog.setTitle(multiFilter.getTitle());
        multiChoiceDialog.setOnSelectListener(new SelectDialog.OnSelectListener() {
            @Override
            public void onSelected(List result) {
                multiFilter.clear();

                if (result == null || result.isEmpty()) {
                    if (multiFilter instanceof AmountFilter || multiFilter instanceof AccountFilter) {
                        multiFilter.reset();
                    }
                } else {
                    for (int i = 0; i < result.size(); i++) {
                        multiFilter.select((ChoiceOption) result.get(i));
                    }
                }

                dispatchChange();
            }
        });

        multiChoiceDialog.show();
    }

    /**
     * Works like the multi-choice dialog, except an empty result leaves the filter cleared for
     * every type.
     */
    private void showSingleChoiceDialog(final SingleChoiceItem singleFilter) {
        if (singleChoiceDialog != null) {
            singleChoiceDialog.dismiss();
        }

        singleChoiceDialog = new SingleChoiceDialog(activity);
        singleChoiceDialog.setChoices(singleFilter.getChoices());

        if (!singleFilter.isAllSelected()) {
            singleChoiceDialog.updateChecked();
        } else {
            singleChoiceDialog.setChecked(0);
        }
        singleChoiceDialog.setTitle(singleFilter.getTitle());
        singleChoiceDialog.setOnSelectListener(new SingleChoiceDialog.OnSingleSelectListener() {
            @Override
            public void onSingleSelected(List result) {
                singleFilter.clear();

                if (result != null && !result.isEmpty()) {
                    for (int i = 0; i < result.size(); i++) {
                        singleFilter.select((ChoiceOption) result.get(i));
                    }
                }

                dispatchChange();
            }
        });

        singleChoiceDialog.show();
    }

    private void showRangeDialog(final RangeItem rangeFilter) {
        if (rangeDialog != null) {
            rangeDialog.dismiss();
        }

        rangeDialog = new RangeDialog(activity);
        rangeDialog.setRange(rangeFilter.getMin(), rangeFilter.getMax());

        // The title depends on the config, not on the item being edited.
        if (config.isAmountRange()) {
            rangeDialog.setTitle(R.string.amountRangeTitle);
        } else {
            rangeDialog.setTitle(R.string.rangeTitle);
        }

        rangeDialog.setOnRangeSelectListener(new RangeDialog.OnRangeSelectListener() {
            @Override
            public void onRangeSelected(Integer min, Integer max) {
                rangeFilter.setRange(min, max);
                dispatchChange();
            }
        });

        rangeDialog.show();
    }

    /**
     * The input is limited to 32 characters and the cursor is placed after any existing text. Done
     * dismisses the dialog, stores the input and dispatches the change.
     */
    private void showTextDialog(final TextItem textFilter) {
        if (textDialog != null) {
            textDialog.dismiss();
        }

        textDialog = new EditDialog(activity);
        textDialog.setTitle(textFilter.getTitle());
        textDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        textDialog.setText(textFilter.getText());
        if (!TextUtils.isEmpty(textFilter.getText())) {
            textDialog.setSelection(textFilter.getText().length());
        }

        textDialog.setDoneButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textDialog.dismiss();
                textFilter.setText(textDialog.getInputText());
                dispatchChange();
            }
        });

        textDialog.show();
    }

    /**
     * 设置基础Activity
     */
    public void setActivity(BaseActivity activity) {
        // None of these setters rebuild; call rebuild once activity and config are both set.
        this.activity = activity;
    }

    /**
     * 设置过滤配置
     */
    public void setConfig(final FilterConfig config) {
        this.config = config;
    }

    /**
     * 设置过滤配置监听器
     */
    public void setOnConfigChangedListener(OnConfigChangedListener listener) {
        this.listener = listener;
    }

    /**
     * 设置流水视图
     */
    public void setTransactionView(TransactionView transactionView) {
        // Only consulted on rebuild and by the add chip; while null, no add chip is shown.
        this.transactionView = transactionView;
    }

    /**
     * 配置变更监听器
     */
    public interface OnConfigChangedListener {
        /**
         * 配置变更事件
         */
        void onConfigChanged(FilterConfig config);

        /**
         * 流水视图变更事件
         */
        void onTransactionViewChanged(TransactionView tv);
    }

}
