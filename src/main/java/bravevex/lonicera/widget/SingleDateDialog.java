/*
 * Wraps a date picker in a titled dialog with a done action and a yesterday shortcut, both
 * reporting a year, a Calendar-style month and a day to the listener. setDate, the picker's change
 * callback and state restore all reinitialise the picker with this dialog as its change listener.
 * The picker's fields are saved under the keys year, month and day.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import bravevex.lonicera.R;

import net.simonvt.datepicker.DatePicker;

/**
 * 单个日期选择对话框
 */
public class SingleDateDialog extends TitleDialog implements DatePicker.OnDateChangedListener {
	private OnDateSetListener listener;
	private DatePicker datePicker;
	private TextView doneTv;

	public SingleDateDialog(Context context) {
		super(context);
		initViews();
	}

	/**
	 * Splits the time into year, zero-based month and day using the default Calendar, the same
	 * form the done action reads from the picker. Nothing happens when no listener is set.
	 */
	private void dispatchDate(long timeInMillis) {
		if (listener != null) {
			datePicker.clearFocus();
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(timeInMillis);
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			listener.onDateSet(SingleDateDialog.this, year, month, day);
		}
	}

	private void initViews() {
		setCanceledOnTouchOutside(true);

		setContentView(R.layout.app_date_dialog);
		doneTv = (TextView) findViewById(R.id.done_tv);
		datePicker = (DatePicker) findViewById(R.id.datePicker);
		datePicker.setCalendarViewShown(false);
		doneTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				notifyDateSelected();
			}
		});

		setTitle(R.string.app_date);

		// The yesterday shortcut takes the device clock minus one calendar day and reports it
		// directly, without reading or changing the picker.
		addDefaultExpandAction(getContext().getResources().getString(R.string.time_yesterday), new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View view) {
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.DATE, -1);
				dispatchDate(calendar.getTimeInMillis());
			}
		});
	}

	private void notifyDateSelected() {
		if (listener != null) {
			datePicker.clearFocus();
			listener.onDateSet(this, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
		}
	}

	public void hideYesterdayAction() {
		hideExpandActions();
	}

	public void setDate(int year, int monthOfYear, int dayOfMonth) {
		datePicker.init(year, monthOfYear, dayOfMonth, this);
	}

	public void setOnDateSetListener(OnDateSetListener listener) {
		this.listener = listener;
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		datePicker.init(year, monthOfYear, dayOfMonth, this);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Bundle.getInt returns 0 for a missing key, and that 0 goes to the picker unchanged.
		int year = savedInstanceState.getInt("year");
		int month = savedInstanceState.getInt("month");
		int day = savedInstanceState.getInt("day");
		datePicker.init(year, month, day, this);
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		int year = datePicker.getYear();
		int month = datePicker.getMonth();
		int day = datePicker.getDayOfMonth();
		state.putInt("year", year);
		state.putInt("month", month);
		state.putInt("day", day);
		return state;
	}

	public static interface OnDateSetListener {
		void onDateSet(SingleDateDialog singleDateDialog, int year, int month, int day);
	}

}
