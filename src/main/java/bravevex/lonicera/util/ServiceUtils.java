/*
 * Reports whether a given service class of this app appears among the running services.
 */
package bravevex.lonicera.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * 服务相关的工具
 */
public class ServiceUtils {

    /**
     * 本应用的服务 serviceClass 是否在运行
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // Integer.MAX_VALUE asks for the whole list rather than a capped number.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            // Both class name and package are compared, so a class with the same name in another
            // app does not match.
            if (serviceClass.getName().equals(info.service.getClassName())
                    && context.getPackageName().equals(info.service.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
