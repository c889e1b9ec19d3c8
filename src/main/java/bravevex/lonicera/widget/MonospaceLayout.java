/*
 * Arranges children in a grid of columnCount equal-width cells. Rows fill left to right and wrap
 * when the remaining width cannot fit another cell plus its horizontal divider. onMeasure first
 * measures every child against the cell width, then, unless the height is exact, sums row heights
 * in measureHeight, which reads those measured heights. layoutChildren repeats the same wrapping
 * walk with the final measured width to place each child, so the two walks must stay in step. Each
 * row is as tall as its tallest visible child, with dividerVertical pixels between rows.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class MonospaceLayout extends ViewGroup {
    /**
     * Gap in pixels between adjacent cells in a row; it is subtracted columnCount - 1 times from
     * the usable width when the cell width is computed.
     */
    private int dividerHorizontal = 0;
    /**
     * Gap in pixels between rows, added both to the measured height and to the top offset during
     * layout.
     */
    private int dividerVertical = 0;
    /**
     * Cells per row; used as a divisor everywhere, so it must not be zero.
     */
    private int columnCount = 3;

    public MonospaceLayout(Context context) {
        this(context, null);
    }

    public MonospaceLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MonospaceLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);
        // Usable width split evenly: 300 px, no padding, 3 columns and a 6 px divider give (300 -
        // 12) / 3 = 96, and any remainder stays unused at the right.
        final int cellWidth = (MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight()
                - (columnCount - 1) * dividerHorizontal) / columnCount;
        // measureChild subtracts this layout's horizontal padding from the spec again, so adding
        // it back here leaves exactly the cell width as the space offered to each child; a
        // negative cell width is clamped to 0.
        final int cellWidthSpec = MeasureSpec.makeMeasureSpec(
                Math.max(cellWidth, 0) + getPaddingLeft() + getPaddingRight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            measureChild(child, cellWidthSpec, heightMeasureSpec);
        }

        final int mw = widthMeasureSpec;
        int mh = heightMeasureSpec;
        // An exact height is kept as given; otherwise the height becomes the summed rows, which
        // needs the children measured in the loop above.
        if (specModeHeight == MeasureSpec.AT_MOST || specModeHeight == MeasureSpec.UNSPECIFIED) {
            final int specWidth = MeasureSpec.getSize(mw);
            final int height = measureHeight(specWidth);
            mh = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }

        super.onMeasure(mw, mh);
    }

    private int measureHeight(int specWidth) {
        final int specWidthNoPaddings = specWidth - getPaddingLeft() - getPaddingRight();
        final int childWidth = (specWidthNoPaddings - (columnCount - 1) * dividerHorizontal) / columnCount;

        int resultHeight = 0;
        resultHeight += getPaddingTop() + getPaddingBottom();

        int lastDividerY = 0;
        int columnIndex = 0;
        int width = specWidthNoPaddings;

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            // Gone children take no cell and do not advance the column.
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            final int childHeight = child.getMeasuredHeight();

            int dividerWidth = 0;
            if (columnIndex != 0) {
                dividerWidth = dividerHorizontal;
            }

            // Wraps when the remaining width cannot hold this cell and its leading gap: with 96 px
            // cells and a 6 px gap, width goes 300, 204, 102, 0, so the fourth child starts a new
            // row.
            if (width < childWidth + dividerWidth) {
                width = specWidthNoPaddings;
                // Closes the finished row by adding its tallest child plus the vertical divider
                // before the next row starts.
                resultHeight += lastDividerY + dividerVertical;
                lastDividerY = 0;
                columnIndex = 0;

                dividerWidth = 0;
            }

            width -= childWidth + dividerWidth;
            lastDividerY = Math.max(childHeight, lastDividerY);
            columnIndex++;
        }

        // The last row is added without a trailing divider.
        resultHeight += lastDividerY;
        return resultHeight;
    }

    private void layoutChildren() {
        final int count = getChildCount();

        // The cell width is recomputed from the measured width rather than kept from onMeasure.
        final int specWidthNoPaddings = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        final int childWidth = (specWidthNoPaddings - (columnCount - 1) * dividerHorizontal) / columnCount;
        int top = getPaddingTop();
        int leftPadding = getPaddingLeft();
        int left = leftPadding;
        int dividerY = 0;
        int columnIndex = 0;
        int width = specWidthNoPaddings;
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            // Null and gone children are skipped without using a column, matching measureHeight.
            if (child == null || child.getVisibility() == View.GONE) {
                continue;
            }

            final int childHeight = child.getMeasuredHeight();

            int gapBefore = 0;
            if (columnIndex != 0) {
                gapBefore = dividerHorizontal;
            }

            if (width < childWidth + gapBefore) {
                top += dividerY + dividerVertical;
                left = leftPadding;
                width = specWidthNoPaddings;
                dividerY = 0;
                columnIndex = 0;
                gapBefore = 0;
            }

            layoutChild(child, left, top, childWidth, childHeight);

            // left steps by a full divider after every cell, while width subtracts the gap only
            // for non-first cells; both reset on wrap, so each row starts at the left padding.
            left += childWidth + dividerHorizontal;
            width -= childWidth + gapBefore;

            dividerY = Math.max(dividerY, childHeight);
            columnIndex++;
        }
    }

    /**
     * Every child gets the cell width whatever its own measured width, but keeps its measured
     * height.
     */
    private void layoutChild(View child, int x, int y, int width, int height) {
        child.layout(x, y, x + width, y + height);
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getDividerHorizontal() {
        return dividerHorizontal;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public void setDividerHorizontal(int dividerHorizontal) {
        this.dividerHorizontal = dividerHorizontal;
    }

    public void setDividerVertical(int dividerVertical) {
        this.dividerVertical = dividerVertical;
    }

}
