/*
 * Grid picker over the device's images grouped by folder, which returns the chosen content URIs to
 * the caller. readArguments reads maxCount and any saved folder and selections, and bindViews
 * builds the title actions and the three-column grid. loadImages runs ImageFinder.listImageFolders
 * through TaskExecutor, then applyFolders fills folderImages, folderNames and images and prunes
 * selections. Tapping the title opens a popup of folders, and choosing one swaps the images and
 * clears the selections. Tapping a cell toggles it in selections, whose order numbers the cells;
 * with maxCount 1 the first pick finishes at once, otherwise the save action returns the list.
 */
package bravevex.lonicera.activity.image;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import bravevex.android.sdk.http.AsyncCallback;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.android.sdk.image.RemoteImageLoader;
import bravevex.lonicera.R;
import bravevex.lonicera.widget.statusbar.StatusBarHelper;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.util.CommonUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.PopupMenu;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 选择图片
 */
public class ImageSelectActivity extends TitleActivity {
    /**
     * Upper bound on selections, from the "maxCount" extra with a default of 1; a value of 1 or
     * less hides the save action and the order badges.
     */
    private int maxCount;
    /**
     * Ordered picks: position + 1 is the number shown on the cell, and onSaveInstanceState stores
     * this list.
     */
    private ArrayList<ImageItem> selections = new ArrayList<>();
    /**
     * Copy of the current folder's list that backs the grid adapter; it is cleared and refilled in
     * place.
     */
    private List<ImageItem> images = new ArrayList<>();
    /**
     * Result of ImageFinder: null until loading finishes or when the query failed.
     */
    private LinkedHashMap<String, List<ImageItem>> folderImages;
    /**
     * Keys of folderImages in map order, so the popup lists the whole-library entry first.
     */
    private List<String> folderNames;

    //View
    private GridView imageGrid;

    //数据适配器
    private BaseAdapter adapter;
    //目录选择弹窗
    private PopupMenu folderPopup;
    //当前选中的文件夹名称
    private String currentFolder;

    private void loadImages() {
        TaskExecutor.execute(new AsyncCallback() {

            @Override
            public void onStart() {
                showWaitDialog();
            }

            @Override
            public Object getResult() {
                return findFolders();
            }

            private LinkedHashMap<String, List<ImageItem>> findFolders() {
                return ImageFinder.listImageFolders(getApplicationContext());
            }

            @Override
            public void onResult(Object result) {
                // The cast matches what getResult returns; a null map from a failed query is
                // passed straight through.
                applyFolders((LinkedHashMap<String, List<ImageItem>>) result);
            }

            public void applyFolders(LinkedHashMap<String, List<ImageItem>> allImages) {
                // Closes the wait dialog that onStart opened.
                dismissWaitDialog();

                folderImages = allImages;

                if (folderImages != null && !folderImages.isEmpty()) {
                    folderNames = new ArrayList<>(folderImages.keySet());
                }

                // A restored folder is kept only if it still exists; otherwise the first key, the
                // whole-library entry, is chosen, and selections are dropped because they belonged
                // to another folder.
                if (folderNames == null || folderNames.isEmpty()) {
                    currentFolder = null;
                    selections.clear();
                } else if (!folderNames.contains(currentFolder)) {
                    currentFolder = folderNames.get(0);
                    selections.clear();
                }

                images.clear();
                if (!TextUtils.isEmpty(currentFolder)) {
                    List<ImageItem> imageList = folderImages.get(currentFolder);
                    if (imageList != null && !imageList.isEmpty()) {
                        images.addAll(imageList);
                    }
                }

                //如果已选中项在当前图片列表中不存在，将其移除
                if (!selections.isEmpty()) {
                    // i-- keeps the loop on the element that slid into the removed slot; e.g. with
                    // [A, B, C] where B is gone, C is checked next at index 1. Matching uses
                    // ImageItem equality.
                    for (int i = 0; i < selections.size(); i++) {
                        if (!images.contains(selections.get(i))) {
                            selections.remove(i);
                            i--;
                        }
                    }
                }

                // The popup is rebuilt after each load so its labels carry current image counts.
                buildFolderPopup();
                refreshGrid();
            }

        }, 0L);
    }

    private void refreshGrid() {
        setTitleText(folderTitle(currentFolder));
        adapter.notifyDataSetChanged();
    }

    private void bindViews() {
        setMoreEnabled(false);

        if (getPreferenceManager().isSteepStatusbar()) {
            StatusBarHelper.setColor(this, getTitleBackgroundColor());
        }

        setTitleClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                showFolderPopup();
            }
        });

        ImageView saveView = addIconAction(R.drawable.ic_done_white_24dp, 0, null, getString(R.string.com_save));

        saveView.setPadding(DensityUtils.dpToPx(this, 16.0F), 0, DensityUtils.dpToPx(this, 16.0F), 0);
        saveView.setOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View v) {
                finishWithResult();
            }
        });
        saveView.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        // With single choice a tap already returns the result, so the save action is shown only
        // for multi-select.
        saveView.setVisibility(maxCount <= 1 ? View.GONE : View.VISIBLE);

        imageGrid = findViewById(R.id.lv);
        // Must match NUM_OF_COLUMNS in adjustItemSize so the square cells fill the width.
        imageGrid.setNumColumns(3);

        adapter = new GridAdapter();

        imageGrid.setAdapter(adapter);
    }

    private void buildFolderPopup() {
        // A fresh popup replaces the previous one on each load, and stays empty when there are no
        // folders.
        folderPopup = new PopupMenu(this);
        if (folderNames == null || folderNames.isEmpty()) {
            return;
        }

        for (int i = 0; i < folderNames.size(); i++) {
            final String folder = folderNames.get(i);
            folderPopup.addItem(folderTitle(folder), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectFolder(folder);
                }
            });
        }
    }

    private void readArguments(Bundle savedInstanceState) {
        // Read before the early return so a fresh start gets maxCount as well as a restored one.
        maxCount = getIntent().getIntExtra("maxCount", 1);

        if (savedInstanceState == null) {
            return;
        }

        currentFolder = savedInstanceState.getString("currentFolder");
        // Selections are saved only when non-empty, so a missing key falls back to a new list.
        selections = (ArrayList<ImageItem>) savedInstanceState.getSerializable("selections");
        if (selections == null) {
            selections = new ArrayList<>();
        }
    }

    private void showFolderPopup() {
        if (folderPopup == null) {
            return;
        }


        // The popup drops onto the title view itself with an 8 dp inset on both axes, because the
        // y offset minus the title height lifts it over the title. It is then resized to 65% of
        // the screen width, e.g. 702 px on a 1080 px wide display.
        final int offset = DensityUtils.dpToPx(getApplicationContext(), 8.0F);
        double width = getResources().getDisplayMetrics().widthPixels;
        folderPopup.showAsDropDown(getTitleView(), offset, -getTitleView().getHeight() + offset);
        folderPopup.getPopupWindow().update((int) (width * 0.65f), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void finishWithResult() {
        // No picks means RESULT_CANCELED with no data, so saving with nothing chosen acts like
        // backing out.
        if (selections == null || selections.isEmpty()) {
            setResult(Activity.RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            // Every pick's content URI goes into the "paths" extra in selection order, and the
            // first also becomes the intent data for callers that read a single result.
            ArrayList<Uri> paths = new ArrayList<>();
            for (int i = 0; i < selections.size(); i++) {
                paths.add(selections.get(i).getUri());
            }
            data.putParcelableArrayListExtra("paths", paths);
            data.setData(selections.get(0).getUri());
            setResult(Activity.RESULT_OK, data);
        }
        finish();
    }

    /**
     * The label is the key's last path segment plus the folder's image count; e.g.
     * "/storage/emulated/0/DCIM/Camera" holding 12 images gives "Camera (12)", and a null folder
     * gives " (0)".
     */
    private String folderTitle(String folder) {
        List<ImageItem> imageList = null;
        if (folderImages != null && !folderImages.isEmpty()) {
            imageList = folderImages.get(folder);
        }

        int imageCount = imageList != null ? imageList.size() : 0;
        return (folder != null ? new File(folder).getName() : "") + " (" + imageCount + ")";
    }

    private void selectFolder(String folderName) {
        // Picking the folder already shown keeps the current selections.
        if (CommonUtils.equal(currentFolder, folderName)) {
            return;
        }
        currentFolder = folderName;
        // Picks belong to the folder shown, so switching folders drops them.
        selections.clear();

        images.clear();
        List<ImageItem> imageList = folderImages.get(currentFolder);
        if (imageList != null && !imageList.isEmpty()) {
            images.addAll(imageList);
        }
        refreshGrid();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_select);

        readArguments(savedInstanceState);

        bindViews();

        loadImages();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-empty values are saved; readArguments copes with the missing keys.
        if (!TextUtils.isEmpty(currentFolder)) {
            outState.putString("currentFolder", currentFolder);
        }
        if (!selections.isEmpty()) {
            outState.putSerializable("selections", selections);
        }
    }

    private final class GridAdapter extends BaseAdapter {
        private final Drawable placeholderDrawable = createPlaceholderDrawable();
        private final Drawable checkDrawable = createCheckDrawable();

        /**
         * Empty white 2 dp ring used as the badge for unselected cells.
         */
        private Drawable createCheckDrawable() {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setStroke(DensityUtils.dpToPx(getApplicationContext(), 2.0F), getResources().getColor(R.color.white));
            return drawable;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final ImageItem item = (ImageItem) getItem(position);
            if (view == null) {
                view = LayoutInflater.from(ImageSelectActivity.this).inflate(R.layout.image_select_item, null);
                adjustItemSize(view);
            }

            ImageView imageIV = view.findViewById(R.id.iv);
            TextView serialTV = view.findViewById(R.id.num_tv);

            // Matching goes through ImageItem equality; the 1-based position becomes the badge
            // text, and picked images are darkened with a gray multiply filter.
            int index = selections.indexOf(item);
            if (index < 0) {
                ViewCompat.setBackground(serialTV, checkDrawable);
                serialTV.setText(null);
                imageIV.clearColorFilter();
            } else {
                ViewCompat.setBackground(serialTV, getResources().getDrawable(R.drawable.app_shape_circle_green));
                serialTV.setText(String.valueOf(index + 1));
                imageIV.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            }
            serialTV.setVisibility(maxCount <= 1 ? View.GONE : View.VISIBLE);

            RemoteImageLoader.load(getApplicationContext(), item.getUri(), imageIV, position, placeholderDrawable, getImageCache());

            // A new listener is set on each bind because a recycled view can show a different
            // item.
            view.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    if (selections.contains(item)) {
                        selections.remove(item);
                    } else {
                        // At the limit, tapping an unselected cell only shows a toast and changes
                        // nothing.
                        if (selections.size() >= maxCount) {
                            showToast(getString(R.string.com_select_max_count, maxCount));
                            return;
                        }
                        selections.add(item);

                        // Single choice returns right after the first pick, without the save
                        // action.
                        if (maxCount == 1) {
                            finishWithResult();
                        }
                    }
                    notifyDataSetChanged();
                }
            });
            return view;
        }

        private void adjustItemSize(View item) {
            final Resources resources = getResources();
            final DisplayMetrics dm = resources.getDisplayMetrics();
            final int VERTICAL_SPACE = DensityUtils.dpToPx(getApplicationContext(), 4.0F);
            final int NUM_OF_COLUMNS = 3;
            int width = dm.widthPixels;
            // Cell side = (screen width − 2 × 4 dp − 8 dp) / 3; e.g. 1080 px at 3 px per dp gives
            // (1080 − 24 − 24) / 3 = 344 px.
            int size = (width - VERTICAL_SPACE * 2 - DensityUtils.dpToPx(getApplicationContext(), 8.0F)) / NUM_OF_COLUMNS;
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(size, size);
            item.setLayoutParams(params);
        }

        private Drawable createPlaceholderDrawable() {
            GradientDrawable gradientDrawable = new GradientDrawable();
            // Solid divider-colored fill shown while a thumbnail loads.
            gradientDrawable.setColor(getResources().getColor(R.color.skin_content_divider));
            return gradientDrawable;
        }

    }

}
