/*
 * Holds one transaction category, which can point to a parent through parentId. The FromServer
 * fields load from JSON; the m- and n-prefixed fields carry selection flags, counts and budget
 * figures that the JSON constructor never sets. Sorting uses orderNumber, but equality and hashing
 * use only id, so compareTo can return 0 for two categories that are not equal.
 */
package bravevex.lonicera.data.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Category implements Comparable<Category>, Serializable {

    private static final long serialVersionUID = 9090035712799543606L;

    @FromServer
    public long id;
    @FromServer
    public String name;
    @FromServer
    public TransactionType type;
    @FromServer
    public boolean isDeprecated;
    @FromServer
    public int orderNumber;
    @FromServer
    public long parentId;
    @FromServer
    public Visibility visibility;
    @FromServer
    public int createTime;
    @FromServer
    public int updateTime;
    @FromServer
    public int accessTime;

    public boolean mSelected;
    public boolean mRecent;

    public int nChildCount;
    public String nParentName;
    public int nTransactionCount;
    public Visibility nParentVisibility;
    public double mMaxBudgetAmount;
    public double mMinBudgetAmount;

    public double mParentBudgetAmount;
    public double mUnbudgetedSpendingAmount;

    public Category() {

    }

    /**
     * Each key is required, and a missing or mistyped one throws JSONException.
     */
    public Category(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getLong("id");
        this.name = jsonObject.getString("name");
        this.type = TransactionType.valueOf(jsonObject.getInt("type"));
        this.isDeprecated = jsonObject.getBoolean("isDeprecated");
        this.orderNumber = jsonObject.getInt("orderNumber");
        this.parentId = jsonObject.getLong("parentId");
        this.visibility = Visibility.valueOf(jsonObject.getInt("visibility"));
        this.createTime = jsonObject.getInt("createTime");
        this.updateTime = jsonObject.getInt("updateTime");
        this.accessTime = jsonObject.getInt("accessTime");
    }

    /**
     * Returns false for every plain Category; a subclass can override it.
     */
    public boolean isUncategorized() {
        return false;
    }

    @Override
    public int compareTo(Category another) {
        // Compares with explicit branches instead of subtraction, so extreme orderNumber values
        // cannot overflow; e.g. 3 against 7 gives -1.
        return orderNumber > another.orderNumber ? 1 : (orderNumber < another.orderNumber ? -1 : 0);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Category other = (Category) obj;
        if (id != other.id)
            return false;
        return true;
    }

}
