package bravevex.lonicera.autoaccounting;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import bravevex.lonicera.LoniceraApplication;

/**
 * 自动记账的开关：开关记在设置中，开启时运行 AutoAccountingService，关闭时停止它
 */
public class AutoAccountingHelper {

    public static boolean isEnabled(Context context) {
        return LoniceraApplication.getInstance().getPreferences().isAutoAccountingEnabled();
    }

    public static void setEnabled(Context context, boolean enabled) {
        LoniceraApplication.getInstance().getPreferences().setAutoAccountingEnabled(enabled);
        refresh(context);
    }

    /**
     * 按当前开关启动或停止后台服务
     */
    public static void refresh(Context context) {
        Intent intent = new Intent(context, AutoAccountingService.class);
        if (isEnabled(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } else {
            context.stopService(intent);
        }
    }

    /**
     * 点击自动记账通知：开关已被关闭，停止后台服务
     */
    public static void handleAutoClick(Context context) {
        refresh(context);
    }
}
