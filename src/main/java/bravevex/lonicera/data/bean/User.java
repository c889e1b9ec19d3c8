/*
 * Carries an account's server-side profile: id, email, times, level, session token and per-kind
 * count limits. A User is built either from a server JSON object, where every key is required, or
 * field by field through the full constructor. It is Serializable with a fixed serialVersionUID.
 */
package bravevex.lonicera.data.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户Bean
 */
public class User implements Serializable {
    private static final long serialVersionUID = 8342353166057286000L;

    /**
     * Codes for the level field. level itself is an int, so these byte values widen when compared
     * with it.
     */
    public static final byte LEVEL_ORDINARY = 1;//普通用户
    public static final byte LEVEL_PAID = 2;//付费用户

    @FromServer
    public long id;
    @FromServer
    public String email;
    /**
     * Times are held as ints and read with getInt, so whatever unit the server sends must fit in
     * 32 bits.
     */
    @FromServer
    public int createTime;
    @FromServer
    public int lastLoginTime;
    @FromServer
    public int level;
    @FromServer
    public String token;

    /**
     * Per-kind count limits taken from the server reply. Nothing in this class enforces them.
     */
    @FromServer
    public int maxTransactionCount;
    @FromServer
    public int maxAccountCount;
    @FromServer
    public int maxBudgetCount;
    @FromServer
    public int maxBillCount;
    @FromServer
    public int maxProjectCount;
    @FromServer
    public int maxCategoryCount;

    public User() {
    }

    /**
     * Every key is read with getLong, getString or getInt. A missing or wrongly typed key
     * therefore throws JSONException, and no partly filled User is returned.
     */
    public User(JSONObject userJson) throws JSONException {
        this.id = userJson.getLong("id");
        this.email = userJson.getString("email");
        this.createTime = userJson.getInt("createTime");
        this.lastLoginTime = userJson.getInt("lastLoginTime");
        this.level = userJson.getInt("level");
        this.token = userJson.getString("token");
        this.maxTransactionCount = userJson.getInt("maxTransactionCount");
        this.maxAccountCount = userJson.getInt("maxAccountCount");
        this.maxBudgetCount = userJson.getInt("maxBudgetCount");
        this.maxBillCount = userJson.getInt("maxBillCount");
        this.maxProjectCount = userJson.getInt("maxProjectCount");
        this.maxCategoryCount = userJson.getInt("maxCategoryCount");
    }

    public User(long id, String email, int createTime, int lastLoginTime, int level, String token,
                int maxTransactionCount, int maxAccountCount,
                int maxBudgetCount, int maxBillCount, int maxProjectCount, int maxCategoryCount) {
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

}
