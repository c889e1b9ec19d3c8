/*
 * Estimates a month's expense total from past transactions. forecast tries each of the three
 * preceding months as the source and falls back to the target month itself. For a source month,
 * doForecast counts and sums expenses, derives daily and per-transaction averages (clamped to at
 * most zero) and loads the reserve budget. It then collects candidates through loadCandidates,
 * which merges queryTopExpenses with loadNewExpenses and drops what removeRecurring finds
 * repeated. estimate combines the daily average over the month's days, flagged candidates, a 0.1
 * share of the reserve and any extra budget.
 */
package bravevex.lonicera.model;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.util.DecimalUtils;
import bravevex.lonicera.data.dao.BudgetDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.TwoKeyMap;

/**
 * 支出预测
 *
 */
public class ExpenseForecast {
    /**
     * Holds the category id passed to forecast, not an account id; 0 or less means all categories.
     */
    private long accountId;
    private int year;
    private int month;//从0开始
    private int day;

    private Budget reserve;
    private double dailyAverage;//实际的日均支出（负数）
    private double averageAmount;//实际的平均支出（负数）
    private double totalExpense;//实际的总共支出（负数）
    /**
     * Day count of the target month, set by forecast after doForecast returns; it stays 0 on an
     * instance taken straight from doForecast.
     */
    private int monthDays;
    /**
     * Candidates from loadCandidates; doForecast gives each the same extraFlag.
     */
    private List<Transaction> transactions;

    /**
     * 支出预测扰动系数
     *
     * @return
     */
    public static double getBaseRate() {
        return 0.1;
    }

    private boolean isReserveNegative() {
        return reserve != null && reserve.amount < 0;
    }

    /**
     * 当前是否有预留金额
     *
     * @return
     */
    public boolean isReserveNonNegative() {
        // With a reserve, this is the exact opposite of isReserveNegative. Without a reserve both
        // are false, so estimate then adds neither flagged candidates nor a reserve share.
        return reserve != null && reserve.amount >= 0;
    }

    public boolean hasTransactions() {
        return transactions != null && !transactions.isEmpty();
    }

    /**
     * 预测指定月份的支出
     *
     * @param database
     * @param categoryId 分组预测时指定分组，可选参数
     * @return
     */
    public static ExpenseForecast forecast(final SQLiteDatabase database, final long categoryId, final int year, final int month, final int day) {
        // Calendar.add carries across years, so from month index 0 the first step lands on month
        // 11 of the previous year; that is why YEAR is read back from cal.
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day);

        // 先依次尝试使用前3个月的数据预测本月
        for (int i = 0; i < 3; i++) {
            cal.add(Calendar.MONTH, -1);
            // monthDays is always computed from the target year and month, not from the source
            // month the data came from.
            ExpenseForecast forecast = doForecast(database, false, categoryId, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), day);
            if (forecast == null) continue;
            forecast.monthDays = DateUtils.getPeriodDayCount(year, month, day);
            return forecast;
        }

        // 若之前的月份都没有相关的数据，尝试使用当月本身的数据预测本月
        ExpenseForecast forecast = doForecast(database, true, categoryId, year, month, day);
        if (forecast != null) {
            forecast.monthDays = DateUtils.getPeriodDayCount(year, month, day);
            return forecast;
        }

        return null;
    }


    private static ExpenseForecast doForecast(final SQLiteDatabase database, final boolean fromCurMonth, final long categoryId, int year, int month, final int day) {
        long start = DateUtils.getDayOfMonthStartMillis(year, month, day);
        long end = DateUtils.getDayOfMonthEndMillis(year, month, day);
        TransactionFilter filter = new TransactionFilter();
        filter.type = TransactionType.EXPENSE;
        filter.minDate = start;
        filter.maxDate = end;
        filter.includeUnbudgeted = false;

        // The same filter serves countByFilter and sumAmountByFilter below, so the count and the
        // sum cover the same rows.
        if (categoryId > 0) {
            filter.addCategoryId(categoryId);
            filter.includeParentCategories = true;
        }
        int txCount = TransactionDao.countByFilter(database, filter);
        if (categoryId <= 0) {
            // 预测所有分类时，该月至少要有三笔记录
            if (txCount < 3) return null;
        } else {
            // 预测指定分类时，该月至少要有1笔记录
            if (txCount < 1) return null;
        }

        ExpenseForecast forecast = new ExpenseForecast();
        forecast.accountId = categoryId;
        forecast.year = year;
        forecast.month = month;
        forecast.day = day;
        // The reserve is looked up for the source month, not for the target month.
        forecast.reserve = BudgetDao.getVisibleByMonthCategory(database, year, month, categoryId);

        forecast.totalExpense = TransactionDao.sumAmountByFilter(database, filter);
        if (!fromCurMonth) {
            // If getDaysDiff gives 30, a total of -600 yields a daily average of -20. A positive
            // total is clamped to 0 below.
            forecast.dailyAverage = forecast.totalExpense / DateUtils.getDaysDiff(start, end);
        } else {
            // The span stops at now: if getDaysDiff gives 10, a total of -200 averages -20 per day
            // instead of being spread over the whole month.
            forecast.dailyAverage = forecast.totalExpense / DateUtils.getDaysDiff(start, Math.min(end, System.currentTimeMillis()));
        }
        if (forecast.dailyAverage > 0) {
            forecast.dailyAverage = 0;
        }

        // txCount is at least 1 after the checks above, so the divisor is never zero; -600 over 4
        // transactions gives -150.
        forecast.averageAmount = forecast.totalExpense / txCount;
        if (forecast.averageAmount > 0) {
            forecast.averageAmount = 0;
        }

        List<Transaction> list = loadCandidates(database, forecast);
        forecast.transactions = list;
        if (list != null && !list.isEmpty()) {
            // Every candidate gets the same flag, so getRecurringAmount sums either all candidates
            // or none.
            boolean locked = forecast.isReserveNegative();
            for (int i = 0; i < forecast.transactions.size(); i++) {
                forecast.transactions.get(i).extraFlag = locked;
            }
        }
        return forecast;
    }


    /**
     * Drops each transaction whose category and exact amount occur more than once among expenses
     * between start and end. For example, two -50 rows in category 7 give a count of 2, so a -50
     * candidate in category 7 is removed while a -49 one stays. After a removal, i is decremented
     * so the element shifted into slot i is checked next.
     */
    private static void removeRecurring(SQLiteDatabase db, List<Transaction> list, long start, long end) {
        if (list == null || list.isEmpty()) return;
        TwoKeyMap<Long, Double, Integer> categoryAndAmountMap = TransactionDao.sumByCategoryAndAmount(db,
                TransactionType.EXPENSE, start, end, false);
        if (categoryAndAmountMap == null || categoryAndAmountMap.isEmpty()) return;
        for (int i = 0; i < list.size(); i++) {
            Transaction tx = list.get(i);
            Integer count = categoryAndAmountMap.get(tx.categoryId, tx.amount);
            if (count == null || count <= 1) continue;
            list.remove(i);
            i--;
        }
    }


    /**
     * hasRecords picks the threshold. For a single category without such records, the
     * per-transaction average is used; otherwise the daily average is used. A daily average of -20
     * becomes a minimum amount of 22, and an average amount of -150 becomes 165, after the 1.1
     * factor and the int cast.
     */
    private static List<Transaction> loadCandidates(final SQLiteDatabase database, ExpenseForecast forecast) {
        List<Transaction> list = new ArrayList<>();
        long start = DateUtils.getDayOfMonthStartMillis(forecast.year, forecast.month, forecast.day);
        long end = DateUtils.getDayOfMonthEndMillis(forecast.year, forecast.month, forecast.day);
        boolean hasRecords = TransactionDao.hasBudgetTransaction(database, forecast.accountId, start, end, false);

        // 查询金额超过平均支出1.1倍的交易
        {
            List<Transaction> categoryList = null;
            if (forecast.accountId > 0 && !hasRecords) {
                categoryList = queryTopExpenses(database, forecast.accountId, start, end, (int) Math.abs(forecast.averageAmount * 1.1f));
            } else {
                categoryList = queryTopExpenses(database, forecast.accountId, start, end, (int) Math.abs(forecast.dailyAverage * 1.1f));
            }
            // Keyed by id, so a new-category transaction already among the top expenses is not
            // added twice.
            Map<Long, Transaction> uniqueTransactionMap = new HashMap<>();
            if (categoryList != null && !categoryList.isEmpty()) {
                list.addAll(categoryList);
                for (int i = 0; i < categoryList.size(); i++) {
                    Transaction tx = categoryList.get(i);
                    uniqueTransactionMap.put(tx.id, tx);
                }
            }

            // 添加本月新出现的支出分类
            if (forecast.accountId <= 0 || hasRecords) {
                List<Transaction> newExpenses = loadNewExpenses(database, forecast.accountId, forecast.year, forecast.month, forecast.day);
                if (newExpenses != null && !newExpenses.isEmpty()) {
                    for (int i = 0; i < newExpenses.size(); i++) {
                        Transaction tx = newExpenses.get(i);
                        if (uniqueTransactionMap.containsKey(tx.id)) continue;
                        list.add(tx);
                    }
                }
            }
        }

        // The window starts two months before the source month and runs to its end, so
        // removeRecurring sees repeats across three months.
        Calendar cal = Calendar.getInstance();
        cal.set(forecast.year, forecast.month, forecast.day);
        cal.add(Calendar.MONTH, -2);
        DateUtils.setDayOfMonthStart(cal, forecast.day);
        long lateStart = cal.getTimeInMillis();
        removeRecurring(database, list, lateStart, end);

        return list;
    }


    /**
     * 若能找到本月新出现的支出分类，返回它们
     *
     * @return
     */
    private static List<Transaction> loadNewExpenses(final SQLiteDatabase database, long accountId, int year, int month, int day) {
        long start = DateUtils.getDayOfMonthStartMillis(year, month, day);
        long end = DateUtils.getDayOfMonthEndMillis(year, month, day);

        // 统计前推2个月的及和当前月的同一分类的交易数
        Map<Long, Integer> thisMonthMap = TransactionDao.countByCategory(database, TransactionType.EXPENSE, accountId,
                start, end, false);
        if (thisMonthMap == null || thisMonthMap.isEmpty()) return null;

        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day);
        cal.add(Calendar.MONTH, -2);
        DateUtils.setDayOfMonthStart(cal, day);
        long lateStart = cal.getTimeInMillis();
        Map<Long, Integer> lateMap = TransactionDao.countByCategory(database, TransactionType.EXPENSE, accountId,
                lateStart, start - 1, false);
        if (lateMap == null || lateMap.isEmpty()) return null;
        if (lateMap.size() < (thisMonthMap.size() / 3)) return null;

        TransactionFilter filter = new TransactionFilter();
        for (Map.Entry<Long, Integer> entry : thisMonthMap.entrySet()) {
            long categoryId = entry.getKey();
            int count = entry.getValue();
            // 本月出现2次及以上的分类，不统计
            if (count >= 2) continue;
            Integer lateCount = lateMap.get(categoryId);
            // 如果之前2个月的和本月的交易数总量大于1，不统计
            if (lateCount != null && (count + lateCount) > 1) continue;
            filter.addCategoryId(categoryId);
        }
        if (filter.categoryIds == null) return null;
        filter.type = TransactionType.EXPENSE;
        filter.minDate = start;
        filter.maxDate = end;
        filter.includeUnbudgeted = false;
        filter.subtype = TransactionSubtype.NONE;
        return TransactionDao.listUnpaged(database, filter);
    }


    /**
     * Lists plain expenses in the window whose amount reaches the given value, largest first; with
     * a category, parent categories are included as well.
     */
    private static List<Transaction> queryTopExpenses(SQLiteDatabase database, long categoryId, long startTime, long endTime, double maxAverageAmount) {
        TransactionFilter filter = new TransactionFilter();
        filter.type = TransactionType.EXPENSE;
        filter.subtype = TransactionSubtype.NONE;
        filter.minDate = startTime;
        filter.maxDate = endTime;
        filter.includeUnbudgeted = false;
        if (categoryId > 0) {
            filter.addCategoryId(categoryId);
            filter.includeParentCategories = true;
        }

        // The value becomes the filter's minimum amount, as an absolute value truncated to int:
        // 22.7 gives 22.
        filter.minAmount = (int) Math.abs(maxAverageAmount);
        filter.order = TransactionFilter.SortOrder.AMOUNT_DESC;
        return TransactionDao.listByFilter(database, filter);
    }


    /**
     * The flagged-candidate term and the reserve term are never both nonzero, since one needs a
     * negative reserve and the other a non-negative one. With reserve 500, a daily average of -20
     * over 30 days gives 600, plus 500 × 0.1 = 50, for 650. With reserve -100 instead, candidates
     * summing -80 give 600 - 80 = 520.
     */
    public double estimate(double extraBudget) {
        double result = 0;
        // 1、若每天的花销都是目前的日均花销，本月结束时预计能花
        double dayForecast = -getDailyAverage() * getMonthDays();
        result += dayForecast;
        //2、然后再计算除日常花销外的花销
        if (hasTransactions()) {
            result += getRecurringAmount();
        }

        //3、若预留金额未超支，加上预留金额乘以扰动系数
        if (isReserveNonNegative()) {
            result += getAverageAmount() * getBaseRate();
        }
        // 加上额外预算
        result += extraBudget;
        // 向上取整
        return Math.ceil(result);
    }


    public List<Transaction> getTransactions() {
        return transactions;
    }

    /**
     * 本月日均支出（负数）
     *
     * @return
     */
    public double getDailyAverage() {
        // Rounded to two decimals; estimate negates it to get a positive daily spend.
        return DecimalUtils.roundScale(dailyAverage, 2);
    }

    /**
     * 预留金额，保留两位小数
     *
     * @return
     */
    public double getAverageAmount() {
        // Returns the reserve budget's amount, not the averageAmount field; 0 when no reserve was
        // found.
        if (reserve == null) return 0;
        return DecimalUtils.roundScale(reserve.amount, 2);
    }

    public int getMonth() {
        return month;
    }

    public int getMonthDays() {
        return monthDays;
    }


    /**
     * 预测的定期支出（负数）
     *
     * @return
     */
    public double getRecurringAmount() {
        // Sums accountAmount, not amount, of flagged candidates only. Since doForecast flags all
        // or none, the result is 0 or the total of every candidate.
        if (transactions == null || transactions.isEmpty()) return 0;

        double sum = 0;
        for (int i = 0; i < transactions.size(); i++) {
            Transaction tx = transactions.get(i);
            if (!tx.extraFlag) continue;
            sum += tx.accountAmount;
        }
        return DecimalUtils.roundScale(sum, 2);
    }

}
