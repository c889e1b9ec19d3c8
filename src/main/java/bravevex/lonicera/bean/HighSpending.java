package bravevex.lonicera.bean;

/**
 * A plain record of spending in one category and month compared with its usual amount.
 */
public class HighSpending {
	// 高消费统计

	public int id;
	
	public int year;

	public int month;

	public long categoryId;

	public double mSpentAmount;

	public double mUsualAmount;

	public boolean isRead;

	public String mCategoryName;

	public long mParentCategoryId;

}
