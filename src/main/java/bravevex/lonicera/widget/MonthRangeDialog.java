/*
 * Lets the user pick a span of months from a scrolling list with one row per year, each row
 * holding twelve month cells laid out in six columns. The selection lives in startDate and
 * endDate. Cell taps, the clear action and setRange change them, then call orderRange so start is
 * never after end, and updateViews to refresh the header texts, the month count, the done button
 * and the list. The year list starts ten years either side of the current month, and expandYears
 * grows it when setRange reaches past it. Tapping done with both ends set passes them to the
 * listener and dismisses the dialog.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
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
import bravevex.lonicera.util.ColorUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;

/**
 * 月范围选择对话框
 */
public class MonthRangeDialog extends BaseDialog {
    /**
     * Selected endpoints. Either may be null while a selection is unfinished. Once orderRange has
     * run and both are set, start is never after end.
     */
    private CalendarDay startDate;
    private CalendarDay endDate;

    private TextView startTv;
    private TextView startDescTv;
    private TextView countTv;
    private TextView endTv;
    private TextView endDescTv;
    private TextView clearTv;
    private TextView doneTv;
    private ListView listView;
    private BaseAdapter adapter;

    /**
     * Day of the month on which each month begins for the current account book. Every CalendarDay
     * built here uses it, and any value other than 1 makes the date-span descriptions visible.
     */
    private int startDay;
    /**
     * Month containing the current time. It centres the initial year list, ends the default range
     * and gets the current-month text colour.
     */
    private CalendarDay todayMonth;
    /**
     * Years shown as list rows, kept ascending so that row order matches year order. It starts
     * with 21 entries.
     */
    private List<Integer> years = new ArrayList<>();
    private OnRangeSelectedListener listener;

    public MonthRangeDialog(BaseActivity activity) {
        super(activity);
        // initData must run first because it sets startDay, todayMonth and years, which
        // the adapter and setRange read. The views must exist before setRange refreshes them.
        initData();
        initViews();
        setRange(todayMonth.minusMonths(2), todayMonth);
    }

    /**
     * For current year Y this fills years with Y-10 through Y+10. todayMonth is built from the
     * system clock with the account book's month start.
     */
    private void initData() {
        startDay = LoniceraApplication.getInstance().getCurrentAccountBook().getMonthStart();
        todayMonth = new CalendarDay(System.currentTimeMillis(), startDay);
        for (int i = todayMonth.year - 10; i <= todayMonth.year + 10; i++) {
            years.add(i);
        }
    }

    /**
     * Scrolls only when the year is found at index 1 or later. An absent year (-1) or the first
     * row leaves the list where it is.
     */
    private void scrollToYear(int selectedYear) {
        int pos = years.indexOf(selectedYear);
        if (pos > 0) {
            listView.setSelection(pos);
        }
    }

    /**
     * The header shows each endpoint's year and month, plus its first-to-last-day span when the
     * month start is custom. The count comes from countMonthsTo and falls back to 0 when either
     * end is null. Done is disabled and drawn in green at alpha 100 until both ends are set.
     * notifyDataSetChanged at the end rebinds the rows so the cell highlighting follows the new
     * selection.
     */
    private void updateViews() {
        if (startDay != 1) {//自定义开始日
            startDescTv.setVisibility(View.VISIBLE);
            endDescTv.setVisibility(View.VISIBLE);
        } else {//自然月，则隐藏描述
            startDescTv.setVisibility(View.GONE);
            endDescTv.setVisibility(View.GONE);
        }

        if (startDate == null) {
            startTv.setText(null);
        } else {
            startTv.setText(MoneyFormatter.formatYearMonth(getContext(), startDate.year, startDate.month));
            SimpleDate startFirstDay = startDate.firstDay();
            SimpleDate startLastDay = startDate.lastDay();
            startDescTv.setText(startFirstDay.getDisplayText() + " - " + startLastDay.getDisplayText());
        }

        if (endDate == null) {
            endTv.setText(null);
        } else {
            endTv.setText(MoneyFormatter.formatYearMonth(getContext(), endDate.year, endDate.month));
            SimpleDate endFirstDay = endDate.firstDay();
            SimpleDate endLastDay = endDate.lastDay();
            endDescTv.setText(endFirstDay.getDisplayText() + " - " + endLastDay.getDisplayText());
        }

        if (startDate != null && endDate != null) {
            int count = startDate.countMonthsTo(endDate);
            countTv.setText(String.valueOf(count));
        } else {
            countTv.setText(String.valueOf(0));
        }

        int colorResId = getContext().getResources().getColor(R.color.green);
        if (startDate == null || endDate == null) {
            doneTv.setTextColor(ColorUtils.withAlpha(colorResId, 100));
            doneTv.setEnabled(false);
        } else {
            doneTv.setTextColor(colorResId);
            doneTv.setEnabled(true);
        }

        adapter.notifyDataSetChanged();
    }

    private void expandYears(int selectedYear) {
        int firstYear = years.get(0);
        int lastYear = years.get(years.size() - 1);
        // Returns early when the list already reaches at least five years before and after
        // selectedYear. From Y-10..Y+10, selecting Y+4 changes nothing, while selecting Y+6 adds
        // Y+11.
        if (firstYear <= selectedYear - 5 && lastYear >= selectedYear + 5) {
            return;
        }

        // Missing years are added together with those bridging to the existing span, so no year
        // is skipped. From Y-10..Y+10, selecting Y+30 adds Y+11..Y+35.
        for (int i = Math.min(selectedYear - 5, firstYear); i <= Math.max(selectedYear + 5, lastYear); i++) {
            if (!years.contains(i)) {
                years.add(i);
            }
        }

        // Years below the old first year are appended at the tail, so this sort restores ascending
        // order. Selecting Y-20 from Y-10..Y+10 appends Y-25..Y-11 after Y+10 before sorting.
        Collections.sort(years, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return lhs.compareTo(rhs);
            }
        });
    }

    /**
     * Swaps the endpoints when compareDay finds start later than end, so they can be passed or
     * tapped in either order. With either end null nothing changes.
     */
    private void orderRange() {
        if (startDate != null && endDate != null) {
            if (startDate.compareDay(endDate) > 0) {
                CalendarDay temp = startDate;
                startDate = endDate;
                endDate = temp;
            }
        }
    }

    /**
     * Makes the dialog cancelable by back and by touching outside, looks up the views and attaches
     * the year adapter. The constructor runs this before setRange because updateViews writes to
     * these views.
     */
    private void initViews() {
        setContentView(R.layout.app_date_month_range_dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        startTv = (TextView) findViewById(R.id.start_tv);
        startDescTv = (TextView) findViewById(R.id.start_desc_tv);
        countTv = (TextView) findViewById(R.id.count_tv);
        endTv = (TextView) findViewById(R.id.end_tv);
        endDescTv = (TextView) findViewById(R.id.end_desc_tv);
        clearTv = (TextView) findViewById(R.id.clear_tv);
        doneTv = (TextView) findViewById(R.id.done_tv);
        listView = (ListView) findViewById(R.id.lv);

        adapter = new MonthAdapter();
        listView.setAdapter(adapter);

        clearTv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Clearing zeroes the count and disables done through updateViews.
                startDate = null;
                endDate = null;
                updateViews();
            }
        });

        // The null check repeats the rule that updateViews enforces by disabling this view. The
        // listener, if set, receives the ordered endpoints before the dialog is dismissed.
        doneTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (startDate == null || endDate == null) {//未完成选择，直接返回
                    return;
                }
                if (listener != null) {
                    listener.onRangeSelected(startDate, endDate);
                }
                dismiss();
            }
        });
    }

    /**
     * Converts both millisecond times into months with the account book's month start, then hands
     * them to the CalendarDay overload.
     */
    public void setRange(long startTimeInMills, long endTimeInMills) {
        setRange(new CalendarDay(startTimeInMills, startDay), new CalendarDay(endTimeInMills, startDay));
    }

    /**
     * Both years go through expandYears before the fields change, so the rows exist when
     * updateViews rebinds the list. Neither argument may be null, because their year fields are
     * read first.
     */
    public void setRange(CalendarDay startDate, CalendarDay endDate) {
        expandYears(startDate.year);
        expandYears(endDate.year);
        this.startDate = startDate;
        this.endDate = endDate;
        orderRange();
        updateViews();

        // Uses the start after orderRange, so a reversed pair still scrolls to the earlier end.
        scrollToYear(this.startDate.year);
    }

    public void setOnRangeSelectedListener(OnRangeSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnRangeSelectedListener {
        void onRangeSelected(CalendarDay startDate, CalendarDay endDate);
    }

    private class MonthAdapter extends BaseAdapter {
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

        /**
         * Reuses a recycled row view but always rebuilds its grid: six columns, an 8 dp vertical
         * divider, and a fresh DayAdapter over this year's months 0 to 11, each built with the
         * shared startDay. A cell prints its month as month + 1.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.app_date_month_range_dialog_list_item, null);
            }

            int year = years.get(position);
            TextView yearTv = (TextView) convertView.findViewById(R.id.group_tv);
            MonoLinearView monthLv = (MonoLinearView) convertView.findViewById(R.id.item_lv);

            int dividerSize = DensityUtils.dpToPx(getContext(), 8.0F);
            monthLv.setColumnCount(6);
            monthLv.setDividerVertical(dividerSize);

            yearTv.setText(MoneyFormatter.formatYear(getContext(), year));

            List<CalendarDay> items = new ArrayList<>();
            for (int month = 0; month < 12; month++) {
                CalendarDay calendarDay = new CalendarDay(year, month, startDay);
                items.add(calendarDay);
            }
            monthLv.setAdapter(new DayAdapter(items));
            return convertView;
        }

        /**
         * Binds one year's twelve month cells and handles taps on them. The range checks read the
         * dialog's startDate and endDate as they are at bind time.
         */
        private class DayAdapter extends BaseAdapter {
            private List<CalendarDay> items;

            private DayAdapter(List<CalendarDay> items) {
                this.items = items;
            }

            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new cell is inflated on every call; convertView is not reused.
                TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.app_date_month_range_dialog_data_item, null);

                final CalendarDay day = items.get(position);
                textView.setText(String.valueOf(day.month + 1));
                textView.setGravity(Gravity.CENTER);

                // Cells inside the range get a sky-blue background and white text. The
                // background's shape depends on whether the neighbouring months are also in range
                // and whether the cell sits at a row edge.
                if (isInRange(day)) {
                    boolean startOfRow = isRowStart(position);
                    boolean endOfRow = isRowEnd(position);
                    boolean startOfRange = isRangeStart(day);
                    boolean endOfRange = isRangeEnd(day);

                    Drawable background;
                    // A middle cell, with both neighbours in range and not at a row edge, gets an
                    // uncornered fill. Otherwise, a cell whose next month is in range and that
                    // does not end its row rounds its left corners. A cell whose previous month is
                    // in range and that does not start its row rounds its right corners. All other
                    // cells are fully rounded. For March to May in the first row, March is
                    // left-capped, April is solid and May is right-capped; a lone selected month
                    // is fully rounded.
                    if (endOfRow || startOfRow || !endOfRange || !startOfRange) {
                        if (!endOfRow && endOfRange) {
                            background = createLeftCapBackground(getContext());
                        } else if (!startOfRow && startOfRange) {
                            background = createRightCapBackground(getContext());
                        } else {
                            background = createRoundBackground(getContext());
                        }
                    } else {
                        background = createSolidBackground(getContext());
                    }

                    ViewCompat.setBackground(textView, background);

                    int color = getContext().getResources().getColor(R.color.white);
                    textView.setTextColor(color);
                } else {
                    // Cells outside the range have no background. The current month's number is
                    // sky blue and every other month uses the content colour.
                    boolean today = isToday(day);
                    ViewCompat.setBackground(textView, null);

                    int color;
                    if (today) {
                        color = getContext().getResources().getColor(R.color.sky_blue);
                    } else {
                        color = getContext().getResources().getColor(R.color.skin_content_foreground);
                    }
                    textView.setTextColor(color);
                }

                // With nothing selected, a tap becomes start. With only start set, the tap becomes
                // end. With both set, the selection is cleared and the tap starts a new one.
                // Tapping April then January gives January..April once orderRange swaps them.
                textView.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        if (startDate != null && endDate != null) {
                            startDate = null;
                            endDate = null;
                        }
                        if (startDate == null) {
                            startDate = day;
                        } else {
                            endDate = day;
                        }
                        orderRange();
                        updateViews();
                    }
                });
                return textView;
            }

            /**
             * A month equal to either endpoint counts even while the other endpoint is null, so a
             * half-made selection still shows its one month. Any other month needs both ends set
             * and must fall between them inclusive by compareDay.
             */
            private boolean isInRange(CalendarDay day) {
                if (day.equals(startDate)) {
                    return true;
                }
                if (day.equals(endDate)) {
                    return true;
                }

                if (startDate != null && endDate != null) {
                    if (day.compareDay(startDate) >= 0 && day.compareDay(endDate) <= 0) {
                        return true;
                    }
                }

                return false;
            }

            private boolean isToday(CalendarDay day) {
                return day.equals(todayMonth);
            }

            /**
             * With six columns, positions 5 and 11 end the rows, and isRowStart treats positions 0
             * and 6 as row starts.
             */
            private boolean isRowEnd(int position) {
                if ((position + 1) % 6 == 0) {
                    return true;
                }
                if (position + 1 == years.size()) {
                    return true;
                }
                return false;
            }

            private boolean isRowStart(int position) {
                return (position + 1) % 6 == 1;
            }

            // 上一个月也在范围内
            private boolean isRangeStart(CalendarDay date) {
                CalendarDay yesterday = date.previousMonth();
                if (isInRange(yesterday)) {
                    return true;
                }
                return false;
            }

            // 下一个月也在范围内
            private boolean isRangeEnd(CalendarDay date) {
                CalendarDay tomorrow = date.nextMonth();
                if (isInRange(tomorrow)) {
                    return true;
                }
                return false;
            }

            /**
             * Corner radii come as x,y pairs for top-left, top-right, bottom-right and
             * bottom-left, so all four corners here get 8 dp. The left-cap and right-cap variants
             * below zero the right or left pairs.
             */
            private Drawable createRoundBackground(Context context) {
                GradientDrawable drawable = new GradientDrawable();
                float radius = DensityUtils.dpToPx(context, 8.0F);
                drawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
                drawable.setColor(context.getResources().getColor(R.color.sky_blue));
                return drawable;
            }

            private Drawable createLeftCapBackground(Context context) {
                GradientDrawable drawable = new GradientDrawable();
                float radius = DensityUtils.dpToPx(context, 8.0F);
                drawable.setCornerRadii(new float[]{radius, radius, 0, 0, 0, 0, radius, radius});
                drawable.setColor(context.getResources().getColor(R.color.sky_blue));
                return drawable;
            }

            private Drawable createRightCapBackground(Context context) {
                GradientDrawable drawable = new GradientDrawable();
                float radius = DensityUtils.dpToPx(context, 8.0F);
                drawable.setCornerRadii(new float[]{0, 0, radius, radius, radius, radius, 0, 0});
                drawable.setColor(context.getResources().getColor(R.color.sky_blue));
                return drawable;
            }

            private Drawable createSolidBackground(Context context) {
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(context.getResources().getColor(R.color.sky_blue));
                return drawable;
            }
        }
    }
}
