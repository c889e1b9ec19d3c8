/*
 * Reads and writes one user's preferences in a KeyValueStore, each under a string key with a
 * default used when the key is unset. Lists are kept as JSON array strings and report configs as
 * JSON objects; text that fails to parse is logged and replaced by an empty list, null or a copy
 * of a default config. Backup configs are loaded and saved by the BackupConfig classes, given this
 * store or this object. Nothing is cached here: getters read the store, or the application, on
 * every call.
 */
package bravevex.lonicera.settings;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.storage.KeyValueStore;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.backup.BackupConfig;
import bravevex.lonicera.backup.BackupConfig2;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.datefilter.DefaultStatConfigs;
import bravevex.lonicera.datefilter.ReportConfig;
import bravevex.lonicera.f.stat.FlowType;
import bravevex.lonicera.f.stat.TransactionStat;
import bravevex.lonicera.model.AccountGroup;
import bravevex.lonicera.model.PlatformAuth;
import bravevex.lonicera.model.ReminderTime;
import bravevex.lonicera.model.SyncInterval;

/**
 * The settings of one user, kept in that user's own store: the current account book, sync and
 * backup options, reminders, display options and the home screen's statistics. Without a
 * signed-in user, the device's store (user 0) is used.
 */
public class ReminderSettings {
    /**
     * Cap on kept search keywords; addSearchHistory drops the oldest beyond it.
     */
    private static final int MAX_SEARCH_HISTORY = 20;

    private final Context context;
    private final KeyValueStore store;

    public ReminderSettings(Context context) {
        // This form always opens user 0's store, whoever is signed in; a user's own store must be
        // passed to the other constructor.
        this(context, UserSessionFactory.create(0));
    }

    public ReminderSettings(Context context, KeyValueStore store) {
        this.context = context;
        this.store = store;
    }

    public KeyValueStore getStore() {
        return store;
    }

    private List<String> getStringList(String key) {
        List<String> list = new ArrayList<>();
        // Unset or empty text gives an empty list, and unparsable text is logged and also gives an
        // empty list. The list is new on each call, so callers may change it freely.
        String text = store.get(key, null);
        if (TextUtils.isEmpty(text)) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    private void putStringList(String key, List<String> list) {
        // A null list is stored as null, not as an empty array.
        store.put(key, list == null ? null : new JSONArray(list).toString());
    }

    /**
     * Empty text, a JSONException or a null from fromJson all end in the default's copy.
     */
    private ReportConfig getReportConfig(String key, ReportConfig defaultConfig) {
        String text = store.get(key, null);
        if (!TextUtils.isEmpty(text)) {
            try {
                ReportConfig config = ReportConfig.fromJson(new JSONObject(text));
                if (config != null) {
                    return config;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return defaultConfig.copy();
    }

    private void putReportConfig(String key, ReportConfig config) {
        try {
            // A null config stores null; a JSONException from toJson is logged and the previous
            // value stays in the store.
            store.put(key, config == null ? null : config.toJson().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ---- account book

    public String getCurrentAccountBookId() {
        // Null when no book id has been stored.
        return store.get("current_account_book_id", null);
    }

    public void setCurrentAccountBookId(String accountBookId) {
        store.put("current_account_book_id", accountBookId);
    }

    /**
     * The currency of the current account book.
     */
    public String getBaseCurrencyCode() {
        // Taken from the application's current book, not from this store, and null when that book
        // is null.
        AccountBook accountBook = LoniceraApplication.from(context).getCurrentAccountBook();
        return accountBook != null ? accountBook.currencyCode : null;
    }

    // ---- sync

    /**
     * Set when local data changed, so that the next automatic sync sends it.
     */
    public boolean isNeedSync() {
        // False in a fresh store, so nothing is reported to sync until a change sets it.
        return store.get("need_sync", false);
    }

    public void setNeedSync(boolean needSync) {
        store.put("need_sync", needSync);
    }

    /**
     * Whether the book's records were taken from the server once, for its change log.
     */
    public boolean isSynced(String accountBookId) {
        // Kept per book under "synced_" plus the book id; an unknown book reads false.
        return store.get("synced_" + accountBookId, false);
    }

    public void setSynced(String accountBookId, boolean synced) {
        store.put("synced_" + accountBookId, synced);
    }

    public boolean isAutoSync() {
        // On unless turned off.
        return store.get("auto_sync", true);
    }

    public void setAutoSync(boolean autoSync) {
        store.put("auto_sync", autoSync);
    }

    public boolean isSyncOnlyWifi() {
        // Off by default, so any connected network is allowed.
        return store.get("sync_only_wifi", false);
    }

    public void setSyncOnlyWifi(boolean onlyWifi) {
        store.put("sync_only_wifi", onlyWifi);
    }

    public SyncInterval getSyncInterval() {
        // An unset name, or one matching no constant, falls back to the first declared
        // SyncInterval, so reordering the enum changes the default.
        String name = store.get("sync_interval", null);
        if (name != null) {
            for (SyncInterval interval : SyncInterval.values()) {
                if (interval.name().equals(name)) {
                    return interval;
                }
            }
        }
        return SyncInterval.values()[0];
    }

    public void setSyncInterval(SyncInterval interval) {
        // Saved by constant name, which is what getSyncInterval matches, so renaming a constant
        // loses a stored choice.
        store.put("sync_interval", interval.name());
    }

    /**
     * The ids of the account books that the sync service holds for this user, as last fetched.
     */
    public List<String> getRemoteIds() {
        return getStringList("remote_ids");
    }

    public void setRemoteIds(List<String> remoteIds) {
        putStringList("remote_ids", remoteIds);
    }

    public PlatformAuth getPlatformAuth() {
        // Empty text gives null, and unparsable JSON is logged and gives null too, so callers
        // cannot tell a broken value from none.
        String text = store.get("platform_auth", null);
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new PlatformAuth(new JSONObject(text));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Kept as the sync service sends it; isPremium reads it back.
     */
    public void savePlatformAuth(PlatformAuth auth) {
        try {
            // A null auth stores null; a JSONException leaves the previous value in place.
            store.put("platform_auth", auth == null ? null : auth.toJson().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ---- backup

    public BackupConfig getBackupConfig() {
        // Loading is delegated to BackupConfig with this user's store.
        return BackupConfig.load(store);
    }

    public void updateBackupConfig(BackupConfig config) {
        // Saving is delegated to the config, which writes into this store.
        config.save(store);
    }

    public BackupConfig2 getBackupConfig(String id) {
        return BackupConfig2.find(this, id);
    }

    public List<BackupConfig2> getBackupConfigs() {
        return BackupConfig2.listAll(this);
    }

    public List<String> getAllowedAccountBookIds() {
        return getStringList("allowed_account_book_ids");
    }

    public void setAllowedAccountBookIds(List<String> ids) {
        putStringList("allowed_account_book_ids", ids);
    }

    /**
     * The account books left unchecked in the account book picker.
     */
    public List<String> getUnCommonAccountBookIds() {
        return getStringList("uncommon_account_book_ids");
    }

    // ---- reminders

    public ReminderTime getReminderTime() {
        try {
            // Stored as an hour number, defaulting to NONE's hour; an hour that fromHour rejects
            // with IllegalArgumentException reads as NONE.
            return ReminderTime.fromHour(store.get("reminder_time", ReminderTime.NONE.hour));
        } catch (IllegalArgumentException e) {
            return ReminderTime.NONE;
        }
    }

    public void setReminderTime(ReminderTime reminderTime) {
        // Only the hour is stored, which is what getReminderTime maps back.
        store.put("reminder_time", reminderTime.hour);
    }

    public long getLastNotifyTime() {
        // Reads 0 when unset.
        return store.get("last_notify_time", 0L);
    }

    public void setLastNotifyTime(long time) {
        store.put("last_notify_time", time);
    }

    public long getLastWeekReportTime() {
        return store.get("last_week_report_time", 0L);
    }

    public void setLastWeekReportTime(long time) {
        store.put("last_week_report_time", time);
    }

    /**
     * The time the main screen was opened before; each call records the present opening.
     */
    public long getLastOpenTime() {
        // A read with a side effect: if 1000 is stored and now is 5000, it returns 1000 and stores
        // 5000, and an immediate second call returns 5000.
        long lastOpenTime = store.get("last_open_time", 0L);
        store.put("last_open_time", System.currentTimeMillis());
        return lastOpenTime;
    }

    // ---- adding transactions

    public long getLastCreateTime() {
        return store.get("last_create_time", 0L);
    }

    public void setLastCreateTime(long time) {
        store.put("last_create_time", time);
    }

    public long getLastDatePosted() {
        return store.get("last_date_posted", 0L);
    }

    public void setLastDatePosted(long time) {
        store.put("last_date_posted", time);
    }

    public long getLastProjectId() {
        return store.get("last_project_id", 0L);
    }

    public void setLastProjectId(long projectId) {
        store.put("last_project_id", projectId);
    }

    /**
     * Whether a transfer's handling charge is recorded under its own category.
     */
    public boolean getHandlingChargeMode() {
        // Reads true when unset.
        return store.get("handling_charge_category", true);
    }

    public int getMaxImageCount() {
        // Defaults to 9 when unset.
        return store.get("max_image_count", 9);
    }

    // ---- categories and display

    /**
     * Whether categories have subcategories (second level).
     */
    public boolean isSecondaryCategoryOpen() {
        return store.get("secondary_category_open", true);
    }

    public void setSecondaryCategoryOpen(boolean open) {
        store.put("secondary_category_open", open);
    }

    /**
     * Whether the group of accounts of this type is shown expanded in the account list.
     */
    public boolean isExpanded(Enum<?> accountType) {
        // Keyed by the constant's name after "expanded_", so any enum works, and constants of two
        // enum types with the same name share one key.
        return store.get("expanded_" + accountType.name(), true);
    }

    public void setExpanded(Enum<?> accountType, boolean expanded) {
        store.put("expanded_" + accountType.name(), expanded);
    }

    public boolean isShowChildCount() {
        return store.get("show_child_count", true);
    }

    public boolean isShowDeleted() {
        return store.get("show_deleted", false);
    }

    public boolean isDebugMode() {
        return store.get("debug_mode", false);
    }

    public boolean isCategoryFilterEnabled() {
        return store.get("category_filter_enabled", true);
    }

    // ---- currencies

    /**
     * The currencies offered first when picking one; with none chosen, the given base currency.
     */
    public List<String> getCommonCurrencyCodes(String baseCurrencyCode) {
        // A saved list is returned as is even without the base currency; the base is added only to
        // an empty list and is not saved back.
        List<String> codes = getStringList("common_currency_codes");
        if (codes.isEmpty() && baseCurrencyCode != null) {
            codes.add(baseCurrencyCode);
        }
        return codes;
    }

    public void setCommonCurrencyCodes(List<String> codes) {
        putStringList("common_currency_codes", codes);
    }

    public String getRateBaseCurrency() {
        // The current book's currency is looked up on every call, even when a value is stored,
        // since the default argument is evaluated first.
        return store.get("rate_base_currency", getBaseCurrencyCode());
    }

    public void setRateBaseCurrency(String currencyCode) {
        store.put("rate_base_currency", currencyCode);
    }

    // ---- home screen statistics

    public ReportConfig getHomeStatConfig() {
        // Without a stored config, the first default statistic is used.
        return getReportConfig("home_stat_config", DefaultStatConfigs.getConfigs().get(0));
    }

    public void saveHomeStatConfig(ReportConfig config) {
        putReportConfig("home_stat_config", config);
    }

    public ReportConfig getCategoryCompareConfig() {
        return getReportConfig("category_compare_config", DefaultStatConfigs.getConfigs().get(0));
    }

    public void saveCategoryCompareConfig(ReportConfig config) {
        putReportConfig("category_compare_config", config);
    }

    /**
     * The two configs compared in the cash flow panel: the income and the expense of the monthly
     * trend.
     */
    public List<ReportConfig> getCashFlowCompareConfigs() {
        // The income default comes from the second default statistic with its flow type set to
        // income and is built on every call; the cast throws ClassCastException if that default is
        // not a TransactionStat.
        TransactionStat income = (TransactionStat) DefaultStatConfigs.getConfigs().get(1).copy();
        income.setFlowType(FlowType.INCOME);
        List<ReportConfig> configs = new ArrayList<>();
        configs.add(getReportConfig("cash_flow_compare_config_1", income));
        // The second slot falls back to that same statistic with its flow type as defined.
        configs.add(getReportConfig("cash_flow_compare_config_2", DefaultStatConfigs.getConfigs().get(1)));
        return configs;
    }

    public void saveCashFlowCompareConfigs(ReportConfig config1, ReportConfig config2) {
        // Each slot is written under its own key, in the order getCashFlowCompareConfigs returns
        // them.
        putReportConfig("cash_flow_compare_config_1", config1);
        putReportConfig("cash_flow_compare_config_2", config2);
    }

    /**
     * Keeps the config of a preset statistic under its name.
     */
    public void saveStatConfig(String statName, ReportConfig config) {
        // Keyed by "stat_config_" plus the statistic's name.
        putReportConfig("stat_config_" + statName, config);
    }

    public List<AccountGroup> getTrackedAccounts() {
        List<AccountGroup> groups = new ArrayList<>();
        String text = store.get("tracked_accounts", null);
        if (TextUtils.isEmpty(text)) {
            return groups;
        }
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                // Each array element is a string holding a JSON object, parsed again into an
                // AccountGroup; a parse error stops the loop and keeps the groups read before it.
                groups.add(new AccountGroup(new JSONObject(array.getString(i))));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return groups;
    }

    public void setTrackedAccounts(List<AccountGroup> groups) {
        // AccountGroup.toJsonString has to write the string-per-element form that
        // getTrackedAccounts parses.
        store.put("tracked_accounts", AccountGroup.toJsonString(groups));
    }

    // ---- search

    public List<String> getSearchHistory() {
        return getStringList("search_history");
    }

    /**
     * The newest keyword comes first; a repeated keyword moves to the front.
     */
    public void addSearchHistory(String keyword) {
        // Null or empty keywords are not recorded.
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        List<String> history = getSearchHistory();
        // With history [b, a, c] and keyword a, a is removed and put first, giving [a, b, c].
        history.remove(keyword);
        history.add(0, keyword);
        // A loop rather than one removal, so a list already over the cap is cut down to 20.
        while (history.size() > MAX_SEARCH_HISTORY) {
            history.remove(history.size() - 1);
        }
        putStringList("search_history", history);
    }

    public void deleteSearchHistory(String keyword) {
        List<String> history = getSearchHistory();
        // Removes the first equal entry; an absent keyword still rewrites the unchanged list.
        history.remove(keyword);
        putStringList("search_history", history);
    }
}
