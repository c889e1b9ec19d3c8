/*
 * Holds a user account record filled from a JSON object. The record covers the id and email,
 * linked third-party ids and names, times, member level, a token and per-type creation limits. The
 * JSON constructor treats the linked ids and names as optional and every other key as required.
 * The no-argument constructor leaves every field at its Java default.
 */
package bravevex.lonicera.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户账户信息
 */
public class UserAccount implements Serializable {

    public long id;

    public String email;

    public String weixinId;

    public String qqId;

    public String googleId;

    public String weiboId;

    public String weixinName;

    public String qqName;

    public String googleName;

    public String weiboName;

    /**
     * 创建时间
     */
    public int createTime;

    /**
     * 最后登录时间
     */
    public int lastLoginTime;

    /**
     * 会员级别
     */
    public int level;

    /**
     * 用户令牌
     */
    public String token;

    /**
     * 可创建的最大交易数
     */
    public int maxTransactionCount;

    /**
     * 可创建的最大账户数
     */
    public int maxAccountCount;

    /**
     * 可创建的最大预算数
     */
    public int maxBudgetCount;

    /**
     * 可创建的最大账单数
     */
    public int maxBillCount;

    /**
     * 可创建的最大项目数
     */
    public int maxProjectCount;

    /**
     * 可创建的最大分类数
     */
    public int maxCategoryCount;

    /**
     * Leaves numbers at 0 and strings at null, so callers must fill the fields they need.
     */
    public UserAccount() {

    }

    public UserAccount(JSONObject json) throws JSONException {
        this.id = json.getLong("id");
        // Uses throwing getters, so a missing email, token, time, level or limit makes the whole
        // construction fail with JSONException.
        this.email = json.getString("email");

        // The linked ids and names use optString, so an absent key gives a default value instead
        // of an exception.
        this.weixinId = json.optString("weixinId");
        this.qqId = json.optString("qqId");
        this.googleId = json.optString("googleId");
        this.weiboId = json.optString("weiboId");

        this.weixinName = json.optString("weixinName");
        this.qqName = json.optString("qqName");
        this.googleName = json.optString("googleName");
        this.weiboName = json.optString("weiboName");

        // These times are ints here, while the other models keep times as long.
        this.createTime = json.getInt("createTime");
        this.lastLoginTime = json.getInt("lastLoginTime");
        this.level = json.getInt("level");
        this.token = json.getString("token");
        this.maxTransactionCount = json.getInt("maxTransactionCount");
        this.maxAccountCount = json.getInt("maxAccountCount");
        this.maxBudgetCount = json.getInt("maxBudgetCount");
        this.maxBillCount = json.getInt("maxBillCount");
        this.maxProjectCount = json.getInt("maxProjectCount");
        this.maxCategoryCount = json.getInt("maxCategoryCount");
    }
}
