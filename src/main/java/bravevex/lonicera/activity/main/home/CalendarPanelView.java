/*
 * Home card showing a month grid where each real day carries its income and expense totals and
 * opens that day's transactions when tapped. onInflated fixes the week start, takes today as both
 * the selected day and currentMonth, and fills days. The arrows and the month picker change
 * currentMonth, call buildDays, then call refresh. loadData (with isAsync returning true) refills
 * dayStats for currentMonth from the transaction data. updateView redraws the grid through
 * DayAdapter and sets the month label. days changes only in buildDays, so buildDays must follow
 * every change of currentMonth.
 */
package bravevex.lonicera.activity.main.home;

import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.CalendarDay;
import bravevex.lonicera.model.DayStat;
import bravevex.lonicera.model.SimpleDate;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.util.SpanUtils;
import bravevex.lonicera.widget.AbstractPanelView;
import bravevex.lonicera.widget.MonoLinearView;
import bravevex.lonicera.widget.MonthPickerDialog;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 日历面板（首页卡片）
 *
 */
public class CalendarPanelView extends AbstractPanelView {
    private TextView dateView;
    /**
     * Kept as a field so updateView can notify the grid after each load.
     */
    private BaseAdapter dayAdapter;//日

    private CalendarDay currentMonth;//当前月
    /**
     * Assigned only in onInflated, so the highlighted day stays the day on which the panel was
     * created.
     */
    private SimpleDate selectedDay;//选中的日
    private List<Integer> weekDays;//从一周第一天开始排列的星期
    /**
     * Marked placeholder days come first, followed by every real day of currentMonth. No padding
     * is added after the last day.
     */
    private List<SimpleDate> days;//日期列表
    private Map<SimpleDate, DayStat> dayStats; //每日结算列表
    /**
     * Compared with Calendar.DAY_OF_WEEK in buildDays, so it must use Calendar's numbering.
     */
    private int firstDayOfWeek;//1,2,3,4,5,6,7 第一天是其中的哪一天

    private MonthPickerDialog monthPicker;

    public CalendarPanelView(BaseActivity activity) {
        super(activity);
    }

    private void showMonthPicker(CalendarDay month) {
        // Any earlier picker is dismissed before a new one replaces the field, so this panel has
        // at most one picker open.
        if (monthPicker != null) {
            monthPicker.dismiss();
        }
        monthPicker = new MonthPickerDialog(activity, 1);
        monthPicker.setDate(month.startTimeMillis());
        monthPicker.setOnMonthSelectedListener(new MonthPickerDialog.OnMonthSelectedListener() {
            @Override
            public void onMonthSelected(CalendarDay month) {
                // The order matters: set currentMonth, then call buildDays so days matches the new
                // month, and only then call refresh.
                currentMonth = month;
                buildDays();

                refresh();
            }
        });
        monthPicker.show();
    }

    private void showNextMonth() {
        // The same order as the picker callback applies here: set the month, rebuild days, then
        // refresh.
        currentMonth = currentMonth.nextMonth();
        buildDays();
        refresh();
    }

    private void showPreviousMonth() {
        currentMonth = currentMonth.previousMonth();
        buildDays();
        refresh();
    }

    private void buildDays() {
        // days is reused, so it is cleared before the padding and the real days are appended.
        this.days.clear();

        Calendar calendar = Calendar.getInstance();
        calendar.set(currentMonth.year, currentMonth.month, 1);//获取当前的月字
        // Steps back from the 1st one day at a time until the week start is reached, prepending
        // one placeholder per step. Example: a 1st on Wednesday (4) with a Monday start (2) steps
        // back to Tuesday, then Monday, adding two placeholders ahead of day 1. A month that
        // starts on the week start gets none.
        while (calendar.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
            calendar.add(Calendar.DAY_OF_WEEK, -1);//给第一天字前面补齐
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Placeholders keep currentMonth's year and month but carry the previous month's day
            // number. They are drawn invisible and only occupy a column.
            SimpleDate dayItem = new SimpleDate(currentMonth.year, currentMonth.month, day);
            dayItem.marked = true;
            this.days.add(0, dayItem);
        }

        // The loop moved the calendar backward, so it is reset to the 1st before the month length
        // is read.
        calendar.set(currentMonth.year, currentMonth.month, 1);
        int maxDayCount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);//获取这个月的天数
        for (int day = 1; day <= maxDayCount; day++) {
            this.days.add(new SimpleDate(currentMonth.year, currentMonth.month, day));
        }

    }

    @Override
    protected void onInflated() {
        super.onInflated();

        // The week start comes from the current account book. weekDays is ordered from it, so the
        // header labels line up with the grid columns.
        firstDayOfWeek = activity.getCurrentAccountBook().getDefaultWeekStart(getContext());
        weekDays = DateUtils.getWeekDays(firstDayOfWeek);

        selectedDay = new SimpleDate(System.currentTimeMillis());
        currentMonth = new CalendarDay(System.currentTimeMillis());
        days = new ArrayList<>();
        dayStats = new HashMap<>();
        // days and dayStats are created just above because buildDays writes into days.
        buildDays();
    }

    @Override
    protected void initViews() {
        ImageView previousIV = (ImageView) findViewById(R.id.pre_iv);
        ImageView nextIV = (ImageView) findViewById(R.id.next_iv);
        dateView = (TextView) findViewById(R.id.date_tv);

        previousIV.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
        nextIV.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));

        MonoLinearView weekHeadlv = (MonoLinearView) findViewById(R.id.week_lv);
        MonoLinearView daylv = (MonoLinearView) findViewById(R.id.day_lv);

        previousIV.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showPreviousMonth();
            }
        });

        nextIV.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showNextMonth();
            }
        });

        dateView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showMonthPicker(currentMonth);
            }
        });

        // The header's column count follows weekDays.size(), while the day grid is fixed at 7. The
        // leading placeholders put day 1 under its weekday label.
        weekHeadlv.setColumnCount(weekDays.size());
        WeekAdapter weekAdapter = new WeekAdapter();
        weekHeadlv.setAdapter(weekAdapter);

        this.dayAdapter = new DayAdapter();
        daylv.setColumnCount(7);
        daylv.setAdapter(dayAdapter);
    }

    @Override
    protected boolean isAsync() {
        return true;
    }

    @Override
    protected synchronized void loadData() {
        // dayStats is cleared and refilled in place, so the map the adapter reads stays the same
        // object. A null or empty query result leaves it empty. The lock shared with updateView
        // keeps a redraw from running mid-refill.
        dayStats.clear();
        Map<SimpleDate, DayStat> stats = TransactionDao.mapDailySummaries(getWorkDatabase(), currentMonth.year, currentMonth.month);
        if (stats != null && !stats.isEmpty()) {
            dayStats.putAll(stats);
        }
    }

    @Override
    protected synchronized void updateView() {
        dayAdapter.notifyDataSetChanged();
        String monthText = null;
        // The label shows only the month for the current year, and the year and month otherwise.
        // An empty result leaves the label's previous text in place.
        if (currentMonth.isThisYear()) {
            monthText = MoneyFormatter.formatMonth(activity, currentMonth.month);
        } else {
            monthText = MoneyFormatter.formatYearMonth(activity, currentMonth.year, currentMonth.month);
        }

        if (!TextUtils.isEmpty(monthText)) {
            // The whole label is underlined, from index 0 to its full length.
            SpannableString spannableString = new SpannableString(monthText);
            SpanUtils.setUnderline(spannableString, 0, monthText.length());
            dateView.setText(spannableString);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.monthPicker != null) {
            this.monthPicker.dismiss();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.home_panel_calendar;
    }

    private class DayAdapter extends BaseAdapter {
        private boolean isSelected(SimpleDate date) {
            return date.equals(selectedDay);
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
            // A new cell is inflated on every call and convertView is ignored, so no state leaks
            // between positions.
            View dayView = LayoutInflater.from(getContext()).inflate(R.layout.home_calendar_day_item, null);
            TextView incomeView = (TextView) dayView.findViewById(R.id.income_tv);
            TextView dayNumView = (TextView) dayView.findViewById(R.id.day_tv);
            TextView expenseView = (TextView) dayView.findViewById(R.id.expense_tv);
            SimpleDate date = days.get(position);
            DayStat dayStat = dayStats.get(date);

            dayNumView.setText(String.valueOf(date.day));
            // Placeholders are made INVISIBLE rather than GONE, so they still hold their grid
            // cell.
            if (!date.marked) {
                //真实的日字
                dayView.setVisibility(View.VISIBLE);
                if (dayStat != null && dayStat.hasExpense) {
                    //支出金额
                    expenseView.setVisibility(View.VISIBLE);
                    expenseView.setTextColor(getContext().getResources().getColor(R.color.skin_content_foreground_hint));
                    expenseView.setText(MoneyFormatter.formatNumberShort(Double.valueOf(dayStat.expense), 0, true));
                } else {
                    expenseView.setVisibility(View.INVISIBLE);
                }
                // Income alongside expense gets its own slot. Income alone moves into the expense
                // slot in green and hides the income slot, so a lone amount always sits in the
                // same place.
                if (dayStat != null && dayStat.hasIncome) {
                    //有收入
                    if (dayStat.hasExpense) {
                        //同时有支出，收入单独显示
                        incomeView.setVisibility(View.VISIBLE);
                        incomeView.setText(MoneyFormatter.formatNumberShort(Double.valueOf(dayStat.income), 0, true));
                    } else {
                        //无支出，收入显示在支出的位置
                        expenseView.setVisibility(View.VISIBLE);
                        expenseView.setTextColor(getContext().getResources().getColor(R.color.green));
                        expenseView.setText(MoneyFormatter.formatNumberShort(Double.valueOf(dayStat.income), 0, true));
                        incomeView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    incomeView.setVisibility(View.INVISIBLE);
                }

                // The selected day's color wins over the weekend red, which wins over the default
                // color.
                if (isSelected(date)) {
                    dayNumView.setTextColor(getContext().getResources().getColor(R.color.sky_blue));
                } else if (date.isWeekend()) {
                    dayNumView.setTextColor(getContext().getResources().getColor(R.color.red));
                } else {
                    dayNumView.setTextColor(getContext().getResources().getColor(R.color.skin_content_foreground));
                }

                dayView.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        // The filter pins a single calendar day, named by its formatted date, for
                        // the transactions screen.
                        TransactionFilter filter = new TransactionFilter();
                        //设置时间
                        filter.name = MoneyFormatter.formatDate(activity, date.getMillis());
                        filter.year = date.year;
                        filter.month = date.month;
                        filter.day = date.day;
                        //打开具体的某一天
                        ActivityNavigator.openTransactions(activity, filter);
                    }
                });
            } else {
                dayView.setVisibility(View.INVISIBLE);
            }

            return dayView;
        }
    }

    /**
     * Header labels, one per entry of weekDays, in week-start order.
     */
    private class WeekAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return weekDays.size();
        }

        @Override
        public Object getItem(int position) {
            return weekDays.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView weekView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.home_calendar_week_item, null);
            int weekDay = weekDays.get(position);
            weekView.setText(MoneyFormatter.formatWeekday(getContext(), weekDay));
            return weekView;
        }
    }
}
