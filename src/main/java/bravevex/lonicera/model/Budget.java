/*
 * Holds one budget row for a month period, plus figures computed for display and list-state flags
 * that are not saved. The full constructor fixes the period's start and end from the year, the
 * zero-based month and the book's month start day, and starts with nothing spent. Names come from
 * the category, with a total label as the fallback.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;

import bravevex.lonicera.R;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.util.DateUtils;

/**
 * 预算（Budget表）：某个月周期内某个分类的预算，categoryId为-1时为总预算
 *
 */
public class Budget implements Serializable {
    public long id;
    public long categoryId = -1;
    public double amount;
    public long parentCategoryId = -1;
    public String categoryName;
    public String parentCategoryName;
    public int orderNumber;
    public double usedAmount;
    public double leftAmount;
    public double usedRatio;
    public boolean hasParentBudget;
    public boolean categoryIsDeprecated;
    public Visibility categoryVisibility = Visibility.VISIBLE;
    public int year;
    /**
     * 月份，从0开始
     */
    public int month;
    public long startTime;
    public long endTime;
    public long createTime;
    public boolean autoTransferToNext;
    public Visibility visibility = Visibility.VISIBLE;

    //子预算金额之和，统计时计算
    public double childAmount;

    //以下为列表显示用的状态，不保存
    public boolean expanded;
    public boolean hasChildren;
    public boolean isChild;
    public boolean parentExpanded;

    public Budget() {
    }

    public Budget(long id, int year, int month, long categoryId, double amount, int monthStartDay) {
        this.id = id;
        this.year = year;
        this.month = month;
        this.categoryId = categoryId;
        this.amount = amount;
        // Nothing is spent yet, so the remainder equals the amount.
        this.leftAmount = amount;
        this.startTime = DateUtils.getDayOfMonthStartMillis(year, month, monthStartDay);
        this.endTime = DateUtils.getDayOfMonthEndMillis(year, month, monthStartDay);
        this.createTime = System.currentTimeMillis();
    }

    /**
     * 分类名称，总预算时为“预算总额”
     */
    public String getName(Context context) {
        // A category id of 0 or below and a missing name both count as the total budget.
        if (categoryId <= 0 || TextUtils.isEmpty(categoryName)) {
            return context.getString(R.string.budget_total);
        }
        return categoryName;
    }

    /**
     * 名称加上月周期，例如 “Food 22.3”
     */
    public String getDisplayName(Context context, AccountBook book) {
        return getName(context) + " " + new CalendarDay(year, month, book.getMonthStart()).shortLabel();
    }

    /**
     * 是否与另一个预算的月份相邻
     */
    public boolean isAdjacentTo(Budget other) {
        // Months are counted on one scale: month 11 of one year and month 0 of the next differ by
        // exactly 1, while the same month is 0 apart and so is not adjacent.
        return Math.abs((year * 12 + month) - (other.year * 12 + other.month)) == 1;
    }
}
