/*
 * Holds one release record parsed from a JSON object; being Serializable lets it travel as an
 * Intent extra to the download service.
 */
package bravevex.lonicera.versionupdate;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用版本
 *
 */
public class AppVersion implements Serializable {

    private static final long serialVersionUID = -1003854352083086447L;
    public String channels;
    /**
     * 版本号0,2,3...
     */
    public long versionCode;
    /**
     * 版本名称1.0.0,...
     */
    public String versionName;
    /**
     * 下载地址http://..
     */
    public String url;
    /**
     * 是否强制更新
     */
    public boolean forcedUpdate;
    /**
     * 版本简介
     */
    public String changeLog;
    /**
     * 创建时间
     */
    public long createTime;

    /**
     * Every key read here is required: getLong, getString and getBoolean throw JSONException when
     * a key is absent or its value cannot be converted, so a partial record fails construction
     * rather than yielding defaults. The channels field is not read here and stays null.
     */
    public AppVersion(JSONObject jsonObject) throws JSONException {
        this.versionCode = jsonObject.getLong("versionCode");
        this.versionName = jsonObject.getString("versionName");
        this.url = jsonObject.getString("url");
        this.forcedUpdate = jsonObject.getBoolean("forcedUpdate");
        this.changeLog = jsonObject.getString("changeLog");
        this.createTime = jsonObject.getLong("createTime");
    }

}
