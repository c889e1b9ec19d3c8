/*
 * Base screen that the app's activities extend. It wires each screen into application-wide state,
 * which it reaches through the LoniceraApplication cast. onCreate installs the theme, records the
 * language and skin mode, builds an image cache, and registers a close receiver and a status-bar
 * event listener; onDestroy undoes these and dismisses the stored dialogs. onResume recreates the
 * screen if the language or skin changed while it was away. It then runs analytics and the
 * passcode guard and turns pending reload or refresh flags in ActivityStateManager into a refresh
 * request. Dialog helpers either reuse one instance per kind or build a new one on every call.
 */
package bravevex.lonicera.activity;

import android.content.Context;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.util.DisplayMetrics;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;

import java.util.Locale;

import bravevex.android.sdk.download.FileCache;
import bravevex.android.sdk.cache.OnPermissionCallback;
import bravevex.android.sdk.eventbus.Event;
import bravevex.android.sdk.eventbus.EventBus;
import bravevex.android.sdk.eventbus.EventListener;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.launch.LaunchActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.search.BoHeSearchActivity;
import bravevex.lonicera.analytics.Analytics;
import bravevex.lonicera.cache.ProfileCache;
import bravevex.lonicera.data.account.AccountInfo;
import bravevex.lonicera.data.account.AccountManager;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.data.member.AccountBookMember;
import bravevex.lonicera.data.member.AccountBookMemberDao;
import bravevex.lonicera.data.member.MemberRole;
import bravevex.lonicera.data.prefs.PersonalizedPrefs;
import bravevex.lonicera.data.prefs.YouBohePrefs;
import bravevex.lonicera.database.BookDatabaseCache;
import bravevex.lonicera.guess.GuessManager;
import bravevex.lonicera.lifecycle.ActivityCallback;
import bravevex.lonicera.lifecycle.ActivityStateManager;
import bravevex.lonicera.model.AppLanguage;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.receiver.CloseReceiver;
import bravevex.lonicera.service.BackupService;
import bravevex.lonicera.service.ReminderService;
import bravevex.lonicera.service.SyncService;
import bravevex.lonicera.settings.AppSettings;
import bravevex.lonicera.settings.ReminderSettings;
import bravevex.lonicera.restore.LocalRestoreStep;
import bravevex.lonicera.sync.BookSync;
import bravevex.lonicera.theme.ThemeInstaller;
import bravevex.lonicera.theme.ThemeMode;
import bravevex.lonicera.theme.ThemedContextWrapper;
import bravevex.lonicera.util.BackgroundTask;
import bravevex.lonicera.util.LocaleUtils2;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.util.RequestThrottle;
import bravevex.lonicera.utils.TypefaceManager;
import bravevex.lonicera.model.DateTime;
import bravevex.lonicera.widget.AmountDialog;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.widget.ListDialog;
import bravevex.lonicera.widget.MessageDialog;
import bravevex.lonicera.widget.ProgressMessageDialog;
import bravevex.lonicera.widget.SingleDateDialog;
import bravevex.lonicera.widget.WaitDialog;
import bravevex.lonicera.widget.statusbar.StatusBarHelper;

/**
 * FragmentActivity基类
 */
public class BaseActivity extends FragmentActivity implements ActivityCallback {
    /**
     * Built when the activity is constructed, which Android does on the main thread, so posted
     * work runs there; TitleActivity's share button posts through it.
     */
    protected Handler handler = new Handler();

    /**
     * Assigned only in onPostCreate, and only when swipeBackEnabled is true at that moment.
     */
    private SlidrConfig slidrConfig;
    private EventListener statusBarListener;


    /**
     * Replaced in every onCreate by createImageCache; setImageCache can swap it later, and
     * getImageCache returns whatever was set last.
     */
    private OnPermissionCallback imageCache;
    /**
     * Reused: created on the first showTipDialog call and kept until onDestroy.
     */
    private MessageDialog tipDialog;
    private MessageDialog messageDialog;
    /**
     * Reused by both loading-dialog helpers, so showing a new message replaces the text of the one
     * on screen.
     */
    private ProgressMessageDialog loadingDialog;
    /**
     * Unlike the tip, message and loading dialogs, this one is rebuilt on every showConfirmDialog
     * call, with the previous instance dismissed first.
     */
    private MessageDialog alertDialog;
    private ConfirmDialog confirmDialog;
    /**
     * Every stored dialog field is dismissed and set to null in onDestroy.
     */
    private WaitDialog waitDialog;

    /**
     * locale and themeMode are taken in onCreate; onResume compares them with the current settings
     * and recreates the screen when either differs.
     */
    private Locale locale;
    private ThemeMode themeMode;
    /**
     * Read only in onPostCreate, so a subclass must call setSwipeBackEnabled(false) in its
     * onCreate for it to take effect.
     */
    private boolean swipeBackEnabled = true;

    //创建图片缓存，大小按屏幕像素计算
    private OnPermissionCallback createImageCache() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // widthPixels × heightPixels × 6; for example, 1080 × 1920 = 2,073,600 gives 12,441,600.
        // The pixel product is an int; multiplying by 2L carries the rest in long.
        long maxMemory = dm.widthPixels * dm.heightPixels * 2L * 3;
        return new OnPermissionCallback(maxMemory);
    }

    /**
     * Checked on every updateStatusBarColor call, including those triggered later by
     * "statusbar.change" events, not only the first one in onPostCreate.
     */
    private boolean statusBarEnabled = true;

    /**
     * 为 false 时不改变状态栏颜色，例如无界面的透明页面
     */
    public void setStatusBarEnabled(boolean enabled) {
        statusBarEnabled = enabled;
    }

    //更新状态栏颜色
    private void updateStatusBarColor() {
        // Nothing changes unless this screen allows it and the isSteepStatusbar preference is on.
        if (!statusBarEnabled || !getPreferenceManager().isSteepStatusbar()) {
            return;
        }

        //设置主题色成状态栏的颜色，有的页面除外
        if (this instanceof TitleActivity) {
            // The title bar colour comes from TitleActivity's titleView, which exists only once
            // setContentView has run; onPostCreate calls this after the subclass's onCreate, where
            // content is normally set.
            int titleColor = ((TitleActivity) this).getTitleBackgroundColor();
            StatusBarHelper.setColor(this, titleColor);
        } else if (this instanceof BoHeSearchActivity) {
            int bgColor = ((BoHeSearchActivity) this).getTitleBackgroundColor();
            StatusBarHelper.setColor(this, bgColor);
        } else if (this instanceof LaunchActivity || this instanceof MainActivity) {
            //这两个页面不修改状态栏
        } else {
            // Any screen not listed above gets StatusBarHelper's default colour.
            StatusBarHelper.setDefault(this);
        }
    }

    private void applyNavigationBarColor() {
        // Window.setNavigationBarColor only exists from API 21 (Lollipop).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        ThemeMode skinStyle = getPreferenceManager().getSkinStyle(getResources().getConfiguration());
        Window window = getWindow();
        // Only NIGHT mode sets a colour here; other modes keep whatever the window already has.
        if (skinStyle == ThemeMode.NIGHT) {
            window.setNavigationBarColor(Color.parseColor("#FF101010"));
        }
    }


    protected CloseReceiver closeReceiver;

    /**
     * Called once from onCreate, so closeReceiver is non-null for the rest of the activity's life
     * and onDestroy can unregister it.
     */
    private void registerCloseReceiver() {
        closeReceiver = new CloseReceiver();
        closeReceiver.setListener(new CloseReceiver.CloseListener() {
            @Override
            public void onClose() {
                finish();
            }
        });
        // Broadcasting this action finishes every activity still registered, so several screens
        // can be closed with one intent. It must be unregistered in onDestroy.
        // From Android 13 a receiver of the app's own broadcasts is registered as not exported;
        // with a target of 34 the flag is required.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(closeReceiver, new IntentFilter("bravevex.lonicera.close"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(closeReceiver, new IntentFilter("bravevex.lonicera.close"));
        }
    }

    /**
     * Every application getter in this class casts getApplication to LoniceraApplication; with any
     * other Application class the cast throws ClassCastException.
     */
    public AppSettings getPreferenceManager() {
        LoniceraApplication application = (LoniceraApplication) getApplication();
        return application.getPreferences();
    }

    public YouBohePrefs getPrefs() {
        return YouBohePrefs.getInstance(getApplication());
    }

    public PersonalizedPrefs getPersonalizedPrefs() {
        return PersonalizedPrefs.getInstance(getApplication());
    }

    public long getServerTime() {
        return getPrefs().getServerTime();
    }

    public Typeface getLanTing() {
        return TypefaceManager.getTypeface(getApplicationContext(), "Roboto-Regular.ttf");
    }

    public SQLiteDatabase getUserDatabase() {
        LoniceraApplication application = (LoniceraApplication) getApplication();
        return application.getUserDatabase();
    }

    /**
     * Returns the same database as getUserDatabase; checkAccountBookPermission reads membership
     * rows from it.
     */
    public SQLiteDatabase getMemberDatabase() {
        LoniceraApplication application = (LoniceraApplication) getApplication();
        return application.getUserDatabase();
    }

    public SQLiteDatabase getCacheDatabase() {
        LoniceraApplication application = (LoniceraApplication) getApplication();
        return application.getCacheDatabase();
    }

    public SQLiteDatabase getSettingsDatabase() {
        LoniceraApplication application = (LoniceraApplication) getApplication();
        return application.getSettingsDatabase();
    }

    public ReminderSettings getSyncSettings() {
        LoniceraApplication application = (LoniceraApplication) getApplication();
        return application.getSyncSettings();
    }

    public void startSync() {
        // When logged out, it shows a toast and opens login with the last email already entered,
        // and no sync step runs.
        if (!getPreferenceManager().isLoggedIn()) {
            showToastRes(R.string.app_no_login);
            ActivityNavigator.openLogin(this, getPreferenceManager().getLastLoginEmail());
            return;
        }

        LocalRestoreStep step = new LocalRestoreStep(this);
        step.setListener(new BackgroundTask.TaskListener() {
            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onComplete() {
                // After the restore step completes, it requests an application-wide refresh with
                // reload and leaves the reminder sync flag as it is.
                refreshData(true, false);
            }
        });
        step.execute();
    }

    public void reload() {
        // Marks reminder settings for sync and sets the reload flag; the refresh itself happens on
        // the next onResume.
        reloadData(true);
    }

    /**
     * Runs the sync step, which takes in the book's records among those of every book. A user
     * who is not logged in gets 401, and a sync that can't start because another task is running
     * gets 409.
     */
    public void syncBookData(String bookId, boolean showProgress, final BookSync.SyncListener listener) {
        if (!getPreferenceManager().isLoggedIn()) {
            // Only onFailure is called on this path, and listener must be non-null.
            listener.onFailure(401);
            return;
        }
        LocalRestoreStep step = new LocalRestoreStep(this);
        step.setListener(new BackgroundTask.TaskListener() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onComplete() {
                // Success is reported only from the step's completion callback, and this path does
                // not touch ActivityStateManager.
                listener.onSuccess();
            }
        });
        if (!step.execute()) {
            listener.onFailure(409);
        }
    }

    /**
     * ActivityCallback hooks are empty here. TitleActivity uses onPageStart and onPageStop to show
     * and hide the title progress, and onResume calls onPageRefresh every time.
     */
    @Override
    public void onPageStart() {

    }

    @Override
    public void onPageStop() {

    }

    @Override
    public void onPageRefresh() {

    }

    public SyncService getSyncService() {
        LoniceraApplication application = (LoniceraApplication) getApplication();
        return application.getSyncService();
    }

    public BackupService getBackupService() {
        LoniceraApplication application = (LoniceraApplication) getApplication();
        return application.getBackupService();
    }

    public ReminderService getReminderService() {
        LoniceraApplication application = (LoniceraApplication) getApplication();
        return application.getReminderService();
    }

    public String formatMoney(double money, String currencyCode) {
        // Looks up the currency for the code and formats the amount with two decimal places and
        // that currency's symbol; the lookup is expected to return a Currency for the code.
        Currency info = CurrencyRepository.getByCode(this, currencyCode);
        return MoneyFormatter.format(this, money, 2, info.symbol);
    }

    public OnPermissionCallback getImageCache() {
        return imageCache;
    }


    public void showMessageDialog(int titleId, int messageId) {
        // Created once and reused, so a second call changes the title and message of the same
        // dialog.
        if (messageDialog == null) {
            messageDialog = new MessageDialog(this);
        }
        messageDialog.setTitle(titleId);
        messageDialog.setMessage(messageId);
        messageDialog.show();
    }

    public void showAlertDialog(int messageId, View.OnClickListener listener) {
        // Resolves the resource and then goes through showConfirmDialog, so it replaces any alert
        // already shown.
        String message = getString(messageId);
        showConfirmDialog(message, listener);
    }

    public void showLoadingDialog(String message) {
        // A finishing activity cannot host a new dialog window, so the call is skipped instead of
        // showing one.
        if (isFinishing()) {
            return;
        }

        if (loadingDialog == null) {
            loadingDialog = new ProgressMessageDialog(this);
        }
        loadingDialog.setMessage(message);
        loadingDialog.show();
    }

    public void showConfirmDialog(String message, View.OnClickListener listener) {
        // Only one alert is kept: the old one is closed and a new one is built, so the OK listener
        // is always the one from the latest call.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        alertDialog = new MessageDialog(this);
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setMessage(message);
        alertDialog.setOkButton(R.string.app_ok, listener);
        alertDialog.show();
    }

    public void showTwoButtonDialog(String title, String message, String ok, View.OnClickListener listener) {
        // Same single-instance rule as showConfirmDialog, applied to confirmDialog.
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
        confirmDialog = new ConfirmDialog(this);
        confirmDialog.setCancelable(true);
        confirmDialog.setCanceledOnTouchOutside(true);
        confirmDialog.setTitle(title);
        confirmDialog.setMessage(message);
        confirmDialog.setDoneButton(ok, listener);

        confirmDialog.show();
    }

    public void setImageCache(OnPermissionCallback imageCache) {
        this.imageCache = imageCache;
    }

    public void setSwipeBackEnabled(boolean enabled) {
        this.swipeBackEnabled = enabled;
    }

    /**
     * With reminderChanged set, reminder settings are flagged for sync first; the refresh request
     * then goes to the ActivityStateManager shared by the application.
     */
    public void refreshData(boolean reloadData, boolean reminderChanged) {
        if (reminderChanged) {
            ReminderSettings reminderSettings = getSyncSettings();
            reminderSettings.setNeedSync(true);
        }

        ActivityStateManager activityState = getActivityState();
        activityState.requestRefresh(reloadData);
    }

    /**
     * Checks run in this order: a null book is refused; the book's owner passes for any role; a
     * user with no member row is refused; a member whose role level is lower than the required
     * level is refused. For example, level 1 against a required level 2 fails, while equal levels
     * pass. Toasts appear only when showMessage is true.
     */
    public boolean checkAccountBookPermission(AccountBook accountBook, MemberRole role, boolean showMessage) {
        if (accountBook == null) {
            if (showMessage) {
                showToastRes(R.string.accountbook_not_exists);
            }
            return false;
        }

        long userId = getPreferenceManager().getUserId();
        if (accountBook.userId == userId) {
            return true;
        }

        AccountBookMember member = AccountBookMemberDao.getMember(getMemberDatabase(), accountBook.id, userId);
        if (member == null) {
            if (showMessage) {
                String message = getString(R.string.app_need_permission, role.getName(getApplicationContext()));
                showToast(message);
            }
            return false;
        }

        if (member.role.level < role.level) {
            if (showMessage) {
                String message = getString(R.string.app_need_permission, role.getName(getApplicationContext()));
                showToast(message);
            }
            return false;
        }

        return true;
    }

    public boolean checkCurrentPermission(MemberRole role, boolean showMessage) {
        // Delegates to checkAccountBookPermission with the current book, so a null current book
        // counts as "book not found".
        AccountBook accountBook = getCurrentAccountBook();
        return checkAccountBookPermission(accountBook, role, showMessage);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The system locale is read from the raw base context and stored in the static
        // AppLanguage.systemLocale before the context is wrapped.
        Locale systemLocale = LocaleUtils2.getLocale(newBase);
        AppLanguage.systemLocale = systemLocale;

        Locale locale = AppSettings.getInstance(newBase).getAppLanguage().getLocale();
        // Wrapping here, before super.attachBaseContext, makes every resource this activity
        // resolves use the app's chosen language rather than the system one.
        Context context = LocaleUtils2.wrapContext(newBase, locale);
        super.attachBaseContext(new ThemedContextWrapper(context));
    }

    public void showToast(String message) {
        // Uses the overridden getApplicationContext; for an already-built string this only affects
        // which context shows the toast.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    public void refreshAll(boolean reloadData) {
        // Same as refreshData, but always flags reminder settings for sync.
        refreshData(reloadData, true);
    }

    public SQLiteDatabase getBookDatabase(String accountBookId) {
        LoniceraApplication application = (LoniceraApplication) getApplication();
        return application.getBookDatabase(accountBookId);
    }

    public String getActivityName() {
        // The class's simple name; TitleActivity overrides this to return the visible title when
        // there is one.
        return getClass().getSimpleName();
    }

    public void reloadData(boolean reminderChanged) {
        if (reminderChanged) {
            ReminderSettings reminderSettings = getSyncSettings();
            reminderSettings.setNeedSync(true);
        }

        ActivityStateManager activityState = getActivityState();
        // Only sets the flag; onResume later clears it and turns it into requestRefresh(true).
        activityState.setNeedReload(true);
    }

    public void showTipDialog(int res) {
        // Both showTipDialog overloads share one reused dialog.
        if (tipDialog == null) {
            tipDialog = new MessageDialog(this);
        }
        tipDialog.setMessage(res);
        tipDialog.show();
    }

    public void showTipDialog(String message) {
        if (tipDialog == null) {
            tipDialog = new MessageDialog(this);
        }
        tipDialog.setMessage(message);
        tipDialog.show();
    }

    public boolean shouldCheckAccount() {
        // Subclasses that return false skip the passcode guard in onResume and the markTime call
        // in onPause.
        return true;
    }

    /**
     * Same call as getBookDatabase; getReadOnlyDatabase below does the same.
     */
    public SQLiteDatabase getAccountDatabase(String accountId) {
        LoniceraApplication application = (LoniceraApplication) getApplication();
        return application.getBookDatabase(accountId);
    }

    public void showToastRes(int messageRes) {
        // The resource is resolved through the overridden getApplicationContext, so the text
        // follows the app language.
        Toast.makeText(getApplicationContext(), messageRes, Toast.LENGTH_SHORT).show();
    }

    public void showLoadingDialogRes(int messageRes) {
        // Same finishing guard and shared instance as showLoadingDialog, taking a string resource
        // instead.
        if (isFinishing()) {
            return;
        }

        if (loadingDialog == null) {
            loadingDialog = new ProgressMessageDialog(this);
        }
        loadingDialog.setMessage(messageRes);
        loadingDialog.show();
    }

    public GuessManager getGuessManager() {
        LoniceraApplication application = (LoniceraApplication) getApplication();
        return application.getGuessManager();
    }

    @Override
    public Context getApplicationContext() {
        // Returns the plain application context when the system locale matches the app language.
        // Otherwise it returns a newly wrapped context on every call, so callers get the app
        // language even in app-level code.
        Context appContext = super.getApplicationContext();
        Locale systemLocale = LocaleUtils2.getLocale(appContext);
        Locale locale = AppSettings.getInstance(appContext).getAppLanguage().getLocale();
        if (systemLocale.equals(locale)) {
            return appContext;
        }

        return LocaleUtils2.wrapContext(appContext, locale);
    }

    public ActivityStateManager getActivityState() {
        LoniceraApplication application = (LoniceraApplication) getApplication();
        return application.getActivityState();
    }

    public ProfileCache getProfileCache() {
        LoniceraApplication application = (LoniceraApplication) getApplication();
        return application.getProfileCache();
    }

    public AccountBook getCurrentAccountBook() {
        LoniceraApplication application = (LoniceraApplication) getApplication();
        return application.getCurrentAccountBook();
    }

    public SQLiteDatabase getReadOnlyDatabase(String accountId) {
        LoniceraApplication application = (LoniceraApplication) getApplication();
        return application.getBookDatabase(accountId);
    }

    public String getCurrentCurrencySymbol() {
        // Fails if no current book exists, through getCurrentCurrencyCode.
        return getCurrentCurrency().symbol;
    }

    @Override
    public void onBackPressed() {
        // An exception from the framework's back handling is logged, and finish is called so that
        // back still leaves the screen.
        try {
            super.onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is installed only when stored account info exists and has theme enabled, and
        // before any views are created.
        AccountInfo accountInfo = AccountManager.getAccountInfo(getSettingsDatabase());
        if (accountInfo != null && accountInfo.themeEnabled) {
            ThemeInstaller.install(this, getPreferenceManager().getSkinStyle(getResources().getConfiguration()));
        }

        // These snapshots are what onResume compares against to decide whether to recreate.
        locale = getPreferenceManager().getAppLanguage().getLocale();
        themeMode = getPreferenceManager().getSkinStyle(this.getResources().getConfiguration());

        // Each activity gets its own image cache.
        imageCache = createImageCache();
        registerCloseReceiver();

        // Any "statusbar.change" event re-applies the status bar colour while this activity
        // exists; the listener is unregistered in onDestroy.
        statusBarListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                updateStatusBarColor();
            }
        };
        EventBus.getInstance().register("statusbar.change", statusBarListener);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before the framework teardown in super.onDestroy, matching the registration
        // in onCreate.
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
        }

        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (tipDialog != null) {
            tipDialog.dismiss();
            tipDialog = null;
        }

        if (messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }

        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }

        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }

        EventBus.getInstance().unregister("statusbar.change", statusBarListener);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the analytics page started in onResume under the same class name.
        Analytics.onPageEnd(this, getClass().getSimpleName());
        RequestThrottle.release();
        if (shouldCheckAccount()) {
            // The time mark is taken only when leaving a screen that checks the account; onResume
            // compares against RequestThrottle with the passcode lock time.
            RequestThrottle.markTime();
        }

        getActivityState().onActivityPaused(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass's onCreate, so a TitleActivity's bar already exists when its
        // colour is read.
        updateStatusBarColor();

        applyNavigationBarColor();

        if (swipeBackEnabled) {
            // edge(true) configures Slidr for edge swipes. It is attached only after content
            // exists, since this runs after onCreate.
            slidrConfig = new SlidrConfig.Builder().edge(true).build();
            Slidr.attach(this, slidrConfig);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        ThemeMode skinStyle = getPreferenceManager().getSkinStyle(this.getResources().getConfiguration());
        // A skin change while this screen was hidden rebuilds it; the return leaves the rest of
        // onResume to the new instance.
        if (themeMode != null && themeMode != skinStyle) {
            recreate();
            return;
        }

        AppLanguage appLanguage = getPreferenceManager().getAppLanguage();
        // A language change likewise recreates; locale is null only if onCreate did not reach its
        // assignment.
        if (locale != null && !locale.equals(appLanguage.getLocale())) {
            recreate();
            return;
        }

        Analytics.onPageStart(this, getClass().getSimpleName());
        RequestThrottle.acquire();
        // LaunchActivity never triggers the app-start analytics below.
        boolean ignoreGuard = this instanceof LaunchActivity;
        if (!ignoreGuard && !RequestThrottle.isRecent()) {
            // The user id goes to Analytics as a string, and the app-start event fires when
            // RequestThrottle.isRecent is false.
            Analytics.setUserId("" + getPreferenceManager().getUserId());
            Analytics.onAppStart(getApplicationContext());
        }

        if (shouldCheckAccount()) {
            // Past the lock time, one guard opens in priority order: the account password after a
            // passcode error, then a numeric passcode if set, then a gesture passcode if enabled.
            // If none applies, no guard opens.
            if (!RequestThrottle.isWithinMillis(getPreferenceManager().getPasscodeLockTime().toMillis())) {
                if (getPreferenceManager().isPasscodeError()) {
                    ActivityNavigator.openAccountPasswordGuard(this);
                } else if (getPreferenceManager().isPasscodeSet()) {
                    ActivityNavigator.openNumericPasswordGuard(this);
                } else if (getPreferenceManager().isGesturePasscodeEnabled(getSettingsDatabase())) {
                    ActivityNavigator.openGesturePasswordGuard(this);
                }
            }
        }

        getActivityState().onActivityResumed(this);

        // Either pending flag ends in requestRefresh(true), and both branches clear the reload
        // flag so the next resume does not repeat it.
        if (getActivityState().isReloadNeeded()) {
            getActivityState().setNeedReload(false);
            getActivityState().requestRefresh(true);
        }

        if (getActivityState().isRefreshRequested()) {
            getActivityState().setNeedReload(false);
            getActivityState().requestRefresh(true);
        }

        // Called on every resume, after the shared state has been updated, so subclasses see the
        // latest flags.
        onPageRefresh();

        if (getPreferenceManager().isLoggedIn()) {
            // The reminder service runs only while logged in and is stopped otherwise, checked on
            // each resume.
            getReminderService().start();
        } else {
            getReminderService().stop();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Exceptions from saving state are logged and dropped, so saving cannot crash the
        // activity.
        try {
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        try {
            super.onSaveInstanceState(outState, outPersistentState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A newly shown screen's onResume runs before the previous screen's onStop, so its acquire
        // is already in place. Analytics stop, sync and, for premium users, backup run only when
        // isHeld reports nothing held.
        if (!RequestThrottle.isHeld()) {
            Analytics.onAppStop(getApplicationContext());
            getSyncService().start();
            if (getPreferenceManager().isPremium()) {
                getBackupService().start();
            }
        }
    }

    public String getCurrentCurrencyCode() {
        // This returns the current book's currency code, which getCurrentCurrency resolves to a
        // Currency. It assumes a current book exists.
        return getCurrentAccountBook().currencyCode;
    }

    public Currency getCurrentCurrency() {
        // Uses the localized application context for the currency lookup.
        return CurrencyRepository.getByCode(getApplicationContext(), getCurrentCurrencyCode());
    }

    /**
     * Called when a screen's data could not be loaded; tells the user when asked to.
     */
    public void handleLoadFailure(boolean showMessage) {
        // No toast is shown for a screen that is already finishing.
        if (showMessage && !isFinishing()) {
            showToastRes(R.string.app_load_failed);
        }
    }

    public void dismissAlertDialog() {
        // Dismisses but keeps the instance; the next showConfirmDialog replaces it anyway.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    public void dismissConfirmDialog() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
    }

    public void showWaitDialog() {
        // Created once and reused; dismissed and cleared in onDestroy.
        if (isFinishing()) {
            return;
        }
        if (waitDialog == null) {
            waitDialog = new WaitDialog(this);
        }

        waitDialog.show();
    }

    public void dismissWaitDialog() {
        // Skipped while finishing, because onDestroy dismisses the dialog then.
        if (isFinishing()) {
            return;
        }
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    public FileCache getFileCache() {
        LoniceraApplication application = (LoniceraApplication) getApplication();
        return application.getFileCache();
    }

    public SQLiteDatabase getBackupDatabase() {
        LoniceraApplication application = (LoniceraApplication) getApplication();
        // Returns application.getDatabase().
        return application.getDatabase();
    }

    public SQLiteDatabase getLogDatabase() {
        LoniceraApplication application = (LoniceraApplication) getApplication();
        return application.getLogDatabase();
    }

    public BookDatabaseCache getBookDatabaseCache() {
        LoniceraApplication application = (LoniceraApplication) getApplication();
        return application.getBookDatabaseCache();
    }

    /**
     * 选项对话框的回调
     */
    public interface ChoiceListener {
        /**
         * Receives the item text as passed in, without its description, and the item's position in
         * the items array.
         */
        void onChoice(String item, int index);
    }

    /**
     * 以空格连接两段文本；参数可以是字符串资源id或文本
     */
    public String joinText(Object first, Object second) {
        // Each argument is turned into text by StringUtils.toText before joining, so resource ids
        // and strings can be mixed.
        return StringUtils.join(StringUtils.toText(this, first), StringUtils.toText(this, second));
    }

    /**
     * 用一个参数格式化字符串资源；参数可以是字符串资源id或文本
     */
    public String formatText(int formatId, Object arg) {
        // The single argument is resolved through StringUtils.toText before it is put into the
        // format resource.
        return getString(formatId, StringUtils.toText(this, arg));
    }

    public void showMessageDialog(Object title, CharSequence message) {
        if (messageDialog == null) {
            messageDialog = new MessageDialog(this);
        }
        // Shares the reused messageDialog with the resource-id overload; the title can be a
        // resource id or text.
        messageDialog.setTitle(StringUtils.toText(this, title));
        messageDialog.setMessage(message);
        messageDialog.show();
    }

    public void showConfirm(Object title, Object message, Object button, View.OnClickListener listener) {
        // The dialog can be cancelled.
        showConfirm(title, message, button, true, listener);
    }

    /**
     * 确认对话框：点击确认按钮后关闭对话框并回调 listener
     */
    public void showConfirm(Object title, Object message, Object button, boolean cancelable, final View.OnClickListener listener) {
        // A new dialog is built on every call and is not kept in a field, so onDestroy does not
        // dismiss it.
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setTitle(StringUtils.toText(this, title));
        dialog.setMessage(StringUtils.toText(this, message));
        dialog.setCancelable(cancelable);
        dialog.setDoneButton(StringUtils.toText(this, button), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the listener runs, so the listener can open another
                // dialog; a null listener only closes it.
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        dialog.show();
    }

    public void showChoiceDialog(Object title, String[] items, ChoiceListener listener) {
        // No descriptions, and the dialog can be cancelled.
        showChoiceDialog(true, title, items, null, listener);
    }

    /**
     * 列表选项对话框，descriptions 不为空时显示在对应选项的下一行
     */
    public void showChoiceDialog(boolean cancelable, Object title, final String[] items, String[] descriptions, final ChoiceListener listener) {
        final ListDialog dialog = new ListDialog(this);
        dialog.setTitle(StringUtils.toText(this, title));
        dialog.setCancelable(cancelable);
        for (int i = 0; i < items.length; i++) {
            // Copied into a final local so each row's listener keeps its own index.
            final int index = i;
            // A description is used only when the array is long enough and the entry is non-empty.
            // For example, items {"A","B"} with descriptions {"x"} give rows "A\nx" and "B".
            String name = descriptions != null && i < descriptions.length && !TextUtils.isEmpty(descriptions[i])
                    ? items[i] + "\n" + descriptions[i] : items[i];
            dialog.add(name, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Passes the original item rather than the row label, so descriptions never
                    // reach the listener.
                    listener.onChoice(items[index], index);
                }
            });
        }
        dialog.show();
    }

    /**
     * 金额输入对话框；maxValue 大于 minValue 时超出范围的输入被忽略
     */
    public void showAmountDialog(Object title, double minValue, double maxValue, Object hint, Double value, final AmountDialog.AmountListener listener) {
        final AmountDialog dialog = new AmountDialog(this);
        dialog.setTitle(StringUtils.toText(this, title));
        if (hint != null) {
            dialog.setEmptyMessage(StringUtils.toText(this, hint));
        }
        if (value != null) {
            dialog.setAmount(value);
        }
        final double min = minValue;
        final double max = maxValue;
        dialog.setListener(new AmountDialog.AmountListener() {
            @Override
            public void onAmount(double amount) {
                // The range is enforced only when max > min. For example, with min 0 and max 100,
                // entering 150 shows a toast and leaves the dialog open; if min equals max, there
                // is no range check.
                if (max > min && (amount < min || amount > max)) {
                    // Both bounds are shown with zero decimal places.
                    showToast(getString(R.string.number_range_format, MoneyFormatter.formatNumber(min, 0), MoneyFormatter.formatNumber(max, 0)));
                    return;
                }
                dialog.dismiss();
                listener.onAmount(amount);
            }
        });
        dialog.show();
    }

    public void showNumberDialog(Object title, double minValue, double maxValue, double value, AmountDialog.AmountListener listener) {
        // No hint. The value is boxed, so it always pre-fills the dialog.
        showAmountDialog(title, minValue, maxValue, null, value, listener);
    }

    public void showTextInputDialog(Object title, int maxLength, String text, EditDialog.TextInputListener listener) {
        showTextInputDialog(title, maxLength, text, null, listener);
    }

    /**
     * 文本输入对话框，输入最多 maxLength 个字符
     */
    public void showTextInputDialog(Object title, int maxLength, String text, Object hint, final EditDialog.TextInputListener listener) {
        final EditDialog dialog = new EditDialog(this);
        dialog.setTitle(StringUtils.toText(this, title));
        // The LengthFilter caps typed and pasted input at maxLength characters.
        dialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        if (hint != null) {
            dialog.getEditText().setHint(StringUtils.toText(this, hint));
        }
        dialog.setText(text);
        dialog.setDoneButton(R.string.comm_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The text is passed as typed, without trimming.
                listener.onInput(dialog.getEditText().getText().toString());
            }
        });
        dialog.show();
    }

    /**
     * 日期选择对话框，date 为空时选中今天
     */
    public void showDateDialog(Object title, DateTime date, final SingleDateDialog.OnDateSetListener listener) {
        final SingleDateDialog dialog = new SingleDateDialog(this);
        if (title != null) {
            dialog.setTitle(StringUtils.toText(this, title));
        }
        // A null date selects the current day.
        DateTime selected = date != null ? date : new DateTime(System.currentTimeMillis());
        dialog.setDate(selected.year, selected.month, selected.day);
        dialog.setOnDateSetListener(new SingleDateDialog.OnDateSetListener() {
            @Override
            public void onDateSet(SingleDateDialog singleDateDialog, int year, int month, int day) {
                dialog.dismiss();
                listener.onDateSet(singleDateDialog, year, month, day);
            }
        });
        dialog.show();
    }

    /**
     * 时间选择对话框，初始为 timeMillis 的时刻
     */
    public void showTimeDialog(Object title, long timeMillis, android.app.TimePickerDialog.OnTimeSetListener listener) {
        DateTime time = new DateTime(timeMillis);
        // The start time is the hour and minute of timeMillis; 24-hour mode follows the device
        // setting. The listener goes straight to TimePickerDialog.
        android.app.TimePickerDialog dialog = new android.app.TimePickerDialog(this, listener, time.hour, time.minute,
                android.text.format.DateFormat.is24HourFormat(this));
        if (title != null) {
            dialog.setTitle(StringUtils.toText(this, title));
        }
        dialog.show();
    }

}
