package bravevex.lonicera.widget.ime;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 能识别软键盘弹出和收起的LinearLayout：窗口随键盘调整大小时，高度变化超过屏幕的四分之一即视为键盘弹出或收起
 */
public class KeyboardRecognizableLinearLayout extends LinearLayout {
    private SoftKeyboardListener softKeyboardListener;

    public KeyboardRecognizableLinearLayout(Context context) {
        super(context);
    }

    public KeyboardRecognizableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardRecognizableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (softKeyboardListener == null || oldh == 0) {
            return;
        }
        int threshold = getResources().getDisplayMetrics().heightPixels / 4;
        if (oldh - h > threshold) {
            softKeyboardListener.onKeyboardShown();
        } else if (h - oldh > threshold) {
            softKeyboardListener.onKeyboardHidden();
        }
    }

    /**
     * null removes the listener.
     */
    public void setOnSoftKeyboardListener(SoftKeyboardListener listener) {
        this.softKeyboardListener = listener;
    }

    public interface SoftKeyboardListener {
        void onKeyboardShown();

        void onKeyboardHidden();
    }
}
