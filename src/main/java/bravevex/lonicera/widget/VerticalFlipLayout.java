/*
 * Scrolls the whole layout vertically between an upper view and an under view placed just below
 * it. Scroll position runs from 0 (upper view shown) to the under view's height (under view
 * shown). Touches on the swipe view drag the scroll. On release, a tap or the last drag direction
 * picks an end, and a 500 ms animation scrolls there; while it runs, touches are not handled.
 * onScrollChanged reports each end reached to the FlipListener. All three views must be set before
 * layout for the custom placement, and the swipe view must be set before the layout is attached to
 * a window.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import androidx.core.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.util.IntProperty;

/**
 * 垂直方向’翻页‘布局
 */
public class VerticalFlipLayout extends FrameLayout implements Animator.AnimatorListener {

    private View upperView;//上部View
    private View swipeView;//转换View
    private View underView;//下部View
    /**
     * Set to false by animateSwipe and back to true when the animation ends or is cancelled; the
     * touch listener ignores events while it is false.
     */
    private boolean isAnimatorDone = true;
    /**
     * Scaled paging slop in pixels; a move farther than this from the down point stops the gesture
     * from counting as a tap.
     */
    private int touchSlop;
    private Animator animator;
    private FlipListener flipListener;

    public VerticalFlipLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration conf = ViewConfiguration.get(context);
        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(conf);
    }

    public VerticalFlipLayout(Context context) {
        this(context, null);
    }

    public void setUpperView(View upperView) {
        this.upperView = upperView;
    }

    public void setSwipeView(View swipeView) {
        this.swipeView = swipeView;
    }

    public void setUnderView(View underView) {
        this.underView = underView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is only attached here, so a swipe view set after attach gets no touch
        // handling until the next attach.
        if (swipeView != null) {
            swipeView.setOnTouchListener(onTouchListener);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // If any of the three views is missing, FrameLayout's normal stacking layout is used.
        if (upperView != null && underView != null && swipeView != null) {

            //自己的布局区域
            final int pl = getPaddingLeft();
            final int pr = right - left - getPaddingRight();
            final int pt = getPaddingTop();
            final int pb = bottom - top - getPaddingBottom();

            // For example, an upper height of 800 and a swipe height of 100 give an under height
            // of 700, which is also the largest scroll position.
            int underHeight = upperView.getMeasuredHeight() - swipeView.getMeasuredHeight();
            LayoutParams underParams = (LayoutParams) underView.getLayoutParams();
            // Changing the height makes setLayoutParams request another layout, so this pass
            // places nothing; the children are positioned on the next pass, once the height
            // matches.
            if(underParams.height != underHeight) {
                underParams.height = underHeight;
                underView.setLayoutParams(underParams);
            } else {
                upperView.layout(pl, pt, pr, pb);
                // Starts at the bottom edge of the content area, out of view until the layout is
                // scrolled down by up to underHeight.
                underView.layout(pl, pb, pr, pb + underHeight);
            }
            
        } else {
            super.onLayout(changed, left, top, right, bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Fires on every scroll change that lands at or beyond an end, including the last frame of
        // an animation.
        if(getScrollY() <= 0) {
            if(flipListener != null) {
                flipListener.onScrollToUpper();
            }
        } else if(getScrollY() >= underView.getHeight()){
            if(flipListener != null) {
                flipListener.onScrollToUnder();
            }
        }
    }

    /**
     * One instance serves every gesture, so its fields carry over from one gesture to the next.
     */
    private OnTouchListener onTouchListener = new OnTouchListener() {
        private float startX;
        private float startY;
        private boolean isActionUp;
        private boolean isActionDown;
        private boolean isOnClick = true;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false while animating leaves the event to the swipe view's own handling.
            if (!isAnimatorDone) {
                return false;
            }
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                swipeView.setPressed(true);
                isOnClick = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                swipeView.setPressed(false);
                // A tap toggles: at or past the bottom, it goes back to 0; otherwise it goes to
                // the under view's height.
                if (isOnClick) {
                    swipeView.performClick();
                    if (swipeView.isSoundEffectsEnabled()) {
                        swipeView.playSoundEffect(SoundEffectConstants.CLICK);
                    }
                    if (getScrollY() >= underView.getHeight()) {
                        animateSwipe(0);
                    } else {
                        animateSwipe(underView.getHeight());
                    }
                } else if (isActionDown) {
                    animateSwipe(0);
                } else if (isActionUp) {
                    animateSwipe(underView.getHeight());
                } else if (getScrollY() >= underView.getHeight() / 2) {
                    animateSwipe(underView.getHeight());
                } else {
                    animateSwipe(0);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Measured from the down point, not from the previous move event.
                float deltaX = event.getX() - startX;
                float deltaY = event.getY() - startY;
                // Rounded to whole pixels. For example, dx 3 and dy 4 give 5.
                double distance = Math.round(Math.sqrt(deltaX * deltaX + deltaY * deltaY));
                if (distance > touchSlop) {
                    isOnClick = false;
                    swipeView.setPressed(false);
                }

                if (deltaY < 0) {
                    isActionUp = true;
                    isActionDown = false;
                } else {
                    isActionUp = false;
                    isActionDown = true;
                }

                // A step that would leave the range 0 to the under view's height is skipped
                // entirely, not clamped. For example, at scroll 690 with height 700 and deltaY
                // -20, nothing scrolls.
                if (getScrollY() - deltaY >= 0 && getScrollY() - deltaY <= underView.getHeight()) {
                    scrollBy(0, (int) -deltaY);
                }

                break;
            }
            return true;
        }
    };

    private void animateSwipe(int offsetY) {
        isAnimatorDone = false;
        // Animates from the current scroll position to the target; both values are given
        // explicitly.
        int[] values = new int[] { getScrollY(), offsetY };
        animator = ObjectAnimator.ofInt(this, new IntProperty<VerticalFlipLayout>("delta") {

            @Override
            public void setValue(VerticalFlipLayout object, int value) {
                // Each animated value becomes an absolute scroll position on this layout.
                scrollTo(0, value);
            }

            @Override
            public Integer get(VerticalFlipLayout object) {
                return null;
            }
        }, values);
        animator.setDuration(500);
        // Starts slowly and speeds up toward the target.
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addListener(this);
        animator.start();
    }

    public void setDelta(int y) {
        // Sets the same absolute vertical scroll position that the animation applies frame by
        // frame.
        scrollTo(0, y);
    }

    @Override
    public void onAnimationStart(Animator animation) {
        isAnimatorDone = false;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Re-enables touches and drops the reference so the finished animator is not kept.
        isAnimatorDone = true;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // Cancellation also re-enables touches, so a cancelled animation does not leave the swipe
        // view unresponsive.
        isAnimatorDone = true;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        
    }
    
    /**
     * Called from onScrollChanged when the scroll reaches 0 or the under view's height.
     */
    public interface FlipListener {
        void onScrollToUpper();
        void onScrollToUnder();
    }
    
    public void setFlipListener(FlipListener flipListener) {
        this.flipListener = flipListener;
    }
}
