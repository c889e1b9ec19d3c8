/*
 * Shows a month's cash-flow statistics in a four-page ViewPager: page 0 is the category summary
 * and pages 1–3 are project statistics for expense, income and transfer. The selected year and
 * month and the amount-or-ratio display mode live in this activity, and the title menu's
 * last-month, this-month and toggle items change them. Each change runs refreshView, which
 * rebuilds the menu and notifies the adapter. Because the adapter answers POSITION_NONE, every
 * page is instantiated again, and instantiateItem pushes the current values into each fragment.
 */
package bravevex.lonicera.activity.cashflow;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import java.util.Calendar;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.NavigationActivity;
import bravevex.lonicera.data.bean.TransactionType;
import bravevex.lonicera.stat.StatManager;
import bravevex.lonicera.utils.FormatUtils;
import bravevex.lonicera.widget.ListPopupWindow;
import bravevex.lonicera.widget.ToggleButtonGroup;

public class CashFlowActivity extends NavigationActivity {
    /**
     * Held as a field so refreshView can call notifyDataSetChanged after any change of month or
     * display mode.
     */
    private PagerAdapter adapter;

    private ViewPager pager;

    private ToggleButtonGroup toggleButtonGroup;

    /**
     * The current month by server time, fixed in initData; toThisMonth jumps back to it and
     * isInThisMonth compares against it.
     */
    private int thisYear;

    private int thisMonth;

    /**
     * The month being shown. month is 0-based like Calendar.MONTH, so 0 is January and 11 is
     * December.
     */
    private int year;

    private int month;

    /**
     * When true, rows show the change and relative ratio instead of plain amounts; the value is
     * passed to every page.
     */
    private boolean isShowRelativeRatio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cf);

        // initData must run before refreshView, because refreshView reads year and month for the
        // title. initView must also come first, since refreshView calls
        // adapter.notifyDataSetChanged and would fail on a null adapter.
        initData();
        initView();
        refreshView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause so the stats page timing covers only the visible
        // period.
        StatManager.onPageStart(this, getString(R.string.stat_cashflow));
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatManager.onPageEnd(this, getString(R.string.stat_cashflow));
    }

    private void initData() {
        long serverTime = getServerTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(serverTime);
        this.thisYear = calendar.get(Calendar.YEAR);
        this.thisMonth = calendar.get(Calendar.MONTH);

        Intent i = getIntent();
        // The extras are optional. A missing year or month reads as -1, and a year ≤ 0 or a
        // negative month falls back to the current server month.
        this.year = i.getIntExtra("year", -1);
        this.month = i.getIntExtra("month", -1);
        if (this.year <= 0 || this.month < 0) {
            this.year = this.thisYear;
            this.month = this.thisMonth;
        }
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        // Same fallback as initData, applied again in case year or month is still invalid when a
        // refresh is requested.
        if (this.year <= 0 || this.month < 0) {
            //保底措施
            long serverTime = getServerTime();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(serverTime);
            this.year = calendar.get(Calendar.YEAR);
            this.month = calendar.get(Calendar.MONTH);
        }

        refreshView();
    }

    private void refreshView() {
        setTitle(FormatUtils.formatYearMonth(this.year, this.month));

        String thisMonthName = getString(R.string.app_this_month);
        // The "this month" item only makes sense away from the current month, so it is removed
        // there and added back once elsewhere. containsMenu keeps it from being added twice, since
        // initView already adds it at index 1.
        if (isInThisMonth()) {
            removeTitleMenuItem(thisMonthName);
        } else {
            if (!containsMenu(thisMonthName)) {
                addMenu(1, new ListPopupWindow.Menu(thisMonthName, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toThisMonth();
                    }
                }));
            }
        }

        // Both toggle labels are removed before exactly one is re-added at index 0. This way only
        // the label for the opposite mode ever shows, however often refreshView runs.
        removeTitleMenuItem(getString(R.string.cl_show_relative_ratio));
        removeTitleMenuItem(getString(R.string.cl_show_amount));
        if (!this.isShowRelativeRatio) {
            addMenu(0, new ListPopupWindow.Menu(getString(R.string.cl_show_relative_ratio), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each handler flips the mode and refreshes, so the next refreshView swaps the
                    // label and the pages get the new flag.
                    isShowRelativeRatio = !isShowRelativeRatio;
                    refreshView();
                }
            }));
        } else {
            addMenu(0, new ListPopupWindow.Menu(getString(R.string.cl_show_amount), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    isShowRelativeRatio = !isShowRelativeRatio;
                    refreshView();
                }
            }));
        }

        // Triggers getItemPosition, which returns POSITION_NONE, so each page is re-instantiated
        // and receives the new year, month and mode.
        adapter.notifyDataSetChanged();
    }

    private void toLastMonth() {
        Calendar calendar = Calendar.getInstance();
        // Pinning the day to 1 lets Calendar roll the year correctly. For example, month 0 of year
        // Y becomes month 11 of year Y-1.
        calendar.set(this.year, this.month, 1);
        calendar.add(Calendar.MONTH, -1);
        this.year = calendar.get(Calendar.YEAR);
        this.month = calendar.get(Calendar.MONTH);

        refreshView();
    }

    private void toThisMonth() {
        this.year = this.thisYear;
        this.month = this.thisMonth;
        refreshView();
    }

    private boolean isInThisMonth() {
        return this.year == this.thisYear && this.month == this.thisMonth;
    }

    private void initView() {
        setTitle(R.string.app_cash_flow);

        // Index 3 is this screen's slot in the navigation owned by NavigationActivity.
        setNavSelection(3);

        addMenu(0, new ListPopupWindow.Menu(getString(R.string.app_last_month), new OnClickListener() {
            @Override
            public void onClick(View v) {
                toLastMonth();
            }
        }));
        addMenu(1, new ListPopupWindow.Menu(getString(R.string.app_this_month), new OnClickListener() {
            @Override
            public void onClick(View v) {
                toThisMonth();
            }
        }));

        toggleButtonGroup = (ToggleButtonGroup) findViewById(R.id.button_group);
        // Button-to-page mapping: category 0, expense 1, income 2, transfer 3. It must match
        // onPageSelected and instantiateItem. The pager is assigned just below, which is fine
        // because the listener only runs on a click.
        toggleButtonGroup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.category_btn) {
                    pager.setCurrentItem(0);
                } else if (v.getId() == R.id.expense_btn) {
                    pager.setCurrentItem(1);
                } else if (v.getId() == R.id.income_btn) {
                    pager.setCurrentItem(2);
                } else if (v.getId() == R.id.transfer_btn) {
                    pager.setCurrentItem(3);
                }
            }
        });
        toggleButtonGroup.setSelected(R.id.category_btn);

        pager = (ViewPager) findViewById(R.id.pager);
        // Mirrors swipes back into the toggle group, so the buttons and the pager stay in step in
        // both directions.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    toggleButtonGroup.setSelected(R.id.category_btn);
                } else if (position == 1) {
                    toggleButtonGroup.setSelected(R.id.expense_btn);
                } else if (position == 2) {
                    toggleButtonGroup.setSelected(R.id.income_btn);
                } else if (position == 3) {
                    toggleButtonGroup.setSelected(R.id.transfer_btn);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        adapter = new CLPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
    }

    private class CLPagerAdapter extends FragmentPagerAdapter {
        public CLPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the category fragment and every other position is a
            // ProjectStatFragment. The casts in instantiateItem rely on this split.
            return position == 0 ?
                    Fragment.instantiate(CashFlowActivity.this.getApplicationContext(), CategoryStatFragment.class.getName())
                    :
                    Fragment.instantiate(CashFlowActivity.this.getApplicationContext(), ProjectStatFragment.class.getName());
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may hand back an existing fragment instead of a new one. The setters
            // below are applied either way, which is how a refresh reaches pages already built.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0) {
                CategoryStatFragment cf = (CategoryStatFragment) fragment;
                cf.setYear(year);
                cf.setMonth(month);
                cf.setShowRelativeRatio(isShowRelativeRatio);
            } else if (position == 1) {
                ProjectStatFragment pf = (ProjectStatFragment) fragment;
                pf.setYear(year);
                pf.setMonth(month);
                pf.setType(TransactionType.EXPENSE);
                pf.setShowRelativeRatio(isShowRelativeRatio);
            } else if (position == 2) {
                ProjectStatFragment pf = (ProjectStatFragment) fragment;
                pf.setYear(year);
                pf.setMonth(month);
                pf.setType(TransactionType.INCOME);
                pf.setShowRelativeRatio(isShowRelativeRatio);
            } else if (position == 3) {
                ProjectStatFragment pf = (ProjectStatFragment) fragment;
                pf.setYear(year);
                pf.setMonth(month);
                pf.setType(TransactionType.TRANSFER);
                pf.setShowRelativeRatio(isShowRelativeRatio);
            }
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every page as changed, so notifyDataSetChanged always runs instantiateItem
            // again instead of keeping the old state.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return 4;
        }
    }
}
