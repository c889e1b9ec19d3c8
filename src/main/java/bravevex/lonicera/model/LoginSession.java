/*
 * Login session parsed from a JSON object, with a helper that builds a display name for the
 * session's device.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.text.TextUtils;

import bravevex.lonicera.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录会话信息
 *
 */
public class LoginSession {
    /**
     * 会话id
     */
    public long sessionId;

    public long userId;

    /**
     * 会话令牌
     */
    public String token;

    public String installationId;

    /**
     * 登录平台
     */
    public Platform platform;

    public long appVersionCode;

    public String deviceBrand;
    public String deviceModel;

    public long createTime;

    /**
     * id, userId and token are required, and JSONException is thrown when any of them is absent.
     * The other fields fall back to empty or 0, except platform, which falls back to
     * Platform.ANDROID's code.
     */
    public LoginSession(JSONObject json) throws JSONException {
        this.sessionId = json.getLong("id");
        this.userId = json.getLong("userId");
        this.token = json.getString("token");
        this.installationId = json.optString("installationId");
        this.platform = Platform.fromCode(json.optInt("platform", Platform.ANDROID.code));
        this.appVersionCode = json.optLong("appVersionCode");
        this.deviceBrand = json.optString("deviceBrand");
        this.deviceModel = json.optString("deviceModel");
        this.createTime = json.optLong("createTime");
    }

    /**
     * Joins brand and model with a space, uses whichever one is set, or uses the default string
     * resource when both are empty. Example: brand "B" and model "M" give "B M".
     */
    public String getDeviceName(Context context) {
        String deviceName;
        if (TextUtils.isEmpty(deviceBrand) && TextUtils.isEmpty(deviceModel)) {
            deviceName = context.getString(R.string.account_management_login_session_default_name);
        } else {
            if (TextUtils.isEmpty(deviceBrand)) {
                deviceName = deviceModel;
            } else if (TextUtils.isEmpty(deviceModel)) {
                deviceName = deviceBrand;
            } else {
                deviceName = deviceBrand + " " + deviceModel;
            }
        }
        return deviceName;
    }

}
