/*
 * Reads and writes app-wide settings and the signed-in user's record in the Prefs store that
 * AppPrefsOpenHelper opens. getInstance creates one instance lazily and keeps the Context from its
 * first call; later contexts are ignored. The user is stored as separate keys: setUser writes or
 * removes them together, getUser rebuilds a User from them, and hasSession and getUserPrefsManager
 * decide from that rebuilt user whether someone is signed in. Each getter supplies its own default
 * when a key is absent.
 */
package bravevex.lonicera.prefs;

import android.content.Context;
import android.text.TextUtils;

import bravevex.android.sdk.prefs.Prefs;
import bravevex.lonicera.bean.User;

/**
 * 程序配置管理
 */
public class AppPrefsManager {

    public static final String PASSCODE = "passcode";

    public static final String SET_PASSCODE = "set_passcode";

    private static final String key_IS_FIRST_LAUNCH = "is_first_launch";

    private static final String key_last_login_email = "last_login_email";

    private static final String USER_ID = "user_id";
    private static final String USER_EMAIL = "user_email";
    private static final String USER_TOKEN = "user_token";
    private static final String USER_CREATE_TIME = "user_createTime";
    private static final String USER_LAST_LOGIN_TIME = "user_lastLoginTime";
    private static final String USER_LEVEL = "user_level";
    private static final String USER_MAX_TRANSACTION_COUNT = "user_max_transaction_count";
    private static final String USER_MAX_ACCOUNT_COUNT = "user_max_account_count";
    private static final String USER_MAX_BUDGET_COUNT = "user_max_budget_count";
    private static final String USER_MAX_BILL_COUNT = "user_max_bill_count";
    private static final String USER_MAX_PROJECT_COUNT = "user_max_project_count";
    private static final String USER_MAX_CATEGORY_COUNT = "user_max_category_count";

    private static final String SERVER_TIME = "server_time";

    private static final String STEEP_STATUSBAR = "steep_statusbar";

    /**
     * Set once by getInstance under the class lock.
     */
    private static AppPrefsManager instance;
    private Prefs prefs;

    private Context context;

    public static synchronized AppPrefsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppPrefsManager(context);
        }
        return instance;
    }

    private AppPrefsManager(Context context) {
        this.prefs = AppPrefsOpenHelper.getInstance(context).getPrefs();

        this.context = context;
    }


    public UserPrefsManager getUserPrefsManager() {
        // A signed-in user with a positive id gets a store whose name UserPrefsOpenHelper derives
        // from that id; otherwise the no-argument UserPrefsManager constructor is used.
        if (hasSession() && getUserId() > 0) {
            return new UserPrefsManager(
                    context,
                    UserPrefsOpenHelper.getUserPersonalizedPrefsName(getUserId()));
        } else {
            return new UserPrefsManager(context);
        }
    }


    /**
     * 是否全透明式的状态栏
     */
    public boolean isSteepStatusbar() {
        // An absent key reads as true, so the transparent status bar is on until turned off.
        return prefs.getBoolean(STEEP_STATUSBAR, true);
    }


    /**
     * 设置状态栏样式
     */
    public void setSteepStatusbar(boolean steepStatusbar) {
        prefs.putBoolean(STEEP_STATUSBAR, steepStatusbar);
    }

    public boolean isSetPasscode() {
        return prefs.getBoolean(SET_PASSCODE, false);
    }

    public void setPasscodeEnabled(boolean setPasscode) {
        prefs.putBoolean(SET_PASSCODE, setPasscode);
    }

    public String getPasscode() {
        // Null when none is saved; the enabled flag lives under SET_PASSCODE and is not touched
        // here.
        return prefs.getString(PASSCODE, null);
    }

    public void setPasscode(String passcode) {
        prefs.putString(PASSCODE, passcode);
    }

    public boolean isFirstLaunch() {
        // Stays true until setFirstLaunch(false) is stored.
        return prefs.getBoolean(key_IS_FIRST_LAUNCH, true);
    }

    public void setFirstLaunch(boolean isFirstLaunch) {
        prefs.putBoolean(key_IS_FIRST_LAUNCH, isFirstLaunch);
    }

    public String getLastLoginEmail() {
        // Kept apart from the user keys, so logout leaves it for the next login screen.
        return prefs.getString(key_last_login_email, null);
    }

    public void setLastLoginEmail(String email) {
        prefs.putString(key_last_login_email, email);
    }

    /**
     * 返回用户的电子邮件
     */
    public String getUserEmail() {
        return prefs.getString(USER_EMAIL, null);
    }

    public String getUserToken() {
        return prefs.getString(USER_TOKEN, null);
    }


    /**
     * 返回用户ID
     */
    public long getUserId() {
        // 0 when no user is stored; getUser and getUserPrefsManager treat any id of 0 or less as
        // no user.
        return prefs.getLong(USER_ID, 0);
    }

    public int getUserMaxTransactionCount() {
        // These limits read 0 when absent, the same defaults getUser uses.
        return prefs.getInt(USER_MAX_TRANSACTION_COUNT, 0);
    }

    public int getUserMaxAccountCount() {
        return prefs.getInt(USER_MAX_ACCOUNT_COUNT, 0);
    }

    public int getUserMaxBudgetCount() {
        return prefs.getInt(USER_MAX_BUDGET_COUNT, 0);
    }

    public int getUserMaxBillCount() {
        return prefs.getInt(USER_MAX_BILL_COUNT, 0);
    }


    public int getUserMaxProjectCount() {
        return prefs.getInt(USER_MAX_PROJECT_COUNT, 0);
    }

    public int getUserMaxCategoryCount() {
        return prefs.getInt(USER_MAX_CATEGORY_COUNT, 0);
    }

    /**
     * 获取服务器时间
     */
    public long getServerTime() {
        // With no saved value the current device time is returned, so callers get a usable
        // timestamp before the server has reported one.
        return prefs.getLong(SERVER_TIME, System.currentTimeMillis());
    }

    /**
     * 设置服务端时间
     */
    public void setServerTime(long serverTime) {
        prefs.putLong(SERVER_TIME, serverTime);
    }

    public User getUser() {
        long userId = this.getUserId();
        String userEmail = this.getUserEmail();
        // A user needs a non-empty email and a positive id; with either missing the result is
        // null, even if other user keys remain.
        if (TextUtils.isEmpty(userEmail) || userId <= 0) {
            return null;
        }
        // The token may be null here; hasSession is what rejects a missing token.
        String userToken = prefs.getString(USER_TOKEN, null);
        int createTime = prefs.getInt(USER_CREATE_TIME, 0);
        int lastLoginTime = prefs.getInt(USER_LAST_LOGIN_TIME, 0);
        // Times are read as int to match User's int fields; level defaults to 1 and each limit to
        // 0.
        int level = prefs.getInt(USER_LEVEL, 1);
        int maxTransactionCount = prefs.getInt(USER_MAX_TRANSACTION_COUNT, 0);
        int maxAccountCount = prefs.getInt(USER_MAX_ACCOUNT_COUNT, 0);
        int maxBudgetCount = prefs.getInt(USER_MAX_BUDGET_COUNT, 0);
        int maxBillCount = prefs.getInt(USER_MAX_BILL_COUNT, 0);
        int maxProjectCount = prefs.getInt(USER_MAX_PROJECT_COUNT, 0);
        int maxCategoryCount = prefs.getInt(USER_MAX_CATEGORY_COUNT, 0);
        return new User(userId, userEmail, createTime, lastLoginTime, level, userToken,
                maxTransactionCount, maxAccountCount, maxBudgetCount, maxBillCount, maxProjectCount, maxCategoryCount);
    }


    public void setUser(User user) {
        // Null removes every user key, which is how logout ends the session; passcode, first
        // launch, last login email, server time and status bar settings stay.
        if (user == null) {
            prefs.remove(USER_ID);
            prefs.remove(USER_EMAIL);
            prefs.remove(USER_TOKEN);
            prefs.remove(USER_CREATE_TIME);
            prefs.remove(USER_LAST_LOGIN_TIME);
            prefs.remove(USER_LEVEL);
            prefs.remove(USER_MAX_TRANSACTION_COUNT);
            prefs.remove(USER_MAX_ACCOUNT_COUNT);
            prefs.remove(USER_MAX_BUDGET_COUNT);
            prefs.remove(USER_MAX_BILL_COUNT);
            prefs.remove(USER_MAX_PROJECT_COUNT);
            prefs.remove(USER_MAX_CATEGORY_COUNT);
        } else {
            // Each field is written to its own key, overwriting the previous user's values one by
            // one.
            prefs.putLong(USER_ID, user.id);
            prefs.putString(USER_EMAIL, user.email);
            prefs.putString(USER_TOKEN, user.token);
            prefs.putInt(USER_CREATE_TIME, user.createTime);
            prefs.putInt(USER_LAST_LOGIN_TIME, user.lastLoginTime);
            prefs.putInt(USER_LEVEL, user.level);
            prefs.putInt(USER_MAX_TRANSACTION_COUNT, user.maxTransactionCount);
            prefs.putInt(USER_MAX_ACCOUNT_COUNT, user.maxAccountCount);
            prefs.putInt(USER_MAX_BUDGET_COUNT, user.maxBudgetCount);
            prefs.putInt(USER_MAX_BILL_COUNT, user.maxBillCount);
            prefs.putInt(USER_MAX_PROJECT_COUNT, user.maxProjectCount);
            prefs.putInt(USER_MAX_CATEGORY_COUNT, user.maxCategoryCount);
        }
    }


    /**
     * 退出登录，删除用户相关的配置信息
     */
    public void logout() {
        setUser(null);
    }


    public boolean hasSession() {
        User user = getUser();
        // Stricter than getUser: a stored user without a token counts as signed out. For example,
        // id 5 with email set but an empty token gives a User from getUser but false here.
        return user != null
                && user.id > 0
                && !TextUtils.isEmpty(user.email)
                && !TextUtils.isEmpty(user.token);
    }

}
