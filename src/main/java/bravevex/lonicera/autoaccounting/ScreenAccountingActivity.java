/*
 * Starts the screen accounting service once the needed permissions and a screen capture grant are
 * in place. onCreate first checks the overlay permission (plus notifications on API 33+); if any
 * is missing it hands them to the permission request screen and waits for its success or failure
 * event. Once permitted, a running service is started again without capture data; otherwise the
 * system screen capture prompt is shown and its result is passed to the service as extras. The
 * activity finishes after starting the service, on any capture result, or on a failure event.
 */
package bravevex.lonicera.autoaccounting;


import bravevex.lonicera.R;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import java.util.List;

import bravevex.lonicera.activity.BaseActivity;

import bravevex.lonicera.ActivityNavigator;
import bravevex.android.sdk.eventbus.Event;
import bravevex.android.sdk.eventbus.EventBus;
import bravevex.android.sdk.eventbus.EventListener;

public class ScreenAccountingActivity extends BaseActivity implements EventListener {

    /**
     * Obtained in onCreate before any capture request, since requestScreenCapture needs it to
     * build the prompt intent.
     */
    public MediaProjectionManager projectionManager;

    @Override
    public boolean shouldCheckAccount() {
        return false;
    }

    /**
     * 若服务已运行，直接启动服务，否则请求截屏权限
     */
    public final void startOrRequestCapture() {
        // A running service is started again without capture data instead of prompting the user.
        if (ScreenAccountingService.isRunning()) {
            startServiceAndFinish();
        } else {
            requestScreenCapture();
        }
    }

    public final boolean checkOverlayPermissions() {
        List<PermissionItem> candidates = null;
        // API 33+ also checks the notification permission; API 23 to 32 checks only the overlay
        // permission. The three arrays are parallel: permission names, settings actions and
        // labels, one entry per item.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            candidates = PermissionItem.createList(
                    // 通知权限
                    new String[]{
                            Manifest.permission.POST_NOTIFICATIONS,
                            Manifest.permission.SYSTEM_ALERT_WINDOW}, // 悬浮窗权限（M+）
                    // 跳转设置
                    new String[]{
                            "",
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION
                    },
                    new String[]{
                            getString(R.string.lb_permission_notification),
                            getString(R.string.lb_permission_overlay)
                    });
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            candidates = PermissionItem.createList(
                    // 悬浮窗权限 (M+)
                    new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW},
                    new String[]{Settings.ACTION_MANAGE_OVERLAY_PERMISSION},
                    new String[]{getString(R.string.lb_permission_overlay)}
            );
        }

        // When everything is granted the caller proceeds directly; otherwise the request screen is
        // opened and false tells onCreate to wait for its event.
        if (PermissionItem.isAllGranted(this, candidates)) {
            return true;
        }

        // 否则需要权限设置
        ActivityNavigator.openPermissionRequest(this, getString(R.string.lb_permission_screen_accounting), candidates);
        return false;
    }

    /**
     * 请求屏幕截取权限
     */
    public final void requestScreenCapture() {
        // Request code 106 lets onActivityResult recognize the capture answer.
        startActivityForResult(projectionManager.createScreenCaptureIntent(), 106);
    }

    /**
     * 启动服务，可传入 mediaProjection 数据
     */
    public final void startAccountingService(Context context, Intent mediaProjectionData) {
        Intent intent = new Intent(context, ScreenAccountingService.class);
        if (mediaProjectionData != null) {
            // The capture grant's extras are copied into the service intent so the service
            // receives them.
            intent.putExtras(mediaProjectionData);
        }
        try {
            // From API 26 the service is started as a foreground service; a failure to start is
            // printed and swallowed so the caller still finishes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * 启动服务并关闭界面
     */
    public final void startServiceAndFinish() {
        startAccountingService(this, null);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an approved capture starts the service; a refusal or another request code just
        // closes the screen.
        if (requestCode == 106 && resultCode == RESULT_OK) {
            startAccountingService(this, data);
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_no_preview_layout);
        setStatusBarEnabled(false);

        projectionManager = (MediaProjectionManager)
                getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        // 先检查权限
        if (checkOverlayPermissions()) {
            startOrRequestCapture();
        } else {
            // Listening starts only when permissions were missing, since only then is the request
            // screen opened to send an event.
            EventBus.getInstance().register("event_permission_success", this);
            EventBus.getInstance().register("event_permission_failed", this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both listeners are unregistered on destroy so the bus keeps no reference to this
        // activity.
        EventBus.getInstance().unregister("event_permission_success", this);
        EventBus.getInstance().unregister("event_permission_failed", this);
    }

    @Override
    public void onEvent(Event event) {
        // Success resumes the normal path; failure closes the screen without starting anything.
        if (event.getName().equals("event_permission_success")) {
            startOrRequestCapture();
        } else if (event.getName().equals("event_permission_failed")) {
            finish();
        }
    }
}
