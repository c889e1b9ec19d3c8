/*
 * Maps Budget objects to and from rows of a SQLite "Budget" table and answers the month, category
 * and visibility queries the app needs, plus a few money aggregations. Writes go through
 * toContentValues. Reads go through readRecord, wrapped by readOne or readAll, which consume and
 * close the cursor. listHierarchy orders a month's budgets as parent groups followed by their
 * children, and getTotal and sumLeftAmount total that list. The class keeps no state: every method
 * works on the database handle passed in by the caller.
 */
package bravevex.lonicera.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.model.Budget;
import bravevex.lonicera.model.Allowance;
import bravevex.lonicera.model.Totals;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util.IdGenerator;

/**
 * 预算数据管理类
 */
public class BudgetDao {

    /**
     * 创建记录
     *
     * @param budget 待存储的记录
     */
    private static ContentValues toContentValues(Budget budget) {
        // Every column name written here must match the one readRecord reads back, or the value is
        // lost on the round trip.
        ContentValues cv = new ContentValues();
        cv.put("id", budget.id);
        cv.put("categoryId", budget.categoryId);
        cv.put("amount", budget.amount);
        cv.put("nParentCategoryId", budget.parentCategoryId);
        cv.put("nCategoryName", budget.categoryName);
        cv.put("nParentCategoryName", budget.parentCategoryName);
        cv.put("nOrderNumber", budget.orderNumber);
        cv.put("nUsedAmount", budget.usedAmount);
        cv.put("nLeftAmount", budget.leftAmount);
        cv.put("nUsedRatio", budget.usedRatio);
        // Booleans are stored as 1 or 0, and readRecord treats only 1 as true.
        cv.put("nHasParentBudget", budget.hasParentBudget ? 1 : 0);
        cv.put("nCategoryIsDeprecated", budget.categoryIsDeprecated ? 1 : 0);
        // This writes the default back into the caller's Budget, not only into the stored budget.
        // The visibility field gets no such default and must be non-null.
        if (budget.categoryVisibility == null) {
            budget.categoryVisibility = Visibility.VISIBLE;
        }
        // The enum's numeric code is stored, and readRecord turns it back with
        // Visibility.fromCode.
        cv.put("nCategoryVisibility", budget.categoryVisibility.code);
        cv.put("year", budget.year);
        cv.put("month", budget.month);
        cv.put("nStartTime", budget.startTime);
        cv.put("nEndTime", budget.endTime);
        cv.put("createTime", budget.createTime);
        cv.put("autoTransferToNext", budget.autoTransferToNext ? 1 : 0);
        cv.put("visibility", budget.visibility.code);

        return cv;
    }

    /**
     * 生成预算的唯一ID
     */
    public static long generateId(SQLiteDatabase db) {
        // Draws candidate ids until getById finds no row. getById does not filter on visibility,
        // so ids of hidden budgets are never handed out again. There is no cap on the number of
        // attempts.
        while (true) {
            long id = IdGenerator.nextId();
            Budget budget = getById(db, id);
            if (budget == null) {
                return id;
            }
        }
    }

    /**
     * 插入预算
     *
     * @param budget 待插入的预算
     */
    public static void insert(SQLiteDatabase db, Budget budget) {
        // The row keeps budget.id as given, so the id must be set beforehand, for example from
        // generateId.
        db.insert("Budget", null, toContentValues(budget));
    }

    /**
     * 更新预算
     *
     * @param budget 待更新的预算
     */
    public static void update(SQLiteDatabase db, Budget budget) {
        // Rewrites every column of the row whose id matches. If no row has that id, nothing
        // changes.
        db.update("Budget", toContentValues(budget), "id=?", new String[]{String.valueOf(budget.id)});
    }

    /**
     * 获取预算总数
     */
    public static int count(SQLiteDatabase db) {
        // The alias lets the result be read by the column name "count". A null cursor or a missing
        // row yields 0.
        String sql = "select count(*) as count from Budget";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor == null) {
            return 0;
        }

        int count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();

        return count;
    }

    /**
     * 删除指定交易种类及对应月份的预算
     *
     * @param categoryId 交易种类
     */
    public static void deleteByMonthCategory(SQLiteDatabase db, int year, int month, long categoryId) {
        // Removes the matching rows outright, whatever their visibility, unlike hide, which keeps
        // the row.
        db.delete("Budget", "year=? and month=? and categoryId=?",
                new String[]{String.valueOf(year), String.valueOf(month), String.valueOf(categoryId)});
    }

    /**
     * 删除所有可见状态的预算
     */
    public static void deleteAllVisible(SQLiteDatabase db) {
        // Only VISIBLE rows are removed, so rows already hidden stay in the table.
        db.delete("Budget", "visibility=?", new String[]{String.valueOf(Visibility.VISIBLE.code)});
    }

    /**
     * 将预算置为不可见状态
     */
    public static void hide(SQLiteDatabase db, long id) {
        // Only the visibility column changes. The hidden row is still returned by getById,
        // getByMonthCategory and getBudgets with includeHidden set to true.
        ContentValues cv = new ContentValues();
        cv.put("visibility", Visibility.INVISIBLE.code);
        db.update("Budget", cv, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Reads from the cursor's current position to its end, then closes the cursor. It returns null
     * only for a null cursor and an empty list when there are no rows, which is why callers test
     * for both.
     */
    public static List<Budget> readAll(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        List<Budget> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            result.add(readRecord(cursor));
        }
        cursor.close();

        return result;
    }

    /**
     * Only the first row is used, and any further rows are ignored. The cursor is closed on both
     * the empty path and the found path.
     */
    private static Budget readOne(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }

        Budget result = readRecord(cursor);
        cursor.close();

        return result;
    }

    /**
     * Reads the row the cursor is already on, without moving or closing it, so the caller controls
     * iteration and closing.
     */
    private static Budget readRecord(Cursor cursor) {
        Budget result = new Budget();
        result.id = cursor.getLong(cursor.getColumnIndex("id"));
        result.categoryId = cursor.getLong(cursor.getColumnIndex("categoryId"));
        result.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
        result.parentCategoryId = cursor.getLong(cursor.getColumnIndex("nParentCategoryId"));
        result.categoryName = cursor.getString(cursor.getColumnIndex("nCategoryName"));
        result.parentCategoryName = cursor.getString(cursor.getColumnIndex("nParentCategoryName"));
        result.orderNumber = cursor.getInt(cursor.getColumnIndex("nOrderNumber"));
        result.usedAmount = cursor.getDouble(cursor.getColumnIndex("nUsedAmount"));
        result.leftAmount = cursor.getDouble(cursor.getColumnIndex("nLeftAmount"));
        result.usedRatio = cursor.getDouble(cursor.getColumnIndex("nUsedRatio"));
        result.hasParentBudget = cursor.getInt(cursor.getColumnIndex("nHasParentBudget")) == 1;
        result.categoryIsDeprecated = cursor.getInt(cursor.getColumnIndex("nCategoryIsDeprecated")) == 1;
        result.categoryVisibility = Visibility.fromCode(cursor.getInt(cursor.getColumnIndex("nCategoryVisibility")));
        result.year = cursor.getInt(cursor.getColumnIndex("year"));
        result.month = cursor.getInt(cursor.getColumnIndex("month"));
        result.startTime = cursor.getLong(cursor.getColumnIndex("nStartTime"));
        result.endTime = cursor.getLong(cursor.getColumnIndex("nEndTime"));
        result.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
        result.autoTransferToNext = cursor.getInt(cursor.getColumnIndex("autoTransferToNext")) == 1;
        result.visibility = Visibility.fromCode(cursor.getInt(cursor.getColumnIndex("visibility")));

        return result;
    }

    /**
     * 查询所有可见的预算
     */
    public static List<Budget> listVisible(SQLiteDatabase db) {
        String selection = "visibility=?";
        String[] selectionArgs = new String[]{String.valueOf(Visibility.VISIBLE.code)};
        // Passing null for the columns returns every column, and with no order clause the row
        // order is whatever SQLite yields.
        Cursor cursor = db.query("Budget", null, selection, selectionArgs, null, null, null);
        return readAll(cursor);
    }

    /**
     * 查询指定月份的预算，按nOrderNumber排序；includeHidden为true时也包括已删除（隐藏）的预算
     */
    public static List<Budget> getBudgets(SQLiteDatabase db, int year, int month, boolean includeHidden) {
        // With includeHidden set, the visibility filter is dropped. Both branches sort by
        // nOrderNumber ascending.
        if (includeHidden) {
            return readAll(db.query("Budget", null, "year=? and month=?",
                    new String[]{String.valueOf(year), String.valueOf(month)}, null, null, "nOrderNumber asc"));
        }
        return readAll(db.query("Budget", null, "year=? and month=? and visibility=?",
                new String[]{String.valueOf(year), String.valueOf(month), String.valueOf(Visibility.VISIBLE.code)},
                null, null, "nOrderNumber asc"));
    }

    /**
     * 查询指定月份的可见预算
     */
    public static List<Budget> listByMonth(SQLiteDatabase db, int year, int month) {
        // Uses the same filter as getBudgets with includeHidden false, but applies no ordering.
        String selection = "visibility=? and year=? and month=?";
        String[] selectionArgs = new String[]{String.valueOf(Visibility.VISIBLE.code), String.valueOf(year), String.valueOf(month)};
        Cursor cursor = db.query("Budget", null, selection, selectionArgs, null, null, null);
        return readAll(cursor);
    }

    /**
     * 按照日期降序的方式，查询不晚于指定月份且有结转预算的月份，从指定月份向前依次查询，只要有一个月份不连续或不结转则不查询更前面的月份
     *
     * @param categoryId 交易种类ID
     * @param year       指定基准年
     * @param month      指定基准月
     */
    public static double sumCarryOverAmount(SQLiteDatabase db, long categoryId, int year, int month) {
        // Selects the given month and every earlier month, newest first. For year 5 and month 3,
        // it matches months 1 to 3 of year 5 and all months of earlier years.
        String sql = "select * from Budget where visibility=? and categoryId=? and ((year=? and month<=?) or (year<?)) order by year desc,month desc";
        Cursor cursor = db.rawQuery(sql, new String[]{
                String.valueOf(Visibility.VISIBLE.code),
                String.valueOf(categoryId),
                String.valueOf(year), String.valueOf(month),
                String.valueOf(year)});
        List<Budget> result = readAll(cursor);
        if (result == null || result.isEmpty()) {
            return 0;
        }

        double carryOver = 0;
        Budget prevBudget = null;
        for (int i = 0; i < result.size(); i++) {
            Budget budget = result.get(i);

            // The walk goes back from the newest row and stops at the first row that is not
            // adjacent to the previous one or has no auto-transfer. carryOver is overwritten, not
            // added up. For rows month 3 (100, transfer), month 2 (80, transfer), month 1 (50, no
            // transfer), it takes 100, then 80, then stops, returning 80. If the newest row does
            // not transfer, the result is 0.
            if ((prevBudget == null || prevBudget.isAdjacentTo(budget)) && budget.autoTransferToNext) {
                carryOver = budget.amount;
                prevBudget = budget;
            } else {
                break;
            }
        }

        return carryOver;
    }

    /**
     * 汇总指定时间段指定交易种类的预算金额
     *
     * @param start      开始时间
     * @param end        结束时间
     * @param categoryId 交易种类ID
     */
    public static double sumAmount(SQLiteDatabase db, long start, long end, long categoryId) {
        // A budget counts only if its whole span from nStartTime to nEndTime lies inside start to
        // end. Spans that only overlap the range are left out.
        String sql = "select sum(amount) as amount from Budget where nStartTime>=? and nEndTime<=? and categoryId=? and visibility=?";
        Cursor cursor = db.rawQuery(sql, new String[]{
                String.valueOf(start),
                String.valueOf(end),
                String.valueOf(categoryId),
                String.valueOf(Visibility.VISIBLE.code)
        });
        if (cursor == null) {
            return 0;
        }

        double amount = 0;
        if (cursor.moveToNext()) {
            amount = cursor.getDouble(cursor.getColumnIndex("amount"));
        }
        cursor.close();

        return amount;
    }

    /**
     * 根据时间及交易分类查询可见的预算
     */
    public static Budget getVisibleByMonthCategory(SQLiteDatabase db, int year, int month, long categoryId) {
        String selection = "year=? and month=? and categoryId=? and visibility=?";
        String[] selectionArgs = new String[]{
                String.valueOf(year),
                String.valueOf(month),
                String.valueOf(categoryId),
                String.valueOf(Visibility.VISIBLE.code)
        };
        // If several visible rows match, readOne returns the first one and ignores the rest.
        Cursor cursor = db.query("Budget", null, selection, selectionArgs, null, null, null);
        return readOne(cursor);
    }

    /**
     * 根据时间及交易分类查询预算，如果该类型的预算有多个，则返回查询结果中的第一个
     */
    public static Budget getByMonthCategory(SQLiteDatabase db, int year, int month, long categoryId) {
        String selection = "year=? and month=? and categoryId=?";
        String[] selectionArgs = new String[]{String.valueOf(year), String.valueOf(month), String.valueOf(categoryId)};
        Cursor cursor = db.query("Budget", null, selection, selectionArgs, null, null, null);
        // There is no visibility filter, so a hidden budget can be returned.
        return readOne(cursor);
    }

    /**
     * 根据ID查询预算
     */
    public static Budget getById(SQLiteDatabase db, long id) {
        String selection = "id=?";
        String[] selectionArgs = new String[]{String.valueOf(id)};
        Cursor cursor = db.query("Budget", null, selection, selectionArgs, null, null, null);
        return readOne(cursor);
    }

    /**
     * 按照指定的方式，查询指定年月的预算层次结构
     *
     * @param fetchHierarchy 是否获取有效的层级结构，值false表示只获取父预算，true表示获取完整的父子预算体系
     */
    public static List<Budget> listHierarchy(SQLiteDatabase db, int year, int month, boolean fetchHierarchy) {
        // The values are ints concatenated straight into the selection, so no selection arguments
        // are passed.
        StringBuilder ss = new StringBuilder();
        ss.append("visibility=" + Visibility.VISIBLE.code);
        ss.append(" and year=" + year);
        ss.append(" and month=" + month);
        if (!fetchHierarchy) {
            // Without a hierarchy, only rows with no parent category are kept.
            ss.append(" and nParentCategoryId<=0");
        }
        Cursor cursor = db.query("Budget", null, ss.toString(), null, null, null,
                "nOrderNumber asc");
        List<Budget> exists = readAll(cursor);
        // Returns null, not an empty list, when the month has no visible rows.
        if (exists == null || exists.isEmpty()) {
            return null;
        }

        if (!fetchHierarchy) {
            return exists;
        }

        // The LinkedHashMap keeps the heads in nOrderNumber order. The first pass makes a group
        // head of any row with no parent, no category, or no parent budget. The second pass
        // appends each child to its parent's group. For A(cat 1), B(cat 2, parent 1,
        // hasParentBudget) and C(cat 3, parent 9, no parent budget), the groups are {1:[A,B],
        // 3:[C]}, flattened to A, B, C.
        Map<Long, List<Budget>> result = new LinkedHashMap<>();
        for (int i = 0; i < exists.size(); i++) {
            Budget budget = exists.get(i);
            if (budget.parentCategoryId <= 0 || budget.categoryId <= 0 || !budget.hasParentBudget) {
                List<Budget> subResult = new ArrayList<>();
                subResult.add(budget);
                result.put(budget.categoryId, subResult);
            }
        }
        for (int i = 0; i < exists.size(); i++) {
            Budget budget = exists.get(i);
            // A child whose parent has no group is dropped from the output.
            if (budget.parentCategoryId > 0) {
                List<Budget> subResult = result.get(budget.parentCategoryId);
                if (subResult != null) {
                    subResult.add(budget);
                }
            }
        }
        // This is reached when every row was a child and none found its parent group.
        if (result.isEmpty()) {
            return null;
        }

        List<Budget> subResultList = new ArrayList<>();
        for (List<Budget> item : result.values()) {
            subResultList.addAll(item);
        }
        return subResultList;
    }

    /**
     * 按照交易种类映射指定时间的预算
     */
    public static Map<Long, Budget> mapByCategory(SQLiteDatabase db, int year, int month) {
        String selection = "year=? and month=? and visibility=?";
        String[] selectionArgs = new String[]{String.valueOf(year), String.valueOf(month), String.valueOf(Visibility.VISIBLE.code)};
        Cursor cursor = db.query("Budget", null, selection, selectionArgs, null, null, null);
        if (cursor == null) {
            return null;
        }

        // The map is keyed by categoryId, so if two visible rows share a category, the one read
        // later wins. It returns null only for a null cursor.
        Map<Long, Budget> map = new HashMap<>();
        while (cursor.moveToNext()) {
            Budget budget = readRecord(cursor);
            map.put(budget.categoryId, budget);
        }
        cursor.close();

        return map;
    }

    /**
     * 统计指定年月的预算总额、剩余金额、已使用金额及使用比例
     *
     * @param fetchHierarchy 是否获取有效的层级结构，值false表示只获取父预算，true表示获取完整的父子预算体系
     */
    public static Totals getTotal(SQLiteDatabase db, int year, int month,
                                       boolean fetchHierarchy) {
        // With no budgets, the new Totals is returned without enabled being set.
        Totals result = new Totals();
        List<Budget> hierarchy = listHierarchy(db, year, month, fetchHierarchy);
        if (hierarchy == null || hierarchy.isEmpty()) {
            return result;
        }
        result.enabled = true;

        for (int i = 0; i < hierarchy.size(); i++) {
            Budget budget = hierarchy.get(i);
            // A row with categoryId <= 0 acts as the whole-month budget: its figures replace any
            // running sums and end the loop. Otherwise only top-level rows are summed, so a
            // child's amount is not counted twice. For A (500, left 200) and B, a child of A with
            // 100, income is 500 and balance is 200.
            if (budget.categoryId <= 0) {
                result.income = budget.amount;
                result.balance = budget.leftAmount;
                break;
            }
            if (budget.parentCategoryId <= 0 || !budget.hasParentBudget) {
                result.income += budget.amount;
                result.balance += budget.leftAmount;
            }
        }
        // Continuing the example, expense is 300 and remaining is 300/500 = 0.6. When income is 0,
        // remaining is left as it was, so there is no division by zero.
        result.expense = result.income - result.balance;
        if (result.income != 0) {
            result.remaining = result.expense / result.income;
        }

        return result;
    }

    /**
     * 汇总指定年月的未使用预算
     *
     * @param fetchHierarchy 是否获取有效的层级结构，值false表示只获取父预算，true表示获取完整的父子预算体系
     */
    public static double sumLeftAmount(SQLiteDatabase db, int year, int month, boolean fetchHierarchy) {
        List<Budget> hierarchy = listHierarchy(db, year, month, fetchHierarchy);
        double sumLeft = 0;
        if (hierarchy == null || hierarchy.isEmpty()) {
            return sumLeft;
        }

        for (int i = 0; i < hierarchy.size(); i++) {
            Budget budget = hierarchy.get(i);
            // Uses the same rule as getTotal: a month-wide row replaces the sum and stops the
            // loop, and otherwise only top-level rows add their leftAmount.
            if (budget.categoryId <= 0) {
                sumLeft = budget.leftAmount;
                break;
            }
            if (budget.parentCategoryId <= 0 || !budget.hasParentBudget) {
                sumLeft += budget.leftAmount;
            }
        }

        return sumLeft;
    }

    /**
     * 汇总指定年月的预算
     */
    public static Allowance summarize(SQLiteDatabase db, int year, int month) {
        // listByMonth returns only visible rows and applies no ordering, which is harmless here
        // because the result is a plain sum.
        List<Budget> budgets = listByMonth(db, year, month);
        Allowance result = new Allowance();
        if (budgets == null || budgets.isEmpty()) {
            return result;
        }

        for (int i = 0; i < budgets.size(); i++) {
            Budget budget = budgets.get(i);
            // A row with no category is skipped, so a month-wide budget is not added to the
            // category totals.
            if (budget.categoryId <= 0) {
                continue;
            }

            if (budget.parentCategoryId <= 0 || !budget.hasParentBudget) {
                result.hasReserve = true;
                result.reserveAmount += budget.amount;
            }
        }

        return result;
    }

    /**
     * 汇总指定年月、指定交易分类的预算
     * 若指定二级分类，则会包含其对应的父分类的总预算
     *
     * @param year     指定的年
     * @param month    指定的月
     * @param category 指定的分类
     */
    public static Allowance summarizeForCategory(SQLiteDatabase db, int year, int month,
                                                     Category category) {
        List<Budget> budgets = listByMonth(db, year, month);
        Allowance result = new Allowance();
        // This early return happens before the parent lookup, so with no visible budgets hasLimit
        // stays false.
        if (budgets == null || budgets.isEmpty()) {
            return result;
        }

        Budget parentBudget = null;
        // category.lastUsed is used as a category id to find that month's visible budget, whose
        // amount becomes the limit.
        if (category.lastUsed > 0) {
            parentBudget = getVisibleByMonthCategory(db, year, month, category.lastUsed);
            if (parentBudget != null) {
                result.hasLimit = true;
                result.limit = parentBudget.amount;
                result.reserveInfo = parentBudget;
            }
        }

        // Each row goes to the first branch that matches, because of the continue statements. For
        // category 5 with lastUsed 2, the rows are cat 2 (300), cat 5 (parent 2), cat 6 (parent 2,
        // 80) and cat 7 (parent 5, 20). The limit is 300, cat 2 and cat 5 are skipped, spent
        // becomes 80 and reserveAmount becomes 20.
        for (int i = 0; i < budgets.size(); i++) {
            Budget budget = budgets.get(i);
            if (budget.categoryId == category.id || budget.categoryId == category.lastUsed) {
                // 当前分类及其父分类自身的预算不计入
                continue;
            }

            if (budget.parentCategoryId == category.id) {
                // 当前分类的子分类预算
                result.hasReserve = true;
                result.reserveAmount += budget.amount;
                continue;
            }

            if (parentBudget != null && budget.parentCategoryId == parentBudget.categoryId) {
                // 当前分类的父分类的预算下面的子分类预算
                result.spent += budget.amount;
                continue;
            }
            // Rows that match no branch are ignored. For example, when a parent budget exists,
            // top-level budgets of unrelated categories add nothing.
            if (parentBudget == null && (budget.parentCategoryId <= 0 || !budget.hasParentBudget)) {
                // 没有父预算时，累计其他顶层预算
                result.spent += budget.amount;
                continue;
            }

        }

        return result;
    }

}
