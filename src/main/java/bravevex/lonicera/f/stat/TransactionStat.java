/*
 * Configures transaction reports: a fixed set of statistic attributes, the filter options each one
 * offers, and the chart settings saved to JSON. Filter values are built on demand. getAttrValue
 * finds the report's own copy of an attribute and rebuilds its option list from resources,
 * calendar values or database tables. It then merges the previously stored selection back in and
 * stores the result on that copy. The selection setters, the subtitle, previous/next navigation
 * and the date-period lookups all go through getAttrValue, so each call may rebuild a filter,
 * while chart and list data come from a StatListBuilder given this configuration.
 */
package bravevex.lonicera.f.stat;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.data.dao.MerchantDao;
import bravevex.lonicera.data.dao.ProjectDao;
import bravevex.lonicera.data.dao.TagDao;
import bravevex.lonicera.datefilter.ChartData;
import bravevex.lonicera.datefilter.ChartItem;
import bravevex.lonicera.datefilter.ConfigType;
import bravevex.lonicera.datefilter.ReportConfig;
import bravevex.lonicera.datefilter.StatAttribute;
import bravevex.lonicera.datefilter.StatChangeType;
import bravevex.lonicera.datefilter.StatGroupType;
import bravevex.lonicera.datefilter.StatMeasure;
import bravevex.lonicera.datefilter.StatRatioType;
import bravevex.lonicera.datefilter.range.CategoryScope;
import bravevex.lonicera.datefilter.range.DateFilter;
import bravevex.lonicera.datefilter.range.FilterItem;
import bravevex.lonicera.datefilter.range.HierarchicalFilter;
import bravevex.lonicera.datefilter.range.ListFilter;
import bravevex.lonicera.datefilter.range.ScopeSet;
import bravevex.lonicera.datefilter.range.TitledText;
import bravevex.lonicera.datefilter.range.ValueRange;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.Merchant;
import bravevex.lonicera.model.Project;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.MoneyFormatter;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionStat extends ReportConfig {

	/**
	 * Read from resources when the class is first loaded, so the application instance must already
	 * exist by then; each attribute below takes its name and description from the same index, so
	 * both arrays need at least 15 entries.
	 */
	public static final String[] attrNames = LoniceraApplication.getInstance().getResources().getStringArray(R.array.stat_transaction_attr_names);
	public static final String[] attrDescriptions = LoniceraApplication.getInstance().getResources().getStringArray(R.array.stat_transaction_attr_descriptions);

	/**
	 * Each attribute gets a distinct id from 10 to 140, which findById matches on; the group type
	 * sets how results are grouped, and the last argument repeats the id.
	 */
	public static final StatAttribute TYPE = new StatAttribute(10, attrNames[0], attrDescriptions[0], StatGroupType.NAME, false, true, false, false, 10);
	public static final StatAttribute DATE_PERIOD = new StatAttribute(20, attrNames[1], attrDescriptions[1], StatGroupType.DATE, false, true, false, false, 20);
	public static final StatAttribute YEAR = new StatAttribute(30, attrNames[2], attrDescriptions[2], StatGroupType.NULL, true, true, true, false, 30);
	public static final StatAttribute YEAR_ONLY = new StatAttribute(35, attrNames[3], attrDescriptions[3], StatGroupType.NAME, true, true, true, false, 35);
	public static final StatAttribute MONTH = new StatAttribute(40, attrNames[4], attrDescriptions[4], StatGroupType.NAME, true, true, true, false, 40);
	public static final StatAttribute WEEKDAY = new StatAttribute(50, attrNames[5], attrDescriptions[5], StatGroupType.NAME, true, true, true, false, 50);
	public static final StatAttribute DAY = new StatAttribute(60, attrNames[6], attrDescriptions[6], StatGroupType.NAME, true, true, true, false, 60);
	public static final StatAttribute AMOUNT_RANGE = new StatAttribute(70, attrNames[7], attrDescriptions[7], StatGroupType.RANGE, true, true, true, true, 70);
	public static final StatAttribute CATEGORY = new StatAttribute(80, attrNames[8], attrDescriptions[8], StatGroupType.NAME_EXPAND, true, true, false, true, 80);
	public static final StatAttribute ACCOUNT = new StatAttribute(90, attrNames[9], attrDescriptions[9], StatGroupType.NAME, true, true, false, false, 90);
	public static final StatAttribute NOTES = new StatAttribute(100, attrNames[10], attrDescriptions[10], StatGroupType.TEXT, false, true, false, false, 100);
	public static final StatAttribute PROJECT = new StatAttribute(110, attrNames[11], attrDescriptions[11], StatGroupType.NAME, true, true, false, false, 110);
	public static final StatAttribute MERCHANT = new StatAttribute(120, attrNames[12], attrDescriptions[12], StatGroupType.NAME, true, true, false, false, 120);
	public static final StatAttribute LABEL = new StatAttribute(130, attrNames[13], attrDescriptions[13], StatGroupType.NAME, true, true, false, false, 130);
	/**
	 * DATE_RANGE is the only attribute here whose second boolean flag is false; setTarget adds a
	 * DATE_PERIOD filter whenever it becomes the target.
	 */
	public static final StatAttribute DATE_RANGE = new StatAttribute(140, attrNames[14], attrDescriptions[14], StatGroupType.NULL, true, false, true, false, 140);
	// 按类别对报表结果进行分组，如果数值为true，则不使用分组；
	private boolean flatCategory = false;
	// 图表显示选项：紧凑显示、补全缺失的项、显示数值
	private boolean compact = false;
	/**
	 * Like compact, persisted by toJson only when true; the JSON constructor restores false when
	 * the key is absent.
	 */
	private boolean fillMissing = false;
	private boolean showNumbers = false;
	/**
	 * Defaults for ratio and change type; toJson omits them while they hold these values and the
	 * JSON constructor falls back to the same values, so a round trip keeps them.
	 */
	private StatRatioType ratio = StatRatioType.CHAIN;
	private StatChangeType statChange = StatChangeType.AMOUNT_IN;

	/**
	 * Backs findById and getAllAttrs; its order puts DATE_RANGE second, so it is not sorted by id.
	 */
	private final static List<StatAttribute> ALL_ITEMS = new ArrayList<StatAttribute>();

	static {
		ALL_ITEMS.add(TYPE);
		ALL_ITEMS.add(DATE_RANGE);
		ALL_ITEMS.add(DATE_PERIOD);
		ALL_ITEMS.add(YEAR);
		ALL_ITEMS.add(YEAR_ONLY);
		ALL_ITEMS.add(MONTH);
		ALL_ITEMS.add(WEEKDAY);
		ALL_ITEMS.add(DAY);
		ALL_ITEMS.add(AMOUNT_RANGE);
		ALL_ITEMS.add(CATEGORY);
		ALL_ITEMS.add(ACCOUNT);
		ALL_ITEMS.add(NOTES);
		ALL_ITEMS.add(PROJECT);
		ALL_ITEMS.add(MERCHANT);
		ALL_ITEMS.add(LABEL);
	}

	public TransactionStat(int id, boolean autoFill) {
		super(id, autoFill);
	}

	/**
	 * Passes the report definition straight to ReportConfig; the options this class adds keep
	 * their field defaults.
	 */
	public TransactionStat(String statName, String attrName, int groupInterval, boolean groupable, StatAttribute target, StatAttribute... filterAttrs) {
		super(statName, attrName, groupInterval, groupable, target, filterAttrs);
	}

	public TransactionStat(String statName, String description, String attrName, int groupInterval, boolean groupable, StatAttribute target, StatAttribute... filterAttrs) {
		super(statName, description, attrName, groupInterval, groupable, target, filterAttrs);
	}

	public TransactionStat(String statName, String description, String attrName, int groupInterval, boolean groupable, StatMeasure measureType, StatAttribute target, StatAttribute... filterAttrs) {
		super(statName, description, attrName, groupInterval, groupable, measureType, target, filterAttrs);
	}

	/**
	 * Reads the base fields first, then this class's options; each missing key falls back to the
	 * value the field starts with, which matches toJson writing only non-default values.
	 */
	public TransactionStat(JSONObject json) throws JSONException {
		super(json);
		this.flatCategory = json.optBoolean("flatCategory", false);
		this.compact = json.optBoolean("compact", false);
		this.fillMissing = json.optBoolean("fillMissing", false);
		this.showNumbers = json.optBoolean("showNumbers", false);
		this.ratio = StatRatioType.fromValue(json.optInt("ratio", StatRatioType.CHAIN.value));
		this.statChange = StatChangeType.fromCode(json.optInt("statChange", StatChangeType.AMOUNT_IN.code));
	}

	/**
	 * Linear search of ALL_ITEMS; returns the shared static instance, not a copy, or null when no
	 * attribute has the id, for example 15.
	 */
	public static StatAttribute findById(int groupAttrId) {
		for (StatAttribute statAttr : ALL_ITEMS) {
			if (statAttr.id == groupAttrId) {
				return statAttr;
			}
		}
		return null;
	}

	/**
	 * Returns null for attributes that are not among this report's filters. Otherwise the argument
	 * is swapped for the report's own copy, so the loaded filter is stored there rather than on
	 * the static constant, and the loader for that attribute rebuilds the options while keeping
	 * the earlier selection. An attribute without a loader, such as DATE_RANGE, falls through to
	 * null.
	 */
	@Override
	public Object getAttrValue(StatAttribute statAttr) {
		if (!hasFilterAttr(statAttr)) {
			return null;
		}

		statAttr = findFilterAttr(statAttr);
		if (AMOUNT_RANGE.equals(statAttr)) {
			return loadAmountRange(statAttr);
		}

		if (NOTES.equals(statAttr)) {
			return loadNotes(statAttr);
		}

		if (TYPE.equals(statAttr)) {
			return loadTypes(statAttr);
		}

		if (DATE_PERIOD.equals(statAttr)) {
			return loadDatePeriods(statAttr);
		}

		if (CATEGORY.equals(statAttr)) {
			return loadCategories(statAttr);
		}

		if (YEAR.equals(statAttr)) {
			return loadYears(statAttr);
		}

		// The YEAR_ONLY attribute is filtered by quarter values, as built by loadQuarters.
		if (YEAR_ONLY.equals(statAttr)) {
			return loadQuarters(statAttr);
		}

		if (MONTH.equals(statAttr)) {
			return loadMonths(statAttr);
		}

		if (WEEKDAY.equals(statAttr)) {
			return loadWeekdays(statAttr);
		}

		if (DAY.equals(statAttr)) {
			return loadDays(statAttr);
		}

		if (ACCOUNT.equals(statAttr)) {
			return loadAccounts(statAttr);
		}

		if (PROJECT.equals(statAttr)) {
			return loadProjects(statAttr);
		}

		if (MERCHANT.equals(statAttr)) {
			return loadMerchants(statAttr);
		}

		if (LABEL.equals(statAttr)) {
			return loadTags(statAttr);
		}

		return null;
	}

	/**
	 * Amount and notes filters have no option list; they are created once with defaults and
	 * afterwards returned as stored, so edits to them persist across calls.
	 */
	private Object loadAmountRange(StatAttribute statAttr) {
		if (statAttr.filter == null) {
			statAttr.filter = new ValueRange(0, -1);
		}
		return statAttr.filter;
	}

	private Object loadNotes(StatAttribute statAttr) {
		if (statAttr.filter == null) {
			statAttr.filter = new TitledText(LoniceraApplication.getInstance().getString(R.string.app_notes));
		}
		return statAttr.filter;
	}

	/**
	 * Multi-select is allowed for any non-percent measure, and for a percent measure only when the
	 * target is ACCOUNT.
	 */
	private Object loadTypes(StatAttribute statAttr) {
		ListFilter f = new ListFilter(LoniceraApplication.getInstance().getString(R.string.trans_type));
		f.setAllowMultiSelect(!isPercentMeasure() || ACCOUNT.equals(getTarget()));
		for (FlowType type : FlowType.values()) {
			f.addItem(new FilterItem(type.code, type.getLabel(LoniceraApplication.getInstance())));
		}
		// SURPLUS starts deselected for every non-percent measure and for CATEGORY or ACCOUNT
		// targets, before the saved selection is applied.
		if (!isPercentMeasure() || CATEGORY.equals(getTarget()) || ACCOUNT.equals(getTarget())) {
			f.deselectValue(FlowType.SURPLUS.code);
		}
		// Merging after the deselection lets a saved selection decide the final state; the cast
		// requires the stored filter to be a ListFilter or null. If nothing ends up selected,
		// EXPENSE becomes the only selection.
		f.mergeFrom((ListFilter) statAttr.filter);
		if (!f.hasSelected()) {
			f.selectByValue(FlowType.EXPENSE.code);
		}
		statAttr.filter = f;
		return f;
	}

	/**
	 * Candidate period types depend on the target: YEAR offers only ALL and RANGE_YEAR, MONTH and
	 * YEAR_ONLY get short fixed lists, and any other target gets every DateType.
	 */
	private Object loadDatePeriods(StatAttribute statAttr) {
		ScopeSet scope = new ScopeSet();
		StatAttribute target = getTarget();
		if (YEAR.equals(target)) {
			scope.addItem(new DateFilter(DateFilter.DateType.ALL));
			scope.addItem(new DateFilter(DateFilter.DateType.RANGE_YEAR));
		} else if (MONTH.equals(target)) {
			scope.addItem(new DateFilter(DateFilter.DateType.ALL));
			scope.addItem(new DateFilter(DateFilter.DateType.BY_YEAR));
			scope.addItem(new DateFilter(DateFilter.DateType.BY_QUARTER));
			scope.addItem(new DateFilter(DateFilter.DateType.RANGE_QUARTER));
			scope.addItem(new DateFilter(DateFilter.DateType.RANGE_MONTH));
			scope.addItem(new DateFilter(DateFilter.DateType.RANGE_YEAR));
		} else if (YEAR_ONLY.equals(target)) {
			scope.addItem(new DateFilter(DateFilter.DateType.ALL));
			scope.addItem(new DateFilter(DateFilter.DateType.BY_YEAR));
			scope.addItem(new DateFilter(DateFilter.DateType.RANGE_QUARTER));
			scope.addItem(new DateFilter(DateFilter.DateType.RANGE_YEAR));
		} else {
			for (DateFilter.DateType dateType : DateFilter.DateType.values()) {
				scope.addItem(new DateFilter(dateType));
			}
		}

		// periods finer than an already-filtered date attribute make no sense
		if (hasFilterAttr(YEAR_ONLY)) {
			scope.removeType(DateFilter.DateType.BY_QUARTER);
			scope.removeType(DateFilter.DateType.BY_MONTH);
			scope.removeType(DateFilter.DateType.BY_WEEK);
			scope.removeType(DateFilter.DateType.RANGE_QUARTER);
			scope.removeType(DateFilter.DateType.RANGE_MONTH);
			scope.removeType(DateFilter.DateType.RANGE_WEEK);
			scope.removeType(DateFilter.DateType.RANGE_DAY);
		}

		if (hasFilterAttr(MONTH)) {
			scope.removeType(DateFilter.DateType.BY_MONTH);
			scope.removeType(DateFilter.DateType.BY_WEEK);
			scope.removeType(DateFilter.DateType.RANGE_MONTH);
			scope.removeType(DateFilter.DateType.RANGE_WEEK);
			scope.removeType(DateFilter.DateType.RANGE_DAY);
		}

		if (hasFilterAttr(WEEKDAY)) {
			scope.removeType(DateFilter.DateType.BY_WEEK);
		}

		if (hasFilterAttr(DAY)) {
			scope.removeType(DateFilter.DateType.BY_MONTH);
			scope.removeType(DateFilter.DateType.BY_WEEK);
			scope.removeType(DateFilter.DateType.RANGE_WEEK);
			scope.removeType(DateFilter.DateType.RANGE_DAY);
		}

		// Applied after pruning, so the stored selection is matched against the final candidate
		// list; the stored filter must be a ScopeSet or null.
		scope.copyFrom(((ScopeSet) statAttr.filter));

		// Default when no saved selection applies: ALL for YEAR, BY_YEAR for YEAR_ONLY and MONTH,
		// BY_WEEK for WEEKDAY, BY_MONTH for anything else.
		if (!scope.hasSelection()) {
			DateFilter.DateType dateType = DateFilter.DateType.BY_MONTH;
			if (YEAR.equals(target)) {
				dateType = DateFilter.DateType.ALL;
			} else if (YEAR_ONLY.equals(target) || MONTH.equals(target)) {
				dateType = DateFilter.DateType.BY_YEAR;
			} else if (WEEKDAY.equals(target)) {
				dateType = DateFilter.DateType.BY_WEEK;
			}
			scope.selectType(dateType);
		}

		// Catches a default that could not be selected because it was pruned, for example a
		// CATEGORY target with a DAY filter, where BY_MONTH was removed above; BY_YEAR is then
		// tried.
		if (!scope.hasSelection()) {
			scope.selectType(DateFilter.DateType.BY_YEAR);
		}

		statAttr.filter = scope;
		return scope;
	}

	/**
	 * The category lists loaded follow the TYPE filter as currently stored, without rebuilding it.
	 * SURPLUS enables both expense and income, and only TRANSFER enables transfer. With no TYPE
	 * filter, or one never loaded, all three are loaded. Example: INCOME and TRANSFER selected
	 * loads income and transfer categories but not expense.
	 */
	private Object loadCategories(StatAttribute statAttr) {
		HierarchicalFilter f = new HierarchicalFilter(LoniceraApplication.getInstance().getString(R.string.app_category));
		f.setAllowMultiSelect(true);
		StatAttribute typeAttr = findFilterAttr(TYPE);
		ListFilter typeFilter = typeAttr != null ? (ListFilter) typeAttr.filter : null;
		// Passed to every DAO call here; the same preference also adds a CategoryScope to the
		// subtitle.
		boolean enableHiddenAssets = LoniceraApplication.getInstance().getPreferences().isAccountHideAssets();
		boolean enableExpense = typeFilter == null || typeFilter.isSelectedValue(FlowType.EXPENSE.code) || typeFilter.isSelectedValue(FlowType.SURPLUS.code);
		boolean enableIncome = typeFilter == null || typeFilter.isSelectedValue(FlowType.INCOME.code) || typeFilter.isSelectedValue(FlowType.SURPLUS.code);
		boolean enableTransfer = typeFilter == null || typeFilter.isSelectedValue(FlowType.TRANSFER.code);
		SQLiteDatabase db = LoniceraApplication.getInstance().getDatabase();
		List<Category> categories = new ArrayList<Category>();
		if (enableExpense) {
			List<Category> items = CategoryDao.listGroupedByParent(db, TransactionType.EXPENSE, enableHiddenAssets);
			if (items != null && !items.isEmpty()) {
				categories.addAll(items);
			}
		}
		if (enableIncome) {
			List<Category> items = CategoryDao.listGroupedByParent(db, TransactionType.INCOME, enableHiddenAssets);
			if (items != null && !items.isEmpty()) {
				categories.addAll(items);
			}
		}
		if (enableTransfer) {
			List<Category> items = CategoryDao.listGroupedByParent(db, TransactionType.TRANSFER, enableHiddenAssets);
			if (items != null && !items.isEmpty()) {
				categories.addAll(items);
			}
		}

		// Value -1 is the "no category" entry; accounts, projects, merchants and tags each start
		// with the same kind of -1 entry.
		f.addItem(new FilterItem(-1, LoniceraApplication.getInstance().getString(R.string.app_no_category)));
		for (int i = 0; i < categories.size(); i++) {
			Category category = categories.get(i);
			FilterItem item = new FilterItem(category.id, category.name, category.getDisplayName());
			// Only a positive lastUsed becomes the item's parent key, converted to a string; other
			// items get no parent.
			if (category.lastUsed > 0) {
				item.setParent(String.valueOf(category.lastUsed));
			}
			f.addItem(item);
		}

		f.mergeFrom((HierarchicalFilter) statAttr.filter);

		statAttr.filter = f;
		return f;
	}

	/**
	 * One item per year from the start year to the end year of a RANGE_YEAR DateFilter, inclusive;
	 * if both fall in the same year there is a single item.
	 */
	private Object loadYears(StatAttribute statAttr) {
		ListFilter f = new ListFilter(LoniceraApplication.getInstance().getString(R.string.app_year));
		f.setAllowMultiSelect(true);
		DateFilter dateFilter = new DateFilter(DateFilter.DateType.RANGE_YEAR);
		int startYear = DateUtils.getYear(dateFilter.getStartTime());
		int endYear = DateUtils.getYear(dateFilter.getEndTime());
		for (int y = startYear; y <= endYear; y++) {
			f.addItem(new FilterItem(y, String.valueOf(y), MoneyFormatter.formatYear(LoniceraApplication.getInstance(), y)));
		}

		f.mergeFrom((ListFilter) statAttr.filter);

		statAttr.filter = f;
		return f;
	}

	/**
	 * Values are zero-based while short labels are one-based: value 0 shows "1" and value 11 shows
	 * "12"; the formatter gets the zero-based index.
	 */
	private Object loadMonths(StatAttribute statAttr) {
		ListFilter f = new ListFilter(LoniceraApplication.getInstance().getString(R.string.app_month));
		f.setAllowMultiSelect(true);
		for (int i = 0; i < 12; i++) {
			int month = i + 1;
			f.addItem(new FilterItem(i, String.valueOf(month), MoneyFormatter.formatMonth(LoniceraApplication.getInstance(), i)));
		}

		f.mergeFrom((ListFilter) statAttr.filter);

		statAttr.filter = f;
		return f;
	}

	/**
	 * Quarter values run from 1 to 4, with short labels Q1 to Q4.
	 */
	private Object loadQuarters(StatAttribute statAttr) {
		ListFilter f = new ListFilter(LoniceraApplication.getInstance().getString(R.string.app_quarter));
		f.setAllowMultiSelect(true);
		for (int i = 1; i <= 4; i++) {
			f.addItem(new FilterItem(i, "Q" + i, MoneyFormatter.formatQuarter(LoniceraApplication.getInstance(), i)));
		}

		f.mergeFrom((ListFilter) statAttr.filter);

		statAttr.filter = f;
		return f;
	}

	/**
	 * Starts at the account book's week start and wraps from 7 back to 1 until seven items exist;
	 * with a week start of 2 the values are 2, 3, 4, 5, 6, 7, 1. The loop relies on each addItem
	 * raising the item count.
	 */
	private Object loadWeekdays(StatAttribute statAttr) {
		ListFilter f = new ListFilter(LoniceraApplication.getInstance().getString(R.string.app_weekday));
		f.setAllowMultiSelect(true);
		int firstDayOfWeek = LoniceraApplication.getInstance().getCurrentAccountBook().getDefaultWeekStart(LoniceraApplication.getInstance());
		while (f.getItemCount() < 7) {
			f.addItem(new FilterItem(firstDayOfWeek, MoneyFormatter.formatWeekday(LoniceraApplication.getInstance(), firstDayOfWeek)));
			firstDayOfWeek++;
			if (firstDayOfWeek > 7) {
				firstDayOfWeek = 1;
			}
		}

		f.mergeFrom((ListFilter) statAttr.filter);

		statAttr.filter = f;
		return f;
	}

	/**
	 * Offers day-of-month values 1 to 31 regardless of month length.
	 */
	private Object loadDays(StatAttribute statAttr) {
		ListFilter f = new ListFilter(LoniceraApplication.getInstance().getString(R.string.app_day));
		f.setAllowMultiSelect(true);
		for (int i = 1; i <= 31; i++) {
			f.addItem(new FilterItem(i, String.valueOf(i), MoneyFormatter.formatDay(LoniceraApplication.getInstance(), i)));
		}

		f.mergeFrom((ListFilter) statAttr.filter);

		statAttr.filter = f;
		return f;
	}

	/**
	 * Lists every account from AccountDao.listAll after the "no account" entry; a null or empty
	 * result leaves only that entry.
	 */
	private Object loadAccounts(StatAttribute statAttr) {
		ListFilter f = new ListFilter(LoniceraApplication.getInstance().getString(R.string.app_account));
		f.setAllowMultiSelect(true);

		f.addItem(new FilterItem(-1, LoniceraApplication.getInstance().getString(R.string.app_no_account)));
		SQLiteDatabase db = LoniceraApplication.getInstance().getDatabase();
		List<Account> assets = AccountDao.listAll(db);
		if (assets != null && !assets.isEmpty()) {
			for (int i = 0; i < assets.size(); i++) {
				Account asset = assets.get(i);
				f.addItem(new FilterItem(asset.id, asset.name));
			}
		}

		f.mergeFrom((ListFilter) statAttr.filter);

		statAttr.filter = f;
		return f;
	}

	/**
	 * Project items use projectId as their value; a null or empty DAO result leaves only the "no
	 * project" entry.
	 */
	private Object loadProjects(StatAttribute statAttr) {
		ListFilter f = new ListFilter(LoniceraApplication.getInstance().getString(R.string.app_project));
		f.setAllowMultiSelect(true);

		f.addItem(new FilterItem(-1, LoniceraApplication.getInstance().getString(R.string.app_no_project)));
		SQLiteDatabase db = LoniceraApplication.getInstance().getDatabase();
		List<Project> projects = ProjectDao.listAll(db);
		if (projects != null && !projects.isEmpty()) {
			for (int i = 0; i < projects.size(); i++) {
				Project project = projects.get(i);
				f.addItem(new FilterItem(project.projectId, project.name));
			}
		}

		f.mergeFrom((ListFilter) statAttr.filter);

		statAttr.filter = f;
		return f;
	}

	/**
	 * Uses MerchantDao.listActive rather than listAll, unlike accounts, projects and tags.
	 */
	private Object loadMerchants(StatAttribute statAttr) {
		ListFilter f = new ListFilter(LoniceraApplication.getInstance().getString(R.string.app_merchant));
		f.setAllowMultiSelect(true);

		f.addItem(new FilterItem(-1, LoniceraApplication.getInstance().getString(R.string.trans_no_merchant)));
		SQLiteDatabase db = LoniceraApplication.getInstance().getDatabase();
		List<Merchant> merchants = MerchantDao.listActive(db);
		if (merchants != null && !merchants.isEmpty()) {
			for (int i = 0; i < merchants.size(); i++) {
				Merchant merchant = merchants.get(i);
				f.addItem(new FilterItem(merchant.merchantId, merchant.name));
			}
		}

		f.mergeFrom((ListFilter) statAttr.filter);

		statAttr.filter = f;
		return f;
	}

	/**
	 * Tag items use categoryId as their value and come from TagDao.listAll.
	 */
	private Object loadTags(StatAttribute statAttr) {
		ListFilter f = new ListFilter(LoniceraApplication.getInstance().getString(R.string.app_label));
		f.setAllowMultiSelect(true);

		f.addItem(new FilterItem(-1, LoniceraApplication.getInstance().getString(R.string.trans_no_tag)));
		SQLiteDatabase db = LoniceraApplication.getInstance().getDatabase();
		List<Category2> tags = TagDao.listAll(db);
		if (tags != null && !tags.isEmpty()) {
			for (int i = 0; i < tags.size(); i++) {
				Category2 tag = tags.get(i);
				f.addItem(new FilterItem(tag.categoryId, tag.name));
			}
		}

		f.mergeFrom((ListFilter) statAttr.filter);

		statAttr.filter = f;
		return f;
	}

	/**
	 * Builds a one-line summary of the active filters. Each filter attribute, in group order, is
	 * resolved through getAttrValue, which may rebuild it, and turned into text according to its
	 * filter type. Empty summaries are skipped and the rest are joined by a bullet. Example:
	 * summaries "Expense", "" and "Food" give "Expense •  Food".
	 */
	@Override
	public String getSubtitle() {
		List<StatAttribute> filterAttrs = getFilterAttrs();
		List<Object> allFilters = new ArrayList<Object>();
		if (filterAttrs != null && !filterAttrs.isEmpty()) {
			// Sorts, in place, the list that getFilterAttrs returned, by each attribute's group
			// value.
			Collections.sort(filterAttrs, new Comparator<StatAttribute>() {
				@Override
				public int compare(StatAttribute a, StatAttribute b) {
					return Integer.compare(a.group, b.group);
				}
			});
			allFilters.addAll(filterAttrs);
		}

		// A CategoryScope is appended after the sorted attributes only when the target is CATEGORY
		// and the hide-assets preference is on.
		if (getTarget().equals(TransactionStat.CATEGORY) && LoniceraApplication.getInstance().getPreferences().isAccountHideAssets()) {
			allFilters.add(new CategoryScope(this));
		}

		// Empty string rather than null when there is nothing to summarise.
		if (allFilters.isEmpty()) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		for (Object obj : allFilters) {
			// Attributes are replaced by their loaded value; a null value or an unhandled type
			// leaves the summary null, so it is skipped.
			if (obj instanceof StatAttribute) {
				obj = getAttrValue((StatAttribute) obj);
			}

			String summary = null;
			if (obj instanceof ListFilter) {
				summary = ((ListFilter) obj).getSummary();
			} else if (obj instanceof HierarchicalFilter) {
				summary = ((HierarchicalFilter) obj).getSummary();
			} else if (obj instanceof ValueRange) {
				summary = obj.toString();
			} else if (obj instanceof TitledText) {
				summary = ((TitledText) obj).getDisplayText();
			} else if (obj instanceof ScopeSet) {
				summary = ((ScopeSet) obj).getLabel(LoniceraApplication.getInstance());
			}

			if (!TextUtils.isEmpty(summary)) {
				if (sb.length() > 0) {
					sb.append(" \u2022  ");
				}
				sb.append(summary);
			}
		}

		return sb.toString();
	}

	public boolean isFlatCategory() {
		return flatCategory;
	}

	public StatRatioType getRatio() {
		return ratio;
	}

	public StatChangeType getStatChange() {
		return statChange;
	}

	/**
	 * True for the date-based targets, including DATE_RANGE; other targets such as CATEGORY or
	 * ACCOUNT give false.
	 */
	public boolean isSimpleFilter() {
		StatAttribute target = getTarget();
		return YEAR.equals(target) || YEAR_ONLY.equals(target) || MONTH.equals(target) || WEEKDAY.equals(target) || DAY.equals(target) || DATE_RANGE.equals(target);
	}

	/**
	 * Returns null unless the target is DATE_RANGE. It reads the selected period from the
	 * DATE_PERIOD filter, which setTarget adds for this target, and maps it to a period bucket.
	 * For example, BY_MONTH and RANGE_DAY both map to DAY_RANGE, BY_WEEK maps to WEEKDAY_7, and
	 * ALL is treated like RANGE_YEAR.
	 */
	StatPeriod getDateRangeType() {
		if (!DATE_RANGE.equals((getTarget()))) {
			return null;
		}

		ScopeSet dynScope = (ScopeSet) getAttrValue(DATE_PERIOD);
		DateFilter type = dynScope.getSelected();
		switch (type.type) {
			case ALL:
			case RANGE_YEAR: {
				return StatPeriod.YEAR_RANGE;
			}
			case RANGE_QUARTER: {
				return StatPeriod.QUARTER_RANGE;
			}
			case BY_YEAR:
			case BY_QUARTER:
			case RANGE_MONTH: {
				return StatPeriod.MONTH_RANGE;
			}
			case BY_MONTH:
				return StatPeriod.DAY_RANGE;
			case RANGE_WEEK:
				return StatPeriod.WEEK_RANGE;
			case BY_WEEK:
				return StatPeriod.WEEKDAY_7;
			case RANGE_DAY:
				return StatPeriod.DAY_RANGE;
			// Any DateType not listed above ends here with a RuntimeException.
			default:
				throw new RuntimeException("unknown dyn date type:" + type.type);
		}
	}

	/**
	 * Reads the stored TYPE filter directly without rebuilding it; true only when EXPENSE is the
	 * single selected type, false when there is no TYPE filter or it was never loaded.
	 */
	public boolean isExpenseOnly() {
		StatAttribute typeAttr = findFilterAttr(TYPE);
		if (typeAttr == null) {
			return false;
		}

		ListFilter typeFilter = (ListFilter) typeAttr.filter;
		return typeFilter != null && typeFilter.isSelectedValue(FlowType.EXPENSE.code) && typeFilter.getSelectedCount() == 1;
	}

	/**
	 * Null when the report has no DATE_PERIOD filter; otherwise the scope's selected period.
	 */
	public DateFilter getDatePeriod() {
		ScopeSet scope = (ScopeSet) getAttrValue(DATE_PERIOD);
		if (scope == null) {
			return null;
		}

		return scope.getSelected();
	}

	/**
	 * Uses only the first selected item, parsing its string value as a FlowType code, so with
	 * several types selected the others are ignored; null when there is no TYPE filter or nothing
	 * is selected.
	 */
	public FlowType getTransType() {
		ListFilter typeFilter = (ListFilter) getAttrValue(TYPE);
		if (typeFilter == null) {
			return null;
		}

		List<FilterItem> selected = typeFilter.getSelectedItems();
		if (selected == null || selected.isEmpty()) {
			return null;
		}

		return FlowType.fromCode(Integer.parseInt(selected.get(0).getValue()));
	}

	/**
	 * Delegates to buildItemWhere on a StatListBuilder made for this report.
	 */
	@Override
	public String getItemLabel(ChartItem item) {
		StatListBuilder statListBuilder = new StatListBuilder(this);
		return statListBuilder.buildItemWhere(item);
	}

	/**
	 * Loads the CATEGORY filter first and does nothing when CATEGORY is not among this report's
	 * filters, since getAttrValue then returns null.
	 */
	public void setCategoryId(long categoryId) {
		HierarchicalFilter categoryFilter = (HierarchicalFilter) getAttrValue(CATEGORY);
		if (categoryFilter != null) {
			categoryFilter.selectByValue(categoryId);
		}
	}

	public void setDatePeriod(DateFilter datePeriod) {
		ScopeSet scope = (ScopeSet) getAttrValue(DATE_PERIOD);
		if (scope != null) {
			scope.selectItem(datePeriod);
		}
	}

	/**
	 * transType must not be null when a TYPE filter exists, because its code is read.
	 */
	public void setFlowType(FlowType transType) {
		ListFilter typeFilter = (ListFilter) getAttrValue(TYPE);
		if (typeFilter != null) {
			typeFilter.selectByValue(transType.code);
		}
	}

	/**
	 * After the base class stores the target, it is read back, and a DATE_RANGE target gets a
	 * DATE_PERIOD filter copy if none exists. getDateRangeType depends on that filter, and
	 * acceptsAttr refuses DATE_PERIOD as the group attribute for this target.
	 */
	@Override
	public void setTarget(StatAttribute target) {
		super.setTarget(target);

		StatAttribute targetOnFront = getTarget();
		if (DATE_RANGE.equals(targetOnFront) && !hasFilterAttr(DATE_PERIOD)) {
			addFilterAttr(DATE_PERIOD.copy());
		}
	}

	/**
	 * Rejects null because toJson reads the change type's code whenever it differs from AMOUNT_IN.
	 */
	public void setStatChange(StatChangeType statChange) {
		if (statChange == null) {
			throw new IllegalArgumentException("Change is null.");
		}
		this.statChange = statChange;
	}

	/**
	 * Amount-based measures get a TYPE filter added as a copy when missing, and acceptsAttr rules
	 * out TYPE as the group attribute for them. Count measures leave the filters untouched, and a
	 * null measure fails on hasAmount.
	 */
	@Override
	public void setMeasureType(StatMeasure measureType) {
		super.setMeasureType(measureType);
		if (!measureType.hasAmount() || hasFilterAttr(TYPE)) {
			return;
		}
		addFilterAttr(TYPE.copy());
	}

	/**
	 * Rejects null because toJson reads the ratio's value whenever it differs from CHAIN.
	 */
	public void setRatio(StatRatioType ratio) {
		if (ratio == null) {
			throw new IllegalArgumentException("ratio is null.");
		}
		this.ratio = ratio;
	}

	/**
	 * Loads the ACCOUNT filter and selects the id in it; no effect when ACCOUNT is not a filter of
	 * this report.
	 */
	public void setAccountId(long accountId) {
		ListFilter accountFilter = (ListFilter) getAttrValue(ACCOUNT);
		if (accountFilter != null) {
			accountFilter.selectByValue(accountId);
		}
	}

	/**
	 * Adds to the base class JSON only the options that differ from their defaults; the JSON
	 * constructor fills the rest back in.
	 */
	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject json = super.toJson();
		if (flatCategory) {
			json.put("flatCategory", true);
		}
		if (compact) {
			json.put("compact", true);
		}
		if (fillMissing) {
			json.put("fillMissing", true);
		}
		if (showNumbers) {
			json.put("showNumbers", true);
		}
		if (ratio != StatRatioType.CHAIN) {
			json.put("ratio", ratio.value);
		}
		if (statChange != StatChangeType.AMOUNT_IN) {
			json.put("statChange", statChange.code);
		}
		return json;
	}

	public void setMerchantId(int merchantId) {
		ListFilter merchantFilter = (ListFilter) getAttrValue(WEEKDAY);
		if (merchantFilter != null) {
			merchantFilter.selectByValue(merchantId);
		}
	}

	/**
	 * A null attribute is accepted. DATE_PERIOD is refused under a DATE_RANGE target, TYPE is
	 * refused when the measure has an amount, and everything else is accepted.
	 */
	@Override
	public boolean acceptsAttr(StatAttribute groupAttr) {
		if (groupAttr == null) {
			return true;
		}

		if (DATE_RANGE.equals(getTarget())) {
			if (DATE_PERIOD.equals(groupAttr)) {
				return false;
			}
		}

		if (getMeasureType().hasAmount()) {
			if (TYPE.equals(groupAttr)) {
				return false;
			}
		}
		return true;
	}

	public void setFlatCategory(boolean flatCategory) {
		this.flatCategory = flatCategory;
	}

	/**
	 * Results are grouped only for a CATEGORY target with flatCategory off.
	 */
	@Override
	public boolean isGroupable() {
		return CATEGORY.equals(getTarget()) && !isFlatCategory();
	}

	/**
	 * Whether the measure works on amounts rather than counts.
	 */
	public boolean hasAmount() {
		return getMeasureType().hasAmount();
	}

	public boolean isCompact() {
		return compact;
	}

	public boolean isFillMissing() {
		return fillMissing;
	}

	public boolean isShowNumbers() {
		return showNumbers;
	}

	@Override
	public ConfigType getConfigType() {
		return ConfigType.TRANSACTION;
	}

	/**
	 * Both data builders synchronize on this configuration, so a chart query and a list build for
	 * the same report never overlap; each call creates a new StatListBuilder.
	 */
	@Override
	public synchronized ChartData newChartData() {
		StatListBuilder statListBuilder = new StatListBuilder(TransactionStat.this);
		return statListBuilder.queryStats();
	}

	@Override
	public synchronized ChartData newListData() {
		StatListBuilder statListBuilder = new StatListBuilder(this);
		return statListBuilder.createStatList();
	}

	/**
	 * Returns the shared static list itself, not a copy, so callers must not modify it.
	 */
	@Override
	public List<StatAttribute> getAllAttrs() {
		return ALL_ITEMS;
	}

	@Override
	public StatMeasure getDefaultMeasureType() {
		return StatMeasure.SUM;
	}

	/**
	 * Returns a copy rather than the shared constant.
	 */
	@Override
	public StatAttribute getDefaultTarget() {
		return CATEGORY.copy();
	}

	/**
	 * New reports start with a TYPE filter and a DATE_PERIOD filter, each a fresh copy.
	 */
	@Override
	public List<StatAttribute> getDefaultFilterAttrs() {
		List<StatAttribute> statAttrs = new ArrayList<StatAttribute>();
		statAttrs.add(TransactionStat.TYPE.copy());
		statAttrs.add(DATE_PERIOD.copy());
		return statAttrs;
	}

	/**
	 * Returns null when there is no DATE_PERIOD filter, no selected period or no earlier period.
	 * Otherwise it copies the report and selects the earlier period on the copy's own DATE_PERIOD
	 * filter, loaded through the copy.
	 */
	@Override
	public ReportConfig getPreviousReport() {
		ScopeSet scope = (ScopeSet) getAttrValue(DATE_PERIOD);
		if (scope == null) {
			return null;
		}

		DateFilter datePeriod = scope.getSelected();
		if (datePeriod == null) {
			return null;
		}

		DateFilter previousPeriod = datePeriod.previousPeriod();
		if (previousPeriod == null) {
			return null;
		}

		ReportConfig copy = copy();
		ScopeSet copyScope = (ScopeSet) copy.getAttrValue(TransactionStat.DATE_PERIOD);
		copyScope.selectItem(previousPeriod);
		return copy;
	}

	/**
	 * Mirrors getPreviousReport, using nextPeriod and returning null at each of the same points.
	 */
	@Override
	public ReportConfig getNextReport() {
		ScopeSet scope = (ScopeSet) getAttrValue(DATE_PERIOD);
		if (scope == null) {
			return null;
		}

		DateFilter datePeriod = scope.getSelected();
		if (datePeriod == null) {
			return null;
		}

		DateFilter nextPeriod = datePeriod.nextPeriod();
		if (nextPeriod == null) {
			return null;
		}

		ReportConfig copy = copy();
		ScopeSet copyScope = (ScopeSet) copy.getAttrValue(TransactionStat.DATE_PERIOD);
		copyScope.selectItem(nextPeriod);
		return copy;
	}

}
