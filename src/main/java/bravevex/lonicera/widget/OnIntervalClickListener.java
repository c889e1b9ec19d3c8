/*
 * Runs onIntervalClick only when at least interval milliseconds (200 by default, negatives become
 * 0) have passed since the last accepted click; the first click always passes.
 */
package bravevex.lonicera.widget;

import android.view.View;

/**
 * 防止消息快速重复触发的
 */
public abstract class OnIntervalClickListener implements View.OnClickListener {

    public OnIntervalClickListener() {
    }

    public OnIntervalClickListener(int interval) {
        this.interval = interval;
        if (this.interval < 0) {
            this.interval = 0;
        }
    }

    @Override
    public void onClick(View v) {
        long current = System.currentTimeMillis();
        // Measured from the last accepted click: with 200, clicks at 1000, 1150 and 1250 pass at
        // 1000 and 1250.
        if (lastClickTime < 0 || current - lastClickTime >= interval) {
            lastClickTime = current;
            onIntervalClick(v);
        }
    }

    /**
     * 点击事件的响应
     */
    public abstract void onIntervalClick(View v);

    private int interval = 200;

    private long lastClickTime = -1;

}
