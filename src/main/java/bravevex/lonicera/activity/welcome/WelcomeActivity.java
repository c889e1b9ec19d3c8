/*
 * Shows the splash screen while a background thread runs app initialization, then opens the main
 * screen and finishes. The thread waits until about one second has passed since it began, and
 * keeps waiting while the activity is paused. It exits without navigating once quit is called from
 * onDestroy. The lifecycle methods drive it through the paused and stopped flags under a shared
 * lock, and the final navigation is posted back through a Handler made in onCreate.
 */
package bravevex.lonicera.activity.welcome;

import android.os.Bundle;
import android.os.Handler;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.startup.AppInitializer;

/**
 * 欢迎界面
 *
 */
public class WelcomeActivity extends BaseActivity {

    private SplashThread splashThread = new SplashThread();

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        setSwipeBackEnabled(false);
        // Created on the UI thread, so the Runnable posted from SplashThread runs there and may
        // touch the activity.
        handler = new Handler();
        splashThread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        splashThread.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        splashThread.unpause();
    }

    @Override
    protected void onDestroy() {
        // quit sets stopped and wakes the waiting thread, so once the splash is destroyed the
        // thread ends without opening the main screen.
        splashThread.quit();
        super.onDestroy();
    }

    private class SplashThread extends Thread {
        private final Object lock = new Object();

        private volatile boolean paused = false;

        private volatile boolean stopped = false;

        public void quit() {
            synchronized (lock) {
                stopped = true;
                lock.notifyAll();
            }
        }

        /**
         * There is no notify here: a thread already in its timed wait finishes that wait, then
         * sees paused and polls every 200 ms until unpause or quit.
         */
        public void pause() {
            synchronized (lock) {
                paused = true;
            }
        }

        public void unpause() {
            synchronized (lock) {
                paused = false;
                // The interrupt wakes a waiting thread at once. If the thread is still
                // initializing, the interrupt flag stays set and its first wait throws right away,
                // which only restarts that wait.
                splashThread.interrupt();
            }
        }

        @Override
        public void run() {
            long start = System.currentTimeMillis();
            AppInitializer.initialize(getApplicationContext());

            // This is the time left of the one-second splash. If initialization took 300 ms the
            // thread waits 700 ms; if it took 1200 ms the value is -200 and only the paused check
            // can delay it.
            long sleepTime = 1000 - (System.currentTimeMillis() - start);

            synchronized (lock) {
                waiting:
                while (true) {
                    // an interrupt starts the initial wait over again
                    long remaining = sleepTime;
                    // The first pass spends the whole remaining budget in one timed wait; later
                    // passes only poll for paused, and a stopped flag ends the loop at once.
                    while ((remaining > 0 || paused == true) && !stopped) {
                        try {
                            if (remaining > 0) {
                                lock.wait(remaining);
                                remaining = 0;
                            } else {
                                lock.wait(200);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            continue waiting;
                        }
                    }
                    break;
                }

            }

            if (stopped) {
                return;
            }

            // Navigation has to happen on the UI thread, so it is posted to the handler instead of
            // running here.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    ActivityNavigator.openMainClearingTask(WelcomeActivity.this);
                    WelcomeActivity.this.finish();
                }
            });

        }

    }

}
