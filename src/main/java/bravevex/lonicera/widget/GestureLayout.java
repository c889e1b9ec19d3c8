/*
 * FrameLayout that lets a GestureDetectorCompat watch every touch event passing through it without
 * taking any away from its children. A listener is attached with setGestureListener, and
 * setGestureEnabled switches detection on or off; detection is on by default.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.GestureDetectorCompat;

/**
 * 支持绑定手势
 */
public class GestureLayout extends FrameLayout {

    private GestureDetectorCompat gestureDetector;
    private boolean gestureEnabled = true;

    public GestureLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Feeds the detector first and ignores its result, then dispatches normally, so child views
     * still receive the whole gesture.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureDetector != null && gestureEnabled) {
            gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setGestureEnabled(boolean gestureEnabled) {
        this.gestureEnabled = gestureEnabled;
    }

    public void setGestureListener(GestureDetector.OnGestureListener gestureListener) {
        this.gestureDetector = new GestureDetectorCompat(this.getContext(), gestureListener);
    }
}
