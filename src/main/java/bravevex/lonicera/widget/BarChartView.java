/*
 * Draws a bar chart with a value grid, axis tick labels and per-bar labels, and lets a tap select
 * a bar. Each onDraw renders into an offscreen bitmap through drawContent, whose steps must run in
 * order: computeYScale picks a rounded tick step, the axis range, the pixel origin and the grid
 * spacing that valueToY reads; updateBarLayout sets the bar width and gap that
 * hasOverlappingLabels needs; thinOutLabels blanks labels until they fit; then the grid and the
 * bars are drawn. drawBars lays bars out from the right edge and stores each bar's pixel edges in
 * its BarItem, and tap handling reuses those edges to report the chosen bar's centre to
 * OnBarSelectedListener. Selection only takes effect while setBarSelected(true) is on, and a
 * formatter must be set through setYValueDescriptor before a non-empty BarSet is drawn.
 */
package bravevex.lonicera.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.view.ViewConfigurationCompat;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.util.TextMeasureUtils;

/**
 * 条形图
 */
public class BarChartView extends View implements Animator.AnimatorListener {
    /**
     * Replacing it through setBarSet also clears selectedBar, so the next draw picks the selection
     * up again from the new items' selected flags.
     */
    private BarSet barSet;//数据集
    private YValueFormatter yValueFormatter;//Y坐标值的格式化
    /**
     * The number of cells computeYScale aims for; with zero or less it leaves the scale untouched.
     */
    private int yLineCount = 8;//Y轴方向的线条分割数量
    private int yLineThickness;//Y轴方向的线条厚度
    private int yLineColor;//Y轴方向的线条颜色
    private int xAxisThickness;//X轴的线条厚度
    private int axisColor;//轴的颜色
    private int barWidth;//条的宽度
    private int barGap;//条的间隙
    private int minBarWidth = 18;//条的最小宽度
    private int minBarGap = 0;//条的最小间隔
    private float labelFontSize;//标签的尺寸
    private int labelFontColor;//标签的颜色
    private int xLabelNegGap;//X标签在负区域的下方间距
    private int xLabelPosGap;//X标签在正区域的上方间距
    /**
     * Top of the axis: a whole multiple of yUnitValue strictly above 1.1 times the largest value.
     */
    private long maxYValue;//Y轴方向的最大值
    /**
     * Either 0 or a negative multiple of yUnitValue below 1.1 times the smallest value.
     */
    private long yMinValue;//Y轴方向的最小值
    /**
     * Combined with the data maximum by Math.max, so it can only raise the axis, never lower it.
     */
    private double manualYValue;//手动设置的Y轴方向的最大值，用来设置手动Y轴基线
    private long yUnitValue;//Y轴方向的单元格值
    /**
     * Pixels between two neighbouring grid lines, that is, the height of one yUnitValue.
     */
    private float yLineInterval;//Y轴方向的网格的间距
    /**
     * Pixel y of value 0; values above it map upward, because screen y grows downward.
     */
    private float yOrigin;//Y轴0的原点的Y坐标
    private boolean showXAxis = true;//是否显示X轴
    private boolean showYLines = true;//是否显示Y方向的线段
    private int barPaddingLeft;//内容到控件左边缘的距离
    private int barPaddingRight;//内容到控件右边缘的距离

    /**
     * Read by the delayed runnable posted in onAnimationEnd.
     */
    private boolean animating = false;

    private Paint paint;

    /**
     * Reused for every text measurement in the draw pass instead of allocating a Rect per label.
     */
    private Rect labelBounds = new Rect();
    private OnBarSelectedListener barSelectedListener;
    // 判断是选中状态还是未选中状态
    private boolean barSelected;
    private ObjectAnimator animator;

    private float touchDownX;
    private float touchDownY;
    /**
     * Cleared once a move goes past touchSlop, so ACTION_UP then neither clicks nor selects.
     */
    private boolean clickPending = true;
    private int touchSlop;
    /**
     * While null, drawBars adopts the first flagged bar it meets and notifies the listener once.
     */
    private BarItem selectedBar;
    private OnBarAnimationEndListener animationEndListener;

    public BarChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BarChartView(Context context, AttributeSet attrs, int defAttr) {
        super(context, attrs, defAttr);
        paint = new Paint();
        paint.setAntiAlias(true);
        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(context));
    }

    /**
     * Sets the paint's text size as a side effect and returns 0 for a null or empty label.
     */
    private int measureTextHeight(String label, float fontSize, Paint paint) {
        paint.setTextSize(fontSize);
        Rect bounds = new Rect();
        int result = 0;
        if (!TextUtils.isEmpty(label)) {
            paint.getTextBounds(label, 0, label.length(), bounds);
            result = bounds.height();
        }
        return result;
    }

    /**
     * computeYScale must run before the others, because valueToY and the bar and label positions
     * depend on the origin, unit and interval it sets.
     */
    private void drawContent(Canvas canvas) {
        if (barSet == null || barSet.isEmpty()) {
            return;
        }

        computeYScale();
        updateBarLayout();
        thinOutLabels();
        drawYAxis(canvas);
        drawBars(canvas);
    }

    // compute width and gap of the bars.
    private void updateBarLayout() {
        if (barSet == null || barSet.isEmpty()) {
            return;
        }

        //每个条占3份宽度，间隙占2份宽度
        int i = barSet.size() * 5 - 2;
        // n bars need 3n units for bars plus 2(n-1) for gaps, 5n-2 in all; for example 4 bars over
        // 360 px give 18 units of 20 px, so bars are 60 px wide with 40 px gaps.
        float width = (float) (getWidth() - getPaddingLeft() - getPaddingRight() - barPaddingLeft - barPaddingRight) / i;
        // When the minimums take over, the bars need more than the available width.
        barWidth = (int) Math.max(width * 3, minBarWidth);
        barGap = (int) Math.max(width * 2, minBarGap);
    }

    /**
     * Walks the bars from last to first, starting at the right content edge and moving left by
     * barWidth + barGap per bar, so the last bar sits rightmost.
     */
    private void drawBars(Canvas canvas) {
        int left = getPaddingLeft() + barPaddingLeft;
        int right = getWidth() - getPaddingRight() - barPaddingRight;

        paint.setTextSize(labelFontSize);
        paint.setStyle(Paint.Style.FILL);
        int maxLabelHeight = getXLabelMaxHeight();
        Paint.FontMetrics fontMetrics = this.paint.getFontMetrics();

        //依次绘制柱状条,绘制顺序从右侧往左侧绘制
        for (int i = barSet.size() - 1; i >= 0; i--) {
            BarItem bar = barSet.get(i);
            double y = valueToY(bar.value);
            // These edges are kept in the item so a later tap can report the bar's centre without
            // recomputing the layout.
            bar.barLeft = right - barWidth;
            bar.barRight = right;

            //绘制柱状条
            if (bar.selected && isBarSelected()) {
                paint.setColor(bar.selectedColor);
                if (selectedBar == null) {
                    selectedBar = bar;
                    if (barSelectedListener != null) {
                        barSelectedListener.onBarSelected(selectedBar, (selectedBar.barLeft + selectedBar.barRight) / 2);
                    }
                }
            } else {
                paint.setColor(bar.color);
            }
            canvas.drawRect(right - barWidth, yOrigin, right, (float) y, paint);

            //绘制柱状条的标签
            if (TextUtils.isEmpty(bar.label)) {
                right -= barWidth;
                right -= barGap;
                continue;
            }

            paint.setColor(labelFontColor);
            // The label slot spans the bar plus half a gap on each side; with right 400, bar 60
            // and gap 40, the slot is 320..420, centred on the bar's 340..400.
            int labelCenter = right + barGap / 2;
            int labelLeft = right - barWidth - barGap / 2;
            paint.getTextBounds(bar.label, 0, bar.label.length(), labelBounds);
            int labelWidth = labelCenter - labelLeft;
            // Centres the text in the slot and cancels the glyph's left bearing: a text 30 px wide
            // with left 2 in a 100 px slot gets padding 33, so its ink covers 355..385, centred on
            // 370.
            int padding = (labelWidth - labelBounds.width()) / 2 - labelBounds.left;

            canvas.save();
            canvas.translate(labelLeft + padding, 0);
            // Zero and positive bars get their label below the axis, past the tallest label;
            // negative bars get theirs above the axis, raised by the descent so descenders clear
            // the line.
            if (bar.value >= 0) {
                canvas.drawText(bar.label, 0, yOrigin + maxLabelHeight + xLabelPosGap, paint);
            } else {
                canvas.drawText(bar.label, 0, yOrigin - fontMetrics.descent - xLabelNegGap, paint);
            }
            canvas.restore();

            //跳过barGap
            if (right - barWidth - barGap <= left) {
                return;
            }
            right -= barWidth;
            right -= barGap;
        }
    }

    /*
     * 如果X标签的总宽度超过控件的可用宽度，
     * 我们需要删除部分标签
     */
    private void thinOutLabels() {
        while (true) {
            if (!hasOverlappingLabels()) {
                break;
            }

            int labelCount = 0;
            for (int i = 0; i < barSet.size(); i++) {
                BarItem bar = barSet.get(i);
                if (!TextUtils.isEmpty(bar.label)) {
                    labelCount++;
                }
                if (labelCount % 2 == 0) {
                    bar.label = "";
                }
            }
        }
    }

    // 绘制Y、X方向轴和刻度
    private void drawYAxis(Canvas canvas) {
        int xAxisLeft = getPaddingLeft();
        int xAxisRight = getWidth() - getPaddingRight();
        paint.setTextSize(labelFontSize);
        paint.setStyle(Paint.Style.FILL);

        for (long yValue = yMinValue; yValue <= maxYValue; yValue += yUnitValue) {
            int yPos = (int) valueToY(yValue);
            if (yValue != 0) {
                // A line at pixel row 0 is skipped. Anti-aliasing is turned off only around the
                // line so thin lines stay sharp, then turned back on for the text.
                if (showYLines && yPos != 0) {
                    paint.setStrokeWidth(yLineThickness);
                    paint.setColor(yLineColor);
                    paint.setAntiAlias(false);
                    canvas.drawLine(xAxisLeft, yPos, xAxisRight, yPos, paint);
                    paint.setAntiAlias(true);
                }
            } else if (showXAxis && yPos != 0) {
                paint.setStrokeWidth(xAxisThickness);
                paint.setColor(axisColor);
                paint.setAntiAlias(false);
                canvas.drawLine(xAxisLeft, yPos, xAxisRight, yPos, paint);
                paint.setAntiAlias(true);
            }

            //绘制Y方向的刻度值
            String text = yValueFormatter.format(yValue);
            paint.setColor(labelFontColor);
            paint.setStrokeWidth(0);
            paint.getTextBounds(text, 0, text.length(), labelBounds);
            // Puts the tick text just above its line, with its bottom 4 px plus half the line
            // thickness higher. With yPos 200, thickness 2, text height 20 and top -18, y2 is 195,
            // y1 is 175 and the baseline lands at 193.
            int y2 = yPos - yLineThickness / 2 - 4;
            int y1 = y2 - labelBounds.height();
            int padding = (y2 - y1 - labelBounds.height()) / 2 - labelBounds.top;
            canvas.save();
            canvas.translate(0, y1 + padding);
            canvas.drawText(text, xAxisLeft, 0, paint);
            canvas.restore();
        }
    }

    // 判断当前所有条形标签长度是否超过X轴长度
    private boolean hasOverlappingLabels() {
        if (barSet == null || barSet.size() <= 1) {
            return false;
        }

        int width = getWidth() - getPaddingRight() - getPaddingLeft() - barPaddingLeft - barPaddingRight;
        paint.setTextSize(labelFontSize);
        int labelCount = 0;
        float labelWidthSum = 0;
        for (int i = 0; i < barSet.size(); i++) {
            BarItem bar = barSet.get(i);
            if (!TextUtils.isEmpty(bar.label)) {
                labelCount++;
                labelWidthSum += TextMeasureUtils.measureWidth(paint, bar.label);
            }
        }

        // A single remaining label cannot overlap another one.
        if (labelCount <= 1) {
            return false;
        }

        // Uses the barGap from the latest updateBarLayout, which is why the layout step runs
        // before thinning.
        labelWidthSum += (labelCount - 1) * barGap;
        return labelWidthSum > width;
    }

    private void computeYScale() {
        if (barSet == null || barSet.isEmpty()) {
            return;
        }

        final int NCELLS = yLineCount;
        if (NCELLS <= 0) {
            return;
        }

        // Adds 10% headroom above the larger of the data maximum and the manual value, and 10%
        // below a negative minimum. The maximum is at least 0, because BarSet.maxValue starts from
        // 0.
        double maxvalue = Math.max(barSet.maxValue(), this.manualYValue);
        maxvalue *= 1.1;
        double minvalue = Math.min(barSet.minValue() * 1.1, 0);
        double range = maxvalue - minvalue;
        double ymax = maxvalue;
        double ymin = minvalue;
        double colValue = range / NCELLS;

        // 计算colValue的数量级，并将colValue缩小到不大于10
        int digits = 0;
        while (true) {
            if (colValue <= 10) {
                break;
            }
            colValue /= 10;
            ++digits;
        }
        // 将colValue取整为1、2、4、5、8、10之一
        if (colValue < 1)
            colValue = 1;
        else if (colValue < 2)
            colValue = 2;
        else if (colValue < 4)
            colValue = 4;
        else if (colValue < 5)
            colValue = 5;
        else if (colValue < 8)
            colValue = 8;
        else
            colValue = 10;

        // 按数量级放大回去
        for (int i = 0; i < digits; ++i) {
            colValue *= 10;
        }

        // Continuing the example: step 2 scaled by 100 gives 200, and maxYValue becomes
        // (long)(913/200 + 1) * 200 = 1000.
        yUnitValue = (long) colValue;
        maxYValue = (long) (ymax / yUnitValue + 1) * yUnitValue;
        if (ymin >= 0) {
            yMinValue = 0;
        } else {
            // The cast truncates toward zero, so ymin -143 with unit 200 gives (long)(-1.715) *
            // 200 = -200.
            yMinValue = (long) (ymin / yUnitValue - 1) * yUnitValue;
        }

        // Now that yMinValue/maxYValue/yUnitValue are set, compute positions for y axis labels
        int height = getHeight();
        if (height <= 0) {
            return;
        }

        // nLabels is at least 2, since maxYValue is at least one unit and yMinValue is at most 0,
        // so the division below never divides by zero.
        int nLabels = (int) ((maxYValue - yMinValue) / yUnitValue) + 1;
        int lineAreaHeight = height - getPaddingTop() - getPaddingBottom();
        //为了保证最大Y值显示在Y轴分割线的最顶端，保留与文本同高的距离
        int reservedHeight = measureTextHeight(yValueFormatter.format(this.maxYValue), labelFontSize, this.paint);
        //为了保证最大Y值显示在Y轴分割线的最顶端，保留4像素的距离
        reservedHeight += 4;
        lineAreaHeight -= reservedHeight;

        //如果最小值大于等于0，那么将X轴下方的刻度区域从线条的高度中减掉
        if (yMinValue >= 0) {
            // When there are no negative bars, the strip for the x labels under the axis comes out
            // of the grid height.
            lineAreaHeight -= xLabelPosGap + getXLabelMaxHeight();
        }
        yLineInterval = (float) lineAreaHeight / (nLabels - 1);
        // With height 400, no padding, 24 px reserved, a 30 px label strip and 6 ticks: 346 px of
        // grid, 69.2 px per step and a yOrigin of 370. A negative yMinValue raises the origin by
        // one interval per negative step.
        yOrigin = getPaddingTop() + lineAreaHeight + reservedHeight + (int) (yMinValue / yUnitValue) * yLineInterval;
    }

    /**
     * Converts a value to cells, then to pixels, and rounds: with unit 200 and interval 69.2,
     * value 500 lands 173 px above yOrigin.
     */
    public double valueToY(double value) {
        return yOrigin - Math.round((value / yUnitValue * yLineInterval));
    }

    /**
     * 根据X轴指定的坐标，返回对应在条形数组中的下表位置
     *
     * @param x x轴坐标位置
     * @return 条形在数组的下标
     */
    public int xToBarIndex(float x) {
        int i = (int) ((x - getPaddingLeft() - barPaddingLeft) / (barWidth + barGap));
        if (i < 0) {
            i = 0;
        } else if (i >= barSet.size()) {
            i = barSet.size() - 1;
        }

        return i;
    }

    /**
     * Converts the size from the given TypedValue unit to pixels, using system resources when
     * there is no context.
     */
    public void setTextSizeUnit(int textSizeUnit, float textSize) {
        Context context = getContext();
        Resources r = context != null ? context.getResources() : Resources.getSystem();
        float px = TypedValue.applyDimension(textSizeUnit, textSize, r.getDisplayMetrics());
        this.labelFontSize = px;
    }

    /**
     * 获得当前条形是否被选中状态
     *
     * @return 选中状态
     */
    public boolean isBarSelected() {
        return barSelected;
    }

    /**
     * 根据设置的手动高度与测量值，获得有效的Y轴方向最大高度值
     *
     * @return Y轴有效的最大高度值
     */
    public double getActualMaxYValue() {
        // Never negative, even if the manual value is.
        double maxValue = Math.max(maxYValue, manualYValue);
        return maxValue < 0 ? 0 : maxValue;
    }

    /**
     * 根据当前阈值与设置属性计算条的宽度
     *
     * @return 条的宽度
     */
    public int getBarWidth() {
        // Recomputes the width from the current view width with the same 3-of-(5n-2) split as
        // updateBarLayout, rather than returning the cached barWidth.
        float width = (float) (getWidth() - getPaddingLeft() - getPaddingRight() - barPaddingLeft - barPaddingRight) / (barSet.size() * 5 - 2);
        width *= 3;
        return (int) Math.max(width, minBarWidth);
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
    public void onAnimationEnd(Animator animation) {
        animating = false;
        if (animationEndListener != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!animating) {
                        animationEndListener.onFinished();
                    }
                }
            }, 50L);
        }

        if (animator == null) {
            return;
        }
        animator.cancel();
        animator = null;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        animating = false;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        // Ignore
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // Ignore
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int w = getWidth();
        final int h = getHeight();

        Bitmap buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(buffer);
        drawContent(c);
        canvas.drawBitmap(buffer, 0, 0, null);
        buffer.recycle();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Width asks for room for every bar at its minimum size; height asks for 0, so only an
        // exact height spec gives the view a height.
        setMeasuredDimension(
                resolveSize(getDesiredWidth(), widthSpec),
                resolveSize(0, heightSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns true, so the view receives every later event of a gesture it saw begin.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                setPressed(true);
                clickPending = true;
                break;

            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - touchDownX;
                float dy = event.getY() - touchDownY;
                // Straight-line distance from the touch-down point, rounded to whole pixels before
                // comparing with the paging touch slop.
                long distance = Math.round(Math.sqrt(dx * dx + dy * dy));
                if (distance > touchSlop) {
                    clickPending = false;
                    setPressed(false);
                    break;
                }

                break;

            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                break;

            case MotionEvent.ACTION_UP:
                setPressed(false);
                if (clickPending) {
                    performClick();
                    // Tapping selects a bar only when selection mode is on, a listener is set and
                    // there are bars. Afterwards exactly the tapped bar is selected.
                    if (isBarSelected() && barSelectedListener != null && barSet != null && !barSet.isEmpty()) {
                        if (isSoundEffectsEnabled()) {
                            playSoundEffect(SoundEffectConstants.CLICK);
                        }

                        // The index comes from the bar pitch, and the midpoint uses the edges
                        // stored during the last drawBars.
                        int i = xToBarIndex(event.getX());
                        selectedBar = barSet.get(i);
                        for (int k = 0; k < barSet.size(); k++) {
                            BarItem barItem = barSet.get(k);
                            barItem.selected = k == i;
                        }
                        barSelectedListener.onBarSelected(selectedBar, (selectedBar.barRight + selectedBar.barLeft) / 2);
                        invalidate();
                    }
                }

                break;
        }

        return true;
    }

    /**
     * 返回一个在给定相关约束下，能容纳所有图表内容的最佳宽度。
     *
     * @return 图表的适合宽度
     */
    private int getDesiredWidth() {
        int width = getPaddingLeft() + getPaddingRight() + barPaddingRight + barPaddingLeft;

        if (barSet != null && !barSet.isEmpty()) {
            width += barSet.size() * (minBarWidth + minBarGap) - minBarGap;
        }

        return width;
    }

    /**
     * Returns the tallest of every bar's label and of every bar's formatted value; it also sets
     * the paint's text size.
     */
    private int getXLabelMaxHeight() {
        if (barSet == null || barSet.isEmpty()) {
            return 0;
        }

        int maxLabelHeight = 0;
        for (int i = 0; i < barSet.size(); i++) {
            int h = measureTextHeight(barSet.get(i).label, labelFontSize, this.paint);
            maxLabelHeight = Math.max(h, maxLabelHeight);
            h = measureTextHeight(yValueFormatter.format(barSet.get(i).value), labelFontSize, this.paint);
            maxLabelHeight = Math.max(h, maxLabelHeight);
        }
        return maxLabelHeight;
    }

    public void setAxisColor(int color) {
        this.axisColor = color;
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
        this.selectedBar = null;
        invalidate();
    }

    public void setLabelFontColor(int labelFontColor) {
        this.labelFontColor = labelFontColor;
    }

    /**
     * The size is taken in sp.
     */
    public void setLabelFontSize(float fontSize) {
        setTextSizeUnit(TypedValue.COMPLEX_UNIT_SP, fontSize);
    }

    public void setManualYValue(double manualYValue) {
        // Unlike the float overload, it does not call invalidate, so the value shows on the next
        // redraw.
        this.manualYValue = manualYValue;
    }

    public void setManualYValue(float manualYValue) {
        this.manualYValue = manualYValue;
        invalidate();
    }

    public void setMinBarGap(int minSpace) {
        this.minBarGap = minSpace;
    }

    public void setMinBarWidth(int minBarWidth) {
        this.minBarWidth = minBarWidth;
    }

    public void setOnBarSelectedListener(OnBarSelectedListener listener) {
        this.barSelectedListener = listener;
    }

    public void setShowXAxis(boolean showXAxis) {
        this.showXAxis = showXAxis;
    }

    public void setShowYLines(boolean showYLines) {
        this.showYLines = showYLines;
    }

    public void setXAxisThickness(int axisThickness) {
        this.xAxisThickness = axisThickness;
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

    public void setYLineCount(int yLineCount) {
        this.yLineCount = yLineCount;
    }

    public void setYLineThickness(int lineThickness) {
        this.yLineThickness = lineThickness;
    }

    /**
     * Used for the tick labels and for the text heights in computeYScale and getXLabelMaxHeight.
     */
    public void setYValueDescriptor(YValueFormatter yValueFormatter) {
        this.yValueFormatter = yValueFormatter;
    }

    public interface OnBarSelectedListener {
        /**
         * midX is the bar's horizontal centre in view pixels, taken from the last draw.
         */
        void onBarSelected(BarItem bar, int midX);
    }

    public interface OnBarAnimationEndListener {
        void onFinished();
    }

    public interface YValueFormatter {
        String format(double value);
    }

    /**
     * barLeft and barRight are written only by drawBars and read when a selection is reported.
     */
    public static class BarItem {
        public String label;
        public double value;
        public int color;
        public int selectedColor = Color.WHITE;
        public Object tag;
        public boolean selected;
        private int barLeft;
        private int barRight;

        public BarItem(String label, double value, int color, int selectedColor) {
            this.label = label;
            this.value = value;
            this.color = color;
            this.selectedColor = selectedColor;
        }

        public BarItem(String label, double value, int color, int selectedColor, Object tag) {
            this.label = label;
            this.value = value;
            this.color = color;
            this.selectedColor = selectedColor;
            this.tag = tag;
        }
    }

    /**
     * add ignores null. maxValue never drops below 0 and minValue never rises above 0, so an empty
     * set gives 0 for both.
     */
    public static class BarSet {
        private List<BarItem> bars = new ArrayList<>();

        public BarItem get(int i) {
            return bars.get(i);
        }

        public void add(BarItem bar) {

            if (bar == null) {
                return;
            }
            bars.add(bar);
        }

        public boolean isEmpty() {
            return bars.isEmpty();
        }

        public int size() {
            return bars.size();
        }

        public double maxValue() {
            double maxValue = 0.0d;
            for (int i = 0; i < bars.size(); i++) {
                maxValue = Math.max(maxValue, bars.get(i).value);
            }
            return maxValue;
        }

        public double minValue() {
            double minValue = 0.0d;
            for (int i = 0; i < bars.size(); i++) {
                minValue = Math.min(minValue, bars.get(i).value);
            }
            return minValue;
        }
    }
}
