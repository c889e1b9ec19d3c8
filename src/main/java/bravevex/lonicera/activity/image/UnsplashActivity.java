/*
 * Shows a two-column, paged list of photos that the user can filter by category and pick one from,
 * returning the chosen image to the caller as a file URI. onCreate builds the views and requests
 * page 1. Each finished request goes through onPhotosLoaded into the shared photos list, and
 * PhotoAdapter then renders that list two photos per row. Scrolling to the bottom or tapping a
 * category tab changes page and categoryPosition before calling loadPhotos again, so those two
 * fields must be set before each load. Tapping a photo downloads its full image and finishes with
 * RESULT_OK.
 */
package bravevex.lonicera.activity.image;


import bravevex.lonicera.R;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.widget.RoundedImageView;
import bravevex.lonicera.widget.TabIndicator;

import bravevex.lonicera.util.BrowserUtils;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.android.sdk.image.ImageLoadListener;
import bravevex.lonicera.util.ImageLoader;
import bravevex.android.sdk.http.TaskExecutor;

/**
 * unsplash图库
 */
public class UnsplashActivity extends TitleActivity {
    /**
     * Search queries indexed by categoryPosition; index 0 is never sent, because position 0 means
     * the unfiltered list.
     */
    private static final String[] CATEGORIES = new String[]{
            "Editorial", "fresh", "Gradient", "Wallpaper", "Background", "Cover", "Word",
            "light and shadow", "White", "Dream", "Pretty", "Scenery", "Pure color", "Sky", "Happy people", "Animal", "Art"};

    /**
     * Flat list shared by the loader callback and PhotoAdapter; each list row shows photos at
     * indexes 2n and 2n+1.
     */
    private final List<Photo> photos = new ArrayList<>();
    private HorizontalScrollView tabScrollView;
    private ListView listView;
    private BaseAdapter gridAdapter;

    /**
     * Selected tab index and current page; both are read by loadPhotos and the tab adapter and
     * reset together on a tab click.
     */
    private int categoryPosition;
    private int page = 1;

    private void initViews() {
        setTitleText("Unsplash");
        setMoreEnabled(false);

        TabIndicator tabIndicator = findViewById(R.id.tab_indicator);
        tabScrollView = findViewById(R.id.tab_scroll_view);
        // Tab labels come from the resource array, while the clicked tab's position indexes
        // CATEGORIES for the query.
        String[] tabs = getResources().getStringArray(R.array.unsplash_categories);
        tabIndicator.setAdapter(new CategoryAdapter(tabs));

        listView = findViewById(R.id.list_view);
        gridAdapter = new PhotoAdapter();
        listView.setAdapter(gridAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // load the next page when scrolled to the bottom, up to 10 pages
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && view.getLastVisiblePosition() == view.getCount() - 1
                        && page < 10) {
                    page++;
                    loadPhotos();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    private void loadPhotos() {
        PhotoListRequest request;
        // Position 0 or below uses the plain list request with no query; any other position
        // searches by that category text.
        if (categoryPosition <= 0) {
            request = new PhotoListRequest();
        } else {
            request = new SearchPhotoRequest().setQuery(CATEGORIES[categoryPosition]);
        }
        request.setPage(page);
        request.setCallback(new ResultCallback() {
            @Override
            public void onResult(int id, Object result, Exception exception) {
                // The result is cast unchecked to a photo list; a null result is handled below.
                onPhotosLoaded(id, (List<Photo>) result, exception);
            }

            public void onPhotosLoaded(int id, List<Photo> result, Exception exception) {
                dismissWaitDialog();

                if (exception != null) {
                    // Step back so the failed page is requested again on the next scroll.
                    if (page > 1) {
                        page--;
                    }
                    showToastRes(R.string.app_load_failed);
                    return;
                }

                // Page 1 clears the old photos, so switching category replaces the list while
                // later pages append to it.
                if (page == 1) {
                    photos.clear();
                }
                if (result != null && !result.isEmpty()) {
                    photos.addAll(result);
                }

                refreshAdapter();
            }
        });
        // The wait dialog shown here is dismissed at the start of the callback on both the success
        // and the failure path.
        showWaitDialog();
        TaskExecutor.execute(request);
    }

    private void refreshAdapter() {
        gridAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unsplash);
        initViews();
        loadPhotos();
    }

    private class CategoryAdapter extends TabIndicator.TabAdapter {
        public CategoryAdapter(String[] tabs) {
            super(tabs);
        }

        @Override
        public TextView getTabView(final int position, View convertView, ViewGroup parent) {
            TextView categoryTv = new TextView(UnsplashActivity.this);

            categoryTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.tab_text_size));
            int h = DensityUtils.dpToPx(getApplicationContext(), 16);
            int v = DensityUtils.dpToPx(getApplicationContext(), 12);
            categoryTv.setPadding(h, v, h, v);
            // Text colour depends on categoryPosition at bind time, so notifying this adapter
            // after a click recolours every tab.
            if (categoryPosition == position) {
                categoryTv.setTextColor(getResources().getColor(R.color.tab_selected));
            } else {
                categoryTv.setTextColor(getResources().getColor(R.color.tab_normal));
            }
            categoryTv.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // State is reset before the delayed load, so the request built in loadPhotos
                    // uses the new category and page 1, and the page-1 branch clears the previous
                    // photos.
                    categoryPosition = position;
                    page = 1;
                    listView.setSelection(0);
                    scrollToTab(v);
                    // The tab redraw and the new request run together 50 ms after the click via
                    // the activity's handler, not inside the click itself.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CategoryAdapter.this.notifyDataSetChanged();
                            loadPhotos();
                        }
                    }, 50);
                }
            });

            return categoryTv;
        }

        private void scrollToTab(View target) {
            int scrollX = tabScrollView.getScrollX();
            int tabScrollViewWidth = tabScrollView.getWidth();
            // Horizontal centre of the tapped tab, in the scroll view's content coordinates.
            int targetX = (target.getLeft() + target.getRight()) / 2;

            int middle = tabScrollViewWidth / 2;
            // With a scroll view 400 px wide (middle 200), a tab centred at 600 and scrollX 0, the
            // second condition holds and the view scrolls to 400, putting the tab in the middle;
            // the result is clamped at 0 for tabs near the start.
            if ((targetX < middle && targetX < scrollX) || (targetX > middle && targetX > scrollX)) {
                int scrollTo = Math.max(targetX - middle, 0);
                tabScrollView.smoothScrollTo(scrollTo, 0);
            } else if (targetX < middle && targetX > scrollX && scrollX > 0) {
                tabScrollView.smoothScrollTo(0, 0);
            }
        }

    }

    private void selectPhoto(final Photo photo) {
        // The download task runs on its own, and nothing below waits for its result.
        TaskExecutor.execute(new DownloadTask(photo.downloadUrl));

        showLoadingDialogRes(R.string.loading);
        ImageLoader.loadNetworkImage(this, photo.imageUrl, null, null, new ImageLoadListener() {
                    @Override
                    public void onLoadingComplete(Bitmap drawable, View target) {
                        dismissLoadingDialog();

                        Intent data = new Intent();
                        // The returned URI points to the file cached under imageUrl, so it relies
                        // on that cache entry existing once loading completes.
                        data.putExtra("uri", Uri.fromFile(getFileCache().get(photo.imageUrl)).toString());
                        setResult(RESULT_OK, data);
                        finish();
                    }

                    @Override
                    public void onLoadingFailed(Throwable e, View target) {
                        dismissLoadingDialog();
                    }
                });
    }

    private final class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Rows hold two photos each, so 5 photos give 5/2+1 = 3 rows and 4 photos give 2.
            if (photos.size() % 2 == 0) {
                return photos.size() / 2;
            }
            return photos.size() / 2 + 1;
        }

        @Override
        public Object getItem(int position) {
            // Returns only the left photo of the row; the right one is fetched separately in
            // getView.
            return photos.get(position * 2);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(UnsplashActivity.this).inflate(R.layout.item_unsplash, null);
            }
            RoundedImageView leftImg = convertView.findViewById(R.id.left_image);
            TextView leftTitleTv = convertView.findViewById(R.id.left_title);
            RoundedImageView rightImg = convertView.findViewById(R.id.right_image);
            TextView rightTitleTv = convertView.findViewById(R.id.right_title);

            final Photo left = photos.get(position * 2);
            final Photo right;
            // In the last row of an odd-sized list, position*2+1 equals photos.size(), so the
            // right slot stays null and is hidden.
            if (position * 2 + 1 < photos.size()) {
                right = photos.get(position * 2 + 1);
            } else {
                right = null;
            }

            bindItem(left, leftImg, leftTitleTv);
            bindItem(right, rightImg, rightTitleTv);

            return convertView;
        }

        private void bindItem(final Photo photo, RoundedImageView imageView, TextView titleTv) {
            // Size is applied before the null check, so a hidden right slot still takes up its
            // space and keeps the left photo at half width.
            setItemSize(imageView);

            if (photo == null) {
                // INVISIBLE rather than GONE keeps the slot's layout space, and it also resets a
                // recycled row that previously showed a photo.
                imageView.setVisibility(View.INVISIBLE);
                titleTv.setVisibility(View.INVISIBLE);
                return;
            }
            imageView.setVisibility(View.VISIBLE);
            titleTv.setVisibility(View.VISIBLE);

            imageView.setRadius(DensityUtils.dpToPx(getApplicationContext(), 6));

            titleTv.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // A title tap opens the photo's link only when one is present; an empty or
                    // null link does nothing.
                    if (!TextUtils.isEmpty(photo.link)) {
                        BrowserUtils.openUrl(UnsplashActivity.this, photo.link);
                    }
                }
            });
            titleTv.setText(photo.title);
            ImageLoader.loadNetworkImage(UnsplashActivity.this, photo.thumbUrl, imageView, null, null);
            imageView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    selectPhoto(photo);
                }
            });
        }

        private void setItemSize(View view) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Screen width minus three 16 dp gaps, halved for two columns; at 1080 px and density
            // 3 this is (1080 - 144) / 2 = 468 px wide and (int)(468 * 0.618) = 289 px high.
            int width = metrics.widthPixels - DensityUtils.dpToPx(getApplicationContext(), 16) * 3;
            width /= 2;
            int height = (int) (width * 0.618f);
            view.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        }
    }
}
