/*
 * Downloads the update package named in the start intent, shows its state in one notification and
 * hands the finished file to the installer. onStartCommand reads the VersionInfo stored under
 * "version", clears any old notification, posts the start notice and starts FileDownloader with a
 * new DownloadCallback. The callback turns byte counts into progress updates. On failure it posts
 * a tappable notice that retries with the same callback. On success it checks install permission
 * on Android 8.0+, installs and stops the service, and onDestroy then cancels the notification.
 */
package bravevex.lonicera.versionupdate;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import java.io.File;

import bravevex.android.sdk.download.DownloadListener;
import bravevex.android.sdk.download.FileDownloader;
import bravevex.lonicera.R;
import bravevex.lonicera.receiver.NotificationClickReceiver;
import bravevex.lonicera.service.BaseService;
import bravevex.lonicera.util.ApkInstaller;
import bravevex.lonicera.util.NotificationHelper;

/**
 * The service that displays the download progress bar
 */
public class DownloadNotifyService extends BaseService {

    /**
     * Replaced by each start intent; the retry in onFailure reads this field again, so a later
     * start with another version changes what a retry downloads.
     */
    private VersionInfo versionInfo;

    private NotificationManager notificationManager;

    /**
     * Used as the id for every NotificationHelper call and for each cancel, so every new state
     * replaces the previous notification in place.
     */
    private final int defaultFlags = 0;

    public DownloadNotifyService() {
    }

    public void showStartNotification() {
        NotificationHelper.notifyHighPriority(getApplicationContext(), defaultFlags, getString(R.string.version_download_start),
                getString(R.string.version_update_title), getString(R.string.version_download_start));
    }

    /**
     * The percent is shown both as text, such as "42%", and as the progress value.
     */
    public void showProgressNotification(int percent) {
        NotificationHelper.notifyProgress(getApplicationContext(), defaultFlags, getString(R.string.version_downloading),
                getString(R.string.version_update_title),
                percent + "%", percent);
    }


    /**
     * The listener runs when the user taps the failure notification; this service passes one that
     * restarts the download.
     */
    public void showFailedNotification(NotificationClickReceiver.NotificationClickListener listener) {
        NotificationHelper.notifyWithClickListener(getApplicationContext(), defaultFlags, getString(R.string.version_download_failed),
                getString(R.string.version_update_title),
                getString(R.string.version_download_failed), listener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so that onStartCommand and onDestroy, which both cancel through it, have a
        // manager.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        notificationManager.cancel(defaultFlags);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing "version" extra starts no download.
        if (intent != null) {
            versionInfo = (VersionInfo) intent.getSerializableExtra("version");
            if (versionInfo != null) {
                // Clears a progress or failure notice left by an earlier run before the start
                // notice is posted.
                notificationManager.cancel(defaultFlags);
                showStartNotification();
                FileDownloader.download(getApplicationContext(), versionInfo.url, new DownloadCallback(), "apk");
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private final class DownloadCallback implements DownloadListener {

        /**
         * The highest percent already shown, so repeated or smaller values do not repost the
         * notification.
         */
        private int lastPercent = 0;

        @Override
        public void onFailure(int code, Exception e) {
            showFailedNotification(new NotificationClickReceiver.NotificationClickListener() {
                @Override
                public void onNotificationClick() {
                    if (versionInfo != null) {
                        // Reset so the retry shows progress from its first percent; otherwise
                        // nothing would show until the old high mark was passed.
                        lastPercent = 0;
                        // The same callback is reused, so a failed retry posts the same tappable
                        // notice again.
                        FileDownloader.download(getApplicationContext(), versionInfo.url, DownloadCallback.this, "apk");
                    }
                }
            });

        }

        @Override
        public void onProgress(long bytesWritten, long totalSize) {
            int percent = 0;
            // An unknown total of zero keeps percent at 0 instead of dividing by zero. For
            // example, 512 of 2048 bytes gives 0.25 × 100 = 25.
            if (totalSize != 0) {
                percent = (int) ((double) bytesWritten / (double) totalSize * 100.0);
            }

            if (percent > lastPercent) {
                showProgressNotification(percent);
                lastPercent = percent;
            }
        }

        @Override
        public void onSuccess(File file) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Without permission to install packages, the service shows a toast and stops
                // without installing the downloaded file.
                if (!getPackageManager().canRequestPackageInstalls()) {
                    Toast.makeText(getApplicationContext(), R.string.version_install_need_permission, Toast.LENGTH_SHORT).show();
                    stopSelf();
                    return;
                }
            }

            ApkInstaller.install(getApplicationContext(), file.getAbsolutePath());
            stopSelf();
        }
    }

}
