/*
 * Holds a project's identity (id, name and visibility, exchanged as JSON) together with a short
 * sample of recent transaction amounts and times, and scores how well a new amount and time fit
 * that sample. addAll fills the sample from the newest transactions, and evaluate multiplies an
 * amount score by a time-interval score. ProjctFilter routes transactions by type into three
 * TypeFilter tallies and tracks which type has the most transactions. Each TypeFilter counts
 * categories and accounts to find the most frequent ones, reported through CategoryCount and
 * AccountCount. mProjctFilter is transient, so Java serialization drops it.
 */
package bravevex.lonicera.data.bean;

import androidx.collection.LongSparseArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import android.util.Log;
import bravevex.lonicera.utils.MathUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 项目
 */
public class Project implements Serializable {
	private static final long serialVersionUID = 5459651047282446866L;
	private static final String TAG = Project.class.getSimpleName();
	/**
	 * Caps how many of the newest transactions addAll keeps as samples.
	 */
	private static final int MAX_COUNT = 7;
	@FromServer
	public long id;
	@FromServer
	public String name;
	@FromServer
	public Visibility visibility = Visibility.VISIBLE;

	public long nCategoryId;
	public long nAccountId;
	public long nInAccountId;
	public long nOutAccountId;
	public String nCategoryName;
	public String nAccountName;
	public String nInAccountName;
	public String nOutAccountName;
	public TransactionType nType;
	public double mScore;
	/**
	 * Samples scored by evaluate, with amounts stored positive and times in milliseconds; evaluate
	 * reads this list without a null check.
	 */
	public List<TransactionAmount> nTransactions = new ArrayList<Project.TransactionAmount>();

	public transient ProjctFilter mProjctFilter;

	public Project() {

	}

	public Project(String name) {
		this.name = name;
	}

	/**
	 * Reads only id, name and visibility; getLong and the other getters throw JSONException when a
	 * key is missing, and all other fields keep their defaults.
	 */
	public Project(JSONObject jsonObject) throws JSONException {
		this.id = jsonObject.getLong("id");
		this.name = jsonObject.getString("name");
		this.visibility = Visibility.valueOf(jsonObject.getInt("visibility"));
	}

	/**
	 * 返回项目下的交易，以管道字符(|)分隔
	 *
	 * @return
	 */
	public String getTransactionsText() {
		// Returns null rather than an empty string when there are no samples.
		if (nTransactions == null || nTransactions.isEmpty()) {
			return null;
		}
		StringBuilder buf = new StringBuilder();
		int count = nTransactions.size();
		for (int i = 0; i < count; i++) {
			TransactionAmount t = nTransactions.get(i);
			// Each sample becomes "amount:time", so samples 12.5 at 1000 and 8.0 at 2000 give
			// "12.5:1000|8.0:2000".
			buf.append(new StringBuilder().append(t.amount).append(":").append(t.time));
			if (i < count - 1) {
				buf.append("|");
			}
		}
		return buf.toString();
	}

	public JSONObject toJSONObject() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("id", id);
		jsonObject.put("name", name);
		jsonObject.put("visibility", visibility.nativeInt);
		return jsonObject;
	}

	/**
	 * Null or empty input returns early and leaves the current samples as they were; otherwise
	 * they are replaced. The sort below reorders the caller's list in place.
	 */
	public void addAll(List<Transaction> ts) {
		if (ts == null || ts.isEmpty()) {
			return;
		}
		nTransactions.clear();

		// Newest createTime first, so the first MAX_COUNT entries are the most recent; from ten
		// transactions the seven newest are kept.
		Collections.sort(ts, new Comparator<Transaction>() {

			@Override
			public int compare(Transaction lhs, Transaction rhs) {
				if (lhs.createTime > rhs.createTime) {
					return -1;
				} else if (lhs.createTime < rhs.createTime) {
					return 1;
				} else {
					return 0;
				}
			}

		});
		int count = Math.min(MAX_COUNT, ts.size());
		for (int i = 0; i < count; i++) {
			Transaction t = ts.get(i);
			// createTime is an int in seconds; multiplying by 1000L widens to long before the
			// product, which gives milliseconds without int overflow, and evaluate divides by 3600
			// * 1000 on that basis.
			nTransactions.add(new TransactionAmount(Math.abs(t.amount), t.createTime * 1000L));
		}
	}

	/**
	 * Appends without the MAX_COUNT cap or any ordering; evaluate sorts the times itself.
	 */
	public void add(double amount, long time) {
		nTransactions.add(new TransactionAmount(amount, time));
	}

	/**
	 * With no samples, evaluate leaves both scores at 0 and returns 0, so callers can use this to
	 * skip empty projects.
	 */
	public boolean isEvaluable() {
		return nTransactions != null && !nTransactions.isEmpty();
	}

	/**
	 * 计算交易概率
	 *
	 * @param amount
	 * @param time
	 * @return
	 */
	public double evaluate(double amount, long time) {
		// Sign is dropped because stored sample amounts are absolute, so expense and income
		// amounts compare alike.
		amount = Math.abs(amount);
		double ap = 0, tp = 0;// 金额概率,时间概率

		// 计算金额概率
		{
			double[] amounts = new double[nTransactions.size()];
			for (int i = 0; i < nTransactions.size(); i++) {
				TransactionAmount t = nTransactions.get(i);
				amounts[i] = t.amount;
			}

			// A single sample is widened to three points, so a sample of 20 scores the amount
			// against {10, 20, 30}; only an exact match skips MathUtils and scores 1.
			if (amounts.length == 1) {// 只有一个样本时，用 0.5、1、1.5 倍样本计算概率
				double amountSmaple = amounts[0];
				if (amountSmaple == amount) {
					ap = 1;
				} else {
					ap = MathUtils.probability(new double[]{0.5 * amountSmaple, amountSmaple, 1.5 * amountSmaple}, amount);
				}
			} else if (amounts.length > 1) {
				ap = MathUtils.probability(amounts, amount);
			}
		}

		// 计算时间概率
		{
			double[] times = new double[nTransactions.size()];
			for (int i = 0; i < nTransactions.size(); i++) {
				TransactionAmount t = nTransactions.get(i);
				times[i] = t.time;
			}
			// Sorting makes consecutive differences non-negative gaps and puts the latest sample
			// last, which the interval cases below rely on.
			Arrays.sort(times);
			if (times.length == 1) {
				// The score falls with distance as 1 / (hours + 2), so a time 2 hours from the
				// sample scores 1/4.
				double hours = Math.abs((time - times[0]) / (3600 * 1000.0));
				// Reached only at exactly zero distance, which then scores 1/(-1+2) = 1, like an
				// exact match elsewhere.
				if (hours <= 0) {
					hours = -1;
				}
				hours += 2;
				tp = 1.0 / hours;
			} else if (times.length == 2) {
				// Compares the gap between the two samples with the gap from the later sample to
				// now; samples at 0 h and 10 h and now at 20 h give equal gaps and score 1. A time
				// before the later sample gives a negative durationNow, and tp stays 0.
				double durationSmaple = times[1] - times[0];
				double durationNow = time - times[1];
				if (durationSmaple == durationNow) {
					tp = 1;
				} else if (durationNow >= 0) {
					tp = MathUtils.probability(new double[]{0.5 * durationSmaple, durationSmaple, 1.5 * durationSmaple}, durationNow);
				}
			} else if (times.length > 2) {
				// n sorted times give n - 1 gaps, so four samples give three intervals for
				// MathUtils to compare against.
				double[] durationSmaples = new double[times.length - 1];
				for (int i = 0; i < times.length - 1; i++) {
					durationSmaples[i] = times[i + 1] - times[i];
				}
				double durationNow = time - times[times.length - 1];
				// A time earlier than the newest sample leaves tp at 0, which zeroes the final
				// score.
				if (durationNow >= 0) {
					tp = MathUtils.probability(durationSmaples, durationNow);
				}
			}
		}
		Log.d(TAG, new StringBuilder().append(name).append("=(amount:").append(ap).append(" , ").append("time:").append(tp).append(")").toString());

		// Product of the two scores, so a zero in either makes the whole result zero.
		return ap * tp;
	}

	/**
	 * Splits transactions into expense, income and transfer tallies. maxFilter points at the tally
	 * with the most transactions, and because the comparison is strict a tie keeps the earlier
	 * leader.
	 */
	public static class ProjctFilter {
		private TypeFilter expenseFilter = new TypeFilter(TransactionType.EXPENSE);
		private TypeFilter incomeFilter = new TypeFilter(TransactionType.INCOME);
		private TypeFilter transferFilter = new TypeFilter(TransactionType.TRANSFER);
		private TypeFilter maxFilter = null;

		public TypeFilter getMaxFilter() {
			return maxFilter;
		}

		/**
		 * Replaces all three tallies, so counts gathered before the call are lost and getMaxFilter
		 * returns null until the next add.
		 */
		public void reset() {
			expenseFilter = new TypeFilter(TransactionType.EXPENSE);
			incomeFilter = new TypeFilter(TransactionType.INCOME);
			transferFilter = new TypeFilter(TransactionType.TRANSFER);
			maxFilter = null;
		}

		public void add(Transaction t) {
			// Null and PUBLIC transactions are ignored, and so is any type without a case below.
			if (t == null || t.type == TransactionType.PUBLIC) {
				return;
			}

			switch (t.type) {
				case EXPENSE:
					expenseFilter.add(t);
					// After two expenses and then two incomes, maxFilter stays on expenses because
					// 2 < 2 is false; a third income moves it to incomes.
					if (maxFilter == null || maxFilter.getNumTransactions() < expenseFilter.getNumTransactions()) {
						maxFilter = expenseFilter;
					}
					break;
				case INCOME:
					incomeFilter.add(t);
					if (maxFilter == null || maxFilter.getNumTransactions() < incomeFilter.getNumTransactions()) {
						maxFilter = incomeFilter;
					}
					break;
				case TRANSFER:
					transferFilter.add(t);
					if (maxFilter == null || maxFilter.getNumTransactions() < transferFilter.getNumTransactions()) {
						maxFilter = transferFilter;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Tally for one transaction type; transactions of any other type are ignored. It counts
	 * transactions per category id and per account id, and updates each most-frequent entry as
	 * every transaction arrives.
	 */
	public static class TypeFilter {
		private TransactionType type;
		private LongSparseArray<CategoryCount> categoryCountMap = new LongSparseArray<>();
		private CategoryCount maxCategoryCount;
		private LongSparseArray<AccountCount> accountCountMap = new LongSparseArray<>();
		private AccountCount maxAccountCount;
		private LongSparseArray<AccountCount> outAccountCountMap = new LongSparseArray<>();
		private AccountCount maxOutAccountCount;
		private LongSparseArray<AccountCount> inAccountCountMap = new LongSparseArray<>();
		private AccountCount maxInAccountCount;
		private int numTransactions;
		private List<Transaction> transactions = new ArrayList<>();

		public TypeFilter(TransactionType type) {
			this.type = type;
		}

		public TransactionType getType() {
			return type;
		}

		public CategoryCount getMaxCategoryCount() {
			return maxCategoryCount;
		}

		public AccountCount getMaxAccountCount() {
			return maxAccountCount;
		}

		public AccountCount getMaxOutAccountCount() {
			return maxOutAccountCount;
		}

		public AccountCount getMaxInAccountCount() {
			return maxInAccountCount;
		}

		public int getNumTransactions() {
			return numTransactions;
		}

		public List<Transaction> getTransactions() {
			return transactions;
		}

		public void add(Transaction t) {
			if (t == null || t.type != type) {
				return;
			}

			numTransactions++;
			transactions.add(t);

			// Ids of 0 or below are left out of the category counts, but the transaction is still
			// counted and kept above.
			if (t.categoryId > 0) {
				CategoryCount categoryCount = categoryCountMap.get(t.categoryId);
				if (categoryCount == null) {
					// The name stored is the one from the first transaction seen with this id.
					categoryCount = new CategoryCount(t.categoryId, t.nCategoryName, 0);
					categoryCountMap.put(t.categoryId, categoryCount);
				}
				categoryCount.count++;
				// Strict comparison: on a tie the entry that reached the count first stays the
				// maximum.
				if (maxCategoryCount == null || maxCategoryCount.count < categoryCount.count) {
					maxCategoryCount = categoryCount;
				}
			}

			// Expense and income count accountId; transfers count the out and in accounts in
			// separate maps, each with its own maximum.
			switch (type) {
				case EXPENSE:
				case INCOME:
					if (t.accountId > 0) {
						AccountCount accountCount = accountCountMap.get(t.accountId);
						if (accountCount == null) {
							accountCount = new AccountCount(t.accountId, t.nAccountName, 0);
							accountCountMap.put(t.accountId, accountCount);
						}
						accountCount.count++;
						if (maxAccountCount == null || maxAccountCount.count < accountCount.count) {
							maxAccountCount = accountCount;
						}
					}
					break;
				case TRANSFER:
					if (t.outAccountId > 0) {
						AccountCount outAccountCount = outAccountCountMap.get(t.outAccountId);
						if (outAccountCount == null) {
							outAccountCount = new AccountCount(t.outAccountId, t.nOutAccountName, 0);
							outAccountCountMap.put(t.outAccountId, outAccountCount);
						}
						outAccountCount.count++;
						if (maxOutAccountCount == null || maxOutAccountCount.count < outAccountCount.count) {
							maxOutAccountCount = outAccountCount;
						}
					}

					if (t.inAccountId > 0) {
						AccountCount inAccountCount = inAccountCountMap.get(t.inAccountId);
						if (inAccountCount == null) {
							inAccountCount = new AccountCount(t.inAccountId, t.nInAccountName, 0);
							inAccountCountMap.put(t.inAccountId, inAccountCount);
						}
						inAccountCount.count++;
						if (maxInAccountCount == null || maxInAccountCount.count < inAccountCount.count) {
							maxInAccountCount = inAccountCount;
						}
					}
					break;
				default:
					break;
			}
		}
	}

	public static class CategoryCount {
		public long categoryId;
		public String categoryName;
		public int count;

		public CategoryCount(long categoryId, String categoryName, int count) {
			this.categoryId = categoryId;
			this.categoryName = categoryName;
			this.count = count;
		}
	}

	public static class AccountCount {
		public long accountId;
		public String accountName;
		public int count;

		public AccountCount(long accountId, String accountName, int count) {
			this.accountId = accountId;
			this.accountName = accountName;
			this.count = count;
		}
	}

	/**
	 * Amount/time sample; compareTo orders by time ascending and treats equal times as equal
	 * whatever the amounts.
	 */
	public static class TransactionAmount implements Comparable<TransactionAmount>, Serializable {
		private static final long serialVersionUID = 3047636190432030313L;

		public double amount;
		public long time;

		public TransactionAmount(double amount, long time) {
			// Stored positive, so add() with a negative amount still yields a positive sample.
			this.amount = Math.abs(amount);
			this.time = time;
		}

		@Override
		public int compareTo(TransactionAmount another) {
			return time > another.time ? 1 : time < another.time ? -1 : 0;
		}
	}
}
