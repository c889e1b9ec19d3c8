/*
 * Foreground service that keeps an AccountingMonitor running for automatic accounting. It posts
 * its notification on creation and on every start command, but starts the monitor only on the
 * first start command. When destroyed, it stops the monitor and removes the notification. Tapping
 * the notification sends ACTION_AUTO_CLICK to AutoClickReceiver.
 */
package bravevex.lonicera.autoaccounting;


import bravevex.lonicera.R;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

import bravevex.lonicera.service.BaseService;

import bravevex.lonicera.util.NotificationHelper;

/**
 * 后台服务
 *
 */
public class AutoAccountingService extends BaseService {

    public AccountingMonitor monitor;
    /**
     * Keeps repeated start commands from starting the monitor again.
     */
    public volatile boolean started = false;

    @Override
    public void onCreate() {
        super.onCreate();
        showForegroundNotification();
        monitor = new AccountingMonitor(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        monitor.stop();
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showForegroundNotification();
        if (!started) {
            started = true;
            monitor.start();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public final void showForegroundNotification() {
        Intent actionIntent = new Intent(AutoClickReceiver.ACTION_AUTO_CLICK);
        actionIntent.setClass(AutoAccountingService.this, AutoClickReceiver.class);
        String title = getString(R.string.auto_notification_title);
        String message = getString(R.string.auto_notification_message);
        // The id is fixed, so repeated calls replace the same notification instead of adding
        // another.
        int notificationId = 730;
        Notification notification = NotificationHelper.createNotification(getApplicationContext(), title, title, message, actionIntent, true);
        if (notification != null) {
            // From Android 14 a foreground service type must be given; this service declares
            // special use.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(notificationId, notification);
            }
        }
    }


}
