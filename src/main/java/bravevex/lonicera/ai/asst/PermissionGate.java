/*
 * Checks the microphone permission before voice input, and asks for it when it is missing.
 */
package bravevex.lonicera.ai.asst;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import bravevex.lonicera.util.PermissionRequester;

/**
 * 语音输入前检查录音权限。每种会话都用麦克风，所以各类型的检查相同
 */
public class PermissionGate {
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO};

    /**
     * The type is not read, and every call returns a new gate with the same check.
     */
    public static PermissionGate forType(Enum<?> sessionType) {
        return new PermissionGate();
    }

    /**
     * 已授权时返回 true；否则向用户申请权限并返回 false，授权后再点一次即可开始
     */
    public boolean isAllowed(Activity activity) {
        if (checkAccess(activity)) {
            return true;
        }
        // The null argument means no result callback reaches the caller.
        new PermissionRequester(activity).request(PERMISSIONS, null);
        return false;
    }

    /**
     * 只检查，不申请
     */
    public boolean checkAccess(Context context) {
        return PermissionRequester.hasPermissions(context, PERMISSIONS);
    }
}
