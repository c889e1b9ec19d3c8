/*
 * Stores and reads one user's app settings through a Prefs store obtained from
 * UserPrefsOpenHelper, either the default store or one named by the user's email. Flags, IDs and
 * timestamps map one key to one value with a fixed default returned when nothing is saved. Lists
 * are flattened into one comma-joined string on write and split back on read: search keywords as
 * Base64 text, currency codes and book IDs as they are, and enum lists as their nativeInt numbers.
 * The add, delete and remove helpers read the whole list, edit it and write it back in full.
 */
package bravevex.lonicera.prefs;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import bravevex.android.sdk.prefs.Prefs;
import bravevex.lonicera.bean.AccountType;
import bravevex.lonicera.bean.Currencies;
import bravevex.lonicera.bean.MainDefaultShowType;
import bravevex.lonicera.bean.ReminderType;
import bravevex.lonicera.bean.TransactionAttr;
import bravevex.lonicera.utils.Base64Utils;

/**
 * 用户偏好设置管理器
 *
 */
public class UserPrefsManager {
	/**
	 * Key strings are the names values are saved under; renaming one makes values already saved
	 * under the old name unreachable.
	 */
	public static final String SYNC_AUTO = "sync_auto";
	public static final String SYNC_ONLY_WIFI = "sync_only_wifi";
	public static final String CURRENT_ACCOUNT_BOOK_ID = "current_account_book_id";
	public static final String SEARCH_KEYWORDS = "search_keywords";
	private static final String key_uncommon_account_book_ids = "common_account_book_ids";
	private static final String key_common_currency_codes = "common_currency_codes";
	private static final String key_currency_exchange_rate_base = "currency_exchange_rate_base";
	private static final String key_main_default_show = "main_default_show";
	private static final String key_use_secondary_category = "use_secondary_category";
	private static final String key_open_bohe_echo = "open_bohe_echo";
	private static final String NOTIFY_LAST_WEEK_REPORT_TIME = "notify_last_week_report_time";
	private static final String NOTIFY_LAST_RECORD_TIME = "notify_last_record_time";
	private static final String key_last_add_transaction_time = "last_add_transaction_time";
	private static final String key_overview_show_account_types = "overview_show_accounts";
	private static final String key_location_disable = "location_disable";
	private static final String key_last_reminder_time = "last_reminder_time";
	private static final String key_reminder_type = "reminder_type";
	private static final String key_add_transaction_attrs = "add_transaction_attrs";

	/**
	 * Sentinel saved under the overview key to mean "show no account types", which differs from an
	 * empty value, which means "use the defaults".
	 */
	private static final String overview_show_account_types_none = "none";
	/**
	 * Fallback used when the saved show-type number maps to no type.
	 */
	private static final MainDefaultShowType mainDefaultShowType = MainDefaultShowType.OVERVIEW;
	/**
	 * Returned as-is by getOverviewShowAccountTypes when nothing is saved; it is this shared
	 * static list, not a copy.
	 */
	private static final List<AccountType> default_overview_show_account_types = new ArrayList<AccountType>(3);

	static {
		default_overview_show_account_types.add(AccountType.CASH);
		default_overview_show_account_types.add(AccountType.DEBIT);
		default_overview_show_account_types.add(AccountType.CREDIT);
	}

	/**
	 * Returned as-is by getAddTransactionAttrs when nothing is saved; it is this shared static
	 * list, holding eight attributes in the order added below.
	 */
	private static final List<TransactionAttr> default_add_transaction_attrs = new ArrayList<TransactionAttr>(5);

	static {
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
	 * Backing store for every getter and setter; set once in the constructor and never replaced.
	 */
	private Prefs prefs;

	/**
	 * Opens the store UserPrefsOpenHelper uses when no user is given.
	 */
	public UserPrefsManager(Context context) {
		this.prefs = new UserPrefsOpenHelper(context).getPrefs();
	}

	/**
	 * Opens a store named by userEmail, so each user's settings are kept apart.
	 */
	public UserPrefsManager(Context context, String userEmail) {
		this.prefs = new UserPrefsOpenHelper(context, userEmail).getPrefs();
	}

	/**
	 * 是否自动同步
	 *
	 */
	public boolean isAutoSync() {
		// Reads true until the user turns auto sync off.
		return prefs.getBoolean(SYNC_AUTO, true);
	}

	public void setAutoSync(boolean autoSync) {
		prefs.putBoolean(SYNC_AUTO, autoSync);
	}

	/**
	 * 是否只有wifi情况才同步
	 *
	 */
	public boolean isSyncOnlyWifi() {
		return prefs.getBoolean(SYNC_ONLY_WIFI, true);
	}

	public void setSyncOnlyWifi(boolean onlyWifi) {
		prefs.putBoolean(SYNC_ONLY_WIFI, onlyWifi);
	}

	/**
	 * 得到当前使用的账本ID
	 *
	 */
	public String getCurrentAccountBookId() {
		// Null means no account book has been chosen yet.
		return prefs.getString(CURRENT_ACCOUNT_BOOK_ID, null);
	}

	public void setCurrentAccountBookId(String accountBookId) {
		prefs.putString(CURRENT_ACCOUNT_BOOK_ID, accountBookId);
	}

	/**
	 * 是否禁用定位功能
	 */
	public boolean isLocationDisable() {
		return prefs.getBoolean(key_location_disable, false);
	}

	public void setLocationDisable(boolean disable) {
		prefs.putBoolean(key_location_disable, disable);
	}

	/**
	 * 得到近期的关键字列表
	 *
	 */
	public List<String> getSearchKeywords() {
		// Returns null, not an empty list, when nothing is saved, so callers must check for null.
		List<String> searchKeywords = null;
		String item = prefs.getString(SEARCH_KEYWORDS, null);
		if (!TextUtils.isEmpty(item)) {
			// Each entry is Base64 text, so splitting on commas cannot cut a keyword apart; trim
			// drops stray whitespace before decoding.
			String[] splitItems = item.split(",");
			if (splitItems != null && splitItems.length > 0) {
				int index = 0;
				searchKeywords = new ArrayList<String>(splitItems.length);
				while (index < splitItems.length) {
					try {
						String word = splitItems[index].trim();
						String keyword = new String(Base64Utils.decode(word), "utf-8");
						searchKeywords.add(keyword);
						// The index moves on only after a successful decode; a failure leaves the
						// loop by throwing.
						index++;
					} catch (UnsupportedEncodingException e) {
						// Java requires every platform to support UTF-8, so this branch is not
						// expected to run; the checked exception is rethrown unchecked.
						e.printStackTrace();
						throw new RuntimeException(e);
					}
				}
			}
		}
		return searchKeywords;
	}

	public void setSearchKeywords(List<String> searchKeywords) {
		// A null or empty list is written as null rather than an empty string, and
		// getSearchKeywords then returns null.
		if (searchKeywords == null || searchKeywords.isEmpty()) {
			prefs.putString(SEARCH_KEYWORDS, null);
			return;
		}

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < searchKeywords.size(); i++) {
			try {
				// Encoding each keyword before joining keeps commas inside a keyword from being
				// read as separators; for example ["a,b", "c"] is saved as two Base64 tokens
				// joined by a single comma.
				String encoded = Base64Utils.encode(searchKeywords.get(i).getBytes("utf-8"));
				builder.append(encoded);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
			// The comma goes only between items, so the saved string has no trailing comma.
			if (i < searchKeywords.size() - 1) {
				builder.append(",");
			}
		}
		prefs.putString(SEARCH_KEYWORDS, builder.toString());
	}

	/**
	 * 删除关键字
	 */
	public void deleteSearchKeyword(String keyword) {
		List<String> keywords = getSearchKeywords();
		if (keywords == null || keywords.isEmpty()) {
			return;
		}
		// List.remove(Object) drops only the first equal entry; addSearchKeyword keeps entries
		// unique, so one removal is enough.
		keywords.remove(keyword);
		setSearchKeywords(keywords);
	}

	/**
	 * 新增关键字
	 */
	public void addSearchKeyword(String keyword) {
		List<String> keywords = getSearchKeywords();
		if (keywords == null || keywords.isEmpty()) {
			keywords = new ArrayList<String>();
		} else {
			// A repeated keyword is removed first so that it moves to the front instead of
			// appearing twice.
			if (keywords.contains(keyword)) {
				keywords.remove(keyword);
			}
		}

		keywords.add(0, keyword);
		// Keeps at most 24 keywords by dropping from the end, which holds the oldest; with 24
		// saved, adding a new one gives 25 and the last is removed.
		while (keywords.size() > 24)
			keywords.remove(keywords.size() - 1);
		setSearchKeywords(keywords);
	}

	/**
	 * 得到经常用到的币种
	 *
	 */
	public List<String> getCommonCurrencyCodes(String curBaseCurrencyCode) {
		String item = prefs.getString(key_common_currency_codes, null);
		List<String> commonCurrencyCodes;
		// With nothing saved, the list starts from Currencies.primaryCurrencyCodes_short.
		if (TextUtils.isEmpty(item)) {
			commonCurrencyCodes = new ArrayList<String>(Arrays.asList(Currencies.primaryCurrencyCodes_short));
			if (!TextUtils.isEmpty(curBaseCurrencyCode)) {
				// The base currency is moved to the front and never duplicated; for example, saved
				// "USD,EUR,CNY" with base "CNY" returns [CNY, USD, EUR], and a base not in the
				// list is simply inserted first.
				commonCurrencyCodes.remove(curBaseCurrencyCode);
				commonCurrencyCodes.add(0, curBaseCurrencyCode);
			}
		} else {
			String[] splitItems = item.split(",");
			// Wrapped in a new ArrayList because Arrays.asList is fixed-size and the remove and
			// add below would throw on it.
			commonCurrencyCodes = new ArrayList<String>(Arrays.asList(splitItems));

			if (!TextUtils.isEmpty(curBaseCurrencyCode)) {
				commonCurrencyCodes.remove(curBaseCurrencyCode);
				commonCurrencyCodes.add(0, curBaseCurrencyCode);
			}
		}
		return commonCurrencyCodes;
	}

	public void setCommonCurrencyCodes(List<String> commonCurrencyCodes) {
		// Null or empty clears the key, so the next read falls back to the default currency list.
		if (commonCurrencyCodes == null || commonCurrencyCodes.isEmpty()) {
			prefs.putString(key_common_currency_codes, null);
			return;
		}

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < commonCurrencyCodes.size(); i++) {
			String value = commonCurrencyCodes.get(i);
			builder.append(value);

			if (i < commonCurrencyCodes.size() - 1) {
				builder.append(",");
			}
		}
		prefs.putString(key_common_currency_codes, builder.toString());
	}

	/**
	 * 设置账本不常用的ID
	 *
	 */
	public void setUnCommonAccountBookIds(List<String> unCommonAccountBookIds) {
		if (unCommonAccountBookIds == null || unCommonAccountBookIds.isEmpty()) {
			prefs.putString(key_uncommon_account_book_ids, null);
			return;
		}

		// IDs are joined as they are with commas, so an ID must not contain a comma or it reads
		// back as two IDs.
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < unCommonAccountBookIds.size(); i++) {
			String value = unCommonAccountBookIds.get(i);
			builder.append(value);

			if (i < unCommonAccountBookIds.size() - 1) {
				builder.append(",");
			}
		}
		prefs.putString(key_uncommon_account_book_ids, builder.toString());
	}

	/**
	 * 得到账本不常用的ID
	 *
	 */
	public ArrayList<String> getUnCommonAccountBookIds() {
		// Null when nothing is saved.
		ArrayList<String> unCommonAccountBookIds = null;
		String item = prefs.getString(key_uncommon_account_book_ids, null);
		if (!TextUtils.isEmpty(item)) {
			String[] splitItems = item.split(",");
			// Copied into an ArrayList so callers such as removeUnCommonAccountBookId can remove
			// from it.
			unCommonAccountBookIds = new ArrayList<String>(Arrays.asList(splitItems));
		}
		return unCommonAccountBookIds;
	}

	public void removeUnCommonAccountBookId(String accountId) {
		if (TextUtils.isEmpty(accountId)) {
			return;
		}

		List<String> unCommonAccountBookIds = getUnCommonAccountBookIds();
		// Returns without writing when there is no saved list or the ID is not in it, so nothing
		// is rewritten needlessly.
		if (unCommonAccountBookIds == null || unCommonAccountBookIds.isEmpty() || !unCommonAccountBookIds.contains(accountId)) {
			return;
		}

		unCommonAccountBookIds.remove(accountId);
		setUnCommonAccountBookIds(unCommonAccountBookIds);
	}

	/**
	 * 得到币种汇率时的基准币种
	 *
	 */
	public String getCurrencyExchangeRateBase() {
		String curCurrencyCode = prefs.getString(key_currency_exchange_rate_base, null);
		// With no saved base, uses the currency of the device's default locale; that value is not
		// written back, so it follows locale changes until a base is set.
		if (TextUtils.isEmpty(curCurrencyCode)) {
			Currency currency = Currency.getInstance(Locale.getDefault());
			curCurrencyCode = currency.getCurrencyCode();
		}
		return curCurrencyCode;
	}

	public void setCurrencyExchangeRateBase(String currencyCode) {
		prefs.putString(key_currency_exchange_rate_base, currencyCode);
	}

	/**
	 * 得到首页默认显示类型
	 *
	 */
	public MainDefaultShowType getMainDefaultShowType() {
		// An unset value reads as 0 and still goes through valueOf; a null result falls back to
		// OVERVIEW.
		MainDefaultShowType type = MainDefaultShowType.valueOf(prefs.getInt(key_main_default_show, 0));
		if (type == null) {
			type = mainDefaultShowType;
		}
		return type;
	}

	public void setMainDefaultShowType(MainDefaultShowType type) {
		// Saved as the type's nativeInt, the same number valueOf maps back when reading.
		prefs.putInt(key_main_default_show, type.nativeInt);
	}

	/**
	 * 是否使用二级分类
	 *
	 */
	public boolean isUseSecondaryCategory() {
		return prefs.getBoolean(key_use_secondary_category, false);
	}

	public void setUseSecondaryCategory(boolean useSecondaryCategory) {
		prefs.putBoolean(key_use_secondary_category, useSecondaryCategory);
	}

	/**
	 * 是否开启博河回声
	 *
	 */
	public boolean isOpenBoheEcho() {
		return prefs.getBoolean(key_open_bohe_echo, false);
	}

	public void setOpenBoheEcho(boolean openBoheEcho) {
		prefs.putBoolean(key_open_bohe_echo, openBoheEcho);
	}


	public long getNotifyLastWeekReportTime() {
		// -1 means no week-report notification time has been saved yet.
		return prefs.getLong(NOTIFY_LAST_WEEK_REPORT_TIME, -1);
	}

	public void setNotifyLastWeekReportTime(long notifyLastWeekReportTime) {
		prefs.putLong(NOTIFY_LAST_WEEK_REPORT_TIME, notifyLastWeekReportTime);
	}

	public long getNotifyLastRecordTime() {
		// -1 means no record notification time has been saved yet.
		return prefs.getLong(NOTIFY_LAST_RECORD_TIME, -1);
	}

	public void setNotifyLastRecordTime(long notifyLastRecordTime) {
		prefs.putLong(NOTIFY_LAST_RECORD_TIME, notifyLastRecordTime);
	}

	/**
	 * 得到最后记账的时间
	 *
	 */
	public long getLastAddTransactionTime() {
		// -1 means no transaction time has been saved yet.
		return prefs.getLong(key_last_add_transaction_time, -1);
	}

	public void setLastAddTransactionTime(long lastAddTransactionTime) {
		prefs.putLong(key_last_add_transaction_time, lastAddTransactionTime);
	}

	/**
	 * 得到首页需要显示的账户类型
	 *
	 */
	public List<AccountType> getOverviewShowAccountTypes() {
		List<AccountType> types = null;
		String item = prefs.getString(key_overview_show_account_types, null);
		// Three saved states: empty gives the default list, the "none" sentinel gives null, and
		// anything else is parsed as comma-separated nativeInt numbers, so "1,3" yields the types
		// for 1 and 3 in that order.
		if (TextUtils.isEmpty(item)) {
			types = default_overview_show_account_types;
		} else if (overview_show_account_types_none.equals(item)) {
			types = null;
		} else {
			String[] splitItems = item.split(",");
			types = new ArrayList<AccountType>(splitItems.length);
			for (int i = 0; i < splitItems.length; i++) {
				// Integer.valueOf throws NumberFormatException on a token that is not a number.
				types.add(AccountType.valueOf(Integer.valueOf(splitItems[i])));
			}
		}
		return types;
	}

	public void setOverviewShowAccountTypes(List<AccountType> types) {
		// An empty list clears the key, which the getter reads as "use the defaults"; to show no
		// types, call setOverviewShowAccountTypesNone instead.
		if (types == null || types.isEmpty()) {
			prefs.putString(key_overview_show_account_types, null);
			return;
		}

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < types.size(); i++) {
			AccountType type = types.get(i);
			// Written as nativeInt numbers, the form getOverviewShowAccountTypes parses back.
			builder.append(type.nativeInt);

			if (i < types.size() - 1) {
				builder.append(",");
			}
		}
		prefs.putString(key_overview_show_account_types, builder.toString());
	}

	public void setOverviewShowAccountTypesNone() {
		// Saves the sentinel so the getter returns null rather than the default list.
		prefs.putString(key_overview_show_account_types, overview_show_account_types_none);
	}

	public List<TransactionAttr> getAddTransactionAttrs() {
		List<TransactionAttr> attrs;
		String item = prefs.getString(key_add_transaction_attrs, null);
		// Nothing saved yields the shared default list of eight attributes.
		if (TextUtils.isEmpty(item)) {
			attrs = default_add_transaction_attrs;
		} else {
			String[] splitItems = item.split(",");
			attrs = new ArrayList<TransactionAttr>(splitItems.length);
			for (int i = 0; i < splitItems.length; i++) {
				attrs.add(TransactionAttr.valueOf(Integer.valueOf(splitItems[i])));
			}
		}
		return attrs;
	}

	public void setAddTransactionAttrs(List<TransactionAttr> attrs) {
		// Null or empty clears the key, so the next read returns the default attributes rather
		// than an empty list.
		if (attrs == null || attrs.isEmpty()) {
			prefs.putString(key_add_transaction_attrs, null);
			return;
		}

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < attrs.size(); i++) {
			TransactionAttr type = attrs.get(i);
			builder.append(type.nativeInt);

			if (i < attrs.size() - 1) {
				builder.append(",");
			}
		}
		prefs.putString(key_add_transaction_attrs, builder.toString());
	}

	/**
	 * 得到最后一次提醒时间
	 *
	 */
	public long getLastReminderTime() {
		// -1 means no reminder time has been saved yet.
		return prefs.getLong(key_last_reminder_time, -1);
	}

	public void setLastReminderTime(long lastReminderTime) {
		prefs.putLong(key_last_reminder_time, lastReminderTime);
	}

	/**
	 * 得到提醒类型
	 *
	 */
	public ReminderType getReminderType() {
		String item = prefs.getString(key_reminder_type, null);
		// An unset value reads as FRIENDLY; otherwise the saved text is the type's nativeInt as a
		// decimal string.
		if (TextUtils.isEmpty(item)) {
			return ReminderType.FRIENDLY;
		}
		return ReminderType.valueOf(Integer.valueOf(item));
	}

	public void setReminderType(ReminderType reminderType) {
		// Null clears the key, so getReminderType then returns FRIENDLY.
		if (reminderType == null) {
			prefs.putString(key_reminder_type, null);
		} else {
			prefs.putString(key_reminder_type, String.valueOf(reminderType.nativeInt));
		}
	}

	/**
	 * Last-used account and category IDs for each kind of transaction; each getter returns -1
	 * until its setter has been called.
	 */
	private static final String LAST_USE_EXPENSE_ACCOUNT_ID = "last_use_expense_account_id";
	private static final String LAST_USE_INCOME_ACCOUNT_ID = "last_use_income_account_id";
	private static final String LAST_USE_OUT_ACCOUNT_ID = "last_use_out_account_id";
	private static final String LAST_USE_IN_ACCOUNT_ID = "last_use_in_account_id";
	private static final String LAST_USE_EXPENSE_CATEGORY_ID = "last_use_expense_category_id";
	private static final String LAST_USE_INCOME_CATEGORY_ID = "last_use_income_category_id";
	private static final String LAST_USE_TRANSFER_CATEGORY_ID = "last_use_transfer_category_id";

	public long getLastUseExpenseAccountId() {
		return prefs.getLong(LAST_USE_EXPENSE_ACCOUNT_ID, -1);
	}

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
