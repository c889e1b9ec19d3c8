/*
 * A ScrollView that moves a separate container, set from outside, in step with its own vertical
 * scroll, so an overlay slides up until only the remain view's height of it is left.
 * onScrollChanged carries each scroll delta over to the container, clamped to 0..limit, where
 * limit is the overlay height minus the remain height. On release, dispatchTouchEvent animates the
 * container back to 0 or to the limit, blocks touches while that runs and reports reaching the
 * limit. Until all three views are set it behaves as a plain ScrollView.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ScrollView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.util.IntProperty;

/**
 * 支持覆盖效果的纵向滚动视图
 */
public class OverlayScrollView extends ScrollView implements Animator.AnimatorListener {

    public OverlayScrollView(Context context) {
        this(context, null);
    }

    public OverlayScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverlayScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        requestDisallowInterceptTouchEvent(true);
    }

    public void setOverlayView(View overlayView) {
        this.overlayView = overlayView;
    }

    public void setRemainView(View remainView) {
        this.remainView = remainView;
    }

    public void setOverlayContainerView(View overlayContainerView) {
        this.overlayContainerView = overlayContainerView;
    }

    public void setOnOverlayScrollListener(OnOverlayScrollListener onOverlayScrollListener) {
        this.onOverlayScrollListener = onOverlayScrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int ol, int ot) {
        super.onScrollChanged(l, t, ol, ot);
        if (overlayView == null || remainView == null || overlayContainerView == null) {
            return;
        }

        // Set by overlayReached around its own scrollTo, so the scroll that call causes is not
        // copied to the container.
        if (isSynScroll) {
            isSynScroll = false;
            return;
        }

        isSynScroll = false;

        int minValue = 0;
        // Both positions are clamped to 0..(child height − view height) and stored back into l and
        // ol, so overscroll past the content ends does not move the container.
        int maxValue = getChildAt(0).getHeight() - getHeight();

        l = t <= minValue ? minValue : (t >= maxValue ? maxValue : t);
        ol = ot <= minValue ? minValue : (ot >= maxValue ? maxValue : ot);

        int limit = overlayView.getHeight() - remainView.getHeight();
        // Example: with an overlay 500 tall and a remain view 100 tall, limit is 400; scrolling
        // from 100 to 150 gives delta 50, moving a container at 380 to 400 rather than 430.
        int delta = l - ol;
        if (delta > 0) {//上滑
            int newScrollY = overlayContainerView.getScrollY() + delta;
            newScrollY = Math.min(limit, newScrollY);
            overlayContainerView.scrollTo(0, newScrollY);
        } else if (delta < 0) {//下滑
            int newScrollY = overlayContainerView.getScrollY() + delta;
            newScrollY = Math.max(0, newScrollY);
            overlayContainerView.scrollTo(0, newScrollY);
        }

    }

    private void animateSwipe(int endValue) {
        // Animates from the container's current scroll to endValue; if they are already equal, no
        // animator is made and touches stay enabled.
        final int[] values = new int[]{overlayContainerView.getScrollY(), endValue};
        if (values[0] == values[1]) {
            return;
        }
        // The property only writes: each animated value is applied with scrollTo on the container,
        // not on this view.
        animator = ObjectAnimator.ofInt(this, new IntProperty<OverlayScrollView>("delta") {

            @Override
            public void setValue(OverlayScrollView object, int value) {
                overlayContainerView.scrollTo(0, value);
            }

            @Override
            public Integer get(OverlayScrollView object) {
                return null;
            }
        }, values);
        animator.setInterpolator(new LinearInterpolator());
        animator.addListener(OverlayScrollView.this);
        // Set back to true in onAnimationEnd or onAnimationCancel; while false, both touch entry
        // points return false.
        isAnimatorDone = false;
        animator.start();
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        isAnimatorDone = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Drops the finished animator so the next swipe builds a new one.
        isAnimatorDone = true;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isAnimatorDone) {
            return false;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touches are swallowed while the container animates, so no new gesture starts
        // mid-animation.
        if (!isAnimatorDone) {
            return false;
        }
        if (overlayView == null || remainView == null || overlayContainerView == null) {
            return super.dispatchTouchEvent(event);
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                float xDistance = event.getX() - downX;
                float yDistance = event.getY() - downY;
                // Direction is judged from the down point to the latest move; a mostly horizontal
                // drag clears both flags, so its release animates nothing.
                if (Math.abs(yDistance) > Math.abs(xDistance)) {//纵向滑动的动作要自己处理
                    if (yDistance < 0) {//上滑
                        isActionDown = false;
                        isActionUp = true;
                    } else {//下滑
                        isActionDown = true;
                        isActionUp = false;
                    }
                } else {//否则应该是横向滑动动作，不需要处理
                    isActionDown = false;
                    isActionUp = false;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // A downward swipe always returns the container to 0. An upward one snaps to the
                // limit and notifies the listener only once this view's own scroll has reached the
                // limit; otherwise it also returns to 0.
                if (isActionDown) {
                    animateSwipe(0);
                } else if (isActionUp) {
                    int limit = overlayView.getHeight() - remainView.getHeight();
                    if (getScrollY() < limit) {
                        animateSwipe(0);
                    } else {
                        animateSwipe(limit);
                        if (onOverlayScrollListener != null) {
                            onOverlayScrollListener.onOverlayReached();
                        }
                    }
                }
                isActionDown = false;
                isActionUp = false;
                break;
        }

        // The event still reaches ScrollView, so normal scrolling continues alongside the
        // container handling.
        return super.dispatchTouchEvent(event);
    }

    //上滑的时候，上滑的距离到了“浮层”后触发的回调接口
    public interface OnOverlayScrollListener {
        void onOverlayReached();
    }

    /**
     * Scrolls this view itself to the limit while isSynScroll keeps onScrollChanged from moving
     * the container; nothing happens if a view is missing or the scroll is already that far.
     */
    public void overlayReached() {
        if (overlayView == null || remainView == null || overlayContainerView == null) {
            return;
        }

        int limit = overlayView.getHeight() - remainView.getHeight();
        if (getScrollY() < limit) {
            isSynScroll = true;
            scrollTo(0, limit);
            isSynScroll = false;
        }
    }

    //“上浮层”布局
    private View overlayView;
    //“剩下可点击的部分”布局
    private View remainView;
    //整体的一个容器布局
    private View overlayContainerView;

    //把点击响应的事件也分到“上浮层”的动作部分
    private boolean isActionDown;
    private boolean isActionUp;
    private float downX = 0;
    private float downY = 0;

    private boolean isAnimatorDone = true;

    private boolean isSynScroll = false;

    private ObjectAnimator animator;

    private OnOverlayScrollListener onOverlayScrollListener;

}
