/*
 * Holds one high-spending reminder for a year and month: a category's usual and spent amounts and
 * whether the user has checked it.
 */
package bravevex.lonicera.data.bean;

/**
 * 高支出提醒
 */
public class HighSpending {
    public int id;

    public int year;

    public int month;

    /**
     * 用户核对标志
     */
    public boolean isRead;

    public double mUsualAmount;

    public double mSpentAmount;

    /**
     * 分类名称
     */
    public String mCategoryName;

    public long mParentCategoryId;

    public long categoryId;


}
