package bravevex.lonicera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right at their own size and starts a new line when the next child
 * does not fit, with dividerHorizontal between children of a line and dividerVertical between
 * lines. Each line is as tall as its tallest child.
 */
public class AutoLinefeedLayout extends ViewGroup {
    private int dividerHorizontal = 0;
    private int dividerVertical = 0;

    public AutoLinefeedLayout(Context context) {
        this(context, null);
    }

    public AutoLinefeedLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoLinefeedLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : widthSize - getPaddingLeft() - getPaddingRight();

        int lineWidth = 0;
        int lineHeight = 0;
        int widest = 0;
        int height = 0;
        boolean firstLine = true;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();
            if (lineWidth > 0 && lineWidth + dividerHorizontal + childWidth > maxLineWidth) {
                height += lineHeight + (firstLine ? 0 : dividerVertical);
                firstLine = false;
                widest = Math.max(widest, lineWidth);
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += (lineWidth > 0 ? dividerHorizontal : 0) + childWidth;
            lineHeight = Math.max(lineHeight, childHeight);
        }
        if (lineWidth > 0) {
            height += lineHeight + (firstLine ? 0 : dividerVertical);
            widest = Math.max(widest, lineWidth);
        }

        final int width = widest + getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int maxRight = r - l - getPaddingRight();
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();
            if (left > getPaddingLeft() && left + childWidth > maxRight) {
                left = getPaddingLeft();
                top += lineHeight + dividerVertical;
                lineHeight = 0;
            }
            child.layout(left, top, left + childWidth, top + childHeight);
            left += childWidth + dividerHorizontal;
            lineHeight = Math.max(lineHeight, childHeight);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public void setDividerHorizontal(int dividerHorizontal) {
        this.dividerHorizontal = dividerHorizontal;
        requestLayout();
    }

    public void setDividerVertical(int dividerVertical) {
        this.dividerVertical = dividerVertical;
        requestLayout();
    }
}
