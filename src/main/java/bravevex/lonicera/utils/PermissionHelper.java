/*
 * Wraps the Android runtime-permission flow for one activity: the caller sets the permissions and
 * a listener, checkPermissions either reports success at once or asks the system, and the activity
 * must pass its onRequestPermissionsResult to this helper so the answer reaches the listener. Each
 * helper takes its own request code from a shared counter, so several helpers on one activity can
 * tell their results apart. Below Android M, or with nothing to ask for, access counts as granted
 * without asking.
 */
package bravevex.lonicera.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 系统权限申请辅助类
 */
public class PermissionHelper {
    /**
     * Starts at 100, so the first helper gets 101; the atomic increment keeps codes distinct
     * across threads.
     */
    private final static AtomicInteger REQUEST_CODE_GEN = new AtomicInteger(100);

    private Activity activity;
    private PermissionListener listener;
    private String[] requestPermissions;
    private int requestCode;


    public PermissionHelper(Activity activity) {
        this.activity = activity;
        // Fixed for the helper's lifetime; results carrying any other code are ignored.
        requestCode = REQUEST_CODE_GEN.incrementAndGet();
    }

    /**
     * 设置待申请的权限
     */
    public void setRequestPermissions(String[] requestPermissions) {
        this.requestPermissions = requestPermissions;
    }

    public void setPermissionListener(PermissionListener listener) {
        this.listener = listener;
    }

    /**
     * 检查当前是否已经拥有指定的权限
     */
    @SuppressLint("NewApi")
    public boolean hasPermissions(String[] requestPermissions) {
        boolean result = true;
        // A null or empty array has nothing to check, so the answer is true; below API 23
        // permissions are granted at install time, so it is true as well.
        if (requestPermissions != null && requestPermissions.length > 0) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return result;
            }

            for (int i = 0; i < requestPermissions.length; i++) {
                // Fails on the first permission not yet granted.
                if (activity.checkSelfPermission(requestPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return result;
    }

    /**
     * 请求指定的权限
     *
     * @param requestPermissions 请求的权限
     * @param listener           当权限被允许：若Build.VERSION < M，回调onPermissionGranted()；若Build.VERSION >= M，所有权限都被允许时回调onPermissionGranted()，被拒绝时回调onPermissionDenied()
     */
    public void checkPermissions(String[] requestPermissions, PermissionListener listener) {
        setRequestPermissions(requestPermissions);
        setPermissionListener(listener);
        checkPermissions();
    }

    /**
     * 请求{@linkplain #requestPermissions}中指定的权限
     */
    @SuppressLint("NewApi")
    public void checkPermissions() {
        // Either the listener hears onPermissionGranted right away, or a system request is made
        // and the answer arrives later through onRequestPermissionsResult; denial is never
        // reported here.
        if (requestPermissions != null && requestPermissions.length > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (int i = 0; i < requestPermissions.length; i++) {
                    if (activity.checkSelfPermission(requestPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                        // Asks for the whole array, not just the missing ones, so the returned
                        // arrays match requestPermissions in the length checks of
                        // onRequestPermissionsResult.
                        activity.requestPermissions(requestPermissions, requestCode);
                        return;
                    }
                }
                if (listener != null) {
                    listener.onPermissionGranted();
                }
            } else {
                if (listener != null) {
                    listener.onPermissionGranted();
                }
            }
        } else {
            if (listener != null) {
                listener.onPermissionGranted();
            }
        }
    }

    /**
     * 接收Android系统权限申请结果
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result for another helper's code, or no listener to tell, ends here without any
        // callback.
        if (requestCode != this.requestCode || listener == null) {
            return;
        }

        // With nothing requested by this helper there is nothing to report.
        if (requestPermissions == null || requestPermissions.length == 0) {
            return;
        }

        // Once the guards above pass, every path below calls exactly one of onPermissionGranted or
        // onPermissionDenied.
        boolean ret = false;

        // Empty result arrays, as delivered when the request is cancelled, count as denial.
        if (permissions != null && permissions.length > 0) {
            if (grantResults != null && grantResults.length > 0) {
                if (permissions.length != requestPermissions.length) {
                    //permissions数组和requestPermissions数组长度不一致
                    listener.onPermissionDenied();
                } else {
                    if (grantResults.length != requestPermissions.length) {
                        //grantResults数组和requestPermissions数组长度不一致
                        listener.onPermissionDenied();
                    } else {
                        List<String> requestPermissionList = Arrays.asList(requestPermissions);
                        List<String> permissionList = Arrays.asList(permissions);
                        // Only membership is compared, not order: asking for {CAMERA,
                        // RECORD_AUDIO} and getting back {RECORD_AUDIO, CAMERA} passes.
                        if (!requestPermissionList.containsAll(permissionList)) {
                            listener.onPermissionDenied();
                        } else {
                            //验证grantResults数组是否全部允许
                            ret = true;
                            // Granted only when every entry is PERMISSION_GRANTED; a single denial
                            // fails the whole request.
                            for (int i = 0; i < grantResults.length; i++) {
                                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                    ret = false;
                                    break;
                                }
                            }
                            if (ret) {
                                listener.onPermissionGranted();
                            } else {
                                listener.onPermissionDenied();
                            }
                        }
                    }
                }
            } else {
                listener.onPermissionDenied();
            }
        } else {
            listener.onPermissionDenied();

        }
    }

    public interface PermissionListener {

        /**
         * 权限允许
         */
        void onPermissionGranted();

        /**
         * 权限拒绝
         */
        void onPermissionDenied();

    }
}
