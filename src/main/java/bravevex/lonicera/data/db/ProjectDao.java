/*
 * Maps Project objects to rows of the Project table and back, and ranks stored projects against a
 * new transaction's amount and time. Reads go through a Cursor that translate(Cursor) turns into a
 * Project, with obtain and obtainAll handling one row or many. Writes go through
 * translate(Project), which builds the ContentValues used by add and update. The history of past
 * amounts and times is packed into one text column as "amount:time" pairs joined by "|", and both
 * translate methods must agree on that format.
 */
package bravevex.lonicera.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.lonicera.data.bean.Project;
import bravevex.lonicera.data.bean.TransactionType;
import bravevex.lonicera.data.bean.Visibility;

public class ProjectDao {


    /**
     * Picks the visible project that scores highest for the given amount and time, limited to
     * transactionType when it is not null. The first row read is kept as a fallback even if it
     * cannot be evaluated. With rows A (not evaluable), B scoring 0.4 and C scoring 0.7 the result
     * is C. With only A the result is A, and with no matching rows it is null.
     */
    public static Project getBestMatchProject(SQLiteDatabase db, TransactionType transactionType, double amount, long transactionTime) {
        // PUBLIC is rejected with an exception before any query runs.
        if (transactionType != null && TransactionType.PUBLIC.equals(transactionType)) {
            throw new UnsupportedOperationException("public type is deprecated.");
        }

        Cursor cursor = null;
        if (transactionType == null) {
            cursor = db.query(ProjectTable.TABLE_NAME, null, "visibility=?",
                    new String[]{String.valueOf(Visibility.VISIBLE.nativeInt)}, null, null, null);
        } else {
            cursor = db.query(ProjectTable.TABLE_NAME, null, "visibility=? and nType=?",
                    new String[]{String.valueOf(Visibility.VISIBLE.nativeInt), String.valueOf(transactionType.nativeInt)}, null, null, null);
        }
        if (cursor != null) {
            Project bestMatchProject = null;
            // Double.MIN_VALUE is the smallest positive double, so a later row replaces the
            // fallback only when its score is above zero.
            double maxScore = Double.MIN_VALUE;
            while (cursor.moveToNext()) {
                Project item = translate(cursor);
                if (bestMatchProject == null) {
                    bestMatchProject = item;
                }
                // A project that cannot be evaluated is skipped for scoring, but it may still be
                // the fallback set just above.
                if (!item.isEvaluable()) {
                    continue;
                }
                double score = item.evaluate(amount, transactionTime);
                if (score > maxScore) {
                    bestMatchProject = item;
                    maxScore = score;
                }

            }
            if (cursor != null) {
                cursor.close();
            }
            return bestMatchProject;
        }
        return null;
    }

    /**
     * Returns every visible project sorted by score for the given amount and time, highest first.
     * Each score is stored in the item's mScore, so callers can read it back. Null is returned
     * only when the query yields no cursor.
     */
    public static List<Project> getBestOrderAll(SQLiteDatabase db, double amount, long transactionTime) {
        Cursor cursor = db.query(ProjectTable.TABLE_NAME, null, "visibility=?",
                new String[]{String.valueOf(Visibility.VISIBLE.nativeInt)}, null, null, null);
        if (cursor != null) {
            List<Project> projects = new ArrayList<Project>();
            while (cursor.moveToNext()) {
                Project item = translate(cursor);
                if (!item.isEvaluable()) {
                    // Non-evaluable projects get Double.MIN_VALUE. This places them below every
                    // positive score but above an evaluable project scoring zero or less.
                    item.mScore = Double.MIN_VALUE;
                } else {
                    item.mScore = item.evaluate(amount, transactionTime);
                }

                projects.add(item);
            }

            if (!projects.isEmpty()) {
                // The comparator orders by descending score, so scores 0.2, 0.9 and 0.5 become
                // 0.9, 0.5 and 0.2. Collections.sort is stable, so projects with equal scores keep
                // the order the query returned them in.
                Collections.sort(projects, new Comparator<Project>() {
                    @Override
                    public int compare(Project lhs, Project rhs) {
                        return (lhs.mScore > rhs.mScore ? -1 : (lhs.mScore < rhs.mScore ? 1 : 0));
                    }
                });
            }

            if (cursor != null) {
                cursor.close();
            }
            return projects;
        }
        return null;
    }

    /**
     * No visibility filter is applied, so hidden projects are returned too.
     */
    public static List<Project> getAll(SQLiteDatabase db) {
        Cursor cursor = db.query(ProjectTable.TABLE_NAME, null, null, null, null, null, null);

        List<Project> projects = obtainAll(cursor);
        if (null != cursor) {
            cursor.close();
        }
        return projects;
    }

    /**
     * translate(Project) also writes project.id into the id column, so the insert uses that value
     * for the row.
     */
    public static void add(SQLiteDatabase db, Project project) {
        db.insert(ProjectTable.TABLE_NAME, null, translate(project));
    }

    /**
     * Rewrites the mapped columns of the row whose id equals project.id. If project.nTransactions
     * is empty, the transaction string is left out of the values, so the stored string stays as it
     * was.
     */
    public static void update(SQLiteDatabase db, Project project) {
        db.update(ProjectTable.TABLE_NAME, translate(project), ProjectTable.ROW_ID + "=?",
                new String[]{String.valueOf(project.id)});
    }

    public static void updateName(SQLiteDatabase db, Project project) {
        ContentValues cv = new ContentValues();
        cv.put(ProjectTable.NAME, project.name);
        db.update(ProjectTable.TABLE_NAME, cv, ProjectTable.ROW_ID + "=?",
                new String[]{String.valueOf(project.id)});
    }

    /**
     * Looks the id up first and updates when a row exists, otherwise it inserts. The lookup
     * ignores visibility, so a hidden project with the same id is updated rather than added again.
     */
    public static void addOrUpdate(SQLiteDatabase db, Project project) {
        Project exists = find(db, project.id);
        if (exists != null) {
            project.id = exists.id;
            update(db, project);
        } else {
            add(db, project);
        }
    }

    /**
     * Only visible projects match. When several share the name, the first row the query returns
     * wins.
     */
    public static Project findByName(SQLiteDatabase db, String name) {
        Cursor cursor = db.query(ProjectTable.TABLE_NAME, null, ProjectTable.NAME + "=? and " + ProjectTable.VISIBILITY + "=?",
                new String[]{name, String.valueOf(Visibility.VISIBLE.nativeInt)}, null, null, null);
        Project item = obtain(cursor);
        if (null != cursor) {
            cursor.close();
        }
        return item;
    }

    /**
     * All inserts run in one transaction and are committed together. If an add throws,
     * setTransactionSuccessful is skipped and endTransaction rolls back every insert made so far.
     * A null list commits an empty transaction.
     */
    public static void addAll(SQLiteDatabase db, List<Project> projects) {
        db.beginTransaction();
        try {
            for (int i = 0; projects != null && i < projects.size(); i++) {
                add(db, projects.get(i));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Changes only the visibility column. Hidden projects drop out of getBestMatchProject,
     * getBestOrderAll and findByName, but getAll and find still return them.
     */
    public static void setVisibility(SQLiteDatabase db, long id, Visibility visibility) {
        ContentValues cv = new ContentValues();
        cv.put(ProjectTable.VISIBILITY, visibility.nativeInt);
        db.update(ProjectTable.TABLE_NAME, cv, ProjectTable.ROW_ID + "=?",
                new String[]{String.valueOf(id)});
    }

    public static void delete(SQLiteDatabase db, long id) {
        db.delete(ProjectTable.TABLE_NAME, ProjectTable.ROW_ID + "=?", new String[]{String.valueOf(id)});
    }

    public static void deleteAll(SQLiteDatabase db) {
        db.delete(ProjectTable.TABLE_NAME, null, null);
    }

    public static Project find(SQLiteDatabase db, long id) {
        Cursor cursor = db.query(ProjectTable.TABLE_NAME, null, ProjectTable.ROW_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null);
        Project project = obtain(cursor);
        if (null != cursor) {
            cursor.close();
        }
        return project;
    }

    /**
     * Reads only the first row. When there is a row, the cursor is left open for the caller to
     * close; when there is none, it is closed here.
     */
    private static Project obtain(Cursor cursor) {
        if (null != cursor) {
            if (cursor.moveToNext()) {
                return translate(cursor);
            } else {
                cursor.close();
            }
        }
        return null;
    }

    private static List<Project> obtainAll(Cursor cursor) {
        if (null != cursor) {
            List<Project> projects = new ArrayList<>();
            while (cursor.moveToNext()) {
                Project project = translate(cursor);
                projects.add(project);
            }
            if (null != cursor) {
                cursor.close();
            }
            return projects;
        }
        return null;
    }


    /**
     * Fills a Project from the cursor's current row by column name, so the cursor must already be
     * positioned on a row.
     */
    private static Project translate(Cursor cursor) {
        Project project = new Project();
        project.id = cursor.getLong(cursor.getColumnIndex(ProjectTable.ROW_ID));
        project.name = cursor.getString(cursor.getColumnIndex(ProjectTable.NAME));
        project.visibility = Visibility.valueOf(cursor.getInt(cursor.getColumnIndex(ProjectTable.VISIBILITY)));
        project.nType = TransactionType.valueOf(cursor.getInt(cursor.getColumnIndex(ProjectTable.nTYPE)));
        project.nCategoryId = cursor.getLong(cursor.getColumnIndex(ProjectTable.nCATEGORY_ID));
        project.nAccountId = cursor.getLong(cursor.getColumnIndex(ProjectTable.nACCOUNT_ID));
        project.nOutAccountId = cursor.getLong(cursor.getColumnIndex(ProjectTable.nOUT_ACCOUNT_ID));
        project.nInAccountId = cursor.getLong(cursor.getColumnIndex(ProjectTable.nIN_ACCOUNT_ID));
        project.nCategoryName = cursor.getString(cursor.getColumnIndex(ProjectTable.nCATEGORY_NAME));
        project.nAccountName = cursor.getString(cursor.getColumnIndex(ProjectTable.nACCOUNT_NAME));
        project.nOutAccountName = cursor.getString(cursor.getColumnIndex(ProjectTable.nOUT_ACCOUNT_NAME));
        project.nInAccountName = cursor.getString(cursor.getColumnIndex(ProjectTable.nIN_ACCOUNT_NAME));

        // Decodes the packed history. "12.5:1000|3.0:2000" splits on "|" into two entries, and
        // each splits on ":" into amount 12.5 with time 1000 and amount 3.0 with time 2000. These
        // are added in stored order through project.add. A null or empty column leaves the project
        // with no entries.
        String nTransactions = cursor.getString(cursor.getColumnIndex(ProjectTable.nTRANSACTIONS));
        if (!TextUtils.isEmpty(nTransactions)) {
            String[] array = nTransactions.split("\\|");
            if (array != null && array.length > 0) {
                for (int i = 0; i < array.length; i++) {
                    String str = array[i];
                    String[] strs = str.split("\\:");
                    project.add(Double.valueOf(strs[0]), Long.valueOf(strs[1]));
                }
            }
        }

        return project;
    }

    /**
     * Also sets the project's nType to EXPENSE when it is null, so the caller's object is changed
     * as a side effect.
     */
    private static ContentValues translate(Project project) {
        if (project.nType == null) {
            project.nType = TransactionType.EXPENSE;
        }
        ContentValues cv = new ContentValues();
        cv.put(ProjectTable.ROW_ID, project.id);
        cv.put(ProjectTable.NAME, project.name);
        cv.put(ProjectTable.VISIBILITY, project.visibility.nativeInt);
        cv.put(ProjectTable.nTYPE, project.nType.nativeInt);
        cv.put(ProjectTable.nCATEGORY_ID, project.nCategoryId);
        cv.put(ProjectTable.nACCOUNT_ID, project.nAccountId);
        cv.put(ProjectTable.nOUT_ACCOUNT_ID, project.nOutAccountId);
        cv.put(ProjectTable.nIN_ACCOUNT_ID, project.nInAccountId);
        cv.put(ProjectTable.nCATEGORY_NAME, project.nCategoryName);
        cv.put(ProjectTable.nACCOUNT_NAME, project.nAccountName);
        cv.put(ProjectTable.nOUT_ACCOUNT_NAME, project.nOutAccountName);
        cv.put(ProjectTable.nIN_ACCOUNT_NAME, project.nInAccountName);
        // Encodes nTransactions as amount and time joined by ":", with "|" between entries and
        // none after the last. This is the same format translate(Cursor) splits. A null or empty
        // list leaves the column out of the values altogether.
        if (project.nTransactions != null && !project.nTransactions.isEmpty()) {
            StringBuilder buf = new StringBuilder();
            for (int i = 0, count = project.nTransactions.size(); i < count; i++) {
                Project.TransactionAmount tf = project.nTransactions.get(i);
                buf.append(tf.amount + ":" + tf.time);
                if (i < count - 1) {
                    buf.append("|");
                }
            }
            if (buf.length() > 0) {
                cv.put(ProjectTable.nTRANSACTIONS, buf.toString());
            }
        }
        return cv;
    }

    /**
     * Column names shared by every query and by both translate methods in this class.
     */
    public static class ProjectTable {
        public static final String TABLE_NAME = "Project";

        public static final String ROW_ID = "id";
        public static final String NAME = "name";
        public static final String VISIBILITY = "visibility";


        public static final String nTYPE = "nType";//参照交易的类型
        public static final String nCATEGORY_ID = "nCategoryId";//参照交易的分类ID
        public static final String nACCOUNT_ID = "nAccountId";//参照交易的账户ID
        public static final String nOUT_ACCOUNT_ID = "nOutAccountId";//参照交易的转出账户ID
        public static final String nIN_ACCOUNT_ID = "nInAccountId";//参照交易的转入账户ID
        public static final String nCATEGORY_NAME = "nCategoryName";//参照交易的分类名称
        public static final String nACCOUNT_NAME = "nAccountName";//参照交易的账户名称
        public static final String nOUT_ACCOUNT_NAME = "nOutAccountName";//参照交易的转出账户名称
        public static final String nIN_ACCOUNT_NAME = "nInAccountName";//参照交易的转入账户名称
        public static final String nTRANSACTIONS = "nTransactions";//参照交易的金额:时间  : 竖线分隔
    }
}
