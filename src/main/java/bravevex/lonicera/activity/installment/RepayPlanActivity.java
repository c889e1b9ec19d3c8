/*
 * Shows candidate repayment schedules for an installment and saves the one the user picks. The
 * installment and a Mode come from the intent, and loadPeriods builds the candidate list through
 * an AsyncCallback. It then attaches a tab strip and a pager with one ListView page per candidate,
 * where each row is one period. Tabs, pager page changes and selectPeriod share selectedIndex, and
 * the row, date and edit-all dialogs change periods in place before notifyViewsChanged redraws the
 * live pages. savePlan stores periods[selectedIndex] into the installment, then either returns it
 * as the activity result (RESET) or writes it to the database (SELECT, EDIT).
 */
package bravevex.lonicera.activity.installment;


import bravevex.lonicera.R;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.widget.TabIndicator;

import bravevex.lonicera.ActivityNavigator;
import unnamed.AccountRepository;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.android.sdk.http.AsyncCallback;
import bravevex.android.sdk.http.TaskExecutor;
import androidx.viewpager.widget.PagerAdapter;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.model.DateTime;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.android.sdk.eventbus.EventBus;
import unnamed.Installment;
import unnamed.InstallmentDao;
import java.util.Collections;
import bravevex.lonicera.util.DecimalUtils;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.data.dao.TransactionDao;

public class RepayPlanActivity extends TitleActivity {

    /**
     * SELECT picks a schedule for a new or replaced installment, EDIT changes the stored schedule
     * from the current period on, and RESET only hands the chosen schedule back to the caller.
     */
    public enum Mode {
        SELECT, EDIT, RESET
    }

    /**
     * Installment read from the intent; savePlan overwrites its repayPlan.
     */
    public Installment plan;
    public Mode mode = Mode.SELECT;
    public EditPeriodDialog editDialog;

    /**
     * Candidate schedules, one per tab and pager page; loadPeriods refills the list and the
     * dialogs edit its items in place.
     */
    public final List<Installment.RepayPlan> periods = new ArrayList<>();
    /**
     * Index into periods of the shown candidate; it starts at 0, and savePlan stores the candidate
     * at this index.
     */
    public int selectedIndex;

    public TabIndicator tabIndicator;
    public PeriodPagerAdapter pagerAdapter;
    public TabAdapter tabAdapter;
    public HorizontalScrollView periodScroll;
    public ViewPager viewPager;
    public Button confirmButton;
    public TextView hintView;

    /**
     * Layout weight of the interest column in the header and in every row, set from computeWeight
     * once periods load.
     */
    public float weight = 0.9f;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_repay_plan);

        // readIntent must run first, because initViews and loadPeriods both read mode and plan.
        readIntent();
        initViews();
        loadPeriods();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses an open edit dialog so it does not outlive the activity window.
        if (editDialog != null) {
            editDialog.dismiss();
            editDialog = null;
        }
    }

    private void readIntent() {
        this.plan = (Installment) getIntent().getSerializableExtra("instal");
        // mode decides the row offset, title, colouring and save path.
        this.mode = (Mode) getIntent().getSerializableExtra("mode");
    }

    private void initViews() {
        setTitle(R.string.repay_plan);

        setTitleDividerVisible(false);
        // Edit-all action, which opens the amount dialog in range mode for the shown candidate.
        ImageView saveView = addIconAction(R.drawable.ic_edit, 0, null, getString(R.string.edit_all));
        saveView.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 20), 0);
        saveView.setColorFilter(getResources().getColor(R.color.title_icon));
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In EDIT the rows start at currentPeriod, so the offset is currentPeriod - 1;
                // range mode passes index -1 and never uses the resulting period number.
                int offset = (mode == Mode.EDIT) ? plan.currentPeriod - 1 : 0;
                // Nothing can be edited before loadPeriods has filled the list.
                if (periods.isEmpty()) {
                    return;
                }
                showEditPeriodDialog(periods.get(selectedIndex), offset, -1, true);
            }
        });

        findViewById(R.id.header).setBackground(DrawableFactory.createRoundedDrawable(this, getResources().getColor(R.color.light_background)));
        hintView = (TextView) findViewById(R.id.hint);
        periodScroll = (HorizontalScrollView) findViewById(R.id.tab_scroll);
        tabIndicator = (TabIndicator) findViewById(R.id.tab_indicator);
        tabIndicator.setDividerWidth(DensityUtils.dpToPx(this, 16.0f));
        tabAdapter = new TabAdapter();

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // Keeps up to eight pages on each side alive, so more lists stay in the adapter's views
        // and take part in refreshes and scroll syncing.
        viewPager.setOffscreenPageLimit(8);
        pagerAdapter = new PeriodPagerAdapter();
        viewPager.c(new ViewPager.i() {
            @Override
            public void a(int i, float v, int i1) {
            }

            @Override
            public void c(int i) {
            }

            // Passes the new page index into selectPeriod with isScrollView true.
            @Override
            public void d(int i) {
                selectPeriod(i, true);
            }
        });

        confirmButton = (Button) findViewById(R.id.confirm);
        confirmButton.setBackground(DrawableFactory.createGreenButtonBackground());
        confirmButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // Saving needs a logged-in user; otherwise the login screen opens and nothing is
                // stored.
                boolean isOpen = getPreferenceManager().isLoggedIn();
                if (!isOpen) {
                    ActivityNavigator.openLogin(RepayPlanActivity.this, null);
                    return;
                }
                savePlan();
            }
        });

        // Sets the title, hint and button for the mode before any candidates exist, so the title
        // count reads 0 until onResult replaces it.
        refreshUi();
    }

    /**
     * Called from tab taps (isScrollView false) and from the pager callback (true). Repeating the
     * current index does nothing, so the pager callback fired by setCurrentItem returns at once.
     */
    public final void selectPeriod(final int index, final boolean isScrollView) {
        if (selectedIndex == index) {
            return;
        }

        selectedIndex = index;
        View view = tabIndicator.getChildAt(index);
        scrollTabIntoView(view);
        // The tab redraw, page switch and button label are deferred by 50 ms; selectedIndex is
        // read when the runnable runs, so the latest selection wins.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tabAdapter.notifyDataSetChanged();

                // The pager already shows the page when the change came from swiping it
                if (!isScrollView) {
                    viewPager.setCurrentItem(selectedIndex);
                }
                // The label is use_plan plus the 1-based candidate number, so index 2 shows 3.
                confirmButton.setText(getResources().getString(R.string.use_plan) + " " + (selectedIndex + 1));
            }
        }, 50);
    }

    /**
     * Tries to centre the tapped tab. With a strip 1000 px wide (centre 500), scroll 0 and a tab
     * centred at 1300, the tab lies right of both the centre and the scroll position, so the strip
     * scrolls to 800. A tab centred at 300 with scroll 0 matches neither branch, and nothing
     * moves.
     */
    public final void scrollTabIntoView(View view) {
        int scrollPos = periodScroll.getScrollX();
        int screenWidth = periodScroll.getWidth();
        int screenCenterX = screenWidth / 2;
        int viewCenterX = (view.getLeft() + view.getRight()) / 2;

        if ((viewCenterX < screenCenterX && viewCenterX < scrollPos) || (viewCenterX > screenCenterX && viewCenterX > scrollPos)) {
            // Math.max keeps the target from going below 0 for tabs near the left edge.
            periodScroll.smoothScrollTo(Math.max(viewCenterX - screenCenterX, 0), 0);
        } else if (viewCenterX < screenCenterX && viewCenterX > scrollPos && scrollPos > 0) {
            periodScroll.smoothScrollTo(0, 0);
        }
    }

    private void loadPeriods() {
        AsyncCallback callback = new AsyncCallback<List<Installment.RepayPlan>>() {

            @Override
            public List<Installment.RepayPlan> getResult() {
                // EDIT with a saved schedule shows only that schedule as a one-item list;
                // otherwise the installment builds its candidate schedules.
                if (mode == Mode.EDIT && plan.repayPlan != null) {
                    return Collections.singletonList(plan.repayPlan);
                }
                return plan.createRepayPlans();
            }

            @Override
            public void onResult(List<Installment.RepayPlan> result) {
                hideLoadingDialog();
                // The list is cleared before the refill, so a null or empty result leaves zero
                // candidates; tabs and pages are then empty and savePlan returns early.
                periods.clear();
                if (result != null && !result.isEmpty()) {
                    periods.addAll(result);
                }

                // The weight is computed before the adapters are set, so the header and every row
                // built afterwards use the same value.
                weight = computeWeight();
                TextView totalView = (TextView) findViewById(R.id.interest);
                LinearLayout.LayoutParams cLp = (LinearLayout.LayoutParams) totalView.getLayoutParams();
                if (cLp.weight != weight) {
                    cLp.weight = weight;
                    totalView.setLayoutParams(cLp);
                }
                // Adapters are attached only now, after periods is filled, so their counts are
                // correct on the first layout.
                tabIndicator.setAdapter(tabAdapter);
                viewPager.setAdapter(pagerAdapter);
                // EDIT keeps the title set by refreshUi; the other modes append the candidate
                // count, for example (3).
                if (mode != Mode.SELECT && mode != Mode.RESET) {
                    return;
                }
                setTitleText(getResources().getString(R.string.repay_plan) + "(" + periods.size() + ")");
            }

            @Override
            public void onStart() {
                // Paired with hideLoadingDialog at the start of onResult.
                RepayPlanActivity.this.showLoadingDialog();
            }

        };
        TaskExecutor.execute(callback, 0L);
    }

    // Narrows the interest column when the principal text is much longer
    public final float computeWeight() {
        // With no candidates the default weight of 0.9 is kept.
        if (periods.isEmpty()) {
            return 0.9f;
        }
        boolean highPrecision = getPreferenceManager().isHighPrecision();
        // Only period 1 of the first candidate is measured, using the lengths of its formatted
        // principal and interest.
        int primaryMarks = MoneyFormatter.format(periods.get(0).getPrincipal(1), 2, highPrecision).length();
        int cMarks = MoneyFormatter.format(periods.get(0).getInterest(1), 2, highPrecision).length();
        // When the interest text is at least as long as the principal text, the column gets full
        // weight.
        if (cMarks >= primaryMarks) {
            return 1.0f;
        }

        // A principal text of 9 characters and an interest text of 6 differ by 3, which is above
        // 2, giving 0.8; a difference of 1 or 2 falls through to 0.9.
        if ((primaryMarks - cMarks) > 2) {
            return 0.8f;
        }

        return 0.9f;
    }

    private void refreshUi() {
        // SELECT and RESET show the tabs and a numbered use-plan button, while EDIT hides the tabs
        // and shows a plain save button.
        if (mode == Mode.SELECT || mode == Mode.RESET) {
            setTitleText(getResources().getString(R.string.repay_plan) + "(" + periods.size() + ")");
            hintView.setText(R.string.select_repay_plan_hint);
            tabIndicator.setVisibility(View.VISIBLE);
            confirmButton.setText(getResources().getString(R.string.use_plan) + " " + (selectedIndex + 1));
        } else {
            setTitle(R.string.edit_repay_plan);
            hintView.setText(R.string.edit_repay_plan_hint);
            tabIndicator.setVisibility(View.GONE);
            confirmButton.setText(R.string.save);
        }
    }

    private void savePlan() {
        // With nothing loaded, there is nothing to save.
        if (periods.isEmpty()) {
            return;
        }
        // In every mode, the chosen candidate becomes the installment's schedule.
        plan.repayPlan = periods.get(selectedIndex);

        // RESET hands the schedule back under the key repayPlan and writes nothing to the
        // database.
        if (mode == Mode.RESET) {
            Intent intent = new Intent();
            intent.putExtra("repayPlan", plan.repayPlan);
            setResult(RESULT_OK, intent);
            finish();
            return;
        }

        // An id of 0 or below marks an installment that is not stored yet.
        boolean executeNew = plan.id <= 0;
        SQLiteDatabase db = getBackupDatabase();
        // All writes share one transaction. setTransactionSuccessful is reached only if every step
        // before it succeeds, and endTransaction in finally then commits; otherwise it rolls back.
        db.beginTransaction();
        try {
            // Only SELECT rebuilds the installment: a new id or removal of the old row, the system
            // account, the repay account, reset progress, a default name and the creating
            // transaction. EDIT only stores the changed plan.
            if (mode == Mode.SELECT) {
                if (executeNew) {
                    plan.id = InstallmentDao.nextId(db);
                } else {
                    // An existing installment is deleted first, so the insert below stores it
                    // again under the same id.
                    InstallmentDao.delete(db, plan.id);
                }
                plan.accountId = AccountRepository.getSystemAccount(this, db, Account.Type.SYSTEM_INSTAL, getBookId()).id;

                // Repaying from the source account copies sourceAccountId into repayAccountId.
                if (plan.isRepayFromSource()) {
                    plan.repayAccountId = plan.sourceAccountId;
                }

                // A newly chosen schedule starts at period 1 and is not finished.
                plan.currentPeriod = 1;
                plan.finished = false;

                if (TextUtils.isEmpty(plan.name)) {
                    plan.name = plan.createDefaultName(this, db);
                }
                TransactionDao.insert(db, plan.createTransaction(this, db, getBaseCurrency()));
            }
            InstallmentDao.insert(db, plan);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        showToastRes(R.string.save_success);

        if (mode == Mode.SELECT) {
            // Only SELECT sends the instal.add.finish event.
            EventBus.getInstance().sendEvent("instal.add.finish");
        }

        refreshAll(true);
        finish();
    }

    // Accessors used by PeriodClickListener and PeriodEditListener
    public static List<Installment.RepayPlan> getPeriods(RepayPlanActivity activity) {
        return activity.periods;
    }

    public static Installment getPlan(RepayPlanActivity activity) {
        return activity.plan;
    }

    public static PeriodPagerAdapter getPagerAdapter(RepayPlanActivity activity) {
        return activity.pagerAdapter;
    }

    /**
     * Opens the amount dialog either for one period (isRange false, index being the row) or for
     * all periods from currentPeriod on (isRange true). Any open dialog is dismissed first, so
     * only one is kept in editDialog.
     */
    public final void showEditPeriodDialog(final Installment.RepayPlan period, final int offset, final int index, final boolean isRange) {
        if (editDialog != null) {
            editDialog.dismiss();
        }

        // Period numbers are 1-based plus the offset, so row 2 with offset 3 is period 6.
        final int periodNo = index + 1 + offset;
        editDialog = new EditPeriodDialog(this);
        if (isRange) {
            editDialog.setTitle(R.string.edit_all_periods);
            // Range mode starts from zero amounts; single mode starts from the period's current
            // principal, interest and total.
            editDialog.fillValues(plan.currencyCode, 0, 0, 0);
        } else {
            editDialog.setTitle(getString(R.string.period_number, periodNo));
            editDialog.fillValues(plan.currencyCode, period.getPrincipal(periodNo), period.getInterest(periodNo), period.getTotal(periodNo));
        }

        if (isRange) {
            editDialog.getConfirmView().setTextColor(getResources().getColor(R.color.highlight));
            editDialog.getConfirmView().setText(R.string.apply_to_all);
        }
        editDialog.setResultListener(new EditPeriodDialog.ResultListener() {
            @Override
            public void onTotalConfirmed(double total) {
                // Entering only a total clears principal and interest to 0.
                if (!isRange) {
                    period.setTotal(periodNo, total);
                    period.setPrincipal(periodNo, 0.0);
                    period.setInterest(periodNo, 0.0);
                } else {
                    // The bounds are 1-based and inclusive, so with currentPeriod 4 and 12
                    // periods, periods 4 to 12 change; only the candidate passed in is changed.
                    for (int i = plan.currentPeriod; i <= period.getPeriodCount(); i++) {
                        period.setTotal(i, total);
                        period.setPrincipal(i, 0.0);
                        period.setInterest(i, 0.0);
                    }
                }

                // Redraws all live pages, which read the same objects that periods holds.
                pagerAdapter.notifyViewsChanged();
            }

            @Override
            public void onRangeConfirmed(double principal, double cInterest) {
                if (!isRange) {
                    // The total is the sum, so principal 100 and interest 5 give 105.
                    period.setTotal(periodNo, principal + cInterest);
                    period.setPrincipal(periodNo, principal);
                    period.setInterest(periodNo, cInterest);
                } else {
                    for (int i = plan.currentPeriod; i <= period.getPeriodCount(); i++) {
                        period.setTotal(i, principal + cInterest);
                        period.setPrincipal(i, principal);
                        period.setInterest(i, cInterest);
                    }
                }

                pagerAdapter.notifyViewsChanged();
            }
        });
        editDialog.show();
    }

    public class PeriodPagerAdapter extends PagerAdapter {

        /**
         * ListViews currently attached to the pager; instantiateItem adds them and destroyItem
         * removes them, for refreshes and scroll syncing.
         */
        public final List<ListView> views = new ArrayList<>();

        @Override
        public int getCount() {
            return periods.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page object is its own ListView, so an identity check is enough.
            return view == o;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            ListView listView = new ListView(container.getContext());
            listView.setFooterDividersEnabled(false);
            listView.setVerticalScrollBarEnabled(false);
            listView.setDivider(new ColorDrawable(getResources().getColor(R.color.divider)));
            listView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.divider_height));

            // In EDIT every page starts at currentPeriod, which hides the earlier periods.
            int offset = (mode == Mode.EDIT) ? (plan.currentPeriod - 1) : 0;
            BaseAdapter adapter = new PeriodRowAdapter(periods.get(position), position, offset);
            listView.setAdapter(adapter);
            syncScroll(listView);

            container.addView(listView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            views.add(listView);
            return listView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object o) {
            container.removeView((View) o);
            views.remove((ListView) o);
        }

        /**
         * Asks each live list's adapter to rebind, so edits to periods show on every retained
         * page.
         */
        public void notifyViewsChanged() {
            for (View view : views) {
                ListView listView = (ListView) view;
                BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
                if (adapter == null) {
                    continue;
                }
                adapter.notifyDataSetChanged();
            }
        }

        public final void syncScroll(final ListView listView) {
            // With a single candidate there is no other list to align.
            int count = getCount();
            if (count <= 1) {
                return;
            }
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Aligns the lists only once scrolling has settled, not on every frame.
                    if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        return;
                    }
                    View firstView = view.getChildAt(0);
                    // An empty list has no first child to measure.
                    if (firstView == null) {
                        return;
                    }
                    int top = firstView.getTop();
                    int firstVisiblePosition = view.getFirstVisiblePosition();
                    // Every live list, this one included, is moved to the same first position and
                    // pixel offset; lists already there are left alone.
                    for (ListView other : PeriodPagerAdapter.this.views) {
                        View childView = other.getChildAt(0);
                        int otherTop = childView.getTop();
                        int otherFirstVisible = other.getFirstVisiblePosition();
                        if (otherTop != top || otherFirstVisible != firstVisiblePosition) {
                            other.setSelectionFromTop(firstVisiblePosition, top);
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
        }

    }

    /**
     * Rows of one candidate, where row r shows period r + offset + 1 of that candidate.
     */
    public class PeriodRowAdapter extends BaseAdapter {

        public final Installment.RepayPlan plan;
        public final int position;
        public final int offset;

        public PeriodRowAdapter(Installment.RepayPlan plan, int position, int offset) {
            this.plan = plan;
            this.position = position;
            this.offset = offset;
        }

        public static int getOffset(PeriodRowAdapter adapter) {
            return adapter.offset;
        }

        public static Installment.RepayPlan getPlan(PeriodRowAdapter adapter) {
            return adapter.plan;
        }

        @Override
        public int getCount() {
            // With 12 periods and offset 3 (currentPeriod 4 in EDIT) there are 9 rows, and row 0
            // is period 4.
            return plan.getPeriodCount() - this.offset;
        }

        @Override
        public Object getItem(int i) {
            // Items are only the row indexes; getView reads the schedule directly.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int row, View view, ViewGroup parent) {
            view = LayoutInflater.from(RepayPlanActivity.this).inflate(R.layout.repay_plan_item, null);

            TextView dateView = (TextView) view.findViewById(R.id.date);
            TextView pView = (TextView) view.findViewById(R.id.principal);
            TextView iView = (TextView) view.findViewById(R.id.interest);
            TextView tView = (TextView) view.findViewById(R.id.total);
            DateTime date = plan.getDate(row + offset + 1);

            // The label is the period number plus the installment's periodOffset, then month and
            // day padded to two digits: period 3, periodOffset 0, month field 4 and day 7 give 3 •
            // 05-07.
            dateView.setText((row + offset + 1) + RepayPlanActivity.this.plan.periodOffset + " • " + StringUtils.zeroPadInt(date.month + 1, 2) + "-"+ StringUtils.zeroPadInt(date.day, 2));
            boolean highPrecision = getPreferenceManager().isHighPrecision();
            pView.setText(MoneyFormatter.format(plan.getPrincipal(row + offset + 1), 2, highPrecision));
            iView.setText(MoneyFormatter.format(plan.getInterest(row + offset + 1), 2, highPrecision));
            tView.setText(MoneyFormatter.format(plan.getTotal(row + offset + 1), 2, highPrecision));
            // EDIT skips colouring against the neighbouring candidates.
            if (mode != Mode.EDIT) {
                colorize(pView, row, 1);
                colorize(iView, row, 2);
                colorize(tView, row, 3);
            }

            // The row's interest column takes the activity weight, so it lines up with the header.
            LinearLayout.LayoutParams cLp = (LinearLayout.LayoutParams) iView.getLayoutParams();
            if (cLp.weight != weight) {
                cLp.weight = weight;
                iView.setLayoutParams(cLp);
            }

            // The width left for the four texts is the screen width minus 84 dp of padding (four
            // 16s, two 8s and a 4).
            int usedWidth = getResources().getDisplayMetrics().widthPixels - DensityUtils.dpToPx(getApplicationContext(), 16 + 16 + 16 + 16 + 8 + 8 + 4);
            ViewUtils.fitTextSize(usedWidth, getResources().getDimension(R.dimen.amount_text_size_max), getResources().getDimension(R.dimen.amount_text_size_min), false, true, dateView, pView, iView, tView);
            view.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    // A row tap edits the amounts of this period only; the date cell has its own
                    // listener, which opens the date dialog.
                    showEditPeriodDialog(plan, offset, row, false);
                }
            });
            // Besides the date, the listener carries this adapter and row so the edit can find the
            // period number, its neighbours and the pager.
            dateView.setOnClickListener(new PeriodClickListener(this, row, date));

            return view;
        }

        /**
         * valueType 1 is principal, 2 is interest and anything else is total. The value keeps the
         * primary colour only if it equals the same row in each existing neighbour candidate. For
         * candidate 1 of 3, principal 100 against 100 in candidate 2 but 90 in candidate 0 is
         * highlighted.
         */
        public final void colorize(TextView textView, int row, int valueType) {
            double current = getAmount(position, row, valueType);

            boolean same = true;
            int count = periods.size();
            //判断与前一个以及后一个还款期的数量是否一致
            if (count > (position + 1)) {
                double next = getAmount(position + 1, row, valueType);
                same = DecimalUtils.isEqual(current, next);
            }

            // The previous candidate is compared only when the next one matched, so one difference
            // is enough to highlight.
            if (same && position > 0) {
                double pre = getAmount(position - 1, row, valueType);
                same = DecimalUtils.isEqual(current, pre);
            }
            if (same) {
                textView.setTextColor(getResources().getColor(R.color.text_primary));
            } else {
                textView.setTextColor(getResources().getColor(R.color.highlight));
            }
        }

        public final double getAmount(int period, int row, int valueType) {
            if (valueType == 1) {
                // Reads another candidate using this adapter's offset, so the same period number
                // is compared.
                return periods.get(period).getPrincipal(row + offset + 1);
            } else if (valueType == 2) {
                return periods.get(period).getInterest(row + offset + 1);
            }
            return periods.get(period).getTotal(row + offset + 1);
        }

        public RepayPlanActivity getOuter() {
            return RepayPlanActivity.this;
        }

    }

    /**
     * One tab per candidate, labelled with plan plus its 1-based number; the tab at selectedIndex
     * gets accent colours.
     */
    public class TabAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return periods.size();
        }

        @Override
        public Object getItem(int position) {
            return periods.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            TextView textView = (TextView) LayoutInflater.from(RepayPlanActivity.this).inflate(R.layout.repay_plan_tab, null);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tab_text_size));
            int padding = DensityUtils.dpToPx(RepayPlanActivity.this, 6);
            int paddingLR = DensityUtils.dpToPx(RepayPlanActivity.this, 16);
            textView.setPadding(paddingLR, padding, paddingLR, padding);
            if (selectedIndex == position) {
                int backgroundColor = getResources().getColor(R.color.accent);
                textView.setTextColor(getResources().getColor(R.color.on_accent));
                textView.setBackground(DrawableFactory.createRoundedDrawable(RepayPlanActivity.this, backgroundColor, 16));
            } else {
                textView.setTextColor(getResources().getColor(R.color.text_secondary));
                textView.setBackground(DrawableFactory.createRoundedDrawable(RepayPlanActivity.this, getResources().getColor(R.color.light_background), 16));
            }
            textView.setText(getResources().getString(R.string.plan) + " " + (position + 1));
            textView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    // Passes isScrollView false, so the pager also moves to this candidate.
                    selectPeriod(position, false);
                }
            });

            return textView;
        }
    }

}
