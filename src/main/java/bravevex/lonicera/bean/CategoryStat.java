/*
 * Holds one category's total for a year and month, its change against the previous period, and the
 * ids merged into it. Instances sort so that total rows come last.
 */
package bravevex.lonicera.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 分类统计
 *
 */
public class CategoryStat implements Serializable, Comparable<CategoryStat> {
    private static final long serialVersionUID = -4024295463023339840L;
    //年
    public int year;
    //月
    public int month;
    //类别id
    public long categoryId;
    //类别名称
    public String categoryName;
    //统计在该类别下的所有类别id，包括下属分类的id
    public List<Long> categoryIds;
    //父类别id
    public long parentCategoryId;
    //收入/支出
    public TransactionType type;
    //相对币种下的金额
    public double amount;
    //相对上月/上年的收入/支出增加额度
    public double increaseAmount;
    //相对于上月/上年的收入/支出增加的百分比
    public double relativeRatio;
    //总金额
    public boolean isTotal;
    //其它
    public boolean isOther;
    //交易记录数
    public int numTransactions;

    public CategoryStat() {
    }

    /**
     * Order: every non-total row comes before every total row. Rows of different types are then
     * ordered by type code, and rows of the same type by ascending amount. For example, two
     * expense rows of 30 and 80 sort 30 first. isOther plays no part in the order.
     */
    @Override
    public int compareTo(CategoryStat another) {
        if (this.isTotal && !another.isTotal) {
            return 1;
        }
        if (another.isTotal && !this.isTotal) {
            return -1;
        }

        // Once the types differ, the type code alone decides the result and amounts are ignored.
        if (this.type != another.type) {
            if (this.type.nativeInt > another.type.nativeInt) {
                return 1;
            } else if (this.type.nativeInt < another.type.nativeInt) {
                return -1;
            }
            return 0;
        }

        if (this.amount > another.amount) {
            return 1;
        }
        if (this.amount < another.amount) {
            return -1;
        }
        return 0;
    }
}
