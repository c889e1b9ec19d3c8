/*
 * Reads and writes rows of the SQLite Category table for two kinds of callers: Category objects
 * used when recording transactions, and CategoryItem objects for the category management page.
 * Rows become objects through fromCursor or readItem, reached via the helpers readAll, readFirst
 * and readItems, which close the cursor when done. Writes go through toContentValues or explicit
 * ContentValues. Rows form a tree through the parentId column, where zero or less marks a
 * top-level row, and several queries rebuild that tree as a flat list with each parent followed by
 * its children. Order slots live in orderNumber, new ids come from generateUniqueId, and
 * updateTime values set here are seconds since the epoch.
 */
package bravevex.lonicera.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.CategoryItem;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.util.Timeouts;

/**
 * All members are static, take the open database as their first argument and keep no state. Apart
 * from reorderByTransactionCount, none opens a transaction, so callers that need several writes to
 * commit together must wrap them.
 */
public class CategoryDao {
    /**
     * 查询所有分类数据
     *
     * @param db SQLiteDatabase数据库
     * @return 分类列表
     */
    public static List<Category> listAll(SQLiteDatabase db) {
        // Null columns, selection and order read every row, hidden and deprecated ones included,
        // in whatever order SQLite returns them.
        return readAll(db.query("Category", null, null, null,
                null, null, null));
    }

    /**
     * Returns visible, non-deprecated rows of one type, sorted by nTransactionCount descending.
     * With includeChildren the list is regrouped so each parent is followed by its children,
     * parents ordered by their own count and children by theirs. Returns null rather than an empty
     * list when nothing matches.
     */
    public static List<Category> listByTransactionCount(SQLiteDatabase db, TransactionType type, boolean includeChildren) {
        if (type == null) {
            throw new IllegalArgumentException("Type can't be null.");
        }
        String selection = "isDeprecated=0 and visibility=? and type=?";
        if (!includeChildren) {
            // parentId<=0 keeps top-level rows only, so the flat result can be returned without
            // regrouping.
            selection += " and parentId<=0";
        }
        List<Category> dbResult = readAll(db.query("Category", null,
                selection, new String[]{String.valueOf(Visibility.VISIBLE.code), String.valueOf(type.code)},
                null, null, "nTransactionCount desc"));
        if (dbResult == null || dbResult.isEmpty()) {
            return null;
        }
        if (!includeChildren) {
            return dbResult;
        }
        // The LinkedHashMap keeps parents in query order, and children are appended in query order
        // behind their parent. Example: rows P1 (count 9), C with parent P2 (7), P2 (5), D with
        // parent P1 (3) come out as P1, D, P2, C.
        Map<Long, List<Category>> map = new LinkedHashMap<>();
        for (int i = 0; i < dbResult.size(); i++) {
            Category category = dbResult.get(i);
            // lastUsed holds the parentId column (see fromCursor), so zero or less marks a parent.
            // All parents are keyed in a first pass so the second pass finds them wherever a child
            // appears.
            if (category.lastUsed <= 0) {
                List<Category> children = new ArrayList<>();
                children.add(category);
                map.put(category.id, children);
            }
        }
        for (int i = 0; i < dbResult.size(); i++) {
            Category category = dbResult.get(i);
            if (category.lastUsed > 0) {
                List<Category> parentAndChildren = map.get(category.lastUsed);
                // A child whose parent is not among the selected rows, such as one under a hidden
                // parent, has no entry and is left out of the result.
                if (parentAndChildren != null) {
                    parentAndChildren.add(category);
                }
            }
        }
        if (map.isEmpty()) {
            return null;
        }
        List<Category> result = new ArrayList<>();
        for (List<Category> list : map.values()) {
            result.addAll(list);
        }
        return result;
    }

    /**
     * 根据id查询分类
     *
     * @param db SQLiteDatabase数据库
     * @param id Category的id
     * @return 查询到的Category，未查询到返回null
     */
    public static Category findById(SQLiteDatabase db, long id) {
        // readFirst returns null when no row has this id and closes the cursor either way.
        return readFirst(db.query("Category", null, "id=?", new String[]{String.valueOf(id)},
                null, null, null));
    }

    public static Category findByTypeParentName(SQLiteDatabase db, TransactionType type, long parentId, String name) {
        // Unlike the list queries, the name lookups ignore visibility and isDeprecated, so they
        // also find hidden rows. getOrCreate and getOrRestoreByName rely on this to bring a hidden
        // category back.
        return readFirst(db.rawQuery("select * from Category where type=? and parentId=? and name=?",
                new String[]{String.valueOf(type.code), String.valueOf(parentId), name}));
    }

    /**
     * parentId<=0 limits the match to top-level rows of the type; when several match, the first
     * row the cursor returns wins.
     */
    public static Category findTopLevelByName(SQLiteDatabase db, TransactionType type, String name) {
        return readFirst(db.rawQuery("select * from Category where type=? and parentId<=0 and name=?",
                new String[]{String.valueOf(type.code), name}));
    }

    public static Category findByTypeAndName(SQLiteDatabase db, TransactionType type, String name) {
        // Matches at any level, so a child and a top-level row with the same name compete and the
        // first row returned wins.
        return readFirst(db.rawQuery("select * from Category where type=? and name=?",
                new String[]{String.valueOf(type.code), name}));
    }

    /**
     * 统计未隐藏分类数量
     *
     * @param db SQLiteDatabase数据库
     * @return 可显示分类数量
     */
    public static int countVisible(SQLiteDatabase db) {
        // Counts visible, non-deprecated rows of all types. The alias count is the column name
        // looked up below.
        Cursor cursor = db.rawQuery("select count(*) as count from Category where visibility=? and isDeprecated=0",
                new String[]{String.valueOf(Visibility.VISIBLE.code)});
        if (cursor == null) {
            return 0;
        }
        int count = 0;
        // count(*) yields one row, so moveToNext normally succeeds; the default 0 covers a cursor
        // with no rows.
        if (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    /**
     * 统计一级分类数
     */
    public static int countTopLevel(SQLiteDatabase db) {
        // Counts top-level rows of every type, hidden and deprecated ones included.
        Cursor cursor = db.rawQuery("select count(*) as count from Category where parentId<=0",
                null);
        if (cursor == null) {
            return 0;
        }
        int count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    /**
     * 统计指定父ID的二级分类数
     */
    public static int countChildren(SQLiteDatabase db, long parentId) {
        // Counts direct children only, with no filter on visibility, deprecation or type.
        Cursor cursor = db.rawQuery("select count(*) as count from Category where parentId=?",
                new String[]{String.valueOf(parentId)});
        if (cursor == null) {
            return 0;
        }
        int count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    /**
     * 根据分类类型，查询所有父分类
     *
     * @param db   SQLiteDatabase数据库
     * @param type 查询的分类类型
     * @return 根据分类类型查询到的所有父分类
     */
    public static List<Category> listTopLevelByType(SQLiteDatabase db, TransactionType type) {
        if (type == null) {
            throw new IllegalArgumentException("Type can't be null.");
        }
        // Ordered by orderNumber so the list follows the user's order slots rather than usage.
        return readAll(db.query("Category", null,
                "isDeprecated=0 and visibility=? and type=? and parentId<=0",
                new String[]{String.valueOf(Visibility.VISIBLE.code), String.valueOf(type.code)},
                null, null, "orderNumber asc"));
    }

    /**
     * 查询指定门类下所有未隐藏的一级分类
     *
     * @param transactionType 交易类型
     * @param notIn           排除列表
     */
    public static List<Category> listTopLevelExcluding(SQLiteDatabase db, TransactionType transactionType, List<Category> notIn) {
        if (transactionType == null) {
            throw new IllegalArgumentException("Type can't be null.");
        }

        // The excluded ids are written into the SQL text as numbers, while visibility and type
        // stay bound as the two ? arguments in that order. Example: exclusions with ids 7 and 9
        // add " and id not in (7,9)".
        StringBuilder where = new StringBuilder();
        where.append("isDeprecated=0");
        //一级分类
        where.append(" and visibility=? and type=? and parentId<=0");
        if (notIn != null && !notIn.isEmpty()) {
            where.append(" and id not in (");
            for (int i = 0; i < notIn.size(); i++) {
                Category c = notIn.get(i);
                where.append(c.id);
                // A comma goes between ids but not after the last one, so the list stays valid
                // SQL.
                if (i < notIn.size() - 1) {
                    where.append(",");
                }
            }
            where.append(")");
        }

        return readAll(db.query("Category", null,
                where.toString(),
                new String[]{String.valueOf(Visibility.VISIBLE.code), String.valueOf(transactionType.code)},
                null, null, "orderNumber asc"));
    }

    /**
     * Direct children of one parent, of any type, that are visible and not deprecated, in slot
     * order.
     */
    public static List<Category> listVisibleChildren(SQLiteDatabase db, long parentId) {
        return readAll(db.query("Category", null,
                "isDeprecated=0 and visibility=? and parentId=?",
                new String[]{String.valueOf(Visibility.VISIBLE.code), String.valueOf(parentId)},
                null, null, "orderNumber asc"));
    }

    /**
     * No order is given, so the result is whichever matching child SQLite returns first. readFirst
     * has already closed the cursor when it returns.
     */
    public static Category findFirstByParent(SQLiteDatabase db, long parentId) {
        Cursor cursor = db.query("Category", null,
                "parentId=? and visibility=? and isDeprecated=0",
                new String[]{String.valueOf(parentId), String.valueOf(Visibility.VISIBLE.code)},
                null, null, null);
        Category result = readFirst(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Matches rows of the type at any level; with no order given, the first row SQLite returns
     * wins.
     */
    public static Category findFirstByType(SQLiteDatabase db, TransactionType transactionType) {
        Cursor cursor = db.query("Category", null,
                "type=? and visibility=? and isDeprecated=0",
                new String[]{String.valueOf(transactionType.code), String.valueOf(Visibility.VISIBLE.code)},
                null, null, null);
        Category result = readFirst(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * 查询分类，如果不存在则创建分类<br/>
     *
     * @param db             数据库
     * @param type           分类类型
     * @param parentId       所属的分组ID
     * @param trimmedName    分类名
     */
    public static Category getOrCreate(SQLiteDatabase db, TransactionType type, long parentId, String trimmedName) {
        // Looks the name up among the siblings under parentId, or among top-level rows of the type
        // when parentId is zero or less. It then inserts, restores or simply returns the match.
        Category category;
        if (parentId > 0) {
            category = findByTypeParentName(db, type, parentId, trimmedName);
        } else {
            category = findTopLevelByName(db, type, trimmedName);
        }
        // No match: the new row takes the slot after the highest among its siblings. The helpers
        // return 0 when there are none, so the first sibling gets slot 1; siblings at slots 3 and
        // 5 give 6. The top-level maximum is taken over all types.
        if(category == null) {
            int sortOrder;
            if (parentId > 0) {
                sortOrder = maxChildOrder(db, parentId);
            } else {
                sortOrder = maxTopLevelOrder(db);
            }
            sortOrder++;
            // generateUniqueId picks an id not yet in the table, and the row is then inserted with
            // it.
            category = new Category(generateUniqueId(db), trimmedName, type, sortOrder, parentId);
            CategoryDao.insert(db, category);
            return category;
        } else if (category.defaultVisibility.equals(Visibility.INVISIBLE)) {
            category.defaultVisibility = Visibility.VISIBLE;
            category.updateTime = (int)(System.currentTimeMillis() / 1000);
            CategoryDao.update(db, category);
            return category;
        }
        return category;
    }

    /**
     * 将指定父级分类下的所有子分类移动到另一个父级分类下<br/>
     *
     * @param newParentId 新的父级分类ID
     * @param oldParentId 当前的父级分类ID
     */
    public static void reassignParent(SQLiteDatabase db, long newParentId, long oldParentId) {
        // Moves every direct child in one statement and stamps updateTime in seconds; the old
        // parent row itself is untouched.
        db.execSQL("update Category set parentId=?,updateTime=? where parentId=?",
                new String[]{String.valueOf(newParentId),
                        String.valueOf((int)(System.currentTimeMillis()/1000)),
                        String.valueOf(oldParentId)}
        );
    }

    public static Category getOrRestoreByName(SQLiteDatabase db, TransactionType type, String trimmedCategoryName) {
        // Returns null when nothing matches; unlike getOrCreate it never inserts, it only restores
        // a hidden row.
        Category category = findByTypeAndName(db, type, trimmedCategoryName);
        if (category == null) {
            return null;
        }
        if (category.defaultVisibility.equals(Visibility.INVISIBLE)) {
            category.defaultVisibility = Visibility.VISIBLE;
            category.updateTime = (int)(System.currentTimeMillis() / 1000);
            CategoryDao.update(db, category);
            return category;
        }
        return category;
    }

    public static void setVisibility(SQLiteDatabase db, long categoryId, Visibility visibility) {
        ContentValues values = new ContentValues();
        values.put("visibility", visibility.code);
        values.put("updateTime", (int) (System.currentTimeMillis()/1000));
        // Only visibility and updateTime change on the row with this id; all other columns keep
        // their values.
        db.update("Category", values, "id=?", new String[]{String.valueOf(categoryId)});
    }

    public static void setVisibilityByParent(SQLiteDatabase db, long parentId,  Visibility visibility) {
        ContentValues values = new ContentValues();
        values.put("visibility", visibility.code);
        values.put("updateTime", (int) (System.currentTimeMillis()/1000));
        // Affects the direct children of parentId only, not the parent row itself.
        db.update("Category", values, "parentId=?", new String[]{String.valueOf(parentId)});
    }


    /**
     * 删除所有的分类<br/>
     */
    public static void deleteAll(SQLiteDatabase db) {
        // Removes every row of every type.
        db.delete("Category", null, null);
    }

    /**
     * 根据id删除分类<br/>
     */
    public static void deleteById(SQLiteDatabase db, long id) {
        db.delete("Category", "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * 插入一条分类项<br/>
     */
    public static void insert(SQLiteDatabase db, Category category) {
        // All columns come from toContentValues, which also sets a null visibility on the passed
        // object to VISIBLE.
        db.insert("Category", null, toContentValues(category));
    }

    /**
     * 批量插入分类项<br/>
     */
    public static void insertAll(SQLiteDatabase db, List<Category> categoryList) {
        // A null list is a no-op. Each row is inserted separately, with no transaction opened
        // here.
        if (categoryList == null) {
            return;
        }
        for (int i = 0; i < categoryList.size(); i++) {
            insert(db, categoryList.get(i));
        }
    }

    public static void update(SQLiteDatabase db, Category category) {
        // Rewrites every mapped column of the row with this id, so the object must hold the row's
        // full current state or stale values overwrite it.
        db.update("Category", toContentValues(category), "id=?", new String[]{String.valueOf(category.id)});
    }

    public static void updateAll(SQLiteDatabase db, List<Category> categoryList) {
        if (categoryList == null || categoryList.isEmpty()) {
            return;
        }
        for (int i = 0; i < categoryList.size(); i++) {
            update(db, categoryList.get(i));
        }
    }

    /**
     * 从游标里提取Category列表<br/>
     */
    private static List<Category> readAll(Cursor cursor) {
        // A null cursor gives null; otherwise the result is a list, possibly empty. The cursor is
        // closed after reading, so callers must not reuse it.
        if (cursor == null) {
            return null;
        }
        List<Category> categoryList = new ArrayList<>();
        while (cursor.moveToNext()) {
            Category category = fromCursor(cursor);
            categoryList.add(category);
        }
        if (cursor != null) {
            cursor.close();
        }
        return categoryList;
    }

    /**
     * 从游标里提取第一个Category<br/>
     */
    private static Category readFirst(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        // With no rows, the cursor is closed and null returned before any column is read.
        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }
        // Only the first row is read; any further rows are ignored.
        Category result = fromCursor(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * 将Category转成ContentValues用于数据库操作<br/>
     */
    private static ContentValues toContentValues(Category category) {
        // Each column is paired with a differently named field, and fromCursor reads the same
        // pairs back, so both methods must change together. For example, parentId comes from
        // lastUsed, isDeprecated from selected and nTransactionCount from colorIndex.
        ContentValues values = new ContentValues();
        values.put("id", category.id);
        values.put("parentId", category.lastUsed);
        values.put("name", category.name);
        values.put("type", category.type.code);
        values.put("visibility", category.defaultVisibility.code);
        // Stored as 1 or 0; fromCursor treats only 1 as true.
        values.put("isDeprecated", category.selected ? 1 : 0);
        values.put("orderNumber", category.sortOrder);
        values.put("createTime", category.createTime);
        values.put("updateTime", category.updateTime);
        values.put("accessTime", category.version);
        //---------分组-----------------
        values.put("nParentName", category.groupName);
        // This writes back to the passed object, so a null visibility becomes VISIBLE both in the
        // row and on the caller's Category.
        if (category.visibility == null) {
            category.visibility = Visibility.VISIBLE;
        }
        values.put("nParentVisibility", category.visibility.code);
        values.put("nChildCount", category.orderIndex);
        values.put("nTransactionCount", category.colorIndex);
        //------------------------------
        values.put("nLastTransactionAmount", category.budgetAmount);
        values.put("nAccessTime", category.modifiedAt);
        return values;
    }

    private static Category fromCursor(Cursor cursor) {
        Category category = new Category();
        // Columns are found by name, so any select * cursor on this table can be read here.
        category.id = cursor.getLong(cursor.getColumnIndex("id"));
        category.lastUsed = cursor.getLong(cursor.getColumnIndex("parentId"));
        category.name = cursor.getString(cursor.getColumnIndex("name"));
        category.type = TransactionType.fromCode(cursor.getInt(cursor.getColumnIndex("type")));
        category.defaultVisibility = Visibility.fromCode(cursor.getInt(cursor.getColumnIndex("visibility")));
        category.selected = cursor.getInt(cursor.getColumnIndex("isDeprecated")) == 1;
        category.sortOrder = cursor.getInt(cursor.getColumnIndex("orderNumber"));
        category.createTime = cursor.getInt(cursor.getColumnIndex("createTime"));
        category.updateTime = cursor.getInt(cursor.getColumnIndex("updateTime"));
        category.version = cursor.getInt(cursor.getColumnIndex("accessTime"));
        //----------------分组-----------------
        category.groupName = cursor.getString(cursor.getColumnIndex("nParentName"));
        // visibility here is filled from nParentVisibility, separate from defaultVisibility, which
        // comes from the row's own visibility column.
        category.visibility = Visibility.fromCode(cursor.getInt(cursor.getColumnIndex("nParentVisibility")));
        category.orderIndex = cursor.getInt(cursor.getColumnIndex("nChildCount"));
        category.colorIndex = cursor.getInt(cursor.getColumnIndex("nTransactionCount"));
        //-------------------------------------
        category.budgetAmount = cursor.getDouble(cursor.getColumnIndex("nLastTransactionAmount"));
        category.modifiedAt = cursor.getLong(cursor.getColumnIndex("nAccessTime"));
        return category;
    }

    /**
     * 对所有一级目录和二级目录的子项重新排序<br/>
     * 按照记账次数逆序排列<br/>
     */
    public static void reorderByType(SQLiteDatabase db, TransactionType type) {
        // Reorders one type's visible, non-deprecated rows so that, within each level, rows with
        // more transactions get the lower slots. It reuses only the slots that level already
        // holds.
        if (type == null) {
            throw new IllegalArgumentException("Type can't be null.");
        }
        List<Category> list = readAll(db.query("Category", null,
                "isDeprecated=0 and visibility=? and type=?",
                new String[]{String.valueOf(Visibility.VISIBLE.code), String.valueOf(type.code)},
                null, null, "orderNumber asc"));
        if (list == null || list.isEmpty()) {
            return;
        }
        // parentList holds top-level rows in slot order, and childrenMap gets one list per parent
        // with its children in slot order. Unlike the grouping lists elsewhere, the map values
        // hold children only.
        List<Category> parentList = new ArrayList<>();
        Map<Long, List<Category>> childrenMap = new LinkedHashMap<>();
        for (int i = 0; i < list.size(); i++) {
            Category category = list.get(i);
            if (category.lastUsed <= 0) {
                List<Category> children = new ArrayList<>();
                parentList.add(category);
                childrenMap.put(category.id, children);
            }
        }
        for (int i = 0; i < list.size(); i++) {
            Category category = list.get(i);
            // Children of a parent that was not selected find no list and keep their slots.
            if (category.lastUsed > 0) {
                List<Category> parentAndChildren = childrenMap.get(category.lastUsed);
                if (parentAndChildren != null) {
                    parentAndChildren.add(category);
                }
            }
        }
        if (!parentList.isEmpty()) {
            reorderByTransactionCount(db, parentList);
        }
        if (!childrenMap.isEmpty()) {
            for (List<Category> children : childrenMap.values()) {
                // Each parent's children are reordered only among themselves, never mixed with
                // other parents' children.
                reorderByTransactionCount(db, children);
            }
        }
    }

    /**
     * 对分类列表重新排序<br/>
     * 按照记账次数逆序排列<br/>
     *
     * @param siblingList 同级别的分类
     */
    private static void reorderByTransactionCount(final SQLiteDatabase db, final List<Category> siblingList) {
        // Works for lists passed in ascending orderNumber, so the recorded slots are ascending.
        // Example: A (slot 1, count 2), B (slot 2, count 5) and C (slot 4, count 3) record slots
        // [1, 2, 4] and sort to B, C, A, giving B=1, C=2, A=4.
        if (siblingList == null || siblingList.isEmpty()) {
            return;
        }
        // Slots are captured before sorting, since the sort reorders siblingList in place.
        List<Integer> sortList = new ArrayList<>(siblingList.size());
        for (int i = 0; i < siblingList.size(); i++) {
            sortList.add(siblingList.get(i).sortOrder);
        }
        // colorIndex holds nTransactionCount; negating the comparison puts the highest count
        // first. Collections.sort is stable, so equal counts keep their previous relative order.
        Collections.sort(siblingList, new Comparator<Category>() {
            @Override
            public int compare(Category o1, Category o2) {
                return -Integer.compare(o1.colorIndex, o2.colorIndex);
            }
        });
        // All updates commit together or not at all. endTransaction in finally rolls back if an
        // update throws before setTransactionSuccessful.
        db.beginTransaction();
        try {
            for (int i = 0; i < siblingList.size(); i++) {
                Category category = siblingList.get(i);
                int sortOrder = sortList.get(i);
                // Rows whose slot is unchanged are not rewritten.
                if (category.sortOrder != sortOrder) {
                    category.sortOrder = sortOrder;
                    CategoryDao.update(db, category);
                }
            }
            db.setTransactionSuccessful();
        }finally {
            db.endTransaction();
        }
    }

    /**
     * 隐藏多个分类
     */
    public static void hideAll(SQLiteDatabase db, List<Category> list) {
        // A null or empty list does nothing. A child row hides only itself, while a top-level row
        // also hides its direct children.
        if (list == null || list.isEmpty()) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            Category category = list.get(i);
            //隐藏
            setVisibility(db, category.id, Visibility.INVISIBLE);

            if (category.lastUsed <= 0) {
                //隐藏子分类
                setVisibilityByParent(db, category.id, Visibility.INVISIBLE);
            }
        }
    }

    public static List<Category> findByIds(SQLiteDatabase db, List<Long> categoryIds) {
        // Returns null for a null or empty id list rather than an empty list.
        if (categoryIds == null || categoryIds.isEmpty()) {
            return null;
        }
        // Ids are joined into the SQL text with StringUtils.joinList. The result has no order and
        // holds only visible, non-deprecated rows, so ids that are not found or are hidden are
        // simply absent.
        String selection = " and id in(" + StringUtils.joinList(categoryIds, ",") + ")";
        return readAll(db.query("Category", null,
                "isDeprecated=0 and visibility=?" + selection,
                new String[]{String.valueOf(Visibility.VISIBLE.code)},
                null, null, null, null));
    }

    /**
     * 查询与金额最接近的分类排序列表
     */
    public static List<Category> findClosestByAmount(SQLiteDatabase db, TransactionType type, int limitDomainSize, final double amount, boolean includeChildren, boolean notOnlyLeaf, List<Long> notInIds) {
        // Candidates come from listGroupedByParentFiltered, so its level filter and parent
        // grouping apply before the distance sort.
        List<Category> result = listGroupedByParentFiltered(db, type, includeChildren, notOnlyLeaf);
        if (result == null || result.isEmpty()) {
            return null;
        }
        //如果有限制IDS
        if (notInIds != null && !notInIds.isEmpty()) {
            //移除限制IDS的结果
            for (int i = 0; i < result.size(); i++) {
                Category category = result.get(i);
                // The id is boxed to Long for contains, matching the List<Long>. After a removal,
                // i is decremented so the element shifted into slot i is checked next.
                if (notInIds.contains(category.id)) {
                    result.remove(i);
                    i--;
                }
            }
        }
        if (result.isEmpty()) {
            return null;
        }
        // Distance compares magnitudes only, so signs are ignored. Example: amount -30 with
        // budgetAmount values 25, -40 and 32 gives distances 5, 10 and 2, ordering 32, 25, -40.
        // budgetAmount comes from nLastTransactionAmount.
        Collections.sort(result, new Comparator<Category>() {
            @Override
            public int compare(Category c1, Category c2) {
                double distance1 = Math.abs(Math.abs(c1.budgetAmount) - Math.abs(amount));
                double distance2 = Math.abs(Math.abs(c2.budgetAmount) - Math.abs(amount));
                return Double.compare(distance1, distance2);
            }
        });
        // Cuts the sorted list to at most limitDomainSize entries; subList returns a view backed
        // by result.
        return result.subList(0, Math.min(limitDomainSize, result.size()));
    }


    /**
     * 查询最近访问的分类，最多返回limitDomainSize条数据
     * @param limitDomainSize 查找返回结果的数量限制
     * @param includeChildren 是否包含二级分类
     * @param notOnlyLeaf 是否不只包含二级分类
     * @param notInIds 查询限制，想要去除的ID集合
     */
    public static List<Category> findRecentlyAccessed(SQLiteDatabase db, TransactionType type, int limitDomainSize, boolean includeChildren, boolean notOnlyLeaf, List<Long> notInIds) {
        // nAccessTime>0 keeps rows that have an access time, and nParentVisibility must be visible
        // as well as the row itself.
        String selection = "nAccessTime>0 and isDeprecated=0 and visibility=? and type=? and nParentVisibility=?";
        // With includeChildren false only top-level rows remain. With includeChildren true and
        // notOnlyLeaf false only children remain, and with both true every level is kept.
        if (!includeChildren) {
            //只有一级分类
            selection += " and parentId<=0";
        } else if (!notOnlyLeaf) {
            //只有二级分类
            selection += " and parentId>0";
        }
        if (notInIds != null && !notInIds.isEmpty()) {
            //移除限制IDS的结果
            selection += " and id not in(" + StringUtils.joinList(notInIds, ",") + ")";
        }
        // The three ? arguments bind visibility, type and nParentVisibility in the order they
        // appear. The limit "0,N" skips no rows and returns at most N, most recent first. The
        // result is not regrouped by parent.
        return readAll(db.query("Category", null,
                selection,
                new String[]{String.valueOf(Visibility.VISIBLE.code),
                        String.valueOf(type.code),
                        String.valueOf(Visibility.VISIBLE.code),
                },
                null, null, "nAccessTime desc", "0," + limitDomainSize));
    }


    /**
     * Same grouping as listByTransactionCount but ordered by orderNumber, so parents follow their
     * slots and each parent's children follow it in slot order. Returns null when nothing matches.
     */
    public static List<Category> listGroupedByParent(SQLiteDatabase db, TransactionType type, boolean includeChildren) {
        if (type == null) {
            throw new IllegalArgumentException("Type can't be null.");
        }
        String selection = "isDeprecated=0 and visibility=? and type=?";
        if (!includeChildren) {
            //只有一级分类
            selection += " and parentId<=0";
        }
        List<Category> result = readAll(db.query("Category", null,
                selection,
                new String[]{String.valueOf(Visibility.VISIBLE.code),
                        String.valueOf(type.code)},
                null, null, "orderNumber asc"));
        if (result == null || result.isEmpty()) {
            return null;
        }
        //非分组
        if (!includeChildren) {
            return result;
        }
        //分组
        Map<Long, List<Category>> map = new LinkedHashMap<>();
        for (int i = 0; i < result.size(); i++) {
            Category category = result.get(i);
            // Parents are keyed first so each child can find its parent's list in the second pass,
            // whatever its position in the rows.
            if (category.lastUsed <= 0) {
                List<Category> children = new ArrayList<>();
                children.add(category);
                map.put(category.id, children);
            }
        }
        for (int i = 0; i < result.size(); i++) {
            Category category = result.get(i);
            if (category.lastUsed > 0) {
                List<Category> parentAndChildren = map.get(category.lastUsed);
                // A child whose parent row is not among the selected rows is dropped from the
                // grouped result.
                if (parentAndChildren != null) {
                    parentAndChildren.add(category);
                }
            }
        }
        if (map.isEmpty()) {
            return null;
        }
        List<Category> groupResult = new ArrayList<>();
        for (List<Category> parentAndChildren : map.values()) {
            groupResult.addAll(parentAndChildren);
        }
        return groupResult;
    }

    /**
     * @param notOnlyLeaf 包含二级分类时，为false则只查询二级分类
     */
    public static List<Category> listGroupedByParentFiltered(SQLiteDatabase db, TransactionType type, boolean includeChildren, boolean notOnlyLeaf) {
        if (type == null) {
            throw new IllegalArgumentException("Type can't be null.");
        }
        String selection = "isDeprecated=0 and visibility=? and type=?";
        // The notOnlyLeaf flag narrows the rows exactly as in findRecentlyAccessed; the grouping
        // that follows matches listGroupedByParent.
        if (!includeChildren) {
            //只有一级分类
            selection += " and parentId<=0";
        } else if (!notOnlyLeaf) {
            //只有二级分类
            selection += " and parentId>0";
        }
        List<Category> result = readAll(db.query("Category", null,
                selection,
                new String[]{String.valueOf(Visibility.VISIBLE.code),
                        String.valueOf(type.code)},
                null, null, "orderNumber asc"));
        if (result == null || result.isEmpty()) {
            return null;
        }
        //非分组
        if (!includeChildren) {
            return result;
        }
        //分组
        Map<Long, List<Category>> map = new LinkedHashMap<>();
        for (int i = 0; i < result.size(); i++) {
            Category category = result.get(i);
            if (category.lastUsed <= 0) {
                List<Category> children = new ArrayList<>();
                children.add(category);
                map.put(category.id, children);
            }
        }
        for (int i = 0; i < result.size(); i++) {
            Category category = result.get(i);
            if (category.lastUsed > 0) {
                List<Category> parentAndChildren = map.get(category.lastUsed);
                if (parentAndChildren != null) {
                    parentAndChildren.add(category);
                }
            }
        }
        if (map.isEmpty()) {
            return null;
        }
        List<Category> groupResult = new ArrayList<>();
        for (List<Category> parentAndChildren : map.values()) {
            groupResult.addAll(parentAndChildren);
        }
        return groupResult;
    }

    public static int maxTopLevelOrder(SQLiteDatabase db) {
        // Returns the highest slot among top-level rows of all types, hidden and deprecated
        // included, or 0 when there are none. readFirst closes the cursor.
        Cursor cursor = db.rawQuery("select * from Category where parentId<=0 order by orderNumber desc limit 1", null);
        if (cursor == null) {
            return 0;
        }
        Category category = readFirst(cursor);
        if (category == null) {
            return 0;
        }
        return category.sortOrder;
    }

    public static int maxChildOrder(SQLiteDatabase db, long parentId) {
        // Returns the highest slot among the direct children of parentId, of any visibility, or 0
        // when it has none.
        Cursor cursor = db.rawQuery("select * from Category where parentId=? order by orderNumber desc limit 1",
                new String[]{String.valueOf(parentId)});
        if (cursor == null) {
            return 0;
        }
        Category category = readFirst(cursor);
        if (category == null) {
            return 0;
        }
        return category.sortOrder;
    }

    /**
     * Keeps drawing candidates from Timeouts.getDefaultTimeout() until findById finds no row with
     * that id, one query per attempt. The id is only checked here; the caller inserts the row.
     */
    public static long generateUniqueId(SQLiteDatabase mDatabase) {
        long id;
        do {
            id = Timeouts.getDefaultTimeout();
        } while (CategoryDao.findById(mDatabase, id) != null);
        return id;
    }

    // ---- 分类管理页的分类项(CategoryItem)，自定义序号可以是小数

    private static CategoryItem readItem(Cursor cursor) {
        // orderNumber is read as a double so fractional slots survive, unlike fromCursor, which
        // reads it as an int.
        CategoryItem item = new CategoryItem(cursor.getLong(cursor.getColumnIndex("id")),
                cursor.getString(cursor.getColumnIndex("name")),
                TransactionType.fromCode(cursor.getInt(cursor.getColumnIndex("type"))),
                cursor.getDouble(cursor.getColumnIndex("orderNumber")),
                cursor.getLong(cursor.getColumnIndex("parentId")));
        item.childCount = cursor.getInt(cursor.getColumnIndex("nChildCount"));
        item.count = cursor.getInt(cursor.getColumnIndex("nTransactionCount"));
        item.amount = cursor.getDouble(cursor.getColumnIndex("nLastTransactionAmount"));
        // Integer division by 1000 drops the remainder, so 1999 becomes 1.
        item.time = cursor.getLong(cursor.getColumnIndex("nAccessTime")) / 1000;
        // This is the row's own visibility column, not nParentVisibility.
        item.visibility = Visibility.fromCode(cursor.getInt(cursor.getColumnIndex("visibility")));
        item.parentName = cursor.getString(cursor.getColumnIndex("nParentName"));
        item.deleted = cursor.getInt(cursor.getColumnIndex("isDeprecated")) == 1;
        return item;
    }

    /**
     * Never returns null; no rows give an empty list. The cursor is closed even if reading throws,
     * and it must be non-null.
     */
    private static List<CategoryItem> readItems(Cursor cursor) {
        List<CategoryItem> items = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                items.add(readItem(cursor));
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    /**
     * 全部可见的分类项；includeHidden 时也包括隐藏(归档)的
     */
    public static List<CategoryItem> getAll(SQLiteDatabase db, boolean includeHidden) {
        // includeHidden keeps hidden rows, but deprecated rows are excluded either way. All types
        // are returned, ordered by slot.
        if (includeHidden) {
            return readItems(db.query("Category", null, "isDeprecated=0", null, null, null, "orderNumber asc"));
        }
        return readItems(db.query("Category", null, "isDeprecated=0 and visibility=?",
                new String[]{String.valueOf(Visibility.VISIBLE.code)}, null, null, "orderNumber asc"));
    }

    /**
     * Matches top-level rows of the type only, including hidden ones, and returns the first match
     * or null.
     */
    public static CategoryItem findByName(SQLiteDatabase db, TransactionType type, String name) {
        List<CategoryItem> items = readItems(db.query("Category", null, "type=? and parentId<=0 and name=?",
                new String[]{String.valueOf(type.code), name}, null, null, null));
        return items.isEmpty() ? null : items.get(0);
    }

    public static CategoryItem findChildByName(SQLiteDatabase db, TransactionType type, long parentId, String name) {
        List<CategoryItem> items = readItems(db.query("Category", null, "type=? and parentId=? and name=?",
                new String[]{String.valueOf(type.code), String.valueOf(parentId), name}, null, null, null));
        return items.isEmpty() ? null : items.get(0);
    }

    public static List<CategoryItem> getChildren(SQLiteDatabase db, long parentId) {
        // Returns all direct children, whatever their visibility or deprecation.
        return readItems(db.query("Category", null, "parentId=?", new String[]{String.valueOf(parentId)}, null, null, "orderNumber asc"));
    }

    public static long nextId(SQLiteDatabase db) {
        return generateUniqueId(db);
    }

    /**
     * 比现有的自定义序号都大的序号
     */
    public static double nextOrder(SQLiteDatabase db) {
        // Takes the maximum over all rows of every type; flooring and adding one gives the next
        // whole number above it, so 3.5 gives 4 and 4 gives 5. When moveToFirst fails, 1 is
        // returned.
        Cursor cursor = db.rawQuery("select max(orderNumber) from Category", null);
        try {
            return cursor.moveToFirst() ? Math.floor(cursor.getDouble(0)) + 1 : 1;
        } finally {
            cursor.close();
        }
    }

    /**
     * 新的分类项，可见
     */
    public static void insert(SQLiteDatabase db, CategoryItem item) {
        // The row is built through toContentValues, which also fills nParentVisibility with
        // VISIBLE if it is null. orderNumber is then overwritten with the item's possibly
        // fractional order, replacing the 0 given to the constructor.
        Category category = new Category(item.id, item.name, item.type, 0, item.parentId);
        category.groupName = item.parentName;
        ContentValues values = toContentValues(category);
        values.put("orderNumber", item.order);
        db.insert("Category", null, values);
    }

    /**
     * 保存分类项的名称、父分类和自定义序号
     */
    public static void update(SQLiteDatabase db, CategoryItem item) {
        // Only these columns change; the counters, createTime and access times keep their stored
        // values.
        ContentValues values = new ContentValues();
        values.put("name", item.name);
        values.put("parentId", item.parentId);
        values.put("orderNumber", item.order);
        values.put("visibility", item.visibility.code);
        values.put("nParentName", item.parentName);
        values.put("isDeprecated", item.deleted ? 1 : 0);
        values.put("updateTime", (int) (System.currentTimeMillis() / 1000));
        db.update("Category", values, "id=?", new String[]{String.valueOf(item.id)});
    }

    /**
     * 删除这些分类和它们的子分类
     */
    public static void deleteAll(SQLiteDatabase db, List<CategoryItem> items) {
        for (CategoryItem item : items) {
            // Each item removes its own row and its direct children in one statement; rows below
            // those children are not matched.
            db.delete("Category", "id=? or parentId=?", new String[]{String.valueOf(item.id), String.valueOf(item.id)});
        }
    }
}
