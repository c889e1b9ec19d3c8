/*
 * One in-app activity built from JSON. Its type decides whether it can be applied to and whether
 * it gives a gift card. Start and end times decide whether it is open, the status text and the
 * date subtitle. An end time of 0 or less means the activity has no end.
 */
package bravevex.lonicera.appactivity;

import android.content.Context;

import java.io.Serializable;

import bravevex.lonicera.R;
import bravevex.lonicera.util.MoneyFormatter;

import org.json.JSONObject;

/**
 * 应用内的一个活动
 */
public class AppActivityItem implements Serializable {

    public enum Type {
        /**
         * 只供查看，不能报名
         */
        INFO(0),
        /**
         * 报名参加
         */
        APPLY(1),
        /**
         * 报名后领取礼品卡
         */
        GIFT(2),
        /**
         * 报名后打开活动链接
         */
        LINK(3);

        public final int value;

        Type(int value) {
            this.value = value;
        }

        public static Type fromValue(int value) {
            for (Type type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            // An unknown type value is read as INFO, which cannot be applied to.
            return INFO;
        }

        public boolean canApply() {
            return this != INFO;
        }

        public boolean hasGift() {
            return this == GIFT;
        }
    }

    public long id;
    public Type type = Type.INFO;
    public String title;
    public String content;
    public String imageUrl;
    public String url;
    public long startTime;
    public long endTime;
    public boolean applied;
    public boolean full;

    public boolean isApplied() {
        return applied;
    }

    /**
     * 活动在进行中且名额未满
     */
    public boolean isAvailable() {
        long now = System.currentTimeMillis();
        // For example, with start 1000, end 0 and now 5000, an activity that is not full is
        // available. With end 4000, it has ended.
        return !full && now >= startTime && (endTime <= 0 || now <= endTime);
    }

    /**
     * The checks run in order: not started, then ended. Any other time, including an activity that
     * is open and not full, gives the full text.
     */
    public String getStatusText(Context context) {
        long now = System.currentTimeMillis();
        if (now < startTime) {
            return context.getString(R.string.app_activity_not_started);
        }
        if (endTime > 0 && now > endTime) {
            return context.getString(R.string.app_activity_ended);
        }
        return context.getString(R.string.app_activity_full);
    }

    public String getSubtitle(Context context) {
        // A start time of 0 or less gives no subtitle. Otherwise a positive end time shows a date
        // range, and a missing end shows only the start date.
        if (startTime <= 0) {
            return null;
        }
        return endTime > 0 ? MoneyFormatter.formatDateRange(context, startTime, endTime)
                : MoneyFormatter.formatDate(context, startTime);
    }

    /**
     * Missing fields become 0, false or an empty string, so a missing endTime reads as open-ended
     * and a missing type as INFO.
     */
    public static AppActivityItem fromJson(JSONObject json) {
        AppActivityItem item = new AppActivityItem();
        item.id = json.optLong("id");
        item.type = Type.fromValue(json.optInt("type"));
        item.title = json.optString("title");
        item.content = json.optString("content");
        item.imageUrl = json.optString("imageUrl");
        item.url = json.optString("url");
        item.startTime = json.optLong("startTime");
        item.endTime = json.optLong("endTime");
        item.applied = json.optBoolean("applied");
        item.full = json.optBoolean("full");
        return item;
    }
}
