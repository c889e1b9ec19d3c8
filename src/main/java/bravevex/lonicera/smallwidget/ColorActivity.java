/*
 * Lets the user choose a widget foreground or background from sections of solid colours, gradient
 * presets and pictures, each shown as a grid inside one list row. A choice is returned to the
 * caller as the string form of the item in the "color" extra. The "add" tile opens an image
 * picker, and the path of the picked image is returned. Long-pressing a picture hides it by
 * recording its file name in deletes.json inside the group's image directory. readIntent must run
 * before setupPicker, because the image directory depends on group and the list adapter reads
 * sections.
 */
package bravevex.lonicera.smallwidget;


import bravevex.lonicera.R;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.widget.CircleImageView;
import bravevex.lonicera.widget.MonoLinearView;
import bravevex.lonicera.widget.RoundedImageView;

import org.json.JSONArray;

import bravevex.lonicera.util.OrderedMap;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.util.FileUtils;
import bravevex.android.sdk.imagepicker.ImageSourceDialog;
import bravevex.lonicera.util.StorageDirs;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.theme.ThemeMode;

public class ColorActivity extends TitleActivity {
    /**
     * Only chooses the title shown by setupPicker.
     */
    public boolean isForBackground = true;
    /**
     * Compared with each item's toString to decide which cell shows the check mark.
     */
    public String selectedColor;
    public ImageSourceDialog imagePicker;

    /**
     * Passed to the image picker together with desiredHeight as the desired output size.
     */
    public int desiredWidth;

    public int desiredHeight;

    /**
     * Maps each section title to its list of items: Integer colours, GradientColor presets,
     * picture path strings, and the "add" marker.
     */
    public final OrderedMap sections = new OrderedMap();

    /**
     * The same list object is stored as the picture section, so clearing and refilling it in
     * loadImages updates that section in place.
     */
    public final ArrayList imagePaths = new ArrayList();

    /**
     * Names the subdirectory that holds the pictures and the asset folder they are copied from.
     */
    public String group;

    public BaseAdapter adapter;

    private void readIntent() {
        Intent intent = getIntent();
        this.isForBackground = intent.getBooleanExtra("isForBackground", true);
        this.selectedColor = intent.getStringExtra("selectedColor");

        // These locals are used only to build a default group; for example, width 4 and height 2
        // give the group "4x2".
        int desiredWidth = intent.getIntExtra("width", 0);
        int desiredHeight = intent.getIntExtra("height", 0);
        this.desiredWidth = intent.getIntExtra("desiredWidth", 0);
        this.desiredHeight = intent.getIntExtra("desiredHeight", 0);

        this.group = intent.getStringExtra("group");
        if (TextUtils.isEmpty(group)) {
            group = desiredWidth + "x" + desiredHeight;
        }

        List colors = GradientColor.getPresets();

        // Runs before the two puts below, so the picture section is put into sections first.
        loadImages();

        this.sections.put(getString(R.string.solid_color), new ArrayList(Arrays.asList(ColorPalette.COLORS)));
        this.sections.put(getString(R.string.gradient_color), new ArrayList(colors));
    }

    private void setupPicker() {
        if (isForBackground) {
            setTitle(R.string.background_color);
        } else {
            setTitle(R.string.foreground_color);
        }
        setMoreEnabled(false);

        ((ListView) findViewById(R.id.list_view)).setAdapter(adapter = new ColorListAdapter());

        this.imagePicker = new ImageSourceDialog(this);
        imagePicker.setDesiredSize(desiredWidth, desiredHeight);
        // 8 * 1024 * 1024 = 8,388,608 bytes, which is 8 MiB.
        imagePicker.setMaxFileSize(8 * 1024 * 1024L);
        // Picked images are written into the same group directory that loadImages lists, so they
        // show up as pictures on later loads.
        imagePicker.setOutputDir(StorageDirs.getWidgetImageDir(this, group));
        imagePicker.setCallback(new ImageSourceDialog.ImagesCallback() {
            @Override
            public void onImagesSelected(ArrayList paths) {
                // Only the first returned path is used, and it is returned as the selected value.
                finishWithColor(((Uri) paths.get(0)).getPath());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // imagePicker is created in onCreate, so it exists before any result arrives.
        imagePicker.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_widget_color);
        readIntent();
        setupPicker();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        imagePicker.handlePermissionResult(requestCode, permissions, grantResults);
    }

    public final void hideImage(String path) {
        // Empty paths and files that no longer exist are ignored.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            return;
        }

        // 只记录被隐藏的文件名，不删除文件本身
        List deletes = loadDeletedNames();
        // A name already recorded is not added again, so the list holds no duplicates.
        if (deletes.contains(file.getName())) {
            return;
        }
        deletes.add(file.getName());
        File dir = StorageDirs.getWidgetImageDir(this, group);
        File deletesFile = new File(dir, "deletes.json");
        JSONArray array = new JSONArray(deletes);
        try {
            // If the write fails the error is only printed, so the hidden state is not saved and
            // the image reappears on the next load.
            FileUtils.writeString(deletesFile, array.toString(), "utf-8", false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty list when deletes.json is missing or cannot be read or parsed, so a corrupt
     * file makes every picture visible again.
     */
    public final List loadDeletedNames() {
        File dir = StorageDirs.getWidgetImageDir(this, group);
        File deletesFile = new File(dir, "deletes.json");
        if (!deletesFile.exists()) {
            return new ArrayList();
        }
        try {
            String content = FileUtils.readString(deletesFile, "utf-8");

            JSONArray array = new JSONArray(content);

            List deletes = new ArrayList();
            for (int i = 0; i < array.length(); i++) {
                deletes.add(array.getString(i));
            }

            return deletes;
        } catch (Throwable e) {
            return new ArrayList();
        }
    }

    public final void loadImages() {
        File dir = StorageDirs.getWidgetImageDir(this, group);
        // Bundled assets for this group are copied into the directory before it is listed, so
        // bundled and user pictures share one folder.
        FileUtils.copyAssets(this, "widget_images/" + group, dir);

        // Cleared because the same list object backs the picture section.
        imagePaths.clear();

        File[] images = dir.listFiles();
        if (images != null && images.length > 0) {
            // Sorted oldest first by modification time, so newly added pictures appear near the
            // end, just before the add tile.
            Arrays.sort(images, new Comparator<File>() {
                @Override
                public int compare(File img1, File img2) {
                    return Long.compare(img1.lastModified(), img2.lastModified());
                }
            });

            List deletes = loadDeletedNames();

            for (File image : images) {
                if (deletes.contains(image.getName())) {
                    continue;
                }
                // Skips every name ending in "json", which includes deletes.json itself.
                if (image.getName().endsWith("json")) {
                    continue;
                }
                imagePaths.add(image.getAbsolutePath());
            }
        }

        // The "add" marker is always appended last, so the picture section is never empty.
        imagePaths.add("add");

        // Put only on the first call; later calls refill the list that is already stored.
        if (!sections.containsKey(getString(R.string.picture))) {
            sections.put(getString(R.string.picture), imagePaths);
        }
    }

    /**
     * For an Integer the result is its decimal string, so Color.WHITE (0xFFFFFFFF) becomes "-1"; a
     * picture path is returned unchanged.
     */
    public final void finishWithColor(Object color) {
        Intent intent = new Intent();
        intent.putExtra("color", color.toString());

        setResult(RESULT_OK, intent);

        finish();
    }

    public final void confirmDelete(final String path) {
        showTwoButtonDialog(getString(R.string.delete), getString(R.string.delete_picture_hint), getString(R.string.delete), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                dismissConfirmDialog();

                // The image is hidden and the list is reloaded before the outer adapter is
                // notified, so every section grid is rebuilt from the new list.
                hideImage(path);

                loadImages();

                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * One list row per section; each row holds a grid of that section's items.
     */
    public class ColorListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return sections.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ColorActivity.this).inflate(R.layout.item_widget_color_group, null);
            }
            TextView tvTitle = convertView.findViewById(R.id.title_tv);
            MonoLinearView grid = convertView.findViewById(R.id.grid_view);

            // Title and items are read by position from the ordered map, so the rows follow the
            // map's order.
            String title = (String) sections.keyAt(position);
            List items = (List) sections.valueAt(position);

            tvTitle.setText(title);

            // Pictures use 4 columns and colours use 6, which makes picture cells larger.
            if (title.equals(getString(R.string.picture))) {
                grid.setColumnCount(4);
            } else {
                grid.setColumnCount(6);
            }
            grid.setDividerVertical(DensityUtils.dpToPx(getApplicationContext(), 16.0f));
            grid.setDividerHorizontal(DensityUtils.dpToPx(getApplicationContext(), 16.0f));

            // A new grid adapter is set on every bind, even when the row view is reused.
            grid.setAdapter(new ColorImageAdapter(grid, items));

            return convertView;
        }
    }

    /**
     * Renders one section's items as square cells, marks the selected one, and handles tap and
     * long-press.
     */
    public class ColorImageAdapter extends BaseAdapter {
        public final List items;
        public final MonoLinearView grid;

        public ColorImageAdapter(MonoLinearView grid, List items) {
            this.grid = grid;
            this.items = items;
        }

        public final void setItemSize(View view) {
            // Cell side = (screen width − 2 × 16 dp − divider × (columns − 1)) / columns; with
            // 1080 px and 48 px per 16 dp, six columns give (1080 − 96 − 240) / 6 = 124 px.
            int size = (getResources().getDisplayMetrics().widthPixels - DensityUtils.dpToPx(getApplicationContext(), 16.0f) * 2 - grid.getDividerHorizontal() * (grid.getColumnCount() - 1)) / grid.getColumnCount();
            view.setLayoutParams(new FrameLayout.LayoutParams(size, size));
        }

        public final void setImage(RoundedImageView ivImage, Object colorOrImage) {
            // Starts from a neutral filter, scale type and radius before applying the settings for
            // the item's kind.
            ivImage.clearColorFilter();
            ivImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ivImage.setRadius(0.0f);

            // Integer items are solid colours and are drawn with 8 dp rounded corners.
            if (colorOrImage instanceof Integer) {
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(((Integer) colorOrImage).intValue());
                drawable.setCornerRadius(DensityUtils.dpToPx(getApplicationContext(), 8.0f));

                boolean isDarkMode = getPreferenceManager().getSkinStyle(getResources().getConfiguration()) == ThemeMode.NIGHT;
                // Opaque white and opaque black get a thin border when they
                // match the background of the current mode and would otherwise vanish.
                if ((colorOrImage.equals(Color.WHITE) && !isDarkMode) || (colorOrImage.equals(Color.BLACK) && isDarkMode)) {
                    drawable.setStroke(DensityUtils.dpToPx(getApplicationContext(), 0.5f), getResources().getColor(R.color.border));
                }

                ivImage.setImageDrawable(drawable);
            } else if (colorOrImage instanceof GradientColor) {
                ivImage.setRadius(DensityUtils.dpToPx(getApplicationContext(), 8.0f));
                ivImage.setImageDrawable(new GradientColorDrawable((GradientColor) colorOrImage));
            } else if (colorOrImage instanceof String) {
                // The "add" marker gets a bordered background and a tinted plus icon that is
                // centred and not cropped.
                if ("add".equals(colorOrImage)) {
                    ivImage.setBackgroundResource(R.drawable.add_background);
                    ivImage.setBackground(DrawableFactory.createStrokedBackground(getApplicationContext(), getResources().getColor(R.color.border), 8));
                    ivImage.setImageResource(R.drawable.ic_add);
                    ivImage.setColorFilter(getResources().getColor(R.color.icon_tint));
                    ivImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                } else {
                    ivImage.setRadius(DensityUtils.dpToPx(getApplicationContext(), 8.0f));
                    // Any other string is treated as a local file path.
                    ivImage.setImageURI(Uri.fromFile(new File((String) colorOrImage)));
                }
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated every time; convertView is never reused here.
            convertView = LayoutInflater.from(ColorActivity.this).inflate(R.layout.item_widget_color, null);
            final RoundedImageView ivImage = convertView.findViewById(R.id.color_iv);
            CircleImageView ivSelector = convertView.findViewById(R.id.selected_iv);
            final Object item = items.get(position);

            setItemSize(ivImage);

            setImage(ivImage, item);

            // The check mark uses black on the white cell and white on every other cell, so it
            // stays visible.
            int defaultBorderColor = item.equals(Color.WHITE) ? Color.BLACK : Color.WHITE;
            ivSelector.setBorderColor(defaultBorderColor);
            ivSelector.setBorderWidth(DensityUtils.dpToPx(getApplicationContext(), 1.0f));
            ivSelector.setColorFilter(defaultBorderColor);
            // The comparison uses the same toString form that finishWithColor returns, so a value
            // returned earlier is shown as selected.
            if (item.toString().equals(selectedColor)) {
                ivSelector.setImageDrawable(getDrawable(R.drawable.ic_checked));
                ivSelector.setVisibility(View.VISIBLE);
            } else {
                ivSelector.setVisibility(View.GONE);
            }

            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // The "add" cell opens the picker options, and every other cell returns its
                    // item right away.
                    if ("add".equals(item)) {
                        imagePicker.showOptions(1);
                    } else {
                        finishWithColor(item);
                    }
                }
            });
            // Long-press deletion applies only to picture paths; other cells have their long-click
            // listener cleared.
            if (item instanceof String && !"add".equals(item)) {
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        confirmDelete((String) item);

                        return true;
                    }
                });
            } else {
                convertView.setOnLongClickListener(null);
            }

            return convertView;
        }
    }
}
