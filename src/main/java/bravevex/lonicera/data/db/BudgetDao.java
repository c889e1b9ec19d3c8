/*
 * Manages Budget rows and derives budget views from them: the stored columns prefixed with n, such
 * as parent category, names, used amount and ratio, order number and flags, are read back as
 * stored, and the methods here group, filter and sum them. getFastApproachingBudgets picks budgets
 * whose used ratio is high compared with how much of the current month has passed, getBudgets
 * groups all budgets under their top-level category and can fill in month totals, and
 * getBudgetLimitAmount works out the allowed amount range for a category from its parent and
 * sibling budgets. Reads go through obtain or obtainAll, which close the cursor, and the two
 * translate overloads convert rows.
 */
package bravevex.lonicera.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.data.bean.Budget;
import bravevex.lonicera.data.bean.Category;
import bravevex.lonicera.data.bean.MonthBudget;
import bravevex.lonicera.data.bean.Visibility;

/**
 * Data access of Budget
 *
 */
public class BudgetDao {
    /**
     * 获取快要到达预算上限（尚未超支）的预算
     *
     * @param database               SQLiteDatabase
     * @param canUseSecondaryCategory 是否可使用二级分类
     * @return 快要到达预算上限的预算列表，按使用比例降序
     */
    public static List<Budget> getFastApproachingBudgets(SQLiteDatabase database, boolean canUseSecondaryCategory) {
        // standardRatio is the share of the month elapsed: day 15 of a 30-day month gives 0.5, so
        // budgets used 35% or more qualify, and on the last day the floor reaches 0.7.
        Calendar today = Calendar.getInstance();
        int dayCountOfMonth = today.getActualMaximum(Calendar.DAY_OF_MONTH);
        int day = today.get(Calendar.DAY_OF_MONTH);
        double standardRatio = (double) day / (double) dayCountOfMonth;
        // The upper bound of 1 keeps out budgets that are fully used or over; rows arrive in
        // nOrderNumber order before the sort below.
        Cursor cursor = database.query("Budget", null, "nUsedRatio>=? and nUsedRatio<?",
                new String[]{String.valueOf(0.7 * standardRatio), String.valueOf(1)},
                null, null, "nOrderNumber asc");
        if (cursor == null) {
            return null;
        }

        List<Budget> budgetList = obtainAll(cursor);
        // Without secondary categories, budgets of child categories, those with nParentCategoryId
        // above 0, are dropped.
        if (!canUseSecondaryCategory && budgetList != null) {
            for (int i = 0; i < budgetList.size(); i++) {
                Budget budget = budgetList.get(i);
                if (budget.nParentCategoryId > 0) {
                    budgetList.remove(i);
                    // Stepping i back rechecks the element that slid into the removed slot, so two
                    // adjacent child budgets are both removed.
                    i--;
                }
            }
        }

        if (!budgetList.isEmpty()) {
            // Highest used ratio first; Collections.sort is stable, so equal ratios keep their
            // nOrderNumber order.
            Collections.sort(budgetList, new Comparator<Budget>() {
                @Override
                public int compare(Budget lhs, Budget rhs) {
                    if (lhs.nUsedRatio > rhs.nUsedRatio) {
                        return -1;
                    } else if (lhs.nUsedRatio < rhs.nUsedRatio) {
                        return 1;
                    }

                    return 0;
                }
            });
        }

        return budgetList;
    }

    /**
     * 获取月度预算
     *
     * @param database               SQLiteDatabase
     * @param year                   预算年
     * @param month                  预算月
     * @param monthBudget            返回该月度总预算
     * @param canUseSecondaryCategory 是否可使用二级分类
     */
    public static Map<Category, List<Budget>> getBudgets(SQLiteDatabase database,
                                                         int year, int month, MonthBudget monthBudget, boolean canUseSecondaryCategory) {
        // Every budget is read in nOrderNumber order and grouped below.
        Cursor cursor = database.query("Budget", null, null, null, null, null, "nOrderNumber asc");
        if (cursor == null) {
            return null;
        }

        // LinkedHashMap keeps groups in the order their first budget appears, so group order
        // follows nOrderNumber.
        Map<Category, List<Budget>> budgetMap = new LinkedHashMap<>();
        while (cursor.moveToNext()) {
            Budget budget = translate(cursor);
            // The key is a fresh Category holding the parent's id and name for a child budget, or
            // the budget's own for a top-level one; a row joins an existing group only if
            // Category's equality treats the two keys as equal.
            Category parentCategory = new Category();
            if (budget.nParentCategoryId > 0) {
                parentCategory.id = budget.nParentCategoryId;
                parentCategory.name = budget.nParentCategoryName;
            } else {
                parentCategory.id = budget.categoryId;
                parentCategory.name = budget.nCategoryName;
            }

            List<Budget> budgetList = budgetMap.get(parentCategory);
            if (budgetList == null) {
                budgetList = new ArrayList<>();
                budgetMap.put(parentCategory, budgetList);
            }

            // Top-level budgets are always kept; child budgets only when secondary categories are
            // allowed.
            if (canUseSecondaryCategory || budget.nParentCategoryId <= 0) {
                budgetList.add(budget);
                if (monthBudget != null) {
                    // Only budgets with nHasParentBudget false add to the totals, and amounts add
                    // onto whatever monthBudget already holds, so it must start at zero.
                    if (!budget.nHasParentBudget) {
                        monthBudget.amount += budget.amount;
                        monthBudget.usedAmount += budget.nUsedAmount;
                    }
                }
            }

            // A group created only for a skipped child budget would stay empty, so it is removed
            // again.
            if (budgetList.isEmpty()) {
                budgetMap.remove(parentCategory);
            }
        }

        if (monthBudget != null) {
            monthBudget.leftAmount = monthBudget.amount - monthBudget.usedAmount;
            // Example: amount 1000 and used 250 give leftAmount 750 and usedRatio 0.25; with no
            // budgeted amount the ratio is set to 0 rather than dividing by zero.
            if (monthBudget.amount > 0) {
                monthBudget.usedRatio = monthBudget.usedAmount / monthBudget.amount;
            } else {
                monthBudget.usedRatio = 0;
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return budgetMap;
    }

    /**
     * 获取预算范围
     *
     * @param database SQLiteDatabase
     * @param category 预算的分类
     */
    public static void getBudgetLimitAmount(SQLiteDatabase database, Category category) {
        // The minimum is raised only for top-level categories; a child category keeps 0.
        category.mMinBudgetAmount = 0;

        if (category.parentId <= 0) { //为一级分类
            // A top-level category gets -1 as its maximum, the same value used below when a
            // child's parent has no budget.
            category.mMaxBudgetAmount = -1;

            List<Budget> childBudgetList = findByParentCategoryId(database, category.id);
            for (int i = 0; childBudgetList != null && i < childBudgetList.size(); i++) {
                Budget childBudget = childBudgetList.get(i);
                // The minimum is the sum of the child budgets: children at 300 and 200 give 500.
                category.mMinBudgetAmount += childBudget.amount;
            }
        } else { //为二级分类
            Budget parentBudget = findByCategoryId(database, category.parentId);
            if (parentBudget == null) {
                // mParentBudgetAmount is left unchanged on this path.
                category.mMaxBudgetAmount = -1;
                return;
            }

            category.mParentBudgetAmount = parentBudget.amount;

            List<Budget> childBudgetList = findByParentCategoryId(database, category.parentId);
            if (childBudgetList == null || childBudgetList.isEmpty()) {
                // With no sibling budgets the child may take the whole parent amount.
                category.mMaxBudgetAmount = parentBudget.amount;
                return;
            }

            // The maximum is the parent amount less every sibling budget except this category's
            // own: a parent of 1000 with siblings at 300 and 200 leaves 500, while siblings
            // totalling 1200 give -200, which is floored to 0.
            double maxAmount = parentBudget.amount;
            for (int i = 0; i < childBudgetList.size(); i++) {
                Budget childBudget = childBudgetList.get(i);
                if (childBudget.categoryId == category.id) {
                    continue;
                }

                maxAmount -= childBudget.amount;
            }

            category.mMaxBudgetAmount = maxAmount;
            if (category.mMaxBudgetAmount < 0) {
                category.mMaxBudgetAmount = 0;
            }
        }
    }

    /**
     * 添加持久化对象
     *
     * @param database SQLiteDatabase
     * @param obj      持久化对象
     */
    public static void add(SQLiteDatabase database, Budget obj) {
        // The id is taken from the object; nothing checks for an existing row.
        database.insert("Budget", null, translate(obj));
    }

    /**
     * 添加列表中的持久化对象
     *
     * @param database SQLiteDatabase
     * @param objList  持久化对象列表
     */
    public static void addAll(SQLiteDatabase database, List<Budget> objList) {
        // A null list is a no-op; otherwise budgets are inserted one by one in list order.
        for (int i = 0; objList != null && i < objList.size(); i++) {
            add(database, objList.get(i));
        }
    }

    /**
     * 修改持久化对象
     *
     * @param database SQLiteDatabase
     * @param obj      持久化对象
     */
    public static void update(SQLiteDatabase database, Budget obj) {
        // Every mapped column, the stored n fields included, is replaced on the row with this id.
        database.update("Budget", translate(obj), "id=?", new String[]{String.valueOf(obj.id)});
    }

    /**
     * 添加或修改持久化对象
     *
     * @param database SQLiteDatabase
     * @param obj      持久化对象
     */
    public static void addOrUpdate(SQLiteDatabase database, Budget obj) {
        // The lookup by id decides between update and insert.
        Budget old = BudgetDao.find(database, obj.id);
        if (old != null) {
            BudgetDao.update(database, obj);
        } else {
            BudgetDao.add(database, obj);
        }
    }

    /**
     * 删除持久化对象
     *
     * @param database SQLiteDatabase
     * @param id       持久化对象id
     */
    public static void delete(SQLiteDatabase database, long id) {
        database.delete("Budget", "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * 删除所有持久化对象
     *
     * @param database SQLiteDatabase
     */
    public static void deleteAll(SQLiteDatabase database) {
        // A null where clause deletes every budget.
        database.delete("Budget", null, null);
    }

    /**
     * 查询所有子分类的预算
     *
     * @param database SQLiteDatabase
     * @param id       父分类id
     * @return 所有子分类的预算
     */
    public static List<Budget> findByParentCategoryId(SQLiteDatabase database, long id) {
        // Gives null only for a null cursor; a category with no child budgets gives an empty list.
        Cursor cursor = database.query("Budget", null, "nParentCategoryId=?",
                new String[]{String.valueOf(id)}, null, null, null);

        return obtainAll(cursor);
    }

    /**
     * 查询持久化对象
     *
     * @param database   SQLiteDatabase
     * @param categoryId 分类id
     */
    public static Budget findByCategoryId(SQLiteDatabase database, long categoryId) {
        // If several budgets share the category, obtain keeps the first row returned.
        Cursor cursor = database.query("Budget", null, "categoryId=?",
                new String[]{String.valueOf(categoryId)}, null, null, null);
        return obtain(cursor);
    }

    /**
     * 查询持久化对象
     *
     * @param database SQLiteDatabase
     * @param id       持久化对象id
     */
    public static Budget find(SQLiteDatabase database, long id) {
        Cursor cursor = database.query("Budget", null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        return obtain(cursor);
    }

    /**
     * 查询所有持久化对象
     *
     * @param database SQLiteDatabase
     * @return 所有持久化对象
     */
    public static List<Budget> getAll(SQLiteDatabase database) {
        // No order is requested, unlike getBudgets.
        Cursor cursor = database.query("Budget", null, null, null, null, null, null);
        return obtainAll(cursor);
    }

    /**
     * 数据库中持久化实例的总数
     *
     * @param database SQLiteDatabase
     * @return 数据库中持久化实例的总数
     */
    public static int getCount(SQLiteDatabase database) {
        // The count is read by its alias, so both names must match.
        Cursor cursor = database.rawQuery("select count(*) as count from Budget", null);
        if (cursor == null) {
            return 0;
        }

        int count = 0;
        // Stays 0 when the cursor is empty.
        if (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }

        if (cursor != null) {
            cursor.close();
        }

        return count;
    }

    /**
     * 分页查询持久化对象
     *
     * @param database SQLiteDatabase
     * @param pageNo   页号
     * @param pageSize 页面大小
     * @return 指定页面的所有持久化对象
     */
    public static List<Budget> getPage(SQLiteDatabase database, int pageNo, int pageSize) {
        // pageNo is zero-based: pageNo 1 with pageSize 10 gives offset 10 and up to 10 rows, in
        // whatever order SQLite returns.
        Cursor cursor = database.query("Budget", null, null, null, null, null, null, (pageNo * pageSize) + "," + pageSize);
        return obtainAll(cursor);
    }

    /**
     * 将cursor转换成持久化对象，并会关闭cursor
     *
     * @param cursor 数据游标
     * @return 持久化对象
     */
    private static Budget obtain(Cursor cursor) {
        Budget budget = null;
        if (cursor != null) {
            // Only the first row is converted; null comes back for a null cursor or no row, and
            // the cursor is closed either way.
            if (cursor.moveToNext()) {
                budget = translate(cursor);
            } else {
                cursor.close();
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return budget;
    }

    /**
     * 将cursor转换成持久化对象列表，并会关闭cursor
     *
     * @param cursor 数据游标
     * @return 持久化对象列表
     */
    public static List<Budget> obtainAll(Cursor cursor) {
        // A null cursor gives null and no rows give an empty list; the cursor is closed after the
        // last row.
        if (cursor == null) {
            return null;
        }

        List<Budget> objList = new ArrayList<>();
        while (cursor.moveToNext()) {
            objList.add(translate(cursor));
        }

        if (cursor != null) {
            cursor.close();
        }

        return objList;
    }

    /**
     * 将cursor中的数据转化为相应的数据对象
     *
     * @param cursor 数据游标
     * @return 数据对象
     */
    private static Budget translate(Cursor cursor) {
        Budget budget = new Budget();
        // Reads the current row without moving the cursor; every column named here must be present
        // in the query.
        budget.id = cursor.getLong(cursor.getColumnIndex("id"));
        budget.categoryId = cursor.getLong(cursor.getColumnIndex("categoryId"));
        budget.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
        budget.nParentCategoryId = cursor.getLong(cursor.getColumnIndex("nParentCategoryId"));
        budget.nCategoryName = cursor.getString(cursor.getColumnIndex("nCategoryName"));
        budget.nParentCategoryName = cursor.getString(cursor.getColumnIndex("nParentCategoryName"));
        budget.nOrderNumber = cursor.getInt(cursor.getColumnIndex("nOrderNumber"));
        budget.nUsedAmount = cursor.getDouble(cursor.getColumnIndex("nUsedAmount"));
        budget.nLeftAmount = cursor.getDouble(cursor.getColumnIndex("nLeftAmount"));
        budget.nUsedRatio = cursor.getDouble(cursor.getColumnIndex("nUsedRatio"));
        // Flags are stored as 1 or 0, and any other stored value reads as false.
        budget.nHasParentBudget = cursor.getInt(cursor.getColumnIndex("nHasParentBudget")) == 1;
        budget.nCategoryIsDeprecated = cursor.getInt(cursor.getColumnIndex("nCategoryIsDeprecated")) == 1;
        // The stored int goes through Visibility.valueOf, which decides what an unrecognised value
        // maps to.
        budget.nCategoryVisibility = Visibility.valueOf(cursor.getInt(cursor.getColumnIndex("nCategoryVisibility")));

        return budget;
    }

    /**
     * 将数据对象转换成数据库数据对象
     *
     * @param budget 持久化对象
     * @return 数据库数据
     */
    private static ContentValues translate(Budget budget) {
        ContentValues cv = new ContentValues();
        cv.put("id", budget.id);
        cv.put("categoryId", budget.categoryId);
        cv.put("amount", budget.amount);
        cv.put("nParentCategoryId", budget.nParentCategoryId);
        cv.put("nCategoryName", budget.nCategoryName);
        cv.put("nParentCategoryName", budget.nParentCategoryName);
        cv.put("nOrderNumber", budget.nOrderNumber);
        cv.put("nUsedAmount", budget.nUsedAmount);
        cv.put("nLeftAmount", budget.nLeftAmount);
        cv.put("nUsedRatio", budget.nUsedRatio);
        // Booleans are written as 1 or 0 to match the equality test against 1 used when reading.
        cv.put("nHasParentBudget", budget.nHasParentBudget ? 1 : 0);
        cv.put("nCategoryIsDeprecated", budget.nCategoryIsDeprecated ? 1 : 0);
        // A missing visibility is replaced by VISIBLE on the passed object itself, so translating
        // changes the caller's Budget.
        if (budget.nCategoryVisibility == null) {
            budget.nCategoryVisibility = Visibility.VISIBLE;
        }
        cv.put("nCategoryVisibility", budget.nCategoryVisibility.nativeInt);

        return cv;
    }
}
