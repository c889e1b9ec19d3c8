/*
 * Date range choices for the statistics screen, usable as Displayable list items and turned into a
 * DateFilter by toStatScope. The first eight constants are ranges fixed relative to now. The
 * SELECT_RANGE_ constants are for user-chosen bounds. Because enum constants are single instances,
 * the mutable selected and selectedTime state lives on the constant itself.
 */
package bravevex.lonicera.datefilter;

import android.content.Context;

import bravevex.lonicera.R;
import bravevex.lonicera.datefilter.range.DateFilter;
import bravevex.lonicera.model.Displayable;

/**
 * 统计分析界面的日期范围筛选器
 * 
 *
 */
public enum StatDateRange implements Displayable {
	/**
	 * 全部
	 */
	ALL(0),
	/**
	 * 本年
	 */
	THIS_YEAR(1),
	/**
	 * 本季度
	 */
	THIS_QUARTER(2),
	/**
	 * 本月
	 */
	THIS_MONTH(3),
	/**
	 * 本周
	 */
	THIS_WEEK(4),

	/**
	 * 最近12个月
	 */
	LAST_12_MONTHS(5),

	/**
	 * 最近30天
	 */
	LAST_30_DAYS(6),

	/**
	 * 最近6周
	 */
	LAST_6_WEEKS(7),

	/**
	 * 自定义
	 */
	SELECT_RANGE_YEAR(8), SELECT_RANGE_QUARTER(9), SELECT_RANGE_MONTH(10), SELECT_RANGE_WEEK(11), SELECT_RANGE_DAY(12),
	;

	public final int labelIndex;
	private boolean selected;
	private boolean flagged;
	/**
	 * Stays -1 until setSelected(true) stamps the current time. getId returns it, so a selected
	 * item's id is its selection time in milliseconds, and every unselected item reports -1.
	 */
	public long selectedTime = -1;

	StatDateRange(int labelIndex) {
		this.labelIndex = labelIndex;
	}

	public String getLabel(Context context) {
		// labelIndex starts at 0, so ALL reads element 0 and SELECT_RANGE_DAY element 12; the
		// array needs at least 13 entries.
		return context.getResources().getStringArray(R.array.stat_transaction_select_date_type_names)[labelIndex];
	}

	@Override
	public long getId() {
		return selectedTime;
	}

	@Override
	public boolean isDeleted() {
		return flagged;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public String getDisplayName(Context context) {
		return getLabel(context);
	}

	@Override
	public String getDescription(Context context) {
		return getDisplayName(context);
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
		if (selected) {
			this.selectedTime = System.currentTimeMillis();
		} else {
			this.selectedTime = -1;
		}
	}

	/**
	 * Never highlighted: every screen's type picker shares these constants and only the picker's
	 * taps set them, so the flag is the last range tapped anywhere, not this screen's range.
	 * isEnabled reports the flag, as Displayable asks for the ticked state.
	 */
	@Override
	public boolean isSelected() {
		return false;
	}

	@Override
	public boolean isEnabled() {
		return selected;
	}

	/**
	 * True for the eight ranges that need no user-chosen bounds; every SELECT_RANGE_ constant
	 * returns false.
	 */
	public boolean isFixedRange() {
		return this == ALL || this == THIS_YEAR || this == THIS_QUARTER || this == THIS_MONTH || this == THIS_WEEK
				|| this == LAST_12_MONTHS || this == LAST_30_DAYS || this == LAST_6_WEEKS;
	}

	/**
	 * 转换为{@link DateFilter}对象
	 * 
	 * @return
	 */
	public DateFilter toStatScope() {
		// Several preset and chosen ranges share a DateType. LAST_12_MONTHS and SELECT_RANGE_MONTH
		// both give RANGE_MONTH, LAST_30_DAYS and SELECT_RANGE_DAY give RANGE_DAY, and
		// LAST_6_WEEKS and SELECT_RANGE_WEEK give RANGE_WEEK. The resulting filter alone cannot
		// tell them apart.
		switch (this) {
		case ALL:
			return new DateFilter(DateFilter.DateType.ALL);
		case THIS_YEAR:
			return new DateFilter(DateFilter.DateType.BY_YEAR);
		case THIS_QUARTER:
			return new DateFilter(DateFilter.DateType.BY_QUARTER);
		case THIS_MONTH:
			return new DateFilter(DateFilter.DateType.BY_MONTH);
		case THIS_WEEK:
			return new DateFilter(DateFilter.DateType.BY_WEEK);
		case LAST_12_MONTHS:
			return new DateFilter(DateFilter.DateType.RANGE_MONTH);
		case LAST_30_DAYS:
			return new DateFilter(DateFilter.DateType.RANGE_DAY);
		case LAST_6_WEEKS:
			return new DateFilter(DateFilter.DateType.RANGE_WEEK);

		case SELECT_RANGE_YEAR:
			return new DateFilter(DateFilter.DateType.RANGE_YEAR);
		case SELECT_RANGE_QUARTER:
			return new DateFilter(DateFilter.DateType.RANGE_QUARTER);
		case SELECT_RANGE_MONTH:
			return new DateFilter(DateFilter.DateType.RANGE_MONTH);
		case SELECT_RANGE_WEEK:
			return new DateFilter(DateFilter.DateType.RANGE_WEEK);
		case SELECT_RANGE_DAY:
			return new DateFilter(DateFilter.DateType.RANGE_DAY);
		default:
			break;
		}
		throw new RuntimeException("unknown type:" + this);

	}

}
