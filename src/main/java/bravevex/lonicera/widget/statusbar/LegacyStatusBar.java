/*
 * Makes the status bar translucent with FLAG_TRANSLUCENT_STATUS and fills it with a colored fake
 * status bar view. Both methods follow the same order: read the status bar height, remove any
 * earlier fake bar, insert a new one at index 0 of the content frame, push the first content child
 * down by a one-time top margin, then attach the keyboard padding listener. applyTranslucent takes
 * the color from the child's background, and applyTranslucentColor uses the color it is given.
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
 * 状态栏实现类，使用半透明状态栏Flag
 */
class LegacyStatusBar {

    /**
     * 开启半透明状态栏，在内容布局顶部添加一个高度等于状态栏高度的FakeStatusBarView，颜色取第一个子view的背景色
     *
     * @param activity 透明化目标Activity
     */
    public static void applyTranslucent(Activity activity) {
        Window window = activity.getWindow();

        //开启半透明状态栏
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // Child 0 of the content frame is read before a new fake bar is inserted at index 0.
        ViewGroup mContentView = window.findViewById(Window.ID_ANDROID_CONTENT);//获取内容布局
        View mChildView = mContentView.getChildAt(0);
        // Without content, the method returns after the window flag has already been added.
        if (mChildView == null) {
            return;
        }

        // Is 0 when the platform resource is missing, which gives a zero-height bar and no margin
        // change.
        int top = StatusBarHelper2.getStatusBarHeight(activity);

        // Only a plain ColorDrawable background is copied; images, gradients or no background give
        // transparent.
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
     * 以指定颜色进行沉浸式状态栏的实现
     */
    public static void applyTranslucentColor(Activity activity, int color) {
        // Same flow as applyTranslucent, but the fake bar uses the caller's color.
        Window window = activity.getWindow();

        //开启半透明状态栏
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        ViewGroup mContentView = window.findViewById(Window.ID_ANDROID_CONTENT);//获取内容布局
        View mChildView = mContentView.getChildAt(0);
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
