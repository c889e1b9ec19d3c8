/*
 * Dialog for picking a span of accounting years from a four-column grid. initData seeds years with
 * the current accounting year ±10. The first tap on a year sets the start, the second sets the
 * end, and a third tap starts over. normalizeRange keeps start at or before end. updateViews then
 * refreshes the labels, the year count, the done button state and the grid highlighting, which
 * YearGridAdapter draws from startYear and endYear. Done passes the pair to YearRangeListener.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.model.SimpleDate2;
import bravevex.lonicera.util.ColorUtils;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;

/**
 * 年度范围选择
 *
 */
public class YearRangeDialog extends BaseDialog {

    private TextView startYearText;
    private TextView startRangeText;
    private TextView countText;
    private TextView endYearText;
    private TextView endRangeText;
    private TextView clearView;
    private TextView doneView;
    private MonoLinearView yearListView;
    private BaseAdapter adapter;

    /**
     * Kept sorted and without gaps by extendYears. The adapter depends on this when it treats
     * year-1 and year+1 as the neighbouring cells.
     */
    private List<Integer> years = new ArrayList<>();
    /**
     * -1 means unset for both ends. Done stays disabled until both are set.
     */
    private int startYear = -1;
    private int endYear = -1;
    /**
     * Taken from the current account book. updateViews treats it as a zero-based month. 0 means
     * years follow the calendar, and the span labels are then hidden.
     */
    private int startMonth;
    private int startDay;
    private int currentYear;
    private YearRangeListener rangeListener;

    public YearRangeDialog(BaseActivity activity) {
        super(activity);
        initData();
        // Must run before setRange, because updateViews uses the adapter and text views
        // created here.
        initViews();
        // Default selection is the three years ending with the current accounting year.
        setRange(currentYear - 2, currentYear);
    }

    private void initData() {
        AccountBook accountBook = LoniceraApplication.getInstance().getCurrentAccountBook();
        this.startMonth = accountBook.getYearStart();
        this.startDay = accountBook.getMonthStart();
        // The accounting year of today, derived from the account book's year-start month and
        // month-start day.
        this.currentYear = DateUtils.getYearOfMonthDay(startMonth, startDay);
        for (int i = currentYear - 10; i <= currentYear + 10; i++) {
            years.add(i);
        }
    }

    /**
     * Makes sure year - 5 through year + 5 appear in the list. A far-off year also adds the years
     * between it and the current min or max, so no gap is left.
     */
    private void extendYears(int year) {
        int min = years.get(0);
        int max = years.get(years.size() - 1);
        // Returns early when the list already reaches five years past the target on both sides.
        if (min <= year - 5 && max >= year + 5) {
            return;
        }

        // The loop covers the old min and max as well, so it also fills any years between them and
        // a far-off target. For example, with 2013–2033 and year 2040 it adds 2034 through 2045.
        for (int i = Math.min(year - 5, min); i <= Math.max(year + 5, max); i++) {
            if (!years.contains(i)) {
                years.add(i);
            }
        }

        Collections.sort(years, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return o1.compareTo(o2);
            }
        });
    }

    private void updateViews() {
        if (startMonth != 0) {
            startRangeText.setVisibility(View.VISIBLE);
            endRangeText.setVisibility(View.VISIBLE);
        } else {
            startRangeText.setVisibility(View.GONE);
            endRangeText.setVisibility(View.GONE);
        }

        if (startYear == -1) {
            startYearText.setText(null);
            startRangeText.setText(null);
        } else {
            startYearText.setText(MoneyFormatter.formatYear(getContext(), startYear));
            if (startMonth != 0) {
                // With startMonth 3 and startYear 2023 this shows "2023.4 - 2024.3", a
                // twelve-month span starting in month startMonth+1.
                startRangeText.setText(startYear + "." + (startMonth + 1) + " - " + (startYear + 1) + "." + startMonth);
            } else {
                startRangeText.setText(null);
            }
        }

        if (endYear == -1) {
            endYearText.setText(null);
            endRangeText.setText(null);
        } else {
            endYearText.setText(MoneyFormatter.formatYear(getContext(), endYear));
            if (startMonth != 0) {
                endRangeText.setText(endYear + "." + (startMonth + 1) + " - " + (endYear + 1) + "." + startMonth);
            } else {
                endRangeText.setText(null);
            }
        }

        if (startYear != -1 && endYear != -1) {
            // Inclusive count, so 2021 to 2023 gives 3.
            int count = Math.abs(endYear - startYear) + 1;
            countText.setText(String.valueOf(count));
        } else {
            countText.setText(String.valueOf(0));
        }

        int green = getContext().getResources().getColor(R.color.green);
        if (startYear == -1 || endYear == -1) {
            // Dimmed with alpha 100 and disabled until both ends are chosen. The done handler
            // repeats the check.
            doneView.setTextColor(ColorUtils.withAlpha(green, 100));
            doneView.setEnabled(false);
        } else {
            doneView.setTextColor(green);
            doneView.setEnabled(true);
        }

        adapter.notifyDataSetChanged();
    }

    private void normalizeRange() {
        if (startYear != -1 && endYear != -1 && startYear > endYear) {
            int temp = startYear;
            startYear = endYear;
            endYear = temp;
        }
    }

    private class YearGridAdapter extends BaseAdapter {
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
            // A fresh view is inflated for every position and convertView is not reused. No
            // background or color state carries over between cells.
            TextView yearView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.app_date_year_range_dialog_data_item, null);

            int year = years.get(position);
            yearView.setText(String.valueOf(year));
            if (isInRange(year)) {
                boolean rowStart = isRowStart(position);
                boolean rowEnd = isRowEnd(position);
                boolean prevInRange = isPrevInRange(year);
                boolean nextInRange = isNextInRange(year);
                // Round only the corners where the selected run breaks off
                if (rowEnd || rowStart || !nextInRange || !prevInRange) {
                    if (!rowEnd && nextInRange) {
                        ViewCompat.setBackground(yearView, createStartBackground(getContext()));
                    } else if (!rowStart && prevInRange) {
                        ViewCompat.setBackground(yearView, createEndBackground(getContext()));
                    } else {
                        ViewCompat.setBackground(yearView, createMiddleBackground(getContext()));
                    }
                } else {
                    ViewCompat.setBackground(yearView, createSolidBackground(getContext()));
                }
                yearView.setTextColor(getContext().getResources().getColor(R.color.white));
            } else {
                boolean currentYear = isCurrentYear(year);
                ViewCompat.setBackground(yearView, null);
                if (currentYear) {
                    yearView.setTextColor(getContext().getResources().getColor(R.color.sky_blue));
                } else {
                    yearView.setTextColor(getContext().getResources().getColor(R.color.skin_content_foreground));
                }
            }

            yearView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    // A tap after a complete range clears it, so this tap begins a new start.
                    if (startYear != -1 && endYear != -1) {
                        startYear = -1;
                        endYear = -1;
                    }

                    if (startYear == -1) {
                        startYear = year;
                    } else {
                        endYear = year;
                    }

                    normalizeRange();

                    updateViews();
                }
            });

            return yearView;
        }

        /**
         * start or end alone counts as in range. A single picked year is therefore highlighted
         * before the second tap.
         */
        private boolean isInRange(int year) {
            if (year == startYear) {
                return true;
            }
            if (year == endYear) {
                return true;
            }
            if (startYear == -1 || endYear == -1) {
                return false;
            }
            return year >= startYear && year <= endYear;
        }

        private boolean isPrevInRange(int year) {
            return isInRange(year - 1);
        }

        private boolean isNextInRange(int year) {
            return isInRange(year + 1);
        }

        private boolean isRowStart(int position) {
            // The 4 must match setColumnCount(4) in initViews. Position 4 is a row start and
            // position 3 is a row end.
            return (position + 1) % 4 == 1;
        }

        private boolean isRowEnd(int position) {
            // The last item also ends its row, even when that row is only partly filled.
            return (position + 1) % 4 == 0 || position + 1 == years.size();
        }

        private boolean isCurrentYear(int year) {
            return year == currentYear;
        }

        private Drawable createStartBackground(Context context) {
            GradientDrawable drawable = new GradientDrawable();
            float radius = DensityUtils.dpToPx(context, 8.0F);
            // Radii go in corner pairs clockwise from top-left. Here only the top-left and
            // bottom-left corners are rounded.
            drawable.setCornerRadii(new float[]{radius, radius, 0, 0, 0, 0, radius, radius});
            drawable.setColor(context.getResources().getColor(R.color.sky_blue));
            return drawable;
        }

        private Drawable createEndBackground(Context context) {
            GradientDrawable drawable = new GradientDrawable();
            float radius = DensityUtils.dpToPx(context, 8.0F);
            // Only the top-right and bottom-right corners are rounded.
            drawable.setCornerRadii(new float[]{0, 0, radius, radius, radius, radius, 0, 0});
            drawable.setColor(context.getResources().getColor(R.color.sky_blue));
            return drawable;
        }

        private Drawable createMiddleBackground(Context context) {
            GradientDrawable drawable = new GradientDrawable();
            float radius = DensityUtils.dpToPx(context, 8.0F);
            drawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
            drawable.setColor(context.getResources().getColor(R.color.sky_blue));
            return drawable;
        }

        private Drawable createSolidBackground(Context context) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(context.getResources().getColor(R.color.sky_blue));
            return drawable;
        }
    }

    private void initViews() {
        setContentView(R.layout.app_date_year_range_dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        startYearText = (TextView) findViewById(R.id.start_tv);
        startRangeText = (TextView) findViewById(R.id.start_desc_tv);
        countText = (TextView) findViewById(R.id.count_tv);
        endYearText = (TextView) findViewById(R.id.end_tv);
        endRangeText = (TextView) findViewById(R.id.end_desc_tv);
        clearView = (TextView) findViewById(R.id.clear_tv);
        doneView = (TextView) findViewById(R.id.done_tv);
        yearListView = (MonoLinearView) findViewById(R.id.item_lv);
        adapter = new YearGridAdapter();
        yearListView.setAdapter(adapter);
        int margin = DensityUtils.dpToPx(getContext(), 8.0F);
        // Four columns, matching the row arithmetic in isRowStart and isRowEnd.
        yearListView.setColumnCount(4);
        yearListView.setDividerVertical(margin);

        clearView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // Clears both ends. The grid loses its highlight and done becomes disabled.
                startYear = -1;
                endYear = -1;
                updateViews();
            }
        });

        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (startYear == -1 || endYear == -1) {
                    return;
                }

                if (YearRangeDialog.this.rangeListener != null) {
                    YearRangeDialog.this.rangeListener.onYearRangeSelected(startYear, endYear);
                }
                dismiss();
            }
        });
    }

    public void setRange(int startYear, int endYear) {
        // Both ends are added to the list before assignment, so a range far from the current year
        // still has grid cells to highlight.
        extendYears(startYear);
        extendYears(endYear);
        this.startYear = startYear;
        this.endYear = endYear;
        // Reversed input such as setRange(2025, 2020) is stored as 2020 to 2025.
        normalizeRange();
        updateViews();
    }

    public void setRangeByTime(long startTime, long endTime) {
        // Converts each timestamp to its accounting year using the same year-start month and day
        // as the rest of the dialog.
        SimpleDate2 start = new SimpleDate2(startTime, startMonth, startDay);
        SimpleDate2 end = new SimpleDate2(endTime, startMonth, startDay);
        setRange(start.year, end.year);
    }

    public void setOnRangeSelectedListener(YearRangeListener rangeListener) {
        this.rangeListener = rangeListener;
    }

    public interface YearRangeListener {
        void onYearRangeSelected(int startYear, int endYear);
    }
}
