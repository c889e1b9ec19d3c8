/*
 * Reads and writes the app's settings as typed keys in one KeyValueStore obtained from
 * SettingsDbHelper, and each getter passes the store a default for keys that were never written.
 * Most getters pair with a setter on the same key. Some getters combine stored values with other
 * checks: login state from the stored user id and token, premium status from the user session's
 * platform auth, and account info from a given database. Widget configs share one JSON array under
 * "appwidget_configs", matched by each entry's "_config_id". Import templates live in a second
 * JSON array under "import_configs". Login and logout both rewrite the cached user fields and then
 * reload the remote list.
 */
package bravevex.lonicera.settings;

import bravevex.lonicera.model.TransactionType;

import android.Manifest;
import android.content.Context;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.storage.KeyValueStore;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.mactivity.CloudListSync;
import bravevex.lonicera.activity.security.LockTime;
import bravevex.lonicera.analytics.Analytics;
import bravevex.lonicera.appwidget.AppWidgetConfig;
import bravevex.lonicera.appwidget.AppWidgetType;
import bravevex.lonicera.appwidget.WidgetItem;
import bravevex.lonicera.data.account.AccountInfo;
import bravevex.lonicera.data.account.AccountManager;
import bravevex.lonicera.importer.ImportTemplate;
import bravevex.lonicera.model.AppLanguage;
import bravevex.lonicera.model.ConfigJsonUtils;
import bravevex.lonicera.model.DarkThemeMode;
import bravevex.lonicera.model.PlatformAuth;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.model.UserProfile;
import bravevex.lonicera.smallwidget.WidgetConfig;
import bravevex.lonicera.theme.ThemeMode;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.util.LocaleUtils2;
import bravevex.lonicera.util.PermissionRequester;
import bravevex.lonicera.util.PermissionUtils;
import bravevex.lonicera.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 程序设置项
 */
public class AppSettings {
    /**
     * Lazily created singleton; getInstance is synchronized so two threads cannot build two
     * instances.
     */
    private static AppSettings instance;

    /**
     * Kept for later calls that need a Context: the locale default, the profile cache, the device
     * id and the user session. It is whatever Context the first getInstance call passed.
     */
    private Context appContext;
    private KeyValueStore store;

    /**
     * Private so that only getInstance creates it; the store comes from the SettingsDbHelper
     * singleton, so all reads and writes go to one database.
     */
    private AppSettings(Context appContext) {
        this.store = SettingsDbHelper.getInstance(appContext).getStore();
        this.appContext = appContext;
    }

    /**
     * The first caller's context is held in a static field for the life of the process; later
     * calls return the same object whatever context they pass.
     */
    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context);
        }
        return instance;
    }

    public boolean isPasscodeError() {
        return store.get("passcode_error", false);
    }

    public void setPasscodeError(boolean passcodeError) {
        store.put("passcode_error", passcodeError);
    }

    public int getPasscodeRetryTimes() {
        // Defaults to 6 until a value is stored; resetPasscodeRetryTimes writes the same 6 back.
        return store.get("passcode_retry_times", 6);
    }

    public void setPasscodeRetryTimes(int passcodeRetryTimes) {
        store.put("passcode_retry_times", passcodeRetryTimes);
    }

    public void resetPasscodeRetryTimes() {
        setPasscodeRetryTimes(6);
    }

    public boolean isPasscodeSet() {
        return store.get("set_passcode", false);
    }

    public void setPasscodeSet(boolean passcodeSet) {
        store.put("set_passcode", passcodeSet);
    }

    public String getPasscode() {
        // null when no passcode has been stored.
        return store.get("passcode", null);
    }

    public void setPasscode(String passcode) {
        store.put("passcode", passcode);
    }

    public String getGesturePasscode() {
        return store.get("gesture_passcode", null);
    }

    public void setGesturePasscode(String passcode) {
        store.put("gesture_passcode", passcode);
    }

    public LockTime getPasscodeLockTime() {
        // Stored as a number of seconds and mapped back through LockTime.fromSeconds; when unset,
        // the S30 entry's seconds are used.
        return LockTime.fromSeconds(store.get("passcode_lock_time", LockTime.S30.seconds));
    }

    public void setPasscodeLockTime(LockTime passcodeLockTime) {
        store.put("passcode_lock_time", passcodeLockTime.seconds);
    }

    public boolean isDisplayTransactionTime() {
        return store.get("display_transaction_time", true);
    }

    public void setDisplayTransactionTime(boolean displayTransactionTime) {
        store.put("display_transaction_time", displayTransactionTime);
    }

    public boolean isDisplayRecorded() {
        return store.get("display_recorded", true);
    }

    public void setDisplayRecorded(boolean displayRecorded) {
        store.put("display_recorded", displayRecorded);
    }

    public boolean isDisplayAccountBalance() {
        return store.get("display_account_balance", true);
    }

    public void setDisplayAccountBalance(boolean displayAccountBalance) {
        store.put("display_account_balance", displayAccountBalance);
    }

    public boolean isDisplayProject() {
        return store.get("display_project", true);
    }

    public void setDisplayProject(boolean displayProject) {
        store.put("display_project", displayProject);
    }

    public boolean isDisplayMerchant() {
        return store.get("display_merchant", true);
    }

    public void setDisplayMerchant(boolean displayMerchant) {
        store.put("display_merchant", displayMerchant);
    }

    public boolean isDisplayTag() {
        return store.get("display_tag", true);
    }

    public void setDisplayTag(boolean displayTag) {
        store.put("display_tag", displayTag);
    }

    public boolean isDisplayPicture() {
        return store.get("display_picture", true);
    }

    public void setDisplayPicture(boolean displayPicture) {
        store.put("display_picture", displayPicture);
    }

    /**
     * 是否显示金额千分位分割符
     */
    public boolean isThousandsSeparator() {
        // The default depends on the current locale: if LocaleUtils2 reports that the locale uses
        // no thousands separator, the default is false, otherwise true. A stored value overrides
        // either default.
        return store.get("thousands_separator", !LocaleUtils2.usesNoThousandsSeparator(appContext));
    }

    /**
     * 设置是否显示金额千分位分割符
     */
    public void setThousandsSeparator(boolean thousandsSeparator) {
        store.put("thousands_separator", thousandsSeparator);
    }

    /**
     * 是否保留两位小数
     */
    public boolean isForceTwoDecimalPlaces() {
        return store.get("force_two_decimal_places", false);
    }

    /**
     * 设置是否保留两位小数
     */
    public void setForceTwoDecimalPlaces(boolean forceTwoDecimalPlaces) {
        store.put("force_two_decimal_places", forceTwoDecimalPlaces);
    }

    public FormatStyle getFormatStyle() {
        // FormatStyle is not stored on its own but derived from the force_two_decimal_places flag:
        // true gives TWO_DECIMALS, false gives DEFAULT.
        return isForceTwoDecimalPlaces() ? FormatStyle.TWO_DECIMALS : FormatStyle.DEFAULT;
    }

    public void setFormatStyle(FormatStyle formatStyle) {
        // Any style other than TWO_DECIMALS stores false, so it reads back as DEFAULT.
        setForceTwoDecimalPlaces(formatStyle == FormatStyle.TWO_DECIMALS);
    }

    /**
     * 是否显示货币符号
     */
    public boolean isDisplayCurrencySymbol() {
        return store.get("display_currency_symbol", false);
    }

    /**
     * 设置是否显示货币符号
     */
    public void setDisplayCurrencySymbol(boolean displayCurrencySymbol) {
        store.put("display_currency_symbol", displayCurrencySymbol);
    }

    /**
     * 是否设置了指纹解锁
     */
    public boolean isFingerprintUnlockEnabled(Context context, SQLiteDatabase db) {
        // Every check must pass: fingerprint permission, fingerprint hardware, an enrolled
        // fingerprint and an enabled account. The stored flag alone never turns fingerprint unlock on.
        boolean hasPermission = PermissionRequester.hasPermissions(context, new String[]{Manifest.permission.USE_FINGERPRINT});
        if (!hasPermission) return false;
        // Storage write and read access are checked too; if either is missing, the result is false
        // even when the stored flag is true.
        if (!PermissionUtils.canWrite(context)) return false;
        if (!PermissionUtils.canRead(context)) return false;
        // The account record is read from the given database; a missing or disabled account turns
        // unlock off.
        AccountInfo accountInfo = AccountManager.getAccountInfo(db);
        if (accountInfo == null) return false;
        if (!accountInfo.enabled) return false;
        // Reached only after every earlier check passed; the flag itself defaults to false.
        return store.get("use_fingerprint_unlock", false);
    }

    public void setUseFingerprintUnlock(boolean useFingerprintUnlock) {
        store.put("use_fingerprint_unlock", useFingerprintUnlock);
    }

    /**
     * 是否设置了手势解锁
     */
    public boolean isGesturePasscodeEnabled(SQLiteDatabase db) {
        // Same account gate as fingerprint unlock, but without any permission checks.
        AccountInfo accountInfo = AccountManager.getAccountInfo(db);
        if (accountInfo == null) return false;
        if (!accountInfo.enabled) return false;
        return store.get("use_gesture_passcode", false);
    }

    public void setUseGesturePasscode(boolean useGesturePasscode) {
        store.put("use_gesture_passcode", useGesturePasscode);
    }

    public boolean isFirstLaunch() {
        return store.get("is_first_launch", true);
    }

    public void setFirstLaunch(boolean firstLaunch) {
        store.put("is_first_launch", firstLaunch);
    }

    public String getLastSelectedFilePath() {
        return store.get("last_selected_file_path", null);
    }

    public void setLastSelectedFilePath(String path) {
        store.put("last_selected_file_path", path);
    }

    public String getLastLoginEmail() {
        return store.get("last_login_email", null);
    }

    public void setLastLoginEmail(String email) {
        store.put("last_login_email", email);
    }

    public boolean isParentCategorySelection() {
        // When secondary categories are closed in the user session, the stored value is ignored
        // and parent-only selection is forced to true.
        if (!getUserSession().isSecondaryCategoryOpen()) {
            return true;
        }
        return store.get("parent_category_selection", true);
    }

    public void setParentCategorySelection(boolean parentCategorySelection) {
        store.put("parent_category_selection", parentCategorySelection);
    }

    public String getUserEmail() {
        return store.get("user_email", null);
    }

    public String getUserWeixinId() {
        return store.get("user_weixin_id", null);
    }

    public String getUserQqId() {
        return store.get("user_qq_id", null);
    }

    public String getUserWeiboId() {
        return store.get("user_weibo_id", null);
    }

    public String getUserGoogleId() {
        return store.get("user_google_id", null);
    }

    public String getUserWeixinName() {
        return store.get("user_weixin_name", null);
    }

    public String getUserQqName() {
        return store.get("user_qq_name", null);
    }

    public String getUserWeiboName() {
        return store.get("user_weibo_name", null);
    }

    public String getUserGoogleName() {
        return store.get("user_google_name", null);
    }

    public String getUserToken() {
        return store.get("user_token", null);
    }

    public void logout() {
        // Logging out is the same as saving a null account: every cached user key is removed and
        // the analytics user id is blanked.
        saveUserInfo(null);
        CloudListSync.loadRemoteList();
    }

    public void saveUserInfo(UserAccount userAccount) {
        // Passing null removes the user keys; otherwise each account field is written under its
        // own user_ key. Both branches set the analytics user id and then reload the remote list.
        if (userAccount == null) {
            store.remove("user_id");
            store.remove("user_email");
            store.remove("user_weixin_id");
            store.remove("user_qq_id");
            store.remove("user_google_id");
            store.remove("user_weibo_id");
            store.remove("user_weixin_name");
            store.remove("user_qq_name");
            store.remove("user_weibo_name");
            store.remove("user_google_name");
            store.remove("user_token");
            store.remove("user_createTime");
            store.remove("user_lastLoginTime");
            store.remove("user_level");
            store.remove("user_max_transaction_count");
            store.remove("user_max_account_count");
            store.remove("user_max_budget_count");
            store.remove("user_max_bill_count");
            store.remove("user_max_project_count");
            store.remove("user_max_category_count");

            // An empty string replaces the analytics user id once the account is cleared.
            Analytics.setUserId("");
        } else {
            store.put("user_id", userAccount.id);
            store.put("user_email", userAccount.email);
            store.put("user_weixin_id", userAccount.weixinId);
            store.put("user_qq_id", userAccount.qqId);
            store.put("user_google_id", userAccount.googleId);
            store.put("user_weibo_id", userAccount.weiboId);
            store.put("user_weixin_name", userAccount.weixinName);
            store.put("user_qq_name", userAccount.qqName);
            store.put("user_weibo_name", userAccount.weiboName);
            store.put("user_google_name", userAccount.googleName);
            store.put("user_token", userAccount.token);
            store.put("user_createTime", userAccount.createTime);
            store.put("user_lastLoginTime", userAccount.lastLoginTime);
            store.put("user_level", userAccount.level);
            store.put("user_max_transaction_count", userAccount.maxTransactionCount);
            store.put("user_max_account_count", userAccount.maxAccountCount);
            store.put("user_max_budget_count", userAccount.maxBudgetCount);
            store.put("user_max_bill_count", userAccount.maxBillCount);
            store.put("user_max_project_count", userAccount.maxProjectCount);
            store.put("user_max_category_count", userAccount.maxCategoryCount);

            // Concatenating with "" turns the numeric id into its decimal string; for example, id
            // 42 becomes "42".
            Analytics.setUserId(userAccount.id + "");
        }

        CloudListSync.loadRemoteList();
    }

    public long getUserId() {
        // 0 means no user; isLoggedIn treats any id of 0 or less as logged out.
        return store.get("user_id", 0l);
    }

    public boolean isLoggedIn() {
        // A login needs both a positive user id and a non-empty token; an id of 5 with a null or
        // empty token still counts as logged out.
        if (getUserId() <= 0) return false;
        return !TextUtils.isEmpty(getUserToken());
    }

    public long getAppRunningVersion() {
        // -1 means no running version has been recorded yet.
        return store.get("app_running_version", -1l);
    }

    public void setAppRunningVersion(long appRunningVersion) {
        store.put("app_running_version", appRunningVersion);
    }

    public long getServerVersionCode() {
        return store.get("server_version_code", 0l);
    }

    public void setServerVersionCode(long serverVersionCode) {
        store.put("server_version_code", serverVersionCode);
    }

    public long getLastNotifyUpdateTime() {
        return store.get("last_notify_update_time", 0l);
    }

    public void setLastNotifyUpdateTime(long lastNotifyUpdateTime) {
        store.put("last_notify_update_time", lastNotifyUpdateTime);
    }

    public long getLastExchangeRateUpdateTime() {
        // -1 when exchange rates have never been updated.
        return store.get("last_exchange_rate_update_time", -1l);
    }

    public void setLastExchangeRateUpdateTime(long lastExchangeRateUpdateTime) {
        store.put("last_exchange_rate_update_time", lastExchangeRateUpdateTime);
    }

    public void setServerTime(long serverTime) {
        store.put("server_time", serverTime);
    }

    public boolean isPrivateUserAgreed() {
        return store.get("private_user_agreed", false);
    }

    public void setPrivateUserAgreed(boolean agreed) {
        store.put("private_user_agreed", agreed);
    }

    public boolean isHelpArticlesRead() {
        return store.get("help_articles_read", false);
    }

    public void setHelpArticlesRead(boolean read) {
        store.put("help_articles_read", read);
    }

    public void saveAppWidgetConfig(AppWidgetConfig widgetConfig) {
        // A null config is ignored. Otherwise ConfigJsonUtils merges it into the stored JSON
        // array, which may still be null, and the whole array is written back.
        if (widgetConfig == null) return;

        String configsJSON = store.get("appwidget_configs", null);
        configsJSON = ConfigJsonUtils.putConfig(configsJSON, widgetConfig);
        store.put("appwidget_configs", configsJSON);
    }

    public void removeAppWidgetConfig(int appWidgetId) {
        String configsJSON = store.get("appwidget_configs", null);
        // The widget id is turned into a string because entries are matched by their "_config_id"
        // string.
        configsJSON = ConfigJsonUtils.removeConfig(configsJSON, String.valueOf(appWidgetId));
        store.put("appwidget_configs", configsJSON);
    }


    /**
     * 小部件的设置与桌面部件的设置存在一起，键为小部件 id
     */
    public void setWidgetConfig(int appWidgetId, WidgetConfig widgetConfig) {
        // The id is set on the config before the merge, so the saved entry belongs to this widget.
        widgetConfig.appWidgetId = appWidgetId;
        String configsJSON = store.get("appwidget_configs", null);
        store.put("appwidget_configs", ConfigJsonUtils.putConfig(configsJSON, widgetConfig));
    }

    /**
     * 没有保存过或读不出时返回 null
     */
    public WidgetConfig loadWidgetConfig(Context context, int appWidgetId) {
        JSONObject json = ConfigJsonUtils.findConfig(store.get("appwidget_configs", null), String.valueOf(appWidgetId));
        if (json != null) {
            try {
                // A malformed entry makes the constructor throw; the stack trace is printed and
                // null is returned.
                return new WidgetConfig(context, json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 保存了设置的部件的 id
     */
    public List<Integer> getWidgetIds() {
        List<Integer> ids = new ArrayList<>();
        try {
            // An unset key parses as an empty array, which gives an empty list.
            JSONArray array = new JSONArray(store.get("appwidget_configs", "[]"));
            for (int i = 0; i < array.length(); i++) {
                // Elements that are not objects are skipped, because optJSONObject returns null
                // for them.
                JSONObject json = array.optJSONObject(i);
                if (json != null) {
                    // A missing or non-numeric "_config_id" throws NumberFormatException. That
                    // ends the loop, but the ids collected before that entry are still returned.
                    ids.add(Integer.parseInt(json.optString("_config_id")));
                }
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
        return ids;
    }

    /**
     * 恢复备份后把旧 id 的设置移到新 id 下；旧 id 没有设置时返回 false
     */
    public boolean restoreWidget(Context context, int oldWidgetId, int newWidgetId) {
        String configsJSON = store.get("appwidget_configs", null);
        JSONObject json = ConfigJsonUtils.findConfig(configsJSON, String.valueOf(oldWidgetId));
        if (json == null) {
            return false;
        }
        try {
            // Both the lookup key "_config_id" (a string) and the "appWidgetId" field (a number)
            // are rewritten, so later lookups by the new id find the entry.
            json.put("_config_id", String.valueOf(newWidgetId));
            json.put("appWidgetId", newWidgetId);
        } catch (JSONException e) {
            return false;
        }
        // The old entry is removed from the array text before the updated copy is appended, so the
        // config appears once, under the new id.
        configsJSON = ConfigJsonUtils.removeConfig(configsJSON, String.valueOf(oldWidgetId));
        try {
            // If the remaining array cannot be parsed, the store is left unchanged and false is
            // returned.
            JSONArray array = new JSONArray(configsJSON);
            array.put(json);
            store.put("appwidget_configs", array.toString());
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    /**
     * Like loadWidgetConfig, but builds an AppWidgetConfig that reads from the given database.
     * Returns null when no entry exists or the entry cannot be parsed.
     */
    public AppWidgetConfig loadAppWidgetConfig(SQLiteDatabase db, int appWidgetId) {
        String configsJSON = store.get("appwidget_configs", null);
        JSONObject configJSONObject = ConfigJsonUtils.findConfig(configsJSON, String.valueOf(appWidgetId));
        if (configJSONObject != null) {
            try {
                return new AppWidgetConfig(db, configJSONObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public List<ImportTemplate> getImportConfigs(Context context) {
        String json = store.get("import_configs", null);
        // On first use, when the key is unset or empty, four built-in templates are created in a
        // fixed order and saved, so later calls read them back from the store.
        if (TextUtils.isEmpty(json)) {
            List<ImportTemplate> configs = new ArrayList<>();
            configs.add(ImportTemplate.createAlipayTemplate(context));
            configs.add(ImportTemplate.createWeixinTemplate(context));
            configs.add(ImportTemplate.createSproutsTemplate(context));
            configs.add(ImportTemplate.createCustomTemplate(context));
            saveImportConfigs(configs);
            return configs;
        }

        try {
            JSONArray jsonArray = new JSONArray(json);
            List<ImportTemplate> configs = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); ++i) {
                // getJSONObject throws if any element is not an object, and the whole method then
                // returns null rather than a partial list.
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                ImportTemplate config = new ImportTemplate(jsonObject);
                configs.add(config);
            }
            // Templates marked deleted are dropped, and i-- keeps the index on the element that
            // slid into the freed slot. For [A, B(deleted), C], removing index 1 moves C there,
            // and i-- followed by ++i checks index 1 again.
            for (int i = 0; i < configs.size(); ++i) {
                ImportTemplate config = configs.get(i);
                if (config.deleted) {
                    configs.remove(i--);
                }
            }
            return configs;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // null only when the stored JSON cannot be parsed.
        return null;
    }

    public ImportTemplate findImportConfig(Context context, long templateId) {
        List<ImportTemplate> configs = getImportConfigs(context);
        if (configs == null || configs.isEmpty()) return null;

        for (int i = 0; i < configs.size(); ++i) {
            ImportTemplate config = configs.get(i);
            // The first template with a matching id wins.
            if (config.templateId == templateId && !config.deleted) {
                return config;
            }
        }

        return null;
    }

    public ImportTemplate getSelectedImportConfig(Context context) {
        List<ImportTemplate> configs = getImportConfigs(context);
        if (configs == null || configs.isEmpty()) return null;

        // The list is scanned from the end, so the last used template in list order is returned;
        // with [A used, B, C used] the result is C.
        for (int i = configs.size() - 1; i >= 0; --i) {
            ImportTemplate config = configs.get(i);
            if (config.hasUsed && !config.deleted) {
                return config;
            }
        }

        return null;
    }

    public void saveImportConfigs(List<ImportTemplate> configs) {
        // A null or empty list stores null, which makes the next getImportConfigs recreate the
        // built-in templates. A template whose toJson throws is left out of the saved array.
        String json = null;
        if (configs != null && !configs.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < configs.size(); ++i) {
                try {
                    JSONObject jsonObject = configs.get(i).toJson();
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            json = jsonArray.toString();
        }


        store.put("import_configs", json);
    }

    public void updateImportConfig(Context context, ImportTemplate importTemplate) {
        // The list read here already excludes deleted templates, so saving it drops those from the
        // store. The template with the same templateId is swapped in at its old position; if none
        // matches, the list is saved unchanged.
        List<ImportTemplate> configs = getImportConfigs(context);
        if (configs == null || configs.isEmpty()) return;

        for (int i = 0; i < configs.size(); ++i) {
            ImportTemplate config = configs.get(i);
            if (importTemplate.templateId == config.templateId) {
                configs.remove(i);
                configs.add(i, importTemplate);
                break;
            }
        }

        saveImportConfigs(configs);
    }

    public void disableImportConfig(Context context, ImportTemplate importTemplate) {
        // The template is only flagged and saved through updateImportConfig; the next read of the
        // list filters it out.
        importTemplate.deleted = true;
        updateImportConfig(context, importTemplate);
    }

    public void addImportConfig(Context context, ImportTemplate importTemplate) {
        // If the stored JSON cannot be parsed, a new list is started, and saving it replaces
        // whatever was stored.
        List<ImportTemplate> configs = getImportConfigs(context);
        if (configs == null) {
            configs = new ArrayList<>();
        }
        configs.add(importTemplate);
        saveImportConfigs(configs);
    }

    public AppLanguage getAppLanguage() {
        // Stored as the enum's value string; unset means SYSTEM.
        String appLanguage = store.get("app_language", AppLanguage.SYSTEM.value);
        return AppLanguage.fromValue(appLanguage);
    }

    public void setAppLanguage(AppLanguage appLanguage) {
        store.put("app_language", appLanguage.value);
    }

    /**
     * 会员特权生效时，获取当前设置的皮肤
     */
    public ThemeMode getSkinStyle() {
        // Non-premium users always get DEFAULT, whatever skin is stored; the stored choice applies
        // again once premium is valid.
        if (!isPremium()) {
            return ThemeMode.DEFAULT;
        }
        int skinStyle = store.get("app_skin_style", ThemeMode.DEFAULT.value);
        return ThemeMode.fromValue(skinStyle);
    }

    /**
     * 获取皮肤样式，自动夜间模式生效时返回夜间皮肤
     *
     * @param configuration 用于判断夜间模式
     * @return 皮肤
     */
    public ThemeMode getSkinStyle(Configuration configuration) {
        // Auto dark mode takes priority over the chosen skin: when it is active for this
        // configuration, NIGHT is returned.
        if (getAutoDarkTheme().isActive(configuration)) {
            return ThemeMode.NIGHT;
        }
        return getSkinStyle();
    }

    public void setSkinStyle(ThemeMode themeMode) {
        store.put("app_skin_style", themeMode.value);
    }

    public DarkThemeMode getAutoDarkTheme() {
        // Same premium gate as the skin: non-premium reads always give NONE.
        if (!isPremium()) {
            return DarkThemeMode.NONE;
        }
        int appTheme = store.get("auto_dark_theme", DarkThemeMode.NONE.value);
        return DarkThemeMode.fromValue(appTheme);
    }

    public void setAutoDarkTheme(DarkThemeMode darkThemeMode) {
        store.put("auto_dark_theme", darkThemeMode.value);
    }

    /**
     * 获取用户展示的姓名
     */
    public String getUserDisplayName() {
        // Logged-out users get null. Otherwise the cached profile nickname is preferred; without
        // one, the login email with its domain stripped is used.
        if (!isLoggedIn()) return null;

        UserProfile userProfile = LoniceraApplication.from(appContext).getProfileCache().loadUserProfile();
        if (userProfile != null && !TextUtils.isEmpty(userProfile.nickname)) {
            return userProfile.nickname;
        }

        return StringUtils.stripEmailDomain(getUserEmail());
    }

    /**
     * 记录优惠时，该类交易的金额是否已含优惠
     */
    public boolean isAmountIncludeDiscount(TransactionType type) {
        // One flag per transaction type, keyed by appending the type code to the prefix.
        return store.get("amount_include_discount_" + type.code, false);
    }

    public void setAmountIncludeDiscount(TransactionType type, boolean included) {
        store.put("amount_include_discount_" + type.code, included);
    }

    /**
     * 分类管理页的批量处理名称提示是否不再显示
     */
    public boolean isCategoryTipShown() {
        return store.get("category_tip_shown", false);
    }

    public void setCategoryTipShown(boolean shown) {
        store.put("category_tip_shown", shown);
    }

    /**
     * 非会员可以试用的次数(如批量处理分类名称)
     */
    public int getTrialLimit() {
        // Fixed at 3; hasTrial compares the stored use count against it.
        return 3;
    }

    /**
     * 会员不需要试用；非会员还有试用次数时为 true
     */
    public boolean hasTrial() {
        // Counts only stored uses: with a limit of 3, counts 0 to 2 give true and 3 or more give
        // false.
        return store.get("trial_used", 0) < getTrialLimit();
    }

    public void useTrial() {
        // Uses by premium users are not counted, so their trial count stays as it was.
        if (!isPremium()) {
            store.put("trial_used", store.get("trial_used", 0) + 1);
        }
    }

    /**
     * 是否是高级版用户
     */
    public boolean isPremium() {
        // Needs a login and a valid platform auth from the user session; a missing auth counts as
        // not premium.
        if (!isLoggedIn()) return false;
        PlatformAuth platformAuth = getUserSession().getPlatformAuth();
        if (platformAuth == null) return false;
        return platformAuth.valid;
    }

    /**
     * The VIP gate: the same check as isPremium.
     */
    public boolean isVip() {
        return isPremium();
    }

    /**
     * 自动记账是否开启
     */
    public boolean isAutoAccountingEnabled() {
        return store.get("auto_accounting_enabled", false);
    }

    public void setAutoAccountingEnabled(boolean value) {
        store.put("auto_accounting_enabled", value);
    }

    /**
     * 自动记账磁贴是否已添加
     */
    public boolean isAutoTileAdded() {
        return store.get("auto_tile_added", false);
    }

    public void setAutoTileAdded(boolean value) {
        store.put("auto_tile_added", value);
    }

    /**
     * 截屏记账磁贴是否已添加
     */
    public boolean isScreenTileAdded() {
        return store.get("screen_tile_added", false);
    }

    public void setScreenTileAdded(boolean value) {
        store.put("screen_tile_added", value);
    }

    public boolean isAutoSetting42Enabled() {
        return store.get("auto_setting_4_2", false);
    }

    public void setAutoSetting42Enabled(boolean value) {
        store.put("auto_setting_4_2", value);
    }

    public boolean isAutoSetting43Enabled() {
        return store.get("auto_setting_4_3", false);
    }

    public void setAutoSetting43Enabled(boolean value) {
        store.put("auto_setting_4_3", value);
    }

    public boolean isAutoSetting44Enabled() {
        return store.get("auto_setting_4_4", false);
    }

    public void setAutoSetting44Enabled(boolean value) {
        store.put("auto_setting_4_4", value);
    }

    public boolean isAutoSetting51Enabled() {
        return store.get("auto_setting_5_1", false);
    }

    public void setAutoSetting51Enabled(boolean value) {
        store.put("auto_setting_5_1", value);
    }

    /**
     * 批量识别账单后是否显示识别出的原文
     */
    public boolean isRecognitionTextVisible() {
        return store.get("recognition_text_visible", true);
    }

    /**
     * 智能助理记账会话打开键盘时是否自动开始语音输入
     */
    public boolean isVoiceAutoStartEnabled() {
        return store.get("voice_auto_start", false);
    }

    /**
     * 非高级版用户可免费试用图片识别账单的次数
     */
    public boolean hasRecognitionTrial() {
        // A separate counter from trial_used, with its own limit of 3: counts 0, 1 and 2 allow
        // another try.
        return store.get("recognition_used_count", 0) < 3;
    }

    public void markRecognitionUsed() {
        // Increments whether or not the user is premium, unlike useTrial.
        store.put("recognition_used_count", store.get("recognition_used_count", 0) + 1);
    }

    public boolean isAccountHideAssets() {
        return store.get("account_hide_assets", false);
    }

    public void setAccountHideAssets(boolean hideAssets) {
        store.put("account_hide_assets", hideAssets);
    }

    public void setDisplayParentCategory(boolean displayParentCategory) {
        store.put("display_parent_category", displayParentCategory);
    }

    public boolean isDisplayParentCategory() {
        return store.get("display_parent_category", false);
    }

    public boolean isSteepStatusbar() {
        return store.get("steep_statusbar", true);
    }

    /**
     * The folder chosen for local backups; null leaves the choice to the backup config.
     */
    public String getBackupLocation() {
        return store.get("backup_location", null);
    }

    public boolean isShowAllCategories() {
        return store.get("show_all_categories", false);
    }

    public boolean isGuideSkipped() {
        return store.get("guide_skipped", false);
    }

    public boolean isGroupEnabled() {
        return store.get("group_enabled", true);
    }

    /**
     * The id that the login sends for this device, so the server can tell this device's sessions
     * apart.
     */
    public String getDeviceId() {
        // Delegates to KeyboardUtils with the context held by this singleton.
        return KeyboardUtils.getDeviceId(appContext);
    }

    public boolean hasUserEmail() {
        // Needs both a login and a non-empty stored email.
        if (!isLoggedIn()) return false;
        String userEmail = getUserEmail();
        return !TextUtils.isEmpty(userEmail);
    }

    public ReminderSettings getUserSession() {
        // A new ReminderSettings is built on each call. Logged-out users get one without a
        // session; otherwise the session comes from UserSessionFactory for the stored user id.
        if (!isLoggedIn() || getUserId() <= 0) {
            return new ReminderSettings(appContext);
        }
        return new ReminderSettings(appContext, UserSessionFactory.create(getUserId()));
    }

    public KeyValueStore getStore() {
        // Exposes the shared store so other code can read or write keys directly, outside these
        // typed accessors.
        return store;
    }

    // 默认小部件及可选小部件列表
    public static final WidgetItem todayExpenseWidget = new WidgetItem(AppWidgetType.TODAY_EXPENSE);
    /**
     * Widget types listed for selection; todayExpenseWidget above is a separate instance of the
     * same type as the first entry.
     */
    public static final WidgetItem[] widgetTypes = {
            new WidgetItem(AppWidgetType.TODAY_EXPENSE),
            new WidgetItem(AppWidgetType.MONTH_EXPENSE),
            new WidgetItem(AppWidgetType.ASSETS_NET),
    };
}
