/*
 * Runs a runtime-permission request for an Activity or a Fragment and reports the outcome through
 * a two-method callback. request stores the permissions and callback, then calls start. start
 * reports granted at once when there is nothing to ask, when the platform predates runtime
 * permissions, or when every permission is already held; otherwise it asks the system for the
 * whole set. The host must forward its onRequestPermissionsResult here, and the per-instance
 * request code ties the answer back to this requester.
 */
package bravevex.lonicera.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.fragment.app.Fragment;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class PermissionRequester {
    /**
     * Shared by all instances; each constructor takes the next value, so the first requester uses
     * 101 and the next 102.
     */
    private static final AtomicInteger requestCodeCounter = new AtomicInteger(100);

    private Activity activity;
    private Fragment fragment;
    private PermissionCallback callback;
    private String[] permissions;
    private int requestCode;

    public PermissionRequester(Activity activity) {
        this(activity, null);
    }

    public PermissionRequester(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
        this.requestCode = requestCodeCounter.incrementAndGet();
    }

    public static boolean hasStoragePermissions(Context context) {
        return hasPermissions(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    /**
     * A null or empty list counts as granted, and so does any device below Android M, where
     * checkSelfPermission is unavailable.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        if (permissions == null || permissions.length <= 0) {
            return true;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        for (int i = 0; i < permissions.length; i++) {
            if (context.checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    public void start() {
        if (permissions == null || permissions.length <= 0) {
            if (callback != null) {
                callback.onGranted();
            }

            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (callback != null) {
                callback.onGranted();
            }
            return;
        }

        for (int i = 0; i < permissions.length; i++) {
            int checkResult = activity.checkSelfPermission(permissions[i]);
            if (checkResult != PackageManager.PERMISSION_GRANTED) {
                // One missing permission is enough to request the full array again, so the result
                // covers every permission the callback waits on.
                if (fragment != null) {
                    fragment.requestPermissions(permissions, requestCode);
                } else {
                    activity.requestPermissions(permissions, requestCode);
                }
                return;
            }
        }

        if (callback != null) {
            callback.onGranted();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result with another request code belongs to a different requester and is ignored.
        if (requestCode != this.requestCode) {
            return;
        }

        if (callback == null) {
            return;
        }

        // With nothing requested, start has already reported granted, so a stray result is
        // dropped.
        if (this.permissions == null || this.permissions.length <= 0) {
            return;
        }

        // Empty arrays, as the platform sends when the dialog is cancelled, count as denied.
        if (permissions == null || permissions.length <= 0
                || grantResults == null || grantResults.length <= 0) {
            callback.onDenied();
            return;
        }

        if (permissions.length != this.permissions.length) {
            callback.onDenied();
            return;
        }

        if (grantResults.length != this.permissions.length) {
            callback.onDenied();
            return;
        }

        // Each returned name must be one that was asked for; with equal lengths, asking for A and
        // B but getting back A and C fails here.
        if (!Arrays.asList(this.permissions).containsAll(Arrays.asList(permissions))) {
            callback.onDenied();
            return;
        }

        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                callback.onDenied();
                return;
            }
        }

        callback.onGranted();
    }

    public void setCallback(PermissionCallback callback) {
        this.callback = callback;
    }

    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    public void request(String[] permissions, PermissionCallback callback) {
        setPermissions(permissions);
        setCallback(callback);
        start();
    }

    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }
}
