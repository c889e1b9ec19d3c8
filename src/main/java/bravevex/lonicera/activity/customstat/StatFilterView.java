/*
 * Shows a report configuration's filters as a wrapping row of clickable chips, each opening a
 * dialog that edits that filter in place. The caller sets the activity, the config and a listener,
 * then calls refreshData, which builds the chart data through TaskExecutor and hands it to
 * notifyDataChanged. notifyDataChanged passes the data to the listener and rebuilds every chip
 * from the current config. Every chip handler changes its filter and then calls saveAndRefresh,
 * which stores the config (unless turned off) and starts the same load again. Date filters
 * (ScopeSet) get a chip with previous and next arrows, and all other filters get a text chip.
 */
package bravevex.lonicera.activity.customstat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.android.sdk.http.AsyncCallback;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.data.dao.ConfigStore;
import bravevex.lonicera.datefilter.ChartData;
import bravevex.lonicera.datefilter.ReportConfig;
import bravevex.lonicera.datefilter.StatAttribute;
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
import bravevex.lonicera.widget.AutoLinefeedLayout;
import bravevex.lonicera.widget.DateRangeDialogController;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.widget.EditRangeDialog;
import bravevex.lonicera.widget.MultiSelectDialog;
import bravevex.lonicera.widget.MultiSelectDialog2;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 统计过滤控件
 */
public class StatFilterView extends AutoLinefeedLayout {
    /**
     * Used to host the dialogs, to persist the config and to reload; while it is null or
     * finishing, refreshData does nothing.
     */
    private BaseActivity activity;
    /**
     * Optional; when it is null, getItemBackground falls back to a rounded drawable in the content
     * background colour.
     */
    private ItemBackgroundProvider itemBackgroundProvider;
    private ReportConfig config;
    /**
     * Result of the last load; a null here with a config set makes notifyDataChanged ask the
     * activity to reload everything instead of rebuilding chips.
     */
    private ChartData statResult;
    private OnDataChangedListener onDataChangedListener;

    /**
     * One dialog of each kind is kept so that opening it again first dismisses the previous
     * instance.
     */
    private EditDialog textDialog;
    private EditRangeDialog rangeDialog;
    private MultiSelectDialog listDialog;
    private MultiSelectDialog2 itemDialog;
    private DateRangeDialogController dateDialog;

    /**
     * When false, saveAndRefresh only reloads and never writes the config.
     */
    private boolean needUpdateConfig = true;

    /**
     * A non-empty name sends saves to the activity's sync settings under this name; otherwise the
     * config goes to the backup database.
     */
    private String localStatName;

    public StatFilterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StatFilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDividers();
    }


    /**
     * Needs config to be set first, since getResult calls config.newListData(); onResult checks
     * the activity again because it may have finished while the data was being built.
     */
    public void refreshData() {
        if (this.activity == null || this.activity.isFinishing()) {
            return;
        }
        TaskExecutor.execute(new AsyncCallback<Void>() {
            @Override
            public void onStart() {

            }

            @Override
            public Void getResult() {
                // Writes the shared field that notifyDataChanged reads; a null result there
                // triggers a full activity refresh.
                statResult = config.newListData();
                return null;
            }

            @Override
            public void onResult(Void aVoid) {
                if (activity.isFinishing()) {
                    return;
                }
                notifyDataChanged();
            }
        }, 0);

    }

    /**
     * The label may be a StatAttribute, so each handler resolves it against the config when
     * clicked and acts on the value stored there.
     */
    private View createDateItem(Object label) {

        View root = LayoutInflater.from(getContext()).inflate(R.layout.customstat_filter_date, null);
        root.setBackground(getItemBackground());

        ImageView preView = root.findViewById(R.id.pre_iv);
        ImageView nextView = root.findViewById(R.id.next_iv);
        TextView dateView = root.findViewById(R.id.date_tv);
        dateView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The listener selects the picked range into this same ScopeSet object, so the
                // change is visible to the config before it is saved.
                final Object o = resolveFilter(label);
                ScopeSet filter = (ScopeSet) o;
                dateDialog = new DateRangeDialogController(activity, filter.getSelected());
                dateDialog.setOnChangeListener(new DateRangeDialogController.OnDateRangeChangedListener() {
                    @Override
                    public void onDateRangeChanged(DateRangeDialogController controller, DateFilter range) {
                        ((ScopeSet) o).selectItem(range);
                        saveAndRefresh();
                    }
                });
                dateDialog.showPickerFor(filter);
            }
        });
        preView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                ScopeSet timeFilter = (ScopeSet) resolveFilter(label);
                // The left arrow replaces the selection with getSelected().nextPeriod() and saves,
                // which rebuilds this chip with the new label.
                DateFilter preFilter = timeFilter.getSelected().nextPeriod();
                timeFilter.selectItem(preFilter);
                saveAndRefresh();
            }
        });
        nextView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                ScopeSet timeFilter = (ScopeSet) resolveFilter(label);
                // The right arrow replaces the selection with previousRangePeriod() and saves.
                DateFilter nextFilter = timeFilter.getSelected().previousRangePeriod();
                timeFilter.selectItem(nextFilter);
                saveAndRefresh();
            }
        });

        // Tints the left arrow with the hint colour when the selected range is not restricted, and
        // the right arrow when isNotAllType is false; the click listeners stay attached either
        // way.
        ScopeSet timeFilter = (ScopeSet) resolveFilter(label);
        if (!timeFilter.getSelected().isRestricted()) {
            preView.setColorFilter(getResources().getColor(R.color.skin_content_foreground_hint));
        }
        if (!timeFilter.getSelected().isNotAllType()) {
            nextView.setColorFilter(getResources().getColor(R.color.skin_content_foreground_hint));
        }
        String dateLabel = timeFilter.getLabel(getContext());
        // An empty label leaves the text that the layout gives.
        if (!TextUtils.isEmpty(dateLabel)) {
            dateView.setText(dateLabel);
        }

        return root;
    }


    /**
     * The filter is resolved once here, and both the chip text and the click handler work on that
     * object; a type outside the four checked ones shows no text and ignores clicks.
     */
    private View createTextItem(Object f) {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View root = layoutInflater.inflate(R.layout.customstat_filter_text, null);
        root.setBackground(getItemBackground());
        TextView textView = root.findViewById(R.id.text_tv);
        // Caps the chip text at a third of the screen width, e.g. 1080 px wide gives a 360 px
        // maximum.
        textView.setMaxWidth(getResources().getDisplayMetrics().widthPixels / 3);

        final Object resolved = resolveFilter(f);
        String text = null;

        if (resolved instanceof ListFilter) {
            final ListFilter filter = (ListFilter) resolved;
            text = filter.getSummary();
        } else if (resolved instanceof HierarchicalFilter) {
            HierarchicalFilter filter = (HierarchicalFilter) resolved;
            text = filter.getSummary();
        } else if (resolved instanceof ValueRange) {
            ValueRange filter = (ValueRange) resolved;
            text = filter.toString();
        } else if (resolved instanceof TitledText) {
            TitledText filter = (TitledText) resolved;
            text = filter.getDisplayText();
        }
        textView.setText(text);

        textView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                if (resolved instanceof ListFilter) {
                    showListDialog((ListFilter) resolved);
                } else if (resolved instanceof HierarchicalFilter) {
                    showItemDialog((HierarchicalFilter) resolved);
                } else if (resolved instanceof ValueRange) {
                    showRangeDialog((ValueRange) resolved);
                } else if (resolved instanceof TitledText) {
                    showTextDialog((TitledText) resolved);
                }
            }
        });

        return root;
    }

    /**
     * Input is limited to 32 characters and the cursor starts at the end of the current text; on
     * Done the dialog is dismissed, its input is read and stored in the filter, and the config is
     * saved.
     */
    private void showTextDialog(final TitledText filter) {
        if (textDialog != null) {
            textDialog.dismiss();
        }

        textDialog = new EditDialog(this.activity);
        textDialog.setTitle(filter.getTitle());
        textDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        textDialog.setText(filter.getText());
        if (!TextUtils.isEmpty(filter.getText())) {
            textDialog.setSelection(filter.getText().length());
        }
        textDialog.setDoneButton(R.string.app_done, new OnClickListener() {
            @Override
            public void onClick(View view) {
                textDialog.dismiss();
                String text = textDialog.getInputText();
                filter.setText(text);

                saveAndRefresh();
            }
        });
        textDialog.show();
    }

    private void showRangeDialog(final ValueRange filter) {
        if (rangeDialog != null) {
            rangeDialog.dismiss();
        }

        rangeDialog = new EditRangeDialog(this.activity);
        rangeDialog.fillRange(filter.getStart(), filter.getEnd());
        // Percent measures get the amount-range title and other measures get the quantity-range
        // title.
        if (config.isPercentMeasure()) {
            rangeDialog.setTitle(R.string.app_amount_range);
        } else {
            rangeDialog.setTitle(R.string.app_quantity_range);
        }
        rangeDialog.setListener(new EditRangeDialog.RangeListener() {
            @Override
            public void onRangeConfirmed(int from, int to) {
                // The confirmed bounds overwrite the filter's range before the save and reload.
                filter.setRange(from, to);

                saveAndRefresh();
            }
        });
        rangeDialog.show();
    }

    /**
     * Single choice unless the filter allows several; with multi-select a minimum of 0 lets the
     * user clear every choice.
     */
    private void showListDialog(final ListFilter f) {
        if (listDialog != null) {
            listDialog.dismiss();
        }

        listDialog = new MultiSelectDialog(this.activity);
        listDialog.setItems(f.getItems());
        if (!f.isAllowMultiSelect()) {
            listDialog.setSingleChoice();
        } else {
            listDialog.setMinCount(0);
        }
        listDialog.setTitle(f.getTitle());
        listDialog.setOnSelectedListener(new MultiSelectDialog.OnSelectedListener() {
            @Override
            public void onSelected(List<Displayable> datas) {
                // The selection is cleared first and then rebuilt from the returned items, so a
                // null or empty list leaves nothing selected; each item must be a FilterItem.
                f.clearSelection();
                if (datas != null && !datas.isEmpty()) {
                    for (int i = 0; i < datas.size(); i++) {
                        FilterItem listItem = (FilterItem) datas.get(i);
                        f.selectItem(listItem);
                    }
                }
                saveAndRefresh();
            }
        });
        listDialog.show();


    }

    /**
     * Works like showListDialog, but the choices are given to the dialog grouped by parent.
     */
    private void showItemDialog(final HierarchicalFilter filter) {
        if (itemDialog != null) {
            itemDialog.dismiss();
        }

        itemDialog = new MultiSelectDialog2(this.activity);
        itemDialog.setData(filter.getValuesByParent());
        if (!filter.isAllowMultiSelect()) {
            itemDialog.setSingleChoice();
        } else {
            itemDialog.setMinCount(0);
        }
        itemDialog.setTitle(filter.getTitle());
        itemDialog.setOnSelectListener(new MultiSelectDialog2.OnSelectListener() {
            @Override
            public void onSelected(List<Displayable> datas) {
                filter.clearSelection();
                if (datas != null && !datas.isEmpty()) {
                    for (int i = 0; i < datas.size(); i++) {
                        FilterItem listItem = (FilterItem) datas.get(i);
                        filter.selectItem(listItem);
                    }
                }
                saveAndRefresh();
            }
        });
        itemDialog.show();


    }

    private void initDividers() {
        setDividerHorizontal(DensityUtils.dpToPx(getContext(), 8.0F));
        setDividerVertical(DensityUtils.dpToPx(getContext(), 8.0F));
    }

    /**
     * A StatAttribute is swapped for its current value from the config; any other object, such as
     * a CategoryScope, is returned unchanged.
     */
    private Object resolveFilter(Object filter) {
        if (filter instanceof StatAttribute) {
            StatAttribute attr = (StatAttribute) filter;
            return config.getAttrValue(attr);
        }

        return filter;
    }

    /**
     * Removes every chip and adds one per filter in getFilters order, picking the date chip when
     * the resolved value is a ScopeSet.
     */
    private void buildFilterViews() {
        List<Object> filters = getFilters();
        this.removeAllViews();
        for (int i = 0; i < filters.size(); i++) {
            Object label = filters.get(i);
            boolean isDate = resolveFilter(label) instanceof ScopeSet;
            addView(isDate ? createDateItem(label) : createTextItem(label));
        }
    }

    private void saveAndRefresh() {
        // Storage is chosen by localStatName; the reload runs even when saving is turned off.
        if (needUpdateConfig) {
            if (!TextUtils.isEmpty(localStatName)) {
                this.activity.getSyncSettings().saveStatConfig(localStatName, config);
            } else {
                ConfigStore.saveStatConfigIfEnabled(this.activity.getBackupDatabase(), config, true);
            }
        }
        refreshData();
    }

    /**
     * A config with no result sends the work to activity.refreshAll and returns; otherwise all
     * three of result, config and activity must be present.
     */
    private synchronized void notifyDataChanged() {
        // Config is set but no data came back: let the activity reload everything.
        if (config != null && statResult == null) {
            if (activity != null) {
                activity.refreshAll(true);
                return;
            }
        }
        if (statResult == null || config == null || activity == null) {
            return;
        }
        // The listener receives the new data before the chips are rebuilt.
        if (onDataChangedListener != null) {
            onDataChangedListener.onDataChanged(statResult);
        }
        buildFilterViews();
    }

    public void setLocalStatName(String name) {
        this.localStatName = name;
    }

    /**
     * Only stores the config; refreshData must be called to load data and build chips.
     */
    public void setConfig(ReportConfig config) {
        this.config = config;
    }

    public void setFilterStyle(ItemBackgroundProvider provider) {
        this.itemBackgroundProvider = provider;
    }

    public void setNeedUpdateConfig(boolean need) {
        this.needUpdateConfig = need;
    }

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    public void setOnDataChangedListener(OnDataChangedListener listener) {
        this.onDataChangedListener = listener;
    }

    /**
     * Sorts the config's own attribute list in place by ascending group; Collections.sort is
     * stable, so groups 2, 1, 2 become 1, 2, 2 with the two group-2 entries in their original
     * order. A CategoryScope is added last only for category statistics with groups enabled, and
     * the config is then cast to TransactionStat.
     */
    private List<Object> getFilters() {
        List<StatAttribute> attrs = config.getFilterAttrs();
        List<Object> result;
        if (attrs != null && !attrs.isEmpty()) {
            Collections.sort(attrs, new Comparator<StatAttribute>() {
                @Override
                public int compare(StatAttribute filter1, StatAttribute filter2) {
                    return Integer.compare(filter1.group, filter2.group);
                }
            });
            result = new ArrayList<Object>(attrs);
        } else {
            result = new ArrayList<Object>();
        }
        if (config.getTarget().equals(TransactionStat.CATEGORY)
                && LoniceraApplication.getInstance().getPreferences().isGroupEnabled()) {
            result.add(new CategoryScope((TransactionStat) config));
        }
        return result;
    }

    /**
     * Called once per chip, so each chip gets the drawable the provider returns or a new rounded
     * one.
     */
    private Drawable getItemBackground() {
        if (itemBackgroundProvider != null)
            return itemBackgroundProvider.getBackground();
        return DrawableFactory.createRoundedDrawable(getContext(), getResources()
                .getColor(R.color.skin_content_background));
    }

    /**
     * Lets the host set the chip background.
     */
    public interface ItemBackgroundProvider {
        Drawable getBackground();
    }

    /**
     * Receives each successfully loaded data set.
     */
    public interface OnDataChangedListener {
        void onDataChanged(ChartData data);
    }
}
