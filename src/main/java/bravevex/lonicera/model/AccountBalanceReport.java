/*
 * Builds the balance report for one account group. The constructor picks the group's accounts from
 * the database, optionally attaches installment summaries to credit accounts, and asks AccountDao
 * for balances at each checkpoint time. It then keeps the positive, negative or combined series to
 * match the group type and derives the end balance and change rate. The static loaders turn a
 * year, a month or the last 30 days into a start time plus a checkpoint list before calling the
 * constructor. getBalances and buildChart only read the stored series.
 */
package bravevex.lonicera.model;

import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.account.AccountInfo;
import bravevex.lonicera.data.account.AccountManager;
import bravevex.lonicera.datefilter.ChartData;
import bravevex.lonicera.datefilter.ChartItem;
import bravevex.lonicera.datefilter.ChartType;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DecimalUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.bean.AccountType;

/**
 * 账户余额统计
 */

public class AccountBalanceReport {

	public AccountGroup group;

	public String title;

	/**
	 * Every account fetched for the group, hidden ones included; credit accounts in this list are
	 * the ones that get installment summaries.
	 */
	public List<Account> accounts = new ArrayList<>();

	/**
	 * Only these accounts feed the balance calculation; for a multi-account group, hidden accounts
	 * are left out.
	 */
	public List<Account> balanceAccounts = new ArrayList<>();

	public List<Account> reportAccounts = new ArrayList<>();

	/**
	 * One entry per checkpoint, in the order AccountDao returns them; stays null when AccountDao
	 * returns no groups.
	 */
	public List<AccountTimeBalance> balances;

	public double endBalance;

	public boolean hasChange;

	/**
	 * Fractional change from the first to the last balance, e.g. 0.25 for 100 to 125; stays 0 when
	 * hasChange is false.
	 */
	public double changeRate;

	public AccountBalanceReport(SQLiteDatabase db, AccountGroup group, long currentTime, List<Long> calculateTimes) {
		this(db, group, currentTime, calculateTimes, false);
	}

	public AccountBalanceReport(SQLiteDatabase db, AccountGroup group, long currentTime, List<Long> calculateTimes, boolean needCalculateLoanInstallments) {
		ExchangeRates rates;
		try {
			// Rates are loaded before any query, and an IOException aborts the whole report as an
			// unchecked exception.
			rates = ExchangeRates.load(LoniceraApplication.getInstance());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		String baseCurrencyCode = LoniceraApplication.getInstance().getCurrentAccountBook().currencyCode;

		this.group = group;
		this.title = group.getDisplayName(LoniceraApplication.getInstance());

		List<Account> data = null;
		// A single-account group adds its account to all three lists even when it is hidden, and
		// leaves data null so the loop below is skipped.
		if (group.type == AccountGroupType.SOME_ACCOUNT) {
			Account account = AccountDao.findById(db, group.accountId);
			if (account != null) {
				accounts.add(account);
				balanceAccounts.add(account);
				reportAccounts.add(account);
			}
		} else {
			if (group.accountKind != null) {
				data = AccountDao.listByType(db, group.accountKind);
			} else {
				data = AccountDao.listVisibleByOrder(db);
			}
		}
		if (data != null && !data.isEmpty()) {
			for (Account account : data) {
				accounts.add(account);
				if (!account.hidden) {
					balanceAccounts.add(account);
				}

				if (!account.enabled) {
					reportAccounts.add(account);
				}
			}
		}

		// Only loadRecentDays asks for this. The summary is stored on the Account objects
		// themselves, and the other two lists hold the same objects.
		if (needCalculateLoanInstallments) {
			for (Account account : accounts) {
				if (account.accountType != AccountType.CREDIT) {
					continue;
				}

				account.cardInfo = new InstallmentSummary(db, account);
            }
        }

		// currentTime is the start of the period and calculateTimes are the checkpoint ends built
		// by the loaders; the rates and the account book's currency code are passed along.
		BalanceGroups balanceGroups = AccountDao.calculateGroupedBalances(db, balanceAccounts, currentTime, calculateTimes, rates, baseCurrencyCode);
		// ASSETS keeps the positive series and DEBT the negative one. Every other group type,
		// including single accounts and account types, keeps the combined series.
		if (balanceGroups != null) {
			// 只拿出来我们想要的那个
			balances = group.type == AccountGroupType.ASSETS ? balanceGroups.positive :
					(group.type == AccountGroupType.DEBT ? balanceGroups.negative : balanceGroups.all);
		}
		if (balances != null && !balances.isEmpty()) {
			// 是否有走动
			AccountTimeBalance first = balances.get(0);
			AccountTimeBalance last = balances.get(balances.size() - 1);
			this.endBalance = last.balance;
			// A first balance whose magnitude is under this threshold counts as zero, so no rate
			// is computed and there is no division by a near-zero value.
			if (Math.abs(first.balance) >= 9.999999747378752E-6) {
				this.hasChange = true;
				this.changeRate = (last.balance - first.balance) / first.balance;
				// Negating keeps a move toward zero reading as a rise. For example, -200 to -100
				// gives (-100 - -200) / -200 = -0.5, which is flipped to 0.5.
				if (first.balance < 0) {
					this.changeRate = -this.changeRate;
				}
			}
		}

		// Rounded even when balances is empty, in which case it stays 0.
		this.endBalance = DecimalUtils.roundToPrecision(this.endBalance, 6);

		// 数据优化
		if (balances != null && !balances.isEmpty()) {
			// Rounding to 6 places happens after endBalance and changeRate were taken from the
			// unrounded values.
			for (AccountTimeBalance balance : balances) {
				balance.balance = DecimalUtils.roundToPrecision(balance.balance, 6);
				balance.income = DecimalUtils.roundToPrecision(balance.income, 6);
				balance.expense = DecimalUtils.roundToPrecision(balance.expense, 6);
				balance.transfer = DecimalUtils.roundToPrecision(balance.transfer, 6);
			}
		}
	}

	/**
	 * 加载全年数据
	 */
	public static AccountBalanceReport loadForYear(SQLiteDatabase db, AccountGroup group) {
		int year = DateUtils.getCurrentYear();
		// load ignores month for YEAR periods.
		return load(db, group, PeriodType.YEAR, year, 0);
	}

	public static AccountBalanceReport load(SQLiteDatabase db, AccountGroup group, PeriodType periodType, int year, int month) {
		long startTimeMillis = 0;
		List<Long> checkpoints = null;
		// YEAR uses period ends stepped by 1 across the year. Any other period type is treated as
		// a month and gets one checkpoint per day end.
		if (periodType == PeriodType.YEAR) {
			SimpleDate2 date = new SimpleDate2(year);
			startTimeMillis = date.startMillis();
			checkpoints = DateUtils.getPeriodEndsBetween(date.startMillis(), date.endMillis(), 1);
		} else {
			CalendarDay calendarDay = new CalendarDay(year, month);
			startTimeMillis = calendarDay.startTimeMillis();
			checkpoints = DateUtils.getDayEndsBetween(calendarDay.startTimeMillis(), calendarDay.endTimeMillis());
		}

		return new AccountBalanceReport(db, group, startTimeMillis, checkpoints);
	}

	/**
	 * 加载最近30天的数据
	 */
	public static AccountBalanceReport loadRecentDays(SQLiteDatabase db, AccountGroup group) {
		SimpleDate date = new SimpleDate(System.currentTimeMillis());
		// Going back 29 days gives a 30-day window including today, e.g. a window ending on the
		// 30th starts on the 1st. This loader also turns on installment summaries.
		SimpleDate startDate = date.minusDays(29);
		long startTimeMillis = startDate.getStartMillis();
		List<Long> checkpoints = DateUtils.getDayEndsBetween(startDate.getStartMillis(), date.getEndMillis());
		return new AccountBalanceReport(db, group, startTimeMillis, checkpoints, true);
	}
	
	/**
	 * Returns the ids of the balance accounts in list order; the result is an empty list, never
	 * null, when there are none.
	 */
	public List<Long> getAccountIds() {
		List<Long> ids = new ArrayList<Long>();
		if (balanceAccounts == null || balanceAccounts.isEmpty()) {
			return ids;
		}
		
		for (Account account : balanceAccounts) {
			ids.add(account.id);
		}
		return ids;
	}
	
	/**
	 * 获取余额
	 */
	public List<AccountTimeBalance> getBalances(SQLiteDatabase db, PeriodType period) {
		// Returns null rather than an empty list when there is no series.
		if (balances == null || balances.isEmpty()) {
			return null;
		}

		// Entries later than this cutoff are dropped; YEAR and other periods use different
		// DateUtils cutoffs.
		long end = period == PeriodType.YEAR ? DateUtils.getDayEndMillis(1) : DateUtils.getEndOfToday();
		List<AccountTimeBalance> list = new ArrayList<AccountTimeBalance>();
		// Walking backwards gives a newest-first list. Each entry is copied, so the masking below
		// never touches the report's own series.
		for (int i = balances.size() - 1; i >= 0; i--) {
			AccountTimeBalance balance = balances.get(i);
			if (!balance.visible) {
				continue;
			}
			if (balance.time > end) {
				continue;
			}
			list.add(balance.copy());
		}
		
		AccountInfo info = AccountManager.getAccountInfo(db);
		// With no account info, or with balance display turned off, every copied balance is masked
		// to 0 and its startTime is set to now.
		if (info == null || !info.visibleBalance) {
			for (int i = 0; i < list.size(); i++) {
				AccountTimeBalance balance = list.get(i);
				balance.balance = 0;
				balance.startTime = System.currentTimeMillis();
			}
		}
		
		return list;
	}
	
	/**
	 * The chart settings are fixed; only the items depend on balances, and an empty series returns
	 * a configured chart with no items.
	 */
	public ChartData buildChart(PeriodType period) {
		ChartData chart = new ChartData();
		chart.setIncludeExtra(false);
		chart.setIncludeMissing(true);
		chart.setPreferBar(true);
		chart.setGrouped(false);
		chart.setChartType(ChartType.LINE);
		chart.setFillMissing(false);
		chart.setShowNumbers(false);
		chart.setIndexer(new ChartData.ChartIndexer() {
			
			@Override
			public int getColorOf(double v) {
				// Red for negative values, green otherwise.
				return LoniceraApplication.getInstance().getResources().getColor(v < 0 ? R.color.red : R.color.green);
			}
			
			@Override
			public int getColor() {
				LoniceraApplication app = LoniceraApplication.getInstance();
				double endBalance = AccountBalanceReport.this.endBalance;
				return app.getResources().getColor(endBalance < 0 ? R.color.red : R.color.green);
			}

			// The color depends on both values. A negative v is green only when previousV was
			// above 0, and a non-negative v is green only when previousV was not below 0. For
			// example, v = -5 with previousV = 10 gives green, and v = 5 with previousV = -1 gives
			// red.
			@Override
			public int getColorOfChange(double v, double previousV) {
				int colorOfValue = getColorOf(v);
				Resources resources = LoniceraApplication.getInstance().getResources();
				if (colorOfValue == resources.getColor(R.color.red)) {
					if (previousV > 0) {
						return resources.getColor(R.color.green);
					} else {
						return resources.getColor(R.color.red);
					}
				} else {
					if (previousV >= 0) {
						return resources.getColor(R.color.green);
					} else {
						return resources.getColor(R.color.red);
					}
				}
			}
		});
		chart.setValueFormatter(new ChartData.ValueFormatter() {
			
			@Override
			public String formatValue(double v) {
				return MoneyFormatter.formatNumber(v, 2);
			}
		});
		if (balances == null || balances.isEmpty()) {
			return chart;
		}
		
		boolean negative = true;
		// Same cutoff as getBalances. Later checkpoints are still added as items, but they get
		// false as the third ChartItem argument, as do invisible ones.
		long now = period == PeriodType.YEAR ? DateUtils.getDayEndMillis(1) : DateUtils.getEndOfToday();
		for (AccountTimeBalance balance : balances) {
			String name = null;
			String label = null;
			// YEAR items are labeled month + 1, so a month value of 0 is labeled "1"; other
			// periods are labeled by day of month.
			if (period == PeriodType.YEAR) {
				name = MoneyFormatter.formatMonth(LoniceraApplication.getInstance(), balance.month);
				label = String.valueOf(balance.month + 1);
			} else {
				name = MoneyFormatter.formatDay(LoniceraApplication.getInstance(), balance.day);
				label = String.valueOf(balance.day);
			}
			ChartItem item = new ChartItem(label, name, balance.visible && balance.time <= now, balance.balance);
			item.setDisplayName(label);
			chart.addItem(item);
			if (balance.balance > 0) {
				negative = false;
			}
		}
		
		// The compact layout is chosen when no balance is above 0 or the final balance is
		// negative, e.g. balances 5 then -3 still give compact.
		if (endBalance < 0) {
			negative = true;
		}
		
		chart.setCompact(negative);
		return chart;
	}
	
}
