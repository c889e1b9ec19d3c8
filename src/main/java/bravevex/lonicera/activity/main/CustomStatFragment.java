/*
 * Shows a vertical stack of report panels, one for each chosen report config that is open, and
 * shows empty-state text when none are shown. initListeners caches the container and the empty
 * text and wires the add, more and empty-state taps. loadData then chooses the configs, rebuilds
 * every panel and toggles which of the two views is visible. On destroy, each panel still in the
 * container has onResume called.
 */
package bravevex.lonicera.activity.main;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.BaseFragment;
import bravevex.lonicera.activity.main.stat.SimpleStatView;
import bravevex.lonicera.data.account.AccountInfo;
import bravevex.lonicera.data.account.AccountManager;
import bravevex.lonicera.data.dao.ConfigStore;
import bravevex.lonicera.datefilter.ReportConfig;
import bravevex.lonicera.datefilter.StatAttribute;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 自定义报表的Fragment
 */
public class CustomStatFragment extends BaseFragment {
    /**
     * Holds only SimpleStatView children, one per open config. It is set in initListeners and
     * emptied at the start of each loadData.
     */
    private LinearLayout container;
    private TextView emptyView;


    @Override
    public void initViews() {
    }

    @Override
    public void initListeners() {
        // Top padding is the status bar height plus 10 dp converted to pixels, so the content
        // starts below the bar.
        findView(R.id.content_ll).setPadding(0, KeyboardUtils.getStatusBarHeight(getContext()) + DensityUtils.dpToPx(getContext(), 10.0F), 0, 0);
        findView(R.id.add_iv).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Opens the editor with no config. The empty-state text opens it the same way, so
                // both entry points behave alike.
                ActivityNavigator.openEditStat((Activity) getActivity(), null);
            }
        });
        findView(R.id.more_tv).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openStatConfig(getActivity());
            }
        });
        container = (LinearLayout) findView(R.id.container);
        emptyView = (TextView) findView(R.id.empty_tv);
        emptyView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openEditStat((Activity) getActivity(), null);
            }
        });
    }

    @Override
    protected void loadData() {
        List<ReportConfig> reportConfigs = loadStatConfigs();
        // Clearing before adding makes each load rebuild from scratch, so repeated loads never
        // stack duplicate panels.
        container.removeAllViews();
        // The null check in the loop condition treats a null list as empty, which leads to the
        // empty state.
        for (int i = 0; reportConfigs != null && i < reportConfigs.size(); i++) {
            ReportConfig reportConfig = reportConfigs.get(i);
            // Closed configs get no panel, so a list holding only closed configs also shows the
            // empty state.
            if (!reportConfig.isOpen()) {
                continue;
            }

            SimpleStatView statView = createStatView(reportConfig);
            // The panel is added before refresh, so it is already in the container when it loads
            // its data.
            addStatView(statView);
            statView.bringToFront();
            statView.refresh();
        }

        // Visibility follows the panels actually added, not the number of configs. For example,
        // three configs with one open give one panel and hide the empty text.
        if (container.getChildCount() <= 0) {
            container.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            container.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.main_customstat_fragment;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        resumeStatViews();
    }

    private SimpleStatView createStatView(ReportConfig reportConfig) {
        SimpleStatView statView = new SimpleStatView((BaseActivity) getActivity(), reportConfig);
        statView.setTag(reportConfig);
        return statView;
    }

    private void addStatView(SimpleStatView statView) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only panels after the first get a gap. The first panel sees zero children and gets 0 dp
        // of margin; the second and later ones see at least one child and get card_padding.
        params.topMargin = container.getChildCount() > 0 ? getResources().getDimensionPixelSize(R.dimen.card_padding) : DensityUtils.dpToPx(getContext(), 0.0F);
        container.addView(statView, params);
    }

    /**
     * A member gets the stored configs unchanged, with the reports added and ordered. A null
     * account takes the other path: all default configs are returned, with filters overlaid from
     * the stored copy. For example, all=[A,B] and applied=[A'] with A'.equals(A) copies A' filters
     * onto A's matching attributes and leaves B as stored.
     */
    private List<ReportConfig> loadStatConfigs() {
        AccountInfo account = AccountManager.getAccountInfo(((BaseActivity) getActivity()).getApplicationContext());
        // Needs both a non-null account and a true vip flag. A signed-in account with vip false
        // also falls through to the defaults path.
        if (account != null && account.vip) {
            return ConfigStore.getStatConfigs(getWritableDatabase());
        }

        // The defaults list is what gets returned, so the order and every field except the copied
        // filters come from it.
        List<ReportConfig> allReportConfigs = ConfigStore.getDefaultStatConfigs(getWritableDatabase());
        List<ReportConfig> appliedReportConfigs = ConfigStore.getStatConfigs(getWritableDatabase());
        for (int i = 0; i < allReportConfigs.size(); i++) {
            ReportConfig reportConfig = allReportConfigs.get(i);
            // Matching relies on ReportConfig.equals. A default with no equal stored config keeps
            // its own filters.
            int index = appliedReportConfigs.indexOf(reportConfig);
            if (index < 0) {
                continue;
            }

            ReportConfig appliedReportConfig = appliedReportConfigs.get(index);
            List<StatAttribute> stateAttributes = appliedReportConfig.getFilterAttrs();
            // A matched stored config with no filters leaves the default's filters as they are
            // rather than clearing them.
            if (stateAttributes == null || stateAttributes.isEmpty()) {
                continue;
            }

            for (int j = 0; j < stateAttributes.size(); j++) {
                StatAttribute stateAttribute = stateAttributes.get(j);
                // A stored filter whose attribute is not found on the default is dropped.
                StatAttribute attribute = reportConfig.findFilterAttr(stateAttribute);
                if (attribute == null) {
                    continue;
                }

                // Only the filter value is copied. The rest of each attribute and of its config
                // stays as in the defaults.
                attribute.filter = stateAttribute.filter;
            }
        }

        return allReportConfigs;
    }

    /**
     * Called at destroy: a panel's onResume dismisses the dialogs it has open, as HomeFragment's
     * onDestroy does for its panels. Returns early while container is still null, before
     * initListeners has run. The cast assumes every child was added by addStatView.
     */
    private void resumeStatViews() {
        if (container == null) {
            return;
        }

        for (int i = 0; i < container.getChildCount(); i++) {
            SimpleStatView statView = (SimpleStatView) container.getChildAt(i);
            statView.onResume();
        }
    }

}
