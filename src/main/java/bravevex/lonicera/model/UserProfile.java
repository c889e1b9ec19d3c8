/*
 * Carries a user profile between a JSON object and its fields. The constructor and toJson use the
 * same keys, so a change to one needs the same change in the other. The signature travels under
 * "inaword", the avatar URI under "nAvatarUri", and sex as its Gender code. String keys go through
 * JsonUtil.getStringValue, and numeric keys use org.json getters that throw when the key is
 * absent.
 */
package bravevex.lonicera.model;

import java.io.Serializable;

import bravevex.lonicera.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile implements Serializable {

    public String id;

    public long userId;

    /**
     * 昵称
     */
    public String nickname;

    /**
     * 头像ID
     */
    public String avatarId;

    /**
     * 性别
     */
    public Gender sex = Gender.MALE;

    /**
     * 生日
     */
    public long birthday;

    /**
     * 签名
     */
    public String signature;

    /**
     * 城市
     */
    public String city;

    /**
     * 职业
     */
    public String job;
    public long createTime;
    public long updateTime;
    public String avatarUri;

    public UserProfile() {
    }

    /**
     * userId, sex, birthday, createTime and updateTime are required; a missing one throws
     * JSONException.
     */
    public UserProfile(JSONObject json) throws JSONException {
        id = JsonUtil.getStringValue(json, "id");
        userId = json.getLong("userId");
        nickname = JsonUtil.getStringValue(json, "nickname");
        avatarId = JsonUtil.getStringValue(json, "avatarId");
        sex = Gender.fromCode(json.getInt("sex"));
        birthday = json.getLong("birthday");
        signature = JsonUtil.getStringValue(json, "inaword");
        city = JsonUtil.getStringValue(json, "city");
        job = JsonUtil.getStringValue(json, "job");
        createTime = json.getLong("createTime");
        updateTime = json.getLong("updateTime");
        avatarUri = JsonUtil.getStringValue(json, "nAvatarUri");
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json's put removes the key when given a null value, so null string fields are left
        // out of the output instead of being written as null.
        json.put("id", id);
        json.put("userId", userId);
        json.put("nickname", nickname);
        json.put("avatarId", avatarId);
        // sex starts as MALE, but if it is set to null, reading its code throws
        // NullPointerException.
        json.put("sex", sex.code);
        json.put("birthday", birthday);
        json.put("inaword", signature);
        json.put("city", city);
        json.put("job", job);
        json.put("createTime", createTime);
        json.put("updateTime", updateTime);
        json.put("nAvatarUri", avatarUri);

        return json;
    }
}
