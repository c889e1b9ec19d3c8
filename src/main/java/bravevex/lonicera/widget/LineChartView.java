/*
 * Draws a line chart from data points: dots joined by segments over horizontal value grid lines,
 * with a zero axis, optional indicator lines and per-point labels, and a tap can select a point.
 * Each draw runs computeYScale, updateBarSizes and hideOverlappingLabels, then paints into an
 * offscreen bitmap. Scale, slot sizes and thinned labels are therefore recomputed from the current
 * data and view size every frame. The fields xAxisY, yLineInterval and yUnitValue are the shared
 * state that valueToY turns into pixel rows, and barWidth and barGap set the horizontal slots.
 * drawBars stores each point's slot edges, which the touch handler reads to report the tapped
 * point's center.
 */
package bravevex.lonicera.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.util.TextMeasureUtils;

public class LineChartView extends View implements Animator.AnimatorListener {

    private BarSet barSet;
    private boolean showXAxis = true;
    private boolean showYLines = true;
    private long maxYValue;
    private long minYValue;
    /**
     * Step between grid lines in chart values; after computeYScale runs with data it is 1, 2, 4,
     * 5, 8 or 10 times a power of ten.
     */
    private long yUnitValue;
    private int axisColor;
    /**
     * Pixel row of the value 0; valueToY measures every other value from here.
     */
    private float xAxisY;
    private int yLineColor;
    /**
     * Pixels between adjacent grid lines, that is, pixels per yUnitValue.
     */
    private float yLineInterval;
    private int xAxisThickness;
    private int yLineThickness;
    private List<IndicatorLine> indicatorLines = new ArrayList<>();
    /**
     * Target number of intervals the value range is split into before the step is rounded; zero or
     * less makes computeYScale keep the previous scale.
     */
    private int yLineCount = 8;
    private int labelFontColor;
    private float labelFontSize;
    private int xLabelPosGap;
    private int barPaddingLeft;
    private int barPaddingRight;
    private int barWidth;
    private int barGap;
    /**
     * Lower bounds in pixels for the computed bar width and gap; getDesiredWidth also uses them
     * for the wanted width.
     */
    private int minBarWidth = 18;
    private int minBarGap;
    private int xLabelNegGap;
    private boolean animating = false;
    private Rect textBounds = new Rect();
    private ValueFormatter valueFormatter;
    private int touchSlop;
    /**
     * Cleared when a move passes touchSlop, so ACTION_UP counts as a tap only for a press that
     * stayed near its start.
     */
    private boolean tapPending = true;
    private float touchDownX;
    private float touchDownY;
    /**
     * When true, taps select points and selected points use their selectedColor.
     */
    private boolean barSelected;
    /**
     * Point last reported to the listener; null makes the next draw report the first selected
     * point it meets.
     */
    private DataPoint selectedPoint;
    private OnBarSelectedListener barSelectedListener;
    private ObjectAnimator animator;
    private OnAnimationEndListener animationEndListener;
    /**
     * Lower bound for the top of the scale, taken alongside the data and indicator maxima.
     */
    private double manualYValue;
    private int dotRadius;
    private int polylineThickness;
    /**
     * One Paint shared by all drawing and measuring; each step sets the size, color, stroke and
     * antialias it needs, since earlier steps leave theirs behind.
     */
    private Paint paint;

    public LineChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChartView(Context context, AttributeSet attrs,
                         int defStyle) {
        super(context, attrs, defStyle);

        paint = new Paint();
        paint.setAntiAlias(true);

        ViewConfiguration configuration = ViewConfiguration.get(context);
        // Paging slop from the device configuration, scaled for density; a move farther than this
        // from the down point makes the gesture a drag, not a tap.
        touchSlop = androidx.core.view.ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
    }

    /**
     * Sets the given paint's text size as a side effect and returns the tight bounds height of the
     * text, or 0 for null or empty text.
     */
    private int measureTextHeight(String text, float fontSize, Paint paint) {
        paint.setTextSize(fontSize);

        int textHeight = 0;
        Rect textBounds = new Rect();
        if (!TextUtils.isEmpty(text)) {
            paint.getTextBounds(text, 0, text.length(), textBounds);
            textHeight = textBounds.height();
        }

        return textHeight;
    }

    /**
     * Order matters: the scale must exist before anything is placed, updateBarSizes sets barGap
     * for the overlap test, and labels are thinned before drawBars draws them.
     */
    private void drawChart(Canvas canvas) {
        if (barSet == null || barSet.isEmpty()) {
            return;
        }

        computeYScale();
        updateBarSizes();
        hideOverlappingLabels();

        drawGridAndIndicators(canvas);
        drawBars(canvas);
    }

    /**
     * Lays out one slot per point leftward from the right content edge, drawing each point's dot,
     * the segment to the point on its right and its label, and recording the slot edges for touch
     * handling.
     */
    private void drawBars(Canvas canvas) {
        int contentLeft = getPaddingLeft() + barPaddingLeft;
        int contentRight = getWidth() - getPaddingRight() - barPaddingRight;
        paint.setTextSize(labelFontSize);
        paint.setStyle(Paint.Style.FILL);
        int xLabelMaxHeight = getXLabelMaxHeight();
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        PointF lastX = null;
        DataPoint lastPoint = null;
        // Walking backwards pins the last point to the right edge, so when space runs out the
        // first points are the ones left off.
        for (int i = barSet.size() - 1, x = contentRight; i >= 0; i--) {
            DataPoint point = barSet.getBar(i);
            double y = valueToY(point.value);

            point.barLeft = x - barWidth;
            point.barRight = x;

            if (point.selected && isBarSelected()) {
                paint.setColor(point.selectedColor);
                // In selection mode the first selected point met, the rightmost, is reported once
                // after setBarSet cleared selectedPoint; later draws skip the callback.
                if (selectedPoint == null) {
                    selectedPoint = point;
                    if (barSelectedListener != null) {
                        barSelectedListener.onBarSelected(point, (point.barLeft + point.barRight) / 2);
                    }
                }
            } else {
                paint.setColor(point.color);
            }

            paint.setStrokeWidth(0);
            paint.setColor(point.selected && isBarSelected() ? point.selectedColor : point.color);
            // The dot sits at the slot's horizontal center and at the value's row.
            PointF xy = new PointF(x - barWidth / 2, (float) y);
            canvas.drawCircle(xy.x, xy.y, dotRadius, paint);

            if (lastX != null) {
                paint.setStrokeWidth(polylineThickness);
                // The segment joins this dot to the previous one, which is the point to its right,
                // and takes that right-hand point's color.
                paint.setColor(lastPoint.color);
                canvas.drawLine(xy.x, xy.y, lastX.x, lastX.y, paint);
            }
            lastX = xy;
            lastPoint = point;

            // Unlabeled points advance to the next slot here, so the left-edge stop below is
            // checked only after labeled points.
            if (TextUtils.isEmpty(point.label)) {
                x = x - barWidth - barGap;
                continue;
            }

            paint.setStrokeWidth(0);
            paint.setColor(labelFontColor);
            // The label may use half a gap on each side, giving a centering span of barWidth +
            // barGap around the slot.
            int barLeftMax = x + barGap / 2;
            int barLeftMin = x - barWidth - barGap / 2;
            paint.getTextBounds(point.label, 0, point.label.length(), textBounds);
            // Centers the text's ink bounds in that span; subtracting textBounds.left cancels the
            // glyph's left bearing.
            int offset = (barLeftMax - barLeftMin - textBounds.width()) / 2 - textBounds.left;
            canvas.save();
            canvas.translate(barLeftMin + offset, 0);
            // Non-negative points put their label below the axis, baseline one max label height
            // plus xLabelPosGap down; negative points put it above, descent plus xLabelNegGap up.
            if (point.value >= 0) {
                canvas.drawText(point.label, 0,
                        xAxisY + xLabelMaxHeight + xLabelPosGap, paint);
            } else {
                canvas.drawText(point.label, 0,
                        xAxisY - fontMetrics.descent - xLabelNegGap, paint);
            }
            canvas.restore();

            // Stops once the next slot's right edge would reach the content's left edge.
            if (x - barWidth - barGap <= contentLeft) {
                break;
            }
            x = x - barWidth - barGap;
        }
    }

    private void updateBarSizes() {
        if (barSet == null || barSet.isEmpty()) {
            return;
        }

        int totalWidth = getWidth() - getPaddingLeft() - getPaddingRight() - barPaddingLeft - barPaddingRight;

        // n points take 3 units each and the n - 1 gaps take 2 units each, 5n - 2 units in all:
        // 480 pixels for 10 points gives 10-pixel units, bars of 30 and gaps of 20.
        float unitBarWidth = totalWidth / (float) (barSet.size() * 5 - 2);

        // On a narrow view the minimums win, the slots then overrun the width, and drawBars stops
        // near the left edge.
        barWidth = (int) Math.max(unitBarWidth * 3, minBarWidth);
        barGap = (int) Math.max(unitBarWidth * 2, minBarGap);
    }

    /**
     * Draws one horizontal line and value label per step from minYValue to maxYValue, with the
     * zero step as the x axis, then draws each indicator line at its value with its own insets.
     */
    private void drawGridAndIndicators(Canvas canvas) {
        int contentLeft = getPaddingLeft();
        int contentRight = getWidth() - getPaddingRight();
        paint.setTextSize(labelFontSize);
        paint.setStyle(Paint.Style.FILL);
        for (long value = minYValue; value <= maxYValue; value = value
                + yUnitValue) {
            int y = (int) valueToY(value);
            // A line whose row is 0 is not drawn, whether grid or axis; its label still is.
            if (value != 0) {
                if (showYLines && y != 0) {
                    paint.setStrokeWidth(yLineThickness);
                    paint.setColor(yLineColor);
                    // Antialiasing is off for grid lines so thin horizontal strokes land on whole
                    // pixel rows.
                    paint.setAntiAlias(false);
                    canvas.drawLine(contentLeft, y, contentRight, y, paint);
                    paint.setAntiAlias(true);
                }

            } else {
                if (showXAxis && y != 0) {
                    paint.setStrokeWidth(xAxisThickness);
                    paint.setColor(axisColor);
                    paint.setAntiAlias(false);
                    canvas.drawLine(contentLeft, y, contentRight, y, paint);
                    paint.setAntiAlias(true);
                }
            }

            // valueFormatter is used without a null check, so it must be set before the first draw
            // with data.
            String text = valueFormatter.format(value);

            paint.setColor(labelFontColor);
            paint.setStrokeWidth(0);
            paint.getTextBounds(text, 0, text.length(), textBounds);
            // Places the label's ink box just above the line, its bottom half the line thickness
            // plus 4 pixels over y; translating by lineBottom - textBounds.top puts the baseline
            // so the box's top is one text height higher.
            int lineTop = y - yLineThickness / 2 - 4;
            int lineBottom = lineTop - textBounds.height();
            int textY = (lineTop - lineBottom - textBounds.height()) / 2 - textBounds.top;

            canvas.save();
            canvas.translate(0, textY + lineBottom);
            canvas.drawText(text, contentLeft, 0, paint);
            canvas.restore();
        }


        for (int i = 0; i < indicatorLines.size(); i++) {
            IndicatorLine line = indicatorLines.get(i);
            paint.setColor(line.color);
            paint.setStrokeWidth(line.thickness);
            // Thin indicator lines skip antialiasing like the grid; the last statement restores it
            // for later drawing.
            paint.setAntiAlias(line.thickness > 1);
            int x0 = getPaddingLeft() + line.leftPadding;
            int x1 = getWidth() - getPaddingRight() - line.rightPadding;
            int y = (int) valueToY(line.value);
            canvas.drawLine(x0, y, x1, y, paint);
        }

        paint.setAntiAlias(true);
    }

    /**
     * While labels do not fit, clears every second non-empty label (the 2nd, 4th, ...), halving
     * them each pass until they fit or one remains. It overwrites DataPoint.label in the caller's
     * data, so cleared labels stay gone on later draws.
     */
    private void hideOverlappingLabels() {
        while (labelsOverlap()) {
            int count = 0;
            for (int i = 0; i < barSet.size(); i++) {
                DataPoint point = barSet.getBar(i);
                if (!TextUtils.isEmpty(point.label)) {
                    count++;
                }
                // Points before the first non-empty label see a count of 0, which is even; their
                // empty label just becomes an empty string.
                if (count % 2 == 0) {
                    point.label = "";
                }
            }
        }
    }

    private boolean labelsOverlap() {
        if (barSet == null || barSet.size() <= 1) {
            return false;
        }

        int totalWidth = getWidth() - getPaddingRight() - getPaddingLeft() - barPaddingLeft - barPaddingRight;

        float totalLabelWidth = 0;
        int labelCount = 0;
        paint.setTextSize(labelFontSize);

        for (int i = 0; i < barSet.size(); i++) {
            DataPoint point = barSet.getBar(i);
            if (!TextUtils.isEmpty(point.label)) {
                totalLabelWidth += TextMeasureUtils.measureWidth(paint, point.label);
                labelCount++;
            }
        }

        // Compares the summed label widths plus one barGap between neighbours with the content
        // width; barGap must already be set by updateBarSizes.
        return labelCount > 1 && totalLabelWidth + barGap * (labelCount - 1) > totalWidth;
    }

    private void computeYScale() {
        if (barSet == null || barSet.isEmpty() || yLineCount <= 0) {
            return;
        }

        // The data and indicator maxima are never below 0, so the top is at least 0; then 10%
        // headroom is added.
        double maxValue = Math.max(Math.max(barSet.getMaxValue(), getIndicatorLineMaxValue()), manualYValue);
        maxValue *= 1.1;

        double minValue = Math.min(barSet.getMinValue(), getIndicatorLineMinValue());
        minValue *= 1.1;
        // The minimum is likewise never above 0, so the zero line always falls inside the range.
        minValue = Math.min(minValue, 0);

        // Rounds the per-line step up to 1, 2, 4, 5, 8 or 10 times a power of ten. For a maximum
        // of 950 and 8 lines: 1045 / 8 = 130.6, which becomes 1.306 with two zeros, rounds up to
        // 2, and gives yUnitValue 200.
        double scale = (maxValue - minValue) / yLineCount;
        int zeros = 0;
        while (scale > 10) {
            scale = scale / 10;
            zeros++;
        }
        if (scale < 1) {
            scale = 1;
        } else if (scale < 2) {
            scale = 2;
        } else if (scale < 4) {
            scale = 4;
        } else if (scale < 5) {
            scale = 5;
        } else if (scale < 8) {
            scale = 8;
        } else {
            scale = 10;
        }
        for (int i = 0; i < zeros; i++) {
            scale = scale * 10;
        }
        yUnitValue = (long) scale;

        // One step above the padded maximum, truncated: 1045 / 200 + 1 = 6.2 gives 6, so maxYValue
        // is 1200.
        long maxN = (long) (maxValue / yUnitValue + 1);
        maxYValue = maxN * yUnitValue;
        if (minValue >= 0) {
            minYValue = 0;
        } else {
            // The cast truncates toward zero, so subtracting 1 first lands a step below: -330 /
            // 200 - 1 = -2.65 becomes -2, so minYValue is -400.
            long minN = (long) (minValue / yUnitValue - 1);
            minYValue = minN * yUnitValue;
        }

        int height = getHeight();

        // Without a laid-out height only the value scale is updated; the pixel fields keep their
        // previous values.
        if (height <= 0) {
            return;
        }

        // Local count of grid lines, shadowing the field: 0 to 1200 by 200 gives 7 lines and 6
        // intervals.
        int yLineCount = (int) ((maxYValue - minYValue) / yUnitValue) + 1;
        int topLabelHeight = measureTextHeight(valueFormatter.format(maxYValue), labelFontSize, paint);
        // The top label's height plus 4 pixels stays free above the highest line; when nothing
        // falls below zero, room for the x labels under the axis is removed too.
        int availableHeight = height - getPaddingTop() - getPaddingBottom() - topLabelHeight - 4;
        if (minYValue >= 0) {
            availableHeight -= (xLabelPosGap + getXLabelMaxHeight());
        }
        yLineInterval = availableHeight / (float) (yLineCount - 1);
        // The lowest line sits at the end of availableHeight; minYValue / yUnitValue is zero or
        // negative, so for -400 with unit 200 the axis rises two intervals above it.
        xAxisY = getPaddingTop() + topLabelHeight + 4 + availableHeight + (int) (minYValue / yUnitValue) * yLineInterval;
    }

    /**
     * Width for every point at its minimum size: 10 points at 18 pixels with a 2-pixel minimum gap
     * need 198 pixels plus paddings.
     */
    private int getDesiredWidth() {
        int width = getPaddingLeft() + getPaddingRight() + barPaddingRight
                + barPaddingLeft;
        if (barSet != null && !barSet.isEmpty()) {
            int n = barSet.size();
            width += n * (minBarWidth + minBarGap) - minBarGap;
        }

        return width;
    }

    private double getIndicatorLineMaxValue() {
        // Starts at 0, so the result is never negative; the min counterpart below is never
        // positive.
        double indMaxValue = 0;
        for (int i = 0; i < indicatorLines.size(); i++) {
            IndicatorLine line = indicatorLines.get(i);
            indMaxValue = Math.max(indMaxValue, line.value);
        }
        return indMaxValue;
    }

    private double getIndicatorLineMinValue() {
        double indMinValue = 0;
        for (int i = 0; i < indicatorLines.size(); i++) {
            IndicatorLine line = indicatorLines.get(i);
            indMinValue = Math.min(indMinValue, line.value);
        }
        return indMinValue;
    }

    /**
     * Tallest of all point labels and formatted point values; it both reserves room under the axis
     * and places labels below it.
     */
    private int getXLabelMaxHeight() {
        if (barSet == null || barSet.isEmpty()) {
            return 0;
        }
        int maxHeight = 0;
        for (int i = 0; i < barSet.size(); i++) {
            maxHeight = Math.max(measureTextHeight(barSet.getBar(i).label, labelFontSize, paint), maxHeight);
            maxHeight = Math.max(measureTextHeight(valueFormatter.format(barSet.getBar(i).value),
                    labelFontSize, paint), maxHeight);
        }
        return maxHeight;
    }

    /**
     * Converts a chart value to a pixel row with the last computed scale: for xAxisY 500, unit 200
     * and interval 60, the value 300 maps to 500 - 90 = 410, so larger values sit higher.
     */
    public double valueToY(double value) {
        return xAxisY - Math.round((value / yUnitValue) * yLineInterval);
    }

    /**
     * Divides the distance from the content's left edge by one slot and clamps to the valid range:
     * with a 50-pixel slot, x = 125 past the edge gives index 2. Needs a non-null barSet.
     */
    public int pointToBarIndex(float x) {
        int barIndex = (int) ((x - getPaddingLeft() - barPaddingLeft) / (barWidth + barGap));
        if (barIndex < 0) {
            barIndex = 0;
        } else if (barIndex >= barSet.size()) {
            barIndex = barSet.size() - 1;
        }
        return barIndex;
    }

    /**
     * Set the size of the text.
     *
     * @param unit The unit of the text size.
     * @param size The size of the text.
     */
    public void applyTextSize(int unit, float size) {
        Context context = getContext();
        Resources r;

        // Without a context the system resources' display metrics are used.
        if (context == null) {
            r = Resources.getSystem();
        } else {
            r = context.getResources();
        }

        labelFontSize = TypedValue.applyDimension(unit, size, r
                .getDisplayMetrics());
    }

    public void addIndicatorLine(IndicatorLine line) {
        // IndicatorLine does not override equals, so this compares identity and two lines with
        // equal fields are both added.
        if (!indicatorLines.contains(line)) {
            indicatorLines.add(line);
        }
    }

    public boolean isBarSelected() {
        return barSelected;
    }

    public void clearIndicatorLines() {
        indicatorLines.clear();
    }

    /**
     * The larger of the computed top and the manual value, floored at 0.
     */
    public double getActualMaxYValue() {
        double max = Math.max(maxYValue, manualYValue);
        if (max < 0) {
            return 0;
        }
        return max;
    }

    public double getManualYValue() {
        return manualYValue;
    }

    public long getMaxYValue() {
        return maxYValue;
    }

    public float getYLineInterval() {
        return yLineInterval;
    }

    public long getYUnitValue() {
        return yUnitValue;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        animating = false;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        animating = false;
        if (animationEndListener != null) {
            animationEndListener.onFinished();
        }
        if (animator == null) {
            return;
        }
        animator.cancel();
        animator = null;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each frame allocates an ARGB_4444 bitmap the size of the view, draws the chart into it,
        // copies it onto the canvas and recycles it.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
        drawChart(new Canvas(bitmap));
        canvas.drawBitmap(bitmap, 0, 0, null);
        bitmap.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = getDesiredWidth();
        // With a desired height of 0, a wrap-content or unspecified height spec measures 0, so the
        // chart needs an exact height.
        int desiredHeight = 0;

        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A press counts as a tap only if it never moved beyond touchSlop; returning true keeps
        // the whole gesture coming to this view.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                setPressed(false);
                if (tapPending) {
                    performClick();

                    // Selection changes only in selection mode with a listener and data. The
                    // tapped slot becomes the only selected point, and its center, from edges
                    // saved by the last drawBars, goes to the listener.
                    if (isBarSelected() && barSelectedListener != null && barSet != null && !barSet.isEmpty()) {
                        if (isSoundEffectsEnabled()) {
                            playSoundEffect(SoundEffectConstants.CLICK);
                        }

                        int selectedIndex = pointToBarIndex(event.getX());

                        selectedPoint = barSet.getBar(selectedIndex);
                        for (int i = 0; i < barSet.size(); i++) {
                            barSet.getBar(i).selected = (i == selectedIndex);
                        }

                        barSelectedListener.onBarSelected(selectedPoint, (selectedPoint.barRight + selectedPoint.barLeft) / 2);
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                break;
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                setPressed(true);
                tapPending = true;
                break;
            case MotionEvent.ACTION_MOVE:
                float dfX = event.getX() - touchDownX;
                float dfY = event.getY() - touchDownY;
                long dist = Math.round(Math.sqrt(dfX * dfX + dfY * dfY));
                if (dist > touchSlop) {
                    tapPending = false;
                    setPressed(false);
                }
                break;
        }

        return true;
    }

    public void setAxisColor(int axisColor) {
        this.axisColor = axisColor;
    }

    public void setBarPaddingLeft(int barPaddingLeft) {
        this.barPaddingLeft = barPaddingLeft;
    }

    public void setBarPaddingRight(int barPaddingRight) {
        this.barPaddingRight = barPaddingRight;
    }

    public void setBarSelected(boolean barSelected) {
        this.barSelected = barSelected;
    }

    public void setBarSet(BarSet barSet) {
        this.barSet = barSet;
        // Clears selectedPoint so the next draw reports the first selected point of the new data.
        this.selectedPoint = null;
        invalidate();
    }

    public void setDotRadius(int dotRadius) {
        this.dotRadius = dotRadius;
    }

    public void setLabelFontColor(int labelFontColor) {
        this.labelFontColor = labelFontColor;
    }

    public void setLabelFontSize(float labelFontSize) {
        // The size is taken as scaled pixels.
        applyTextSize(TypedValue.COMPLEX_UNIT_SP, labelFontSize);
    }

    /**
     * This overload only stores the value, which applies at the next draw; the float overload also
     * invalidates.
     */
    public void setManualYValue(double manualYValue) {
        this.manualYValue = manualYValue;
    }

    public void setManualYValue(float manualYValue) {
        this.manualYValue = manualYValue;
        invalidate();
    }

    public void setMinBarGap(int minBarGap) {
        this.minBarGap = minBarGap;
    }

    public void setMinBarWidth(int minBarWidth) {
        // In pixels; no density conversion is applied.
        this.minBarWidth = minBarWidth;
    }

    public void setOnBarSelectedListener(OnBarSelectedListener barSelectedListener) {
        this.barSelectedListener = barSelectedListener;
    }

    public void setPolylineThickness(int polylineThickness) {
        this.polylineThickness = polylineThickness;
    }

    public void setShowXAxis(boolean showXAxis) {
        this.showXAxis = showXAxis;
    }

    public void setShowYLines(boolean showYLines) {
        this.showYLines = showYLines;
    }

    public void setXAxisThickness(int xAxisThickness) {
        this.xAxisThickness = xAxisThickness;
    }

    public void setXLabelNegGap(int xLabelNegGap) {
        this.xLabelNegGap = xLabelNegGap;
    }

    public void setXLabelPosGap(int xLabelPosGap) {
        this.xLabelPosGap = xLabelPosGap;
    }

    public void setYLineColor(int yLineColor) {
        this.yLineColor = yLineColor;
    }

    public void setYLineCount(int count) {
        this.yLineCount = count;
    }

    public void setYLineThickness(int yLineThickness) {
        this.yLineThickness = yLineThickness;
    }

    public void setYValueDescriptor(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;

    }

    public static class DataPoint {

        public String label;
        public double value;
        public int color;
        public int selectedColor = 0xFFFFFFFF;
        public boolean selected;
        public Object tag;
        /**
         * Slot edges in view pixels, written by drawBars on each draw and read by the tap handler;
         * both are 0 until the point is first drawn.
         */
        private int barLeft;
        private int barRight;

        public DataPoint(String label, double value, int color, int selectedColor, Object tag) {

            this.label = label;
            this.value = value;
            this.color = color;
            this.selectedColor = selectedColor;
            this.tag = tag;
        }
    }

    public static class BarSet {

        private List<DataPoint> bars;

        public BarSet() {
            bars = new ArrayList<>();
        }

        public DataPoint getBar(int i) {
            return bars.get(i);
        }

        public void addBar(DataPoint bar) {
            // Null points are ignored.
            if (bar != null) {
                bars.add(bar);
            }
        }

        public boolean isEmpty() {
            return bars.isEmpty();
        }

        public int size() {
            return bars.size();
        }

        public double getMaxValue() {
            // Starts at 0, so the maximum is at least 0 even when every value is negative;
            // getMinValue likewise never exceeds 0.
            double maxValue = 0;
            for (int i = 0; i < bars.size(); i++) {
                DataPoint point = bars.get(i);
                maxValue = Math.max(maxValue, point.value);
            }
            return maxValue;
        }

        public double getMinValue() {
            double minValue = 0;
            for (int i = 0; i < bars.size(); i++) {
                DataPoint point = bars.get(i);
                minValue = Math.min(minValue, point.value);
            }
            return minValue;
        }
    }

    public static class IndicatorLine {
        public double value;
        public int thickness;
        public int color;
        /**
         * Insets from the view's padded left and right edges for this line only.
         */
        public int leftPadding;
        public int rightPadding;

        public IndicatorLine(double value, int thickness, int color, int leftPadding, int rightPadding) {
            this.value = value;
            this.thickness = thickness;
            this.color = color;
            this.leftPadding = leftPadding;
            this.rightPadding = rightPadding;
        }
    }

    public interface ValueFormatter {
        String format(double value);
    }

    public interface OnBarSelectedListener {
        /**
         * centerX is the point's slot center in view pixels.
         */
        void onBarSelected(DataPoint point, int centerX);
    }

    public interface OnAnimationEndListener {
        void onFinished();
    }
}
