/*
 * Runs a foreground service that captures the screen and passes each captured bitmap to
 * ScreenAccountingHelper. onCreate builds the helper and a fresh static ScreenCapture whose image
 * listener forwards to the helper. Each onStartCommand posts the foreground notification again,
 * starts the capture with the start intent if it is not already running, and then either requests
 * a capture or stops the service. onDestroy releases the helper and the capture. The static
 * screenCapture is shared state, which lets isRunning be answered without a service instance.
 */
package bravevex.lonicera.autoaccounting;


import bravevex.lonicera.R;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.os.Build;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.service.BaseService;

import bravevex.lonicera.util.ServiceUtils;
import bravevex.lonicera.util.NotificationHelper;

/**
 * 截图分析记账服务
 *
 */
public class ScreenAccountingService extends BaseService {
    /**
     * Created in onCreate and released in onDestroy; every bitmap the capture delivers is handed
     * to it.
     */
    public ScreenAccountingHelper accountingHelper;
    /**
     * Static so isRunning can inspect it; set to null by stopCapture, which makes isRunning report
     * false.
     */
    public static ScreenCapture screenCapture;

    /**
     * Returns true only when the system lists the service as running and the capture exists and
     * reports itself running; either check alone is not enough.
     */
    public static boolean isRunning() {
        if (ServiceUtils.isServiceRunning(LoniceraApplication.getInstance(), ScreenAccountingService.class)) {
            if (screenCapture != null && screenCapture.isRunning()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tapping the notification sends a broadcast to ScreenClickReceiver, which stops this service.
     */
    private void startForegroundNotification() {
        //通知栏点击事件
        Intent clickIntent = new Intent(ScreenClickReceiver.ACTION_SCREEN_CLICK);
        clickIntent.setClass(this, ScreenClickReceiver.class);

        String title = getString(R.string.screen_accounting);
        String message = getString(R.string.screen_accounting_notification_hint);
        Notification notification = NotificationHelper.createNotification(getApplicationContext(), title, title, message, clickIntent, true);
        if (notification != null) {
            // From API 34 the foreground type must be passed explicitly, and media projection is
            // the type required for screen capture.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(740, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(740, notification);
            }
        }
    }

    public final void stopCapture() {
        if (screenCapture != null) {
            screenCapture.release();
            screenCapture = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.accountingHelper = new ScreenAccountingHelper(this);

        // Releases any capture left in the static field by an earlier instance before replacing
        // it, so its resources are not left without an owner.
        stopCapture();

        screenCapture = new ScreenCapture(this);
        screenCapture.setOnImageListener(new ScreenCapture.OnImageListener() {
            @Override
            public void onImage(Bitmap bitmap) {
                //图片接收，交给自动记账帮助类处理
                accountingHelper.handleBitmap(bitmap);
            }
        });

        // If the service cannot enter the foreground, the capture is released and the service
        // stops itself instead of running in the background.
        try {
            startForegroundNotification();
        } catch (Throwable e) {
            e.printStackTrace();
            stopCapture();
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopForeground(true);

        this.accountingHelper.release();

        stopCapture();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Posted again on every start command; on failure nothing is started and the system is
        // told not to recreate the service.
        try {
            startForegroundNotification();
        } catch (Throwable e) {
            e.printStackTrace();
            stopCapture();
            stopSelf();
            return START_NOT_STICKY;
        }

        if (!screenCapture.isRunning()) {
            screenCapture.start(intent);
        }

        // Checked a second time because start may not have succeeded; in that case the service
        // leaves the foreground and stops.
        if (!screenCapture.isRunning()) {
            stopForeground(true);
            stopSelf();
        } else {
            screenCapture.capture();
        }

        // Not sticky, so the system will not restart the service with a null intent after killing
        // it.
        return START_NOT_STICKY;
    }
}
