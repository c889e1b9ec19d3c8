/*
 * Configures a home-screen app widget. The user picks which data items it shows, its skin style,
 * opacity and corner radius, and sees a live preview drawn over the device wallpaper. Subclasses
 * supply the initial data options, the selection limits, the preview view, the maximum radius and
 * the code that binds and redraws the widget. onCreate loads the options and a fresh
 * AppWidgetConfig, then builds the views from it. Every change to that config is followed by
 * refreshPreview, and data changes also by refreshDataText. Each call to finish writes the config
 * to the widget id from the launching intent.
 */
package bravevex.lonicera.appwidget;

import android.Manifest;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.mactivity.CloudListSync;
import bravevex.lonicera.model.Displayable;
import bravevex.lonicera.theme.ThemeMode;
import bravevex.lonicera.theme.ThemeUtils;
import bravevex.lonicera.util.ColorUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.PermissionRequester;
import bravevex.lonicera.util.TextMeasureUtils;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.lonicera.widget.ListDialog;
import bravevex.lonicera.widget.MultiSelectDialog;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 配置桌面小插件
 */
public abstract class AbstractSelectDisplayDataActivity extends TitleActivity {

    private PermissionRequester permissionHelper;

    /**
     * The single working copy of the widget settings; every control edits it in place, and
     * applyResult hands it to bindWidget.
     */
    private AppWidgetConfig widgetConfig;
    /**
     * Upper bound in pixels for the corner radius, from computeMaxRadius; the radius slider's 0 to
     * 100 maps linearly onto 0 to this value.
     */
    private int maxRadius;

    private LinearLayout dataLayout;
    private TextView dataText;

    private LinearLayout styleLayout;
    private TextView styleText;

    private TextView opacityTitle;
    private SeekBar opacitySeek;
    private TextView opacityText;

    private TextView radiusTitle;
    private SeekBar radiusSeek;
    private TextView radiusText;

    private ImageView wallpaperView;
    private FrameLayout previewLayout;

    /**
     * Every stored item loaded from the backup database; this is what the data dialog offers,
     * while getDataOptions only feeds the AppWidgetConfig constructor.
     */
    private List<WidgetItem> dataOptions = new ArrayList<WidgetItem>();

    private MultiSelectDialog dataDialog;
    private ListDialog skinDialog;

    private void loadData() {
        // Cleared first so a repeated call does not duplicate options; a null or empty result from
        // the database leaves the list empty.
        dataOptions.clear();

        List<WidgetItem> items = WidgetItem.loadAll(getBackupDatabase());
        if (items != null && !items.isEmpty()) {
            dataOptions.addAll(items);
        }

        List<WidgetItem> typeDisplayDataOptions = getDataOptions();

        widgetConfig = new AppWidgetConfig(typeDisplayDataOptions);
        // computeMaxRadius sees the config before style and radius are assigned below.
        maxRadius = computeMaxRadius(widgetConfig);
        ThemeMode skinStyle = getPreferenceManager().getSkinStyle();
        widgetConfig.style = skinStyle;
        // The radius starts at a quarter of the maximum plus one; with maxRadius 80 that is 21 px,
        // which initViews shows as 26 percent.
        widgetConfig.radius = maxRadius / 4 + 1;
    }

    private void initViews() {
        setMoreEnabled(false);
        setSwipeBackEnabled(false);

        setTitle(R.string.appwidget_config);

        // The done icon gets 16 dp of horizontal padding; its click ends in finish, which applies
        // the result.
        final ImageView okView = addIconAction(R.drawable.ic_done_white_24dp, 0, null, getString(R.string.com_done));
        okView.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AbstractSelectDisplayDataActivity.this instanceof AddTransactionConfigActivity) {
                } else if (AbstractSelectDisplayDataActivity.this instanceof DisplayDataConfigActivity) {
                }

                finish();
            }
        });
        okView.setVisibility(View.VISIBLE);

        dataLayout = findViewById(R.id.data_ll);
        dataText = findViewById(R.id.data_tv);
        dataLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showDataDialog();
            }
        });

        styleLayout = findViewById(R.id.style_ll);
        styleText = findViewById(R.id.style_tv);
        styleLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showStyleDialog();
            }
        });
        // Reads widgetConfig, which is why loadData runs before initViews.
        styleText.setText(widgetConfig.style.getDisplayName(getApplicationContext()));

        opacityTitle = findViewById(R.id.opacity_title_tv);
        opacitySeek = findViewById(R.id.opacity_sb);
        opacityText = findViewById(R.id.opacity_tv);
        opacitySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are handled, so the setProgress calls below and in initViews do
                // not re-enter this logic.
                if (fromUser) {
                    boolean vip = getPreferenceManager().isPremium();
                    // For a non-premium user the bar snaps back to the stored opacity and the
                    // config is left unchanged.
                    if (!vip) {
                        opacitySeek.setProgress(widgetConfig.opacity);
                        return;
                    }
                    // Otherwise the progress value is stored as the opacity percent and the
                    // preview is redrawn.
                    opacityText.setText(progress + "%");
                    widgetConfig.opacity = progress;
                    refreshPreview();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Touching the bar without premium opens the VIP page, while onProgressChanged
                // keeps the value from moving.
                boolean vip = getPreferenceManager().isPremium();
                if (!vip) {
                    ActivityNavigator.openVipMember(AbstractSelectDisplayDataActivity.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        opacitySeek.setProgress(widgetConfig.opacity);
        opacityText.setText(widgetConfig.opacity + "%");
        ViewUtils.forwardTouchTo(findViewById(R.id.opacity_sb_ll), opacitySeek);

        radiusTitle = findViewById(R.id.radius_title_tv);
        radiusSeek = findViewById(R.id.radius_sb);
        radiusText = findViewById(R.id.radius_tv);
        radiusSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    boolean vip = getPreferenceManager().isPremium();
                    if (!vip) {
                        // Converts the stored pixel radius back to a percent so the bar returns to
                        // where it was; for 21 px of 80 that is 26.
                        radiusSeek.setProgress((int) (widgetConfig.radius / (float) maxRadius * 100));
                        return;
                    }
                    radiusText.setText(progress + "%");
                    // Percent to pixels, truncated: 50 percent of 80 gives 40 px, and 33 percent
                    // of 80 gives 26 px from 26.4.
                    widgetConfig.radius = (int) ((progress / 100f) * maxRadius);
                    refreshPreview();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                boolean vip = getPreferenceManager().isPremium();
                if (!vip) {
                    ActivityNavigator.openVipMember(AbstractSelectDisplayDataActivity.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        ViewUtils.forwardTouchTo(findViewById(R.id.radius_sb_ll), radiusSeek);
        // Clamps the starting radius to the maximum. With a maxRadius of 0 the radius becomes 0,
        // and 0 divided by 0f is NaN, which the int cast turns into 0.
        if (widgetConfig.radius > maxRadius) {
            widgetConfig.radius = maxRadius;
        }
        int radiusProgress = (int) ((widgetConfig.radius / (float) maxRadius) * 100);
        radiusSeek.setProgress(radiusProgress);
        radiusText.setText(radiusProgress + "%");

        wallpaperView = findViewById(R.id.wallpaper_iv);
        previewLayout = findViewById(R.id.preview_ll);

        // The wallpaper drawable is read only after the storage permissions are granted; on denial
        // a toast is shown and the preview has no wallpaper behind it.
        permissionHelper.request(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionRequester.PermissionCallback() {
            @Override
            public void onGranted() {
                Drawable wallpaper = WallpaperManager.getInstance(getApplicationContext()).getDrawable();
                wallpaperView.setImageDrawable(wallpaper);
            }

            @Override
            public void onDenied() {
                showToastRes(R.string.com_lack_storage_permission);
            }
        });

        // These run last because they read the views and config fields set up above.
        layoutLabels();
        refreshPreview();
        refreshDataText();
    }

    /**
     * Gives both title labels one width: the wider of the two measured strings plus 16 dp. Both
     * value labels get one width sized for "100%", the widest value they show, so the two slider
     * rows line up.
     */
    private void layoutLabels() {
        String opacity = getString(R.string.com_opacity);
        float opacityWidth = TextMeasureUtils.measureWidth(opacityTitle.getPaint(), opacity);
        String radius = getString(R.string.com_corner_radius);
        float radiusWidth = TextMeasureUtils.measureWidth(radiusTitle.getPaint(), radius);

        int width = (int) (Math.max(opacityWidth, radiusWidth) + DensityUtils.dpToPx(getApplicationContext(), 16));
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        opacityTitle.setLayoutParams(titleParams);
        radiusTitle.setLayoutParams(titleParams);

        opacityWidth = TextMeasureUtils.measureWidth(opacityText.getPaint(), "100%");
        radiusWidth = TextMeasureUtils.measureWidth(radiusText.getPaint(), "100%");
        width = (int) (Math.max(opacityWidth, radiusWidth) + DensityUtils.dpToPx(getApplicationContext(), 16));
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        opacityText.setLayoutParams(valueParams);
        radiusText.setLayoutParams(valueParams);
    }

    /**
     * 重新生成预览的外观
     */
    private void refreshPreview() {
        // The preview is rebuilt from scratch on every change, so the old view is removed before
        // the new one is added.
        previewLayout.removeAllViews();

        View contentView = buildPreview(widgetConfig);

        ViewUtils.measureView(contentView);
        int height = contentView.getMeasuredHeight();
        // The wallpaper area is the preview height plus 64 dp, but never less than 38.2 percent of
        // the screen height; on a 2000 px tall screen that floor is 764 px.
        double imageHeight = height + DensityUtils.dpToPx(getApplicationContext(), 64);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        imageHeight = Math.max(imageHeight, dm.heightPixels * 0.382);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) imageHeight);
        wallpaperView.setLayoutParams(layoutParams);

        previewLayout.addView(contentView);
    }

    private void refreshDataText() {
        if (widgetConfig.items == null || widgetConfig.items.isEmpty()) {
            dataText.setText(null);
            return;
        }

        // Titles are joined with a bare comma and no space, so two items read as "A,B".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < widgetConfig.items.size(); i++) {
            WidgetItem item = widgetConfig.items.get(i);
            sb.append(item.getTitle(getApplicationContext()));
            if (i < widgetConfig.items.size() - 1) {
                sb.append(",");
            }
        }
        dataText.setText(sb.toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.appwidget_select_display_data);

        // Has to exist before initViews, which requests storage permissions through it.
        permissionHelper = new PermissionRequester(this);

        loadData();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Open dialogs are dismissed and dropped so none outlives this activity's window.
        super.onDestroy();

        if (dataDialog != null) {
            dataDialog.dismiss();
            dataDialog = null;
        }

        if (skinDialog != null) {
            skinDialog.dismiss();
            skinDialog = null;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the results on so the helper can run the onGranted or onDenied callback given in
        // initViews.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void applyResult() {
        // Without extras there is no widget id, so nothing is bound and no result is set.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }

        // Falls back to INVALID_APPWIDGET_ID when the extra is missing, and that value still goes
        // to bindWidget and updateWidget.
        final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

        widgetConfig.appWidgetId = appWidgetId;
        // The id is stored in the config first, so bindWidget receives a config that carries it;
        // updateWidget then redraws that widget.
        bindWidget(appWidgetId, widgetConfig);

        updateWidget(getApplicationContext(), appWidgetManager, appWidgetId);

        Intent resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // A widget configuration activity returns RESULT_OK with the widget id so the host keeps
        // the new widget.
        setResult(RESULT_OK, resultIntent);

        CloudListSync.removeRemoteItem("add_widget");
    }

    @Override
    public void finish() {
        // Every finish call, from the done button or any other path, writes the config before the
        // activity closes.
        applyResult();
        super.finish();
    }

    @Override
    public boolean shouldCheckAccount() {
        return false;
    }

    //==============================data================================
    public abstract List<WidgetItem> getDataOptions();

    public abstract boolean isSingleSelect();

    public abstract int getMinSelect();

    public abstract int getMaxSelect();

    public abstract View buildPreview(AppWidgetConfig config);

    public abstract void bindWidget(int appWidgetId, AppWidgetConfig config);

    public abstract void updateWidget(Context context, AppWidgetManager manager, int appWidgetId);

    public abstract int computeMaxRadius(AppWidgetConfig config);

    /**
     * Transfer types of any period get sky blue and expense types get the skin foreground. Any
     * other type is green only when its amount is above zero; an amount of 0 or below falls back
     * to the foreground.
     */
    protected int getLabelColorRes(WidgetItem item) {
        if (item.type == AppWidgetType.TODAY_TRANSFER || item.type == AppWidgetType.WEEK_TRANSFER || item.type == AppWidgetType.MONTH_TRANSFER) {
            return R.color.sky_blue;
        }
        if (item.type == AppWidgetType.TODAY_EXPENSE || item.type == AppWidgetType.WEEK_EXPENSE || item.type == AppWidgetType.MONTH_EXPENSE) {
            return R.color.skin_content_foreground;
        }
        if (item.amount > 0) {
            return R.color.green;
        }
        return R.color.skin_content_foreground;
    }

    /**
     * Looks up the TextView by id inside parent, then colours it through applyTextColor.
     */
    protected void applyTextStyle(Context context, WidgetItem item, View parent, int textRes, double amount, ThemeMode skinStyle) {
        TextView textView = parent.findViewById(textRes);
        applyTextColor(context, item, textView, amount, skinStyle);
    }

    /**
     * Follows the same rules as getLabelColorRes, but the amount comes from the caller. The
     * foreground colour goes through ThemeUtils with the given skin, while sky blue and green are
     * fixed whatever the skin.
     */
    protected void applyTextColor(Context context, WidgetItem item, TextView textView, double amount, ThemeMode skinStyle) {
        if (item.type == AppWidgetType.TODAY_TRANSFER || item.type == AppWidgetType.WEEK_TRANSFER || item.type == AppWidgetType.MONTH_TRANSFER) {
            textView.setTextColor(context.getResources().getColor(R.color.sky_blue));
            return;
        }

        if (item.type == AppWidgetType.TODAY_EXPENSE || item.type == AppWidgetType.WEEK_EXPENSE || item.type == AppWidgetType.MONTH_EXPENSE) {
            ThemeUtils.applyTextColor(textView, context, R.color.skin_content_foreground, skinStyle);
            return;
        }

        if (amount > 0) {
            textView.setTextColor(context.getResources().getColor(R.color.green));
            return;
        }

        ThemeUtils.applyTextColor(textView, context, R.color.skin_content_foreground, skinStyle);
    }

    /**
     * 用部件的布局生成预览，与部件本身一样：背景按皮肤、透明度和圆角，每个槽位显示一项的名称和金额
     */
    protected View inflatePreview(AppWidgetConfig config, int layoutId, int[] slotIds, int[] nameIds, int[] amountIds) {
        View view = LayoutInflater.from(this).inflate(layoutId, null);
        GradientDrawable background = new GradientDrawable();
        // The background takes the skin's themed content background with the config's alpha, and
        // uses the config radius in pixels for its corners.
        int color = getResources().getColor(ThemeUtils.getThemedResourceId(this, R.color.skin_content_background, config.style));
        background.setColor(ColorUtils.withAlpha(color, config.getAlpha()));
        background.setCornerRadius(config.radius);
        view.setBackground(background);
        // A null item list counts as zero items, so every slot is hidden.
        int count = config.items == null ? 0 : config.items.size();
        for (int i = 0; i < slotIds.length; i++) {
            // With two items and three slot ids, the third slot is set to GONE. nameIds and
            // amountIds must be at least as long as slotIds, and items beyond the slot count are
            // not shown.
            if (i >= count) {
                view.findViewById(slotIds[i]).setVisibility(View.GONE);
                continue;
            }
            WidgetItem item = config.items.get(i);
            TextView nameView = view.findViewById(nameIds[i]);
            nameView.setText(item.getTitle(this));
            ThemeUtils.applyTextColor(nameView, this, R.color.skin_content_foreground_secondary, config.style);
            TextView amountView = view.findViewById(amountIds[i]);
            amountView.setText(item.getFormattedAmount(this));
            // The amount colour follows the item type and amount, while names always use the
            // secondary foreground.
            applyTextStyle(this, item, view, amountIds[i], item.amount, config.style);
        }
        return view;
    }

    /**
     * 圆角最大为预览高度的一半
     */
    protected int computePreviewRadius(View preview) {
        ViewUtils.measureView(preview);
        // For example, a preview measured at 120 px high allows at most a 60 px radius.
        return preview.getMeasuredHeight() / 2;
    }

    private void showStyleDialog() {
        // The dialog is built once and then shown again, so its entries are fixed at first use.
        if (skinDialog != null) {
            skinDialog.show();
            return;
        }

        skinDialog = new ListDialog(this);
        skinDialog.setTitle(R.string.setting_skin_style);

        final ThemeMode[] modes = ThemeMode.values();
        for (int i = 0; i < modes.length; i++) {
            // Copied into a final local so each click listener keeps its own index.
            final int index = i;
            skinDialog.add(modes[i].getDisplayName(getApplicationContext()), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThemeMode skinStyle = modes[index];
                    if (skinStyle == ThemeMode.NIGHT) {//夜间主题需要vip
                        if (!getPreferenceManager().isPremium()) {
                            ActivityNavigator.openVipMember(AbstractSelectDisplayDataActivity.this);
                            return;
                        }
                    }

                    // Any style other than night, or night for a premium user, is written to the
                    // config and shown in the label and preview at once.
                    widgetConfig.style = skinStyle;
                    styleText.setText(widgetConfig.style.getDisplayName(getApplicationContext()));
                    refreshPreview();
                }
            });
        }

        skinDialog.setCancelable(true);
        skinDialog.setCanceledOnTouchOutside(true);
        skinDialog.show();
    }

    private void showDataDialog() {
        if (dataDialog != null) {
            // Unlike the style dialog, this one is rebuilt each time so its check marks match the
            // current config.
            dataDialog.dismiss();
        }

        dataDialog = new MultiSelectDialog(this);
        dataDialog.setItems(dataOptions);

        // The selection flags are set on the shared option objects themselves, marking those the
        // config already holds; with no config items, all flags are cleared.
        for (int i = 0; i < dataOptions.size(); i++) {
            WidgetItem item = dataOptions.get(i);
            if (widgetConfig.items != null && !widgetConfig.items.isEmpty()) {
                boolean selected = widgetConfig.items.contains(item);
                item.setSelected(selected);
            } else {
                item.setSelected(false);
            }
        }

        // Single choice ignores getMinSelect and getMaxSelect; otherwise both limits go to the
        // dialog.
        if (isSingleSelect()) {
            dataDialog.setSingleChoice();
        } else {
            dataDialog.setMinCount(getMinSelect());
            dataDialog.setMaxCount(getMaxSelect());
        }
        dataDialog.setTitle(R.string.appwidget_display_data);
        dataDialog.setOnSelectedListener(new MultiSelectDialog.OnSelectedListener() {
            @Override
            public void onSelected(List<Displayable> selectedItems) {
                // A null or empty result clears the config's items and redraws both the label and
                // the preview.
                if (selectedItems == null || selectedItems.isEmpty()) {
                    widgetConfig.clearItems();
                    refreshDataText();
                    refreshPreview();
                    return;
                }

                widgetConfig.clearItems();
                for (int i = 0; i < selectedItems.size(); i++) {
                    Displayable item = selectedItems.get(i);
                    // The cast relies on the dialog returning the WidgetItem objects it was given
                    // in setItems.
                    widgetConfig.addItem((WidgetItem) item);
                }
                refreshDataText();
                refreshPreview();

            }
        });

        dataDialog.show();
    }
}
