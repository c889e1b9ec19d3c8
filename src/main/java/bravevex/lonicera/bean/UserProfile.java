/*
 * Holds a user's profile and converts it to and from JSON using the same keys, so the output of
 * toJSONObject can be read back by the JSON constructor. Text fields go through
 * JsonUtils.getString, while numbers and sex use the strict JSONObject getters.
 */
package bravevex.lonicera.bean;

import java.io.Serializable;

import bravevex.lonicera.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户配置信息
 *
 */
public class UserProfile implements Serializable {

    private static final long serialVersionUID = -4176434721921985043L;

    public UserProfile() {
    }

    public UserProfile(JSONObject jo) throws JSONException {
        this.id = JsonUtils.getString(jo, "id");
        // userId, birthday and the two timestamps are required; a missing key throws
        // JSONException.
        this.userId = jo.getLong("userId");
        this.nickname = JsonUtils.getString(jo, "nickname");
        this.avatarId = JsonUtils.getString(jo, "avatarId");
        // Sex is stored as its nativeInt code and decoded with Sex.valueOf.
        this.sex = Sex.valueOf(jo.getInt("sex"));
        this.birthday = jo.getLong("birthday");
        this.inaword = JsonUtils.getString(jo, "inaword");
        this.city = JsonUtils.getString(jo, "city");
        this.job = JsonUtils.getString(jo, "job");
        this.createTime = jo.getLong("createTime");
        this.updateTime = jo.getLong("updateTime");

        this.nAvatarUri = JsonUtils.getString(jo, "nAvatarUri");
    }

    /**
     * org.json drops a key whose value is null, so unset text fields are absent from the result.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("id", this.id);
        jo.put("userId", this.userId);
        jo.put("nickname", this.nickname);
        jo.put("avatarId", this.avatarId);
        // sex must be non-null here; it starts as MALE, so a newly built profile serializes.
        jo.put("sex", this.sex.nativeInt);
        jo.put("birthday", this.birthday);
        jo.put("inaword", this.inaword);
        jo.put("city", this.city);
        jo.put("job", this.job);
        jo.put("createTime", this.createTime);
        jo.put("updateTime", this.updateTime);

        jo.put("nAvatarUri", this.nAvatarUri);
        return jo;
    }

    /**
     * 配置文件ID
     */
    public String id;
    /**
     * 所属用户ID
     */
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
     * 头像的URI字符串
     */
    public String nAvatarUri;
    /**
     * 性别
     */
    public Sex sex = Sex.MALE;
    /**
     * 生日
     */
    public long birthday;
    /**
     * 简介
     */
    public String inaword;
    /**
     * 所在城市
     */
    public String city;
    /**
     * 职业
     */
    public String job;
    /**
     * 创建时间戳
     */
    public long createTime;
    /**
     * 更新时间戳
     */
    public long updateTime;
}
