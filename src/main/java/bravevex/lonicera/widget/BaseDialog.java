/*
 * A Dialog base that defaults to the app_dialog_base theme and lets subclasses size the window
 * either as a fraction of the display or in fixed pixels, always centered.
 */
package bravevex.lonicera.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import bravevex.lonicera.R;

public class BaseDialog extends Dialog {

    public BaseDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public BaseDialog(Context context, int theme) {
        super(context, theme);
    }

    public BaseDialog(Context context) {
        this(context, R.style.app_dialog_base);
    }

    /**
     * 设置窗口的高度，height在0到1之间表示占屏幕高度的比例，否则表示固定的高度单位：像素
     */
    public void setWindowHeight(float height) {
        // Reads and rewrites the window's current LayoutParams, so the dialog's window must
        // already exist.
        Window window = getWindow();
        WindowManager wm = window.getWindowManager();
        Display d = wm.getDefaultDisplay();
        WindowManager.LayoutParams p = window.getAttributes();
        // Values from 0 to 1 inclusive are fractions: on a display 1920 pixels high, 0.5 gives 960
        // and 1 gives the full height, not 1 pixel. Anything else is cast to int and used as is,
        // so -1 becomes MATCH_PARENT and -2 WRAP_CONTENT.
        if (height >= 0 && height <= 1) {
            p.height = (int) (d.getHeight() * height);
        } else {
            p.height = (int) height;
        }
        // Gravity is reset to CENTER on every call, replacing any gravity set earlier.
        p.gravity = Gravity.CENTER;
        window.setAttributes(p);
    }

    /**
     * 设置窗口的宽度，width在0到1之间表示占屏幕宽度的比例，否则表示固定的宽度单位：像素
     */
    public void setWindowWidth(float width) {
        Window window = getWindow();
        WindowManager wm = window.getWindowManager();
        Display d = wm.getDefaultDisplay();
        WindowManager.LayoutParams p = window.getAttributes();
        // Same rule as the height: 0.8 on a 1080-pixel-wide display gives 864, while 300 gives a
        // fixed 300 pixels.
        if (width >= 0 && width <= 1) {
            p.width = (int) (d.getWidth() * width);
        } else {
            p.width = (int) width;
        }
        p.gravity = Gravity.CENTER;
        window.setAttributes(p);
    }
}
