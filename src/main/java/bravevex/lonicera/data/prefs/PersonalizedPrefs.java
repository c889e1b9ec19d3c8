/*
 * Keeps the user's personalization settings in a Prefs store obtained from
 * PersonalizedPrefsHelper, behind one shared instance returned by getInstance. Each getter reads a
 * key and falls back to a default when nothing is stored, and each setter writes the value back.
 * Lists are stored as comma-joined strings of currency codes or enum nativeInt values. Setting a
 * null or empty list clears the key, so the getter returns the defaults again. The constructor
 * also works out the default export directory, creating it under the storage root if needed.
 */
package bravevex.lonicera.data.prefs;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import bravevex.lonicera.data.bean.AccountType;
import bravevex.lonicera.data.bean.Currencies;
import bravevex.lonicera.data.bean.MainDefaultShowType;
import bravevex.lonicera.data.bean.ReminderType;
import bravevex.lonicera.data.bean.TransactionAttr;
import bravevex.lonicera.prefs.PersonalizedPrefsHelper;
import bravevex.android.sdk.prefs.Prefs;
import bravevex.lonicera.util.KeyboardUtils;

public class PersonalizedPrefs {

    /**
     * These key strings are what locate saved values, so changing one loses whatever was stored
     * under the old string.
     */
    private static final String key_common_currency_codes = "common_currency_codes";
    private static final String key_currency_exchange_rate_base = "currency_exchange_rate_base";
    private static final String key_export_path = "export_path";
    private static final String key_main_default_show = "main_default_show";
    private static final String key_enter_record = "enter_record";
    private static final String key_use_secondary_category = "use_secondary_category";
    private static final String key_open_bohe_echo = "open_bohe_echo";
    private static final String key_auto_refresh = "auto_refresh";
    private static final String key_last_add_transaction_time = "last_add_transaction_time";
    private static final String key_last_reminder_time = "last_reminder_time";
    private static final String key_overview_show_account_types = "overview_show_accounts";
    private static final String key_add_transaction_attrs = "add_transaction_attrs";
    private static final String key_reminder_type = "reminder_type";
    /**
     * Sentinel stored under the overview key so that "user chose no account types" can be told
     * apart from "nothing stored", which means the defaults.
     */
    private static final String overview_show_account_types_none = "none";
    /**
     * Relative until the constructor replaces it with the absolute path of the created directory,
     * or with null when creation fails; it stays relative when there is no storage root.
     */
    private static String default_export_path = "/youbohe/export";
    /**
     * Fallback for getMainDefaultShowType when the stored int maps to no type.
     */
    private static final MainDefaultShowType mainDefaultShowType = MainDefaultShowType.OVERVIEW;
    /**
     * Callers get copies of the default lists, which they may change.
     */
    private static final List<AccountType> default_overview_show_account_types = new ArrayList<>(3);
    private static final List<TransactionAttr> default_add_transaction_attrs;

    static {
        default_overview_show_account_types.add(AccountType.CASH);
        default_overview_show_account_types.add(AccountType.DEBIT);
        default_overview_show_account_types.add(AccountType.CREDIT);
    }

    static {
        default_add_transaction_attrs = new ArrayList<>(5);
        default_add_transaction_attrs.add(TransactionAttr.AMOUNT);
        default_add_transaction_attrs.add(TransactionAttr.TYPE);
        default_add_transaction_attrs.add(TransactionAttr.PROJECT);
        default_add_transaction_attrs.add(TransactionAttr.CATEGORY);
        default_add_transaction_attrs.add(TransactionAttr.ACCOUNT);
        default_add_transaction_attrs.add(TransactionAttr.DATE);
        default_add_transaction_attrs.add(TransactionAttr.TIME);
        default_add_transaction_attrs.add(TransactionAttr.NOTE);
    }

    /**
     * Built from the Context of the first getInstance call; later calls ignore their Context.
     */
    private static PersonalizedPrefs instance;

    public static synchronized PersonalizedPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new PersonalizedPrefs(context);
        }
        return instance;
    }


    private Prefs prefs;

    private PersonalizedPrefs(Context context) {
        prefs = PersonalizedPrefsHelper.getInstance(context).getPrefs();

        File file = KeyboardUtils.getStorageRoot(context);
        if (file != null && file.exists()) {
            // A child path with a leading slash still resolves under the storage root, not at the
            // filesystem root.
            File dir = new File(file, default_export_path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Checked again because mkdirs can fail; the default then becomes null, and
            // getExportPath returns null unless a path was saved.
            if (dir.exists()) {
                default_export_path = dir.getAbsolutePath();
            } else {
                default_export_path = null;
            }
        }
    }

    /**
     * Moves the base currency to the front. For example, stored 'USD,CNY,EUR' with base 'CNY'
     * gives [CNY, USD, EUR]. A base not in the list is simply prepended, and remove drops only the
     * first match. With nothing stored, the list starts from
     * Currencies.primaryCurrencyCodes_short.
     */
    public List<String> getCommonCurrencyCodes(String baseCurrencyCode) {
        List<String> commonCurrencyCodes;
        String currencyCodes = prefs.getString(key_common_currency_codes, null);
        if (TextUtils.isEmpty(currencyCodes)) {
            commonCurrencyCodes = new ArrayList<>(Arrays.asList(Currencies.primaryCurrencyCodes_short));
            if (!TextUtils.isEmpty(baseCurrencyCode)) {
                commonCurrencyCodes.remove(baseCurrencyCode);
                commonCurrencyCodes.add(0, baseCurrencyCode);
            }
        } else {
            String[] currencyCodeArray = currencyCodes.split(",");
            commonCurrencyCodes = new ArrayList<>(Arrays.asList(currencyCodeArray));
            if (!TextUtils.isEmpty(baseCurrencyCode)) {
                commonCurrencyCodes.remove(baseCurrencyCode);
                commonCurrencyCodes.add(0, baseCurrencyCode);
            }
        }
        return commonCurrencyCodes;
    }

    public void setCommonCurrencyCodes(List<String> commonCurrencyCodes) {
        // Null or empty clears the key, so the next read rebuilds the default list instead of
        // returning nothing.
        if (commonCurrencyCodes == null || commonCurrencyCodes.isEmpty()) {
            prefs.putString(key_common_currency_codes, null);
            return;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < commonCurrencyCodes.size(); i++) {
            sb.append(commonCurrencyCodes.get(i));
            if (i < commonCurrencyCodes.size() - 1) {
                sb.append(",");
            }
        }
        prefs.putString(key_common_currency_codes, sb.toString());

    }


    /**
     * With no stored code, falls back to the currency that java.util.Currency gives for the
     * default locale.
     */
    public String getCurrencyExchangeRateBase() {
        String currencyCode = prefs.getString(key_currency_exchange_rate_base, null);
        if (TextUtils.isEmpty(currencyCode)) {
            currencyCode = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
        }
        return currencyCode;
    }

    public void setCurrencyExchangeRateBase(String currencyCode) {
        prefs.putString(key_currency_exchange_rate_base, currencyCode);
    }

    /**
     * A saved path takes priority; otherwise returns the directory resolved in the constructor,
     * which may be null.
     */
    public String getExportPath() {
        String exportPath = prefs.getString(key_export_path, null);
        if (TextUtils.isEmpty(exportPath)) {
            exportPath = default_export_path;
        }
        return exportPath;
    }

    public void setExportPath(String exportPath) {
        prefs.putString(key_export_path, exportPath);
    }

    public MainDefaultShowType getMainDefaultShowType() {
        // An unset key reads as 0 and goes through MainDefaultShowType.valueOf; a null result
        // falls back to OVERVIEW.
        MainDefaultShowType mainDefaultShowType = MainDefaultShowType.valueOf(prefs.getInt(key_main_default_show, 0));
        if (mainDefaultShowType == null) {
            mainDefaultShowType = PersonalizedPrefs.mainDefaultShowType;
        }
        return mainDefaultShowType;
    }

    public void setMainDefaultShowType(MainDefaultShowType mainDefaultShowType) {
        // Stores nativeInt, so a null argument throws NullPointerException.
        prefs.putInt(key_main_default_show, mainDefaultShowType.nativeInt);
    }

    public boolean isEnterRecord() {
        return prefs.getBoolean(key_enter_record, false);
    }

    public void setEnterRecord(boolean enterRecord) {
        prefs.putBoolean(key_enter_record, enterRecord);
    }

    public boolean isUseSecondaryCategory() {
        return prefs.getBoolean(key_use_secondary_category, false);
    }

    public void setUseSecondaryCategory(boolean useSecondaryCategory) {
        prefs.putBoolean(key_use_secondary_category, useSecondaryCategory);
    }

    /**
     * Unlike enter-record and secondary-category, this flag and auto refresh default to true when
     * unset.
     */
    public boolean isOpenBoheEcho() {
        return prefs.getBoolean(key_open_bohe_echo, true);
    }

    public void setOpenBoheEcho(boolean openBoheEcho) {
        prefs.putBoolean(key_open_bohe_echo, openBoheEcho);
    }

    public boolean isAutoRefresh() {
        return prefs.getBoolean(key_auto_refresh, true);
    }

    public void setAutoRefresh(boolean autoRefresh) {
        prefs.putBoolean(key_auto_refresh, autoRefresh);
    }


    public long getLastAddTransactionTime() {
        // -1 means no time has been saved yet.
        return prefs.getLong(key_last_add_transaction_time, -1);
    }

    public void setLastAddTransactionTime(long lastAddTransactionTime) {
        prefs.putLong(key_last_add_transaction_time, lastAddTransactionTime);
    }

    public long getLastReminderTime() {
        // -1 means no reminder time has been saved yet.
        return prefs.getLong(key_last_reminder_time, -1);
    }

    public void setLastReminderTime(long lastReminderTime) {
        prefs.putLong(key_last_reminder_time, lastReminderTime);
    }

    /**
     * Returns one of three results. With nothing stored, it is a copy of the CASH, DEBIT, CREDIT
     * defaults. With the none sentinel, it is null. Otherwise the comma-separated nativeInts are
     * parsed in stored order through AccountType.valueOf, and a non-numeric entry throws
     * NumberFormatException.
     */
    public List<AccountType> getOverviewShowAccountTypes() {
        List<AccountType> accountTypes = null;

        String typesText = prefs.getString(key_overview_show_account_types, null);
        if (TextUtils.isEmpty(typesText)) {
            accountTypes = new ArrayList<>(default_overview_show_account_types);
        } else if (overview_show_account_types_none.equals(typesText)) {
            // explicitly none selected: return null
        } else {
            String[] array = typesText.split(",");
            accountTypes = new ArrayList<>(array.length);
            for (int i = 0; i < array.length; i++) {
                accountTypes.add(AccountType.valueOf(Integer.valueOf(array[i])));
            }
        }
        return accountTypes;
    }

    public void setOverviewShowAccountTypes(List<AccountType> accountTypes) {
        // Null or empty clears the key, which reads back as the defaults rather than as none;
        // setOverviewShowAccountTypesNone is the way to store an empty choice.
        if (accountTypes == null || accountTypes.isEmpty()) {
            prefs.putString(key_overview_show_account_types, null);
            return;
        }

        // Joins each type's nativeInt with commas, in list order, so the getter restores the same
        // order.
        StringBuilder typesText = new StringBuilder();
        for (int i = 0; i < accountTypes.size(); i++) {
            typesText.append(accountTypes.get(i).nativeInt);
            if (i < accountTypes.size() - 1) {
                typesText.append(",");
            }
        }
        prefs.putString(key_overview_show_account_types, typesText.toString());
    }

    public void setOverviewShowAccountTypesNone() {
        prefs.putString(key_overview_show_account_types, overview_show_account_types_none);
    }


    /**
     * Same format as the overview list but with no none state: unset gives a copy of the defaults,
     * and otherwise each comma-separated nativeInt goes through TransactionAttr.valueOf in stored
     * order.
     */
    public List<TransactionAttr> getAddTransactionAttrs() {
        List<TransactionAttr> addTransactionAttrs;

        String typesText = prefs.getString(key_add_transaction_attrs, null);
        if (TextUtils.isEmpty(typesText)) {
            addTransactionAttrs = new ArrayList<>(default_add_transaction_attrs);
        } else {
            String[] array = typesText.split(",");
            addTransactionAttrs = new ArrayList<>(array.length);
            for (int i = 0; i < array.length; i++) {
                addTransactionAttrs.add(TransactionAttr.valueOf(Integer.valueOf(array[i])));
            }
        }
        return addTransactionAttrs;
    }

    public void setAddTransactionAttrs(List<TransactionAttr> addTransactionAttrs) {
        // An empty list is not kept; clearing the key makes the getter return the full default
        // list again.
        if (addTransactionAttrs == null || addTransactionAttrs.isEmpty()) {
            prefs.putString(key_add_transaction_attrs, null);
            return;
        }

        StringBuilder typesText = new StringBuilder();
        for (int i = 0; i < addTransactionAttrs.size(); i++) {
            typesText.append(addTransactionAttrs.get(i).nativeInt);
            if (i < addTransactionAttrs.size() - 1) {
                typesText.append(",");
            }
        }
        prefs.putString(key_add_transaction_attrs, typesText.toString());
    }

    /**
     * The type is stored as its nativeInt in string form; an unset key means FRIENDLY.
     */
    public ReminderType getReminderType() {
        String typeText = prefs.getString(key_reminder_type, null);
        ReminderType reminderType;
        if (TextUtils.isEmpty(typeText)) {
            reminderType = ReminderType.FRIENDLY;
        } else {
            reminderType = ReminderType.valueOf(Integer.valueOf(typeText));
        }
        return reminderType;
    }

    public void setReminderType(ReminderType reminderType) {
        // Null clears the key, which getReminderType reads back as FRIENDLY.
        if (reminderType == null) {
            prefs.putString(key_reminder_type, null);
        } else {
            prefs.putString(key_reminder_type, String.valueOf(reminderType.nativeInt));
        }

    }
}
