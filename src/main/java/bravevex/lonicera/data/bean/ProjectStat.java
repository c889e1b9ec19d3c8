/*
 * Per-project summary row of an amount and transaction count over startTime to endTime. compareTo
 * sorts ascending by amount and puts total rows after all other rows.
 */
package bravevex.lonicera.data.bean;

import java.io.Serializable;

public class ProjectStat implements Serializable, Comparable<ProjectStat> {
	private static final long serialVersionUID = -4024295463023339840L;
	public long projectId;
	public String projectName;
	public TransactionType type;
	public double amount;
	public int numTransactions;
	public double relativeRatio;
	public double increaseAmount;
	/** 统计的起始时间 **/
	public long startTime;
	/** 统计结束时间 **/
	public long endTime;
	/** 是否为汇总项 **/
	public boolean isTotal;

	@Override
	public int compareTo(ProjectStat another) {
		// Totals compare greater than non-totals; two totals compare by amount like ordinary rows.
		if (isTotal && !another.isTotal) {
			return 1;
		} else if (another.isTotal && !isTotal) {
			return -1;
		} else {
			return amount > another.amount ? 1 : amount < another.amount ? -1 : 0;
		}
	}
}
