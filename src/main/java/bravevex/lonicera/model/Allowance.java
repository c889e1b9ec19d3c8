/*
 * Holds a budget limit, the amount spent and an optional reserve, and derives the remaining and
 * safe amounts from them.
 */
package bravevex.lonicera.model;

import bravevex.lonicera.util.DecimalUtils;

public class Allowance {
	/**
	 * 是否有预算上限
	 */
	public boolean hasLimit = false;
	/**
	 * 预算上限
	 */
	public double limit;
	/**
	 * 已花费金额（负数）
	 */
	public double spent;

	/**
	 * 是否有预留
	 */
	public boolean hasReserve = false;
	/**
	 * 预留金额（负数）
	 */
	public double reserveAmount;
	
	/**
	 * 预留预算的基础信息
	 */
	public Budget reserveInfo;

	/**
	 * 剩余可用金额（负数）
	 * 
	 * @return 若未设上限，返回-1
	 */
	public double getLeftover() {
		return hasLimit ? DecimalUtils.floorScale(limit - spent, 2) : -1;
	}

	/**
	 * 本月预算的安全额度(负数)
	 * 
	 * @return 若没有预留，返回-1
	 */
	public double getSafeLeftover() {
		double result = -1;
		if (hasReserve) {
			result = DecimalUtils.ceilScale(reserveAmount, 2);
			// The reserve is capped at the leftover only when the leftover is positive. With
			// result 300 and leftover 200 the result becomes 200. A leftover of -1 (no limit)
			// leaves the result unchanged.
			double reservableLimit = getLeftover();
			// 推荐的安全预算，不能多于剩余预算
			if (reservableLimit > 0 && result > reservableLimit) {
				result = reservableLimit;
			}
		}
		return result;
	}


}
