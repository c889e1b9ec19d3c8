/*
 * Aggregates rows of the UserTransaction table into per-category and per-month statistics. Each
 * method runs one grouped SQL query, copies the rows into stat beans, closes the cursor, then
 * works on the result in memory. Category results fold child categories into their parent and may
 * collapse the tail into a single "other" entry. Monthly results are expanded into a continuous
 * sequence of calendar months. All methods are static and take an already opened database.
 */
package bravevex.lonicera.data.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import bravevex.lonicera.data.bean.CategoryStat;
import bravevex.lonicera.data.bean.Month;
import bravevex.lonicera.data.bean.MonthStat;
import bravevex.lonicera.data.bean.TransactionType;

/**
 * 趋势相关的数据库操作
 */
public class TrendsDao {

	/**
	 * 获取给定月份的类别支出额度
	 * 
	 * @param year           年份，4位数
	 * @param month          月份 从0-11
	 * @param mergeThreshold 合并阀值，若值小于等于0，则不合并类别。若值大于0，则合并，值为合并阀值（只保留金额前几的类别，剩
	 *                       余的合并成其它）
	 */
	public static ArrayList<CategoryStat> getMonthCategorySpendingStats(SQLiteDatabase db, int year, int month,
			int mergeThreshold) {
		// Grouping by categoryId gives one row per leaf category, and the parent folding below
		// runs in Java on those rows. The month argument is compared directly with nMonth, so it
		// must use the same 0-11 numbering the javadoc gives.
		Cursor cursor = db.rawQuery(
				"select count(*) as numTransactions,sum(nBaseAmount) as amount,nYear,nMonth,categoryId,nParentCategoryId,nParentCategoryName,nCategoryName from "
						+ "UserTransaction"
						+ " where  type=? and nYear=? and nMonth=? and nIsHidden=0 group by categoryId",
				new String[] { String.valueOf(TransactionType.EXPENSE.nativeInt), String.valueOf(year),
						String.valueOf(month) });
		ArrayList<CategoryStat> result = new ArrayList<CategoryStat>();
		// Maps each final (parent or own) category id to its entry in result, so later rows for
		// the same id add onto that entry instead of appending a duplicate.
		LongSparseArray<CategoryStat> categorStatSparseArray = new LongSparseArray<CategoryStat>(mergeThreshold);
		while (cursor != null && cursor.moveToNext()) {
			long categoryId = cursor.getLong(cursor.getColumnIndex("categoryId"));
			String categoryName = cursor
					.getString(cursor.getColumnIndex("nCategoryName"));
			long parentCategoryId = cursor
					.getLong(cursor.getColumnIndex("nParentCategoryId"));
			String parentCategoryName = cursor
					.getString(cursor.getColumnIndex("nParentCategoryName"));

			CategoryStat categoryStat = new CategoryStat();
			//防止最终的类别是子类别，这里将子类与父类合并数据
			if (parentCategoryId > 0) {
				categoryStat.categoryId = parentCategoryId;
				categoryStat.categoryName = parentCategoryName;
			} else {
				categoryStat.categoryId = categoryId;
				categoryStat.categoryName = categoryName;
			}
			categoryStat.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
			categoryStat.year = cursor.getInt(cursor.getColumnIndex("nYear"));
			categoryStat.month = cursor.getInt(cursor.getColumnIndex("nMonth"));
			categoryStat.numTransactions = cursor.getInt(cursor.getColumnIndex("numTransactions"));
			// Example: children 11 and 12 of parent 5 with amounts -30 and -20 both map to id 5.
			// The first creates the entry, and the second brings it to -50 and adds its
			// transaction count. The merged entry keeps the year and month of its first row.
			CategoryStat origin = categorStatSparseArray.get(categoryStat.categoryId, null);
			if (origin != null) {
				origin.amount += categoryStat.amount;
				origin.numTransactions += categoryStat.numTransactions;
			}
			else {
				result.add(categoryStat);
				categorStatSparseArray.put(categoryStat.categoryId, categoryStat);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		// A month with no matching rows yields null rather than an empty list, so callers must
		// check for null.
		if (result.isEmpty()) {
			result = null;
		} else {
			// Ordering comes from CategoryStat's own comparison. The merge below treats list
			// position as rank, so the sort must run before it.
			Collections.sort(result);
			if (mergeThreshold > 0) {
				//合并所有类别为其它
				CategoryStat otherCategoryStat = null;
				// Each removal is followed by i--, so the element shifted into slot i is examined
				// next. Index i therefore counts only entries that stay in the list.
				for (int i = 0; i < result.size(); i++) {
					CategoryStat categoryStat = result.get(i);
					//去除收入
					if (categoryStat.amount >= 0) {
						result.remove(i);
						i--;
						continue;
					}
					// 保留前面mergeThreshold-1个类别
					if (i < mergeThreshold - 1) {
						continue;
					}
					if (otherCategoryStat == null) {
						//找到需要合并成其它的第一个类别
						otherCategoryStat = categoryStat;
						otherCategoryStat.isOther = true;
						otherCategoryStat.categoryIds = new ArrayList<Long>();
						otherCategoryStat.categoryIds.add(categoryStat.categoryId);
					} else {
						//剩余的类别都合并到第一个合并类别
						otherCategoryStat.amount += categoryStat.amount;
						otherCategoryStat.numTransactions += categoryStat.numTransactions;
						otherCategoryStat.categoryIds.add(categoryStat.categoryId);
						result.remove(i);
						i--;
					}
				}
			}
		}
		return result;
	}

	/**
	 * 获取给定时间范围内的每个月的支出金额统计
	 *
	 * @param startTime           起始时间戳，单位毫秒
	 * @param endTime             结束时间戳，单位毫秒
	 * @param enableFillEmptyItem 是否要自动填充空白项，true-给定时间范围内，有数据的月份显示真实数据，没有数据的月份显示为金额与消费次数为0
	 */
	public static ArrayList<MonthStat> getMonthlyNetSpendingStats(SQLiteDatabase db, long startTime, long endTime,
			boolean enableFillEmptyItem) {
		// Bounds arrive in milliseconds but datePosted is compared in seconds, so both are divided
		// by 1000 with truncation; for example, 90,500 ms becomes 90. Both bounds are inclusive.
		Cursor cursor = db.rawQuery("select count(*) as numTransactions,sum(nBaseAmount) as amount,nYear,nMonth from "
				+ "UserTransaction"
				+ " where type=? and datePosted>=? and datePosted<=? and nIsHidden=0 " + " group by nYear,nMonth",
				new String[] { String.valueOf(TransactionType.EXPENSE.nativeInt),
						String.valueOf(startTime / 1000L),
						String.valueOf(endTime / 1000L) });
		// Keyed by Month so the fill loop can look up each calendar month. A lookup with a newly
		// built Month depends on Month treating equal year and month as equal.
		Map<Month, MonthStat> monthStatsMap = new HashMap<Month, MonthStat>();
		while (cursor != null && cursor.moveToNext()) {
			MonthStat monthStat = new MonthStat();
			monthStat.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
			monthStat.year = cursor.getInt(cursor.getColumnIndex("nYear"));
			monthStat.month = cursor.getInt(cursor.getColumnIndex("nMonth"));
			monthStat.numTransactions = cursor.getInt(cursor.getColumnIndex("numTransactions"));
			Month month = new Month(monthStat.year, monthStat.month);
			monthStatsMap.put(month, monthStat);
		}
		if (cursor != null) {
			cursor.close();
		}

		// The flag only matters when the query found nothing. With the flag false and some data
		// present, the loop below still runs and pads empty months with zeros.
		if (!enableFillEmptyItem && monthStatsMap.isEmpty()) {
			return null;
		}
		//自动填充空白项
		ArrayList<MonthStat> monthStats = new ArrayList<MonthStat>();
		Calendar calendar = Calendar.getInstance();
		// The end month is taken first because the same Calendar is then reset to startTime and
		// walked forward. Both use the default time zone, and lookups only hit where the stored
		// nYear and nMonth agree with it.
		calendar.setTimeInMillis(endTime);
		Month endMonth = new Month(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
		calendar.setTimeInMillis(startTime);
		while (true) {
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			Month currentMonth = new Month(year, month);
			// The end month is included. Example: a start in month 10 and an end in month 1 of the
			// next year yields months 10, 11, 0 and 1, four entries. If the start month already
			// compares after the end month, the list is empty.
			if (currentMonth.compareTo(endMonth) > 0) {
				break;
			}
			double amount = 0d;
			int numTransactions = 0;
			MonthStat monthStat = monthStatsMap.get(currentMonth);
			if (monthStat != null) {
				amount = monthStat.amount;
				numTransactions = monthStat.numTransactions;
			}
			monthStats.add(new MonthStat(year, month, amount, numTransactions));
			// Calendar clamps day overflow, so a start on the 31st moves to the last day of
			// shorter months and still visits each month once.
			calendar.add(Calendar.MONTH, 1);
		}
		return monthStats;
	}

	/**
	 * 获取给定时间范围内的每个月的收入支出金额统计
	 * 
	 * @param startTime           起始时间戳，单位毫秒
	 * @param endTime             结束时间戳，单位毫秒
	 * @param enableFillEmptyItem 是否要自动填充空白项，true-给定时间范围内，有数据的月份显示真实数据，没有数据的月份显示为金额与消费次数为0
	 */
	public static ArrayList<MonthStat> getMonthlyNetIncomeStats(SQLiteDatabase db, long startTime, long endTime,
			boolean enableFillEmptyItem) {
		// Selecting both expense and income types and summing nBaseAmount per month gives one net
		// figure per month. Apart from that, it mirrors getMonthlyNetSpendingStats step by step.
		Cursor cursor = db.rawQuery("select count(*) as numTransactions,sum(nBaseAmount) as amount,nYear,nMonth from "
				+ "UserTransaction" + " where (type=? or type=?) and datePosted>=? and datePosted<=? "
				+ "and nIsHidden=0 " + " group by nYear,nMonth",
				new String[] { String.valueOf(TransactionType.EXPENSE.nativeInt),
						String.valueOf(TransactionType.INCOME.nativeInt),
						String.valueOf(startTime / 1000L),
						String.valueOf(endTime / 1000L) });
		Map<Month, MonthStat> monthStatsMap = new HashMap<Month, MonthStat>();
		while (cursor != null && cursor.moveToNext()) {
			MonthStat monthStat = new MonthStat();
			monthStat.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
			monthStat.year = cursor.getInt(cursor.getColumnIndex("nYear"));
			monthStat.month = cursor.getInt(cursor.getColumnIndex("nMonth"));
			monthStat.numTransactions = cursor.getInt(cursor.getColumnIndex("numTransactions"));
			Month month = new Month(monthStat.year, monthStat.month);
			monthStatsMap.put(month, monthStat);
		}
		if (cursor != null) {
			cursor.close();
		}

		// Same rule as the spending variant: null comes back only when the flag is false and no
		// month has data.
		if (!enableFillEmptyItem && monthStatsMap.isEmpty()) {
			return null;
		}
		//自动填充空白项
		ArrayList<MonthStat> monthStats = new ArrayList<MonthStat>();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(endTime);
		Month endMonth = new Month(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
		calendar.setTimeInMillis(startTime);
		while (true) {
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			Month currentMonth = new Month(year, month);
			if (currentMonth.compareTo(endMonth) > 0) {
				break;
			}
			double amount = 0d;
			int numTransactions = 0;
			MonthStat monthStat = monthStatsMap.get(currentMonth);
			if (monthStat != null) {
				amount = monthStat.amount;
				numTransactions = monthStat.numTransactions;
			}
			monthStats.add(new MonthStat(year, month, amount, numTransactions));
			calendar.add(Calendar.MONTH, 1);
		}
		return monthStats;
	}

}
