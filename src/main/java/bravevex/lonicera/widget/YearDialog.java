/*
 * Shows a dialog for picking a year from a four-column grid of years. The year boundary comes from
 * the current account book's year start month and day. That boundary decides which year counts as
 * current and, through setDateMillis, which year a timestamp falls in. The shared years list backs
 * the grid and grows through ensureYearsLoaded when selectYear gets a year near or past its ends.
 * selectYear then refreshes the title, description and grid. Tapping a year reports it to the
 * OnYearSelectListener and closes the dialog.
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
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;

/**
 * select year dialog
 */
public class YearDialog extends BaseDialog {
    private TextView titleView;
    private TextView descView;
    private MonoLinearView listView;

    private BaseAdapter adapter;

    /**
     * Used as a 0-based month in the description text, and a value of 0 hides that text.
     */
    private int yearStartMonth;
    private int yearStartDay;
    private int selectedYear;

    /**
     * Year containing today under the account book's year start; drawn in sky-blue text unless it
     * is selected.
     */
    private int currentYear;
    private OnYearSelectListener listener;

    /**
     * Sorted, consecutive years, one grid cell each, read by position in YearAdapter.
     */
    private List<Integer> years = new ArrayList<>();

    /**
     * The years must be seeded before selectYear, because ensureYearsLoaded reads the list's first
     * and last entries; the views must exist because updateViews uses them.
     */
    public YearDialog(BaseActivity activity) {
        super(activity);

        initData();
        initViews();

        selectYear(currentYear);
    }

    /**
     * Loads the account book's year start month and day (getMonthStart). Both feed the year
     * maths in DateUtils. Then seeds 21 rows, ten years on each side of currentYear.
     */
    private void initData() {
        AccountBook accountBook = LoniceraApplication.getInstance().getCurrentAccountBook();
        yearStartMonth = accountBook.getYearStart();
        yearStartDay = accountBook.getMonthStart();

        currentYear = DateUtils.getYearOfMonthDay(yearStartMonth, yearStartDay);
        int startYear = currentYear - 10;
        int endYear = currentYear + 10;
        for (int i = startYear; i <= endYear; i++) {
            years.add(i);
        }
    }

    private void updateViews() {
        descView.setVisibility(yearStartMonth == 0 ? View.GONE : View.VISIBLE);
        titleView.setText(MoneyFormatter.formatYear(getContext(), selectedYear));
        // For yearStartMonth 3 and selected year Y, the text is "Y.4 - (Y+1).3": the 1-based first
        // month, then the month before it in the next year.
        descView.setText(selectedYear + "." + (yearStartMonth + 1) + " - " + (selectedYear + 1) + "." + yearStartMonth);

        // Redraws the grid so the highlight follows selectedYear and any added years appear.
        adapter.notifyDataSetChanged();
    }


    /**
     * Makes sure rows exist from year-5 to year+5. The years between are added too, so the list
     * stays sorted, unique and consecutive.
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
        setContentView(R.layout.app_date_year_dialog);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        titleView = (TextView) findViewById(R.id.title_tv);
        descView = (TextView) findViewById(R.id.title_desc_tv);

        // The grid holds the years directly, with no outer list of rows.
        listView = (MonoLinearView) findViewById(R.id.item_lv);
        adapter = new YearAdapter();
        listView.setAdapter(adapter);

        int padding = DensityUtils.dpToPx(getContext(), 8.0F);
        // Four years per grid line, with 8dp spacing between lines.
        listView.setColumnCount(4);
        listView.setDividerVertical(padding);
    }

    public void selectYear(int year) {
        ensureYearsLoaded(year);

        // Loading happens first so the refresh in updateViews already shows the added years; no
        // scrolling is done here.
        selectedYear = year;
        updateViews();
    }

    public void setDateMillis(long dateMillis) {
        // Turns the timestamp into a year, using the account book's year start month and day.
        int year = DateUtils.getYearAfterSettingMonthDay(dateMillis, yearStartMonth, yearStartDay);
        selectYear(year);
    }

    public void setOnYearSelectListener(OnYearSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Grid adapter: one cell per entry of years, reading selectedYear and currentYear on each
     * bind.
     */
    private class YearAdapter extends BaseAdapter {

        private Drawable createSelectedBackground(Context context) {
            GradientDrawable gd = new GradientDrawable();
            float r = DensityUtils.dpToPx(context, 8.0F);
            gd.setCornerRadii(new float[]{r, r, r, r, r, r, r, r});
            gd.setColor(context.getResources().getColor(R.color.sky_blue));
            return gd;
        }

        private boolean isCurrentYear(int year) {
            return year == currentYear;
        }

        private boolean isSelectedYear(int year) {
            return year == selectedYear;
        }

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
            // Each cell is inflated anew, and its root is the TextView itself, as the cast below
            // relies on.
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.app_date_year_dialog_data_item, null);
            final int year = years.get(position);

            TextView yearView = (TextView) itemView;
            yearView.setText(String.valueOf(year));

            // Selection wins over "current": a selected current year gets the filled background
            // and white text.
            if (isSelectedYear(year)) {
                ViewCompat.setBackground(yearView, createSelectedBackground(getContext()));
                yearView.setTextColor(getContext().getResources().getColor(R.color.white));
            } else {
                boolean isCurrent = isCurrentYear(year);
                ViewCompat.setBackground(yearView, (Drawable) null);
                yearView.setTextColor(isCurrent ? getContext().getResources().getColor(R.color.sky_blue) : getContext().getResources().getColor(R.color.skin_content_foreground));
            }

            yearView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // Reports the year and closes the dialog; the tap does not change
                    // selectedYear.
                    if (listener != null) {
                        listener.onYearSelected(year);
                    }
                    dismiss();
                }
            });

            return yearView;
        }
    }

    public interface OnYearSelectListener {
        void onYearSelected(int year);
    }

}
