/*
 * Clears focus from the focused field and hides the keyboard when a press lands away from every
 * EditText and every view tagged SKIP_TAG. After each global layout, the view tree is walked again
 * to collect these targets. dispatchTouchEvent checks each new press against them before normal
 * dispatch.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.util.KeyboardUtils;

/**
 * 具备自动取消焦点功能的线性布局容器：触摸位置不在输入框（或被设置SKIP_TAG标签的view）附近时，清除其焦点并隐藏键盘
 */
public class AutoClearFocusLinearLayout extends LinearLayout {
    /**
     * Matched by identity, so a view must be tagged with this exact object via setTag to count as
     * a target.
     */
    public static final Object SKIP_TAG = new Object();

    private List<View> focusableViews = new ArrayList<View>();
    private Rect rect = new Rect();
    private int[] location = new int[2];

    public AutoClearFocusLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoClearFocusLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Collects the targets again after every layout pass, so added, removed or moved fields
        // are picked up.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                focusableViews.clear();
                collectFocusableViews(AutoClearFocusLinearLayout.this);
            }
        });
    }

    private void clearFocusOutside(MotionEvent event) {
        // Only a new press, by the first or an additional finger, is tested; moves and releases
        // are ignored.
        int touchMode = event.getAction() & MotionEvent.ACTION_MASK;
        if (touchMode != MotionEvent.ACTION_DOWN && touchMode != MotionEvent.ACTION_POINTER_DOWN) {
            return;
        }

        if (focusableViews == null || focusableViews.isEmpty()) {
            return;
        }

        float x = event.getRawX();
        float y = event.getRawY();

        for (int i = 0; i < focusableViews.size(); ++i) {
            View view = focusableViews.get(i);
            view.getLocationOnScreen(location);
            // Each target's screen rectangle is grown by 16 pixels on every side, so a press just
            // outside a field still counts as near it.
            rect.left = location[0] - 16;
            rect.right = location[0] + view.getWidth() + 16;
            rect.top = location[1] - 16;
            rect.bottom = location[1] + view.getHeight() + 16;
            if (rect.contains((int) x, (int) y)) {
                return;
            }
        }

        // Clears only the first collected view that has focus or contains the focused view.
        // hasFocus also covers tagged groups whose child holds focus.
        for (int i = 0; i < focusableViews.size(); ++i) {
            View view = focusableViews.get(i);
            if (view.hasFocus()) {
                view.clearFocus();
                KeyboardUtils.hideKeyboard(view);
                break;
            }
        }
    }

    private void collectFocusableViews(View view) {
        // A match is added without visiting its children, so fields inside a tagged group are not
        // collected on their own.
        if (view instanceof EditText || SKIP_TAG == view.getTag()) {
            focusableViews.add(view);
            return;
        }
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup viewGroup = (ViewGroup) view;
        if (SKIP_TAG == view.getTag()) {
            return;
        }
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            collectFocusableViews(viewGroup.getChildAt(i));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        clearFocusOutside(ev);
        // The event is always passed on unchanged, so the press still reaches its target.
        return super.dispatchTouchEvent(ev);
    }
}
