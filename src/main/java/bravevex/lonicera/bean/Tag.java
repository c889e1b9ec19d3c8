package bravevex.lonicera.bean;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * 标签（对应工作数据库的Tag表）
 */
public class Tag implements Serializable {
    private static final long serialVersionUID = -3158046376241839207L;

    public long id;

    public String name;

    public boolean isDeprecated;

    public int orderNumber;

    public boolean deleted;

    public long createTime;

    public long updateTime;

    public long accessTime;

    public int nTransactionCount;

    public Tag() {
    }

    public Tag(long id, String name) {
        this.id = id;
        this.name = name;
        this.deleted = false;
        this.createTime = System.currentTimeMillis();
        this.updateTime = this.createTime;
        this.accessTime = this.createTime;
    }

    /**
     * Reads the tag of a transaction sent by the server: id and name are required, the other keys
     * take their defaults when missing.
     */
    public Tag(JSONObject json) throws JSONException {
        this.id = json.getLong("id");
        this.name = json.getString("name");
        this.isDeprecated = json.optBoolean("isDeprecated");
        this.orderNumber = json.optInt("orderNumber");
    }
}
