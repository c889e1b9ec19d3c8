/*
 * Shared helpers for the status bar classes. They read the platform status bar height, add and
 * remove a fake status bar view found by its tag, add a one-time top margin, and pad the decor
 * view's bottom while a keyboard covers enough of the screen. The tags "fakeStatusBarView" and
 * "marginAdded" let repeated calls detect work already done. isFullScreen tests FLAG_FULLSCREEN on
 * the activity's window.
 */
package bravevex.lonicera.widget.statusbar;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * 状态栏透明设置帮助类
 */
public class StatusBarHelper2 {

    /**
     * 获取statusBar的高度
     *
     * @param context 上下文
     * @return statusBar的高度(px)，取不到时为0
     */
    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        //资源名称，资源类型，包
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if (resourceId > 0) {
            //返回资源中具有特定资源 ID 的与维度相关的数据
            statusBarHeight = res.getDimensionPixelOffset(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * 添加顶部假的statusBar
     *
     * @param parent 父布局
     * @param color  view的颜色
     * @param top    假statusBar的高度
     * @return 假的statusBar
     */
    public static View addFakeStatusBar(ViewGroup parent, int color, int top) {
        // The fake bar gets FrameLayout params with gravity TOP and height top. At index 0 it is
        // drawn beneath later children.
        View fakeStatusBarView = new View(parent.getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, top);
        params.gravity = Gravity.TOP;
        fakeStatusBarView.setLayoutParams(params);
        fakeStatusBarView.setBackgroundColor(color);
        // removeFakeStatusBar finds the view again by this tag.
        fakeStatusBarView.setTag("fakeStatusBarView");
        parent.addView(fakeStatusBarView, 0);
        return fakeStatusBarView;
    }

    /**
     * 以view为基准，监听键盘弹出
     */
    public static void attachKeyboardListener(View view) {
        // Each call registers a new listener on the view's own tree observer.
        KeyboardPaddingListener listener = new KeyboardPaddingListener(view);
        listener.view.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    /**
     * 为view增加顶部边距，只增加一次
     */
    public static void addTopMargin(View view, int addedTopMargin) {
        if (view == null) {
            return;
        }

        //已添加过边距则不再重复添加
        if ("marginAdded".equals(view.getTag())) {
            return;
        }

        ViewGroup.MarginLayoutParams layoutParams = null;
        // Only FrameLayout and DrawerLayout params are handled. Any other params return without
        // setting the tag, so a later call tries again.
        if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
            layoutParams.topMargin += addedTopMargin;
        } else if (view.getLayoutParams() instanceof DrawerLayout.LayoutParams) {
            layoutParams = (DrawerLayout.LayoutParams) view.getLayoutParams();
            layoutParams.topMargin += addedTopMargin;
        } else {
            return;
        }
        // Setting the mutated params back makes the view lay out again with the new margin.
        view.setLayoutParams(layoutParams);
        view.setTag("marginAdded");
    }

    /**
     * 移除假的StatusBar
     *
     * @param parent 父布局
     */
    public static void removeFakeStatusBar(ViewGroup parent) {
        // Only the first view carrying the tag is found and removed.
        View fakeStatusBarView = parent.findViewWithTag("fakeStatusBarView");
        if (fakeStatusBarView != null) {
            parent.removeView(fakeStatusBarView);
        }
    }

    public static boolean isFullScreen(Activity activity) {
        // Bit test: true only when FLAG_FULLSCREEN is set in the window attributes.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) ==
                WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    /**
     * Adjust view paddings as needed.
     */
    private static class KeyboardPaddingListener implements ViewTreeObserver.OnGlobalLayoutListener {

        // Keyboard is assumed to be visible if it covers at least 25% of the screen height.
        private static final int DEFAULT_KEYBOARD_THRESHOLD_DIVISION = 4;

        private final View view;
        /**
         * Screen height is read once at construction and reused by every update.
         */
        private final int screenHeight;
        /**
         * Example: a 1920px screen gives a threshold of 480px.
         */
        private final int keyboardThreshold;
        /**
         * Created with the no-argument constructor, so it posts to the constructing thread's
         * looper; it delays and merges updates.
         */
        private final Handler handler;
        private Rect visibleFrame = new Rect();
        /**
         * addedPadding is -1 whenever paddingAdded is false after a removal.
         */
        private boolean paddingAdded = false;
        private int addedPadding = -1;

        private KeyboardPaddingListener(View view) {
            this.view = view;
            this.screenHeight = view.getContext().getResources().getDisplayMetrics().heightPixels;
            this.keyboardThreshold = screenHeight / DEFAULT_KEYBOARD_THRESHOLD_DIVISION;
            this.handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        updatePadding();
                    }
                }
            };
        }

        /**
         * Update padding as needed.
         */
        private void updatePadding() {
            // isAttachedToWindow exists only from KitKat, so the attachment check is skipped on
            // older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !view.isAttachedToWindow()) {
                return;
            }
            visibleFrame.setEmpty();
            // Visible frame excludes the area covered by the keyboard. An empty frame means there
            // is nothing to measure yet.
            view.getWindowVisibleDisplayFrame(visibleFrame);
            if (visibleFrame.isEmpty()) {
                return;
            }

            // Example: screen 1920 and visible bottom 1100 give 820, which is at least 480, so
            // 820px is added. When bottom returns to 1920, the value is 0 and the padding is
            // removed.
            int keyboardHeight = screenHeight - visibleFrame.bottom;
            if (keyboardHeight >= keyboardThreshold) {
                if (paddingAdded) {
                    return;
                }
                // If the existing bottom padding already covers the keyboard, nothing is added and
                // the state stays unset.
                if (view.getPaddingBottom() >= keyboardHeight) {
                    return;
                }
                paddingAdded = true;
                addedPadding = keyboardHeight;
                view.setPadding(
                        view.getPaddingLeft(),
                        view.getPaddingTop(),
                        view.getPaddingRight(),
                        view.getPaddingBottom() + addedPadding);
            } else {
                if (!paddingAdded) {
                    return;
                }
                // If the bottom padding has shrunk below what was added, it is left alone and the
                // state is kept.
                if (view.getPaddingBottom() < addedPadding) {
                    return;
                }
                paddingAdded = false;
                if (addedPadding != -1) {
                    view.setPadding(
                            view.getPaddingLeft(),
                            view.getPaddingTop(),
                            view.getPaddingRight(),
                            view.getPaddingBottom() - addedPadding);
                }
                addedPadding = -1;
            }
        }

        @Override
        public void onGlobalLayout() {
            // Drops a pending update so a burst of layouts produces one. The delay is 200ms while
            // no padding is added and 0 once it is added, so removal happens immediately.
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, paddingAdded ? 0 : 200);
        }
    }
}
