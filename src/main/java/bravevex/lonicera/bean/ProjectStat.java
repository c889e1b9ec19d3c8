/*
 * Holds one project's totals for one transaction type over a time range. compareTo sorts by amount
 * ascending and places total rows after all other rows.
 */
package bravevex.lonicera.bean;

import java.io.Serializable;

/**
 * 项目的统计数据
 * 
 * @see Project
 * 
 */
public class ProjectStat implements Serializable, Comparable<ProjectStat> {

	private static final long serialVersionUID = -4024295463023339840L;

	public long projectId;

	public String projectName;
	
	/**
	 * 交易类型
	 */
	public TransactionType type;

	public long startTime;

	public long endTime;

	/**
	 * 该项目下，该时间区间内的发生交易的总数
	 */
	public int numTransactions;

	/**
	 * 该项目下，该时间区间内的发生交易的总和
	 */
	public double amount;

	public double increaseAmount;

	public double relativeRatio;

	/**
	 * 是否是总计
	 */
	public boolean isTotal;

	@Override
	public int compareTo(ProjectStat another) {
		// For example, a total row with amount 5 still sorts after a normal row with amount 100;
		// two rows of the same kind compare by amount.
		if (isTotal && !another.isTotal) {
			return 1;
		} else if (another.isTotal && !isTotal) {
			return -1;
		} else {
			return amount > another.amount ? 1 : (amount < another.amount ? -1
					: 0);
		}

	}

}
