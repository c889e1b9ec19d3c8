/*
 * Draws a vertical legend of colored swatches, each optionally followed by a text label, and sizes
 * itself to fit that legend. onMeasure and onDraw walk the same list with the same
 * measureItemHeight, so the measured height matches the drawn stack: a row, then colorDescGap,
 * then the next row. One Paint serves both measuring and drawing, so each path sets text size,
 * color or style on it right before use.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ColorDescView extends View {
    /**
     * Shared by measuring and drawing; only anti-aliasing is fixed, in the constructor, and every
     * other setting is reassigned before each use.
     */
    private Paint paint = new Paint();

    /**
     * Null until setColorDescs or addColorDesc supplies items; every method that reads it treats
     * null like an empty list.
     */
    private List<ColorDesc> colorDescs;
    private int descColor;
    private float descSize;
    private int descGap;
    private int colorWidth;
    private int colorHeight;
    private int colorDescGap;

    public static class ColorDesc {
        public int color;
        public String text;
    }

    public ColorDescView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorDescView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        paint.setAntiAlias(true);
    }

    /**
     * A row is as tall as the larger of its label's tight text bounds and the swatch height, so a
     * 12-pixel label with colorHeight 20 gives a 20-pixel row. A null or empty label counts as
     * zero height.
     */
    private int measureItemHeight(ColorDesc item) {
        paint.setTextSize(descSize);

        Rect tempRect = new Rect();
        int textHeight = 0;
        if (!TextUtils.isEmpty(item.text)) {
            paint.getTextBounds(item.text, 0, item.text.length(), tempRect);
            textHeight = tempRect.height();
        }

        return Math.max(textHeight, this.colorHeight);
    }

    private void drawCenteredText(Canvas canvas, Paint paint, String text, Rect dstRect) {
        // ascent is negative, so descent minus ascent is the full line height. The second
        // translate centers that line: for a 40-pixel rect, ascent -15 and descent 5, the line is
        // 20 high and the baseline lands 10 + 15 = 25 pixels down.
        final float textHeight = paint.getFontMetrics().descent - paint.getFontMetrics().ascent;
        canvas.save();
        canvas.translate(dstRect.left, dstRect.top);
        canvas.translate(0, ((dstRect.height() - textHeight) / 2 - paint.getFontMetrics().ascent));
        canvas.drawText(text, 0, 0, paint);
        canvas.restore();
    }

    private void drawItems(Canvas canvas, Rect contentRect) {
        if (colorDescs == null || colorDescs.isEmpty()) {
            return;
        }

        int itemTop = contentRect.top;
        // Copied from the content rect so every row keeps the content's left and right edges; only
        // top and bottom change per row.
        Rect itemRect = new Rect(contentRect);
        for (int i = 0; i < colorDescs.size(); i++) {
            ColorDesc item = colorDescs.get(i);
            int itemHeight = measureItemHeight(item);
            itemRect.top = itemTop;
            itemRect.bottom = itemRect.top + itemHeight;
            // The next row starts after this row plus colorDescGap, the same sum getDesiredHeight
            // adds up.
            itemTop = itemRect.bottom + colorDescGap;

            drawItem(canvas, itemRect, item);
        }
    }

    private void fillRect(Canvas canvas, Rect rect, int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rect, paint);
    }

    private void drawDescText(Canvas canvas, Rect rect, String text) {
        paint.setColor(descColor);
        paint.setTextSize(descSize);

        drawCenteredText(canvas, paint, text, rect);
    }

    private void drawItem(Canvas canvas, Rect rect, ColorDesc item) {
        Rect colorRect = new Rect(rect);
        colorRect.right = colorRect.left + colorWidth;
        // Centers the swatch vertically in the row, putting the odd leftover pixel below. For a
        // 15-pixel row and colorHeight 10, marginV is 5, giving 2 above and 3 below.
        int marginV = rect.height() - colorHeight;
        int marginTop = marginV / 2;
        int marginBottom = marginV % 2 == 0 ? marginV / 2 : marginV / 2 + 1;
        colorRect.top = rect.top + marginTop;
        colorRect.bottom = rect.bottom - marginBottom;
        fillRect(canvas, colorRect, item.color);

        if (!TextUtils.isEmpty(item.text)) {
            Rect descTextRect = new Rect(rect);
            // The label area starts descGap right of the swatch and runs to the row's right edge.
            descTextRect.left = colorRect.right + descGap;
            drawDescText(canvas, descTextRect, item.text);
        }
    }

    /**
     * Padding plus every row height plus one gap between each pair of rows; three 20-pixel rows
     * with a gap of 4 give 60 + 8 = 68 before padding.
     */
    private int getDesiredHeight() {
        int contentHeight = getPaddingTop() + getPaddingBottom();
        if (colorDescs == null || colorDescs.isEmpty()) {
            return contentHeight;
        }

        for (int i = 0; i < colorDescs.size(); i++) {
            ColorDesc colorDesc = colorDescs.get(i);
            contentHeight += measureItemHeight(colorDesc);
        }
        contentHeight += (colorDescs.size() - 1) * colorDescGap;

        return contentHeight;
    }

    private int getDesiredWidth() {
        return getPaddingLeft() + getPaddingRight() + getMaxColorDescWidth();
    }

    /**
     * Widest row, taken as label width plus descGap plus colorWidth; descGap is counted even for
     * rows without a label.
     */
    private int getMaxColorDescWidth() {
        int maxWidth = 0;
        if (colorDescs == null || colorDescs.isEmpty()) {
            return maxWidth;
        }

        paint.setTextSize(descSize);

        Rect tempRect = new Rect();
        for (int i = 0; i < colorDescs.size(); i++) {
            ColorDesc colorDesc = colorDescs.get(i);
            int textWidth = 0;
            if (!TextUtils.isEmpty(colorDesc.text)) {
                paint.getTextBounds(colorDesc.text, 0, colorDesc.text.length(), tempRect);
                textWidth = tempRect.width();
            }
            int itemWidth = textWidth + descGap + colorWidth;
            maxWidth = Math.max(maxWidth, itemWidth);
        }

        return maxWidth;
    }

    /**
     * Converts size from the given unit to pixels with the display metrics, using the system
     * resources when there is no context.
     */
    public void applyTextSize(int unit, float size) {
        Context c = getContext();
        Resources r;

        if (c == null) {
            r = Resources.getSystem();
        } else {
            r = c.getResources();
        }
        this.descSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect contentRect = new Rect();
        contentRect.left = getPaddingLeft();
        contentRect.top = getPaddingTop();
        contentRect.right = getWidth() - getPaddingRight();
        contentRect.bottom = getHeight() - getPaddingBottom();

        drawItems(canvas, contentRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(getDesiredWidth(), widthMeasureSpec),
                resolveSize(getDesiredHeight(), heightMeasureSpec));
    }


    public void setColorDescGap(int colorDescGap) {
        this.colorDescGap = colorDescGap;
    }

    /**
     * Null is ignored. The first list is kept by reference, and later calls replace it with a
     * copy of the new items.
     */
    public void setColorDescs(List<ColorDesc> colorDescs) {
        if (colorDescs == null) {
            return;
        }
        if (this.colorDescs == null) {
            this.colorDescs = colorDescs;
        } else {
            this.colorDescs = new ArrayList<>(colorDescs);
        }
    }

    /**
     * Creates the list on first use. If the list came from the first setColorDescs call, the item
     * is appended to that caller's list itself.
     */
    public void addColorDesc(int color, String text) {
        if (this.colorDescs == null) {
            this.colorDescs = new ArrayList<>();
        }
        ColorDesc colorDesc = new ColorDesc();
        colorDesc.color = color;
        colorDesc.text = text;
        this.colorDescs.add(colorDesc);
    }

    /**
     * Empties the list in place, which also empties a list handed to the first setColorDescs call.
     */
    public void removeAllColorDescs() {
        if (this.colorDescs != null) {
            this.colorDescs.clear();
        }
    }

    public void setColorHeight(int colorHeight) {
        this.colorHeight = colorHeight;
    }

    public void setColorWidth(int colorWidth) {
        this.colorWidth = colorWidth;
    }

    public void setDescColor(int descColor) {
        this.descColor = descColor;
    }

    public void setDescGap(int descGap) {
        this.descGap = descGap;
    }

    /**
     * The value is taken as scaled pixels (sp).
     */
    public void setDescSize(float descSize) {
        applyTextSize(TypedValue.COMPLEX_UNIT_SP, descSize);
    }
}
