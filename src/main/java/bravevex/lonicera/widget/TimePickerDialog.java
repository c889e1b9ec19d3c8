/*
 * A titled dialog around a TimePicker that reports the chosen hour and minute to an
 * OnTimeSetListener when done is tapped. Callers set the starting value with initTime, or with
 * updateTime to keep the current 12/24-hour mode. The hour, minute and mode are kept across a save
 * and restore of the dialog's state.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import bravevex.lonicera.R;

import net.simonvt.timepicker.TimePicker;

/**
 * 带标题的时间选择事件
 */
public class TimePickerDialog extends TitleDialog implements TimePicker.OnTimeChangedListener {
    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; both must use the same
     * names.
     */
    private static final String HOUR = "hour";
    private static final String MINUTE = "minute";
    private static final String IS_24_HOUR = "is24hour";

    public TimePickerDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();
    }

    public TimePickerDialog(Context context, int theme) {
        super(context, theme);
        initView();
    }

    public TimePickerDialog(Context context) {
        super(context);
        initView();
    }

    /**
     * The content view is set before done_tv and timePicker are looked up, and the title is set
     * last; a tap outside or the back key closes the dialog without notifying the listener.
     */
    private void initView() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.app_time_dialog);
        doneTV = (TextView) findViewById(R.id.done_tv);
        timePicker = (TimePicker) findViewById(R.id.timePicker);
        timePicker.setOnTimeChangedListener(this);
        doneTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryNotifyTimeSet();
            }
        });

        setTitle(R.string.app_time);
    }

    /**
     * 设置时间选择的，监听事件
     *
     * @param listener 监听事件接口
     */
    public void setOnTimeSetListener(OnTimeSetListener listener) {
        this.listener = listener;
    }

    /**
     * 初始化字段
     */
    public void initTime(boolean is24HourView, int hourOfDay, int minutOfHour) {
        timePicker.setIs24HourView(is24HourView);
        timePicker.setCurrentHour(hourOfDay);
        timePicker.setCurrentMinute(minutOfHour);
    }

    /**
     * 更新时间
     */
    public void updateTime(int hourOfDay, int minutOfHour) {
        timePicker.setCurrentHour(hourOfDay);
        timePicker.setCurrentMinute(minutOfHour);
    }

    /**
     * Done never dismisses the dialog itself, so closing it is left to the listener; with no
     * listener the tap does nothing.
     */
    private void tryNotifyTimeSet() {
        if (listener != null) {
            // 清除编辑框可能的焦点，以便输入框监听器可以及时提交用户的输入
            timePicker.clearFocus();
            listener.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // Written into the Bundle from the superclass, so its own state is kept alongside.
        state.putInt(HOUR, timePicker.getCurrentHour());
        state.putInt(MINUTE, timePicker.getCurrentMinute());
        state.putBoolean(IS_24_HOUR, timePicker.is24HourView());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key reads as 0 or false, so a state without these entries gives hour 0, minute
        // 0 and 12-hour mode.
        int hour = savedInstanceState.getInt(HOUR);
        int minute = savedInstanceState.getInt(MINUTE);
        boolean is24hour = savedInstanceState.getBoolean(IS_24_HOUR);
        // The 24-hour mode is applied before hour and minute, in the same order as initTime.
        timePicker.setIs24HourView(is24hour);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }

    @Override
    public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {

    }

    /**
     * 时间设置事件的监听者
     */
    public interface OnTimeSetListener {

        /**
         * 时间设置完成的事件
         *
         * @param view      时间选择控件
         * @param hourOfDat 被设置的整点数
         * @param minute    被设置的分钟数
         */
        void onTimeSet(net.simonvt.timepicker.TimePicker view, int hourOfDat, int minute);
    }

    private TimePicker timePicker;

    private TextView doneTV;

    private OnTimeSetListener listener;
}
