/*
 * Shows a dialog for picking one week, laid out as one list row per year, each row holding a grid
 * of that year's numbered weeks. Week numbering uses the current account book's week start day.
 * That day is read once at construction and passed to every YearWeek the dialog builds. The shared
 * years list backs the outer adapter and grows through ensureYearsLoaded when a week near or past
 * its ends is selected. selectWeek stores the week, refreshes the header and grid, and scrolls to
 * its year. Tapping a week cell reports it to the OnWeekSelectListener and moves the highlight,
 * and the dialog stays open.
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
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.model.SimpleDate;
import bravevex.lonicera.model.YearWeek;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;

/**
 * select week dialog
 */
public class DateWeekDialog extends BaseDialog {
    /**
     * The title shows the selected week's year-week label; the description shows the formatted
     * dates of its first and last day.
     */
    private TextView titleView;
    private TextView descView;
    private ListView listView;

    private BaseAdapter adapter;

    /**
     * Week start day from the account book; it goes to every YearWeek and to
     * DateUtils.getWeekCountInYear, so week numbers and grid sizes agree.
     */
    private int weekStart;
    /**
     * Week containing the moment the dialog was built; it is not refreshed later, and it is the
     * week drawn in sky-blue text when not selected.
     */
    private YearWeek currentWeek;
    /**
     * Set by the constructor's selectWeek call, so it is non-null by the time any view reads it;
     * updateViews dereferences it.
     */
    private YearWeek selectedWeek;
    private OnWeekSelectListener listener;

    /**
     * Sorted, consecutive years, one list row each; the adapter reads it by position, so changes
     * must be followed by notifyDataSetChanged.
     */
    private List<Integer> years = new ArrayList<>();

    /**
     * initData must run before selectWeek because ensureYearsLoaded reads the first and last
     * entries of years, which would throw on an empty list; initViews must also run first because
     * updateViews uses the views and adapter.
     */
    public DateWeekDialog(BaseActivity activity) {
        super(activity);

        initData();
        initViews();

        selectWeek(currentWeek);
    }

    private void initData() {
        AccountBook accountBook = LoniceraApplication.getInstance().getCurrentAccountBook();
        weekStart = accountBook.getDefaultWeekStart(getContext());

        currentWeek = new YearWeek(System.currentTimeMillis(), weekStart);
        // Seeds 21 rows: for a current week in year Y, the years Y-10 through Y+10.
        int startYear = currentWeek.year - 10;
        int endYear = currentWeek.year + 10;
        for (int i = startYear; i <= endYear; i++) {
            years.add(i);
        }
    }

    /**
     * Looks up the row by year value; a year not in the list gives -1 and leaves the scroll
     * position unchanged.
     */
    private void scrollToYear(int year) {
        int index = years.indexOf(year);
        if (index > 0) {
            listView.setSelection(index);
        }
    }

    private void updateViews() {
        titleView.setText(MoneyFormatter.formatYearWeek(getContext(), selectedWeek.year, selectedWeek.week));

        SimpleDate startDate = selectedWeek.startDate();
        SimpleDate endDate = selectedWeek.endDate();
        descView.setText(MoneyFormatter.formatDate(getContext(), startDate.getMillis()) + " - " + MoneyFormatter.formatDate(getContext(), endDate.getMillis()));

        // Rebuilds the rows so the highlight follows selectedWeek and any years added by
        // ensureYearsLoaded appear.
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
        setContentView(R.layout.app_date_week_dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        titleView = (TextView) findViewById(R.id.title_tv);
        descView = (TextView) findViewById(R.id.desc_tv);

        listView = (ListView) findViewById(R.id.lv);
        adapter = new WeekAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Converts the timestamp into the week containing it, numbered with the account book's week
     * start, and selects that week.
     */
    public void setDateMillis(long dateMillis) {
        YearWeek week = new YearWeek(dateMillis, weekStart);
        selectWeek(week);
    }

    public void selectWeek(YearWeek week) {
        // Loading comes first so the new rows exist before updateViews refreshes the adapter and
        // before scrollToYear looks up the year's index.
        ensureYearsLoaded(week.year);

        this.selectedWeek = week;
        updateViews();
        scrollToYear(week.year);
    }

    public void setOnWeekSelectListener(OnWeekSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Outer adapter: one row per entry of years, each showing the year label above a grid of that
     * year's weeks.
     */
    private class WeekAdapter extends BaseAdapter {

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
            // Recycled rows are reused; every field of the row is reset below, so a reused row
            // does not keep the previous year's cells.
            View itemView = convertView;
            if (itemView == null) {
                itemView = LayoutInflater.from(getContext()).inflate(R.layout.app_date_week_dialog_list_item, null);
            }

            int year = years.get(position);
            // Number of weeks in this year for the account book's week start; cells are numbered 1
            // through this count.
            int weeks = DateUtils.getWeekCountInYear(year, weekStart);

            TextView groupTv = (TextView) itemView.findViewById(R.id.group_tv);
            MonoLinearView itemLayout = (MonoLinearView) itemView.findViewById(R.id.item_lv);

            int padding = DensityUtils.dpToPx(getContext(), 8.0F);
            // Eight week cells per grid line, with 8dp spacing between lines.
            itemLayout.setColumnCount(8);
            itemLayout.setDividerVertical(padding);

            groupTv.setText(MoneyFormatter.formatYear(getContext(), year));

            List<YearWeek> yearWeeks = new ArrayList<>();
            for (int i = 1; i <= weeks; i++) {
                yearWeeks.add(new YearWeek(year, i, weekStart));
            }
            // A fresh DayAdapter is built on each bind from the year's list of weeks.
            itemLayout.setAdapter(new DayAdapter(yearWeeks));

            return itemView;
        }

        /**
         * Cell adapter for one year's weeks; it reads selectedWeek and currentWeek from the dialog
         * each time a cell is built, so it always draws the latest selection.
         */
        private class DayAdapter extends BaseAdapter {
            private List<YearWeek> weeks;

            private DayAdapter(List<YearWeek> weeks) {
                this.weeks = weeks;
            }

            /**
             * Sky-blue fill with all four corners rounded by 8dp, drawn behind the selected week.
             */
            private Drawable createSelectedBackground(Context context) {
                GradientDrawable gd = new GradientDrawable();
                float r = DensityUtils.dpToPx(context, 8.0F);
                gd.setCornerRadii(new float[]{r, r, r, r, r, r, r, r});
                gd.setColor(context.getResources().getColor(R.color.sky_blue));
                return gd;
            }

            private boolean isCurrentWeek(YearWeek week) {
                return week.equals(currentWeek);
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
                // Each cell is inflated anew, and the layout's root is the TextView itself, as the
                // cast below relies on.
                View itemView = LayoutInflater.from(getContext()).inflate(R.layout.app_date_week_dialog_data_item, null);
                final YearWeek week = weeks.get(position);

                TextView itemTv = (TextView) itemView;
                itemTv.setText(String.valueOf(week.week));
                itemTv.setGravity(Gravity.CENTER);

                // Selection wins over "current": if the current week is also selected, it gets the
                // filled background and white text, not sky-blue text.
                if (week.equals(selectedWeek)) {
                    ViewCompat.setBackground(itemTv, createSelectedBackground(getContext()));
                    itemTv.setTextColor(getContext().getResources().getColor(R.color.white));
                } else {
                    boolean isCurrent = isCurrentWeek(week);
                    // The background is cleared in this branch so an unselected cell never shows a
                    // fill.
                    ViewCompat.setBackground(itemTv, (Drawable) null);
                    itemTv.setTextColor(isCurrent ? getContext().getResources().getColor(R.color.sky_blue) : getContext().getResources().getColor(R.color.skin_content_foreground));
                }

                itemTv.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        // The listener is told first, then the highlight moves; the dialog is not
                        // dismissed, so a caller that wants it closed on pick must close it.
                        if (listener != null) {
                            listener.onWeekSelected(week);
                        }
                        selectedWeek = week;
                        updateViews();
                    }
                });

                return itemTv;
            }
        }
    }

    public interface OnWeekSelectListener {
        void onWeekSelected(YearWeek week);
    }

}
