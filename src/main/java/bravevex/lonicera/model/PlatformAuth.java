/*
 * Maps one platform authorization record between a JSON object and its public fields. The
 * constructor and toJson use the same keys, so a new field needs changes in both places. The two
 * flags travel as "isValid" and "isPermanent" instead of their field names, and the platform
 * travels as its numeric code.
 */
package bravevex.lonicera.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformAuth {

    public long id;

    public long userId;

    /**
     * 平台
     */
    public Platform platform;

    /**
     * 该授权是否永久有效
     */
    public boolean permanent;

    /**
     * 该授权是否有效
     */
    public boolean valid;

    /**
     * 该授权过期时间
     */
    public long expired;
    public long createTime;
    public long updateTime;

    /**
     * 交易图片的最大数目
     */
    public int maxTransactionImageCount;

    public PlatformAuth(JSONObject json) throws JSONException {
        id = json.getLong("id");
        userId = json.getLong("userId");
        platform = Platform.fromCode(json.getInt("platform"));
        valid = json.getBoolean("isValid");
        expired = json.getLong("expired");
        permanent = json.getBoolean("isPermanent");
        createTime = json.getLong("createTime");
        updateTime = json.getLong("updateTime");
        // This is the only optional key here, and a missing value gives 3. Every other key is read
        // with a getter that throws JSONException when the key is absent.
        maxTransactionImageCount = json.optInt("maxTransactionImageCount", 3);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("userId", userId);
        // If platform is null, reading its code throws NullPointerException, so serializing
        // requires a platform to be set.
        json.put("platform", platform.code);
        json.put("isPermanent", permanent);
        json.put("isValid", valid);
        json.put("expired", expired);
        json.put("createTime", createTime);
        json.put("updateTime", updateTime);
        json.put("maxTransactionImageCount", maxTransactionImageCount);

        return json;
    }
}
