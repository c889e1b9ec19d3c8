/*
 * Shows a scrolling list of years, each with a six-column grid of its twelve months, and passes
 * the tapped month to the listener before closing. Months are CalendarDay values built with
 * monthStartDay, so a period can begin on a day other than the 1st. currentMonth comes from the
 * clock using the same start day. setSelectedMonth widens the year list, records the choice,
 * refreshes the title and the grid, then scrolls to the chosen year. The constructor calls it with
 * currentMonth, so selectedMonth is set before the constructor returns.
 */
package bravevex.lonicera.widget;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.model.CalendarDay;
import bravevex.lonicera.model.SimpleDate;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;

/**
 * 月份选择对话框
 *
 */
public class MonthPickerDialog extends BaseDialog {

	private TextView titleTv;
	private TextView titleDescTv;
	private ListView yearListView;
	private BaseAdapter yearAdapter;

	/**
	 * selectedMonth gets the filled highlight, and currentMonth is marked with blue text.
	 */
	private CalendarDay selectedMonth;
	private CalendarDay currentMonth;
	/**
	 * 每月的起始日
	 */
	private int monthStartDay;
	/**
	 * Kept ascending and without gaps by loadYears, one list row per year.
	 */
	private List<Integer> years = new ArrayList<>();

	private OnMonthSelectedListener listener;

	public MonthPickerDialog(BaseActivity context) {
		// Takes the period start day from the current account book.
		this(context, LoniceraApplication.getInstance().getCurrentAccountBook().getMonthStart());
	}

	public MonthPickerDialog(BaseActivity context, int monthStartDay) {
		super(context);
		this.monthStartDay = monthStartDay;
		initData();
		initViews();
		setSelectedMonth(currentMonth);
	}


	private void initData() {
		currentMonth = new CalendarDay(System.currentTimeMillis(), monthStartDay);

		// 21 years, centred on the year of the current period.
		for (int year = currentMonth.year - 10; year <= currentMonth.year + 10; ++year) {
			years.add(year);
		}
	}


	/**
	 * 滚动到指定年份
	 *
	 * @param year 目标年份
	 */
	private void scrollToYear(int year) {
		int index = years.indexOf(year);
		// A miss (-1) and the first row (0) both leave the list where it is.
		if (index <= 0) {
			return;
		}
		yearListView.setSelection(index);
	}


	private class YearListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return years.size();
		}

		@Override
		public Object getItem(int position) {
			return years.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.app_date_month_dialog_list_item, null);
			}

			final int year = years.get(position);

			TextView groupTextView = convertView.findViewById(R.id.group_tv);
			MonoLinearView monoLineaerView = convertView.findViewById(R.id.item_lv);

			int dividerSize = DensityUtils.dpToPx(getContext(), 8.0F);
			// Six columns split the twelve months into two rows.
			monoLineaerView.setColumnCount(6);
			monoLineaerView.setDividerVertical(dividerSize);

			groupTextView.setText(MoneyFormatter.formatYear(getContext(), year));

			List<CalendarDay> displayMonths = new ArrayList<>();
			for (int i = 0; i < 12; i++) {
				// Months here are zero-based, so 0 is the first month.
				CalendarDay displayMonth = new CalendarDay(year, i, monthStartDay);
				displayMonths.add(displayMonth);
			}

			MonthGridAdapter itemAdapter = new MonthGridAdapter(displayMonths);
			monoLineaerView.setAdapter(itemAdapter);
			return convertView;
		}

		private class MonthGridAdapter extends BaseAdapter {

			private List<CalendarDay> months;

			private MonthGridAdapter(List<CalendarDay> months) {
				this.months = months;
			}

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
				TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.app_date_month_dialog_data_item, null);

				final CalendarDay month = months.get(position);
				// Adds one so the label shows 1 to 12.
				textView.setText(String.valueOf(month.month + 1));
				textView.setGravity(Gravity.CENTER);

				// The selection style wins when the selected month is also the current one.
				if (isSelectedMonth(month)) {
					ViewCompat.setBackground(textView, roundDrawable(getContext()));
					textView.setTextColor(getContext().getResources().getColor(R.color.white));
				} else if (isCurrentMonth(month)) {
					ViewCompat.setBackground(textView, null);
					textView.setTextColor(getContext().getResources().getColor(R.color.sky_blue));
				} else {
					ViewCompat.setBackground(textView, null);
					textView.setTextColor(getContext().getResources().getColor(R.color.skin_content_foreground));
				}
				textView.setOnClickListener(new ThrottledClickListener() {
					@Override
					public void onThrottledClick(View v) {
						// A tap reports the month and closes the dialog at once, without changing
						// selectedMonth and without a confirm step.
						if (listener != null) {
							listener.onMonthSelected(month);
						}
						dismiss();
					}
				});

				return textView;
			}

			private boolean isSelectedMonth(CalendarDay month) {
				return selectedMonth.equals(month);
			}

			private boolean isCurrentMonth(CalendarDay month) {
				return month.equals(currentMonth);
			}

			private Drawable roundDrawable(Context context) {
				GradientDrawable drawable = new GradientDrawable();
				float radius = DensityUtils.dpToPx(context, 8.0F);
				float[] radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
				drawable.setCornerRadii(radii);
				drawable.setColor(context.getResources().getColor(R.color.sky_blue));
				return drawable;
			}
		}
	}

	private void updateViews() {
		// The range line is shown only when periods do not start on the 1st.
		if (monthStartDay != 1) {
			titleDescTv.setVisibility(View.VISIBLE);
		} else {
			titleDescTv.setVisibility(View.GONE);
		}

		titleTv.setText(MoneyFormatter.formatYearMonth(getContext(), selectedMonth.year, selectedMonth.month));

		long endTime = selectedMonth.endTimeMillis();
		SimpleDate lastDate = new SimpleDate(endTime);

		// Shows the period as month.day pairs. With monthStartDay 10 and month index 2, the text
		// begins with "3.10 - ", and a period that ends on the 9th of the next month reads "3.10 -
		// 4.9".
		titleDescTv.setText(selectedMonth.month + 1 + "." + monthStartDay + " - " + (lastDate.month + 1) + "." + lastDate.day);
		yearAdapter.notifyDataSetChanged();
	}

	/**
	 * 加载指定年份前后的年份数据
	 *
	 * @param centerYear 中心年份
	 */
	private void loadYears(int centerYear) {
		int firstYear = years.get(0);
		int lastYear = years.get(years.size() - 1);
		int startYear = centerYear - 5;
		int endYear = centerYear + 5;
		// The same widening as in DateRangeDialog, but with a margin of five years. With years
		// Y-10..Y+10, any centerYear from Y-5 to Y+5 returns here. Y+8 adds Y+11..Y+13.
		if (firstYear <= startYear && lastYear >= endYear) {
			return;
		}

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
	}

	private void initViews() {
		setContentView(R.layout.app_date_month_dialog);
		setCancelable(true);
		setCanceledOnTouchOutside(true);

		titleTv = findViewById(R.id.title_tv);
		titleDescTv = findViewById(R.id.title_desc_tv);
		yearListView = findViewById(R.id.lv);
		yearAdapter = new YearListAdapter();
		yearListView.setAdapter(yearAdapter);
	}

	public void setDate(long millis) {
		// Converts a timestamp into the period that contains it, using the same monthStartDay as
		// the grid, so equals can match a cell.
		CalendarDay month = new CalendarDay(millis, monthStartDay);
		setSelectedMonth(month);
	}

	public void setSelectedMonth(CalendarDay month) {
		loadYears(month.year);
		selectedMonth = month;
		updateViews();
		// Scrolls after updateViews, when the list already has rows for the widened year range.
		scrollToYear(month.year);
	}

	public void setOnMonthSelectedListener(OnMonthSelectedListener listener) {
		this.listener = listener;
	}

	public interface OnMonthSelectedListener {
		void onMonthSelected(CalendarDay month);
	}

}
