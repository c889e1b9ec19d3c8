package bravevex.lonicera.versionupdate;

import android.content.Context;

import java.io.Serializable;

import bravevex.lonicera.util.LocaleUtils2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Version update information
 */
public class VersionInfo implements Serializable {

    public long versionCode;

    public String versionName;

    //Update package download link
    public String url;

    //Whether the update must be forced
    public boolean forcedUpdate;

    public String changeLog;

    public String changeLogEn;

    public long createTime;

    public VersionInfo(JSONObject json) throws JSONException {
        this.versionCode = json.getLong("versionCode");
        this.versionName = json.getString("versionName");
        this.url = json.getString("url");
        this.forcedUpdate = json.getBoolean("forcedUpdate");
        this.changeLog = json.optString("changeLog");
        this.changeLogEn = json.optString("changeLog_en");
        this.createTime = json.getLong("createTime");
    }

    /**
     * Obtain the update description according to the local locale
     *
     * @param context Context
     * @return The corresponding localized version description
     */
    public String getLocalizedChangeLog(Context context) {
        if (LocaleUtils2.isChineseLocale(context)) {
            return changeLog;
        }

        return changeLogEn;
    }

}
