/*
 * Shows a dialog for picking a range of weeks, with one list row per year holding a grid of that
 * year's weeks. The bounds startWeek and endWeek are shared by the header, the cell adapter and
 * the clear and done buttons. Each change to them runs orderWeeks and then updateViews, so when
 * both are set startWeek never comes after endWeek. Cell taps build the range in two steps, and
 * clear empties it. Done reports both bounds to the OnRangeSelectListener and closes the dialog.
 * The week start day comes from the current account book, and the years list grows through
 * ensureYearsLoaded when a bound lies near or past its ends.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.model.SimpleDate;
import bravevex.lonicera.model.YearWeek;
import bravevex.lonicera.util.ColorUtils;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;

/**
 * select week range dialog
 */
public class DateWeekRangeDialog extends BaseDialog {
    /**
     * Header views: the start and end week labels with their month-day spans, the count between
     * them, and the clear and done buttons.
     */
    private TextView startView;
    private TextView startDescView;
    private TextView countView;
    private TextView endView;
    private TextView endDescView;
    private TextView clearView;
    private TextView doneView;

    private ListView listView;

    private BaseAdapter adapter;

    private int weekStart;
    /**
     * Week containing the moment the dialog was built; cells for it get sky-blue text when outside
     * the range.
     */
    private YearWeek currentWeek;
    /**
     * Either bound may be null after clear or after a first tap; when both are non-null,
     * orderWeeks keeps startWeek at or before endWeek.
     */
    private YearWeek startWeek;
    private YearWeek endWeek;

    private OnRangeSelectListener listener;

    /**
     * Sorted, consecutive years, one list row each, read by position in the outer adapter.
     */
    private List<Integer> years = new ArrayList<>();

    public DateWeekRangeDialog(BaseActivity activity) {
        super(activity);

        initData();
        initViews();

        // The default range runs from currentWeek.weeksAgo(2) to the current week; the years must
        // be seeded and the views built first, since setWeekRange reads both.
        YearWeek startWeek = currentWeek.weeksAgo(2);
        setWeekRange(startWeek, currentWeek);
    }

    private void initData() {
        AccountBook accountBook = LoniceraApplication.getInstance().getCurrentAccountBook();
        weekStart = accountBook.getDefaultWeekStart(getContext());

        currentWeek = new YearWeek(System.currentTimeMillis(), weekStart);
        int startYear = currentWeek.year - 10;
        int endYear = currentWeek.year + 10;
        for (int i = startYear; i <= endYear; i++) {
            years.add(i);
        }
    }

    /**
     * A year not in the list gives -1 and leaves the scroll position unchanged.
     */
    private void scrollToYear(int year) {
        int index = years.indexOf(year);
        if (index > 0) {
            listView.setSelection(index);
        }
    }

    private void updateViews() {
        if (startWeek == null) {
            startView.setText(null);
            startDescView.setText(null);
        } else {
            startView.setText(MoneyFormatter.formatYearWeek(getContext(), startWeek.year, startWeek.week));

            SimpleDate startDate = startWeek.startDate();
            SimpleDate endDate = startWeek.endDate();
            // Each bound shows its own week's first and last day as month-day text.
            startDescView.setText(startDate.getMonthDay() + " - " + endDate.getMonthDay());
        }

        if (endWeek == null) {
            endView.setText(null);
            endDescView.setText(null);
        } else {
            endView.setText(MoneyFormatter.formatYearWeek(getContext(), endWeek.year, endWeek.week));

            SimpleDate startDate = endWeek.startDate();
            SimpleDate endDate = endWeek.endDate();
            endDescView.setText(startDate.getMonthDay() + " - " + endDate.getMonthDay());
        }

        // With either bound missing, the count shows 0.
        if (startWeek != null && endWeek != null) {
            int weeks = startWeek.daysUntil(endWeek);
            countView.setText(String.valueOf(weeks));
        } else {
            countView.setText(String.valueOf(0));
        }

        // Done is shown in green at alpha 100 and disabled until both bounds exist; its click
        // handler checks the same condition again.
        int green = getContext().getResources().getColor(R.color.green);
        if (startWeek != null && endWeek != null) {
            doneView.setTextColor(green);
            doneView.setEnabled(true);
        } else {
            doneView.setTextColor(ColorUtils.withAlpha(green, 100));
            doneView.setEnabled(false);
        }

        // Rebuilds every year row so the band highlight follows the new bounds.
        adapter.notifyDataSetChanged();
    }

    /**
     * Makes sure rows exist from year-5 to year+5. Example: with rows C-10..C+10 and year C+8,
     * rows C+11..C+13 are added. A distant year also adds the years between, so the list stays
     * sorted, unique and consecutive.
     */
    private void ensureYearsLoaded(int year) {
        int minYear = years.get(0);
        int maxYear = years.get(years.size() - 1);
        if (minYear > year - 5 || maxYear < year + 5) {
            for (int i = Math.min(year - 5, minYear); i <= Math.max(year + 5, maxYear); i++) {
                if (!years.contains(i)) {
                    years.add(i);
                }
            }

            Collections.sort(years, new Comparator<Integer>() {
                @Override
                public int compare(Integer x, Integer y) {
                    return x.compareTo(y);
                }
            });
        }
    }


    private void initViews() {
        setContentView(R.layout.app_date_week_range_dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        startView = (TextView) findViewById(R.id.start_tv);
        startDescView = (TextView) findViewById(R.id.start_desc_tv);
        countView = (TextView) findViewById(R.id.count_tv);
        endView = (TextView) findViewById(R.id.end_tv);
        endDescView = (TextView) findViewById(R.id.end_desc_tv);
        clearView = (TextView) findViewById(R.id.clear_tv);
        doneView = (TextView) findViewById(R.id.done_tv);

        listView = (ListView) findViewById(R.id.lv);
        adapter = new RangeWeekAdapter();
        listView.setAdapter(adapter);

        // Clear empties both bounds, so the next cell tap becomes the new start.
        clearView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                startWeek = null;
                endWeek = null;
                updateViews();
            }
        });

        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports and closes only when both bounds are set; otherwise the tap does
                // nothing.
                if (startWeek != null && endWeek != null) {
                    if (listener != null) {
                        listener.onRangeSelected(startWeek, endWeek);
                    }
                    dismiss();
                }
            }
        });

    }

    /**
     * Each timestamp becomes the week containing it; the two may arrive in either order, because
     * setWeekRange sorts them.
     */
    public void setDateMillis(long startDateMillis, long endDateMillis) {
        YearWeek startWeek = new YearWeek(startDateMillis, weekStart);
        YearWeek endWeek = new YearWeek(endDateMillis, weekStart);
        setWeekRange(startWeek, endWeek);
    }

    /**
     * Both arguments must be non-null, since their years are read at once.
     */
    public void setWeekRange(YearWeek startWeek, YearWeek endWeek) {
        // Both years are loaded before the adapter refresh, so each bound's row exists even when
        // the bounds are years apart.
        ensureYearsLoaded(startWeek.year);
        ensureYearsLoaded(endWeek.year);

        this.startWeek = startWeek;
        this.endWeek = endWeek;
        // Sorting before the scroll makes the list land on the earlier bound's year.
        orderWeeks();
        updateViews();
        scrollToYear(this.startWeek.year);
    }

    public void setOnRangeSelectedListener(OnRangeSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Outer adapter: one row per year, each holding the year label and a six-column grid of its
     * weeks.
     */
    private class RangeWeekAdapter extends BaseAdapter {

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
            View itemView = convertView;
            if (itemView == null) {
                itemView = LayoutInflater.from(getContext()).inflate(R.layout.app_date_week_range_dialog_list_item, null);
            }

            int year = years.get(position);

            TextView groupTv = (TextView) itemView.findViewById(R.id.group_tv);
            MonoLinearView itemLayout = (MonoLinearView) itemView.findViewById(R.id.item_lv);

            int padding = DensityUtils.dpToPx(getContext(), 8.0F);
            // Six cells per grid line; isRowStart and isRowEnd assume this width through their
            // modulus 6, so the two must change together.
            itemLayout.setColumnCount(6);
            itemLayout.setDividerVertical(padding);

            groupTv.setText(MoneyFormatter.formatYear(getContext(), year));

            List<YearWeek> weeks = new ArrayList<>();
            // Cells are numbered 1 through the year's week count for the account book's week
            // start.
            int weekCount = DateUtils.getWeekCountInYear(year, weekStart);
            for (int i = 1; i <= weekCount; i++) {
                weeks.add(new YearWeek(year, i, weekStart));
            }

            itemLayout.setAdapter(new RangeDayAdapter(weeks));

            return itemView;
        }


        /**
         * Cell adapter for one year; it draws the selected range as a band whose ends are rounded
         * where the band starts or stops, including at grid line breaks.
         */
        private class RangeDayAdapter extends BaseAdapter {
            private List<YearWeek> weeks;

            private RangeDayAdapter(List<YearWeek> weeks) {
                this.weeks = weeks;
            }

            /**
             * Rounds only the top-left and bottom-left corners (GradientDrawable radii run
             * top-left, top-right, bottom-right, bottom-left in x,y pairs) for a cell where the
             * band opens.
             */
            private Drawable createStartBackground(Context context) {
                GradientDrawable gd = new GradientDrawable();
                float r = DensityUtils.dpToPx(context, 8.0F);
                gd.setCornerRadii(new float[]{r, r, 0, 0, 0, 0, r, r});
                gd.setColor(context.getResources().getColor(R.color.sky_blue));
                return gd;
            }

            private boolean isCurrentWeek(YearWeek week) {
                return week.equals(currentWeek);
            }

            /**
             * Rounds only the right-hand corners for a cell where the band closes.
             */
            private Drawable createEndBackground(Context context) {
                GradientDrawable gd = new GradientDrawable();
                float r = DensityUtils.dpToPx(context, 8.0F);
                gd.setCornerRadii(new float[]{0, 0, r, r, r, r, 0, 0});
                gd.setColor(context.getResources().getColor(R.color.sky_blue));
                return gd;
            }

            /**
             * True in the first grid column: weeks 1, 7, 13 and so on leave remainder 1 when
             * divided by six.
             */
            private boolean isRowStart(YearWeek week) {
                return (week.week % 6 == 1);
            }

            /**
             * All corners rounded, for a cell that both opens and closes the band on its line.
             */
            private Drawable createFullBackground(Context context) {
                GradientDrawable gd = new GradientDrawable();
                float r = DensityUtils.dpToPx(context, 8.0F);
                gd.setCornerRadii(new float[]{r, r, r, r, r, r, r, r});
                gd.setColor(context.getResources().getColor(R.color.sky_blue));
                return gd;
            }

            /**
             * True in the last grid column (weeks 6, 12 and so on) or for the year's last week,
             * which may end a short final line; with 53 weeks, week 53 ends its line although 53 %
             * 6 is 5.
             */
            private boolean isRowEnd(YearWeek week) {
                return (week.week % 6) == 0 || week.week == weeks.size();
            }

            /**
             * No rounded corners, for a middle cell joined to the band on both sides.
             */
            private Drawable createPlainBackground(Context context) {
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(context.getResources().getColor(R.color.sky_blue));
                return gd;
            }

            /**
             * The neighbour may fall in another year; isInRange compares it by compareWeek, so the
             * band joins across year ends.
             */
            private boolean isPrevInRange(YearWeek week) {
                return isInRange(week.previousWeek());
            }

            private boolean isNextInRange(YearWeek week) {
                return isInRange(week.nextWeek());
            }

            /**
             * Bounds match by equality first, so with only startWeek set, just that cell is in
             * range. With both set, a week is in range when it is neither before startWeek nor
             * after endWeek, which relies on orderWeeks having put them in order.
             */
            private boolean isInRange(YearWeek week) {
                if (week.equals(startWeek)) {
                    return true;
                }
                if (week.equals(endWeek)) {
                    return true;
                }

                if (startWeek == null || endWeek == null) {
                    return false;
                }

                if (week.compareWeek(startWeek) < 0 || week.compareWeek(endWeek) > 0) {
                    return false;
                }
                return true;
            }


            @Override
            public int getCount() {
                return weeks.size();
            }

            @Override
            public Object getItem(int position) {
                return weeks.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View itemView = LayoutInflater.from(getContext()).inflate(R.layout.app_date_week_range_dialog_data_item, null);
                final YearWeek week = weeks.get(position);

                TextView itemTv = itemView.findViewById(R.id.item_tv);
                TextView hintTv = itemView.findViewById(R.id.hint_tv);
                itemTv.setText(String.valueOf(week.week));
                // The hint under the week number is the month-day of the week's first day.
                hintTv.setText(week.startDate().getMonthDay());

                // A cell is open on the left if it is a row start or its previous week is out of
                // range, and open on the right if it is a row end or its next week is out. Left
                // and right open gives full rounding, right only gives the end shape, left only
                // gives the start shape, and neither gives plain. For a range of weeks 5 to 8:
                // week 5 gets the start shape, week 6 the end shape (row end), week 7 the start
                // shape (row start), and week 8 the end shape.
                if (isInRange(week)) {
                    boolean isRowStart = isRowStart(week);
                    boolean isRowEnd = isRowEnd(week);
                    boolean isPrevInRange = isPrevInRange(week);
                    boolean isNextInRange = isNextInRange(week);
                    ViewCompat.setBackground(itemView,
                            isRowEnd || isRowStart || !isNextInRange || !isPrevInRange ?
                                    (isRowEnd || !isNextInRange ?
                                            (isRowStart || !isPrevInRange ?
                                                    createFullBackground(getContext())
                                                    : createEndBackground(getContext()))
                                            : createStartBackground(getContext()))
                                    : createPlainBackground(getContext()));
                    itemTv.setTextColor(getContext().getResources().getColor(R.color.white));
                    hintTv.setTextColor(getContext().getResources().getColor(R.color.white));
                } else {
                    boolean isCurrent = isCurrentWeek(week);
                    // The background is cleared so cells outside the range never keep a fill.
                    ViewCompat.setBackground(itemView, (Drawable) null);
                    itemTv.setTextColor(
                            isCurrent ? getContext().getResources().getColor(R.color.sky_blue) :
                                    getContext().getResources().getColor(R.color.skin_content_foreground));
                    hintTv.setTextColor(
                            isCurrent ? getContext().getResources().getColor(R.color.sky_blue) :
                                    getContext().getResources().getColor(R.color.skin_content_foreground_hint));
                }

                itemView.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        // Tap cycle: with both bounds set, the tap first clears them and so starts
                        // a new range; with none set, it sets the start; with only the start set,
                        // it sets the end. For example, with start at week 10, tapping week 4
                        // makes 4 the end, then orderWeeks swaps them to 4 through 10. Tapping the
                        // start week again gives a one-week range.
                        if (startWeek != null && endWeek != null) {
                            startWeek = null;
                            endWeek = null;
                        }
                        if (startWeek == null) {
                            startWeek = week;
                        } else {
                            endWeek = week;
                        }
                        orderWeeks();
                        updateViews();
                    }
                });

                return itemView;
            }
        }
    }

    /**
     * Does nothing until both bounds exist; otherwise it swaps them when startWeek compares after
     * endWeek, so later code can assume start is at or before end.
     */
    private void orderWeeks() {
        if (startWeek == null || endWeek == null) {
            return;
        }

        if (startWeek.compareWeek(endWeek) > 0) {
            YearWeek temp = startWeek;
            startWeek = endWeek;
            endWeek = temp;
        }
    }

    public interface OnRangeSelectListener {
        void onRangeSelected(YearWeek startWeek, YearWeek endWeek);
    }
}
