/*
 * Extends the layout under a transparent status bar and paints the bar area with a fake status bar
 * view. The window must draw system bar backgrounds and must not have the translucent flag set
 * before setStatusBarColor takes effect, which is why those two flag changes come first. After
 * that it follows the same steps as the legacy path: remove the old fake bar, add a new one, add a
 * one-time top margin, and attach the keyboard listener. applyTranslucentColor uses the caller's
 * color instead of the child's background.
 */
package bravevex.lonicera.widget.statusbar;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏实现类，Android L Lollipop适配
 */
class LollipopStatusBar {

    /**
     * 将状态栏设为透明，在内容布局顶部添加一个高度等于状态栏高度的FakeStatusBarView，颜色取第一个子view的背景色
     *
     * @param activity 透明化目标Activity
     */
    public static void applyTranslucent(Activity activity) {
        // setSystemUiVisibility below replaces every system UI visibility flag set earlier with
        // LAYOUT_FULLSCREEN alone.
        Window window = activity.getWindow();
        //添加Flag把状态栏设为可绘制模式
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        //清除半透明状态栏Flag
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        //设置状态栏颜色为透明色
        window.setStatusBarColor(Color.TRANSPARENT);
        //让布局延伸到状态栏下方
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        ViewGroup mContentView = window.findViewById(Window.ID_ANDROID_CONTENT);//获取内容布局
        final View mChildView = mContentView.getChildAt(0);
        // Without content, the window flags stay changed but no fake bar or margin is added.
        if (mChildView == null) {
            return;
        }

        int top = StatusBarHelper2.getStatusBarHeight(activity);

        // Only a plain ColorDrawable background is copied; any other background gives transparent.
        int color = !(mChildView.getBackground() instanceof ColorDrawable) ? Color.TRANSPARENT
                : ((ColorDrawable) mChildView.getBackground()).getColor();

        //清理FakeView，避免重复添加
        StatusBarHelper2.removeFakeStatusBar(mContentView);

        //新增FakeView
        StatusBarHelper2.addFakeStatusBar(mContentView, color, top);

        //为根布局添加顶部边距
        StatusBarHelper2.addTopMargin(mChildView, top);

        //监听键盘弹出，更新padding
        StatusBarHelper2.attachKeyboardListener(window.getDecorView());

    }

    /**
     * 以指定颜色进行半透明
     */
    static void applyTranslucentColor(Activity activity, int color) {
        // Same window setup as applyTranslucent, but the fake bar takes the caller's color.
        Window window = activity.getWindow();
        //添加Flag把状态栏设为可绘制模式
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        //清除半透明状态栏Flag
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        //设置状态栏颜色为透明色
        window.setStatusBarColor(Color.TRANSPARENT);
        //让布局延伸到状态栏下方
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        ViewGroup mContentView = window.findViewById(Window.ID_ANDROID_CONTENT);//获取内容布局
        final View mChildView = mContentView.getChildAt(0);
        if (mChildView == null) {
            return;
        }

        int top = StatusBarHelper2.getStatusBarHeight(activity);


        //清理FakeView，避免重复添加
        StatusBarHelper2.removeFakeStatusBar(mContentView);

        //新增FakeView
        StatusBarHelper2.addFakeStatusBar(mContentView, color, top);

        //为根布局添加顶部边距
        StatusBarHelper2.addTopMargin(mChildView, top);

        //监听键盘弹出，更新padding
        StatusBarHelper2.attachKeyboardListener(window.getDecorView());
    }
}
