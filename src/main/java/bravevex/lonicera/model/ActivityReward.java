/*
 * Holds one activity reward as received in JSON: its names and notes in two languages, the event
 * it counts, repeat and day amounts, and the user's progress toward it. fromJson creates an
 * instance and copies each key into the matching public field.
 */
package bravevex.lonicera.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动奖励
 */
public class ActivityReward {

    public long id;

    /**
     * 活动id
     */
    public long activityId;

    /**
     * 活动名称
     */
    public String name;

    /**
     * 活动名称（英文）
     */
    public String nameEn;

    /**
     * 活动描述
     */
    public String note;

    /**
     * 活动描述（英文）
     */
    public String noteEn;

    /**
     * 事件名称
     */
    public String eventName;

    /**
     * 奖励次数
     */
    public int repeatCount;

    /**
     * 奖励天数
     */
    public double rewardDays;

    /**
     * 是否有效
     */
    public boolean valid;

    /**
     * 排序index
     */
    public int orderNumber;

    /**
     * 创建时间
     */
    public long createTime;

    /**
     * 完成的次数
     */
    public int doCount;

    /**
     * 是否已接受当前奖励
     */
    public boolean acceptedReward;

    /**
     * 已接受的奖励天数
     */
    public double acceptRewardDays;

    /**
     * Every key is required, because org.json's getX methods throw JSONException when a key is
     * missing or cannot be converted, so one absent field rejects the whole reward. Some keys
     * differ from the field names: name_en, note_en, isValid and hasAcceptReward feed nameEn,
     * noteEn, valid and acceptedReward.
     */
    public static ActivityReward fromJson(JSONObject jsonObject) throws JSONException {
        ActivityReward reward = new ActivityReward();
        reward.id = jsonObject.getLong("id");
        reward.activityId = jsonObject.getLong("activityId");
        reward.name = jsonObject.getString("name");
        reward.nameEn = jsonObject.getString("name_en");
        reward.note = jsonObject.getString("note");
        reward.noteEn = jsonObject.getString("note_en");
        reward.eventName = jsonObject.getString("eventName");
        reward.repeatCount = jsonObject.getInt("repeatCount");
        reward.rewardDays = jsonObject.getDouble("rewardDays");
        reward.valid = jsonObject.getBoolean("isValid");
        reward.orderNumber = jsonObject.getInt("orderNumber");
        reward.createTime = jsonObject.getLong("createTime");
        reward.doCount = jsonObject.getInt("doCount");
        reward.acceptedReward = jsonObject.getBoolean("hasAcceptReward");
        reward.acceptRewardDays = jsonObject.getDouble("acceptRewardDays");
        return reward;
    }

}
