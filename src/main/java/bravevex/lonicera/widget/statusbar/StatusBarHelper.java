/*
 * Sends status bar tinting to an implementation chosen by the running Android API level. Lollipop
 * and later use LollipopStatusBar, KitKat uses LegacyStatusBar, and older systems are left
 * unchanged.
 */
package bravevex.lonicera.widget.statusbar;

import android.app.Activity;
import android.os.Build;

/**
 * 沉浸式状态栏入口：按系统版本选择实现
 */
public class StatusBarHelper {

    /**
     * 以指定颜色设置状态栏
     */
    public static void setColor(Activity activity, int color) {
        // The newest level is checked first, so a Lollipop device never reaches the KitKat branch.
        // Below KitKat, neither branch runs and the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LollipopStatusBar.applyTranslucentColor(activity, color);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            LegacyStatusBar.applyTranslucentColor(activity, color);
        }
    }

    /**
     * 状态栏取内容布局第一个子view的背景色
     */
    public static void setDefault(Activity activity) {
        // This uses the same version split as setColor, but passes no colour, so the chosen
        // implementation finds the colour itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LollipopStatusBar.applyTranslucent(activity);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            LegacyStatusBar.applyTranslucent(activity);
        }
    }
}
