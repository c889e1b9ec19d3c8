/*
 * Draws a ring chart whose coloured sectors are sized by each block's share of the total value,
 * and lets the user turn it with a finger so that a sector lines up with a fixed base angle. Each
 * draw fits a square into the padded area and lays the blocks out from baseAngle plus the
 * accumulated rotation. It then paints the outer circle, the sectors and the inner circle, in that
 * order. Touch moves add to rotation. On release, RotateAnimator animates the block under the base
 * angle, or the tapped block, until its centre sits on the base angle, and the listener is told
 * which block was chosen. The animating flag makes onTouchEvent ignore input while that animation
 * runs.
 */
package bravevex.lonicera.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Property;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 环形图，可通过手指旋转来选中不同的图块
 *
 */
public class PieChartView extends View {

    private Paint paint;
    private Rect bounds;
    private volatile PointF center;

    private int innerCircleColor;
    private int innerCircleRadius;
    /**
     * Fraction of the outer radius used for the hole when no explicit inner radius is set; -1
     * leaves it unused because drawChart only applies ratios above 0.
     */
    private float innerCircleRadiusRatio = -1f;

    private boolean drawOuterCircle;
    private int outerCircleColor;
    private volatile int outerCircleRadius;

    /**
     * When true, layoutColorBlocks sorts blocks by value, largest first, so the largest block is
     * the one centred on the base angle.
     */
    private boolean drawingBigOrder = false;

    private int minOuterCircleRadius = 10;
    private List<ColorBlock> colorBlocks;

    private boolean rotatable = true;

    /**
     * Canvas angle in degrees (0 at three o'clock, growing clockwise) where the first block is
     * centred and where a selected block is aligned; its setter keeps it in [0, 360).
     */
    private double baseAngle;
    private boolean alignBaseAngle = true;

    private int gravity = Gravity.CENTER;

    private int touchSlop;

    private double lastTouchAngle;
    /**
     * Running sum of drag deltas and animation offsets in degrees; it is never wrapped, because
     * layoutColorBlocks normalizes the angle it produces.
     */
    private double rotation;
    private float touchDownX;
    private float touchDownY;
    /**
     * Stays true only while the gesture could still be a tap: it began in the ring, stayed within
     * touchSlop and never left the ring.
     */
    private boolean tapCandidate = true;

    /*
     * 标识正在播放旋转动画
     */
    private boolean animating;

    private volatile boolean touchDownInside;
    private OnColorBlockChangeListener colorBlockChangeListener;

    public PieChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = androidx.core.view.ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(context));

        colorBlocks = new ArrayList<>();

        // Init paint.
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);

        bounds = new Rect();
        center = new PointF();
    }

    /**
     * Java's % keeps the sign of the dividend, so negative results are shifted up by 360; e.g. -30
     * gives 330 and 725 gives 5.
     */
    private static double normalizeAngle(double n) {
        double modAngle = n % 360;
        return modAngle < 0 ? modAngle + 360 : modAngle;
    }

    private boolean isWithinRadius(PointF center, float innerRadius, PointF touch) {
        return innerRadius >= Math.sqrt((center.x - touch.x) * (center.x - touch.x) + (center.y - touch.y) * (center.y - touch.y));
    }

    private double atanDegrees(double x) {
        return Math.atan(x) * 180 / Math.PI;
    }

    /**
     * Bearing of point2 seen from point1, clockwise from straight up in screen coordinates where y
     * grows downward: above is 0, right 90, below 180, left 270. Canvas arc angles start at three
     * o'clock, 90 degrees behind this, which is why a tap subtracts 90.
     */
    private double angleBetween(PointF point1, PointF point2) {
        float xDiffrence;
        float yDiffrence;

        double baseAngle = 0;

        // Same point
        if ((point2.x == point1.x) && (point2.y == point1.y)) {
            return 0;
        }

        // Horizontal distance = 0
        if (point2.x == point1.x) {
            if (point2.y > point1.y) {
                baseAngle = 180;
            } else {
                baseAngle = 0;
            }

            return baseAngle;
        }

        // Vertical distance = 0
        if (point2.y == point1.y) {
            if (point2.x > point1.x) {
                baseAngle = 90;
            } else {
                baseAngle = 270;
            }

            return baseAngle;
        }

        // Calculate the base-angle [0:90]
        xDiffrence = Math.abs(point2.x - point1.x);
        yDiffrence = Math.abs(point2.y - point1.y);

        // atan of dy/dx gives the angle from the horizontal, 0 to 90, and the quadrant branches
        // turn it into the bearing; e.g. a point up and to the right with dx equal to dy gives 45,
        // then 90 - 45 = 45.
        baseAngle = atanDegrees(yDiffrence / xDiffrence);

        // Upper right quarter [0:90]
        if ((point2.y < point1.y) && (point2.x > point1.x)) {
            baseAngle = 90 - baseAngle;
        }
        // Lower right quarter [90:180]
        else if ((point2.y > point1.y) && (point2.x > point1.x)) {
            baseAngle = baseAngle + 90;
        }
        // Upper left quarter [270:360]
        else if ((point2.y < point1.y) && (point2.x < point1.x)) {
            baseAngle = baseAngle + 270;
        }
        // Lower left quarter [180:270]
        else if ((point2.y > point1.y) && (point2.x < point1.x)) {
            baseAngle = 270 - baseAngle;
        }

        return baseAngle;
    }

    private void drawChart(Canvas canvas) {
        updateCenterBounds();

        outerCircleRadius = bounds.width() / 2;

        // The ratio only fills an unset inner radius, and once assigned the value stays, so later
        // size changes do not rescale it; e.g. outer 100 with ratio 0.6 gives 60.
        if (innerCircleRadius <= 0 && innerCircleRadiusRatio > 0) {
            innerCircleRadius = (int) (outerCircleRadius * innerCircleRadiusRatio);
        }

        if (drawOuterCircle) {
            drawOuterCircle(canvas);
        }

        if (colorBlocks != null && !colorBlocks.isEmpty()) {
            drawColorBlocks(canvas);
        }

        if (innerCircleRadius > 0) {
            drawInnerCircle(canvas);
        }
    }

    private void updateCenterBounds() {
        Rect sourceRect = new Rect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());

        // rounded down to an even size
        int circle_diameter = Math.min(sourceRect.width(), sourceRect.height()) / 2 * 2;
        // Gravity places the square inside the padded area; an even diameter keeps width / 2
        // exact, e.g. a 201 by 150 area gives 150.
        Gravity.apply(gravity, circle_diameter, circle_diameter, sourceRect, bounds);

        center.x = bounds.left + bounds.width() / 2.0f;
        center.y = bounds.top + bounds.height() / 2.0f;
    }

    private void drawOuterCircle(Canvas canvas) {
        paint.setColor(outerCircleColor);
        // Radius shrinks by the stroke width, or by 1 when it is 0 as set in the constructor,
        // matching the inset of the sector rectangle so both edges coincide.
        canvas.drawCircle(center.x, center.y, outerCircleRadius - (int) (paint.getStrokeWidth() > 0 ? paint.getStrokeWidth() : 1), paint);
    }

    private void drawInnerCircle(Canvas canvas) {
        paint.setColor(innerCircleColor);
        canvas.drawCircle(center.x, center.y, innerCircleRadius, paint);
    }

    private void drawColorBlocks(Canvas canvas) {
        // Blocks are laid out on every draw, so angles always follow the current rotation; nothing
        // is drawn when the values do not sum above 0.
        boolean laid = layoutColorBlocks();
        if (!laid) {
            return;
        }

        Rect colorBlocksRect = new Rect(bounds);
        colorBlocksRect.inset((int) (paint.getStrokeWidth() > 0 ? paint.getStrokeWidth() : 1),
                (int) (paint.getStrokeWidth() > 0 ? paint.getStrokeWidth() : 1));
        for (int i = 0; i < colorBlocks.size(); ++i) {
            ColorBlock block = colorBlocks.get(i);
            paint.setColor(block.color);

            // useCenter true draws wedges to the centre; sweepAngle is unwrapped, so a block may
            // run past 0 degrees.
            canvas.drawArc(new RectF(colorBlocksRect), (float) block.startAngle, (float) block.sweepAngle, true, paint);
        }
    }

    /**
     * Returns the first matching block in list order; neighbours share boundary angles, so an
     * exact boundary goes to the earlier one. Returns null when there are no blocks.
     */
    private ColorBlock findColorBlockAt(double angle) {
        if (colorBlocks != null && !colorBlocks.isEmpty()) {
            for (int i = 0; i < colorBlocks.size(); i++) {
                ColorBlock colorBlock = colorBlocks.get(i);
                if (colorBlock.containsAngle(angle)) {
                    return colorBlock;
                }
            }
        }

        return null;
    }

    /**
     * Walks clockwise, giving each block a sweep proportional to its value, with the first block
     * centred on baseAngle plus rotation. E.g. values 1 and 3, baseAngle 90, rotation 0: the first
     * spans 45 to 135, and the second starts at 135 with sweep 270 and an end of 405, normalized
     * to 45.
     */
    private boolean layoutColorBlocks() {
        if (colorBlocks == null || colorBlocks.isEmpty()) {
            return false;
        }

        double totalBlockValue = 0;
        for (int i = 0; i < colorBlocks.size(); i++) {
            double value = colorBlocks.get(i).value;
            totalBlockValue += value;
        }

        if (totalBlockValue <= 0) {
            return false;
        }

        if (drawingBigOrder) {
            // Sorts the view's own list in place, so the new order persists after drawing.
            Collections.sort(colorBlocks, new Comparator<ColorBlock>() {
                public int compare(ColorBlock cb1, ColorBlock cb2) {
                    if (cb1.value < cb2.value) {
                        return 1;
                    } else if (cb1.value > cb2.value) {
                        return -1;
                    }
                    return 0;
                }
            });
        }

        ColorBlock firstBlock = colorBlocks.get(0);
        double firstBlockAngle = firstBlock.value / totalBlockValue * 360;

        double lastEndAngle = normalizeAngle(this.baseAngle - firstBlockAngle / 2.0 + this.rotation);
        for (int i = 0; i < colorBlocks.size(); i++) {
            ColorBlock block = colorBlocks.get(i);
            double blockAngle = block.value / totalBlockValue * 360;

            block.startAngle = lastEndAngle;
            block.endAngle = normalizeAngle(block.startAngle + blockAngle);
            block.sweepAngle = blockAngle;

            lastEndAngle = block.endAngle;
        }

        return true;
    }

    /**
     * Gets the desired height.
     *
     * @return the desired height
     */
    private int getDesiredHeight() {
        int d = minOuterCircleRadius * 2 + getPaddingTop() + getPaddingBottom();

        return d;
    }

    /**
     * Gets the desired width.
     *
     * @return the desired width
     */
    private int getDesiredWidth() {
        int d = minOuterCircleRadius * 2 + getPaddingLeft() + getPaddingRight();

        return d;
    }

    /**
     * 清空所有数据块
     */
    public void clear() {
        if (colorBlocks != null) {
            colorBlocks.clear();
        }

        lastTouchAngle = 0;
        rotation = 0;
    }

    /**
     * 添加一个图块
     *
     * @param colorBlock
     */
    public void addColorBlock(ColorBlock colorBlock) {
        if (colorBlock == null) {
            return;
        }
        if (colorBlocks == null) {
            colorBlocks = new ArrayList<>();
        }
        colorBlocks.add(colorBlock);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Each frame is rendered into a fresh view-sized ARGB_4444 bitmap, copied to the target
        // canvas, then recycled.
        Bitmap bm = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(bm);
        drawChart(c);

        canvas.drawBitmap(bm, 0, 0, null);
        bm.recycle();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int chosenWidth = resolveSize(getDesiredWidth(), widthMeasureSpec);
        int chosenHeight = resolveSize(getDesiredHeight(), heightMeasureSpec);
        setMeasuredDimension(chosenWidth, chosenHeight);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When rotation is off, an animation runs or the view is disabled, events fall through to
        // default View handling.
        if (!rotatable || animating || !isEnabled()) {
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();

                // Only a press between the inner and outer radius starts a drag or tap; the hole
                // and the corners do nothing.
                touchDownInside = isTouchInRing(touchDownX, touchDownY);
                tapCandidate = touchDownInside;
                if (touchDownInside) {
                    lastTouchAngle = (float) angleBetween(center, new PointF(touchDownX, touchDownY));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchDownInside) {
                    float x = event.getX();
                    float y = event.getY();
                    float dx = x - touchDownX;
                    float dy = y - touchDownY;
                    if (Math.round(Math.sqrt(dx * dx + dy * dy)) > touchSlop) {
                        tapCandidate = false;
                        setPressed(false);
                    }
                    if (isTouchInRing(x, y)) {
                        PointF oldP = center;
                        PointF newP = new PointF(x, y);
                        double currentAngle = angleBetween(oldP, newP);
                        // The delta jumps by about 360 when the finger crosses straight up (359 to
                        // 1 gives -358), which is harmless because layout normalizes, so -358
                        // draws like +2.
                        double angleDiffrenece = currentAngle - lastTouchAngle;
                        rotation += angleDiffrenece;
                        lastTouchAngle = currentAngle;
                        invalidate();
                        // Layout runs now so findColorBlockAt sees the new angles; the listener
                        // fires on each move with the block under baseAngle.
                        layoutColorBlocks();

                        ColorBlock colorBlock = findColorBlockAt(baseAngle);
                        if (colorBlockChangeListener != null && colorBlock != null) {
                            colorBlockChangeListener.onColorBlockSelected(colorBlock);
                        }
                    } else {
                        tapCandidate = false;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (!touchDownInside) {
                    break;
                }

                // A drag settles on the block under baseAngle; a tap picks the block under the
                // press point, converted to a canvas angle by subtracting 90.
                double itemAngle = baseAngle;
                if (tapCandidate) {
                    performClick();
                    if (isSoundEffectsEnabled()) {
                        playSoundEffect(SoundEffectConstants.CLICK);
                    }

                    PointF oldP = center;
                    PointF newP = new PointF(touchDownX, touchDownY);
                    itemAngle = (float) angleBetween(oldP, newP) - 90;
                }

                // The listener fires even when rotateTo returns early because alignment is off or
                // an animation already runs.
                ColorBlock colorBlock = findColorBlockAt(itemAngle);
                if (colorBlock != null) {
                    rotateTo(colorBlock.getCenterAngle());
                }


                if (colorBlockChangeListener != null && colorBlock != null) {
                    colorBlockChangeListener.onColorBlockSelected(colorBlock);
                }
                break;
        }

        return true;
    }


    /**
     * True when the point is on or inside the outer circle and strictly outside the inner one; an
     * inner radius of 0 excludes only the exact centre.
     */
    private boolean isTouchInRing(float x, float y) {
        PointF touch = new PointF(x, y);
        return isWithinRadius(center, outerCircleRadius, touch) && !isWithinRadius(center, innerCircleRadius, touch);
    }

    /**
     * Takes the shortest turn bringing targetRotation onto baseAngle, wrapping the offset into
     * [-180, 180]; e.g. baseAngle 90 and target 300 give -210, adjusted to +150.
     */
    private void rotateTo(double targetRotation) {
        if (!alignBaseAngle) {
            return;
        }
        if (animating) {
            return;
        }

        animating = true;

        double offset = baseAngle - targetRotation;
        if (offset > 180) {
            offset -= 360;
        } else if (offset < -180) {
            offset += 360;
        }
        double endRotation = rotation + offset;

        new RotateAnimator(rotation, endRotation).start();
    }

    public void setAlignBaseAngle(boolean alignBaseAngle) {
        this.alignBaseAngle = alignBaseAngle;
    }

    public void setBaseAngle(double baseAngle) {
        // E.g. -90 is stored as 270, which is twelve o'clock in canvas angles.
        this.baseAngle = normalizeAngle(baseAngle);
    }

    /**
     * The constructor always creates the list, so the blocks are copied in and later changes to
     * the caller's list are not seen; null leaves the current blocks as they are.
     */
    public void setColorBlocks(List<ColorBlock> colorBlocks) {
        if (colorBlocks == null) {
            return;
        }
        if (this.colorBlocks == null) {
            this.colorBlocks = colorBlocks;
        } else {
            this.colorBlocks.clear();
            this.colorBlocks.addAll(colorBlocks);
        }
    }

    public void setDrawOutterCircle(boolean drawOuterCircle) {
        this.drawOuterCircle = drawOuterCircle;
    }

    public void setDrawingBigOrder(boolean drawingBigOrder) {
        this.drawingBigOrder = drawingBigOrder;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setInnerCircleColor(int innerCircleColor) {
        this.innerCircleColor = innerCircleColor;
    }

    public void setInnerCircleRadius(int innerCircleRadius) {
        this.innerCircleRadius = innerCircleRadius;
    }

    public void setInnerCircleRadiusRatio(float ratio) {
        if (ratio < 0 || ratio > 1) {
            throw new IllegalArgumentException("ratio must > 0 && <1");
        }

        this.innerCircleRadiusRatio = ratio;
    }

    public void setMinOutterCircleRadius(int minOutterCircleRadius) {
        if (minOutterCircleRadius <= this.innerCircleRadius) {
            throw new IllegalArgumentException("minOutterCircleRadius must > innerCircleRadius");
        }
        this.minOuterCircleRadius = minOutterCircleRadius;
    }

    public void setOnColorBlockChangeListener(OnColorBlockChangeListener listener) {
        this.colorBlockChangeListener = listener;
    }

    public void setOutterCircleColor(int outterCircleColor) {
        this.outerCircleColor = outterCircleColor;
    }

    public void setRotatable(boolean rotatable) {
        this.rotatable = rotatable;
    }

    /**
     * Color and value are fixed at creation; layoutColorBlocks writes the three angles in canvas
     * degrees.
     */
    public static class ColorBlock {
        private double startAngle;
        private double endAngle;
        private double sweepAngle;
        public final int color;
        public final double value;

        public Object tag;

        public ColorBlock(int color, double value, Object tag) {
            this.color = color;
            this.value = value;
            this.tag = tag;
        }

        private double getCenterAngle() {
            return normalizeAngle(startAngle + sweepAngle / 2.0);
        }

        /**
         * Inclusive arc test: a sweep of 360 or more matches everything, and when startAngle
         * exceeds endAngle the arc crosses 0, so the two pieces are ORed; e.g. start 315, end 45
         * contains 10. Negative sweeps, which come from negative values, invert each test.
         */
        private boolean containsAngle(double angle) {
            angle = normalizeAngle(angle);
            if (sweepAngle >= 360) {
                return true;
            }
            if (startAngle <= endAngle) {
                if (sweepAngle >= 0) {
                    return angle >= startAngle && angle <= endAngle;
                } else {
                    return angle > endAngle || angle < startAngle;
                }
            } else {
                if (sweepAngle >= 0) {
                    return angle >= startAngle || angle <= endAngle;
                } else {
                    return angle > endAngle && angle < startAngle;
                }
            }
        }
    }

    public interface OnColorBlockChangeListener {
        public void onColorBlockSelected(ColorBlock colorBlock);
    }

    /**
     * Its ObjectAnimator uses a custom Property that writes the view's rotation and invalidates on
     * each frame, with an accelerating curve and the default duration.
     */
    private class RotateAnimator implements Animator.AnimatorListener {
        private ObjectAnimator animator;
        private double startAngle;
        private double endAngle;

        public RotateAnimator(double startAngle, double endAngle) {
            this.startAngle = startAngle;
            this.endAngle = endAngle;
        }

        public void start() {
            animator = ObjectAnimator.ofFloat(this, new Property<RotateAnimator, Float>(Float.class, "rotateAngle") {
                @Override
                public Float get(RotateAnimator object) {
                    return (float) PieChartView.this.rotation;
                }

                @Override
                public void set(RotateAnimator object, Float value) {
                    PieChartView.this.rotation = value;
                    PieChartView.this.invalidate();
                }
            }, (float) startAngle, (float) endAngle);
            animator.setInterpolator(new AccelerateInterpolator());
            animator.addListener(this);
            animator.start();
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Clearing the flag re-enables touch handling and rotateTo; onAnimationCancel also
            // clears it.
            animating = false;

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

        }
    }

}
