/*
 * Reads and writes rows of the Category table, which holds account categories in a two-level tree
 * where a parentId of zero or less marks a top-level entry. Every query goes through obtain or
 * obtainAll, which turn cursor rows into Category beans with translate(Cursor) and close the
 * cursor. Writes build their column values with translate(Category). Hiding sets visibility rather
 * than removing rows, while delete and deleteAll do remove rows. merge combines the lookup,
 * delete, transaction re-pointing and re-parenting steps in a fixed order.
 */
package bravevex.lonicera.db.work;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.bean.Category;
import bravevex.lonicera.bean.TransactionType;
import bravevex.lonicera.bean.Visibility;
import bravevex.lonicera.utils.LongIdGenerator;

/**
 * 账目分类数据库操作
 *
 */
public class CategoryDao {

    /**
     * 获取可用账目分类数量
     *
     * @param db 可读数据库实例
     * @return 可用账目分类数量
     */
    public static int getCount(SQLiteDatabase db) {
        // Stays 0 when the cursor is null or returns no row.
        int result = 0;
        // Counts only visible rows; deprecated rows and child rows are not excluded.
        Cursor cursor = db.rawQuery("select count(*) as count from Category where visibility=?",
                new String[]{String.valueOf(Visibility.VISIBLE.nativeInt)});
        if (cursor != null) {
            if (cursor.moveToNext()) {
                result = cursor.getInt(cursor.getColumnIndex("count"));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * 获取账目类型的默认账目分类
     *
     * @param db   数据库可读实例
     * @param type 账目类型
     * @return 账目类型的默认账目分类，如果不存在，则返回null
     */
    public static Category getDefault(SQLiteDatabase db, TransactionType type) {
        // Takes the first visible, non-deprecated row of the type; no ordering is given, so the
        // row chosen is whichever SQLite returns first.
        Cursor cursor = db.query("Category", null,
                "type=? and visibility=? and isDeprecated=0",
                new String[]{String.valueOf(type.nativeInt),
                        String.valueOf(Visibility.VISIBLE.nativeInt)}, null,
                null, null);
        // obtain closes the cursor itself, so the close below acts on an already closed cursor.
        Category result = obtain(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * 获取最近使用账目分类
     *
     * @param db                     数据库可读实例
     * @param type                   账目类型
     * @param limit                  最多返回条数
     * @param isUseSecondaryCategory 是否显示二级分类
     * @return 最近使用账目分类
     */
    public static List<Category> getRecents(SQLiteDatabase db, TransactionType type, int limit,
                                            boolean isUseSecondaryCategory) {
        Cursor cursor;
        // Both branches need accessTime above 0, so only categories that hit has stamped count as
        // recent. The second branch adds parentId<=0 to keep top-level rows only.
        if (isUseSecondaryCategory) {
            // The limit clause "0," + limit means offset 0 and at most limit rows, e.g. limit 5
            // gives "0,5", newest accessTime first.
            cursor = db.query("Category", null,
                    "accessTime>0 and isDeprecated=0 and visibility=? and type=? and " +
                            "nParentVisibility=?",
                    new String[]{Visibility.VISIBLE.nativeInt + "", type.nativeInt + "",
                            Visibility.VISIBLE.nativeInt + ""}, null, null,
                    "accessTime desc", "0," + limit);
        } else {
            cursor = db.query("Category", null,
                    "accessTime>0 and isDeprecated=0 and visibility=? and type=? and " +
                            "nParentVisibility=? and parentId<=0",
                    new String[]{Visibility.VISIBLE.nativeInt + "", type.nativeInt + "",
                            Visibility.VISIBLE.nativeInt + ""}, null, null,
                    "accessTime desc", "0," + limit);
        }
        return obtainAll(cursor);
    }

    /**
     * 获取指定账目类型的所有账目分类
     *
     * @param db                     数据库可读实例
     * @param type                   账目类型
     * @param isUseSecondaryCategory 是否显示二级分类
     * @return 该类型账目的所有分类
     */
    public static List<Category> getTypeCategories(SQLiteDatabase db, TransactionType type,
                                                   boolean isUseSecondaryCategory) {
        List<Category> result = new ArrayList<>();

        // When secondary categories are off, this list is returned as is and may be null if the
        // query gave no cursor.
        List<Category> topCategories = getTopCategories(db, type);
        if (!isUseSecondaryCategory) {
            return topCategories;
        }
        if (topCategories == null || topCategories.isEmpty()) {
            return result;
        }
        // Builds a flattened tree: each parent is followed by its visible children in orderNumber
        // order, e.g. tops A and B with children a1 and b1 give A, a1, B, b1.
        for (int i = 0; i < topCategories.size(); i++) {
            Category topCategory = topCategories.get(i);
            result.add(topCategory);
            List<Category> subCategories = getChildren(db, topCategory.id);
            if (subCategories != null && !subCategories.isEmpty()) {
                result.addAll(subCategories);
            }
        }

        return result;
    }

    /**
     * 账目分类命中
     *
     * @param db 可写数据库实例
     * @param id 账目分类ID
     */
    public static void hit(SQLiteDatabase db, long id) {
        ContentValues cv = new ContentValues();
        // Seconds since the epoch, cast to int to match the other time columns.
        int currentTime = (int) (System.currentTimeMillis() / 1000);
        cv.put("accessTime", currentTime);
        db.update("Category", cv, "id=?", new String[]{id + ""});
    }

    /**
     * 添加账目分类
     *
     * @param db       可写数据库实例
     * @param category 账目分类
     */
    public static void add(SQLiteDatabase db, Category category) {
        // translate writes the caller's id, so the caller must supply a unique one, for example
        // from nextId.
        db.insert("Category", null, translate(category));
    }

    /**
     * 批量添加账目分类
     *
     * @param db        可写数据库实例
     * @param categorys 待添加的账目分类
     */
    public static void addAll(SQLiteDatabase db, List<Category> categorys) {
        // A null list is treated as empty. Each row is inserted separately with no enclosing
        // transaction.
        for (int i = 0; categorys != null && i < categorys.size(); i++) {
            add(db, categorys.get(i));
        }
    }

    /**
     * 批量添加或更新账目分类
     *
     * @param db        可写数据库实例
     * @param categorys 待添加的账目分类
     */
    public static void addOrUpdateAll(SQLiteDatabase db, List<Category> categorys) {
        for (int i = 0; categorys != null && i < categorys.size(); i++) {
            addOrUpdate(db, categorys.get(i));
        }
    }

    /**
     * 更新账目分类
     *
     * @param db       可写数据库实例
     * @param category 账目分类
     */
    public static void update(SQLiteDatabase db, Category category) {
        // Rewrites every column, including id, for the row whose id matches category.id.
        db.update("Category", translate(category), "id=?",
                new String[]{category.id + ""});
    }

    /**
     * 设置新的父级账目分类
     *
     * @param db          可写数据库实例
     * @param newParentId 新的父级账目分类ID
     * @param oldParentId 原有的父级账目分类ID
     */
    public static void updateParent(SQLiteDatabase db, long newParentId, long oldParentId) {
        // Moves every child of oldParentId to newParentId and stamps updateTime in seconds;
        // refreshParent does the same through update().
        db.execSQL("update Category set parentId=?,updateTime=? where parentId=?",
                new Object[]{String.valueOf(newParentId),
                        String.valueOf((int) (System.currentTimeMillis() / 1000)),
                        String.valueOf(oldParentId)});
    }

    /**
     * 添加或者更新一个账目分类，实现逻辑为：如果账目分类存在，则更新，如果账目分类不存在，则添加。
     *
     * @param db       可写数据库实例
     * @param category 账目分类
     */
    public static void addOrUpdate(SQLiteDatabase db, Category category) {
        // Existence is decided by id alone; the found row is used only as a flag.
        Category fCategory = find(db, category.id);
        if (fCategory != null) {
            update(db, category);
            return;
        }

        add(db, category);
    }

    /**
     * 删除账目分类
     *
     * @param db 可写数据库实例
     * @param id 待删除账目分类的ID
     */
    public static void delete(SQLiteDatabase db, long id) {
        db.delete("Category", "id=?", new String[]{id + ""});
    }

    /**
     * 删除所有的账目分类
     *
     * @param db 可写数据库实例
     */
    public static void deleteAll(SQLiteDatabase db) {
        db.delete("Category", null, null);
    }

    /**
     * 查找账目分类
     *
     * @param db 可读数据库实例
     * @param id 账目分类ID
     * @return 与ID对应的账目分类
     */
    public static Category find(SQLiteDatabase db, long id) {
        // Matches on id alone, so hidden and deprecated rows are also found. nextId and
        // addOrUpdate depend on that.
        Cursor cursor = db.query("Category", null, "id=?", new String[]{id + ""}, null,
                null, null);
        return obtain(cursor);
    }

    /**
     * 获取所有的账目分类
     *
     * @param db 可读数据库实例
     * @return 所有的账目分类
     */
    public static List<Category> getAll(SQLiteDatabase db) {
        Cursor cursor = db.query("Category", null, null, null, null, null, null);
        return obtainAll(cursor);
    }

    /**
     * 获取指定账目类型的所有顶级账目分类
     *
     * @param db   可读数据库实例
     * @param type 账目类型
     * @return 该类型账目的所有顶级分类
     */
    public static List<Category> getTopCategories(SQLiteDatabase db, TransactionType type) {
        // Checked first because type.nativeInt is read while building the query arguments.
        if (type == null) {
            throw new IllegalArgumentException("Type can't be null.");
        }
        // Top level means parentId<=0; the rows come back in orderNumber order.
        Cursor cursor = db.query("Category", null,
                "isDeprecated=0 and visibility=? and type=? and parentId<=0", new String[]{
                        Visibility.VISIBLE.nativeInt + "", type.nativeInt + ""}, null, null,
                "orderNumber asc");
        return obtainAll(cursor);
    }

    /**
     * 获取指定父级分类下的所有二级账目分类
     *
     * @param db               可读数据库实例
     * @param parentCategoryId 父级分类ID
     * @return 指定父级分类下的所有二级账目分类
     */
    public static List<Category> getChildren(SQLiteDatabase db, long parentCategoryId) {
        // Does not filter by type, because children share their parent's id space.
        Cursor cursor = db.query("Category", null,
                "isDeprecated=0 and visibility=? and parentId=?", new String[]{
                        Visibility.VISIBLE.nativeInt + "", parentCategoryId + ""}, null, null,
                "orderNumber asc");
        return obtainAll(cursor);
    }

    /**
     * 根据账目类型和一级分类名称查找顶级分类
     *
     * @param db       可读数据库实例
     * @param type     账目类型
     * @param name     账目分类名称
     * @return 一级分类
     */
    public static Category findTopByName(SQLiteDatabase db, TransactionType type, String name) {
        // Ignores visibility and isDeprecated, so hidden top-level categories match too; if
        // several share a name, only the first row is returned.
        Cursor cursor =
                db.rawQuery("select * from Category where type=? and parentId<=0 and name=?",
                        new String[]{type.nativeInt + "", name});
        return obtain(cursor);
    }

    /**
     * 根据账目类型和二级级分类名称查找二级分类
     *
     * @param db       可读数据库实例
     * @param type     账目类型
     * @param parentId 一级分类ID
     * @param name     二级分类名称
     * @return 二级分类
     */
    public static Category findChildByName(SQLiteDatabase db, TransactionType type, long parentId,
                                           String name) {
        // Like findTopByName, this ignores visibility and deprecation.
        Cursor cursor =
                db.rawQuery("select * from Category where type=? and parentId=? and name=?",
                        new String[]{type.nativeInt + "", parentId + "", name});
        return obtain(cursor);
    }

    /**
     * 更新指定账目分类的隐藏状态
     *
     * @param db         可写数据库实例
     * @param id         账目分类ID
     * @param visibility 隐藏状态
     */
    public static void updateVisibility(SQLiteDatabase db, long id, Visibility visibility) {
        ContentValues cv = new ContentValues();
        cv.put("visibility", visibility.nativeInt);
        // Changing visibility also refreshes updateTime in seconds.
        cv.put("updateTime", (int) (System.currentTimeMillis() / 1000));
        db.update("Category", cv, "id=?", new String[]{id + ""});
    }

    /**
     * 根据账目账目类型和账目分类的名称查找账目分类（未隐藏，且未被废弃）
     *
     * @param db   可读数据库实例
     * @param type 账目类型
     * @param name 账目分类名称
     * @return 账目分类
     */
    public static Category find(SQLiteDatabase db, TransactionType type, String name) {
        // Matches top-level and child rows alike, returning the first visible, non-deprecated one
        // with that name.
        Cursor cursor = db.rawQuery(
                "select * from Category where type=? and name=? and isDeprecated=0 " +
                        "and visibility=?", new String[]{type.nativeInt + "", name,
                        Visibility.VISIBLE.nativeInt + ""});
        return obtain(cursor);
    }

    /**
     * 获取指定父级分类下的二级账目分类数量
     *
     * @param db       可读数据库实例
     * @param parentId 父级账目分类ID
     * @return 指定父级分类下的二级账目分类数量
     */
    public static int getChildCount(SQLiteDatabase db, long parentId) {
        int result = 0;
        // Counts all children, including hidden and deprecated ones.
        Cursor cursor = db.rawQuery("select count(*) as count from Category where parentId=?",
                new String[]{String.valueOf(parentId)});
        if (cursor != null) {
            if (cursor.moveToNext()) {
                result = cursor.getInt(cursor.getColumnIndex("count"));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * 获取顶级账目分类的数量
     *
     * @param db 可读数据库实例
     * @return 顶级账目分类的数量
     */
    public static int getTopCount(SQLiteDatabase db) {
        int result = 0;
        // Counts every top-level row regardless of type or visibility.
        Cursor cursor = db.rawQuery("select count(*) as count from Category where parentId<=0",
                null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                result = cursor.getInt(cursor.getColumnIndex("count"));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * 从游标中获取账目分类
     *
     * @param cursor 数据库游标
     * @return 游标指向的账目分类
     */
    private static Category obtain(Cursor cursor) {
        // A null cursor returns null without anything to close.
        if (cursor == null) {
            return null;
        }
        // Only the first row is read. The cursor is closed on both the empty path and the found
        // path.
        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }
        Category result = translate(cursor);
        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * 从游标中获取所有可用的账目分类
     *
     * @param cursor 游标
     * @return 所有可用的账目分类
     */
    private static List<Category> obtainAll(Cursor cursor) {
        // Returns null for a null cursor but an empty list for a cursor with no rows, so callers
        // check both.
        if (cursor == null) {
            return null;
        }

        List<Category> list = new ArrayList<Category>();
        while (cursor.moveToNext()) {
            Category category = translate(cursor);
            list.add(category);
        }
        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    /**
     * 将指父级账目的下的所有账目重新定到新的父级账目下
     *
     * @param db          可写数据库实例
     * @param newParentId 新的父级账目分类ID
     * @param oldParentId 待移动的原有父级账目分类ID
     */
    public static void refreshParent(SQLiteDatabase db, long newParentId, long oldParentId) {
        ContentValues cv = new ContentValues();
        cv.put("parentId", newParentId);
        // The same operation as updateParent, written through ContentValues and update().
        int currentTime = (int) (System.currentTimeMillis() / 1000);
        cv.put("updateTime", currentTime);
        db.update("Category", cv, "parentId=?", new String[]{oldParentId + ""});
    }

    /**
     * 批量删除
     *
     * @param db       数据库
     * @param toDelete 待删除的账目分类
     */
    public static void deleteBatch(SQLiteDatabase db, List<Category> toDelete) {
        // Despite the name, rows are hidden by setting them INVISIBLE, not removed; each row is
        // updated separately.
        if (toDelete == null || toDelete.isEmpty()) {
            return;
        }
        for (int i = 0; i < toDelete.size(); i++) {
            Category category = toDelete.get(i);
            CategoryDao.updateVisibility(db, category.id, Visibility.INVISIBLE);
        }
    }

    /**
     * 批量更新账目分类
     *
     * @param db       数据库实例
     * @param toUpdate 待更新的账目分类
     */
    public static void updateBatch(SQLiteDatabase db, List<Category> toUpdate) {
        if (toUpdate == null || toUpdate.isEmpty()) {
            return;
        }

        // Each category is written by id via update; missing ids change nothing.
        for (int i = 0; i < toUpdate.size(); i++) {
            Category category = toUpdate.get(i);
            CategoryDao.update(db, category);
        }
    }

    /**
     * 合并账目分类
     *
     * @param db         数据库实例
     * @param mergedId   被合并的账目分类ID
     * @param categoryId 保留的账目分类ID
     */
    public static void merge(SQLiteDatabase db, long mergedId, long categoryId) {
        // Both ids are looked up first; a missing row, differing types or differing levels leave
        // everything untouched.
        Category merged = CategoryDao.find(db, mergedId);
        Category category = CategoryDao.find(db, categoryId);
        if (merged == null || category == null) {
            return;
        }
        if (merged.type != category.type) {
            return;
        }

        // Merging is allowed between siblings under the same parent or between two top-level rows,
        // e.g. parentIds 0 and -1 both count as top level.
        boolean ok = (merged.parentId == category.parentId) ||
                (merged.parentId <= 0 && category.parentId <= 0);
        if (!ok) {
            return;
        }

        // 删除合并的类别
        CategoryDao.delete(db, merged.id);

        // 合并交易记录中的类别ID
        TransactionDao.updateUserCategory(db, category.id, merged.id);

        // 如果合并的是一级类别，则将该一级类别下的所有二级类别移动到保留的一级类别下
        if (merged.parentId <= 0 && category.parentId <= 0) {
            // Runs after the merged row is deleted. For example, merging top-level 5 into 7 moves
            // every child with parentId 5 to parentId 7, so they are not orphaned.
            CategoryDao.refreshParent(db, category.id, merged.id);
        }
    }

    /**
     * 数据库游标到账目分类的转换
     *
     * @param cursor 数据库游标
     * @return 游标指向的账目分类
     */
    private static Category translate(Cursor cursor) {
        // Column names must match the table schema; getColumnIndex returns -1 for a missing
        // column.
        Category c = new Category();

        c.id = cursor.getLong(cursor.getColumnIndex("id"));
        c.parentId = cursor.getLong(cursor.getColumnIndex("parentId"));
        c.name = cursor.getString(cursor.getColumnIndex("name"));
        c.type = TransactionType.valueOf(cursor.getInt(cursor.getColumnIndex("type")));
        c.visibility = Visibility.valueOf(cursor.getInt(cursor.getColumnIndex("visibility")));
        // Only the value 1 maps to true; any other value gives false.
        c.isDeprecated = cursor.getInt(cursor.getColumnIndex("isDeprecated")) == 1;
        c.orderNumber = cursor.getInt(cursor.getColumnIndex("orderNumber"));
        c.createTime = cursor.getInt(cursor.getColumnIndex("createTime"));
        c.updateTime = cursor.getInt(cursor.getColumnIndex("updateTime"));
        c.accessTime = cursor.getInt(cursor.getColumnIndex("accessTime"));
        c.nParentName = cursor.getString(cursor.getColumnIndex("nParentName"));
        c.nParentVisibility =
                Visibility.valueOf(cursor.getInt(cursor.getColumnIndex("nParentVisibility")));
        c.nChildCount = cursor.getInt(cursor.getColumnIndex("nChildCount"));
        c.nTransactionCount = cursor.getInt(cursor.getColumnIndex("nTransactionCount"));

        return c;
    }

    /**
     * 账目分类到数据库键值对的转换
     *
     * @param category 账目分类
     * @return 分类对应的数据库键值对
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
        // A null nParentVisibility is replaced with VISIBLE on the caller's object as well as in
        // the values. getRecents only returns rows whose nParentVisibility is VISIBLE.
        if (category.nParentVisibility == null) {
            category.nParentVisibility = Visibility.VISIBLE;
        }
        cv.put("nParentVisibility", category.nParentVisibility.nativeInt);
        cv.put("nChildCount", category.nChildCount);
        cv.put("nTransactionCount", category.nTransactionCount);
        return cv;
    }

    /**
     * 获取一个新的唯一ID
     *
     * @param db 数据库可读实例
     * @return 一个新的唯一ID
     */
    public static long nextId(SQLiteDatabase db) {
        // Draws ids until one is not already in the table; find also sees hidden rows, so those
        // ids are never reused.
        long nextId = LongIdGenerator.next();
        for (; find(db, nextId) != null; nextId = LongIdGenerator.next()) {

        }

        return nextId;
    }
}
