/*
 * Full-screen swipeable viewer for image paths or cache keys passed in the launch intent, with
 * back, save-to-gallery, share and delete actions on a title bar that a tap toggles. readIntent
 * fills paths, currentIndex and the launch path currentPath, and initViews wires a ViewPager whose
 * PreviewAdapter builds one PhotoView per page. onCreate postpones the enter transition, and it
 * resumes once the launch image loads or fails. Page scrolling keeps currentIndex, the counter
 * text and a "shared.element.preview.image" event in step with the page shown. Deleting drops the
 * entry from paths, announces it on the event bus and closes the screen when nothing is left.
 */
package bravevex.lonicera.activity.image;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;

import bravevex.android.sdk.eventbus.Event;
import bravevex.android.sdk.eventbus.EventBus;
import bravevex.android.sdk.image.ImageLoadListener;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.util.CommonUtils;
import bravevex.lonicera.util.FileSharer;
import bravevex.lonicera.util.ImageLoader;
import bravevex.lonicera.util.MediaIndexer;
import bravevex.lonicera.util.TransitionUtils;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.widget.photoview.OnViewTapListener;
import bravevex.lonicera.widget.photoview.PhotoView;

/**
 * 图片预览
 */
public class ImagePreviewActivity extends BaseActivity {
    //要显示的图片路径的集合
    private ArrayList<String> paths = new ArrayList<>();
    //当前显示的图片序号
    private int currentIndex = 0;
    //删除图片事件的名字
    private String deleteEventName;

    //View
    private ViewPager viewPager;
    private RelativeLayout titleLayout;
    private TextView indexText;

    //page适配器
    private PreviewAdapter pagerAdapter;
    //删除文件确认对话框
    private ConfirmDialog deleteDialog;

    /**
     * Path shown when the screen opened; it is not changed afterwards and decides which page
     * resumes the postponed enter transition.
     */
    private String currentPath;

    /**
     * 读取启动参数
     */
    private void readIntent() {
        //获取当前点击查看大图的索引
        currentIndex = getIntent().getIntExtra("currentIndex", 0);
        deleteEventName = getIntent().getStringExtra("deleteEventName");
        ArrayList<String> paths = getIntent().getStringArrayListExtra("paths");
        if (paths != null && !paths.isEmpty()) {
            this.paths.addAll(paths);
        }
        // An index past the end falls back to 0, and so does any index when paths is empty; e.g.
        // currentIndex 5 with 3 paths shows the first image.
        if (currentIndex >= this.paths.size()) {
            currentIndex = 0;
        }
        // Stays null when no paths were passed, so no page can match it in the load callbacks.
        currentPath = this.paths.isEmpty() ? null : this.paths.get(currentIndex);
    }

    private void initViews() {
        viewPager = findViewById(R.id.pager);
        titleLayout = findViewById(R.id.title_ll);
        indexText = findViewById(R.id.index_tv);
        ImageView backView = findViewById(R.id.back_iv);
        ImageView deleteView = findViewById(R.id.delete_iv);
        ImageView downloadView = findViewById(R.id.download_iv);
        ImageView shareView = findViewById(R.id.share_iv);

        ViewCompat.setBackground(backView, DrawableFactory.createTranslucentBackground(this));
        ViewCompat.setBackground(deleteView, DrawableFactory.createTranslucentBackground(this));
        ViewCompat.setBackground(downloadView, DrawableFactory.createTranslucentBackground(this));
        ViewCompat.setBackground(shareView, DrawableFactory.createTranslucentBackground(this));

        backView.setColorFilter(getResources().getColor(R.color.white));
        deleteView.setColorFilter(getResources().getColor(R.color.white));
        downloadView.setColorFilter(getResources().getColor(R.color.white));
        shareView.setColorFilter(getResources().getColor(R.color.white));

        pagerAdapter = new PreviewAdapter();
        viewPager.setAdapter(pagerAdapter);
        // Set after setAdapter so the requested page is within the adapter's count.
        viewPager.setCurrentItem(currentIndex);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // This runs on every scroll callback, so during a drag currentIndex follows the
                // position the pager reports, and event listeners get that page's path.
                currentIndex = position;
                postTransitionName();
                refreshIndex();
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Initial counter before any scroll; e.g. currentIndex 2 of 10 paths shows "3 / 10".
        refreshIndex();
        backView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityCompat.finishAfterTransition(ImagePreviewActivity.this);
            }
        });
        downloadView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Uses getCurrentPath rather than the raw entry so that cache keys resolve to a
                // real file first; nothing happens when no file is found.
                String path = getCurrentPath();
                if (TextUtils.isEmpty(path)) {
                    return;
                }
                MediaIndexer.addToGallery(getApplicationContext(), path);
                showToastRes(R.string.com_saved_picture_to_album);
            }
        });
        shareView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                String path = getCurrentPath();
                if (TextUtils.isEmpty(path)) {
                    return;
                }
                FileSharer.share(ImagePreviewActivity.this, path);
            }
        });
        deleteView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showDeleteDialog();
            }
        });
    }

    //通知共享元素动画当前显示的图片
    private void postTransitionName() {
        // onCreate hands this same event name to TransitionUtils.setExitCallback, and the value
        // sent is the path that createPage also uses as each PhotoView's transition name.
        Event event = new Event("shared.element.preview.image");
        event.put("transitionName", paths.get(currentIndex));
        EventBus.getInstance().sendEvent(event);
    }

    private void refreshIndex() {
        indexText.setText((currentIndex + 1) + " / " + paths.size());
    }

    private void showDeleteDialog() {
        // Any earlier dialog is dismissed first, so at most one confirm dialog is open.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }

        deleteDialog = new ConfirmDialog(ImagePreviewActivity.this);
        deleteDialog.setCancelable(true);
        deleteDialog.setCanceledOnTouchOutside(true);
        deleteDialog.setTitle(R.string.com_delete);
        deleteDialog.setMessage(R.string.com_picture_delete_hint);
        deleteDialog.setDoneButton(R.string.com_delete, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                deleteDialog.dismiss();

                if (paths.isEmpty()) {
                    return;
                }

                // The path is read before removal so the delete event can still carry it.
                String path = paths.get(currentIndex);
                if (TextUtils.isEmpty(path)) {
                    return;
                }

                paths.remove(currentIndex);
                showToastRes(R.string.com_deleted);

                // Without a deleteEventName the removal affects only this screen's list.
                if (!TextUtils.isEmpty(deleteEventName)) {
                    Event event = new Event(deleteEventName);
                    event.put("path", path);
                    EventBus.getInstance().sendEvent(event);
                }

                // Removing the last image closes the viewer rather than leaving an empty pager.
                if (paths.isEmpty()) {
                    finish();
                    return;
                }

                // Works with getItemPosition returning POSITION_NONE, so every page is rebuilt
                // against the shortened list.
                pagerAdapter.notifyDataSetChanged();
            }
        });
        deleteDialog.show();
    }

    /**
     * Returns the entry itself when it looks like a file path. Otherwise the entry is a key into
     * getFileCache(), and the cached file's absolute path is returned, or null when the list is
     * empty or nothing is cached. E.g. "/sdcard/a.jpg" comes back unchanged, while an entry with
     * no slashes is looked up.
     */
    private String getCurrentPath() {
        if (paths.isEmpty()) {
            return null;
        }

        String path = paths.get(currentIndex);
        if (isPathLike(path)) {
            return path;
        }

        File file = getFileCache().get(path);
        if (file != null) {
            return file.getAbsolutePath();
        }
        return null;
    }

    /**
     * Any forward slash or backslash counts, so a URL also passes as path-like.
     */
    private static boolean isPathLike(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return path.contains("/") || path.contains("\\");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 全屏显示，导航栏半透明
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setContentView(R.layout.image_preview);

        setImageCache(null);

        readIntent();

        initViews();

        // Postponed after the views exist; createPage's load callbacks resume it for the page that
        // matches currentPath.
        ActivityCompat.postponeEnterTransition(this);

        TransitionUtils.setExitCallback(this, currentPath, "shared.element.preview.image");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog is not left attached to the finished activity's window.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    /**
     * 图片页适配器
     */
    private class PreviewAdapter extends PagerAdapter {

        /**
         * POSITION_NONE marks every existing page as gone on notifyDataSetChanged, so the pager
         * destroys and recreates them and no page keeps a deleted path.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // createPage adds the PhotoView to the container itself and returns it as the page
            // key; destroyItem removes that same view, and isViewFromObject compares by identity.
            return createPage(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return paths.size();
        }

        public View createPage(final ViewGroup parent, final int index) {
            //创建显示图片的View
            final PhotoView photoView = new PhotoView(parent.getContext());
            parent.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            photoView.setOnViewTapListener(new OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    // A tap hides the title bar and enters immersive mode with navigation hidden,
                    // or shows the bar again with the navigation bar back while the layout stays
                    // stable.
                    if (titleLayout.getVisibility() == View.VISIBLE) {
                        titleLayout.setVisibility(View.GONE);
                        viewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    } else {
                        titleLayout.setVisibility(View.VISIBLE);
                        viewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
                    }
                }
            });

            final String path = paths.get(index);

            // The path doubles as the shared-element transition name, matching the value
            // postTransitionName sends.
            ViewCompat.setTransitionName(photoView, path);
            photoView.setTag(path);

            ImageLoader.loadImage(ImagePreviewActivity.this, path, photoView, index, new ImageLoadListener() {
                @Override
                public void onLoadingComplete(Bitmap bitmap, View v) {
                    // Both success and failure resume the postponed transition, but only for the
                    // launch page, so a failed load cannot leave the screen waiting.
                    if (CommonUtils.equal(path, currentPath)) {
                        TransitionUtils.startTransitionOnDraw(ImagePreviewActivity.this);
                    }
                }

                @Override
                public void onLoadingFailed(Throwable t, View v) {
                    if (CommonUtils.equal(path, currentPath)) {
                        TransitionUtils.startTransitionOnDraw(ImagePreviewActivity.this);
                    }
                }
            });
            return photoView;
        }

    }

}
