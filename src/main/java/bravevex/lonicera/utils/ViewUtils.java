/*
 * View helpers: measuring before layout, placing the cursor after new text, forwarding touches
 * from one view to another, shrinking text to fit a width, haptic feedback and API-level checks.
 * fitTextSize relies on findFitSize, which steps the size down one pixel at a time on a copy of
 * each view's paint, so the view's own paint changes only through the final setTextSize.
 */
package bravevex.lonicera.utils;

import android.os.Build;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

public class ViewUtils {
    /**
     * a convenience method to measure a view.
     * @param v the view to measure
     */
    public static void measureView(View v) {
        // measure a view with the most generic specifications, just to initialize
        final int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // UNSPECIFIED on both axes lets the view report the size it wants, readable afterwards
        // from getMeasuredWidth and getMeasuredHeight.
        v.measure(spec, spec);
    }

    /**
     * 设置文本并把光标移到末尾
     */
    public static void setTextAndSelectEnd(EditText editText, CharSequence text) {
        editText.setText(text);
        // The cursor index is read back from the EditText, so it matches the text as stored rather
        // than the text passed in.
        editText.setSelection(editText.getText().length());
    }

    /**
     * 以父视图的宽度（尚未布局时取屏幕宽度）测量视图，高度不限
     */
    public static void measureMatchParentWidth(View v) {
        int width = 0;
        if (v.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) v.getParent();
            width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        }
        // Covers a view with no ViewGroup parent and a parent not yet laid out. Example: parent
        // width 1080 with 24 px padding each side gives 1032; a parent still at width 0 gives 0 -
        // 48, not positive, so the screen width is used.
        if (width <= 0) {
            DisplayMetrics dm = v.getResources().getDisplayMetrics();
            width = dm.widthPixels;
        }
        v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    /**
     * 把落在 from 上的触摸事件转交给 target，坐标换算到 target 上
     */
    public static void forwardTouchTo(View from, final View target) {
        from.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int[] fromLoc = new int[2];
                int[] targetLoc = new int[2];
                v.getLocationOnScreen(fromLoc);
                target.getLocationOnScreen(targetLoc);
                MotionEvent copy = MotionEvent.obtain(event);
                // Shifts the event by the difference in screen positions: with from at (100, 200)
                // and target at (100, 50), a touch at (10, 10) in from arrives at (10, 160) in
                // target. Only the copy is shifted and recycled; the original event is untouched.
                copy.offsetLocation(fromLoc[0] - targetLoc[0], fromLoc[1] - targetLoc[1]);
                boolean handled = target.dispatchTouchEvent(copy);
                copy.recycle();
                // Returning the target's answer means from keeps receiving the gesture only if
                // target handled the down event.
                return handled;
            }
        });
    }

    /**
     * 在 minSize 与 maxSize 之间为每个文本视图取能在 width 内放下文本的最大字号
     */
    public static void fitTextSize(float width, float maxSize, float minSize, boolean bold, TextView... views) {
        for (TextView view : views) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, findFitSize(width, maxSize, minSize, bold, view));
        }
    }

    /**
     * sameSize 为 true 时所有视图取它们中最小的合适字号
     */
    public static void fitTextSize(float width, float maxSize, float minSize, boolean bold, boolean sameSize, TextView... views) {
        if (!sameSize) {
            fitTextSize(width, maxSize, minSize, bold, views);
            return;
        }
        // Starting at maxSize and taking the minimum gives every view the size that fits the
        // longest text; with no views nothing is set.
        float size = maxSize;
        for (TextView view : views) {
            size = Math.min(size, findFitSize(width, maxSize, minSize, bold, view));
        }
        for (TextView view : views) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private static float findFitSize(float width, float maxSize, float minSize, boolean bold, TextView view) {
        TextPaint paint = new TextPaint(view.getPaint());
        paint.setFakeBoldText(bold);
        String text = view.getText().toString();
        float size = maxSize;
        // Example: maxSize 20 and minSize 12.5 try 20, 19, down to 13; if none fits, size drops to
        // 12, the loop ends and max returns 12.5. Sizes are in pixels, matching COMPLEX_UNIT_PX in
        // the callers.
        while (size > minSize) {
            paint.setTextSize(size);
            if (paint.measureText(text) <= width) {
                break;
            }
            size--;
        }
        return Math.max(size, minSize);
    }

    public static void hapticFeedback(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    public static boolean isAtLeastApi21() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * 图表的渐变填充需要 API 18 及以上
     */
    public static boolean isFillSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }
}
