/*
 * Holds an aggregated amount and transaction count for a category and period. It can group several
 * categoryIds or stand for an "other" or total row.
 */
package bravevex.lonicera.data.bean;

import java.io.Serializable;
import java.util.List;

public class CategoryStat implements Serializable, Comparable<CategoryStat> {
    private static final long serialVersionUID = -4024295463023339840L;
    public long categoryId;
    public String categoryName;
    public long parentCategoryId;
    public List<Long> categoryIds;
    public boolean isOther;
    public boolean isTotal;
    public double increaseAmount;
    public TransactionType type;
    public int year;
    public int month;
    public double amount;
    public double relativeRatio;
    public int numTransactions;

    @Override
    public int compareTo(CategoryStat o) {
        // Orders total rows after all others, then by type code, then by amount ascending. For
        // example, two non-total rows of the same type with amounts 5 and 9 compare as -1. Types
        // must both be non-null whenever they differ, or reading nativeInt throws.
        return this.isTotal && !o.isTotal ? 1 : (o.isTotal && !this.isTotal ? -1
                : (this.type != o.type ? (this.type.nativeInt > o.type.nativeInt ? 1
                : (this.type.nativeInt < o.type.nativeInt ? -1 : 0)) : (this.amount > o.amount ? 1
                : (this.amount < o.amount ? -1 : 0))));
    }

}
