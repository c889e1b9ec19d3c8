/*
 * Holds an account holder as sent in JSON or built from values: identity, login token, level and
 * limits on how many records of each kind may exist. Both constructors set the same twelve fields,
 * and the JSON one requires every key.
 */
package bravevex.lonicera.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账户持有者
 *
 */
public class User implements Serializable {

    private static final long serialVersionUID = 8342353166057286000L;
    /**
     * 用户身份，表示基本级用户
     */
    public static final byte LEVEL_ORDINARY = 1;
    /**
     * 用户身份，表示收费级用户
     */
    public static final byte LEVEL_PAID = 2;

    public User() {
    }

    /**
     * Every key is required: a missing one makes getLong, getString or getInt throw JSONException,
     * and the caller gets no partly built User.
     */
    public User(JSONObject jo) throws JSONException {
        this.id = jo.getLong("id");
        this.email = jo.getString("email");
        this.createTime = jo.getInt("createTime");
        this.lastLoginTime = jo.getInt("lastLoginTime");
        // level is read as a plain int; nothing here restricts it to LEVEL_ORDINARY or LEVEL_PAID.
        this.level = jo.getInt("level");
        this.token = jo.getString("token");
        this.maxTransactionCount = jo.getInt("maxTransactionCount");
        this.maxAccountCount = jo.getInt("maxAccountCount");
        this.maxBudgetCount = jo.getInt("maxBudgetCount");
        this.maxBillCount = jo.getInt("maxBillCount");
        this.maxProjectCount = jo.getInt("maxProjectCount");
        this.maxCategoryCount = jo.getInt("maxCategoryCount");
    }

    /**
     * Takes twelve positional parameters, ten of them numeric. Swapping two limits, say
     * maxBillCount and maxBudgetCount, still compiles, so arguments must follow this order.
     */
    public User(long id, String email, int createTime, int lastLoginTime, int level, String token,
                int maxTransactionCount, int maxAccountCount, int maxBudgetCount, int maxBillCount,
                int maxProjectCount, int maxCategoryCount) {
        this.id = id;
        this.email = email;
        this.createTime = createTime;
        this.lastLoginTime = lastLoginTime;
        this.level = level;
        this.token = token;
        this.maxTransactionCount = maxTransactionCount;
        this.maxAccountCount = maxAccountCount;
        this.maxBudgetCount = maxBudgetCount;
        this.maxBillCount = maxBillCount;
        this.maxProjectCount = maxProjectCount;
        this.maxCategoryCount = maxCategoryCount;
    }

    /**
     * 用户id
     */
    public long id;
    /**
     * 邮箱
     */
    public String email;
    /**
     * 注册时间
     */
    public int createTime;
    /**
     * 上一次登录时间
     */
    public int lastLoginTime;
    /**
     * 用户等级
     */
    public int level;
    /**
     * 登录使用的TOKEN
     */
    public String token;
    /**
     * 收支记录数量的限制
     */
    public int maxTransactionCount;
    /**
     * 账户数量的限制
     */
    public int maxAccountCount;
    /**
     * 预算数量的限制
     */
    public int maxBudgetCount;
    /**
     * 账单数量的限制
     */
    public int maxBillCount;
    /**
     * 项目数量限制
     */
    public int maxProjectCount;
    /**
     * 分类数量限制
     */
    public int maxCategoryCount;

}
