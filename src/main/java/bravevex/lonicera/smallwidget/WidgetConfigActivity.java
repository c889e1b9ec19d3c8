/*
 * Lets the user configure a home-screen widget and see a live preview before saving.
 * loadWidgetConfig picks a WidgetManager from the launching intent and takes its WidgetConfig into
 * the shared widgetConfig field. initViews then wires controls whose listeners change that object
 * in place and call refreshPreview to redraw. Colour picks go to a picker activity and come back
 * through onActivityResult, keyed by request codes 11 and 12, while item slots are swapped through
 * WidgetItemDialog. Saving stores the config, broadcasts an update for the widget id and returns
 * the id plus the serialized config as the result.
 */
package bravevex.lonicera.smallwidget;


import bravevex.lonicera.R;
import android.Manifest;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.widget.LinearView;
import bravevex.lonicera.widget.RoundedImageView;

import bravevex.lonicera.widget.OptionDialog;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.lonicera.appwidget.WidgetItem;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.util.ColorUtils;
import bravevex.lonicera.model.ColorValue;
import androidx.palette.graphics.Palette;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.PermissionRequester;

/**
 * 窗口小部件配置界面
 */
public class WidgetConfigActivity extends TitleActivity {

    /**
     * Supplies the config, previews, item choices, unlock state and widget dimensions; assigned
     * once in loadWidgetConfig.
     */
    public WidgetManager widgetManager;
    /**
     * Edited in place by every control and written back to storage only in saveAndFinish.
     */
    public WidgetConfig widgetConfig;
    /**
     * Every item from WidgetItem.loadAll, handed to getItemChoices as the pool a slot can be
     * filled from.
     */
    public List<WidgetItem> widgetItems;
    /**
     * Created only when the config has at least one item, so it stays null for an empty item list.
     */
    public WidgetItemAdapter itemAdapter;
    public RoundedImageView foregroundColorView;
    public RoundedImageView backgroundColorView;

    public RoundedImageView wallpaperView;
    public TextView styleText;
    public ImageView previewView;

    /**
     * Only its darkness reaches createPreview. It starts as black and is replaced by the
     * wallpaper's dominant colour once storage permission is granted and a wallpaper loads.
     */
    public int backgroundColor = Color.BLACK;

    /**
     * Both dialogs are kept so that reopening one, or destroying the activity, dismisses the
     * earlier instance first.
     */
    public OptionDialog styleDialog;
    public WidgetItemDialog itemDialog;

    /**
     * Built before initViews because initViews issues the storage request through it.
     */
    public PermissionRequester permissionHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_config);
        permissionHelper = new PermissionRequester(this);

        // Order matters: initViews reads widgetManager and widgetConfig, and refreshPreview needs
        // the views that initViews looks up.
        loadWidgetConfig();
        initViews();

        refreshPreview();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps an open dialog from outliving the activity window.
        if (itemDialog != null) {
            itemDialog.dismiss();
        }

        if (styleDialog != null) {
            styleDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so the helper can call the PermissionCallback registered in initViews.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or missing data leaves the config unchanged and skips the redraw.
        if (resultCode == RESULT_OK && data != null) {
            // Code 11 comes from the foreground row. Picking a foreground also resets the stroke
            // to its contrast colour, so an earlier stroke choice is replaced.
            if (requestCode == 11) {
                widgetConfig.foregroundColor = new ColorValue(data.getStringExtra("color"));
                widgetConfig.strokeColor = new ColorValue(widgetConfig.foregroundColor.getContrastColor());
            } else if (requestCode == 12) {
                widgetConfig.strokeColor = new ColorValue(data.getStringExtra("color"));
            }
            refreshPreview();
        }
    }

    @Override
    public boolean shouldCheckAccount() {
        return false;
    }

    /**
     * Reads the widget id from the extras and falls back to INVALID_APPWIDGET_ID when there are no
     * extras or the key is absent. A "componentName" extra selects fromComponent; otherwise the
     * manager is resolved from the id alone.
     */
    private void loadWidgetConfig() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        if (bundle != null) {
            appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        ComponentName componentName = intent.getParcelableExtra("componentName");
        if (componentName != null) {
            widgetManager = WidgetManager.fromComponent(this, componentName, appWidgetId);
        } else {
            widgetManager = WidgetManager.fromWidgetId(this, appWidgetId);
        }
        widgetConfig = widgetManager.getConfig();
        // Loaded separately from the config's own items so the picker can offer items not
        // currently placed.
        widgetItems = WidgetItem.loadAll(this);
    }

    /**
     * Each control is first set from the current config, then given a listener that writes back
     * into widgetConfig and redraws.
     */
    private void initViews() {
        setMoreEnabled(false);
        setSwipeBackEnabled(false);
        setTitle(R.string.message_stats_widget);

        // The save icon carries 16dp of padding on both sides to widen its touch area.
        ImageView save = addIconAction(R.drawable.ic_action_done_24dp, 0, null, getString(R.string.common_save));
        save.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A locked manager sends the user to the membership screen instead of saving; the
                // edits stay in widgetConfig, so a later tap can still save.
                if (!widgetManager.isUnlocked()) {
                    ActivityNavigator.openVipMember(WidgetConfigActivity.this);
                    return;
                }

                saveAndFinish();
            }
        });
        save.setVisibility(View.VISIBLE);

        styleText = (TextView) findViewById(R.id.style_text);
        styleText.setText(widgetConfig.style.getName(this));
        findViewById(R.id.style_layout).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                showStyleDialog();
            }
        });

        // The switch icon is set both here on toggle and once below from the stored value, so it
        // always matches showTitle.
        final ImageView titleButton = (ImageView) findViewById(R.id.title_button);
        findViewById(R.id.title_button_layout).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                widgetConfig.showTitle = !widgetConfig.showTitle;
                if (widgetConfig.showTitle) {
                    titleButton.setImageResource(R.drawable.switch_on);
                } else {
                    titleButton.setImageResource(R.drawable.switch_off);
                }
                refreshPreview();
            }
        });
        if (widgetConfig.showTitle) {
            titleButton.setImageResource(R.drawable.switch_on);
        } else {
            titleButton.setImageResource(R.drawable.switch_off);
        }
        // Hiding the row when titles aren't supported leaves showTitle at whatever value was
        // loaded.
        if (!widgetManager.supportsTitle()) {
            findViewById(R.id.title_button_layout).setVisibility(View.GONE);
        }

        final ImageView listButton = (ImageView) findViewById(R.id.list_button);
        findViewById(R.id.list_button_layout).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // This toggle updates the flag and its icon, then redraws the preview.
                widgetConfig.showList = !widgetConfig.showList;
                if (widgetConfig.showList) {
                    listButton.setImageResource(R.drawable.switch_on);
                } else {
                    listButton.setImageResource(R.drawable.switch_off);
                }
                refreshPreview();
            }
        });
        if (widgetConfig.showList) {
            listButton.setImageResource(R.drawable.switch_on);
        } else {
            listButton.setImageResource(R.drawable.switch_off);
        }

        final LinearLayout itemListLayout = (LinearLayout) findViewById(R.id.item_list_layout);
        LinearView itemListView = (LinearView) findViewById(R.id.item_list);

        foregroundColorView = (RoundedImageView) findViewById(R.id.foreground_color_view);
        foregroundColorView.setRadius(DensityUtils.dpToPx(this, 8));

        backgroundColorView = (RoundedImageView) findViewById(R.id.background_color_view);
        backgroundColorView.setRadius(DensityUtils.dpToPx(this, 8));

        final SeekBar alphaBar = (SeekBar) findViewById(R.id.alpha_bar);
        final TextView alphaText = (TextView) findViewById(R.id.alpha_text);
        final SeekBar strokeAlphaBar = (SeekBar) findViewById(R.id.stroke_alpha_bar);
        final TextView strokeAlphaText = (TextView) findViewById(R.id.stroke_alpha_text);

        // Touches anywhere on the row are passed to its seek bar.
        ViewUtils.forwardTouchTo(findViewById(R.id.alpha_layout), alphaBar);
        ViewUtils.forwardTouchTo(findViewById(R.id.stroke_alpha_layout), strokeAlphaBar);

        final SeekBar scaleBar = (SeekBar) findViewById(R.id.scale_bar);
        final TextView scaleText = (TextView) findViewById(R.id.scale_text);
        final SeekBar spacingBar = (SeekBar) findViewById(R.id.spacing_bar);
        final TextView spacingText = (TextView) findViewById(R.id.spacing_text);
        final SeekBar sizeBar = (SeekBar) findViewById(R.id.size_bar);
        final TextView sizeText = (TextView) findViewById(R.id.size_text);

        ViewUtils.forwardTouchTo(findViewById(R.id.scale_layout), scaleBar);
        ViewUtils.forwardTouchTo(findViewById(R.id.spacing_layout), spacingBar);
        ViewUtils.forwardTouchTo(findViewById(R.id.size_layout), sizeBar);

        wallpaperView = (RoundedImageView) findViewById(R.id.wallpaper_view);
        wallpaperView.setRadius(DensityUtils.dpToPx(this, 16));
        wallpaperView.setFitImageSize(false);

        previewView = (ImageView) findViewById(R.id.preview_view);

        //  加载壁纸
        permissionHelper.request(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new PermissionRequester.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        // Any Throwable from reading the wallpaper is printed and treated as no
                        // wallpaper, which leaves the view blank and backgroundColor black.
                        Drawable wallpaper = null;
                        try {
                            wallpaper = WallpaperManager.getInstance(getApplicationContext()).getDrawable();
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                        if (wallpaper == null) {
                            return;
                        }
                        wallpaperView.setImageDrawable(wallpaper);
                        // Palette samples the wallpaper bitmap; getDominantColor(0) yields 0 when
                        // no swatch is found.
                        Palette palette = Palette.from(((BitmapDrawable) wallpaper).getBitmap()).generate();
                        backgroundColor = palette.getDominantColor(0);
                    }

                    @Override
                    public void onDenied() {
                        // Denial only shows a toast; the preview keeps using the default black
                        // background colour.
                        showToastRes(R.string.message_please_allow_storage_permission);
                    }
                });

        findViewById(R.id.foreground_color_layout).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // Request code 11 routes the result to foregroundColor in onActivityResult; the
                // current colour and the widget and cell sizes are passed along to the picker.
                ActivityNavigator.openColorPicker(WidgetConfigActivity.this, 11, true, widgetConfig.foregroundColor.toString(), widgetManager.getWidgetWidth(), widgetManager.getWidgetHeight(), widgetManager.getCellWidth(), widgetManager.getCellHeight());
            }
        });
        findViewById(R.id.background_color_layout).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // This row edits strokeColor, and its result returns under request code 12.
                ActivityNavigator.openColorPicker(WidgetConfigActivity.this, 12, false, widgetConfig.strokeColor.toString(), widgetManager.getWidgetWidth(), widgetManager.getWidgetHeight(), widgetManager.getCellWidth(), widgetManager.getCellHeight());
            }
        });

        // Alpha is kept as the raw 0–255 bar progress and shown as a fraction of 255; for example,
        // 128 gives 128/255 ≈ 0.50.
        alphaBar.setProgress(widgetConfig.alpha);
        alphaText.setText(MoneyFormatter.formatPercent(widgetConfig.alpha / 255f, 0, false));
        alphaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags write back, so setProgress calls don't alter the config or
                // trigger redraws.
                if (!fromUser) {
                    return;
                }

                widgetConfig.alpha = progress;
                alphaText.setText(MoneyFormatter.formatPercent(widgetConfig.alpha / 255f, 0, false));
                refreshPreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Stroke alpha follows the same 0–255 scheme as alpha.
        strokeAlphaBar.setProgress(widgetConfig.strokeAlpha);
        strokeAlphaText.setText(MoneyFormatter.formatPercent(widgetConfig.strokeAlpha / 255f, 0, false));
        strokeAlphaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }

                widgetConfig.strokeAlpha = progress;
                strokeAlphaText.setText(MoneyFormatter.formatPercent(widgetConfig.strokeAlpha / 255f, 0, false));
                refreshPreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Scale is stored as a fraction and the bar counts hundredths. For 0.85 the progress is
        // 85, and 85/100f returns 0.85; the int cast truncates, so 0.855 also becomes 85.
        scaleBar.setProgress((int) (widgetConfig.scale * 100.0));
        scaleText.setText(MoneyFormatter.formatPercent(widgetConfig.scale, 0, false));
        scaleBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }

                widgetConfig.scale = progress / 100f;
                scaleText.setText(MoneyFormatter.formatPercent(widgetConfig.scale, 0, false));
                refreshPreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Size uses the same hundredths mapping as scale.
        sizeBar.setProgress((int) (widgetConfig.size * 100.0));
        sizeText.setText(MoneyFormatter.formatPercent(widgetConfig.size, 0, false));
        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }

                widgetConfig.size = progress / 100f;
                sizeText.setText(MoneyFormatter.formatPercent(widgetConfig.size, 0, false));
                refreshPreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Spacing uses the same hundredths mapping, so spacing above 1.0 needs a bar maximum above
        // 100.
        spacingBar.setProgress((int) (widgetConfig.spacing * 100.0));
        spacingText.setText(MoneyFormatter.formatPercent(widgetConfig.spacing, 0, false));
        spacingBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }

                widgetConfig.spacing = progress / 100f;
                spacingText.setText(MoneyFormatter.formatPercent(widgetConfig.spacing, 0, false));
                refreshPreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        List<WidgetItem> items = widgetConfig.items;
        // The item section and its adapter exist only when the config holds items, so
        // showItemDialog is reachable only through adapter rows.
        if (items == null || items.isEmpty()) {
            itemListLayout.setVisibility(View.GONE);
        } else {
            itemListLayout.setVisibility(View.VISIBLE);

            // Dividers are one pixel tall, span the width and are inset 16dp on each side.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            layoutParams.leftMargin = DensityUtils.dpToPx(getApplicationContext(), 16);
            layoutParams.rightMargin = DensityUtils.dpToPx(getApplicationContext(), 16);

            itemListView.setDividerResource(R.color.divider_main);
            itemListView.setDividerLayoutParams(layoutParams);
            itemListView.setDividerEnabled(true);

            itemAdapter = new WidgetItemAdapter();
            itemListView.setAdapter(itemAdapter);
        }
    }

    /**
     * 保存并结束当前界面
     */
    public final void saveAndFinish() {
        // The result always carries the id and the serialized config, even when the id is invalid.
        Intent resulatIntent = new Intent();
        resulatIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetManager.getAppWidgetId());
        resulatIntent.putExtra("widgetData", widgetConfig.toString());
        // With a valid id, the config is persisted first and then an ACTION_APPWIDGET_UPDATE
        // broadcast for that one id asks the widget to redraw.
        if (widgetManager.getAppWidgetId() != AppWidgetManager.INVALID_APPWIDGET_ID) {
            widgetManager.saveConfig(widgetConfig);
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            int[] ids = {widgetManager.getAppWidgetId()};
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            sendBroadcast(intent);
        }
        setResult(RESULT_OK, resulatIntent);
        finish();
    }

    /**
     * Offers one option per WidgetStyle value in declaration order; each listener keeps its own
     * final copy of the index.
     */
    public final void showStyleDialog() {
        if (styleDialog != null) {
            styleDialog.dismiss();
        }
        styleDialog = new OptionDialog(this);
        styleDialog.setTitle(R.string.message_style);

        final WidgetConfig.WidgetStyle[] styles = WidgetConfig.WidgetStyle.values();
        for (int i = 0; i < styles.length; i++) {
            final int position = i;
            styleDialog.addOption(styles[i].getName(getApplicationContext()), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choosing a style updates the label right away and redraws the preview.
                    widgetConfig.style = styles[position];
                    styleText.setText(widgetConfig.style.getName(WidgetConfigActivity.this));
                    refreshPreview();
                }
            });
        }
        styleDialog.setCancelable(true);
        styleDialog.setCanceledOnTouchOutside(true);
        styleDialog.show();
    }

    /**
     * Choices come from getItemChoices for this slot. A selection replaces the entry at position
     * through remove then add, which keeps the list size and the other slots' order; the preview
     * and list rows are then redrawn.
     */
    public final void showItemDialog(final int position) {
        if (itemDialog != null) {
            itemDialog.dismiss();
        }
        itemDialog = new WidgetItemDialog(this, widgetManager.getItemChoices(position, widgetItems));
        itemDialog.setOnItemSelectListener(new WidgetItemDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(WidgetItem item) {
                widgetConfig.items.remove(position);
                widgetConfig.items.add(position, item);

                refreshPreview();
                // itemAdapter is non-null here because rows calling this method exist only after
                // the adapter was created.
                itemAdapter.notifyDataSetChanged();
            }
        });
        itemDialog.show();
    }

    public final void refreshPreview() {
        // createPreview receives whether the wallpaper colour is dark, which is black until the
        // wallpaper loads.
        Bitmap bm = widgetManager.createPreview(this, widgetConfig, ColorUtils.isDarkColor(backgroundColor),
                true);
        previewView.setImageBitmap(bm);

        // Both colour swatches are redrawn at 24dp square so they match any colour just picked.
        int size = DensityUtils.dpToPx(this, 24);
        foregroundColorView.setImageDrawable(widgetConfig.foregroundColor.getDrawable(this,
                size, size, true));

        backgroundColorView.setImageDrawable(widgetConfig.strokeColor.getDrawable(this,
                size, size, true));
    }

    /**
     * Reads widgetConfig.items directly, so slot replacements appear after notifyDataSetChanged.
     */
    public class WidgetItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return widgetConfig.items.size();
        }

        @Override
        public Object getItem(int position) {
            return widgetConfig.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // A row's id is simply its slot index.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            convertView = LayoutInflater.from(WidgetConfigActivity.this).inflate(R.layout.layout_widget_item, null);

            WidgetItem item = widgetConfig.items.get(position);
            TextView labelText = (TextView) convertView.findViewById(R.id.label_text);
            TextView amountText = (TextView) convertView.findViewById(R.id.amount_text);

            // Invalid items show a placeholder label and a blank amount.
            if (!item.isValid()) {
                labelText.setText(R.string.message_empty);
                amountText.setText("");
            } else {
                labelText.setText(item.getName());
                amountText.setText(item.getAmountText());
            }

            // Tapping a row opens the item picker for that slot, using the final position captured
            // for this row.
            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    showItemDialog(position);
                }
            });

            return convertView;
        }
    }

}
