/*
 * Lets the user pick a start and end quarter from a scrolling list with one row per year, each row
 * a four-column grid of Q1 to Q4. The startQuarter and endQuarter fields are the shared state:
 * grid taps, the clear button and setRange change them, orderRange keeps them in order, and
 * updateViews then refreshes the header texts, the quarter count, the done button and the grid.
 * The years list backs the outer adapter. It starts at ten years either side of the current
 * quarter's year and grows through ensureYearsAround when a range from outside is set. Done hands
 * the ordered pair to the OnQuarterRangeListener and closes the dialog.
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

import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.model.QuarterDate;
import bravevex.lonicera.model.SimpleDate;
import bravevex.lonicera.util.ColorUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;

/**
 * Dialog for selecting a range of quarters.
 */
public class DateQuarterRangeDialog extends BaseDialog {

    /**
     * Header views: the start and end labels with their day-span descriptions, the quarter count,
     * and the clear and done buttons, all bound in initViews.
     */
    private TextView startTv;
    private TextView startDescTv;
    private TextView countTv;
    private TextView endTv;
    private TextView endDescTv;
    private TextView clearTv;
    private TextView doneTv;

    /**
     * The selected ends; either may be null while a choice is half made. Whenever both are set,
     * orderRange has made startQuarter no later than endQuarter, so the grid and the listener can
     * treat them as an inclusive ordered span.
     */
    private QuarterDate startQuarter;
    private QuarterDate endQuarter;
    private BaseAdapter adapter;
    private ListView listView;

    /**
     * One entry per grid row, kept sorted without duplicates. The outer adapter's positions index
     * straight into it, so any change must be followed by notifyDataSetChanged, which setRange
     * does through updateViews.
     */
    private List<Integer> years = new ArrayList<>();
    /**
     * The quarter holding the moment of construction. It seeds the years list and the default
     * range, and it is drawn in sky blue when not selected. It is not refreshed while the dialog
     * lives.
     */
    private QuarterDate today;

    private OnQuarterRangeListener rangeListener;

    public DateQuarterRangeDialog(BaseActivity activity) {
        super(activity);
        initData();
        // The views and the adapter must exist before setRange, because updateViews writes to
        // them.
        initViews();
        // The default selection runs from the quarter two steps back, via minusQuarters(2), to the
        // current quarter.
        QuarterDate end = today;
        QuarterDate start = end.minusQuarters(2);
        setRange(start, end);
    }

    private void initData() {
        today = new QuarterDate(System.currentTimeMillis());
        // Twenty-one rows, from ten years before to ten after the current year; for example, for
        // 2024 the list holds 2014 through 2034.
        int startYear = today.year - 10;
        int endYear = today.year + 10;
        for (int i = startYear; i <= endYear; i++) {
            years.add(i);
        }
    }

    private void selectYear(int year) {
        // Scrolls so the year's row is at the top. indexOf gives -1 for a year not in the list,
        // which the check skips, leaving the scroll unchanged.
        int start = years.indexOf(year);
        if (start > 0) {
            listView.setSelection(start);
        }
    }

    private void updateViews() {
        // A description is hidden for a missing end, so no earlier day span stays visible under an
        // empty label.
        startDescTv.setVisibility(startQuarter == null ? View.GONE : View.VISIBLE);
        endDescTv.setVisibility(endQuarter == null ? View.GONE : View.VISIBLE);
        if (startQuarter == null) {
            startTv.setText(null);
        } else {
            startTv.setText(MoneyFormatter.formatQuarter(getContext(), startQuarter.year, startQuarter.quarter));
            SimpleDate start = startQuarter.startDay();
            SimpleDate end = startQuarter.endDay();
            // Shows the first to last day of the quarter, built from startDay and endDay.
            startDescTv.setText(start.getDisplayText() + " - " + end.getDisplayText());
        }

        if (endQuarter == null) {
            endTv.setText(null);
        } else {
            endTv.setText(MoneyFormatter.formatQuarter(getContext(), endQuarter.year, endQuarter.quarter));
            SimpleDate start = endQuarter.startDay();
            SimpleDate end = endQuarter.endDay();
            endDescTv.setText(start.getDisplayText() + " - " + end.getDisplayText());
        }


        // With either end missing the count reads 0; otherwise countQuartersTo measures from start
        // to end, which orderRange has already put in order.
        if (startQuarter == null || endQuarter == null) {
            countTv.setText(String.valueOf(0));
        } else {
            int count = startQuarter.countQuartersTo(endQuarter);
            countTv.setText(String.valueOf(count));
        }
        // Done is dimmed to alpha 100 of 255 and disabled until both ends exist; its click handler
        // checks the same condition again.
        int color = getContext().getResources().getColor(R.color.green);
        if (startQuarter == null || endQuarter == null) {
            doneTv.setTextColor(ColorUtils.withAlpha(color, 100));
            doneTv.setEnabled(false);
        } else {
            doneTv.setTextColor(color);
            doneTv.setEnabled(true);
        }

        // Redraws the year rows so the highlight follows the new selection; every caller relies on
        // this after changing the ends.
        adapter.notifyDataSetChanged();
    }

    /**
     * Makes the year list cover year - 5 through year + 5, so the grid has rows for a range that
     * comes from outside. Example: with rows Y-10..Y+10 and year Y+8, the years Y+11..Y+13 are
     * added. A year far outside the list also adds the years between, so no year is skipped. It
     * always stays sorted and free of duplicates. The list must not be empty, because years.get(0)
     * is read.
     */
    private void ensureYearsAround(int year) {
        int firstYear = years.get(0);
        int endYear = years.get(years.size() - 1);
        int targetStartYear = year - 5;
        int targetEndYear = year + 5;
        if (firstYear <= targetStartYear && endYear >= targetEndYear) {
            return;
        }
        for (int i = Math.min(targetStartYear, firstYear); i <= Math.max(targetEndYear, endYear); i++) {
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

    /**
     * Swaps the ends when start is later than end, so taps in either order give an ordered span.
     * For example, tapping 2024 Q3 then 2024 Q1 leaves start Q1 and end Q3. It does nothing while
     * either end is null.
     */
    private void orderRange() {
        if (startQuarter == null || endQuarter == null) {
            return;
        }
        if (startQuarter.compareQuarter(endQuarter) > 0) {
            QuarterDate tmp = startQuarter;
            startQuarter = endQuarter;
            endQuarter = tmp;
        }
    }

    private void initViews() {
        setContentView(R.layout.app_date_quarter_range_dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        startTv = findViewById(R.id.start_tv);
        startDescTv = findViewById(R.id.start_desc_tv);
        countTv = findViewById(R.id.count_tv);
        endTv = findViewById(R.id.end_tv);
        endDescTv = findViewById(R.id.end_desc_tv);
        clearTv = findViewById(R.id.clear_tv);
        doneTv = findViewById(R.id.done_tv);
        listView = findViewById(R.id.lv);

        adapter = new QuarterAdapter();
        listView.setAdapter(adapter);

        // Clearing empties both ends, so the next grid tap becomes the new start.
        clearTv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                startQuarter = null;
                endQuarter = null;
                updateViews();
            }
        });

        doneTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is reported or dismissed unless both ends are set.
                if (startQuarter == null || endQuarter == null) {
                    return;
                }

                if (rangeListener != null) {
                    rangeListener.onRangeSelected(startQuarter, endQuarter);
                }
                // The dialog closes even when no listener is set.
                dismiss();
            }
        });

    }


    /**
     * Each millisecond value becomes the QuarterDate built from it; setRange then widens the rows,
     * orders the ends and scrolls.
     */
    public void setRangeMillis(long start, long end) {
        QuarterDate startQuarter = new QuarterDate(start);
        QuarterDate endQuarter = new QuarterDate(end);
        setRange(startQuarter, endQuarter);
    }

    /**
     * Both arguments must be non-null, because their year fields are read right away. The rows are
     * added before the fields are set, so the grid can show both ends. selectYear uses the
     * start after orderRange has ordered the ends.
     */
    public void setRange(QuarterDate startQuarter, QuarterDate endQuarter) {
        ensureYearsAround(startQuarter.year);
        ensureYearsAround(endQuarter.year);
        this.startQuarter = startQuarter;
        this.endQuarter = endQuarter;
        orderRange();
        updateViews();
        selectYear(this.startQuarter.year);
    }

    public void setOnRangeListener(OnQuarterRangeListener rangeListener) {
        this.rangeListener = rangeListener;
    }

    /**
     * Outer adapter: one row per entry of years, with a year heading and a four-column grid of
     * that year's quarters.
     */
    private class QuarterAdapter extends BaseAdapter {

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
        public View getView(int position, View v, ViewGroup container) {
            if (v == null) {
                // Inflated only when no view is offered for reuse; a reused row gets its heading,
                // grid settings and a fresh quarter adapter set again below.
                v = LayoutInflater.from(getContext()).inflate(R.layout.app_date_quarter_range_dialog_list_item, null);
            }

            final int year = years.get(position);

            TextView groupTv = v.findViewById(R.id.group_tv);
            MonoLinearView itemLv = v.findViewById(R.id.item_lv);
            int dataItemSpacing = DensityUtils.dpToPx(getContext(), 8);
            itemLv.setColumnCount(4);
            itemLv.setDividerVertical(dataItemSpacing);

            groupTv.setText(MoneyFormatter.formatYear(getContext(), year));

            // Builds Q1 through Q4 of the row's year. A new QuarterDataAdapter is made on each
            // bind, so the grid cells are recreated every time the row is shown.
            List<QuarterDate> quarters = new ArrayList<>();
            for (int i = 1; i <= 4; i++) {
                QuarterDate quarter = new QuarterDate(year, i);
                quarters.add(quarter);
            }
            itemLv.setAdapter(new QuarterDataAdapter(quarters));

            return v;
        }

        private class QuarterDataAdapter extends BaseAdapter {

            private List<QuarterDate> quarters;

            private QuarterDataAdapter(List<QuarterDate> quarters) {
                this.quarters = quarters;
            }

            @Override
            public int getCount() {
                return quarters.size();
            }

            @Override
            public Object getItem(int position) {
                return quarters.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View v, ViewGroup container) {
                // Inflates a new cell on every call and ignores the offered view, so each cell
                // gets its colors and click handler from scratch.
                TextView itemView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.app_date_quarter_range_dialog_data_item, null);
                final QuarterDate quarter = quarters.get(position);
                itemView.setText("Q" + quarter.quarter);
                itemView.setGravity(Gravity.CENTER);
                // Selected cells get white text on a sky-blue shape whose corners show where the
                // span starts and ends within the row.
                if (isInSelection(quarter)) {
                    boolean rowStart = isRowStart(position);
                    boolean rowEnd = isRowEnd(position);

                    boolean inStartQuarterRange = isStartInSelection(quarter);
                    boolean inEndQuarterRange = isEndInSelection(quarter);
                    Drawable bg;
                    // inEndQuarterRange means the next quarter is selected, and
                    // inStartQuarterRange the previous one. For a span Q2 to Q4 in one year: Q2
                    // has only its next quarter selected and gets startCellBackground, with left
                    // corners rounded. Q3 has both neighbors selected and is not at a row edge, so
                    // it gets the square plainCellBackground. Q4 sits at the row end with its
                    // previous quarter selected and gets endCellBackground, with right corners
                    // rounded. A lone selected quarter falls through to middleCellBackground,
                    // rounded on all four corners.
                    if (!rowEnd && !rowStart && inEndQuarterRange && inStartQuarterRange) {
                        bg = plainCellBackground(getContext());
                    } else if (!rowEnd && inEndQuarterRange) {
                        bg = startCellBackground(getContext());
                    } else if (!rowStart && inStartQuarterRange) {
                        bg = endCellBackground(getContext());
                    } else {
                        bg = middleCellBackground(getContext());
                    }
                    ViewCompat.setBackground(itemView, bg);
                    itemView.setTextColor(getContext().getResources().getColor(R.color.white));
                } else {
                    // Unselected cells drop any background; the current quarter is told apart by
                    // sky-blue text.
                    boolean today = isToday(quarter);
                    ViewCompat.setBackground(itemView, null);
                    if (today) {
                        itemView.setTextColor(getContext().getResources().getColor(R.color.sky_blue));
                    } else {
                        itemView.setTextColor(getContext().getResources().getColor(R.color.skin_content_foreground));
                    }
                }

                itemView.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        // A tap on a full range starts over: both ends are cleared, so this tap
                        // becomes the new start. With only a start set, the tap sets the end, and
                        // orderRange swaps the two if needed. Tapping the start quarter again sets
                        // an end equal to the start, which gives a one-quarter range.
                        if (startQuarter != null && endQuarter != null) {
                            startQuarter = null;
                            endQuarter = null;
                        }

                        if (startQuarter == null) {
                            startQuarter = quarter;
                        } else {
                            endQuarter = quarter;
                        }
                        orderRange();
                        updateViews();
                    }
                });

                return itemView;
            }

            /**
             * True for the first column: positions 0, 4 and 8 give indexes 1, 5 and 9, each with
             * remainder 1.
             */
            private boolean isRowStart(int dataPosition) {
                int index = dataPosition + 1;
                return index % 4 == 1;
            }

            /**
             * True for the fourth column (position 3 gives index 4, remainder 0), or when the
             * index equals the size of years.
             */
            private boolean isRowEnd(int dataPosition) {
                int index = dataPosition + 1;
                return index % 4 == 0 || index == years.size();
            }

            private boolean isToday(QuarterDate quarter) {
                return quarter.equals(today);
            }

            /**
             * A quarter equal to either end counts as selected even while the other end is null.
             * Otherwise it must lie between start and end inclusive, a check that relies on
             * orderRange having run.
             */
            private boolean isInSelection(QuarterDate quarter) {
                if (quarter.equals(startQuarter)) {
                    return true;
                }
                if (quarter.equals(endQuarter)) {
                    return true;
                }
                if (startQuarter == null || endQuarter == null) {
                    return false;
                }
                if (quarter.compareQuarter(startQuarter) < 0 || quarter.compareQuarter(endQuarter) > 0) {
                    return false;
                }
                return true;
            }

            /**
             * Tells whether the quarter returned by previousQuarter is selected, meaning the span
             * reaches this cell from before.
             */
            private boolean isStartInSelection(QuarterDate quarter) {
                QuarterDate previousQuarter = quarter.previousQuarter();
                return isInSelection(previousQuarter);
            }

            private boolean isEndInSelection(QuarterDate quarter) {
                QuarterDate nextQuarter = quarter.nextQuarter();
                return isInSelection(nextQuarter);
            }

            /**
             * Square-cornered fill for a cell with selected neighbors on both sides.
             */
            private Drawable plainCellBackground(Context context) {
                GradientDrawable bgDrawable = new GradientDrawable();
                bgDrawable.setColor(context.getResources().getColor(R.color.sky_blue));
                return bgDrawable;
            }

            /**
             * Corner radii go in pairs clockwise from top-left, as GradientDrawable reads them, so
             * this rounds the top-right and bottom-right corners of the last cell in a run.
             */
            private Drawable endCellBackground(Context context) {
                GradientDrawable bgDrawable = new GradientDrawable();
                float radius = DensityUtils.dpToPx(context, 8);
                float[] radii = new float[]{0, 0, radius, radius, radius, radius, 0, 0};
                bgDrawable.setCornerRadii(radii);
                bgDrawable.setColor(context.getResources().getColor(R.color.sky_blue));
                return bgDrawable;
            }

            /**
             * Rounds the top-left and bottom-left corners, for the first cell of a run.
             */
            private Drawable startCellBackground(Context context) {
                GradientDrawable bgDrawable = new GradientDrawable();
                float radius = DensityUtils.dpToPx(context, 8);
                float[] radii = new float[]{radius, radius, 0, 0, 0, 0, radius, radius};
                bgDrawable.setCornerRadii(radii);
                bgDrawable.setColor(context.getResources().getColor(R.color.sky_blue));
                return bgDrawable;
            }

            private Drawable middleCellBackground(Context context) {
                GradientDrawable bgDrawable = new GradientDrawable();
                float radius = DensityUtils.dpToPx(context, 8);
                float[] radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
                bgDrawable.setCornerRadii(radii);
                bgDrawable.setColor(context.getResources().getColor(R.color.sky_blue));
                return bgDrawable;
            }

        }
    }

    /**
     * Receives the chosen ends, with start no later than end, and only from the done button.
     */
    public interface OnQuarterRangeListener {
        void onRangeSelected(QuarterDate start, QuarterDate end);
    }

}
