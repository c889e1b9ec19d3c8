/*
 * Draws a horizontal progress bar: a rounded background strip, a rounded fill for the
 * actual-progress fraction, an optional vertical mark at the expected-progress fraction, optional
 * text inside the bar and optional text below it centred on the mark. The setters clamp both
 * fractions to [0, 1], and drawBars reads them at draw time within the padded area.
 * ProgressAnimator replays both fractions from 0 up to their stored values, started by
 * startAnimation or on attach when animateOnFirstDraw is set. All steps share one Paint, so each
 * sets its own colour, and the text steps also set size, boldness and typeface.
 */
package bravevex.lonicera.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

/**
 * 进度柱状图，既有实际进度（Real Progress），又有计划进度（Achive Progress）的柱状图。
 *
 */
public class ProgressChartView extends View {

    private boolean animateOnFirstDraw;

    private int barHeight;
    private int barBackgroundColor;
    /**
     * Fraction of the bar width filled; the animator writes it directly on each frame.
     */
    private float actualProgress = 0f;
    private int actualProgressColor;

    private float expectProgress = 0f;
    private int markLineColor;
    private int markLineWidth;

    /**
     * Corner radii shared by the background and fill rectangles.
     */
    private float roundX;
    private float roundY;

    private boolean drawProgressComment;
    private String progressComment;
    private int progressCommentColor;
    private float progressCommentSize;
    private boolean progressCommentFontBold;
    private Typeface progressCommentTypeface;
    private int progressCommentLeftPadding;
    private int progressCommentTopPadding;
    private int progressCommentRightPadding;
    private int progressCommentBottomPadding;

    private boolean drawMarkLineComment;
    private String markLineComment;
    private int markLineCommentColor;
    private float markLineCommentSize;
    private boolean markLineCommentFontBold;
    private Typeface markLineCommentTypeface;
    /**
     * Pixels between the bar's bottom and the top of the area for the mark line comment; also
     * counted in the measured height.
     */
    private int markLineCommentVerticalGap;

    private boolean drawMarkLine;

    private Rect textBounds = new Rect();
    private Paint paint;

    public ProgressChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        paint = new Paint();
        paint.setAntiAlias(true);
    }

    private void drawContent(Canvas canvas) {
        Rect contentRect = new Rect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        drawBars(canvas, contentRect);
    }

    private void drawBars(Canvas canvas, Rect rect) {
        // The bar takes the top barHeight pixels; the mark and the progress comment are painted
        // over it afterwards, so the text lies above the mark.
        Rect barRect = new Rect(rect.left, rect.top, rect.right, rect.top + barHeight);

        if (barHeight > 0) {
            drawProgressBar(canvas, barRect);
        }

        if (drawMarkLine && markLineWidth > 0) {
            drawMarkLine(canvas, barRect);
        }

        if (drawProgressComment && !TextUtils.isEmpty(progressComment)) {
            drawProgressComment(canvas, barRect);
        }

        Rect commentRect = new Rect(rect.left, rect.top + barHeight + markLineCommentVerticalGap, rect.right, rect.bottom);
        if (drawMarkLineComment && !TextUtils.isEmpty(markLineComment)) {
            drawMarkLineComment(canvas, commentRect);
        }
    }

    private void drawProgressBar(Canvas canvas, Rect rect) {
        paint.setColor(barBackgroundColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(new RectF(rect), roundX, roundY, paint);

        paint.setColor(actualProgressColor);
        // The fill's right edge is the bar width times the fraction; e.g. width 200 and progress
        // 0.25 end 50 pixels in.
        RectF actualProgressRect = new RectF(rect.left, rect.top, rect.left + rect.width() * actualProgress, rect.bottom);
        canvas.drawRoundRect(actualProgressRect, roundX, roundY, paint);
    }

    private void drawMarkLine(Canvas canvas, Rect rect) {
        int expectedProgressPos = (int) (rect.left + rect.width() * expectProgress);

        paint.setColor(markLineColor);

        Rect markLineRect;
        // The mark is pinned to a bar edge when half its width would cross it; e.g. bar 0 to 200,
        // progress 0.99 and width 6 give position 198, and 198 + 3 reaches 200, so the mark spans
        // 194 to 200.
        if (expectedProgressPos - markLineWidth / 2 <= rect.left) {
            markLineRect = new Rect(rect.left, rect.top, rect.left + markLineWidth, rect.bottom);
        } else if (expectedProgressPos + markLineWidth / 2 >= rect.right) {
            markLineRect = new Rect(rect.right - markLineWidth, rect.top, rect.right, rect.bottom);
        } else {
            markLineRect = new Rect(expectedProgressPos - markLineWidth / 2, rect.top, expectedProgressPos + markLineWidth / 2, rect.bottom);
        }

        canvas.drawRect(markLineRect, paint);
    }

    private void drawProgressComment(Canvas canvas, Rect rect) {
        paint.setColor(progressCommentColor);
        paint.setTextSize(progressCommentSize);
        paint.setFakeBoldText(progressCommentFontBold);
        paint.setTypeface(progressCommentTypeface);

        // The paddings shrink the bar rectangle; the text starts at the padded left and is centred
        // vertically, and the right padding does not clip it.
        Rect commentRect = new Rect(rect.left + progressCommentLeftPadding,
                rect.top + progressCommentTopPadding,
                rect.right - progressCommentRightPadding,
                rect.bottom - progressCommentBottomPadding);
        drawVerticallyCenteredText(canvas, paint, progressComment, commentRect);
    }

    private void drawMarkLineComment(Canvas canvas, Rect rect) {
        int expectedProgressPos = (int) (rect.left + rect.width() * expectProgress);

        paint.setColor(markLineCommentColor);
        paint.setTextSize(markLineCommentSize);
        paint.setFakeBoldText(markLineCommentFontBold);
        paint.setTypeface(markLineCommentTypeface);
        paint.setTextScaleX(1);

        Rect boundsRect = new Rect();
        paint.getTextBounds(markLineComment, 0, markLineComment.length(), boundsRect);

        Rect commentRect;
        // The text is centred on the mark but pinned to the right edge when less than half its
        // width fits to the right, and to the left edge when the position is below half the width;
        // e.g. area 0 to 300, text 80 wide, position 280 gives 220 to 300.
        if (rect.right - expectedProgressPos < boundsRect.width() / 2) {
            commentRect = new Rect(rect.right - boundsRect.width(), rect.top, rect.right, rect.bottom);
        } else if (expectedProgressPos < boundsRect.width() / 2) {
            commentRect = new Rect(rect.left, rect.top, rect.left + boundsRect.width(), rect.bottom);
        } else {
            commentRect = new Rect(expectedProgressPos - boundsRect.width() / 2, rect.top, expectedProgressPos + boundsRect.width() / 2, rect.bottom);
        }

        drawHorizontallyCenteredText(canvas, paint, markLineComment, commentRect);
    }

    /**
     * Centres the text's ink width, subtracting bounds.left to drop the glyph's left bearing, and
     * centres the font's ascent-to-descent height; subtracting ascent moves from box top to
     * baseline. E.g. height 40, ascent -30, descent 8 gives a baseline at 1 + 30 = 31.
     */
    private void drawHorizontallyCenteredText(Canvas canvas, Paint paint, String text, Rect rect) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        float textHeight = paint.getFontMetrics().descent - paint.getFontMetrics().ascent;

        canvas.save();
        canvas.translate(rect.left, rect.top);
        canvas.translate((rect.width() - bounds.width()) / 2 - bounds.left, (rect.height() - textHeight) / 2.0f - paint.getFontMetrics().ascent);
        canvas.drawText(text, 0, 0, paint);
        canvas.restore();
    }

    /**
     * Same vertical centring, but the text begins at rect.left.
     */
    private void drawVerticallyCenteredText(Canvas canvas, Paint paint, String text, Rect rect) {
        float textHeight = paint.getFontMetrics().descent - paint.getFontMetrics().ascent;

        canvas.save();
        canvas.translate(rect.left, rect.top);
        canvas.translate(0, (rect.height() - textHeight) / 2.0f - paint.getFontMetrics().ascent);
        canvas.drawText(text, 0, 0, paint);
        canvas.restore();
    }

    /**
     * Adds the gap and comment height only when that comment will be drawn; the text is measured
     * with a fresh Paint carrying only the size, so bold and typeface do not affect the result.
     */
    private int getDesiredHeight() {
        int result = barHeight + getPaddingTop() + getPaddingBottom();

        if (drawMarkLineComment && !TextUtils.isEmpty(markLineComment)) {
            result += markLineCommentVerticalGap;

            Paint measureComment = new Paint();
            measureComment.setAntiAlias(true);
            measureComment.setTextSize(markLineCommentSize);
            measureComment.getTextBounds(markLineComment, 0, markLineComment.length(), textBounds);
            result += textBounds.height();
        }

        return result;
    }

    /**
     * Snapshots the current fractions as targets and replays them from 0.
     */
    public void startAnimation() {
        new ProgressAnimator().start();
    }

    public void setActualProgress(float progress) {
        // E.g. 1.4 becomes 1 and -0.2 becomes 0; no redraw is requested.
        if (progress > 1) {
            progress = 1;
        }

        if (progress < 0) {
            progress = 0;
        }

        this.actualProgress = progress;
    }

    public void setActualProgressColor(int actualProgressColor) {
        this.actualProgressColor = actualProgressColor;
    }

    public void setBarBackgroundColor(int barBackgroundColor) {
        this.barBackgroundColor = barBackgroundColor;
    }

    public void setBarHeight(int barHeight) {
        this.barHeight = barHeight;
    }

    public void setDrawMarkLine(boolean drawMarkLine) {
        this.drawMarkLine = drawMarkLine;
    }

    public void setDrawMarkLineComment(boolean drawMarkLineComment) {
        this.drawMarkLineComment = drawMarkLineComment;
    }

    public void setDrawProgressComment(boolean drawProgressComment) {
        this.drawProgressComment = drawProgressComment;
    }

    public void setExpectProgress(float progress) {
        if (progress > 1) {
            progress = 1;
        }

        if (progress < 0) {
            progress = 0;
        }

        this.expectProgress = progress;
    }

    /**
     * Same field as setMarkLineColor.
     */
    public void setExpectProgressLineColor(int expectProgressLineColor) {
        this.markLineColor = expectProgressLineColor;
    }

    /**
     * Same field as setMarkLineWdith.
     */
    public void setExpectProgressLineWidth(int expectProgressLineWidth) {
        this.markLineWidth = expectProgressLineWidth;
    }

    public void setFirstDrawWithAniming(boolean animateOnFirstDraw) {
        this.animateOnFirstDraw = animateOnFirstDraw;
    }

    public void setMarkLineColor(int markLineColor) {
        this.markLineColor = markLineColor;
    }

    public void setMarkLineComment(String markLineComment) {
        this.markLineComment = markLineComment;
    }

    public void setMarkLineCommentColor(int markLineCommentColor) {
        this.markLineCommentColor = markLineCommentColor;
    }

    public void setMarkLineCommentFontBold(boolean markLineCommentFontBold) {
        this.markLineCommentFontBold = markLineCommentFontBold;
    }

    /**
     * Converts the size to pixels with the display metrics, using system resources when there is
     * no context; e.g. 12 sp at scaled density 2 gives 24 pixels.
     */
    public void setMarkLineCommentDimension(int unit, float size) {
        Resources r;
        Context c = getContext();
        if (c == null) {
            r = Resources.getSystem();
        } else {
            r = c.getResources();
        }

        markLineCommentSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
    }

    public void setMarkLineCommentSize(float markLineCommentSize) {
        setMarkLineCommentDimension(TypedValue.COMPLEX_UNIT_SP, markLineCommentSize);
    }

    public void setMarkLineCommentTypeface(Typeface markLineCommentTypeface) {
        this.markLineCommentTypeface = markLineCommentTypeface;
    }

    public void setMarkLineCommentVerticalGap(int markLineCommentVerticalGap) {
        this.markLineCommentVerticalGap = markLineCommentVerticalGap;
    }

    public void setMarkLineWdith(int markLineWdith) {
        this.markLineWidth = markLineWdith;
    }

    /**
     * Replaces the paint used by all draw steps; the constructor's anti-alias setting is not
     * reapplied to it.
     */
    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    public void setProgressComment(String progressComment) {
        this.progressComment = progressComment;
    }

    public void setProgressCommentBottomPadding(int progressCommentBottomPadding) {
        this.progressCommentBottomPadding = progressCommentBottomPadding;
    }

    public void setProgressCommentColor(int progressCommentColor) {
        this.progressCommentColor = progressCommentColor;
    }

    public void setProgressCommentFontBold(boolean progressCommentFontBold) {
        this.progressCommentFontBold = progressCommentFontBold;
    }

    public void setProgressCommentLeftPadding(int progressCommentLeftPadding) {
        this.progressCommentLeftPadding = progressCommentLeftPadding;
    }

    public void setProgressCommentRightPadding(int progressCommentRightPadding) {
        this.progressCommentRightPadding = progressCommentRightPadding;
    }

    public void setProgressCommentSize(float progressCommentSize) {
        setProgressCommentDimension(TypedValue.COMPLEX_UNIT_SP, progressCommentSize);
    }

    public void setProgressCommentDimension(int unit, float size) {
        Resources r;
        Context c = getContext();
        if (c == null) {
            r = Resources.getSystem();
        } else {
            r = c.getResources();
        }

        progressCommentSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
    }

    public void setProgressCommentTopPadding(int progressCommentTopPadding) {
        this.progressCommentTopPadding = progressCommentTopPadding;
    }

    public void setProgressCommentTypeface(Typeface progressCommentTypeface) {
        this.progressCommentTypeface = progressCommentTypeface;
    }

    public void setRoundX(float roundX) {
        this.roundX = roundX;
    }

    public void setRoundY(float roundY) {
        this.roundY = roundY;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (animateOnFirstDraw) {
            startAnimation();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        drawContent(canvas);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A desired width of 0 makes the width follow an EXACTLY or AT_MOST spec and be 0 when
        // unspecified; height ignores its spec.
        int viewWidth = 0;
        int viewHeight = getDesiredHeight();
        viewWidth = resolveSize(viewWidth, widthMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);
    }

    /**
     * Over 1000 ms with an accelerating curve, scales both fractions from 0 up to the values
     * captured at construction.
     */
    private class ProgressAnimator implements Animator.AnimatorListener {
        private float startActualProgress;
        private float startExpectProgress;
        private ObjectAnimator animator;

        public ProgressAnimator() {
            this.startActualProgress = ProgressChartView.this.actualProgress;
            this.startExpectProgress = ProgressChartView.this.expectProgress;
        }

        public void start() {
            // ObjectAnimator finds setProgress by the name "progress" and calls it with values
            // from 0 to 1.
            animator = ObjectAnimator.ofFloat(this, "progress", 0f, 1f);
            animator.setInterpolator(new AccelerateInterpolator());
            animator.setDuration(1000);
            animator.addListener(this);
            animator.start();
        }

        /**
         * E.g. a captured actual progress of 0.8 at 0.5 is drawn as 0.4.
         */
        public void setProgress(float progress) {
            // Each frame draws both values at this fraction of their targets.
            ProgressChartView.this.actualProgress = startActualProgress * progress;
            ProgressChartView.this.expectProgress = startExpectProgress * progress;
            invalidate();
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            ProgressChartView.this.actualProgress = startActualProgress;
            ProgressChartView.this.expectProgress = startExpectProgress;

            if (animator == null) {
                return;
            }

            animator.cancel();
            animator = null;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // A cancelled run jumps to the captured targets instead of keeping a partial value.
            ProgressChartView.this.actualProgress = startActualProgress;
            ProgressChartView.this.expectProgress = startExpectProgress;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }
}
