/*
 * Edits one custom ReportConfig statistic and previews it live. loadConfig restores the config
 * from saved state or the intent, or else creates a new TransactionStat at the next stat order and
 * marks the page as new. The measure, target, filter, name and description dialogs each change the
 * config and then call refreshViews, which updates the labels and reloads the StatFilterView
 * preview (chart, total and change ratio). onPageRefresh also calls refreshViews, and it shows the
 * lock overlay for users who are not premium. Saving needs a non-empty title and premium status,
 * deleting needs premium status, and both finish the page.
 */
package bravevex.lonicera.activity.customstat;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.mactivity.CloudListSync;
import bravevex.lonicera.data.dao.ConfigStore;
import bravevex.lonicera.datefilter.ChartData;
import bravevex.lonicera.datefilter.ReportConfig;
import bravevex.lonicera.datefilter.StatAttribute;
import bravevex.lonicera.datefilter.StatMeasure;
import bravevex.lonicera.f.stat.TransactionStat;
import bravevex.lonicera.model.Displayable;
import bravevex.lonicera.util.ColorUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.ConfirmDialog2;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.widget.ListDialog;
import bravevex.lonicera.widget.MultiSelectDialog;
import bravevex.lonicera.widget.StatChartView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 编辑自定义统计页面
 */
public class EditStatActivity extends TitleActivity {
    /**
     * This is true only when no config was passed in, or when a restored bundle says so. It
     * decides between the add and edit titles, whether the delete action exists, and which store
     * call save uses.
     */
    private boolean isNew = false;
    /**
     * 报表配置
     */
    private ReportConfig config;

    /**
     * 标题
     */
    private TextView titleTv;
    /**
     * 总计
     */
    private TextView totalTv;
    /**
     * 环比
     */
    private TextView ratioTv;
    /**
     * 统计图
     */
    private StatChartView chartView;

    /**
     * 筛选视图
     */
    private StatFilterView filterView;

    private LinearLayout measureLayout;
    private TextView measureTv;
    private ListDialog measureDialog;

    private LinearLayout targetLayout;
    private TextView targetTv;
    private MultiSelectDialog targetDialog;

    private LinearLayout filterLayout;
    private TextView filterTv;
    private MultiSelectDialog filterDialog;

    private LinearLayout nameLayout;
    private TextView nameTv;
    private EditDialog nameDialog;

    private LinearLayout descLayout;
    private TextView descTv;
    private EditDialog descDialog;

    private LinearLayout lockLayout;
    private ConfirmDialog2 deleteDialog;

    /**
     * 初始化视图
     */
    private void initViews() {
        setTitle(isNew ? R.string.customstat_add : R.string.customstat_edit);
        findViewById(R.id.edit_hint_tv).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                ActivityNavigator.openHelpArticleList(EditStatActivity.this);
            }
        });
        setMoreEnabled(false);
        // The delete action is offered only for an existing stat. A new one has nothing stored to
        // remove.
        if (!isNew) {
            ImageView iv = addIconAction(R.drawable.ic_delete_black_24dp, 0, null,
                    getString(R.string.app_delete));
            iv.setPadding(DensityUtils.dpToPx(this, 12.0f), 0, DensityUtils.dpToPx(this, 12.0f), 0);
            iv.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Users who are not premium are sent to the membership page, and no dialog is
                    // shown.
                    if (!getPreferenceManager().isPremium()) {
                        ActivityNavigator.openVipMember(EditStatActivity.this);
                        return;
                    }

                    showDeleteDialog();
                }
            });
        }

        {
            ImageView iv = addIconAction(R.drawable.ic_done_white_24dp, 0, null,
                    getString(R.string.com_save));
            iv.setPadding(DensityUtils.dpToPx(this, 16.0f), 0, DensityUtils.dpToPx(this, 16.0f), 0);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    save();
                }
            });
            iv.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        }

        titleTv = findViewById(R.id.stat_title_tv);
        totalTv = findViewById(R.id.total_tv);
        ratioTv = findViewById(R.id.ratio_tv);
        chartView = findViewById(R.id.stat_view);
        chartView.setShowFilled(true);

        filterView = findViewById(R.id.filter_view);
        filterView.setActivity(this);
        filterView.setConfig(config);
        // The preview must not write the config while it is being edited. Storing happens only
        // through save.
        filterView.setNeedUpdateConfig(false);
        filterView.setFilterStyle(new StatFilterView.ItemBackgroundProvider() {
            @Override
            public Drawable getBackground() {
                return DrawableFactory.createStrokedBackground(getApplicationContext(),
                        getResources().getColor(R.color.skin_content_foreground_secondary), 16);
            }
        });
        filterView.setOnDataChangedListener(new StatFilterView.OnDataChangedListener() {
            @Override
            public void onDataChanged(ChartData data) {
                chartView.showChart(data);
                // The total is formatted by the data's own value formatter. The change ratio is
                // shown as a percentage with one decimal place.
                totalTv.setText(data.getValueFormatter().formatValue(data.getTotal()));
                ratioTv.setText(MoneyFormatter.formatPercent(data.getChangeRatio(), 1, true));
                totalTv.setTextColor(data.getIndexer().getColorOf(data.getTotal()));
                ratioTv.setTextColor(data.getIndexer().getColorOfChange(data.getTotal(), data.getChangeRatio()));
            }
        });

        measureLayout = findViewById(R.id.measure_ll);
        measureTv = findViewById(R.id.measure_tv);
        targetLayout = findViewById(R.id.target_ll);
        targetTv = findViewById(R.id.target_tv);
        filterLayout = findViewById(R.id.edit_filter_ll);
        filterTv = findViewById(R.id.edit_filter_tv);
        nameLayout = findViewById(R.id.name_ll);
        nameTv = findViewById(R.id.name_tv);
        descLayout = findViewById(R.id.desc_ll);
        descTv = findViewById(R.id.desc_tv);

        ImageView lockIv = findViewById(R.id.lock_iv);
        lockIv.setColorFilter(getResources().getColor(R.color.white));
        lockLayout = findViewById(R.id.lock_ll);
        // The lock overlay uses a translucent black background at alpha 235 of 255, and tapping it
        // opens the membership page.
        Drawable d = DrawableFactory.createRoundedDrawable(this,
                ColorUtils.withAlpha(getResources().getColor(R.color.black), 235));
        ViewCompat.setBackground(lockLayout, d);
        lockLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                ActivityNavigator.openVipMember(EditStatActivity.this);
            }
        });

        measureLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                showMeasureDialog();
            }
        });
        targetLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                showTargetDialog();
            }
        });
        filterLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                showFilterDialog();
            }
        });
        nameLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                showNameDialog();
            }
        });
        descLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                showDescDialog();
            }
        });

        ImageView measureHelpIv = findViewById(R.id.measure_help_iv);
        measureHelpIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground_hint));
        ImageView targetHelpIv = findViewById(R.id.target_help_iv);
        targetHelpIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground_hint));
        ImageView filterHelpIv = findViewById(R.id.filter_help_iv);
        filterHelpIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground_hint));
        measureHelpIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                showMessageDialog(R.string.customstat_measure, R.string.customstat_measure_help);
            }
        });

        targetHelpIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                showMessageDialog(R.string.customstat_target, R.string.customstat_target_help);
            }
        });

        filterHelpIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                showMessageDialog(R.string.customstat_filter, R.string.customstat_filter_help);
            }
        });
    }

    /**
     * 保存
     */
    private void save() {
        // Every path that reaches showToastRes replaces this 0. The premium branch returns before
        // the toast.
        int msgId = 0;
        // A missing title blocks saving. The page stays open and only the hint toast is shown.
        if (TextUtils.isEmpty(config.getTitle())) {
            msgId = R.string.customstat_name_hint;
        } else {
            if (!getPreferenceManager().isPremium()) {
                ActivityNavigator.openVipMember(EditStatActivity.this);
                return;
            }

            // A new stat is stored with saveStatConfig. An existing one goes through
            // saveStatConfigIfEnabled with false.
            if (isNew) {
                ConfigStore.saveStatConfig(getBackupDatabase(), config);
                // The remote list item keyed "custom_stat_with_account_and_category" is removed
                // only when a new stat filters on both category and account.
                if (config.hasFilterAttr(TransactionStat.CATEGORY) &&
                        config.hasFilterAttr(TransactionStat.ACCOUNT)) {
                    CloudListSync.removeRemoteItem("custom_stat_with_account_and_category");
                }
            } else {
                ConfigStore.saveStatConfigIfEnabled(getBackupDatabase(), config, false);
            }
            // The page is finished before the toast, and the toast still appears because it is
            // shown through the activity.
            finish();

            msgId = R.string.com_saved;
        }
        showToastRes(msgId);
    }

    /**
     * 刷新视图
     */
    private void refreshViews() {
        // The labels are read straight from config, so calling this after any setter is enough to
        // sync the form.
        measureTv.setText(config.getMeasureType().getName(this));
        targetTv.setText(config.getTarget().name);
        filterTv.setText(config.getFilterAttrIds());
        nameTv.setText(config.getTitle());
        descTv.setText(config.getDesc());

        // With no title yet, the header shows the name hint instead of an empty line.
        if (TextUtils.isEmpty(config.getTitle())) {
            titleTv.setText(R.string.customstat_name_hint);
        } else {
            titleTv.setText(config.getTitle());
        }

        // Reloads the preview, which then reports through the data listener set up in initViews.
        filterView.refreshData();
    }

    /**
     * 显示统计度量的选择对话框
     */
    private void showMeasureDialog() {
        // Any open instance is dismissed and a new one is built, so the dialog always reflects the
        // current config.
        if (measureDialog != null) {
            measureDialog.dismiss();
        }
        measureDialog = new ListDialog(this);
        measureDialog.setTitle(R.string.customstat_measure);
        StatMeasure[] measures = StatMeasure.values();
        // There is one entry for each StatMeasure value, in enum order. Choosing an entry sets the
        // measure and refreshes the views.
        for (int i = 0; i < measures.length; i++) {
            final StatMeasure measure = measures[i];
            measureDialog.add(measure.getName(getApplicationContext()), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    config.setMeasureType(measure);
                    refreshViews();
                }
            });
        }
        measureDialog.show();
    }

    /**
     * 读取配置
     */
    private void loadConfig(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.config = (ReportConfig) savedInstanceState.getSerializable("config");
        } else {
            this.config = (ReportConfig) getIntent().getSerializableExtra("config");
        }

        // No config from either source means a new stat, created at the order that follows the
        // stored ones.
        if (this.config == null) {
            int statOrder = ConfigStore.getNextStatOrder(getBackupDatabase());
            this.config = new TransactionStat(statOrder, true);
            this.isNew = true;
        } else {
            // A config from the intent always means editing. The stored flag applies only after
            // recreation.
            this.isNew = savedInstanceState != null && savedInstanceState.getBoolean("isNew", false);
        }
    }

    /**
     * 显示统计对象的选择对话框
     */
    private void showTargetDialog() {
        if (targetDialog != null) {
            targetDialog.dismiss();
        }
        targetDialog = new MultiSelectDialog(this);
        targetDialog.setTitle(R.string.customstat_target);
        // Single choice is set, so at most one item comes back. Index 0 becomes the target.
        targetDialog.setSingleChoice();

        final List<StatAttribute> attrs = config.getTargetCandidates();
        targetDialog.setItems(attrs);
        targetDialog.setOnSelectedListener(new MultiSelectDialog.OnSelectedListener() {
            @Override
            public void onSelected(List<Displayable> items) {
                // Confirming with nothing selected keeps the current target.
                if (items == null || items.isEmpty()) {
                    return;
                }
                config.setTarget((StatAttribute) items.get(0));
                refreshViews();
            }
        });

        targetDialog.show();
    }

    private void showFilterDialog() {
        if (filterDialog != null) {
            filterDialog.dismiss();
        }
        filterDialog = new MultiSelectDialog(this);
        filterDialog.setTitle(R.string.customstat_filter);

        List<StatAttribute> attrs = config.getFilterCandidates();
        // Each candidate is marked selected when it is already a filter of config. A selected
        // candidate is locked when config.acceptsAttr rejects it, and unselected ones are always
        // unlocked.
        for (int i = 0; i < attrs.size(); i++) {
            StatAttribute attr = attrs.get(i);
            if (!config.hasFilterAttr(attr)) {
                attr.setSelected(false);
                attr.setLocked(false);

            } else {
                attr.setSelected(true);
                attr.setLocked(!config.acceptsAttr(attr));
            }
        }

        filterDialog.setItems(attrs);
        filterDialog.setOnSelectedListener(new MultiSelectDialog.OnSelectedListener() {
            @Override
            public void onSelected(List<Displayable> list) {
                // The selection replaces the filter set entirely. A null or empty result clears
                // all filters.
                List<StatAttribute> filters = new ArrayList<StatAttribute>();
                if (list != null && !list.isEmpty()) {
                    for (int i = 0; i < list.size(); i++) {
                        filters.add((StatAttribute) list.get(i));
                    }
                }
                config.setFilterAttrs(filters);
                refreshViews();
            }
        });
        filterDialog.show();
    }

    /**
     * 显示名称编辑对话框
     */
    private void showNameDialog() {
        if (nameDialog != null) {
            nameDialog.dismiss();
        }
        nameDialog = new EditDialog(this);
        nameDialog.setTitle(R.string.customstat_name);
        // Names are limited to 32 characters. An existing name is prefilled with the cursor at its
        // end.
        nameDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        if (!TextUtils.isEmpty(config.getTitle())) {
            nameDialog.setText(config.getTitle());
            nameDialog.setSelection(config.getTitle().length());
        }

        nameDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes before validation. An empty name only shows the hint toast and
                // keeps the old title.
                nameDialog.dismiss();
                String name = nameDialog.getInputText();
                if (TextUtils.isEmpty(name)) {
                    showToastRes(R.string.customstat_name_hint);
                } else {
                    config.setTitle(name);
                    refreshViews();
                }
            }
        });

        nameDialog.show();
    }

    /**
     * 显示备注编辑对话框
     */
    private void showDescDialog() {
        if (descDialog != null) {
            descDialog.dismiss();
        }
        descDialog = new EditDialog(this);
        descDialog.setTitle(R.string.customstat_desc);
        // Descriptions are limited to 256 characters, and unlike the name they may be empty.
        descDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
        if (!TextUtils.isEmpty(config.getDesc())) {
            descDialog.setText(config.getDesc());
            descDialog.setSelection(config.getDesc().length());
        }

        descDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                descDialog.dismiss();
                config.setDesc(descDialog.getInputText());
                refreshViews();
            }
        });

        descDialog.show();
    }

    /**
     * 显示删除对话框
     */
    private void showDeleteDialog() {
        // The dialog is created once and reused. Confirming deletes the stored config via
        // updateStatConfig, closes the page and shows the deleted toast.
        if (deleteDialog == null) {
            deleteDialog = new ConfirmDialog2(this);
            deleteDialog.setMessage(getString(R.string.customstat_delete_message));
            deleteDialog.setConfirm(R.string.app_delete, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteDialog.dismiss();
                    ConfigStore.updateStatConfig(getBackupDatabase(), config);
                    finish();
                    showToastRes(R.string.com_deleted);
                }
            });
        }
        deleteDialog.show();
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        // The lock overlay covers the editor for users who are not premium. It is hidden again on
        // a later refresh once they are premium.
        if (!getPreferenceManager().isPremium()) {
            lockLayout.setVisibility(View.VISIBLE);
        } else {
            lockLayout.setVisibility(View.GONE);
        }

        refreshViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customstat_edit);

        loadConfig(savedInstanceState);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Any dialog still open is dismissed and released, so no dialog window outlives the
        // activity.
        super.onDestroy();
        if (measureDialog != null) {
            measureDialog.dismiss();
            measureDialog = null;
        }
        if (targetDialog != null) {
            targetDialog.dismiss();
            targetDialog = null;
        }

        if (filterDialog != null) {
            filterDialog.dismiss();
            filterDialog = null;
        }

        if (nameDialog != null) {
            nameDialog.dismiss();
            nameDialog = null;
        }

        if (descDialog != null) {
            descDialog.dismiss();
            descDialog = null;
        }

        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (config != null) {
            outState.putSerializable("config", config);
        }
        // The flag is saved so that a new stat restored after recreation is still saved through
        // the new-stat path.
        outState.putBoolean("isNew", isNew);
    }

}
