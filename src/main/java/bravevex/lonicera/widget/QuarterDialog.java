/*
 * Shows a scrolling list of years, each with four quarter cells, and reports the quarter the user
 * taps. selectedQuarter drives the title and the highlighted cell. It is set through setQuarter or
 * setDate, which first grow the year list with expandYears, then refresh the views and scroll to
 * that year. A tap on any cell passes its quarter to the listener and dismisses at once; there is
 * no separate confirm step. The quarter containing the current time is the initial selection and
 * is also marked by its text colour.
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
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;

/**
 * 季度选择对话框
 */
public class QuarterDialog extends BaseDialog {
    /**
     * Quarter containing the current time when the dialog was built. It seeds the year list and
     * the initial selection, and cells are compared with it for the current-quarter colour.
     */
    private QuarterDate currentQuarter;
    /**
     * Quarter shown in the title and highlighted in the list. The constructor sets it through
     * setQuarter, and updateViews and isSelected read it without a null check.
     */
    private QuarterDate selectedQuarter;

    private TextView titleTv;
    private TextView titleDescTv;
    private ListView listView;
    private BaseAdapter adapter;

    /**
     * Row years in ascending order, starting as the current year minus 10 through plus 10.
     */
    private List<Integer> years = new ArrayList<>();
    private OnQuarterSelectedListener listener;

    public QuarterDialog(BaseActivity activity) {
        super(activity);
        // initData must run first because it sets currentQuarter and years. The views
        // must exist before setQuarter refreshes them.
        initData();
        initViews();
        setQuarter(currentQuarter);
    }

    private void initData() {
        currentQuarter = new QuarterDate(System.currentTimeMillis());
        for (int i = currentQuarter.year - 10; i <= currentQuarter.year + 10; i++) {
            years.add(i);
        }
    }

    /**
     * Scrolls only when the year is found at index 1 or later. A missing year or the first row
     * leaves the list where it is.
     */
    private void scrollToYear(int selectedYear) {
        int pos = years.indexOf(selectedYear);
        if (pos > 0) {
            listView.setSelection(pos);
        }
    }

    /**
     * The description line is always hidden here. The title shows the selected quarter's year and
     * number, and notifyDataSetChanged rebinds the rows so the highlight moves.
     */
    private void updateViews() {
        titleDescTv.setVisibility(View.GONE);
        titleTv.setText(MoneyFormatter.formatQuarter(getContext(), selectedQuarter.year, selectedQuarter.quarter));
        adapter.notifyDataSetChanged();
    }

    /**
     * Ensures at least five years on each side of selectedYear have rows. Added years bridge to
     * the existing ones, leaving no gap, and are then sorted ascending. Needs years to be
     * non-empty.
     */
    private void expandYears(int selectedYear) {
        int firstYear = years.get(0);
        int lastYear = years.get(years.size() - 1);
        if (firstYear <= selectedYear - 5 && lastYear >= selectedYear + 5) {
            return;
        }

        for (int i = Math.min(selectedYear - 5, firstYear); i <= Math.max(selectedYear + 5, lastYear); i++) {
            if (!years.contains(i)) {
                years.add(i);
            }
        }

        Collections.sort(years, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return lhs.compareTo(rhs);
            }
        });
    }

    /**
     * Looks up the title views and the list and attaches the year adapter. updateViews needs these
     * views, which is why the constructor runs this before setQuarter.
     */
    private void initViews() {
        setContentView(R.layout.app_date_quarter_dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        titleTv = (TextView) findViewById(R.id.title_tv);
        titleDescTv = (TextView) findViewById(R.id.title_desc_tv);
        listView = (ListView) findViewById(R.id.lv);

        adapter = new QuarterAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Builds the quarter that contains the given millisecond time and selects it the way
     * setQuarter does.
     */
    public void setDate(long timeInMills) {
        setQuarter(new QuarterDate(timeInMills));
    }

    /**
     * The year is added to the list before the selection changes, so its row exists when the list
     * rebinds. quarter must not be null.
     */
    public void setQuarter(QuarterDate quarter) {
        expandYears(quarter.year);
        selectedQuarter = quarter;
        updateViews();

        scrollToYear(quarter.year);
    }

    public void setOnQuarterSelectedListener(OnQuarterSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnQuarterSelectedListener {
        void onQuarterSelected(QuarterDate quarterDate);
    }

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

        /**
         * Reuses a recycled row view but rebuilds its grid each time: four columns, an 8 dp
         * vertical divider, and a new item adapter over quarters 1 through 4 of this row's year.
         * Quarters are numbered from 1 and the cells print them as Q1 to Q4.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.app_date_quarter_dialog_list_item, null);
            }

            int year = years.get(position);
            TextView yearTv = (TextView) convertView.findViewById(R.id.group_tv);
            MonoLinearView quarterLv = (MonoLinearView) convertView.findViewById(R.id.item_lv);

            int dividerSize = DensityUtils.dpToPx(getContext(), 8.0F);
            quarterLv.setColumnCount(4);
            quarterLv.setDividerVertical(dividerSize);

            yearTv.setText(MoneyFormatter.formatYear(getContext(), year));

            List<QuarterDate> items = new ArrayList<>();
            for (int quarter = 1; quarter <= 4; quarter++) {
                QuarterDate day = new QuarterDate(year, quarter);
                items.add(day);
            }
            quarterLv.setAdapter(new QuarterItemAdapter(items));
            return convertView;
        }

        private class QuarterItemAdapter extends BaseAdapter {
            private List<QuarterDate> items;

            private QuarterItemAdapter(List<QuarterDate> items) {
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

            /**
             * A new cell is inflated per call. The selected quarter gets a rounded sky-blue
             * background and white text. Other cells have no background; the current quarter's
             * text is sky blue and the rest use the content colour, so a current quarter that is
             * also selected shows only as selected.
             */
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.app_date_quarter_dialog_data_item, null);

                final QuarterDate quarter = items.get(position);
                textView.setText("Q" + quarter.quarter);
                textView.setGravity(Gravity.CENTER);

                if (isSelected(quarter)) {
                    ViewCompat.setBackground(textView, createRoundBackground(getContext()));
                    int color = getContext().getResources().getColor(R.color.white);
                    textView.setTextColor(color);
                } else {
                    boolean today = isCurrent(quarter);
                    ViewCompat.setBackground(textView, null);

                    int color;
                    if (today) {
                        color = getContext().getResources().getColor(R.color.sky_blue);
                    } else {
                        color = getContext().getResources().getColor(R.color.skin_content_foreground);
                    }
                    textView.setTextColor(color);
                }

                // A tap is final: the tapped quarter goes to the listener, if one is set, and the
                // dialog closes. selectedQuarter itself is not updated here.
                textView.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        if (listener != null) {
                            listener.onQuarterSelected(quarter);
                        }
                        dismiss();
                    }
                });
                return textView;
            }

            private boolean isCurrent(QuarterDate date) {
                return date.equals(currentQuarter);
            }

            private boolean isSelected(QuarterDate date) {
                return selectedQuarter.equals(date);
            }

            private Drawable createRoundBackground(Context context) {
                GradientDrawable drawable = new GradientDrawable();
                float radius = DensityUtils.dpToPx(context, 8.0F);
                drawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
                drawable.setColor(context.getResources().getColor(R.color.sky_blue));
                return drawable;
            }
        }
    }
}
