package bravevex.lonicera.autoaccounting;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一项需要用户授予的权限：权限名、授予它的系统设置页（可为空）和显示名称
 */
public class PermissionItem implements Serializable {
    private final String name;
    private final String settingsAction;
    private final String label;

    public PermissionItem(String name, String settingsAction, String label) {
        this.name = name;
        this.settingsAction = settingsAction;
        this.label = label;
    }

    public static List<PermissionItem> createList(String[] names, String[] settingsActions, String[] labels) {
        List<PermissionItem> items = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            items.add(new PermissionItem(names[i], settingsActions[i], labels[i]));
        }
        return items;
    }

    /**
     * 没有要检查的权限时也算全部授予
     */
    public static boolean isAllGranted(Context context, List<PermissionItem> items) {
        if (items == null) {
            return true;
        }
        for (PermissionItem item : items) {
            if (!item.isGranted(context)) {
                return false;
            }
        }
        return true;
    }

    public boolean isGranted(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(name)) {
            return Settings.canDrawOverlays(context);
        }
        return context.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 有设置页的权限不能在运行时申请，只能由用户在设置页中授予
     */
    public boolean isPermanentlyDenied() {
        return !TextUtils.isEmpty(settingsAction);
    }

    public String getName() {
        return name;
    }

    public String getLabel(Context context) {
        return label;
    }

    public String getDescription() {
        return name;
    }

    public Intent getSettingsIntent(Context context) {
        Uri uri = Uri.parse("package:" + context.getPackageName());
        if (TextUtils.isEmpty(settingsAction)) {
            return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        }
        return new Intent(settingsAction, uri);
    }
}
