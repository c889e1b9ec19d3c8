/*
 * A category row with its transaction statistics, sorted by type code, then parent id, then the
 * fractional custom order. prepareSort is run over a list before sorting and zeroes the amount of
 * every item that has no transactions.
 */
package bravevex.lonicera.model;

import java.io.Serializable;
import java.util.List;

/**
 * 分类管理页上的一个分类：分类表的一行，加上统计的交易金额、笔数和占比
 */
public class CategoryItem implements Serializable, Comparable<CategoryItem> {
    public long id;
    public String name;
    public TransactionType type;
    /**
     * 自定义排序的序号，拖动时可以取两个序号的中间值
     */
    public double order;
    /**
     * Defaults to -1, which compares lower than any non-negative parent id in compareTo.
     */
    public long parentId = -1;
    public int childCount;
    public int count;
    public double amount;
    public double percent;
    /**
     * 最近一笔交易的时间(秒)
     */
    public long time;
    /**
     * 搜索时与关键字的匹配分数
     */
    public int matchScore;
    /**
     * "添加子分类"这样的虚拟项，不在分类表中
     */
    public boolean virtual;
    public Visibility visibility = Visibility.VISIBLE;
    public String parentName;
    public boolean deleted;

    public CategoryItem() {
    }

    public CategoryItem(long id, String name, TransactionType type, double order, long parentId) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.order = order;
        this.parentId = parentId;
    }

    /**
     * 排序前清掉上一次搜索的匹配分数以外的临时状态：没有交易的分类金额为 0
     */
    public static void prepareSort(List<CategoryItem> items) {
        for (CategoryItem item : items) {
            // Only amount is reset, and only where count is 0; items that have transactions keep
            // their amount.
            if (item.count == 0) {
                item.amount = 0;
            }
        }
    }

    /**
     * 按类型、父分类、自定义序号排列
     */
    @Override
    public int compareTo(CategoryItem o) {
        // When the two types differ, both must be non-null, since their code fields are read.
        if (type != o.type) {
            return Integer.compare(type.code, o.type.code);
        }
        if (parentId != o.parentId) {
            return Long.compare(parentId, o.parentId);
        }
        // Double.compare orders midpoint values correctly, so an item given 1.5 sorts between
        // items ordered 1 and 2.
        return Double.compare(order, o.order);
    }
}
