/*
 * One record the user received from an activity, read from JSON. Missing text fields become empty
 * strings.
 */
package bravevex.lonicera.appactivity;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 用户参加活动获得的一条记录，例如领到的礼品卡
 */
public class AppActivityRecord implements Serializable {
    public String title;
    public String subtitle;
    public String content;
    public double amount;

    public static AppActivityRecord fromJson(JSONObject json) {
        AppActivityRecord record = new AppActivityRecord();
        record.title = json.optString("title");
        record.subtitle = json.optString("subtitle");
        record.content = json.optString("content");
        // A missing or non-numeric amount becomes 0.
        record.amount = json.optDouble("amount", 0);
        return record;
    }
}
