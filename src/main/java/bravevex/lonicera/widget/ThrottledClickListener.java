/*
 * Drops clicks arriving within minIntervalMillis (default 200) of the last accepted one and
 * forwards the rest to onThrottledClick; each instance keeps its own timer.
 */
package bravevex.lonicera.widget;

import android.view.View;

public abstract class ThrottledClickListener implements View.OnClickListener {

    private int minIntervalMillis = 200;
    /**
     * -1 means no click yet, so the first click always passes.
     */
    private long lastClickTime = -1;

    public ThrottledClickListener() {
    }

    /**
     * A negative interval is clamped to 0, which lets every click through.
     */
    public ThrottledClickListener(int minIntervalMillis) {
        this.minIntervalMillis = minIntervalMillis;
        if (minIntervalMillis < 0) {
            this.minIntervalMillis = 0;
        }
    }

    public abstract void onThrottledClick(View view);

    @Override
    public void onClick(View view) {
        long tick = System.currentTimeMillis();
        // Ignore clicks arriving sooner than the minimum interval after the last accepted one
        if (lastClickTime >= 0 && tick - lastClickTime < minIntervalMillis) {
            return;
        }
        // Only accepted clicks reset the timer: with a 200 ms gap, clicks at 1000, 1150 and 1200
        // ms pass at 1000 and 1200.
        lastClickTime = tick;
        onThrottledClick(view);
    }

}
