/*
 * Ties a budget id to a year and month, with a read flag.
 */
package bravevex.lonicera.data.bean;

public class BudgetOver {
	public int id;

	public boolean isRead;

	public int year;

	public int month;

	public long budgetId;
}
