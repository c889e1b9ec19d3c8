package bravevex.lonicera.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.restore.LocalRestoreStep;
import bravevex.lonicera.settings.ReminderSettings;
import bravevex.lonicera.util.BackgroundTask;

/**
 * Automatic sync when the app goes to the background: it runs the same sync step as the manual
 * sync, for a signed-in user with automatic sync on, when local data changed since the last sync,
 * and, if so set, only on Wi-Fi.
 */
public class SyncService {
    private final LoniceraApplication app;
    private boolean running;

    public SyncService(LoniceraApplication app) {
        this.app = app;
    }

    private boolean isNetworkAllowed(boolean onlyWifi) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return false;
        }
        return !onlyWifi || info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public synchronized void start() {
        if (running || !app.getPreferences().isLoggedIn()) {
            return;
        }
        final ReminderSettings settings = app.getSyncSettings();
        if (!settings.isAutoSync() || !settings.isNeedSync() || !isNetworkAllowed(settings.isSyncOnlyWifi())) {
            return;
        }

        running = true;
        LocalRestoreStep step = new LocalRestoreStep(app);
        step.setListener(new BackgroundTask.TaskListener() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onComplete() {
                settings.setNeedSync(false);
                synchronized (SyncService.this) {
                    running = false;
                }
            }
        });
        step.execute();
    }
}
