/*
 * A tag record held in public mutable fields, either created new with the current time or read
 * from a JSON object. Equality and hashing use only categoryId, so two objects with the same id
 * but different names count as one in sets and maps.
 */
package bravevex.lonicera.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 标签（Tag表）
 *
 */
public class Category2 implements Serializable {
    //编号
    public long categoryId;
    //标签名称
    public String name;
    public boolean isDeprecated;
    public int orderNumber;
    //是否已删除
    public boolean checked;
    public long createTime;
    public long updateTime;
    public long accessTime;
    //交易数量
    public int level;
    //界面上是否选中，不保存
    public boolean pinned;

    public Category2() {
    }

    public Category2(long categoryId, String name) {
        this.categoryId = categoryId;
        this.name = name;
        // Create and update time start equal, and accessTime stays 0.
        this.createTime = System.currentTimeMillis();
        this.updateTime = this.createTime;
    }

    /**
     * Only "id" and "name" are required; the other keys take their defaults when missing.
     */
    public Category2(JSONObject json) throws JSONException {
        // getLong and getString throw JSONException when a key is missing. The opt* calls give
        // false or 0 instead, and checked, level and pinned are never read from JSON.
        this.categoryId = json.getLong("id");
        this.name = json.getString("name");
        this.isDeprecated = json.optBoolean("isDeprecated");
        this.orderNumber = json.optInt("orderNumber");
        this.createTime = json.optLong("createTime");
        this.updateTime = json.optLong("updateTime");
        this.accessTime = json.optLong("accessTime");
    }

    /**
     * Identity is the id only, matching hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return categoryId == ((Category2) o).categoryId;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits with xor of its high and low halves, the same way
        // Long.hashCode does.
        return (int) (categoryId ^ (categoryId >>> 32));
    }

    @Override
    public String toString() {
        // Returns the name as is, which is null when none was set.
        return name;
    }
}
