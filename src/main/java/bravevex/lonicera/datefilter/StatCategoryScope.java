/*
 * Group scope for the statistics screen; level is also the 1-based index into
 * stat_category_scope_names, so TOP reads element 0 and ALL element 1.
 */
package bravevex.lonicera.datefilter;

import android.content.Context;

import bravevex.lonicera.R;

/**
 * 统计分析界面的分组范围枚举
 * 
 *
 */
public enum StatCategoryScope {
	/**
	 * 仅统计一级分组
	 */
	TOP(1),
	/**
	 * 统计所有分组
	 */
	ALL(2), ;

	/**
	 * 指定统计的分组级别。1：顶级分组 2：全部分组。
	 */
	public final int level;

	StatCategoryScope(int level) {
		this.level = level;
	}

	public String getLabel(Context context) {
		String[] labels = context.getResources().getStringArray(R.array.stat_category_scope_names);
		return labels[level - 1];
	}

}
