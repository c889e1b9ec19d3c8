/*
 * Builds statistics from the UserTransaction table over a range given in milliseconds: per-day
 * expense totals, per-category expense totals and project totals ranked by summed amount. Each
 * method runs one grouped query with its bounds converted to seconds, reads the rows into beans
 * and closes the cursor. Day results can be padded to one entry per calendar day. Category results
 * fold subcategories into parents and can collapse the tail into an other entry. Empty results
 * come back as null, except for padded day lists.
 */
package bravevex.lonicera.data.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.data.bean.CategoryStat;
import bravevex.lonicera.model.SimpleDate;
import bravevex.lonicera.data.bean.DayStat;
import bravevex.lonicera.data.bean.ProjectStat;
import bravevex.lonicera.data.bean.TransactionType;

/**
 * 一周汇总相关的数据库操作
 */
public class WeekSummaryDao {

	/**
	 * 获取给定时间范围内的每天的支出统计
	 *
	 * @param startTime           起始时间戳，单位毫秒
	 * @param endTime             结束时间戳，单位毫秒
	 * @param enableFillEmptyItem 是否要自动填充空白项，true-给定时间范围内，有数据的天显示真实数据，没有数据的天显示为金额与消费次数为0
	 */
	public static List<DayStat> getDaySpendingStats(SQLiteDatabase db, long startTime, long endTime,
			boolean enableFillEmptyItem) {
		// No nIsHidden condition is applied, so hidden transactions are included. Grouping by
		// nYear, nMonth and nDay gives one row per stored day.
		Cursor cursor = db.rawQuery(
				"select count(*) as numTransactions,sum(nBaseAmount) as amount,nYear,nMonth,nDay from "
						+ "UserTransaction" + " where type=? and datePosted>=? and datePosted<=?"
						+ "group by nYear,nMonth,nDay",
				new String[] { String.valueOf(TransactionType.EXPENSE.nativeInt),
						String.valueOf(startTime / 1000L),
						String.valueOf(endTime / 1000L) });
		// Keyed by SimpleDate so the fill loop can find each day's row. Hits depend on SimpleDate
		// treating equal year, month and day as equal.
		Map<SimpleDate, DayStat> dayStatsMap = new HashMap<SimpleDate, DayStat>();
		while (cursor != null && cursor.moveToNext()) {
			DayStat dayStat = new DayStat();
			dayStat.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
			dayStat.year = cursor.getInt(cursor.getColumnIndex("nYear"));
			dayStat.month = cursor.getInt(cursor.getColumnIndex("nMonth"));
			dayStat.day = cursor.getInt(cursor.getColumnIndex("nDay"));
			dayStat.numTransactions = cursor.getInt(cursor.getColumnIndex("numTransactions"));
			SimpleDate day = new SimpleDate(dayStat.year, dayStat.month, dayStat.day);
			dayStatsMap.put(day, dayStat);
		}
		if (cursor != null) {
			cursor.close();
		}

		// Null is returned only when padding is off and there is no data. With padding off but
		// some rows present, the loop below still pads the missing days.
		if (!enableFillEmptyItem && dayStatsMap.isEmpty()) {
			return null;
		}

		// 自动填充空白项：有数据的天显示真实数据，没有数据的天显示为金额与消费次数为0
		List<DayStat> dayStats = new ArrayList<DayStat>();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(endTime);
		// Calendar.DATE is the day of month, so endDay and each currentDay use the same year, 0-11
		// month and day fields that the rows were keyed with.
		SimpleDate endDay = new SimpleDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
		calendar.setTimeInMillis(startTime);
		while (true) {
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DATE);
			SimpleDate currentDay = new SimpleDate(year, month, day);
			if (currentDay.compareTo(endDay) > 0) {
				break;
			}
			DayStat dayStat = dayStatsMap.get(currentDay);
			// Days that have data are returned as the same objects stored in the map.
			if (dayStat == null) {
				dayStat = new DayStat();
				dayStat.year = year;
				dayStat.month = month;
				dayStat.day = day;
				// 若是没有数据，保留dayStat的默认值
			}
			dayStats.add(dayStat);
			// Adding one DATE rolls over month and year ends, for example from day 31 of month 11
			// to day 1 of month 0 of the next year, so the range stays contiguous. The start and
			// end days are both included.
			calendar.add(Calendar.DATE, 1);
		}
		return dayStats;
	}

	/**
	 * 获取给定时间范围内的各个类别的支出统计
	 * 
	 * @param startTime      起始时间戳，单位毫秒
	 * @param endTime        结束时间戳，单位毫秒
	 * @param mergeThreshold 合并阀值，若值小于等于0，则不合并类别。若值大于0，则合并，值为合并阀值（只保留金额前几的类别，剩
	 *                       余的合并成其它）
	 */
	public static ArrayList<CategoryStat> getCategorySpendingStats(SQLiteDatabase db, long startTime, long endTime,
			int mergeThreshold) {
		// Bounded by datePosted in seconds rather than by one month. The year and month on each
		// entry therefore come from whichever row SQLite picks for the group.
		Cursor cursor = db.rawQuery(
				"select count(*) as numTransactions,sum(nBaseAmount) as amount,nYear,nMonth,categoryId,"
						+ "nParentCategoryId,nParentCategoryName,nCategoryName from "
						+ "UserTransaction"
						+ " where  type=? and datePosted>=? and datePosted<=? " + " group by categoryId",
				new String[] { String.valueOf(TransactionType.EXPENSE.nativeInt),
						String.valueOf((int) (startTime / 1000L)),
						String.valueOf((int) (endTime / 1000L)) });
		ArrayList<CategoryStat> result = new ArrayList<CategoryStat>();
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
			// 防止最终的类别是子类别，这里将子类与父类合并数据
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
			// Subcategory rows arrive as separate groups and are added onto the parent entry
			// created by the first of them.
			CategoryStat origin = categorStatSparseArray.get(categoryStat.categoryId, null);
			if (origin != null) {
				origin.amount += categoryStat.amount;
				origin.numTransactions += categoryStat.numTransactions;
			} else {
				result.add(categoryStat);
				categorStatSparseArray.put(categoryStat.categoryId, categoryStat);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		// No matching expense rows yields null.
		if (result.isEmpty()) {
			result = null;
		} else {
			Collections.sort(result);
			if (mergeThreshold > 0) {
				// 合并所有类别为其它
				CategoryStat otherCategoryStat = null;
				// Each removal is paired with i--, so the element shifted into slot i is checked
				// next. At most mergeThreshold entries remain afterwards, the last one being the
				// other entry when more existed.
				for (int i = 0; i < result.size(); i++) {
					CategoryStat categoryStat = result.get(i);
					// 去除收入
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
						// 找到需要合并成其它的第一个类别
						otherCategoryStat = categoryStat;
						otherCategoryStat.isOther = true;
						otherCategoryStat.categoryIds = new ArrayList<Long>();
						otherCategoryStat.categoryIds.add(categoryStat.categoryId);
					} else {
						// 剩余的类别都合并到第一个合并类别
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
	 * 获取给定时间范围内项目的支出金额统计
	 * 
	 * @param startTime 起始时间戳，单位毫秒
	 * @param endTime   结束时间戳，单位毫秒
	 * @param limit     返回的项目数量（按项目的支出金额倒序）
	 */
	public static List<ProjectStat> getProjectSpendingStats(SQLiteDatabase db, long startTime, long endTime, int limit) {
		// The sums are sorted ascending and cut to limit rows in SQL, and results come back in
		// that order. The limit is bound as a string parameter like the other arguments.
		Cursor cursor = db.rawQuery("select sum(nBaseAmount) as amount,projectId,nProjectName from "
				+ "UserTransaction" + " where type=? and datePosted>=? and datePosted<=? "
				+ " group by projectId order by amount asc limit ?",
				new String[] { String.valueOf(TransactionType.EXPENSE.nativeInt),
						String.valueOf((int) (startTime / 1000L)),
						String.valueOf((int) (endTime / 1000L)), String.valueOf(limit) });
		List<ProjectStat> result = new ArrayList<ProjectStat>();
		while (cursor != null && cursor.moveToNext()) {
			ProjectStat projectStat = new ProjectStat();
			projectStat.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
			projectStat.projectId = cursor.getLong(cursor.getColumnIndex("projectId"));
			projectStat.projectName = cursor
					.getString(cursor.getColumnIndex("nProjectName"));
			// Each entry carries the requested range in milliseconds, unchanged from the
			// arguments.
			projectStat.startTime = startTime;
			projectStat.endTime = endTime;
			result.add(projectStat);
		}
		if (cursor != null) {
			cursor.close();
		}
		// No projects in the range gives null rather than an empty list.
		if (result.isEmpty()) {
			result = null;
		}
		return result;
	}

}
