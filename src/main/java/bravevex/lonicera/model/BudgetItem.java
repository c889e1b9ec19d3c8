/*
 * Budget line item whose natural ordering, used by compareTo, ranks items by the pinned flag, then
 * by transaction type code, then by sortValue.
 */
package bravevex.lonicera.model;

import java.io.Serializable;

/**
 * 预算项目
 *
 */
public class BudgetItem implements Serializable, Comparable {
    public long time;
    public int level;
    public int index;
    public TransactionType type;
    public String title;
    public long rank;
    public int count;
    public String note;
    public double amount;
    public double sortValue;
    public long createTime;
    public boolean checked;
    public boolean ignored;
    public boolean enabled;
    public boolean pinned;

    /**
     * 按优先级比较大小
     *
     * @param o 要比较的结果
     * @return lhs > rhs 正数，相等 0，lhs < rhs 负数
     */
    public int compareByPriority(BudgetItem o) {
        // Pinned items compare greater than unpinned ones, so an ascending sort places pinned
        // items last.
        if (pinned && !o.pinned) {
            return 1;
        }
        if (o.pinned && !pinned) {
            return -1;
        }


        // When types differ, their codes alone decide the result; sortValue is consulted only when
        // both items share the same type.
        if (type != o.type) {
            if (type.code > o.type.code) {
                return 1;
            } else if (type.code < o.type.code) {
                return -1;
            }
            return 0;
        }

        if (this.sortValue > o.sortValue) {
            return 1;
        }

        if (this.sortValue < o.sortValue) {
            return -1;
        }

        return 0;
    }

    @Override
    public int compareTo(Object o) {
        return compareByPriority((BudgetItem) o);
    }

}
