/*
 * Category record ordered by sortOrder through compareTo, with equality and hashing on id alone.
 * The full constructor stamps creation time, update time and version with the same second count,
 * stores modifiedAt in milliseconds, and marks the category visible by default.
 */
package bravevex.lonicera.model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 分类
 *
 */
public class Category implements Serializable, Comparable {
    //编号
    public long id = -1;
    //分类名称
    public String name;
    //排序号
    public int sortOrder;
    public long lastUsed;
    public boolean selected;
    public boolean locked;
    //分类类型
    public TransactionType type;
    //分类所属分组
    public String groupName;
    public int colorIndex;
    public boolean expanded;
    public boolean hidden;
    public Visibility visibility;
    public Visibility defaultVisibility;
    public int createTime;
    public int updateTime;
    public long modifiedAt;
    public int version;
    public int count;
    //子分类数量（nChildCount）
    public int orderIndex;

    public double budgetAmount;
    public boolean archived;

    public boolean synced;
    public boolean dirty;

    public Category() {
    }

    public Category(long id, String name, TransactionType type, int sortOrder, long lastUsed) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.selected = false;
        this.sortOrder = sortOrder;
        this.lastUsed = lastUsed;
        this.defaultVisibility = Visibility.VISIBLE;
        int now = (int) (System.currentTimeMillis() / 1000);
        this.createTime = now;
        this.updateTime = now;
        this.version = now;
        this.modifiedAt = System.currentTimeMillis();
    }

    public Category(String name) {
        this.name = name;
    }

    /**
     * 按sortOrder比较分类大小
     *
     * @param o 要比较的分类
     * @return lhs > rhs 正数，相等 0，lhs < rhs 负数
     */
    public int compareBySortOrder(Category o) {
        // Explicit comparisons instead of subtraction; sortOrder 3 against 5 gives -1.
        if (sortOrder > o.sortOrder) {
            return 1;
        }

        if (sortOrder < o.sortOrder) {
            return -1;
        }

        return 0;
    }

    public String getDisplayName() {
        // With groupName "Food" and name "Lunch" the result is "Food - Lunch"; an empty or null
        // groupName gives just the name.
        if (TextUtils.isEmpty(groupName)) {
            return name;
        } else {
            return groupName + " - " + name;
        }
    }

    @Override
    public int compareTo(Object o) {
        return compareBySortOrder((Category) o);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        Category other = (Category) o;
        // Only id is compared, so two categories still at the default id -1 are equal regardless
        // of name.
        return (id == other.id);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return name;
    }

}
