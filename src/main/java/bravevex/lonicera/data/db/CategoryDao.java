/*
 * Reads and writes rows of the SQLite Category table and maps them to and from Category objects.
 * Query methods build a cursor with database.query or rawQuery and hand it to obtain (first row)
 * or obtainAll (every row), which convert rows through translate(Cursor) and close the cursor.
 * Writes go through translate(Category) into ContentValues. Most lookups keep only rows that are
 * visible and have isDeprecated=0, treat parentId<=0 as top-level, and find children by their
 * parentId. Removal comes in two forms: delete removes the row, while deleteBatch only marks rows
 * invisible.
 */
package bravevex.lonicera.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.data.bean.Category;
import bravevex.lonicera.data.bean.TransactionType;
import bravevex.lonicera.data.bean.Visibility;

/**
 * 类别数据库操作
 */
public class CategoryDao {

    /**
     * Returns the first visible, non-deprecated category of the given type, or null when none
     * matches; the query has no ORDER BY, so which row counts as first is up to SQLite.
     */
    public static Category getDefault(SQLiteDatabase database, TransactionType type) {

        Cursor cursor = database.query(
                "Category",
                null,
                "type=? and visibility=? and isDeprecated=0",
                new String[]{String.valueOf(type.nativeInt), String.valueOf(Visibility.VISIBLE.nativeInt)},
                null,
                null,
                null);

        Category result = obtain(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * 获取最近点击过的类别
     *
     * @param maxCount                最多返回多少个类别
     * @param isUseSecondaryCategory 是否启用二级类别
     */
    public static List<Category> getRecents(SQLiteDatabase database, TransactionType type, int maxCount, boolean isUseSecondaryCategory) {
        Cursor cursor = null;
        // Only categories already hit (accessTime>0, set by hit) are returned, newest first; with
        // secondary categories on, child rows are allowed as long as their nParentVisibility is
        // visible, otherwise parentId<=0 limits the list to top-level rows.
        if (isUseSecondaryCategory) {
            // The limit string "0," + maxCount means offset 0 and at most maxCount rows, e.g.
            // maxCount 8 gives "0,8".
            cursor = database.query(
                    "Category",
                    null,
                    "accessTime>0 and isDeprecated=0 and visibility=? and type=? and nParentVisibility=?",
                    new String[]{String.valueOf(Visibility.VISIBLE.nativeInt), String.valueOf(type.nativeInt), String.valueOf(Visibility.VISIBLE.nativeInt)},
                    null,
                    null,
                    "accessTime desc",
                    0 + "," + maxCount);
        } else {
            cursor = database.query(
                    "Category",
                    null,
                    "accessTime>0 and isDeprecated=0 and visibility=? and type=? and nParentVisibility=? and parentId<=0",
                    new String[]{String.valueOf(Visibility.VISIBLE.nativeInt), String.valueOf(type.nativeInt), String.valueOf(Visibility.VISIBLE.nativeInt)},
                    null,
                    null,
                    "accessTime desc",
                    0 + "," + maxCount);
        }
        // 得到最近点击记录
        List<Category> result = obtainAll(cursor);
        // result is null only when the query returned no cursor; no matching rows gives an empty
        // list.
        return result;
    }

    /**
     * 获取所有类别，如果启用了二级类别，则获取所有父子类别，否则只获取父类别
     */
    public static List<Category> getTypeCategories(SQLiteDatabase database, TransactionType type, boolean isUseSecondaryCategory) {
        List<Category> result = new ArrayList<>();

        List<Category> topCategories = getTopCategories(database, type);

        // With secondary categories, each top-level category is followed directly by its own
        // visible children in orderNumber order, e.g. tops A and B where A has A1 and A2 give [A,
        // A1, A2, B]; one getChildren query runs per top-level row.
        if (isUseSecondaryCategory) {
            if (topCategories != null && !topCategories.isEmpty()) {
                for (int i = 0; i < topCategories.size(); i++) {
                    Category top = topCategories.get(i);
                    result.add(top);

                    List<Category> children = getChildren(database, top.id);
                    if (children != null && !children.isEmpty()) {
                        result.addAll(children);
                    }
                }
            }

        } else {
            // 没有启用二级类别，则只获取所有父类别
            result = topCategories;
        }

        // In the non-secondary branch the returned object is the getTopCategories list itself, so
        // it can be null if that query gave no cursor; the secondary branch returns a fresh
        // non-null list.
        return result;
    }

    /**
     * 类别被点击了
     */
    public static void hit(SQLiteDatabase database, long id) {
        ContentValues cv = new ContentValues();
        // Stores the current time in whole seconds since the epoch, cast to int; getRecents sorts
        // on this value.
        cv.put("accessTime", (int) (System.currentTimeMillis() / 1000));
        database.update("Category", cv, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * 添加一条类别数据
     *
     * @param category 类别数据
     */
    public static void add(SQLiteDatabase database, Category category) {
        // translate includes the id column, so the inserted row keeps the caller's id.
        ContentValues contentValues = translate(category);

        database.insert(
                "Category",
                null,
                contentValues);
    }

    public static void addAll(SQLiteDatabase database, List<Category> categorys) {
        // A null list is treated as empty; each insert is issued on its own with no surrounding
        // transaction.
        for (int i = 0; categorys != null && i < categorys.size(); i++) {
            add(database, categorys.get(i));
        }
    }

    public static void addOrUpdateAll(SQLiteDatabase database, List<Category> categorys) {
        // Each element costs one lookup by id plus one insert or update.
        for (int i = 0; categorys != null && i < categorys.size(); i++) {
            addOrUpdate(database, categorys.get(i));
        }
    }

    /**
     * 更新类别数据
     *
     * @param category 需要有id
     */
    public static void update(SQLiteDatabase database, Category category) {

        // Every column is rewritten from the object, including id, so fields left unset on the
        // Category overwrite the stored values.
        ContentValues contentValues = translate(category);

        database.update(
                "Category",
                contentValues,
                "id=?",
                new String[]{String.valueOf(category.id)}
        );
    }

    public static void addOrUpdate(SQLiteDatabase database, Category category) {
        // Existence is decided by id alone through find, which ignores visibility and deprecation,
        // so a hidden row with the same id is updated rather than duplicated.
        Category local = find(database, category.id);
        if (local != null) {
            update(database, category);
        } else {
            add(database, category);
        }
    }

    /**
     * 删除一条类别数据
     *
     * @param categoryId 要删除的类别ID
     */
    public static void delete(SQLiteDatabase database, long categoryId) {
        // Removes the row outright; deleteBatch instead keeps rows and only sets them invisible.
        database.delete(
                "Category",
                "id=?",
                new String[]{String.valueOf(categoryId)}
        );
    }

    public static void deleteAll(SQLiteDatabase database) {
        // Empties the whole Category table.
        database.delete("Category", null, null);
    }

    /**
     * 查询类别数据
     */
    public static Category find(SQLiteDatabase database, long categoryId) {
        // Unlike the other lookups, this matches on id alone and also returns hidden or deprecated
        // rows; null when no row has the id.
        Cursor cursor = database.query(
                "Category",
                null,
                "id=?",
                new String[]{String.valueOf(categoryId)},
                null,
                null,
                null);
        return obtain(cursor);
    }

    public static List<Category> getAll(SQLiteDatabase database) {
        // Returns every row, including invisible and deprecated ones, in the order SQLite returns
        // them.
        Cursor cursor = database.query(
                "Category",
                null,
                null,
                null,
                null,
                null,
                null);
        return obtainAll(cursor);
    }

    /**
     * 获取顶级分类（可见且未废弃）
     */
    public static List<Category> getTopCategories(SQLiteDatabase database, TransactionType type) {
        // type must be non-null because its nativeInt is read to build the query.
        if (type == null) {
            throw new IllegalArgumentException("Type can't be null.");
        }

        // parentId<=0 marks top-level rows; orderNumber ascending sets the display order.
        Cursor cursor = database.query(
                "Category",
                null,
                "isDeprecated=0 and visibility=? and type=? and parentId<=0",
                new String[]{String.valueOf(Visibility.VISIBLE.nativeInt), String.valueOf(type.nativeInt)},
                null,
                null,
                "orderNumber asc");
        return obtainAll(cursor);
    }

    /**
     * 获取一级分类下的二级分类
     */
    public static List<Category> getChildren(SQLiteDatabase database, long parentCategoryId) {
        // Children are matched by parentId with no type filter and sorted by orderNumber; an id
        // with no visible children yields an empty list.
        Cursor cursor = database.query(
                "Category",
                null,
                "isDeprecated=0 and visibility=? and parentId=?",
                new String[]{String.valueOf(Visibility.VISIBLE.nativeInt), String.valueOf(parentCategoryId)},
                null,
                null,
                "orderNumber asc");
        return obtainAll(cursor);
    }

    public static void updateVisibility(SQLiteDatabase database, long id, Visibility visibility) {
        // updateTime is stamped in seconds alongside the new visibility; accessTime is left
        // unchanged.
        ContentValues cv = new ContentValues();
        cv.put("visibility", visibility.nativeInt);
        cv.put("updateTime", (int) (System.currentTimeMillis() / 1000));
        database.update("Category", cv, "id=?", new String[]{String.valueOf(id)});
    }

    public static Category find(SQLiteDatabase database, TransactionType type, String name) {
        // Returns the first visible, non-deprecated category of that type whose name matches
        // exactly, or null; name is bound as a parameter rather than concatenated into the SQL.
        String sql = "select * from Category where type=? and name=? and isDeprecated=0 and visibility=?";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(type.nativeInt), name, String.valueOf(Visibility.VISIBLE.nativeInt)});

        return obtain(cursor);
    }


    /**
     * 获取某个类别下的子类别个数（要求子类别是可见的）
     */
    public static int getChildCount(SQLiteDatabase database, long id) {
        // Counts visible children regardless of isDeprecated, so the count can differ from the
        // size of getChildren's list.
        String sql = "select count(*) as count from Category where visibility=? and parentId=?";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(Visibility.VISIBLE.nativeInt), String.valueOf(id)});

        int result = 0;
        // Stays 0 when the cursor is null or has no row.
        if (cursor != null && cursor.moveToNext()) {
            result = cursor.getInt(cursor.getColumnIndex("count"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Reads only the first row and closes the cursor in both branches, so callers must not use it
     * afterwards; returns null for a null or empty cursor.
     */
    private static Category obtain(Cursor cursor) {
        Category result = null;
        if (cursor != null) {
            if (!cursor.moveToNext()) {
                cursor.close();
            } else {
                result = translate(cursor);
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Returns an empty list when nothing matched and null only when the cursor itself is null; the
     * cursor is closed after all rows are read.
     */
    private static List<Category> obtainAll(Cursor cursor) {
        if (cursor != null) {
            List<Category> list = new ArrayList<>();

            while (cursor.moveToNext()) {
                list.add(translate(cursor));
            }

            if (cursor != null) {
                cursor.close();
            }
            return list;
        }
        return null;
    }

    /**
     * Moves every row whose parentId equals oldParentId under newParentId and stamps updateTime;
     * merge uses it to carry the merged category's children over to the target.
     */
    public static void refreshParent(SQLiteDatabase database, long newParentId, long oldParentId) {
        ContentValues cv = new ContentValues();
        cv.put("parentId", newParentId);
        cv.put("updateTime", (int) (System.currentTimeMillis() / 1000));
        database.update("Category", cv, "parentId=?", new String[]{String.valueOf(oldParentId)});
    }

    /**
     * Each category is set INVISIBLE through updateVisibility, one update per element; the rows
     * stay in the table and find still returns them.
     */
    public static void deleteBatch(SQLiteDatabase database, List<Category> categories) {
        if (categories == null || categories.isEmpty()) {
            return;
        }

        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            CategoryDao.updateVisibility(database, category.id, Visibility.INVISIBLE);
        }
    }

    /**
     * Each category is written through update, which matches on category.id; a null or empty list
     * does nothing.
     */
    public static void updateBatch(SQLiteDatabase database, List<Category> categories) {
        if (categories == null || categories.isEmpty()) {
            return;
        }

        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            CategoryDao.update(database, category);
        }
    }

    /**
     * Folds mergedId into targetId: deletes the merged row, passes the target and merged ids to
     * TransactionDao.updateUserCategory, and for two top-level categories re-parents the merged
     * category's children onto the target.
     */
    public static void merge(SQLiteDatabase database, long mergedId, long targetId) {
        Category merged = CategoryDao.find(database, mergedId);
        Category target = CategoryDao.find(database, targetId);
        // Proceeds only when both rows exist, share a type and sit at the same level: equal
        // parentId, or both top-level. For example, parents 0 and -1 pass as both top-level, while
        // parents 0 and 5 return with nothing changed.
        if (merged == null || target == null || merged.type != target.type || (merged.parentId != target.parentId && !(merged.parentId <= 0 && target.parentId <= 0))) {
            return;
        }
        // The merged row is deleted, not just hidden.
        CategoryDao.delete(database, merged.id);
        TransactionDao.updateUserCategory(database, target.id, merged.id);

        // Only when both are top-level are the merged category's children re-parented; for two
        // children of the same parent this step is skipped.
        if (merged.parentId <= 0 && target.parentId <= 0) {
            CategoryDao.refreshParent(database, target.id, merged.id);
        }
    }

    /**
     * Maps the current cursor row to a Category; isDeprecated becomes true only for a stored 1,
     * and type and both visibility fields are rebuilt from their stored ints with valueOf.
     */
    private static Category translate(Cursor cursor) {
        Category result = new Category();

        result.id = cursor.getLong(cursor.getColumnIndex("id"));
        result.parentId = cursor.getLong(cursor.getColumnIndex("parentId"));
        result.name = cursor.getString(cursor.getColumnIndex("name"));
        result.type = TransactionType.valueOf(cursor.getInt(cursor.getColumnIndex("type")));
        result.visibility = Visibility.valueOf(cursor.getInt(cursor.getColumnIndex("visibility")));
        result.isDeprecated = cursor.getInt(cursor.getColumnIndex("isDeprecated")) == 1;
        result.orderNumber = cursor.getInt(cursor.getColumnIndex("orderNumber"));
        result.createTime = cursor.getInt(cursor.getColumnIndex("createTime"));
        result.updateTime = cursor.getInt(cursor.getColumnIndex("updateTime"));
        result.accessTime = cursor.getInt(cursor.getColumnIndex("accessTime"));
        result.nParentName = cursor.getString(cursor.getColumnIndex("nParentName"));
        result.nParentVisibility = Visibility.valueOf(cursor.getInt(cursor.getColumnIndex("nParentVisibility")));
        result.nChildCount = cursor.getInt(cursor.getColumnIndex("nChildCount"));
        result.nTransactionCount = cursor.getInt(cursor.getColumnIndex("nTransactionCount"));

        return result;
    }

    /**
     * Builds values for every column, including id; type and visibility must be non-null because
     * their nativeInt is read.
     */
    private static ContentValues translate(Category category) {
        ContentValues cv = new ContentValues();
        cv.put("id", category.id);
        cv.put("parentId", category.parentId);

        cv.put("name", category.name);
        cv.put("type", category.type.nativeInt);
        cv.put("visibility", category.visibility.nativeInt);
        cv.put("isDeprecated", category.isDeprecated ? 1 : 0);
        cv.put("orderNumber", category.orderNumber);

        cv.put("createTime", category.createTime);
        cv.put("updateTime", category.updateTime);
        cv.put("accessTime", category.accessTime);

        cv.put("nParentName", category.nParentName);
        // A null nParentVisibility is set to VISIBLE on the passed object itself, so the caller's
        // Category changes as a side effect; storing VISIBLE keeps the row eligible for
        // getRecents, which filters on this column.
        if (category.nParentVisibility == null) {
            category.nParentVisibility = Visibility.VISIBLE;
        }
        cv.put("nParentVisibility", category.nParentVisibility.nativeInt);

        cv.put("nChildCount", category.nChildCount);
        cv.put("nTransactionCount", category.nTransactionCount);

        return cv;
    }
}
