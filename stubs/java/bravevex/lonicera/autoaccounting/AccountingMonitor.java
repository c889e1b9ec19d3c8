/*
 * Plain stand-in for the payment-recognition engine that the auto-accounting service runs: it
 * only keeps the running state between start() and stop(); no payment is recognised.
 */
package bravevex.lonicera.autoaccounting;

import android.content.Context;

public class AccountingMonitor {
    private final Context context;
    private volatile boolean running;

    public AccountingMonitor(Context context) {
        this.context = context.getApplicationContext();
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
