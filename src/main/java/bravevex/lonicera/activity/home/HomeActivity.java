/*
 * Hosts the home screen: a two-page ViewPager of an updates fragment and an overview fragment,
 * with a text tab strip kept in step with the pager and a floating button that opens the
 * calculator. onCreate picks one of two paths. When the enter-record preference is on and the
 * calculator has not yet been opened, it shows a stub layout and launches the calculator.
 * Otherwise it builds the full UI and schedules startSync, the version check and the rate refresh.
 * In the stub path the full UI is built on a later onResume, once the user comes back, and
 * hasInitCreate tells onPageRefresh whether the views exist yet.
 */
package bravevex.lonicera.activity.home;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.widget.TextView;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.PageRouter;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.NavigationActivity;
import bravevex.lonicera.data.bean.ExchangeRate;
import bravevex.lonicera.data.bean.MainDefaultShowType;
import bravevex.lonicera.receiver.UserPresentReceiver;
import bravevex.lonicera.stat.StatManager;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.versionupdate.VersionUpdate;
import bravevex.lonicera.widget.OverlayScrollView;

/**
 * 首页
 *
 */
public class HomeActivity extends NavigationActivity implements OverlayScrollView.OnOverlayScrollListener {
    /**
     * Delays in milliseconds for Handler.postDelayed: the version check runs 6 s and the rate
     * refresh 3 s after a full onCreate.
     */
    private static final int VERSION_CHECK_DELAY = 6000;
    private static final int UPDATE_RATE_DELAY = 3000;
    /**
     * These constants are also the ViewPager page indexes and the HomePagerAdapter positions, so
     * page 0 is updates and page 1 is overview.
     */
    public static final int FRAGMENT_UPDATES = 0;//更新对话
    public static final int FRAGMENT_OVERVIEW = 1;//首页
    /**
     * Index of the visible page. It is first set from the default-show preference, then changed by
     * tab clicks and page swipes, and read by onOverlayReached.
     */
    private int currentFragment = FRAGMENT_OVERVIEW;
    private ViewPager pager;
    private TextView welcomeTV;
    private FloatingActionButton fab;
    private View empty;
    private View tab;
    private TextView updatesTV;
    private View updatesMarker;
    private TextView overviewTV;
    private View overviewMarker;
    private HomePagerAdapter adapter;
    private UpdatesFragment updatesFragment;
    private OverviewFragment overviewFragment;
    /**
     * False only between a stub onCreate and the first onResume after it; needInitView returns
     * this value.
     */
    private boolean isHomeLoad = true;
    private UserPresentReceiver presentReceiver;
    private long instanceId;//实例化的ID
    /**
     * True once onCreateReal has inflated the home layout and found its views. Until then pager,
     * tab, empty and the tab text views are null.
     */
    private boolean hasInitCreate = false;//是否完成首页的初始化
    /**
     * Created while the activity is built on the UI thread, so every runnable posted here runs on
     * the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Saved in onSaveInstanceState and restored in onCreate, so a recreated activity does not
     * launch the calculator a second time.
     */
    private boolean hasOpendCalculator = false;
    private VersionUpdate versionUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        versionUpdate = new VersionUpdate(this, true);
        registerUserPresentReceiver();
        if (savedInstanceState != null) {//自定义被系统回收处理
            hasOpendCalculator = savedInstanceState.getBoolean("hasOpendCalculator");
        }
        // Stub path: only the light home_stub layout is set, and the calculator opens after a 30
        // ms post so onCreate can return first. The real layout waits for onResume.
        if (!hasOpendCalculator && getPersonalizedPrefs().isEnterRecord()) {//在允许一启动便进入记账
            isHomeLoad = false;
            onCreateStub();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Set before the jump, so any state save taken while the calculator is in
                    // front records that it was opened.
                    hasOpendCalculator = true;
                    PageRouter.jumpToCalculator(HomeActivity.this, null, 0, true);
                }
            }, 30);
        } else {
            isHomeLoad = true;
            onCreateReal();
            // The sync starts only when auto-refresh is on, a network is available and the
            // launching intent carries refresh=true. A missing extra counts as false.
            if (getPersonalizedPrefs().isAutoRefresh() && KeyboardUtils.isNetworkAvailable(getApplicationContext()) && getIntent().getBooleanExtra("refresh", false)) {
                startSync();
            }
            // Only the full path schedules these two; a stub launch posts neither.
            checkUpdate();
            updateRate();
        }
    }


    private void checkUpdate() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                versionUpdate.checkUpdate();
            }
        }, VERSION_CHECK_DELAY);
    }


    private void updateRate() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // getCurrentCurrencyCode is read when the runnable fires, 3 s later, not when it
                // is posted.
                ExchangeRate.updateRate(getApplicationContext(), getCurrentCurrencyCode());
            }
        }, UPDATE_RATE_DELAY);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {//自定义被系统回收处理
            outState.putBoolean("hasOpendCalculator", hasOpendCalculator);
            outState.putLong("instanceId", instanceId);
        }
    }


    /**
     * initData must run before initView, because initView shows the tab and page chosen by
     * currentFragment. hasInitCreate is set last, so an exception in either call leaves it false.
     */
    private void onCreateReal() {
        setContentView(R.layout.home);
        initData();
        initView();
        hasInitCreate = true;
    }


    private void onCreateStub() {
        setContentView(R.layout.home_stub);
    }


    @Override
    protected boolean needInitView() {
        return isHomeLoad;
    }

    private void initData() {
        MainDefaultShowType defaultPageType = getPersonalizedPrefs().getMainDefaultShowType();
        switch (defaultPageType) {
            case OVERVIEW:
                currentFragment = FRAGMENT_OVERVIEW;
                break;
            case UPDATE:
                currentFragment = FRAGMENT_UPDATES;
                break;
        }
    }

    @Override
    protected void onResume() {
        // Trace for a stub launch: the first resume comes straight after onCreate and only flips
        // isHomeLoad. The next resume, on return from the calculator, finds isHomeLoad true and
        // hasInitCreate false and builds the real UI before super.onResume runs.
        if (!isHomeLoad) {//打开首页UI
            isHomeLoad = true;
        } else {
            if (!hasInitCreate) {
                onCreateReal();
            }
        }
        super.onResume();
        StatManager.onPageStart(this, getString(R.string.stat_home));
    }


    @Override
    protected void onPause() {
        super.onPause();
        StatManager.onPageEnd(this, getString(R.string.stat_home));
    }


    private void registerUserPresentReceiver() {
        // Registered here and unregistered in onDestroy, so the listener covers the whole activity
        // lifetime, stub phase included.
        presentReceiver = new UserPresentReceiver();
        presentReceiver.setUserPresentListener(new UserPresentReceiver.UserPresentListener() {
            @Override
            public void onUserPresent() {
                // The guard is started single-top, so further unlocks open no second passcode screen.
                if (getPreferenceManager().isPasscodeSet() && getPreferenceManager().isLoggedIn()) {//开启了密码锁定
                    ActivityNavigator.openNumericPasswordGuard(HomeActivity.this);
                }
            }
        });
        IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        registerReceiver(presentReceiver, filter);
    }


    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        // In the stub phase pager, tab and empty are still null, so the visibility switch waits
        // until onCreateReal has run.
        if (hasInitCreate) {
            pager.setVisibility(View.VISIBLE);
            tab.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
        }
    }

    private void initView() {
        setAddEnabled(false);
        getTitleView().setBackEnabled(true);
        setTitle(R.string.app_name);
        setNavSelection(0);
        welcomeTV = (TextView) findViewById(R.id.welcome_tv);
        welcomeTV.setTypeface(getLanTing());
        //记账按钮
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageRouter.jumpToCalculator(HomeActivity.this, null, 0, true);
            }
        });
        empty = findViewById(R.id.empty_ll);
        tab = findViewById(R.id.remain);
        updatesTV = (TextView) findViewById(R.id.update_tv);
        updatesMarker = findViewById(R.id.update_marker);
        overviewTV = (TextView) findViewById(R.id.overview_tv);
        overviewMarker = findViewById(R.id.overview_marker);
        // setCurrentTab only restyles the labels, so tab clicks also move the pager, without
        // animation, and set currentFragment themselves.
        updatesTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentTab(FRAGMENT_UPDATES);
                pager.setCurrentItem(FRAGMENT_UPDATES, false);
                currentFragment = FRAGMENT_UPDATES;
            }
        });
        overviewTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentTab(FRAGMENT_OVERVIEW);
                pager.setCurrentItem(FRAGMENT_OVERVIEW, false);
                currentFragment = FRAGMENT_OVERVIEW;
            }
        });
        pager = (ViewPager) findViewById(R.id.pager);
        adapter = new HomePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }


            @Override
            public void onPageSelected(int position) {
                // Swipes bypass the tab click handlers, so this keeps currentFragment and the tab
                // styling in step with them.
                currentFragment = position;
                setCurrentTab(position);
            }


            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Shows the preference-chosen page at once, with no scroll animation.
        setCurrentTab(currentFragment);
        pager.setCurrentItem(currentFragment, false);
    }


    /**
     * Highlights one tab's text and marker and dims the other; any position other than 0 or 1
     * changes nothing.
     */
    private void setCurrentTab(int position) {
        switch (position) {
            case FRAGMENT_UPDATES:
                updatesTV.setTextColor(getResources().getColor(R.color.home_tab_font_color_light));
                updatesMarker.setVisibility(View.VISIBLE);
                overviewTV.setTextColor(getResources().getColor(R.color.home_tab_font_color_dark));
                overviewMarker.setVisibility(View.INVISIBLE);
                break;
            case FRAGMENT_OVERVIEW:
                updatesTV.setTextColor(getResources().getColor(R.color.home_tab_font_color_dark));
                updatesMarker.setVisibility(View.INVISIBLE);
                overviewTV.setTextColor(getResources().getColor(R.color.home_tab_font_color_light));
                overviewMarker.setVisibility(View.VISIBLE);
                break;
        }
    }


    @Override
    public void onOverlayReached() {
        // Forwards the event only to the visible page's fragment. Each field stays null until
        // HomePagerAdapter.getItem creates that page, hence the checks.
        switch (currentFragment) {
            case FRAGMENT_UPDATES:
                if (updatesFragment != null) {
                    updatesFragment.onOverlayReached();
                }
                break;
            case FRAGMENT_OVERVIEW:
                if (overviewFragment != null) {
                    overviewFragment.onOverlayReached();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerUserPresentReceiver, called in onCreate.
        unregisterReceiver(presentReceiver);
        if (versionUpdate != null) {
            versionUpdate.destroy();
        }
        super.onDestroy();
    }

    /**
     * Creates each page when the pager asks for it and stores the instance in the matching
     * activity field, which is how onOverlayReached reaches it.
     */
    private class HomePagerAdapter extends FragmentPagerAdapter {


        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case FRAGMENT_UPDATES:
                    updatesFragment = (UpdatesFragment) UpdatesFragment.instantiate(getApplicationContext(), UpdatesFragment.class.getName());
                    fragment = updatesFragment;
                    break;
                case FRAGMENT_OVERVIEW:
                    overviewFragment = (OverviewFragment) OverviewFragment.instantiate(getApplicationContext(), OverviewFragment.class.getName());
                    fragment = overviewFragment;
                    break;
                default:
                    // getCount returns 2, so the pager only asks for positions 0 and 1.
                    throw new RuntimeException("undefine position:" + position);
            }
            return fragment;
        }


        @Override
        public int getCount() {
            return 2;
        }
    }
}
