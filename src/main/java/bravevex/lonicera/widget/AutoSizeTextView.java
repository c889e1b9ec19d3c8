/*
 * Text view that re-fits its text size through ViewUtils.fitTextSize when its width changes, or
 * when its text changes after layout. Fitting runs only while needAutoSize is set and both maxSize
 * and minSize are positive. Both start at zero, so fitting stays off until the setters give them
 * values.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import bravevex.lonicera.utils.ViewUtils;

public class AutoSizeTextView extends AppCompatTextView {
    public boolean needAutoSize = true;
    public int maxSize;
    public int minSize;

    public AutoSizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoSizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!needAutoSize || maxSize <= 0 || minSize <= 0) {
            return;
        }
        // A change in height alone keeps the current size, because fitting depends only on width.
        if (w != oldw) {
            updateTextSize(w);
        }
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Before the first layout the width is zero, so this skips fitting and leaves it to
        // onSizeChanged once the view is sized.
        int width = getWidth();
        if (width > 0 && needAutoSize && maxSize > 0 && minSize > 0) {
            updateTextSize(width);
        }
    }

    public final void updateTextSize(int width) {
        // Passes the content width, which is the view width minus horizontal padding, together
        // with the fake-bold flag of the paint.
        ViewUtils.fitTextSize(width - getPaddingLeft() - getPaddingRight(), this.maxSize, this.minSize, getPaint().isFakeBoldText(), this);
    }

    /**
     * Setting a bound does not refit by itself; it applies at the next width or text change.
     */
    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public void setMinSize(int minSize) {
        this.minSize = minSize;
    }

    public void setNeedAutoSize(boolean needAutoSize) {
        this.needAutoSize = needAutoSize;
    }
}
