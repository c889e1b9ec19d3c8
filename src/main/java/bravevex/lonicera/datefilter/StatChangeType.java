/*
 * Ranking change types for the statistics screen; each code is 1-based and serves both fromCode
 * lookups and label indexing.
 */
package bravevex.lonicera.datefilter;

import android.content.Context;

import bravevex.lonicera.R;

/**
 * 统计分析界面排行部分的涨跌类型枚举
 * 
 *
 */
public enum StatChangeType {
	/**
	 * 金额涨幅
	 */
	AMOUNT_IN(1),
	/**
	 * 金额跌幅
	 */
	AMOUNT_DROP(2),
	/**
	 * 涨幅
	 */
	PER_IN(3),
	/**
	 * 跌幅
	 */
	PER_DROP(4),;

	public final int code;

	StatChangeType(int code) {
		this.code = code;
	}

	/**
	 * Maps codes 1 to 4 back to constants; any other code, including 0, throws
	 * IllegalArgumentException.
	 */
	public static StatChangeType fromCode(int code) {
		switch (code) {
		case 1:
			return StatChangeType.AMOUNT_IN;
		case 2:
			return StatChangeType.AMOUNT_DROP;
		case 3:
			return StatChangeType.PER_IN;
		case 4:
			return StatChangeType.PER_DROP;
		default:
			break;
		}
		throw new IllegalArgumentException("unknown value:" + code);
	}

	public String getLabel(Context context) {
		String[] labels = context.getResources().getStringArray(R.array.stat_change_names);
		// Code 3 (PER_IN) reads element 2 of stat_change_names, so the array order must follow the
		// codes.
		return labels[code - 1];
	}

}
