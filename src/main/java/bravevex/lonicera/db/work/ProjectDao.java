/*
 * Static helpers that read and write the Project table through a caller's SQLiteDatabase, turning
 * each row into a Project and back with the two private translate overloads. The list and matching
 * reads keep only rows whose visibility column holds the visible value, while getAll, find and
 * findByName apply no such filter. The matching methods score each evaluable project with
 * Project.evaluate(amount, time), then either keep the top scorer or sort every visible project by
 * score. A project's amount/time pairs are stored in the single nTransactions column as
 * "amount:time" entries joined by "|". translate(Project) writes that string and translate(Cursor)
 * parses it back. New ids come from LongIdGenerator and are regenerated until find reports no row
 * with that id.
 */
package bravevex.lonicera.db.work;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.lonicera.bean.Project;
import bravevex.lonicera.bean.TransactionType;
import bravevex.lonicera.bean.Visibility;
import bravevex.lonicera.utils.LongIdGenerator;

/**
 * 群组对象
 */
public class ProjectDao {
    /**
     * 获取金额金额、时间最佳匹配的群组
     *
     * @param amount 特征金额
     * @param time   特征时间
     * @return 返回最佳匹配群组，如果没有找到，返回第一个非公用群组，如果完全没有可见群组，返回null
     */
    public static Project getBestMatchProject(SQLiteDatabase database, TransactionType type, double amount, long time) {
        // The PUBLIC type is rejected outright. A null type means no filter on nType, so every
        // visible project is a candidate.
        if (type != null && TransactionType.PUBLIC.equals(type)) {
            throw new UnsupportedOperationException("public type is deprecated.");
        }

        Cursor cursor = null;
        if (type == null) {
            cursor = database.query("Project", null, "visibility=?",
                    new String[]{String.valueOf(Visibility.VISIBLE.nativeInt)}, null, null, null);
        } else {
            cursor = database.query("Project", null, "visibility=? and nType=?",
                    new String[]{String.valueOf(Visibility.VISIBLE.nativeInt), String.valueOf(type.nativeInt)},
                    null, null, null);
        }
        if (cursor != null) {
            Project bestMatchProject = null;
            // Double.MIN_VALUE is the smallest positive double, not the most negative one, so only
            // a score above it replaces the current pick. When every evaluable score is zero or
            // below, the first row read stays the result.
            double maxScore = Double.MIN_VALUE;
            while (cursor.moveToNext()) {
                Project project = translate(cursor);
                // The first row read is kept as a fallback even when it cannot be evaluated. A
                // result is therefore returned whenever the query yields at least one row.
                if (bestMatchProject == null) {
                    bestMatchProject = project;
                }
                if (!project.isEvaluable()) {
                    continue;
                }
                double score = project.evaluate(amount, time);
                if (score > maxScore) {
                    maxScore = score;
                    bestMatchProject = project;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            // Still null here when the query yielded no rows.
            return bestMatchProject;
        }
        return null;
    }

    /**
     * 获取未被占用的群组ID
     */
    public static long nextId(SQLiteDatabase database) {
        long id = LongIdGenerator.next();
        // Each attempt costs one query through find. The loop only ends on an id with no row
        // behind it.
        while (find(database, id) != null) {
            id = LongIdGenerator.next();
        }
        return id;
    }

    /**
     * 返回群组可见记录总数
     */
    public static int getCount(SQLiteDatabase database) {
        int count = 0;
        Cursor cursor = database.rawQuery("select count(*) as count from Project where visibility=?",
                new String[]{String.valueOf(Visibility.VISIBLE.nativeInt)});
        if (cursor != null) {
            if (cursor.moveToNext()) {
                // Reads the value through the "count" alias given in the SQL. The result stays 0
                // if the cursor has no row.
                count = cursor.getInt(cursor.getColumnIndex("count"));
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * 获取所有可显示出来的群组，按对金额、时间由最匹配至最不匹配的顺序排列
     */
    public static List<Project> getBestOrderAll(SQLiteDatabase database, double amount, long time) {
        Cursor cursor = database.query("Project", null, "visibility=?",
                new String[]{String.valueOf(Visibility.VISIBLE.nativeInt)}, null, null, null);
        if (cursor != null) {
            List<Project> projectList = new ArrayList<>();
            while (cursor.moveToNext()) {
                Project project = translate(cursor);
                //非定位项目给最不匹配分数
                if (!project.isEvaluable()) {
                    // Non-evaluable projects get Double.MIN_VALUE, so they sort after any positive
                    // score. For scores 0.8, (non-evaluable), 0.3 the order becomes 0.8, 0.3, then
                    // the non-evaluable one. An evaluated score of zero or below would sort after
                    // them.
                    project.mScore = Double.MIN_VALUE;
                } else {
                    project.mScore = project.evaluate(amount, time);
                }
                projectList.add(project);
            }

            if (!projectList.isEmpty()) {
                //对结果排序
                Collections.sort(projectList, new Comparator<Project>() {
                    @Override
                    public int compare(Project lhs, Project rhs) {
                        // Orders by descending mScore. Equal scores return 0, and Collections.sort
                        // is stable, so ties keep the query's row order.
                        return lhs.mScore > rhs.mScore ? -1 : lhs.mScore < rhs.mScore ? 1 : 0;
                    }
                });
            }


            if (cursor != null) {
                cursor.close();
            }
            // An empty list when no visible rows exist. Null is returned only when the query gave
            // no cursor.
            return projectList;
        }
        return null;
    }

    /**
     * 获取所有群组列表
     */
    public static List<Project> getAll(SQLiteDatabase database) {
        // Hidden rows are included. obtainAll has already closed the cursor by the time the close
        // below runs.
        Cursor cursor = database.query("Project", null, null, null, null, null, null);
        List<Project> result = obtainAll(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * 获取所有可用的群组列表，按交易次数倒序
     */
    public static List<Project> getAvailableProjects(SQLiteDatabase database) {
        // Most-used projects come first. obtainAll closes the cursor itself.
        Cursor cursor = database.query("Project", null, "visibility=?",
                new String[]{String.valueOf(Visibility.VISIBLE.nativeInt)}, null, null, "nTransactionCount desc");
        return obtainAll(cursor);
    }

    /**
     * 添加群组
     */
    public static void add(SQLiteDatabase database, Project project) {
        // translate may write EXPENSE into project.nType as a side effect. The id column is
        // written exactly as project.id holds it.
        ContentValues cv = translate(project);
        database.insert("Project", null, cv);
    }

    /**
     * 更新群组
     */
    public static void update(SQLiteDatabase database, Project project) {
        // Every column is rewritten, including id. When the project has no amount/time pairs,
        // translate leaves the nTransactions key out, so this update keeps the stored
        // nTransactions value as it was.
        ContentValues cv = translate(project);
        database.update("Project", cv, "id=?",
                new String[]{String.valueOf(project.id)});
    }

    /**
     * 更新群组名称
     */
    public static void updateName(SQLiteDatabase database, Project project) {
        // Only the name column changes; all other columns keep their stored values.
        ContentValues cv = new ContentValues();
        cv.put("name", project.name);
        database.update("Project", cv, "id=?",
                new String[]{String.valueOf(project.id)});
    }

    /**
     * 添加或更新群组
     */
    public static void addOrUpdate(SQLiteDatabase database, Project project) {
        // Existence is decided by id alone, so a project whose id has no row is inserted rather
        // than updated.
        Project oldProject = find(database, project.id);
        if (oldProject != null) {
            project.id = oldProject.id;
            update(database, project);
        } else {
            add(database, project);
        }
    }

    /**
     * 获取名称为indicated name的项目
     */
    public static Project findByName(SQLiteDatabase database, String name) {
        Cursor cursor = database.query("Project", null, "name=?",
                new String[]{name}, null, null, null);
        // When several rows share the name, only the first row the query yields is returned.
        Project result = obtain(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * 批量添加群组
     */
    public static void addAll(SQLiteDatabase database, List<Project> projects) {
        // All inserts share one transaction. If any add throws, endTransaction runs without
        // setTransactionSuccessful and the batch is rolled back. A null list commits an empty
        // transaction.
        database.beginTransaction();
        try {
            for (int i = 0; projects != null && i < projects.size(); i++) {
                add(database, projects.get(i));
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * 修改群组可见性
     */
    public static void setVisibility(SQLiteDatabase database, long id, Visibility visibility) {
        ContentValues cv = new ContentValues();
        cv.put("visibility", visibility.nativeInt);
        database.update("Project", cv, "id=?",
                new String[]{String.valueOf(id)});
    }

    /**
     * 删除群组
     */
    public static void delete(SQLiteDatabase database, long id) {
        database.delete("Project", "id=?",
                new String[]{String.valueOf(id)});
    }

    /**
     * 清理所有群组
     */
    public static void deleteAll(SQLiteDatabase database) {
        // Removes every row, hidden ones included.
        database.delete("Project", null, null);
    }

    /**
     * 获取特定群组
     */
    public static Project find(SQLiteDatabase database, long id) {
        Cursor cursor = database.query("Project", null, "id=?",
                new String[]{String.valueOf(id)}, null, null, null);
        // obtain leaves the cursor open when it found a row, so it is closed here.
        Project result = obtain(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Reads at most the first row. It closes the cursor only when there is no row; otherwise the
     * caller must close it. Returns null for a null cursor or an empty result.
     */
    private static Project obtain(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }
        return translate(cursor);
    }

    /**
     * Consumes and closes the cursor. Returns an empty list for no rows and null only for a null
     * cursor.
     */
    private static List<Project> obtainAll(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        List<Project> result = new ArrayList<Project>();
        while (cursor.moveToNext()) {
            Project project = translate(cursor);
            result.add(project);
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    private static Project translate(Cursor cursor) {
        Project project = new Project();
        project.id = cursor.getLong(cursor.getColumnIndex("id"));
        project.name = cursor.getString(cursor.getColumnIndex("name"));
        // The stored integers are mapped back to enums through Visibility.valueOf and
        // TransactionType.valueOf, the reverse of the nativeInt values written by
        // translate(Project).
        project.visibility = Visibility.valueOf(cursor.getInt(cursor.getColumnIndex("visibility")));
        project.nType = TransactionType.valueOf(cursor.getInt(cursor.getColumnIndex("nType")));
        project.nCategoryId = cursor.getLong(cursor.getColumnIndex("nCategoryId"));
        project.nAccountId = cursor.getLong(cursor.getColumnIndex("nAccountId"));
        project.nOutAccountId = cursor.getLong(cursor.getColumnIndex("nOutAccountId"));
        project.nInAccountId = cursor.getLong(cursor.getColumnIndex("nInAccountId"));
        project.nCategoryName = cursor.getString(cursor.getColumnIndex("nCategoryName"));
        project.nAccountName = cursor.getString(cursor.getColumnIndex("nAccountName"));
        project.nOutAccountName = cursor.getString(cursor.getColumnIndex("nOutAccountName"));
        project.nInAccountName = cursor.getString(cursor.getColumnIndex("nInAccountName"));
        project.nTransactionCount = cursor.getInt(cursor.getColumnIndex("nTransactionCount"));
        String nTransactions = cursor.getString(cursor.getColumnIndex("nTransactions"));
        if (!TextUtils.isEmpty(nTransactions)) {
            // The "|" is escaped because split takes a regex. For example, "12.5:100|3.0:200"
            // becomes two entries, which add pairs (12.5, 100) and (3.0, 200). An entry without
            // ":" has no transaction[1] and throws ArrayIndexOutOfBoundsException.
            String[] transactions = nTransactions.split("\\|");
            if (transactions != null && transactions.length > 0) {
                for (int i = 0; i < transactions.length; i++) {
                    String[] transaction = transactions[i].split("\\:");
                    project.add(Double.valueOf(transaction[0]), Long.valueOf(transaction[1]));
                }
            }
        }
        return project;
    }

    private static ContentValues translate(Project project) {
        // A null type is defaulted to EXPENSE on the project itself, not only in the row.
        // visibility must be non-null, since its nativeInt is read below.
        if (project.nType == null) {
            project.nType = TransactionType.EXPENSE;
        }

        ContentValues cv = new ContentValues();
        cv.put("id", project.id);
        cv.put("name", project.name);
        cv.put("visibility", project.visibility.nativeInt);
        cv.put("nType", project.nType.nativeInt);
        cv.put("nCategoryId", project.nCategoryId);
        cv.put("nAccountId", project.nAccountId);
        cv.put("nOutAccountId", project.nOutAccountId);
        cv.put("nInAccountId", project.nInAccountId);
        cv.put("nCategoryName", project.nCategoryName);
        cv.put("nAccountName", project.nAccountName);
        cv.put("nOutAccountName", project.nOutAccountName);
        cv.put("nInAccountName", project.nInAccountName);
        cv.put("nTransactionCount", project.nTransactionCount);
        // With no pairs the nTransactions key is left out. An insert then stores the column's
        // default, and an update leaves the column untouched.
        if (project.nTransactions == null || project.nTransactions.isEmpty()) {
            return cv;
        }
        StringBuilder buf = new StringBuilder();
        int count = project.nTransactions.size();
        for (int i = 0; i < count; i++) {
            Project.TransactionAmount transactionAmount = project.nTransactions.get(i);
            // Pairs (12.5, 100) and (3.0, 200) produce "12.5:100|3.0:200". The separator is
            // skipped after the last entry, so translate(Cursor) sees no empty trailing entry.
            buf.append(transactionAmount.amount).append(":").append(transactionAmount.time);
            if (i < count - 1) {
                buf.append("|");
            }
        }
        if (buf.length() > 0) {
            cv.put("nTransactions", buf.toString());
        }
        return cv;
    }

}
