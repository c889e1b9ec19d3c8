/*
 * A ListView that, when dragging is enabled, lets a long press lift a row: the row's drawing is
 * captured as a bitmap and painted over the list at the finger's height. While enabled it takes
 * every touch from its rows; the gesture detector spots the long press, startDrag captures the
 * row, moves reposition the bitmap and scroll the list by the finger's movement, and up or cancel
 * discards the bitmap and ends the drag.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public class DraggableListView extends ListView {

    private boolean draggable;
    private boolean dragging;
    private GestureDetector gestureDetector;
    private Paint paint = new Paint();
    private int dragBackgroundColor;
    private Bitmap dragBitmap;
    /**
     * -1 marks that no move has been seen yet in the current drag, so the first move scrolls
     * nothing.
     */
    private float lastY = -1;
    private float dragY;
    private OnDragListener dragListener;

    public DraggableListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DraggableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public void onLongPress(MotionEvent e) {
                // Ignored when dragging is disabled, a drag is already running, or the press is
                // not over a row.
                if (!draggable) {
                    return;
                }

                if (dragging) {
                    return;
                }

                int x = (int) e.getX();
                int y = (int) e.getY();
                int position = pointToPosition(x, y);

                if (position == AdapterView.INVALID_POSITION) {
                    return;
                }

                dragging = true;
                startDrag(position);
            }
        });
        gestureDetector.setIsLongpressEnabled(true);
    }

    private void recycleBitmap() {
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
        invalidate();
    }

    private void updateDragPosition(float y) {
        // Centers the bitmap on the finger: at y 300 with no top padding and a 100-pixel bitmap,
        // dragY is 250. A bitmap must already be captured.
        this.dragY = y - getPaddingTop() - dragBitmap.getHeight() / 2;
        invalidate();
    }

    private void startDrag(int position) {
        // getChildAt counts only visible rows, so position 12 with first visible position 10 is
        // child 2. Rows must be ViewGroups for the cast.
        ViewGroup item = (ViewGroup) getChildAt(position - getFirstVisiblePosition());
        item.setDrawingCacheEnabled(true);
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
        dragBitmap = Bitmap.createBitmap(item.getDrawingCache());

        // The bitmap first appears right over the row it was taken from.
        this.dragY = item.getTop();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (dragBitmap != null && !dragBitmap.isRecycled()) {
            canvas.drawBitmap(dragBitmap, getPaddingLeft(), dragY, paint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (draggable) {
            // 优先识别长按手势
            gestureDetector.onTouchEvent(ev);
            // Returning true while draggable sends the rest of each gesture to this view's
            // onTouchEvent instead of the rows.
            return true;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!draggable) {
            return super.onTouchEvent(ev);
        }

        // The down event already reached the detector in onInterceptTouchEvent.
        if (ev.getAction() != MotionEvent.ACTION_DOWN) {
            gestureDetector.onTouchEvent(ev);
        }

        // Until a long press starts a drag, touches behave as in a plain ListView.
        if (!dragging) {
            return super.onTouchEvent(ev);
        }

        int action = ev.getAction();


        switch (action) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                float y = ev.getY();

                // 更新绘制
                updateDragPosition(y);

                if (lastY != -1) {
                    // 本次拖动的偏移量
                    int offset = (int) (y - lastY);
                    // Scrolls by the finger's change in y since the last move, with zero duration.
                    smoothScrollBy(offset, 0);
                }

                lastY = y;
                invalidate();

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Drops the bitmap and redraws, so the lifted row disappears.
                recycleBitmap();

                lastY = -1;
                dragging = false;
                break;
        }
        return true;
    }

    public void setDragBackgroundColor(int dragBackgroundColor) {
        this.dragBackgroundColor = dragBackgroundColor;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setOnDragListener(OnDragListener dragListener) {
        this.dragListener = dragListener;
    }

    public interface OnDragListener {

    }
}
