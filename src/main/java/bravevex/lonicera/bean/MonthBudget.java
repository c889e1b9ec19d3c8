/*
 * Holds a month's budget, used, remaining and used-ratio figures; no calculation happens here.
 */
package bravevex.lonicera.bean;

public class MonthBudget {

	public double amount;

	public double usedAmount;

	public double leftAmount;
	
	public double usedRatio;

	public MonthBudget() {

	}
}
