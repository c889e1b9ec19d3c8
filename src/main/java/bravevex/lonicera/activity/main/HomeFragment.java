/*
 * Builds the home screen as a stack of panel views inside a scroll view, one panel per
 * HomeFeature, each tagged with its feature so it can be found and reused later. The first open
 * feature goes into firstContainer and the rest into containerLayout. initListeners wires the
 * fixed views and adds the enabled panels once. loadData either shows the empty view or runs
 * refreshPanels, which hides panels no longer listed and then shows, creates, reorders and
 * refreshes the listed ones. The feature list comes from getPanelTypes. An event-bus listener
 * scrolls to a panel's top; it is registered in initListeners and removed in onDestroy.
 */
package bravevex.lonicera.activity.main;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.android.sdk.eventbus.Event;
import bravevex.android.sdk.eventbus.EventBus;
import bravevex.android.sdk.eventbus.EventListener;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.BaseFragment;
import bravevex.lonicera.activity.customstat.StatPanelView;
import bravevex.lonicera.activity.main.home.AccountPanelView;
import bravevex.lonicera.activity.main.home.BillPanelView;
import bravevex.lonicera.activity.main.home.BudgetPanel;
import bravevex.lonicera.activity.main.home.CalendarPanelView;
import bravevex.lonicera.activity.main.home.CategoryCompareView;
import bravevex.lonicera.activity.main.home.HomeStatPanelView;
import bravevex.lonicera.activity.main.home.TransactionPanel;
import bravevex.lonicera.activity.main.home.UnrecordedPanel;
import bravevex.lonicera.data.account.AccountInfo;
import bravevex.lonicera.data.account.AccountManager;
import bravevex.lonicera.config.AccountBookDao;
import bravevex.lonicera.data.dao.ConfigStore;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.datefilter.ReportConfig;
import bravevex.lonicera.f.stat.TransactionStat;
import bravevex.lonicera.model.HomeFeature;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.widget.AbstractPanelView;
import bravevex.lonicera.widget.AbstractStatDataView;
import bravevex.lonicera.widget.BezierImageView;
import bravevex.lonicera.widget.GestureLayout;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * Every view field is null until initListeners looks it up, so loadData and scrollToChildTop
 * depend on initListeners having run first.
 */
public class HomeFragment extends BaseFragment {
    private NestedScrollView scrollView;
    private LinearLayout containerLayout;
    private View emptyView;
    private TextView homeTitleView;
    private GestureLayout gestureLayout;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Holds the first open panel, laid out with side margins and no vertical margins, unlike the
     * panels in containerLayout.
     */
    private LinearLayout firstContainer;

    /**
     * Scans only direct children and compares tags with equals. It returns the first match or
     * null, which lets showPanel reuse an existing panel instead of building a second one.
     */
    private View findChildByTag(ViewGroup parent, HomeFeature type) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View childView = parent.getChildAt(i);
            if (type.equals(childView.getTag())) {
                return childView;
            }
        }

        return null;
    }

    /**
     * Maps a feature to a new panel view, going by the branches below rather than by the feature's
     * name. A feature with no branch yields null, and callers skip it. The casts need the host
     * activity to be a BaseActivity.
     */
    private View createPanelView(HomeFeature type) {
        View result = null;
        if (type.equals(HomeFeature.WEALTH)) {
            result = new CalendarPanelView((BaseActivity) getActivity());
        } else if (type.equals(HomeFeature.SETTINGS)) {
            // This panel does not update its own config (setNeedUpdateConfig(false)). Changes
            // reach storage only through the listener below, which saves the first config and
            // ignores the second.
            ReportConfig config = getRepository().getHomeStatConfig();
            StatPanelView panel = new StatPanelView((BaseActivity) getActivity(), config);
            panel.setNeedUpdateConfig(false);
            panel.hideHeader();
            panel.setChartHeightRatio(0.80f);
            panel.setContentPadding(0, 0, 0, 0);
            panel.setOnConfigChangedListener(new StatPanelView.OnConfigChangedListener() {
                @Override
                public void onConfigChanged(ReportConfig config, ReportConfig secondConfig) {
                    getRepository().saveHomeStatConfig(config);
                }
            });
            result = panel;
        } else if (type.equals(HomeFeature.CALENDAR)) {
            ReportConfig config = getRepository().getCategoryCompareConfig();
            // The stored config is cast to TransactionStat, so it must be of that type or
            // construction throws ClassCastException.
            CategoryCompareView panel = new CategoryCompareView((BaseActivity) getActivity(), (TransactionStat) config);
            panel.setNeedUpdateConfig(false);
            panel.setOnConfigChangedListener(new AbstractStatDataView.ConfigChangedListener() {
                @Override
                public void onConfigChanged(ReportConfig newConfig) {
                    getRepository().saveCategoryCompareConfig(newConfig);
                }
            });
            result = panel;
        } else if (type.equals(HomeFeature.STATISTICS)) {
            result = new HomeStatPanelView((BaseActivity) getActivity());
        } else if (type.equals(HomeFeature.BUDGET)) {
            result = new UnrecordedPanel((BaseActivity) getActivity());
        } else if (type.equals(HomeFeature.TRANSACTIONS)) {
            result = new TransactionPanel((BaseActivity) getActivity());
        } else if (type.equals(HomeFeature.REPORT)) {
            result = new BudgetPanel((BaseActivity) getActivity());
        } else if (type.equals(HomeFeature.ACCOUNTS)) {
            result = new AccountPanelView((BaseActivity) getActivity());
        } else if (type.equals(HomeFeature.REMINDERS)) {
            result = new BillPanelView((BaseActivity) getActivity());
        } else if (type.equals(HomeFeature.LOANS)) {
            String title = getString(R.string.home_cashflow_comparison);
            // At least two configs are needed: index 0 is the primary config and index 1 is set as
            // the second config. With fewer, get(1) throws IndexOutOfBoundsException.
            List<ReportConfig> configs = getRepository().getCashFlowCompareConfigs();
            final StatPanelView panel = new StatPanelView((BaseActivity) getActivity(), configs.get(0));
            configs.get(0).setFillFromPreData(true);
            configs.get(1).setFillFromPreData(true);
            panel.setFixedTitle(title);
            panel.setFixedFilterCount(1);
            panel.setSecondConfig(configs.get(1));
            panel.setNeedUpdateConfig(false);
            panel.hideSettingButton();
            panel.addExcludedFilter(TransactionStat.TYPE);
            panel.setOnConfigChangedListener(new StatPanelView.OnConfigChangedListener() {
                @Override
                public void onConfigChanged(ReportConfig config, ReportConfig secondConfig) {
                    // Both configs are saved together, so the stored pair stays matched.
                    getRepository().saveCashFlowCompareConfigs(config, secondConfig);
                }
            });

            panel.setDetailOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    // The lambda captures the list read when the panel was created, so the detail
                    // screen opens with those config objects rather than a fresh read from the
                    // repository.
                    ActivityNavigator.openCashFlowCompDetail(getActivity(), configs.get(0), configs.get(1), true);
                }
            });
            result = panel;
        }

        // findChildByTag, isPanelInList and hidePanelsNotIn all depend on this tag.
        if (result != null) {
            result.setTag(type);
        }
        return result;
    }

    /**
     * Only views of the three panel classes are hidden; other children stay as they are. A null or
     * empty list hides every panel. Panels are set GONE, not removed, so showPanel can show them
     * again without rebuilding them.
     */
    private void hidePanelsNotIn(ViewGroup vCcontainer, List<HomeFeature> types) {
        for (int i = 0; i < vCcontainer.getChildCount(); i++) {
            View v = vCcontainer.getChildAt(i);
            if (!isPanelInList(types, vCcontainer, v)
                    && (v instanceof AbstractPanelView
                    || v instanceof StatPanelView
                    || v instanceof AbstractStatDataView)) {
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A closed feature with no existing view does nothing, and a closed feature with a view is
     * hidden. An open feature is created if needed, made visible, moved to the end and refreshed.
     */
    private void showPanel(ViewGroup parent, HomeFeature type, boolean isFirst) {
        View childView = findChildByTag(parent, type);
        if (childView == null) {
            if (!type.isOpen()) {
                return;
            }

            childView = createPanelView(type);
            if (childView == null) {
                return;
            }

            // The target layout is chosen by isFirst, not by parent, so callers must pass
            // firstContainer with true and containerLayout with false.
            addPanelView(isFirst, childView);
        }

        if (!type.isOpen()) {
            childView.setVisibility(View.GONE);
            return;
        }

        childView.setTag(type);
        childView.setVisibility(View.VISIBLE);
        // bringToFront moves the child to the end of its parent's child list. Because
        // refreshPanels calls this in list order, visible panels end up stacked in that order from
        // top to bottom.
        childView.bringToFront();
        // Only the three panel classes are refreshed; any other view is just shown.
        if (childView instanceof AbstractPanelView) {
            ((AbstractPanelView) childView).refresh();
        } else if (childView instanceof StatPanelView) {
            ((StatPanelView) childView).refresh();
        } else if (childView instanceof AbstractStatDataView) {
            ((AbstractStatDataView) childView).refresh();
        }
    }

    /**
     * Margins use 16dp. At density 2.0 that is 32px: the first panel gets 32px left and right and
     * 0 top and bottom, and every other panel gets only a 32px top margin.
     */
    private void addPanelView(boolean isFirst, View view) {
        int margin = DensityUtils.dpToPx(getContext(), 16.0f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout layout = null;
        if (isFirst) {
            params.topMargin = 0;
            params.bottomMargin = 0;
            params.leftMargin = margin;
            params.rightMargin = margin;
            layout = firstContainer;
        } else {
            params.topMargin = margin;
            params.bottomMargin = 0;
            params.leftMargin = 0;
            params.rightMargin = 0;
            layout = containerLayout;
        }
        layout.addView(view, params);
    }

    /**
     * Finds target among parent's children and checks whether its tag is in types. hidePanelsNotIn
     * calls this for every child before its class check, so each child's tag must be null or a
     * HomeFeature, or the cast throws. A null or empty list returns false.
     */
    private boolean isPanelInList(List<HomeFeature> types, ViewGroup parent, View target) {
        if (types == null || types.isEmpty()) {
            return false;
        }

        for (int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);
            if (target.equals(v)) {
                HomeFeature type = (HomeFeature) v.getTag();
                if (type == null) {
                    return false;
                }
                return types.contains(type);
            }
        }

        return false;
    }

    /**
     * Non-null means the listener is registered; registerListener uses it to avoid registering
     * twice.
     */
    private EventListener childTopListener;

    private void registerListener() {
        if (childTopListener != null) {
            return;
        }
        childTopListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                // The event must carry an Integer under childTop; unboxing a missing value throws
                // NullPointerException.
                int childTop = (int) event.get("childTop");
                scrollToChildTop(childTop);
            }
        };
        EventBus.getInstance().register("event_scroll_to_child_top", childTopListener);
    }

    private void unregisterListener() {
        if (childTopListener == null) {
            return;
        }

        EventBus.getInstance().unregister("event_scroll_to_child_top", childTopListener);
        childTopListener = null;
    }

    /**
     * Only panels actually created move the index on, so a feature whose view comes back null does
     * not take the first slot. For example, with [A closed, B open, C open], B goes into
     * firstContainer and C into containerLayout.
     */
    private void addEnabledPanels() {
        List<HomeFeature> types = getPanelTypes();
        if (types.isEmpty()) {
            return;
        }
        int i = 0;
        for (HomeFeature type : types) {
            if (type.isOpen()) {
                View childView = createPanelView(type);
                if (childView == null) {
                    continue;
                }
                addPanelView(i == 0, childView);
                i += 1;
            }
        }
    }

    /**
     * The containers are hidden before anything is shown, so a panel that moves between lists
     * disappears from its old place. Each getter rebuilds the list from storage.
     */
    private void refreshPanels() {
        List<HomeFeature> firstPanelTypes = getFirstPanelTypes();
        List<HomeFeature> remainingPanelTypes = getRemainingPanelTypes();

        hidePanelsNotIn(firstContainer, firstPanelTypes);
        hidePanelsNotIn(containerLayout, remainingPanelTypes);

        if (firstPanelTypes != null && !firstPanelTypes.isEmpty()) {
            for (HomeFeature type : firstPanelTypes) {
                showPanel(firstContainer, type, true);
            }
        }

        if (remainingPanelTypes != null && !remainingPanelTypes.isEmpty()) {
            for (HomeFeature type : remainingPanelTypes) {
                showPanel(containerLayout, type, false);
            }
        }


    }

    /**
     * VIP accounts read their feature list from the config store; all others use
     * HomeFeature.getSortedFeatures. A null result becomes an empty list.
     */
    private List<HomeFeature> getPanelTypes() {
        List<HomeFeature> panelTypes = null;
        AccountInfo account = AccountManager.getAccountInfo(((BaseActivity) getActivity()).getSettingsDatabase());
        if (account != null && account.vip) {
            panelTypes = ConfigStore.getMainFeatures(getWritableDatabase());
        } else {
            panelTypes = HomeFeature.getSortedFeatures();
        }
        if (panelTypes == null) {
            panelTypes = new ArrayList<>();
        }
        // STATISTICS is appended if absent, so the list is never empty after this step.
        if (!panelTypes.contains(HomeFeature.STATISTICS)) {
            panelTypes.add(HomeFeature.STATISTICS);
        }

        // Sorts by getOrder ascending. Collections.sort is stable, so features with equal order
        // keep their relative positions.
        Collections.sort(panelTypes, new Comparator<HomeFeature>() {
            @Override
            public int compare(HomeFeature f1, HomeFeature f2) {
                return compareByOrder(f1, f2);
            }

            private int compareByOrder(HomeFeature f1, HomeFeature f2) {
                return Integer.compare(f1.getOrder(), f2.getOrder());
            }
        });

        // BUDGET is inserted after sorting, so it sits second whatever its own order is. For
        // example, [STATISTICS, ACCOUNTS] becomes [STATISTICS, BUDGET, ACCOUNTS].
        boolean hasUnrecorded = TransactionDao.hasUnrecorded(getWritableDatabase());
        if (hasUnrecorded) {
            if (panelTypes.isEmpty()) {
                panelTypes.add(HomeFeature.BUDGET);
            } else {
                panelTypes.add(1, HomeFeature.BUDGET);
            }
        }

        return panelTypes;
    }

    /**
     * Returns a one-element list holding the first open feature, or null when no feature is open.
     */
    private List<HomeFeature> getFirstPanelTypes() {
        List<HomeFeature> panelTypes = getPanelTypes();
        if (panelTypes == null || panelTypes.isEmpty()) {
            return null;
        }

        List<HomeFeature> result = new ArrayList<>();
        for (HomeFeature type : panelTypes) {
            if (type.isOpen()) {
                result.add(type);
                return result;
            }
        }

        return null;
    }

    /**
     * The rest of the list, closed features included; showPanel skips or hides those. removeAll
     * drops every occurrence of the first feature.
     */
    private List<HomeFeature> getRemainingPanelTypes() {
        List<HomeFeature> panelTypes = getPanelTypes();
        if (panelTypes == null || panelTypes.isEmpty()) {
            return null;
        }

        List<HomeFeature> firstPanelTypes = getFirstPanelTypes();
        if (firstPanelTypes != null && !firstPanelTypes.isEmpty()) {
            panelTypes.removeAll(firstPanelTypes);
        }

        return panelTypes;
    }

    /**
     * Called from onDestroy: AbstractPanelView children get onResume and StatPanelView children
     * have their dialogs dismissed. firstContainer is assigned before containerLayout in
     * initListeners, so the null check on containerLayout also covers firstContainer.
     */
    private void refreshPanelData() {
        if (containerLayout == null) {
            return;
        }

        for (int i = 0; i < containerLayout.getChildCount(); i++) {
            View v = containerLayout.getChildAt(i);
            if (v instanceof AbstractPanelView) {
                ((AbstractPanelView) v).onResume();
            } else if (v instanceof StatPanelView) {
                ((StatPanelView) v).dismissDialogs();
            }
        }

        for (int i = 0; i < firstContainer.getChildCount(); i++) {
            View v = firstContainer.getChildAt(i);
            if (v instanceof AbstractPanelView) {
                ((AbstractPanelView) v).onResume();
            } else if (v instanceof StatPanelView) {
                ((StatPanelView) v).dismissDialogs();
            }
        }
    }

    /**
     * Left empty; all view setup happens in initListeners.
     */
    @Override
    public void initViews() {

    }

    @Override
    public void initListeners() {
        BezierImageView bezierImageView = (BezierImageView) findView(R.id.image_iv);
        bezierImageView.setFitImageSize(false);

        firstContainer = (LinearLayout) findView(R.id.first_ll);

        // Paired with unregisterListener in onDestroy.
        registerListener();
        findView(R.id.search_iv).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                ActivityNavigator.openBoHeSearch((Activity) getActivity(), (TransactionFilter) null);
            }
        });
        emptyView = findView(R.id.empty_ll);
        findView(R.id.more_tv).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                ActivityNavigator.openHomeConfig(getActivity());
            }
        });
        findView(R.id.home_title_tv).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                ActivityNavigator.openAccountBookList(getActivity());
            }
        });

        homeTitleView = (TextView) findView(R.id.home_title_tv);


        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The top margin clears the status bar plus 8dp. For example, with a 48px status bar at
        // density 2.0 it is 48 + 16 = 64px.
        params.topMargin = KeyboardUtils.getStatusBarHeight(getContext()) + DensityUtils.dpToPx(getContext(), 8.0f);
        params.bottomMargin = DensityUtils.dpToPx(getContext(), 10.0f);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.page_padding);
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.page_padding);
        findView(R.id.title_ll).setLayoutParams(params);

        scrollView = (NestedScrollView) findView(R.id.sv);
        containerLayout = (LinearLayout) findView(R.id.container);

        gestureLayout = (GestureLayout) findView(R.id.gesture_ll);
        gestureLayout.setGestureListener(new GestureDetector.SimpleOnGestureListener() {
            // Set on each touch-down and cleared after the first toggle, so one gesture shows or
            // hides the FAB at most once.
            private boolean downTouched;

            @Override
            public boolean onDown(MotionEvent e) {
                downTouched = true;
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                    float distanceY) {
                if (!downTouched) {
                    return false;
                }
                // GestureDetector reports distanceY as the previous Y minus the current Y, so a
                // drag of the finger upward by 10px or more hides the FAB and a downward drag
                // shows it. Smaller moves return false and keep waiting.
                if (distanceY >= 10) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        ((MainActivity) getActivity()).hideFab();
                    }
                    downTouched = false;
                    return true;
                } else if (distanceY <= -10) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        ((MainActivity) getActivity()).showFab();
                    }
                    downTouched = false;
                    return true;
                }
                return false;
            }
        });
        refreshLayout = (SwipeRefreshLayout) findView(R.id.content_refresh_ll);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stops at once instead of tracking startSync.
                refreshLayout.setRefreshing(false);
                if (getActivity() != null && !getActivity().isFinishing()) {
                    ((BaseActivity) getActivity()).startSync();
                }
            }
        });
        // Panels are built once here; later loadData calls only hide, show, reorder and fill in
        // missing panels.
        addEnabledPanels();
    }

    @Override
    protected void loadData() {
        int countAll = TransactionDao.countAll(getWritableDatabase());
        int countBook = AccountBookDao.count(getAppDatabase());
        // The empty view shows only when there are no transactions, at most one account book and
        // the guide has not been skipped. For example, 0 transactions and 1 book shows it, while
        // any transaction or a second book shows the panels.
        if (countAll <= 0 && countBook <= 1 && !getSettings().isGuideSkipped()) {
            emptyView.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
            return;
        }

        emptyView.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        homeTitleView.setText(getCurrentAccountBook().name);
        refreshPanels();
    }

    @Override
    public int getLayoutId() {
        return R.layout.home_fragment_new;
    }

    /**
     * @param childTop child相对containerLayout的top位置
     */
    public void scrollToChildTop(int childTop) {
        // childTop is relative to containerLayout, and adding the container's top converts it into
        // the scroll view's coordinates. For example, childTop 300 with a container top of 120
        // scrolls to 420.
        scrollView.scrollTo(0, childTop + containerLayout.getTop());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is removed here, so an event arriving after destruction cannot scroll a
        // dead view.
        unregisterListener();
        refreshPanelData();
    }

}
