/*
 * Base activity that gives title-bar screens a side navigation drawer, with the title's back
 * button repurposed to open and close it. initTitleView looks up the drawer views, fills the
 * drawer with page entries and dividers, and hooks up a slide listener. Each entry's click is
 * wrapped so that the drawer closes first; the real action is parked in the shared closeCall field
 * and only runs from onDrawerClosed. While the drawer moves, the title view is shifted left by up
 * to a third of its width.
 */
package bravevex.lonicera.activity;

import android.content.Intent;
import android.os.Bundle;
import androidx.drawerlayout.widget.DrawerLayout;
import android.view.View;
import android.widget.LinearLayout;

import bravevex.lonicera.PageRouter;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.account.AccountActivity;
import bravevex.lonicera.activity.budget.BudgetActivity;
import bravevex.lonicera.activity.cashflow.CashFlowActivity;
import bravevex.lonicera.activity.home.HomeActivity;
import bravevex.lonicera.activity.setting.LogoutDialogFragment;
import bravevex.lonicera.activity.summary.SummaryActivity;
import bravevex.lonicera.activity.trends.TrendsActivity;
import bravevex.lonicera.utils.Callable;
import bravevex.lonicera.widget.NavigationDrawer;

/**
 * 需要导航功能的Activity
 */
public class NavigationActivity extends TitleActivity {
    /**
     * Assigned in initTitleView, so setNavSelection and the click handlers depend on that having
     * run with needInitView true.
     */
    private NavigationDrawer navigation;
    private DrawerLayout drawerLL;

    /**
     * One dialog instance is reused for every logout click, so isAdded can tell whether it is
     * already showing.
     */
    private LogoutDialogFragment logoutDialogFragment = new LogoutDialogFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Swipe-back is turned off for every screen built on this class.
        setSwipeBackEnabled(false);
    }

    public void setNavSelection(int position) {
        navigation.setSelection(position);
    }

    /**
     * Subclasses can return false to skip the whole drawer setup in initTitleView.
     */
    protected boolean needInitView() {
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The allowing-state-loss dismiss avoids an exception if the activity's state has already
        // been saved, and the isAdded check skips dismissing a dialog that was never shown.
        if (logoutDialogFragment != null && logoutDialogFragment.isAdded()) {
            logoutDialogFragment.dismissAllowingStateLoss();
        }
    }

    @Override
    protected void initTitleView() {
        super.initTitleView();
        if (needInitView()) {
            getTitleView().setBackEnabled(true);
            // The listener reads drawerLL and navigation at click time, so it may be registered
            // before those fields are looked up below.
            setBackClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (drawerLL.isDrawerOpen(navigation)) {
                        drawerLL.closeDrawers();
                    } else {
                        drawerLL.openDrawer(navigation);
                    }
                }
            });

            drawerLL = (DrawerLayout) findViewById(R.id.drawer_layout);
            navigation = (NavigationDrawer) findViewById(R.id.navigation);
            navigation.setHeaderBackgroundResource(R.drawable.navtop_17);
            navigation.setPhotoImageResource(R.drawable.ic_logo);
            navigation.setEmail(getPrefs().getUserEmail());


            navigation.setSelectedColor(getResources().getColor(R.color.sky_blue));

            // Only the overview entry passes true here; the rest pass false. Entries are added in
            // display order, with dividers between groups.
            navigation.addNavigation(NavigationDrawer.NavigationItem.createItem(R.drawable.ic_nav_overview_black, getString(R.string.app_overview),

                    true, new OnClickWarper(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skips navigation when already on the home screen, so reopening the current
                    // page does nothing.
                    if (!(NavigationActivity.this instanceof HomeActivity)) {
                        PageRouter.jumpToHome(NavigationActivity.this, false, false);
                    }
                }
            })));
            navigation.addNavigation(NavigationDrawer.NavigationItem.createDivider());
            navigation.addNavigation(NavigationDrawer.NavigationItem.createItem(R.drawable.ic_nav_accounts_black, getString(R.string.app_account),

                    false, new OnClickWarper(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!(NavigationActivity.this instanceof AccountActivity)) {
                        Intent i = new Intent(NavigationActivity.this, AccountActivity.class);
                        // With CLEAR_TOP, an AccountActivity already in the task is brought
                        // forward and the activities above it are finished, instead of stacking
                        // another copy.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                }
            })));
            navigation.addNavigation(NavigationDrawer.NavigationItem.createItem(R.drawable.ic_nav_investments_black, getString(R.string.app_cash_flow),

                    false, new OnClickWarper(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!(NavigationActivity.this instanceof CashFlowActivity)) {
                        Intent i = new Intent(NavigationActivity.this, CashFlowActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                }
            })));
            navigation.addNavigation(NavigationDrawer.NavigationItem.createItem(R.drawable.ic_nav_budgets_black, getString(R.string.app_budgets),

                    false, new OnClickWarper(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same check as the instanceof tests in the other entries, written with
                    // Class.isInstance.
                    if (!BudgetActivity.class.isInstance(NavigationActivity.this)) {
                        Intent i = new Intent(NavigationActivity.this, BudgetActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                }
            })));
            navigation.addNavigation(NavigationDrawer.NavigationItem.createItem(R.drawable.ic_nav_trends_black, getString(R.string.app_trend),

                    false, new OnClickWarper(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!(NavigationActivity.this instanceof TrendsActivity)) {
                        Intent i = new Intent(NavigationActivity.this, TrendsActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                }
            })));
            navigation.addNavigation(NavigationDrawer.NavigationItem.createItem(R.drawable.ic_nav_weeklysummary_black, getString(R.string.app_weekly_summary),

                    false, new OnClickWarper(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!(NavigationActivity.this instanceof SummaryActivity)) {
                        Intent i = new Intent(NavigationActivity.this, SummaryActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                }
            })));
            navigation.addNavigation(NavigationDrawer.NavigationItem.createDivider());
            navigation.addNavigation(NavigationDrawer.NavigationItem.createItem(R.drawable.ic_nav_settings_black, getString(R.string.app_setting),

                    false, new OnClickWarper(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PageRouter.jumpToSetting(NavigationActivity.this);
                }
            })));
            navigation.addNavigation(NavigationDrawer.NavigationItem.createItem(R.drawable.ic_nav_logout_black, getString(R.string.app_logout),

                    false, new OnClickWarper(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Guards against a second show call while the dialog is still attached, which
                    // would fail because the fragment is already added.
                    if (!logoutDialogFragment.isAdded()) {
                        logoutDialogFragment.show(getSupportFragmentManager(), LogoutDialogFragment.class.getName());
                    }
                }
            })));

            // Without this listener the title would not slide and closeCall would never run, so
            // wrapped entry clicks would have no effect.
            drawerLL.setDrawerListener(slideListener);
        }
    }

    /**
     * Defers a menu click until the drawer has fully closed: onClick only records the action in
     * closeCall and starts closing the drawer.
     */
    private class OnClickWarper implements View.OnClickListener {
        public final View.OnClickListener listener;

        public OnClickWarper(View.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            // A later click before the drawer finishes closing replaces the pending action, so
            // only the last click runs.
            closeCall = new Callable<Void>() {
                @Override
                public void call(Void param) {
                    if (listener != null) {
                        listener.onClick(v);
                    }
                }
            };
            drawerLL.closeDrawers();
        }
    }

    /**
     * Pending action set by OnClickWarper and consumed once in onDrawerClosed.
     */
    private Callable<Void> closeCall = null;
    private DrawerLayout.DrawerListener slideListener = new DrawerLayout.DrawerListener() {

        // range runs from 0 (closed) to 1 (open). Example: width 900 gives 900 / 3 = 300, and
        // range 0.5 gives a left margin of -150. Integer division drops the remainder first, so
        // width 1000 uses 333.
        private void setSlideMarginLeft(float range) {
            int width = getTitleView().getWidth();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getTitleView().getLayoutParams();
            params.leftMargin = -(int) ((width / 3) * range);
            getTitleView().setLayoutParams(params);
        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            setSlideMarginLeft(slideOffset);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            // Pins the final offsets, since the last slide callback may not land exactly on 0 or
            // 1.
            setSlideMarginLeft(1);
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            setSlideMarginLeft(0);
            // Runs the pending action once and clears it, so a later close that was not started by
            // a menu click does not repeat it.
            if (closeCall != null) {
                closeCall.call(null);
                closeCall = null;
            }
        }
    };
}
