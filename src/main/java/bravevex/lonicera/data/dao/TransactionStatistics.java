/*
 * Aggregates rows of the UserTransaction table into per-day, per-month and per-category totals of
 * count(*) and sum(nBaseAmount). Each public method builds a SQL where clause and runs it with
 * rawQuery. The clause combines a transaction type, an optional account, a datePosted window
 * compared in seconds, and optional category, project or budget conditions. Monthly methods step a
 * Calendar one month at a time and run one single-row aggregate per month through the private
 * helpers, each window anchored on the caller's day. Daily methods run one grouped query and then
 * zero-fill days that have no rows. Category methods group by categoryId, fold child totals into
 * parent entries and sort the BudgetItem list; every method is static and keeps no state between
 * calls.
 */
package bravevex.lonicera.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.model.BudgetItem;
import bravevex.lonicera.model.CalendarDay;
import bravevex.lonicera.model.DayStat;
import bravevex.lonicera.model.SimpleDate;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util.DateUtils;

/**
 * 对流水统计查询
 */
public class TransactionStatistics {

    /**
     * 获取每月的统计
     *
     * @param accountId 账户id，若>0，则查询条件增加accountId=当前账户；否则，查询所有账户的流水数据
     * @param year      开始日期所属的年
     * @param month     开始日期所属的月
     * @param day       开始日期所属的日
     * @return 每月的统计数据
     */
    public static List<DayStat> getMonthlyNonTransferSummaries(SQLiteDatabase db, long accountId, int year, int month, int day) {
        // start and end come from DateUtils and serve only as loop bounds. A month is emitted
        // while the stepping Calendar is strictly before end, so a step landing exactly on end is
        // not included.
        long start = DateUtils.getFutureMonthOfYearMillis(year, month, day);
        long end = DateUtils.getPreviousMonthDayMillisFrom(year, month, day);
        List<DayStat> result = new ArrayList<>();
        // Calendar.getInstance uses the default time zone, so the month steps and the year and
        // month taken from each step follow the device's zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start);
        while (calendar.getTimeInMillis() < end) {
            CalendarDay calendarDay = new CalendarDay(calendar.getTimeInMillis());
            // The window comes from the caller's day, not calendarDay.day. Calendar.add clamps, so a
            // start on January 31 steps to the last day of February and stays on that day
            // afterwards, while each month still asks for day 31.
            result.add(getMonthNonTransferSummary(db, accountId, calendarDay.year, calendarDay.month, day));
            calendar.add(Calendar.MONTH, 1);
        }
        return result;
    }

    /**
     * Runs one grouped query with a caller-built where clause and returns one DayStat per day from
     * start through end, with zero count and amount on days without rows. where is appended
     * directly after the word where, so it must begin with a space, as the builders here do with "
     * type=". Example: start at midnight on day 1 and end just before midnight on day 3 give three
     * entries, days 1 to 3.
     */
    public static List<DayStat> getDailySummaries(SQLiteDatabase db, String where, long start, long end) {
        String sql = "select count(*) as numTransactions,sum(nBaseAmount) as amount,nYear,nMonth,nDay from "
                + "UserTransaction" + " where" + where + " group by nYear,nMonth,nDay";
        Cursor cursor = db.rawQuery(sql, null);
        // Keyed by date so the walk below can find each day's grouped row; a day missing from the
        // map had no matching transactions.
        Map<SimpleDate, DayStat> map = new HashMap<>();
        while (cursor != null && cursor.moveToNext()) {
            DayStat stat = new DayStat();
            stat.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            stat.count = cursor.getInt(cursor.getColumnIndex("numTransactions"));
            stat.year = cursor.getInt(cursor.getColumnIndex("nYear"));
            stat.month = cursor.getInt(cursor.getColumnIndex("nMonth"));
            stat.day = cursor.getInt(cursor.getColumnIndex("nDay"));
            map.put(new SimpleDate(stat.year, stat.month, stat.day), stat);
        }
        if (cursor != null) {
            cursor.close();
        }

        List<DayStat> result = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start);
        // The bound is inclusive and each step keeps start's time of day. So start at noon on day
        // 1 and end at 11:00 on day 3 yield only days 1 and 2, because the third step lands at
        // noon on day 3, after end.
        while (calendar.getTimeInMillis() <= end) {
            SimpleDate date = new SimpleDate(calendar.getTimeInMillis());
            DayStat stat = map.get(date);
            if (stat == null) {
                // Filling gaps keeps the list at exactly one element per step, whether or not that
                // day had rows.
                stat = new DayStat(date.year, date.month, date.day);
                stat.count = 0;
                stat.amount = 0;
            }
            result.add(stat);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return result;
    }

    /**
     * Same monthly walk as getMonthlyNonTransferSummaries, but each month counts only visible rows
     * of type in categoryId or its child categories, or rows with categoryId 0 or below when
     * categoryId is not positive. type is checked here because getMonthCategorySummary reads
     * type.code without a check.
     */
    public static List<DayStat> getMonthlyCategorySummaries(SQLiteDatabase db, TransactionType type,
                                                              long categoryId, int year, int month, int day) {
        if (type == null) {
            throw new IllegalArgumentException("Type is null.");
        }
        long start = DateUtils.getFutureMonthOfYearMillis(year, month, day);
        long end = DateUtils.getPreviousMonthDayMillisFrom(year, month, day);
        List<DayStat> result = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start);
        while (calendar.getTimeInMillis() < end) {
            CalendarDay calendarDay = new CalendarDay(calendar.getTimeInMillis());
            result.add(getMonthCategorySummary(db, type, categoryId, calendarDay.year, calendarDay.month, day));
            calendar.add(Calendar.MONTH, 1);
        }
        return result;
    }

    /**
     * One DayStat per month, stepping from start while before end. start and end only drive the
     * loop; each month's window is anchored on day.
     */
    public static List<DayStat> getMonthlyFilteredSummaries(SQLiteDatabase db, TransactionType type,
                                                              long accountId, long start, long end,
                                                              int day, long categoryId, boolean hasChildren,
                                                              boolean includeNotBudget) {
        // type is not checked here: getMonthSummaryFiltered throws IllegalArgumentException on the
        // first month, and when start is not before end the loop never runs and an empty list is
        // returned even for a null type.
        List<DayStat> result = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start);
        while (calendar.getTimeInMillis() < end) {
            CalendarDay calendarDay = new CalendarDay(calendar.getTimeInMillis());
            result.add(getMonthSummaryFiltered(db, type, accountId, calendarDay.year, calendarDay.month,
                    day, categoryId, hasChildren, includeNotBudget));
            calendar.add(Calendar.MONTH, 1);
        }
        return result;
    }

    /**
     * Builds the where clause for getDailySummaries from type, account, an inclusive start to end
     * window, and category and budget options. Hidden rows are not excluded here, unlike the type
     * and non-transfer daily queries.
     */
    public static List<DayStat> getDailyFilteredSummaries(SQLiteDatabase db, TransactionType type,
                                                          long accountId, long start, long end,
                                                          long categoryId, boolean hasChildren,
                                                          boolean includeNotBudget) {
        if (type == null) {
            throw new IllegalArgumentException("Type is null.");
        }
        StringBuilder builder = new StringBuilder();
        builder.append(" type=" + String.valueOf(type.code));
        // An accountId of 0 or less means all accounts. Expense and income rows match on accountId
        // and transfers on either side; any other type gets no account condition at all.
        if (accountId > 0) {
            if (type == TransactionType.EXPENSE || type == TransactionType.INCOME) {
                builder.append(" and accountId="
                        + String.valueOf(accountId));
            } else if (type == TransactionType.TRANSFER) {
                builder.append(" and (outAccountId="
                        + String.valueOf(accountId) + " or inAccountId="
                        + String.valueOf(accountId) + ")");
            }
        }
        // datePosted is compared in whole seconds. Integer division truncates, so a start of 5999
        // ms becomes 5 and an end of 9999 ms becomes 9.
        builder.append(" and datePosted>=" +
                String.valueOf(start / 1000));
        builder.append(" and datePosted<=" +
                String.valueOf(end / 1000));
        // With hasChildren the test also admits rows whose parent category is categoryId; the
        // parentheses keep that or inside the surrounding and chain.
        if (categoryId > 0) {
            builder.append(" and (");
            builder.append("categoryId=" + categoryId);
            if (hasChildren) {
                builder.append(" or nParentCategoryId=" + categoryId);
            }
            builder.append(")");
        }
        // Unless includeNotBudget is true, only rows with notIncludedInBudget=0 are counted.
        if (!includeNotBudget) {
            builder.append(" and notIncludedInBudget=0");
        }

        return getDailySummaries(db, builder.toString(), start, end);
    }

    /**
     * Returns one BudgetItem per category that has visible rows of type between start and end,
     * then folds each child category into its parent. If showSub is false, only parents and
     * top-level categories remain. If showSub is true, children stay, each child's amount holds
     * its parent's total, and the parent's rank grows by one for each child.
     */
    public static List<BudgetItem> getCategorySummaries(SQLiteDatabase db, TransactionType type,
                                                        long accountId, long start, long end,
                                                        boolean showSub) {
        if (type == null) {
            throw new IllegalArgumentException("Type is null.");
        }
        StringBuilder builder = new StringBuilder();
        builder.append(" type=" + String.valueOf(type.code));
        builder.append(" and nIsHidden=0");
        builder.append(" and datePosted>=" +
                String.valueOf((int) (start / 1000)));
        builder.append(" and datePosted<=" +
                String.valueOf((int) (end / 1000)));
        if (accountId > 0) {
            if (type == TransactionType.EXPENSE || type == TransactionType.INCOME) {
                builder.append(" and accountId=" +
                        String.valueOf(accountId));
            } else if (type == TransactionType.TRANSFER) {
                builder.append(" and (outAccountId=" +
                        String.valueOf(accountId) + " or " +
                        "inAccountId=" + String.valueOf(accountId) + ")");
            }
        }

        // Grouping by categoryId gives one row per category; nYear, nMonth and the name and parent
        // columns are bare columns read from a row of that group.
        String sql = "select count(*) as numTransactions,sum(nBaseAmount) as amount,nYear," +
                "nMonth,categoryId,nParentCategoryId,nParentCategoryName,nCategoryName from "
                + "UserTransaction" + " where" + builder.toString()
                + " group by categoryId";
        Cursor cursor = db.rawQuery(sql, null);
        List<BudgetItem> result = new ArrayList<>();
        // Maps a category id, held in time, to its entry. Parents created in the next loop are
        // added too, so later children of the same missing parent add into one entry instead of
        // each creating a duplicate.
        androidx.collection.LongSparseArray<BudgetItem> categoryItemMap = new androidx.collection.LongSparseArray<>();
        while (cursor != null && cursor.moveToNext()) {
            // BudgetItem fields are reused: time holds categoryId, createTime the parent category
            // id, note the parent name, sortValue the summed amount, and index and level the nYear
            // and nMonth values.
            BudgetItem item = new BudgetItem();
            item.type = type;
            item.time = cursor.getLong(cursor.getColumnIndex("categoryId"));
            item.title = cursor.getString(cursor.getColumnIndex("nCategoryName"));
            item.createTime = cursor.getLong(cursor.getColumnIndex("nParentCategoryId"));
            item.note = cursor.getString(cursor.getColumnIndex("nParentCategoryName"));
            item.sortValue = cursor.getDouble(cursor.getColumnIndex("amount"));
            item.index = cursor.getInt(cursor.getColumnIndex("nYear"));
            item.level = cursor.getInt(cursor.getColumnIndex("nMonth"));
            item.count = cursor.getInt(cursor.getColumnIndex("numTransactions"));
            result.add(item);
            categoryItemMap.put(item.time, item);
        }

        // 把子种类的金额和笔数累加到父种类，缺少的父种类会被补上
        for (int i = 0; i < result.size(); i++) {
            // result.size() is read on every pass, so parents appended below are visited too;
            // their createTime of -1 makes them skip at the next check.
            BudgetItem item = result.get(i);
            // A createTime of 0 or below marks a top-level category, which has nothing to fold
            // upward.
            if (item.createTime <= 0) {
                continue;
            }
            BudgetItem parentItem = categoryItemMap.get(item.createTime);
            if (parentItem != null) {
                parentItem.sortValue += item.sortValue;
                parentItem.count += item.count;
            } else {
                // A parent with no rows of its own is built from the child's parent id and name,
                // with createTime -1 so it counts as top-level. Example: children of -30 and -20
                // under a missing parent give one parent with sortValue -50, because the second
                // child finds, through the map, the entry the first created.
                parentItem = new BudgetItem();
                parentItem.time = item.createTime;
                parentItem.title = item.note;
                parentItem.createTime = -1;
                parentItem.note = null;
                parentItem.sortValue = item.sortValue;
                parentItem.index = item.index;
                parentItem.level = item.level;
                parentItem.count = item.count;
                result.add(parentItem);
                categoryItemMap.put(parentItem.time, parentItem);
            }
            // checked marks a parent that has visible children, and rank counts how many were
            // folded in; both are set only when children stay in the list.
            if (showSub) {
                parentItem.checked = true;
                parentItem.rank += 1;
            }
        }

        // This second pass runs after all folding, so each parent's sortValue is final when it is
        // copied into its children.
        for (int i = 0; i < result.size(); i++) {
            BudgetItem item = result.get(i);
            if (item.createTime <= 0) {
                continue;
            }
            if (!showSub) {
                // Without showSub, children are dropped, and i is stepped back so the element
                // shifted into slot i is not skipped.
                result.remove(i);
                i--;
                continue;
            }

            BudgetItem parentItem = categoryItemMap.get(item.createTime);
            if (parentItem == null) {
                continue;
            }
            // A child's amount becomes its parent's full total, which the comparator reads.
            // Example: a parent row of -50 with children of -30 and -20 ends at -100, and both
            // children get an amount of -100.
            item.amount = parentItem.sortValue;
        }

        if (cursor != null) {
            cursor.close();
        }

        // When both entries are real categories (ids above 0), a parent precedes its own child,
        // and siblings under the same parent sort by larger absolute sortValue first. Every other
        // pair falls through to an order over the whole list.
        Collections.sort(result, new Comparator<BudgetItem>() {
            @Override
            public int compare(BudgetItem left, BudgetItem right) {
                if (left.time > 0 && right.time > 0) {
                    if (left.time == right.createTime) {
                        return -1;
                    }
                    if (left.createTime == right.time) {
                        return 1;
                    }
                    if (left.createTime > 0 && left.createTime == right.createTime) {
                        if (Math.abs(left.sortValue) > Math.abs(right.sortValue)) {
                            return -1;
                        } else if (Math.abs(left.sortValue) < Math.abs(right.sortValue)) {
                            return 1;
                        }
                        return 0;
                    }
                }

                // For expenses, the order is ascending on the smaller of sortValue and amount.
                // Example: -80 with amount -100 gives -100, and -50 with amount -60 gives -60, so
                // the first entry sorts ahead.
                if (type == TransactionType.EXPENSE) {
                    double leftAmount = Math.min(left.sortValue, left.amount);
                    double rightAmount = Math.min(right.sortValue, right.amount);
                    if (leftAmount > rightAmount) {
                        return 1;
                    } else if (leftAmount < rightAmount) {
                        return -1;
                    }
                    return 0;
                }
                // For other types, the order is descending on the larger magnitude of the two
                // fields. A child whose amount is its parent's total therefore ranks by its
                // group's size, not its own.
                double leftAmount = Math.max(Math.abs(left.sortValue), Math.abs(left.amount));
                double rightAmount = Math.max(Math.abs(right.sortValue), Math.abs(right.amount));
                if (leftAmount > rightAmount) {
                    return -1;
                } else if (leftAmount < rightAmount) {
                    return 1;
                }
                return 0;
            }
        });

        return result;
    }

    /**
     * Same query, folding and removal as getCategorySummaries, but rows are picked by projectId
     * with no date window. The final order always uses descending magnitude, with no separate
     * branch for expenses.
     */
    public static List<BudgetItem> getProjectCategorySummaries(SQLiteDatabase db, TransactionType type,
                                                               long accountId, long projectId, boolean showSub) {
        if (type == null) {
            throw new IllegalArgumentException("Type is null.");
        }
        StringBuilder builder = new StringBuilder();
        builder.append(" type=" + String.valueOf(type.code));
        builder.append(" and nIsHidden=0");
        // projectId is matched exactly as given, so 0 selects rows with projectId 0, not all
        // projects.
        builder.append(" and projectId=" + projectId);
        if (accountId > 0) {
            if (type == TransactionType.EXPENSE || type == TransactionType.INCOME) {
                builder.append(" and accountId=" +
                        String.valueOf(accountId));
            } else if (type == TransactionType.TRANSFER) {
                builder.append(" and (outAccountId=" +
                        String.valueOf(accountId) + " or " +
                        "inAccountId=" + String.valueOf(accountId) + ")");
            }
        }

        String sql = "select count(*) as numTransactions,sum(nBaseAmount) as amount,nYear," +
                "nMonth,categoryId,nParentCategoryId,nParentCategoryName,nCategoryName from "
                + "UserTransaction" + " where" + builder.toString()
                + " group by categoryId";
        Cursor cursor = db.rawQuery(sql, null);
        List<BudgetItem> result = new ArrayList<>();
        androidx.collection.LongSparseArray<BudgetItem> categoryItemMap = new androidx.collection.LongSparseArray<>();
        while (cursor != null && cursor.moveToNext()) {
            BudgetItem item = new BudgetItem();
            item.type = type;
            item.time = cursor.getLong(cursor.getColumnIndex("categoryId"));
            item.title = cursor.getString(cursor.getColumnIndex("nCategoryName"));
            item.createTime = cursor.getLong(cursor.getColumnIndex("nParentCategoryId"));
            item.note = cursor.getString(cursor.getColumnIndex("nParentCategoryName"));
            item.sortValue = cursor.getDouble(cursor.getColumnIndex("amount"));
            item.index = cursor.getInt(cursor.getColumnIndex("nYear"));
            item.level = cursor.getInt(cursor.getColumnIndex("nMonth"));
            item.count = cursor.getInt(cursor.getColumnIndex("numTransactions"));
            result.add(item);
            categoryItemMap.put(item.time, item);
        }

        // 把子种类的金额和笔数累加到父种类，缺少的父种类会被补上
        for (int i = 0; i < result.size(); i++) {
            // Same folding as in getCategorySummaries: appended parents are revisited but skipped
            // through their createTime of -1, and the map keeps one entry per missing parent.
            BudgetItem item = result.get(i);
            if (item.createTime <= 0) {
                continue;
            }
            BudgetItem parentItem = categoryItemMap.get(item.createTime);
            if (parentItem != null) {
                parentItem.sortValue += item.sortValue;
                parentItem.count += item.count;
            } else {
                parentItem = new BudgetItem();
                parentItem.time = item.createTime;
                parentItem.title = item.note;
                parentItem.createTime = -1;
                parentItem.note = null;
                parentItem.sortValue = item.sortValue;
                parentItem.index = item.index;
                parentItem.level = item.level;
                parentItem.count = item.count;
                result.add(parentItem);
                categoryItemMap.put(parentItem.time, parentItem);
            }
            if (showSub) {
                parentItem.checked = true;
                parentItem.rank += 1;
            }
        }

        // This pass must follow the folding loop so children copy final parent totals.
        for (int i = 0; i < result.size(); i++) {
            BudgetItem item = result.get(i);
            if (item.createTime <= 0) {
                continue;
            }
            if (!showSub) {
                result.remove(i);
                i--;
                continue;
            }

            BudgetItem parentItem = categoryItemMap.get(item.createTime);
            if (parentItem == null) {
                continue;
            }
            item.amount = parentItem.sortValue;
        }

        if (cursor != null) {
            cursor.close();
        }

        // Both branches for real categories match getCategorySummaries; the fall-through has no
        // expense case.
        Collections.sort(result, new Comparator<BudgetItem>() {
            @Override
            public int compare(BudgetItem left, BudgetItem right) {
                if (left.time > 0 && right.time > 0) {
                    if (left.time == right.createTime) {
                        return -1;
                    }
                    if (left.createTime == right.time) {
                        return 1;
                    }
                    if (left.createTime > 0 && left.createTime == right.createTime) {
                        if (Math.abs(left.sortValue) > Math.abs(right.sortValue)) {
                            return -1;
                        } else if (Math.abs(left.sortValue) < Math.abs(right.sortValue)) {
                            return 1;
                        }
                        return 0;
                    }
                }

                double leftAmount = Math.max(Math.abs(left.sortValue), Math.abs(left.amount));
                double rightAmount = Math.max(Math.abs(right.sortValue), Math.abs(right.amount));
                if (leftAmount > rightAmount) {
                    return -1;
                } else if (leftAmount < rightAmount) {
                    return 1;
                }
                return 0;
            }
        });

        return result;
    }

    /**
     * Returns one DayStat for a window anchored on day in the given month, using the same filters
     * as getDailyFilteredSummaries but one ungrouped aggregate. Only year and month are set on the
     * result; day is not set.
     */
    private static DayStat getMonthSummaryFiltered(
            SQLiteDatabase db, TransactionType type, long accountId, int year, int month, int day, long categoryId,
            boolean hasChildren, boolean includeNotBudget) {
        if (type == null) {
            throw new IllegalArgumentException("Type is null.");
        }

        long start = DateUtils.getDayOfMonthStartMillis(year, month, day);
        long end = DateUtils.getDayOfMonthEndMillis(year, month, day);
        StringBuilder builder = new StringBuilder();
        builder.append(" type=" + String.valueOf(type.code));
        if (accountId > 0) {
            if (type == TransactionType.EXPENSE || type == TransactionType.INCOME) {
                builder.append(" and accountId=" +
                        String.valueOf(accountId));
            } else if (type == TransactionType.TRANSFER) {
                builder.append(" and (outAccountId=" +
                        String.valueOf(accountId) + " or inAccountId="
                        + String.valueOf(accountId) + ")");
            }
        }
        builder.append(" and datePosted>=" +
                String.valueOf(start / 1000));
        builder.append(" and datePosted<=" +
                String.valueOf(end / 1000));
        if (categoryId > 0) {
            builder.append(" and (");
            builder.append("categoryId=" + categoryId);
            if (hasChildren) {
                builder.append(" or nParentCategoryId=" + categoryId);
            }
            builder.append(")");
        }
        if (!includeNotBudget) {
            builder.append(" and notIncludedInBudget=0");
        }

        // An aggregate without GROUP BY returns exactly one row even when nothing matches. So the
        // zero branch below runs only if the cursor is null or empty.
        String sql = "select count(*) as numTransactions,sum(nBaseAmount) as amount from " + "UserTransaction"
                + " where" + builder.toString();
        Cursor cursor = db.rawQuery(sql, null);
        DayStat stat = new DayStat();
        stat.year = year;
        stat.month = month;
        if (cursor != null && cursor.moveToNext()) {
            stat.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            stat.count = cursor.getInt(cursor.getColumnIndex("numTransactions"));
        } else {
            stat.count = 0;
            stat.amount = 0;
        }
        if (cursor != null) {
            cursor.close();
        }
        return stat;
    }

    /**
     * 获取每日 的统计
     *
     * @param accountId 账户id，若>0，则查询条件增加accountId=当前账户；否则，查询所有账户的流水数据
     * @param year      流水日期所属的年
     * @param month     流水日期所属的月
     * @param day       流水日期所属的日
     * @return 每日的统计数据
     */
    public static List<DayStat> getDailyNonTransferSummaries(SQLiteDatabase db, long accountId, int year,
                                                             int month, int day) {
        // The window comes from DateUtils for the given year, month and day; the walk below emits
        // one zero-filled DayStat per day within it, as getDailySummaries does.
        long start = DateUtils.getDayOfMonthStartMillis(year, month, day);
        long end = DateUtils.getDayOfMonthEndMillis(year, month, day);
        StringBuilder builder = new StringBuilder();
        // Transfers are excluded by type code and hidden rows are dropped; no category or budget
        // condition applies.
        builder.append(" type!=" + String.valueOf(TransactionType.TRANSFER.code));
        builder.append(" and nIsHidden=0");
        builder.append(" and datePosted>=" +
                String.valueOf((int) (start / 1000)));
        builder.append(" and datePosted<=" +
                String.valueOf((int) (end / 1000)));
        // Only accountId is tested, since transfer rows, which use in and out accounts, are
        // already excluded.
        if (accountId > 0) {
            builder.append(" and accountId=" + String.valueOf(accountId));
        }

        String sql = "select count(*) as numTransactions,sum(nBaseAmount) as amount,nYear,nMonth," +
                "nDay from " + "UserTransaction" + " where" + builder.toString()
                + " group by nYear,nMonth,nDay";
        Cursor cursor = db.rawQuery(sql, null);
        Map<SimpleDate, DayStat> map = new HashMap<>();
        while (cursor != null && cursor.moveToNext()) {
            DayStat stat = new DayStat();
            stat.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            stat.count = cursor.getInt(cursor.getColumnIndex("numTransactions"));
            stat.year = cursor.getInt(cursor.getColumnIndex("nYear"));
            stat.month = cursor.getInt(cursor.getColumnIndex("nMonth"));
            stat.day = cursor.getInt(cursor.getColumnIndex("nDay"));
            map.put(new SimpleDate(stat.year, stat.month, stat.day), stat);
        }
        if (cursor != null) {
            cursor.close();
        }

        List<DayStat> result = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start);
        // Inclusive end with start's time of day kept on each step, so the same partial-last-day
        // rule as getDailySummaries applies.
        while (calendar.getTimeInMillis() <= end) {
            SimpleDate date = new SimpleDate(calendar.getTimeInMillis());
            DayStat stat = map.get(date);
            if (stat == null) {
                stat = new DayStat(date.year, date.month, date.day);
                stat.count = 0;
                stat.amount = 0;
            }
            result.add(stat);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return result;
    }

    /**
     * 获取指定种类的每月统计
     *
     * @param accountId 账户id，若>0，则查询条件增加accountId=当前账户；否则，查询所有账户的流水数据
     * @param year      开始日期所属的年
     * @param month     开始日期所属的月
     * @param day       开始日期所属的日
     * @return 每月符合条件的统计数据
     */
    public static List<DayStat> getMonthlyTypeSummaries(SQLiteDatabase db, TransactionType type,
                                                          long accountId, int year, int month, int day) {
        // type is passed on unchecked, and getMonthTypeSummary reads type.code. So a null type
        // fails only once a month is processed, and an empty range returns an empty list.
        long start = DateUtils.getFutureMonthOfYearMillis(year, month, day);
        long end = DateUtils.getPreviousMonthDayMillisFrom(year, month, day);
        List<DayStat> result = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start);
        while (calendar.getTimeInMillis() < end) {
            CalendarDay calendarDay = new CalendarDay(calendar.getTimeInMillis());
            result.add(getMonthTypeSummary(db, type, accountId, calendarDay.year, calendarDay.month, day));
            calendar.add(Calendar.MONTH, 1);
        }
        return result;
    }

    /**
     * 获取指定种类的每日统计
     *
     * @param accountId 账户id，若>0，则查询条件增加accountId=当前账户；否则，查询所有账户的流水数据
     * @param year      开始日期所属的年
     * @param month     开始日期所属的月
     * @param day       开始日期所属的日
     * @return 每日符合条件的统计数据
     */
    public static List<DayStat> getDailyTypeSummaries(SQLiteDatabase db, TransactionType type,
                                                      long accountId, int year, int month, int day) {
        // start and end are computed before the null check, but a null type still throws
        // IllegalArgumentException before any query runs.
        long start = DateUtils.getDayOfMonthStartMillis(year, month, day);
        long end = DateUtils.getDayOfMonthEndMillis(year, month, day);
        if (type == null) {
            throw new IllegalArgumentException("Type is null.");
        }
        StringBuilder builder = new StringBuilder();
        builder.append(" type=" + String.valueOf(type.code));
        builder.append(" and nIsHidden=0");
        builder.append(" and datePosted>=" +
                String.valueOf((int) (start / 1000)));
        builder.append(" and datePosted<=" +
                String.valueOf((int) (end / 1000)));
        if (accountId > 0) {
            if (type == TransactionType.EXPENSE || type == TransactionType.INCOME) {
                builder.append(" and accountId=" +
                        String.valueOf(accountId));
            } else if (type == TransactionType.TRANSFER) {
                builder.append(" and (outAccountId=" +
                        String.valueOf(accountId) + " or " +
                        "inAccountId=" + String.valueOf(accountId) + ")");
            }
        }

        // Grouped per day; days without rows are zero-filled below, so the list covers every day
        // from start through end.
        String sql = "select count(*) as numTransactions,sum(nBaseAmount) as amount,nYear," +
                "nMonth,nDay from " + "UserTransaction" + " where" + builder.toString()
                + " group by nYear,nMonth,nDay";
        Cursor cursor = db.rawQuery(sql, null);
        Map<SimpleDate, DayStat> map = new HashMap<>();
        while (cursor != null && cursor.moveToNext()) {
            DayStat stat = new DayStat();
            stat.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            stat.count = cursor.getInt(cursor.getColumnIndex("numTransactions"));
            stat.year = cursor.getInt(cursor.getColumnIndex("nYear"));
            stat.month = cursor.getInt(cursor.getColumnIndex("nMonth"));
            stat.day = cursor.getInt(cursor.getColumnIndex("nDay"));
            map.put(new SimpleDate(stat.year, stat.month, stat.day), stat);
        }
        if (cursor != null) {
            cursor.close();
        }

        List<DayStat> result = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start);
        while (calendar.getTimeInMillis() <= end) {
            SimpleDate date = new SimpleDate(calendar.getTimeInMillis());
            DayStat stat = map.get(date);
            if (stat == null) {
                stat = new DayStat(date.year, date.month, date.day);
                stat.count = 0;
                stat.amount = 0;
            }
            result.add(stat);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return result;
    }

    /**
     * 查询指定年、月的非转账统计
     *
     * @param accountId 账户id，若>0，则查询条件增加accountId=当前账户；否则，查询所有账户的流水数据
     * @param year      流水日期所属的年
     * @param month     流水日期所属的月
     * @return 指定年、月的非转账统计
     */
    private static DayStat getMonthNonTransferSummary(SQLiteDatabase db, long accountId,
                                                        int year, int month, int day) {
        // The window is anchored on the caller's day within this year and month, as the monthly
        // loops pass the same day to every month.
        long start = DateUtils.getDayOfMonthStartMillis(year, month, day);
        long end = DateUtils.getDayOfMonthEndMillis(year, month, day);
        StringBuilder builder = new StringBuilder();
        builder.append(" type!=" + String.valueOf(TransactionType.TRANSFER.code));
        builder.append(" and nIsHidden=0");
        builder.append(" and datePosted>=" +
                String.valueOf((int) (start / 1000)));
        builder.append(" and datePosted<=" +
                String.valueOf((int) (end / 1000)));
        if (accountId > 0) {
            builder.append(" and accountId=" + String.valueOf(accountId));
        }

        String sql = "select count(*) as numTransactions,sum(nBaseAmount) as amount from " + "UserTransaction"
                + " where" + builder.toString();
        Cursor cursor = db.rawQuery(sql, null);
        DayStat stat = new DayStat();
        // year and month are copied from the arguments, not read from rows, so a month with no
        // transactions still carries its label.
        stat.year = year;
        stat.month = month;
        if (cursor != null && cursor.moveToNext()) {
            stat.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            stat.count = cursor.getInt(cursor.getColumnIndex("numTransactions"));
        } else {
            stat.count = 0;
            stat.amount = 0;
        }
        if (cursor != null) {
            cursor.close();
        }
        return stat;
    }

    /**
     * Aggregate for one month's window over visible rows of type. type must be non-null: within
     * this class only getMonthlyCategorySummaries calls this method, and it checks first.
     */
    private static DayStat getMonthCategorySummary(SQLiteDatabase db, TransactionType type,
                                                     long categoryId, int year, int month, int day) {
        long start = DateUtils.getDayOfMonthStartMillis(year, month, day);
        long end = DateUtils.getDayOfMonthEndMillis(year, month, day);

        StringBuilder builder = new StringBuilder();
        builder.append(" type=" + String.valueOf(type.code));
        builder.append(" and nIsHidden=0");
        builder.append(" and datePosted>=" +
                String.valueOf((int) (start / 1000)));
        builder.append(" and datePosted<=" +
                String.valueOf((int) (end / 1000)));
        // A positive categoryId always takes in child categories through nParentCategoryId. Any
        // other value selects rows whose categoryId is 0 or below as one bucket.
        if (categoryId > 0) {
            builder.append(" and (categoryId=" + categoryId
                    + " or nParentCategoryId=" + categoryId + ")");
        } else {
            builder.append(" and categoryId<=0");
        }

        String sql = "select count(*) as numTransactions,sum(nBaseAmount) as amount from " + "UserTransaction"
                + " where" + builder.toString();
        Cursor cursor = db.rawQuery(sql, null);
        DayStat stat = new DayStat();
        stat.year = year;
        stat.month = month;
        if (cursor != null && cursor.moveToNext()) {
            stat.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            stat.count = cursor.getInt(cursor.getColumnIndex("numTransactions"));
        } else {
            stat.count = 0;
            stat.amount = 0;
        }
        if (cursor != null) {
            cursor.close();
        }

        return stat;
    }

    /**
     * 查询指定年、月的指定流水种类的统计
     *
     * @param accountId 账户id，若>0，则查询条件增加accountId=当前账户；否则，查询所有账户的流水数据
     * @param year      流水日期所属的年
     * @param month     流水日期所属的月
     * @return 指定年、月的指定流水种类的统计
     */
    private static DayStat getMonthTypeSummary(SQLiteDatabase db, TransactionType type, long accountId,
                                                 int year, int month, int day) {
        long start = DateUtils.getDayOfMonthStartMillis(year, month, day);
        long end = DateUtils.getDayOfMonthEndMillis(year, month, day);
        StringBuilder builder = new StringBuilder();
        builder.append(" type=" + String.valueOf(type.code));
        builder.append(" and nIsHidden=0");
        builder.append(" and datePosted>=" +
                String.valueOf((int) (start / 1000)));
        builder.append(" and datePosted<=" +
                String.valueOf((int) (end / 1000)));
        // args stays null unless the transfer branch adds placeholders, which matches SQL that has
        // no ? marks.
        String[] args = null;
        if (accountId > 0) {
            // Transfers match either side through two bound arguments. Every other type, not only
            // expense and income, gets an accountId condition here.
            if (type == TransactionType.TRANSFER) {
                builder.append(" and (outAccountId=? or inAccountId=?)");
                args = new String[]{String.valueOf(accountId), String.valueOf(accountId)};
            } else {
                builder.append(" and accountId=" + String.valueOf(accountId));
            }
        }

        String sql = "select count(*) as numTransactions,sum(nBaseAmount) as amount from " + "UserTransaction"
                + " where" + builder.toString();
        Cursor cursor = db.rawQuery(sql, args);
        DayStat stat = new DayStat();
        stat.year = year;
        stat.month = month;
        // The single aggregate row supplies amount and count; year and month are already set from
        // the arguments.
        if (cursor != null && cursor.moveToNext()) {
            stat.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            stat.count = cursor.getInt(cursor.getColumnIndex("numTransactions"));
        } else {
            stat.count = 0;
            stat.amount = 0;
        }
        if (cursor != null) {
            cursor.close();
        }
        return stat;
    }

}
