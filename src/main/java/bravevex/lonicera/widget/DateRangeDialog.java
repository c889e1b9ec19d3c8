/*
 * Lets the user pick a start day and an end day in a dialog that lists whole months, one row per
 * month, each row drawn as a seven-column day grid under a weekday header. The outer adapter turns
 * the shared months list into rows and builds a fresh cell adapter for each row it binds. Cells
 * read startDate, endDate and today straight from the dialog, so a change to those fields shows
 * only after updateViews notifies the outer adapter. Taps on cells and on the clear button edit
 * the two dates, and the done button hands them to the listener and closes the dialog.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.model.CalendarDay;
import bravevex.lonicera.model.SimpleDate;
import bravevex.lonicera.util.ColorUtils;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;

/**
 * 日期区间选择对话框
 *
 */
public class DateRangeDialog extends BaseDialog {

	private TextView startTv;
	private TextView countTv;
	private TextView endTv;

	private MonoLinearView weekView;
	private TextView clearTv;
	private TextView doneTv;
	private ListView dayListView;
	private BaseAdapter dayAdapter;

	/**
	 * The chosen bounds, where null means not picked yet. Once orderRange has run, startDate is
	 * never later than endDate while both are set.
	 */
	private SimpleDate startDate;
	private SimpleDate endDate;

	/**
	 * Read from the clock once in initData and not refreshed afterwards.
	 */
	private SimpleDate today;
	/**
	 * 一周的第一天
	 */
	private int firstDayOfWeek;
	private List<Integer> weekNames;

	private OnRangeSelectedListener listener;

	/**
	 * Kept ascending and without gaps by loadYears. months holds twelve entries per year in the
	 * same order, so a month's row index is its year's index times 12 plus its zero-based month.
	 */
	private List<Integer> years = new ArrayList<>();
	private List<CalendarDay> months = new ArrayList<>();


	/**
	 * initData must run first because initViews sizes the week header from weekNames, and setRange
	 * needs the views and adapters that initViews creates.
	 */
	public DateRangeDialog(BaseActivity context) {
		super(context);
		initData();
		initViews();
		// Opening selection runs from two days before today through today.
		setRange(today.minusDays(2), today);
	}


	private void initData() {
		// The value is compared with Calendar.DAY_OF_WEEK when month grids are built, so it has to
		// use Calendar's day-of-week numbering.
		firstDayOfWeek = LoniceraApplication.getInstance().getCurrentAccountBook().getDefaultWeekStart(getContext());
		weekNames = DateUtils.getWeekDays(firstDayOfWeek);
		today = new SimpleDate(System.currentTimeMillis());
		// Seven years, centred on the current one, which gives 84 rows in months.
		for (int year = today.year - 3; year <= today.year + 3; ++year) {
			years.add(year);
		}
		for (int i = 0; i < years.size(); i++) {
			int year = years.get(i);
			for (int month = 0; month < 12; month++) {
				months.add(new CalendarDay(year, month));
			}
		}
	}

	/**
	 * 加载指定年份前后的年份月份数据
	 *
	 * @param centerYear 中心年份
	 */
	private void loadYears(int centerYear) {
		int firstYear = years.get(0);
		int lastYear = years.get(years.size() - 1);
		int startYear = centerYear - 3;
		int endYear = centerYear + 3;
		// Nothing to do when the window already reaches three years past centerYear on both sides.
		if (firstYear <= startYear && lastYear >= endYear) {
			return;
		}

		// Fills the union of the old span and the new one, so the list stays contiguous. With
		// years Y-3..Y+3 and centerYear Y+6, the loop adds Y+4..Y+9, and months is then rebuilt as
		// 13 years, which is 156 rows.
		for (int i = Math.min(startYear, firstYear); i <= Math.max(endYear, lastYear); i++) {
			if (!years.contains(i)) {
				years.add(i);
			}
		}

		Collections.sort(years, new Comparator<Integer>() {
			@Override
			public int compare(Integer i1, Integer i2) {
				return i1.compareTo(i2);
			}
		});


		// The adapter is not notified here. The list sees the new rows on the next
		// notifyDataSetChanged, which setRange triggers through updateViews.
		months.clear();
		for (int i = 0; i < years.size(); i++) {
			int year = years.get(i);
			for (int month = 0; month < 12; month++) {
				months.add(new CalendarDay(year, month));
			}
		}
	}

	/**
	 * 滚动到指定月份
	 *
	 * @param month 目标月份
	 */
	private void scrollToMonth(CalendarDay month) {
		int index = months.indexOf(month);
		// A miss (-1) and the first row (0) both leave the list position unchanged.
		if (index <= 0) {
			return;
		}
		dayListView.setSelection(index);
	}

	private class WeekHeaderAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return weekNames.size();
		}

		@Override
		public Object getItem(int i) {
			return weekNames.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int index, View view, ViewGroup viewGroup) {
			TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.app_date_day_range_dialog_data_item, null);

			int weekday = weekNames.get(index);
			textView.setTextColor(getContext().getResources().getColor(R.color.skin_content_foreground_secondary));
			TextView weekDayTextView = textView;
			weekDayTextView.setText(MoneyFormatter.formatWeekday(getContext(), weekday));
			return textView;
		}
	}

	private class MonthListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return months.size();
		}

		@Override
		public Object getItem(int position) {
			return months.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row views are recycled, and everything inside them is rebound below.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.app_date_day_range_dialog_list_item, null);
			}

			final CalendarDay month = months.get(position);

			TextView groupTextView = convertView.findViewById(R.id.group_tv);
			MonoLinearView monoLineaerView = convertView.findViewById(R.id.item_lv);

			int dividerSize = DensityUtils.dpToPx(getContext(), 8.0F);
			monoLineaerView.setColumnCount(7);
			monoLineaerView.setDividerVertical(dividerSize);

			groupTextView.setText(MoneyFormatter.formatYearMonth(getContext(), month.year, month.month));

			// The grid is padded at the front so that day 1 lands in its weekday column. If the
			// 1st is a Wednesday and weeks start on Sunday, the loop steps back to Tuesday, Monday
			// and Sunday and inserts each one at index 0, which gives three placeholders ordered
			// Sunday, Monday, Tuesday.
			List<SimpleDate> displayDays = new ArrayList<>();
			Calendar calendar = Calendar.getInstance();
			calendar.set(month.year, month.month, 1);
			// 在本月第一天之前补齐到一周的第一天，这些日期只占位不显示
			while (true) {
				int week = calendar.get(Calendar.DAY_OF_WEEK);
				if (week == firstDayOfWeek) {
					break;
				}
				calendar.add(Calendar.DAY_OF_WEEK, -1);
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				// Only the marked flag matters for these placeholders, because getView hides every
				// marked cell.
				SimpleDate displayDay = new SimpleDate(month.year, month.month, day);
				displayDay.marked = true;
				displayDays.add(0, displayDay);
			}

			// Resets the calendar to the 1st because the padding loop moved it back into the
			// previous month.
			calendar.set(month.year, month.month, 1);
			int dayCount = calendar.getActualMaximum(Calendar.DATE);
			for (int day = 1; day <= dayCount; ++day) {
				SimpleDate displayDay = new SimpleDate(month.year, month.month, day);
				displayDays.add(displayDay);
			}

			// A new cell adapter is built on every bind so that a recycled row shows the month it
			// is bound to now.
			DayCellAdapter itemAdapter = new DayCellAdapter(displayDays);
			monoLineaerView.setAdapter(itemAdapter);
			return convertView;
		}

		private class DayCellAdapter extends BaseAdapter {

			private List<SimpleDate> days;
			/**
			 * Equals the number of padding cells, so position leadingCount holds day 1.
			 */
			private int leadingCount/*前置填充的日期个数*/;

			private DayCellAdapter(List<SimpleDate> days) {
				this.days = days;
				leadingCount = countLeading();
			}

			private int countLeading() {
				int count = 0;
				for (int i = 0; i < days.size(); i++) {
					SimpleDate day = days.get(i);
					if (!day.marked) {
						continue;
					}
					count++;
				}

				return count;
			}

			@Override
			public int getCount() {
				return days.size();
			}

			@Override
			public Object getItem(int position) {
				return days.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.app_date_day_range_dialog_data_item, null);

				final SimpleDate day = days.get(position);
				textView.setText(String.valueOf(day.day));

				// Selected days get a sky-blue shape with white text. Otherwise today gets
				// sky-blue text, and every other day gets plain text with no background.
				if (!day.marked) {
					textView.setVisibility(View.VISIBLE);
					if (isInSelection(day)) {
						boolean head = isRowStart(position);
						boolean tail = isRowEnd(position);
						boolean leadingSelected = isLeadingInRange(day);
						boolean trailingSelected = isTrailingInRange(day);
						Drawable drawable;
						// The shape joins neighbouring selected cells into a band that breaks at
						// row edges. A cell inside a row with both neighbours selected is a flat
						// block. A cell that is not at the row end and has its next day selected
						// rounds on the left, which covers the start date and a day at the start
						// of a row. A cell that is not at the row start and has its previous day
						// selected rounds on the right. A lone cell is fully rounded.
						if (!head && !tail && leadingSelected && trailingSelected) {
							drawable = solidDrawable(getContext());
						} else if (!tail && trailingSelected) {
							drawable = leftRoundDrawable(getContext());
						} else if (!head && leadingSelected) {
							drawable = rightRoundDrawable(getContext());
						} else {
							drawable = roundDrawable(getContext());
						}
						ViewCompat.setBackground(textView, drawable);
						textView.setTextColor(getContext().getResources().getColor(R.color.white));
					} else if (isToday(day)) {
						ViewCompat.setBackground(textView, null);
						textView.setTextColor(getContext().getResources().getColor(R.color.sky_blue));
					} else {
						ViewCompat.setBackground(textView, null);
						textView.setTextColor(getContext().getResources().getColor(R.color.skin_content_foreground));
					}
					textView.setOnClickListener(new ThrottledClickListener() {
						@Override
						public void onThrottledClick(View v) {
							// Taps alternate between the two bounds. The first tap sets the start,
							// the second tap sets the end, and a third tap clears both and starts
							// again.
							if (startDate != null && endDate != null) {
								startDate = null;
								endDate = null;
							}
							if (startDate == null) {
								startDate = day;
							} else {
								endDate = day;
							}
							// Tapping the 10th and then the 5th stores start 10 and end 5, and
							// orderRange swaps them to 5..10.
							orderRange();
							updateViews();
						}
					});
				} else {
					textView.setVisibility(View.INVISIBLE);
				}
				return textView;
			}

			private boolean isInSelection(SimpleDate day) {
				// A single endpoint is highlighted even while the other bound is still null, so
				// the first tap shows at once.
				if (day.equals(startDate)) {
					return true;
				}
				if (day.equals(endDate)) {
					return true;
				}
				if (startDate == null || endDate == null) {
					return false;
				}
				// Both ends count as inside the range.
				if (day.compareDate(startDate) < 0 || day.compareDate(endDate) > 0) {
					return false;
				}

				return true;
			}

			private boolean isToday(SimpleDate day) {
				return day.equals(today);
			}

			private boolean isLeadingInRange(SimpleDate day) {
				SimpleDate leadingDay = day.previousDay();
				return isInSelection(leadingDay);
			}

			private boolean isTrailingInRange(SimpleDate day) {
				SimpleDate trailingDay = day.nextDay();
				return isInSelection(trailingDay);
			}

			private boolean isRowStart(int position) {
				// The first check matches column 0, and the second matches day 1. With three
				// padding cells, position 3 holds day 1 and counts as a row start even though it
				// sits in column 3.
				return (position + 1) % 7 == 1 || (position + 1) == leadingCount + 1;
			}

			private boolean isRowEnd(int position) {
				// Matches column 6 or the last cell of the month, whichever comes first.
				return (position + 1) % 7 == 0 || (position + 1) == days.size();
			}

			private Drawable roundDrawable(Context context) {
				GradientDrawable drawable = new GradientDrawable();
				float radius = DensityUtils.dpToPx(context, 8.0F);
				// GradientDrawable takes x and y radii in pairs for top-left, top-right,
				// bottom-right and bottom-left, so all eight values set rounds every corner.
				float[] radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
				drawable.setCornerRadii(radii);
				drawable.setColor(context.getResources().getColor(R.color.sky_blue));
				return drawable;
			}

			private Drawable solidDrawable(Context context) {
				GradientDrawable drawable = new GradientDrawable();
				drawable.setColor(context.getResources().getColor(R.color.sky_blue));
				return drawable;
			}

			private Drawable leftRoundDrawable(Context context) {
				GradientDrawable drawable = new GradientDrawable();
				float radius = DensityUtils.dpToPx(context, 8.0F);
				// Rounds only the top-left and bottom-left corners.
				float[] radii = new float[]{radius, radius, 0, 0, 0, 0, radius, radius};
				drawable.setCornerRadii(radii);
				drawable.setColor(context.getResources().getColor(R.color.sky_blue));
				return drawable;
			}

			private Drawable rightRoundDrawable(Context context) {
				GradientDrawable drawable = new GradientDrawable();
				float radius = DensityUtils.dpToPx(context, 8.0F);
				// Rounds only the top-right and bottom-right corners.
				float[] radii = new float[]{0, 0, radius, radius, radius, radius, 0, 0};
				drawable.setCornerRadii(radii);
				drawable.setColor(context.getResources().getColor(R.color.sky_blue));
				return drawable;
			}
		}
	}

	private void updateViews() {
		if (startDate == null) {
			startTv.setText(null);
		} else {
			startTv.setText(MoneyFormatter.formatDate(getContext(), startDate.getMillis()));
		}

		if (endDate == null) {
			endTv.setText(null);
		} else {
			endTv.setText(MoneyFormatter.formatDate(getContext(), endDate.getMillis()));
		}


		if (startDate != null && endDate != null) {
			// Computed by daysBetween from the ordered bounds, and shows 0 until both bounds are
			// set.
			int count = startDate.daysBetween(endDate);
			countTv.setText(String.valueOf(count));
		} else {
			countTv.setText(String.valueOf(0));
		}

		int color = getContext().getResources().getColor(R.color.green);
		if (startDate == null || endDate == null) {
			// Done stays disabled and dimmed until both bounds exist, and its click handler checks
			// the same condition.
			doneTv.setTextColor(ColorUtils.withAlpha(color, 100));
			doneTv.setEnabled(false);
		} else {
			doneTv.setTextColor(color);
			doneTv.setEnabled(true);
		}

		// Redraws every visible month, because each cell's highlight depends on startDate and
		// endDate.
		dayAdapter.notifyDataSetChanged();
	}

	private void orderRange() {
		if (startDate != null && endDate != null) {
			// Swaps the bounds so the earlier date is always the start.
			if (startDate.compareDate(endDate) > 0) {
				SimpleDate tmp = startDate;
				startDate = endDate;
				endDate = tmp;
			}
		}
	}

	private void initViews() {
		setContentView(R.layout.app_date_day_range_dialog);
		setCancelable(true);
		setCanceledOnTouchOutside(true);

		startTv = findViewById(R.id.start_tv);
		countTv = findViewById(R.id.count_tv);
		endTv = findViewById(R.id.end_tv);

		weekView = findViewById(R.id.week_lv);
		int dividerSize = DensityUtils.dpToPx(getContext(), 8.0F);
		// The header uses one column per weekday name so that it lines up with the seven-column
		// grids.
		weekView.setColumnCount(weekNames.size());
		weekView.setDividerVertical(dividerSize);
		WeekHeaderAdapter weekAdapter = new WeekHeaderAdapter();
		weekView.setAdapter(weekAdapter);

		clearTv = findViewById(R.id.clear_tv);
		doneTv = findViewById(R.id.done_tv);

		dayListView = findViewById(R.id.lv);
		dayAdapter = new MonthListAdapter();
		dayListView.setAdapter(dayAdapter);

		clearTv.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				startDate = null;
				endDate = null;
				updateViews();
			}
		});

		doneTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (startDate == null || endDate == null) {
					return;
				}
				if (listener != null) {
					listener.onRangeSelected(startDate, endDate);
				}
				dismiss();
			}
		});
	}

	public void setRangeMillis(long rangeStart, long rangeEnd) {
		SimpleDate start = new SimpleDate(rangeStart);
		SimpleDate end = new SimpleDate(rangeEnd);
		setRange(start, end);
	}

	public void setRange(SimpleDate start, SimpleDate end) {
		// Both years are loaded because the two bounds may lie years apart, and months must
		// contain both before the list is redrawn and scrolled. start and end must not be null.
		loadYears(start.year);
		loadYears(end.year);
		startDate = start;
		endDate = end;
		orderRange();
		updateViews();
		// Runs after orderRange, so the list scrolls to the earlier of the two dates.
		scrollToMonth(new CalendarDay(startDate.year, startDate.month));
	}

	public void setOnRangeSelectedListener(OnRangeSelectedListener listener) {
		this.listener = listener;
	}

	public interface OnRangeSelectedListener {
		void onRangeSelected(SimpleDate start, SimpleDate end);
	}

}
