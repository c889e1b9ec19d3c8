/*
 * Runs the main screen, with five tab fragments in a ViewPager that is linked both ways to a
 * bottom navigation bar. A floating button opens the calculator and shows only on the first tab.
 * onCreate builds the navigation, then shows the privacy agreement, runs startup data checks,
 * posts delayed update and exchange-rate checks on a shared Handler, and starts app
 * initialisation. Selecting a tab or page goes through onPageSelected, which sets the status bar
 * style, the title and the button's visibility. onPageRefresh refreshes the visible fragment and
 * reloads the badge on the last tab in an AsyncTask, and onDestroy cancels the posted work and
 * dismisses the open dialogs.
 */
package bravevex.lonicera.activity.main;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.BaseFragment;
import bravevex.lonicera.activity.mactivity.CloudListSync;
import bravevex.lonicera.analytics.Analytics;
import bravevex.lonicera.data.message.MessageDao;
import bravevex.lonicera.data.dao.CycleTransactionDao;
import bravevex.lonicera.data.dao.InstallmentDao;
import bravevex.lonicera.data.dao.ReminderQuery;
import bravevex.lonicera.data.dao.SavingDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.DateStamp;
import bravevex.lonicera.model.ExchangeRates;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.startup.AppInitializer;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.util.ShortcutHelper;
import bravevex.lonicera.util.SpanUtils;
import bravevex.lonicera.versionupdate.UpdateChecker;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.widget.UnderlineClickableSpan;
import bravevex.lonicera.widget.bottomnav.BottomNavItemView;
import bravevex.lonicera.widget.bottomnav.BottomNavView;

public class MainActivity extends BaseActivity {

    /**
     * One interpolator is shared by the floating button's show and hide animations.
     */
    private static final Interpolator interpolator = new androidx.interpolator.view.animation.FastOutSlowInInterpolator();


    private ViewPager viewPager;
    private FloatingActionButton fab;
    private BottomNavView bottomNav;
    private MainPagerAdapter pagerAdapter;
    /**
     * Holds the delayed update and rate checks; onDestroy removes all of its callbacks so they do
     * not run after the activity is gone.
     */
    private Handler handler = new Handler();
    private UpdateChecker updateChecker;
    /**
     * Tab index to open, read from the "initFragment" extra; it defaults to 0, the home tab.
     */
    private int initFragment = 0;

    private ConfirmDialog privacyDialog;

    /**
     * Does nothing once the agreement is stored, reuses a dialog built earlier, and otherwise
     * builds one. Reject closes the activity; agree only stores the flag.
     */
    private void showPrivacyDialog() {
        if (getPreferenceManager().isPrivateUserAgreed()) {
            return;
        }

        ConfirmDialog temp = privacyDialog;
        if (temp != null) {
            temp.show();
            return;
        }

        privacyDialog = new ConfirmDialog(this);
        // Not cancelable, so back or an outside tap cannot close it; the user has to press reject
        // or agree.
        privacyDialog.setCancelable(false);
        privacyDialog.setTitle(R.string.private_title);
        // LinkMovementMethod is needed for the clickable spans in the message to receive taps.
        privacyDialog.getMessageView().setMovementMethod(LinkMovementMethod.getInstance());
        privacyDialog.setMessage(buildPrivacyText());
        privacyDialog.setCancelButton(R.string.private_reject, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                privacyDialog.dismiss();
                finish();
            }
        });
        privacyDialog.setDoneButton(R.string.private_agree, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                privacyDialog.dismiss();
                getPreferenceManager().setPrivateUserAgreed(true);
            }
        });
        privacyDialog.setDoneTextColor(getResources().getColor(R.color.green));
        privacyDialog.show();
    }

    /**
     * Joins five strings and makes parts 2 and 4 green and clickable. Each span call gets the
     * part's start offset, which is the sum of the earlier parts' lengths, and the part's length.
     * For example, if parts 1 to 3 have lengths 10, 4 and 6, part 4 starts at offset 20.
     */
    private SpannableStringBuilder buildPrivacyText() {
        String part1 = getString(R.string.private_content_1);
        String part2 = getString(R.string.private_content_2);
        String part3 = getString(R.string.private_content_3);
        String part4 = getString(R.string.private_content_4);
        String part5 = getString(R.string.private_content_5);

        SpannableStringBuilder ssb = new SpannableStringBuilder(part1 + part2 + part3 + part4 + part5);
        SpanUtils.setForegroundColor(ssb, part1.length(), part2.length(), getResources().getColor(R.color.green));
        SpanUtils.setForegroundColor(ssb, part1.length() + part2.length() + part3.length(), part4.length(), getResources().getColor(R.color.green));

        SpanUtils.setClickSpan(ssb, part1.length(), part2.length(), new UnderlineClickableSpan() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openUseTerms(MainActivity.this);
            }
        });
        SpanUtils.setClickSpan(ssb, part1.length() + part2.length() + part3.length(), part4.length(), new UnderlineClickableSpan() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openPrivacy(MainActivity.this);
            }
        });
        return ssb;
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        initFragment = intent.getIntExtra("initFragment", 0);
    }

    /**
     * Creates each tab's fragment from its position and tracks which fragment is currently
     * primary.
     */
    private class MainPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        private BaseFragment currentFragment;

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new HomeFragment();
                    break;
                case 1:
                    fragment = new AccountListFragment();
                    break;
                case 2:
                    fragment = new CustomStatFragment();
                    break;
                case 3:
                    fragment = new AdvanceFragment();
                    break;
                case 4:
                    fragment = new MeFragment();
                    break;
                default:
                    // Only positions 0 to 4 exist; getCount comes from the bottom bar, which
                    // initBottomNav fills with exactly five items.
                    throw new IllegalArgumentException("unknown position:" + position);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return bottomNav.getBottomNavItemCount();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            BaseFragment fragment = (BaseFragment) object;
            if (currentFragment != fragment) {
                currentFragment = fragment;
                if (currentFragment.isAdded()) {
                    currentFragment.refresh();
                }
            }
        }


        public BaseFragment getCurrentFragment() {
            return currentFragment;
        }
    }


    /**
     * The checks run in this order and stop at the first match. The first two call
     * refreshData(true, true), and the rest call refreshData(true, false).
     */
    private void checkStartupDialogs() {
        if (CycleTransactionDao.hasDue(getBackupDatabase())) {
            refreshData(true, true);
            return;
        }

        if (InstallmentDao.hasVisibleAccount(getBackupDatabase())) {
            refreshData(true, true);
            return;
        }

        if (isNotSameDay()) {
            refreshData(true, false);
            return;
        }

        if (isBookMissing()) {
            refreshData(true, false);
            return;
        }

        if (isUserMissing()) {
            refreshData(true, false);
        }
    }

    /**
     * True only when a first transaction exists and its reconcileStatus is zero or below; with no
     * transaction it returns false.
     */
    private boolean isUserMissing() {
        Transaction transaction = TransactionDao.getFirst(getBackupDatabase());
        if (transaction == null) {
            return false;
        }
        return transaction.reconcileStatus <= 0;
    }

    /**
     * True only when a first saving exists and its savingTime is zero or below; with none it
     * returns false.
     */
    private boolean isBookMissing() {
        DateStamp dateStamp = SavingDao.findFirstSaving(getBackupDatabase());
        if (dateStamp == null) {
            return false;
        }
        return dateStamp.savingTime <= 0;
    }

    /**
     * For example, if the app was last opened yesterday and now is today, this returns true.
     */
    private boolean isNotSameDay() {
        long nowTime = System.currentTimeMillis();
        long lastOpenTime = getSyncSettings().getLastOpenTime();
        return !DateUtils.isSameDay(nowTime, lastOpenTime);
    }

    private void handleNotificationIntent() {
        Intent intent = getIntent();
        if (intent.getBooleanExtra("from_notification", false)) {
            Analytics.logEvent(this, "event_reminder_active");
        }
    }

    private void initBottomNav() {
        setSwipeBackEnabled(false);

        fab = findViewById(R.id.fab);
        fab.setColorFilter(Color.WHITE);
        // Opens the calculator with 0.0 and true; 500 is passed to the throttle so that rapid
        // repeat taps are dropped.
        fab.setOnClickListener(new ThrottledClickListener(500) {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openCalculator(MainActivity.this, 0.0, true);
            }
        });

        bottomNav = findViewById(R.id.bottom_nav);
        ViewCompat.setElevation(bottomNav, (float) DensityUtils.dpToPx(getApplicationContext(), 2.0F));
        bottomNav.setIconTintColor(getResources().getColor(R.color.skin_content_foreground_secondary));
        bottomNav.setItemTextColor(getResources().getColor(R.color.skin_content_foreground_secondary));
        bottomNav.setItemSelectedColor(getResources().getColor(R.color.green));
        bottomNav.setItemBackground(R.drawable.skin_content_background_selector);
        bottomNav.setItemDotColor(getResources().getColor(R.color.red));
        bottomNav.setItemBadgeColor(getResources().getColor(R.color.red));
        bottomNav.setItemBadgeTextColor(getResources().getColor(R.color.white));
        bottomNav.setItemBadgeTextSize(11.0F);
        // getActivityName reads the pager's current item, so ending before the page switch logs
        // the old tab's name and starting after it logs the new one.
        bottomNav.setOnItemSelectedListener(new BottomNavView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(BottomNavItemView selectedView, BottomNavView.NavItem item) {
                Analytics.onPageEnd(MainActivity.this, getActivityName());
                viewPager.setCurrentItem(selectedView.getPosition(), false);
                Analytics.onPageStart(MainActivity.this, getActivityName());
            }
        });

        bottomNav.addItem(R.drawable.ic_home, R.string.app_home);
        bottomNav.addItem(R.drawable.ic_account, R.string.app_account);
        bottomNav.addItem(R.drawable.ic_stat, R.string.app_stat);
        bottomNav.addItem(R.drawable.ic_advance, R.string.com_advance);
        bottomNav.addItem(R.drawable.ic_me, R.string.app_me);
        bottomNav.build();

        viewPager = findViewById(R.id.pager);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Page swipes or programmatic changes select the matching bottom-bar item; the inequality
        // check avoids reselecting the item that is already current.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (bottomNav.getSelectedPosition() != position) {
                    bottomNav.selectItem(position, false);
                }
                MainActivity.this.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // A page-change event is relied on only when the index actually changes. When initFragment
        // already equals the current item (for example 0 on launch), no selection event comes, so
        // onPageSelected is called directly.
        if (viewPager.getCurrentItem() != initFragment) {
            viewPager.setCurrentItem(initFragment, false);
        } else {
            onPageSelected(initFragment);
        }
    }

    private void loadBadgeCounts() {
        new BadgeLoadTask().execute();
    }

    /**
     * Counts pending reminders and unread messages off the main thread, then sets the badge on the
     * last tab (index 4) on the main thread.
     */
    private class BadgeLoadTask extends AsyncTask<Void, Void, Void> {
        private int pendingCount = 0;
        private int reminderCount = 0;

        @Override
        protected Void doInBackground(Void... voids) {
            SQLiteDatabase database = getBackupDatabase();
            SQLiteDatabase logDatabase = getLogDatabase();
            SQLiteDatabase cacheDatabase = getCacheDatabase();
            // Each count is taken only when its databases are available; otherwise it stays 0.
            if (database != null && logDatabase != null) {
                pendingCount = ReminderQuery.countPending(database, logDatabase, getCurrentAccountBook().getMonthStart());
            }
            if (cacheDatabase != null) {
                reminderCount = MessageDao.countUnread(cacheDatabase);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Skips touching views once the activity is finishing.
            if (isFinishing()) {
                return;
            }

            // Any pending or unread item shows the badge. Otherwise a logged-out user gets the
            // badge, and a logged-in user gets it only when the server version code is higher than
            // the installed one, e.g. 120 against 118 shows it.
            if (pendingCount > 0 || reminderCount > 0) {
                bottomNav.showBadge(4);
                return;
            }
            bottomNav.hideBadge(4);

            boolean isLoggedIn = getPreferenceManager().isLoggedIn();
            if (!isLoggedIn) {
                bottomNav.showBadge(4);
            } else {
                bottomNav.hideBadge(4);
                // badge when a newer version code is known than the installed one
                if (getPreferenceManager().getServerVersionCode() > KeyboardUtils.getVersionCode(getApplicationContext())) {
                    bottomNav.showBadge(4);
                } else {
                    bottomNav.hideBadge(4);
                }
            }
        }
    }

    private void refreshCurrentPage() {
        BaseFragment fragment = pagerAdapter.getCurrentFragment();
        if (fragment != null && fragment.isAdded()) {
            fragment.refresh();
        }
    }

    /**
     * Without a network nothing is posted; otherwise checkUpdate runs after 6000 ms.
     */
    private void scheduleUpdateCheck() {
        if (!KeyboardUtils.isNetworkAvailable(getApplicationContext())) {
            return;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateChecker.checkUpdate();
            }
        }, 6000);
    }

    /**
     * When shouldShowRate allows it, the latest exchange rates are fetched after 3000 ms.
     */
    private void scheduleRateCheck() {
        if (!shouldShowRate()) {
            return;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ExchangeRates.fetchLatest(getApplicationContext());
            }
        }, 3000);
    }


    private boolean shouldShowRate() {
        long lastRateTime = getPreferenceManager().getLastExchangeRateUpdateTime();
        long nowTime = System.currentTimeMillis();
        // A missing timestamp (0 or below) or one later than now forces a fetch.
        if (lastRateTime <= 0 || lastRateTime > nowTime) {
            return true;
        }

        // 12 hours
        if (nowTime - lastRateTime > 43200000L) {
            return true;
        }

        return false;
    }

    /**
     * Runs only after the agreement flag is stored. showPrivacyDialog returns before the user
     * answers, so on a first launch this returns early.
     */
    private void initSdk() {
        if (!getPreferenceManager().isPrivateUserAgreed()) {
            return;
        }

        AppInitializer.initializeLater((LoniceraApplication) getApplication());
    }

    /**
     * From API 21 the status bar is made transparent. Tabs 1 to 3 also get the light-status-bar
     * flag, while tabs 0 and 4 keep the stable full-screen layout flags.
     */
    private void setStatusBarStyle(int position) {
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }

        getWindow().setStatusBarColor(0);
        if (position == 1 || position == 2 || position == 3) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    /**
     * Called from the pager listener, from initBottomNav and from onPageRefresh, so the title,
     * status bar and button always follow the shown tab.
     */
    private void onPageSelected(int position) {
        setStatusBarStyle(position);
        updateTitle(position);
        updateFabVisibility(position);
    }

    private void updateTitle(int position) {
        if (position == 0) {
            // The home tab is titled with the current account book's name, and the other tabs use
            // their bottom-bar titles.
            setTitle(getCurrentAccountBook().name);
        } else {
            setTitle(bottomNav.getItemTitle(position));
        }
    }

    private void updateFabVisibility(int position) {
        //首页显示悬浮添加按钮
        if (position == 0) {
            showFab();
        } else {
            hideFab();
        }
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        onPageSelected(viewPager.getCurrentItem());

        refreshCurrentPage();
        loadBadgeCounts();
    }

    /**
     * Does nothing if the button is absent or already visible; the in-animation keeps its end
     * state through setFillAfter.
     */
    public void showFab() {
        if (fab == null || fab.getVisibility() == View.VISIBLE) {
            return;
        }
        fab.show();
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.design_fab_in);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(interpolator);
        fab.startAnimation(animation);
        fab.setClickable(true);
    }

    /**
     * Clickability is removed at once, while hide() waits for the 200 ms out-animation to end, so
     * taps during the animation do nothing.
     */
    public void hideFab() {
        if (fab == null || fab.getVisibility() == View.GONE) {
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.design_fab_out);
        animation.setInterpolator(interpolator);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fab.hide();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        fab.startAnimation(animation);
        fab.setClickable(false);
    }

    /**
     * Returns an analytics page name per tab; an index outside 0 to 4 falls back to the superclass
     * name.
     */
    @Override
    public String getActivityName() {
        String name = null;
        switch (viewPager.getCurrentItem()) {
            case 0:
                name = "NewHomeFragment";
                break;
            case 1:
                name = "AccountFragment";
                break;
            case 2:
                name = "StatFragment";
                break;
            case 3:
                name = "AdvanceFragment2";
                break;
            case 4:
                name = "MeFragment";
                break;
        }
        return name != null ? name : super.getActivityName();
    }

    @Override
    protected void onActivityResult(int requestcode, int resultCode, Intent data) {
        super.onActivityResult(requestcode, resultCode, data);
        // Results are forwarded so the update checker can finish the flow it started.
        updateChecker.onActivityResult(requestcode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before anything else, because the later result callbacks and the posted update
        // check use it without a null check.
        updateChecker = new UpdateChecker(this, true, false);

        setContentView(R.layout.main2);

        readIntentExtras();
        initBottomNav();

        // From API 21, translucent status is cleared, content is laid out under the status bar,
        // and system bar backgrounds are drawn by the window, which setStatusBarColor needs to
        // take effect.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        // The dialog is not modal to the code: the startup work below runs without waiting for an
        // answer.
        showPrivacyDialog();

        checkStartupDialogs();
        scheduleUpdateCheck();
        scheduleRateCheck();
        handleNotificationIntent();

        initSdk();

        // Runs on every launch, unlike initializeLater, which waits for the agreement.
        AppInitializer.initialize((LoniceraApplication) getApplication());

        CloudListSync.loadRemoteList();

        ShortcutHelper.setupShortcuts(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the delayed update and rate checks that are still pending.
        handler.removeCallbacksAndMessages(null);
        if (updateChecker != null) {
            updateChecker.dismissDialog();
        }

        if (privacyDialog != null) {
            privacyDialog.dismiss();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only an intent carrying the extra switches tabs, and the page-change listener then
        // updates the bottom bar and title.
        if (intent.hasExtra("initFragment")) {
            this.initFragment = intent.getIntExtra("initFragment", 0);
            if (viewPager.getCurrentItem() != initFragment) {
                viewPager.setCurrentItem(initFragment, false);
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestcode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestcode, permissions, grantResults);
        // Permission results are forwarded to the update checker as well.
        updateChecker.onRequestPermissionsResult(requestcode, permissions, grantResults);
    }

}
