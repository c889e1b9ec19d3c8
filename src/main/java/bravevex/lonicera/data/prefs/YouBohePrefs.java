/*
 * Keeps the current user's account fields, a server time, passcode settings and the last-used
 * account and category IDs in one key-value Prefs store obtained from PrefsHelper. One shared
 * instance wraps that store, so every caller reads and writes the same keys. setUser writes the
 * twelve user keys one by one. getUser reads them back into a User, returning null unless a
 * positive id and a non-empty email are both stored. hasSession builds on getUser and also
 * requires a token, while setUser(null) and logout are the two ways user data is removed.
 */
package bravevex.lonicera.data.prefs;

import android.content.Context;
import android.text.TextUtils;

import bravevex.lonicera.data.bean.User;
import bravevex.android.sdk.prefs.Prefs;
import bravevex.lonicera.prefs.PrefsHelper;

/**
 * 用户帐号相关的首选项
 *
 */
public class YouBohePrefs {

    /**
     * 服务器时间
     */
    private static final String SERVER_TIME = "server_time";

    /**
     * 当前用户ID
     */
    private static final String USER_ID = "user_id";
    /**
     * 当前用户帐号
     */
    private static final String USER_EMAIL = "user_email";
    /**
     * 当前用户令牌
     */
    private static final String USER_TOKEN = "user_token";
    /**
     * 当前用户创建时间
     */
    private static final String USER_CREATE_TIME = "user_createTime";
    /**
     * 当前用户最后登录时间
     */
    private static final String USER_LAST_LOGIN_TIME = "user_lastLoginTime";
    /**
     * 当前用户级别
     */
    private static final String USER_LEVEL = "user_level";
    /**
     * 允许用户创建的最大流水记录数量
     */
    private static final String USER_MAX_TRANSACTION_COUNT = "user_max_transaction_count";
    /**
     * 允许用户创建的最大帐户数量
     */
    private static final String USER_MAX_ACCOUNT_COUNT = "user_max_account_count";
    /**
     * 允许用户创建的最大预算数量
     */
    private static final String USER_MAX_BUDGET_COUNT = "user_max_budget_count";
    /**
     * 允许用户创建的最大账单数量
     */
    private static final String USER_MAX_BILL_COUNT = "user_max_bill_count";
    /**
     * 允许用户创建的最大项目数量
     */
    private static final String USER_MAX_PROJECT_COUNT = "user_max_project_count";
    /**
     * 允许用户创建的最大分类数量
     */
    private static final String USER_MAX_CATEGORY_COUNT = "user_max_category_count";

    /**
     * 是否启用登录密码 *
     */
    public static final String SET_PASSCODE = "set_passcode";

    /**
     * 登录密码 *
     */
    public static final String PASSCODE = "passcode";

    /**
     * 最后一次使用的支出账户ID *
     */
    private static final String LAST_USE_EXPENSE_ACCOUNT_ID =
            "last_use_expense_account_id";
    /**
     * 最后一次使用的收入账户ID *
     */
    private static final String LAST_USE_INCOME_ACCOUNT_ID =
            "last_use_income_account_id";
    /**
     * 最后一次使用的转出账户ID *
     */
    private static final String LAST_USE_OUT_ACCOUNT_ID =
            "last_use_out_account_id";
    /**
     * 最后一次使用的转入账户ID *
     */
    private static final String LAST_USE_IN_ACCOUNT_ID =
            "last_use_in_account_id";

    /**
     * 最后一次使用的支出类别ID *
     */
    private static final String LAST_USE_EXPENSE_CATEGORY_ID =
            "last_use_expense_category_id";
    /**
     * 最后一次使用的收入类别ID *
     */
    private static final String LAST_USE_INCOME_CATEGORY_ID =
            "last_use_income_category_id";
    /**
     * 最后一次使用的转账类别ID *
     */
    private static final String LAST_USE_TRANSFER_CATEGORY_ID =
            "last_use_transfer_category_id";

    /**
     * Shared instance, created on the first getInstance call and kept in this static field
     * afterwards.
     */
    private static YouBohePrefs instance;

    /**
     * Synchronized so two threads calling at once cannot both see null and build two wrappers;
     * once the instance exists, the Context passed on later calls is ignored.
     */
    public static synchronized YouBohePrefs getInstance(Context context) {
        if (instance == null) {
            instance = new YouBohePrefs(context);
        }
        return instance;
    }

    /**
     * Store that every getter and setter goes through; assigned once in the constructor.
     */
    private Prefs prefs;

    private YouBohePrefs(Context context) {
        prefs = PrefsHelper.getInstance(context).getPrefs();
    }

    /**
     * Returns null when no email is stored, for example after setUser(null).
     */
    public String getUserEmail() {
        return prefs.getString(USER_EMAIL, null);
    }

    public String getUserToken() {
        return prefs.getString(USER_TOKEN, null);
    }

    /**
     * 0 means no id is stored; getUser treats any id of 0 or below as no user.
     */
    public long getUserId() {
        return prefs.getLong(USER_ID, 0);
    }

    /**
     * Each max-count getter returns 0 when its key is absent, the same default getUser uses for
     * those fields.
     */
    public int getUserMaxTransactionCount() {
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
     * Falls back to the device clock when no server time has been saved, so this default never
     * yields 0.
     */
    public long getServerTime() {
        return prefs.getLong(SERVER_TIME, System.currentTimeMillis());
    }

    public void setServerTime(long serverTime) {
        prefs.putLong(SERVER_TIME, serverTime);
    }

    /**
     * Reads id and email first, so a missing user costs no further reads.
     */
    public User getUser() {
        long id = getUserId();
        String email = getUserEmail();
        // Example: id 42 with email "" gives null, as does id 0 with any email; the token is not
        // checked here, so a User with a null token can still be returned.
        if (TextUtils.isEmpty(email) || id <= 0) {
            return null;
        }

        String token = prefs.getString(USER_TOKEN, null);
        int createTime = prefs.getInt(USER_CREATE_TIME, 0);
        int lastLoginTime = prefs.getInt(USER_LAST_LOGIN_TIME, 0);
        // Level defaults to 1, unlike the other int fields, which default to 0 when their key is
        // absent.
        int level = prefs.getInt(USER_LEVEL, 1);
        int maxTransactionCount = prefs.getInt(USER_MAX_TRANSACTION_COUNT, 0);
        int maxAccountCount = prefs.getInt(USER_MAX_ACCOUNT_COUNT, 0);
        int maxBudgetCount = prefs.getInt(USER_MAX_BUDGET_COUNT, 0);
        int maxBillCount = prefs.getInt(USER_MAX_BILL_COUNT, 0);
        int maxProjectCount = prefs.getInt(USER_MAX_PROJECT_COUNT, 0);
        int maxCategoryCount = prefs.getInt(USER_MAX_CATEGORY_COUNT, 0);
        return new User(id, email, createTime, lastLoginTime, level, token, maxTransactionCount,
                maxAccountCount, maxBudgetCount, maxBillCount, maxProjectCount, maxCategoryCount);
    }

    /**
     * Writes every user field, including the six limits, so a later getUser returns the same
     * values; a User with id 0 or an empty email is still written, but getUser will then return
     * null.
     */
    public void setUser(User user) {
        // Null removes only the twelve user keys; the server time, passcode keys and last-used IDs
        // are left in place.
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
            return;
        }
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

    /**
     * Calls clear on the shared Prefs store rather than removing the user keys by name as
     * setUser(null) does.
     */
    public void logout() {
        prefs.clear();
    }

    /**
     * Stricter than getUser: besides a positive id and a non-empty email, a non-empty token is
     * required, so a stored user without a token has no session.
     */
    public boolean hasSession() {
        User user = getUser();
        return user != null && user.id > 0 && !TextUtils.isEmpty(user.email) &&
                !TextUtils.isEmpty(user.token);
    }

    /**
     * Returns false until setPasscodeEnabled(true) is called; the passcode value lives under a
     * separate key, so this flag can be true while getPasscode still returns null.
     */
    public boolean isSetPasscode() {
        return prefs.getBoolean(SET_PASSCODE, false);
    }

    public void setPasscodeEnabled(boolean enabled) {
        prefs.putBoolean(SET_PASSCODE, enabled);
    }

    /**
     * Returns null when no passcode has been stored.
     */
    public String getPasscode() {
        return prefs.getString(PASSCODE, null);
    }

    public void setPasscode(String passcode) {
        prefs.putString(PASSCODE, passcode);
    }

    /**
     * -1 signals that no ID has been recorded; every last-used account and category getter uses
     * this same -1 default.
     */
    public long getLastUseExpenseAccountId() {
        return prefs.getLong(LAST_USE_EXPENSE_ACCOUNT_ID, -1);
    }

    /**
     * Overwrites the previous value; nothing here checks that the ID refers to an existing
     * account.
     */
    public void setLastUseExpenseAccountId(long accountId) {
        prefs.putLong(LAST_USE_EXPENSE_ACCOUNT_ID, accountId);
    }

    public long getLastUseIncomeAccountId() {
        return prefs.getLong(LAST_USE_INCOME_ACCOUNT_ID, -1);
    }

    public void setLastUseIncomeAccountId(long accountId) {
        prefs.putLong(LAST_USE_INCOME_ACCOUNT_ID, accountId);
    }

    public long getLastUseOutAccountId() {
        return prefs.getLong(LAST_USE_OUT_ACCOUNT_ID, -1);
    }

    public void setLastUseOutAccountId(long accountId) {
        prefs.putLong(LAST_USE_OUT_ACCOUNT_ID, accountId);
    }

    public long getLastUseInAccountId() {
        return prefs.getLong(LAST_USE_IN_ACCOUNT_ID, -1);
    }

    public void setLastUseInAccountId(long accountId) {
        prefs.putLong(LAST_USE_IN_ACCOUNT_ID, accountId);
    }

    public long getLastUseExpenseCategoryId() {
        return prefs.getLong(LAST_USE_EXPENSE_CATEGORY_ID, -1);
    }

    public void setLastUseExpenseCategoryId(long categoryId) {
        prefs.putLong(LAST_USE_EXPENSE_CATEGORY_ID, categoryId);
    }

    public long getLastUseIncomeCategoryId() {
        return prefs.getLong(LAST_USE_INCOME_CATEGORY_ID, -1);
    }

    public void setLastUseIncomeCategoryId(long categoryId) {
        prefs.putLong(LAST_USE_INCOME_CATEGORY_ID, categoryId);
    }

    public long getLastUseTransferCategoryId() {
        return prefs.getLong(LAST_USE_TRANSFER_CATEGORY_ID, -1);
    }

    public void setLastUseTransferCategoryId(long categoryId) {
        prefs.putLong(LAST_USE_TRANSFER_CATEGORY_ID, categoryId);
    }
}
