/*
 * Describes an income or expense category, which can sit under a parent through parentId. Stored
 * fields are read from JSON; the n-prefixed fields are counters and the m-prefixed fields are used
 * while choosing a category. Sorting follows orderNumber, while equality and hashing follow id
 * alone. So compareTo returning 0 does not mean equals: two different categories with the same
 * orderNumber compare as equal, which matters in sorted sets or maps.
 */
package bravevex.lonicera.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类别
 *
 */
public class Category implements Comparable<Category>, Serializable {
    private static final long serialVersionUID = 9090035712799543606L;
    public long id;
    public String name;
    public TransactionType type;
    //是否已弃用
    public boolean isDeprecated;
    //排序号
    public int orderNumber;
    //父类别id
    public long parentId;
    //可见性
    public Visibility visibility;
    //创建时间
    public int createTime;
    //更新时间
    public int updateTime;
    //访问时间
    public int accessTime;

    //该类别下的交易数
    public int nTransactionCount;
    //子类别数
    public int nChildCount;
    //父分类名称
    public String nParentName;
    //父分类的可见性
    public Visibility nParentVisibility;

    //------------------------------------------以下字段，是为了在选择类别时，临时性使用-------------------
    //选择类别时，是否勾选
    public boolean mSelected;
    //是否最近添加过的类别
    public boolean mRecent;
    //是否是添加项
    public boolean mCreate;
    //父类别预算额度
    public double mParentBudgetAmount;
    //当前类别在父类别预算中，占的比例
    public double mMaxBudgetAmount;
    //当前类别在父类别预算中，占的比例
    public double mMinBudgetAmount;
    //未计算在预算内的其它支出类别金额
    public double mUnbudgetedSpendingAmount;

    /**
     * Sets only the name. id stays 0, and type and visibility stay null.
     */
    public Category(String name) {
        this.name = name;
    }

    /**
     * A new category starts visible and not deprecated. All three timestamps are the same creation
     * instant, in epoch seconds.
     */
    public Category(long id, String name, TransactionType type, int orderNumber, long parentId) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.isDeprecated = false;
        this.orderNumber = orderNumber;
        this.parentId = parentId;
        this.visibility = Visibility.VISIBLE;
        this.createTime = (int) (System.currentTimeMillis() / 1000L);
        this.updateTime = this.createTime;
        this.accessTime = this.createTime;
    }

    public Category() {

    }

    /**
     * A missing key throws JSONException. An unknown type or visibility code throws
     * IllegalArgumentException from the enum's valueOf(int).
     */
    public Category(JSONObject json) throws JSONException {
        this.id = json.getLong("id");
        this.name = json.getString("name");
        this.type = TransactionType.valueOf(json.getInt("type"));
        this.isDeprecated = json.getBoolean("isDeprecated");
        this.orderNumber = json.getInt("orderNumber");
        this.parentId = json.getLong("parentId");
        this.visibility = Visibility.valueOf(json.getInt("visibility"));
        this.createTime = json.getInt("createTime");
        this.updateTime = json.getInt("updateTime");
        this.accessTime = json.getInt("accessTime");
    }

    /**
     * Returns false for every plain Category.
     */
    public boolean isUncategorized() {
        return false;
    }

    @Override
    public int compareTo(Category another) {
        // Sorts in ascending order, so orderNumber 2 comes before 5. Explicit comparisons avoid
        // the int overflow that subtracting the two numbers could cause.
        if (this.orderNumber > another.orderNumber) {
            return 1;
        } else if (this.orderNumber < another.orderNumber) {
            return -1;
        }
        return 0;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Same id fold as Account: the high and low 32 bits XOR-ed, then 31 * 1 added.
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Category other = (Category) obj;
        if (id != other.id) {
            return false;
        }
        return true;
    }

}
