/*
 * Reads and writes rows of the UserTransaction SQLite table and builds statistics from them,
 * turning each row into a Transaction through translate(Cursor) and back into column values
 * through translate(Transaction). Query methods either bind arguments to raw SQL or assemble a
 * where clause from a TransactionView filter, then hand the cursor to obtain, obtainAll or their
 * own loops, which close it. Time ranges are compared against datePosted in seconds, so
 * millisecond inputs are divided by 1000, while nYear, nMonth and nDay hold the calendar day used
 * for grouping. Tag links live in a separate store handled by TransactionTagDao and TagDao, and
 * add, update and delete keep them in step with the transaction row. Rows also carry copies of
 * names and parent ids (nCategoryName, nProjectName, nParentCategoryId and others), which the
 * statistics queries group and label by directly, with no joins.
 */
package bravevex.lonicera.db.work;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import androidx.collection.LongSparseArray;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.bean.CategoryStat;
import bravevex.lonicera.model.SimpleDate;
import bravevex.lonicera.bean.MerchantStat;
import bravevex.lonicera.bean.Month;
import bravevex.lonicera.data.bean.MonthStat;
import bravevex.lonicera.bean.Project;
import bravevex.lonicera.bean.ProjectStat;
import bravevex.lonicera.bean.Tag;
import bravevex.lonicera.bean.Transaction;
import bravevex.lonicera.bean.TransactionTag;
import bravevex.lonicera.bean.TransactionType;
import bravevex.lonicera.bean.TransactionView;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.utils.LongIdGenerator;

/**
 * 交易记录数据访问对象
 */
public class TransactionDao {
    /**
     * Draws ids from LongIdGenerator until one matches no stored row. Each probe is a full find,
     * which also loads that row's tags, and the loop ends on the first id whose lookup returns
     * null, so the returned id is unused at the moment of the check.
     */
    public static long nextId(SQLiteDatabase db) {
        long id = LongIdGenerator.next();
        while (find(db, id) != null) {
            id = LongIdGenerator.next();
        }
        return id;
    }

    /**
     * 获取最近的交易
     *
     * @param db
     * @param count 最多返回的交易条数
     * @return
     */
    public static List<Transaction> getRecentTransactions(SQLiteDatabase db, int count) {
        // Newest first by datePosted; count is bound as a string for the limit clause, and
        // obtainAll closes the cursor and returns an empty list when nothing matches, or null when
        // the query gives no cursor.
        Cursor cursor = db.rawQuery("select * from UserTransaction order by datePosted desc limit ?",
                new String[]{String.valueOf(count)});
        return obtainAll(cursor);
    }

    /**
     * 获取今日的交易记录
     * 按时间降序排列，最新的排在前面
     *
     * @param db
     * @return
     */
    public static List<Transaction> getTodayTransactions(SQLiteDatabase db) {
        // datePosted holds seconds, so the millisecond bounds from DateUtils are divided by 1000
        // and narrowed to int before being compared inclusively on both ends.
        int startTime = (int) (DateUtils.getStartOfToday() / 1000);//大于等于
        int endTime = (int) (DateUtils.getEndOfToday() / 1000);//小于等于
        Cursor cursor = db.rawQuery("select * from UserTransaction"
                        + " where datePosted>=? and datePosted<=? order by datePosted desc",
                new String[]{String.valueOf(startTime), String.valueOf(endTime)});
        return obtainAll(cursor);
    }

    /**
     * 获取今日交易记录条数
     *
     * @param db
     * @return
     */
    public static int getTodayTransactionsCount(SQLiteDatabase db) {
        int startTime = (int) (DateUtils.getStartOfToday() / 1000);//大于等于
        int endTime = (int) (DateUtils.getEndOfToday() / 1000);//小于等于
        // Same inclusive seconds range as getTodayTransactions, but counted in SQL; the aliased
        // count column is read from the single result row, and 0 is returned when the cursor is
        // null or has no row.
        Cursor cursor = db.rawQuery("select count(*) as count from UserTransaction"
                + " where datePosted>=? and datePosted<=?", new String[]{String.valueOf(startTime), String.valueOf(endTime)});
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                count = cursor.getInt(cursor.getColumnIndex("count"));
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * 获取未分类的交易记录
     *
     * @param db
     * @param limit     限制条数
     * @param startTime 开始时间(含)
     * @param endTime   结束时间(含)
     * @return
     */
    public static List<Transaction> getUncategorizedTransactions(SQLiteDatabase db, int limit,
                                                                 int startTime, int endTime) {
        // A categoryId of zero or less marks a row with no category. Unlike the other list queries
        // this one orders by createTime rather than datePosted, still newest first, and caps the
        // result at limit rows.
        Cursor cursor = db.rawQuery("select * from UserTransaction"
                        + " where categoryId<=0 and datePosted>=? and datePosted <=?  order by createTime"
                        + " desc limit ?", new String[]{String.valueOf(startTime), String.valueOf(endTime),
                        String.valueOf(limit)});
        return obtainAll(cursor);
    }

    /**
     * 查询与关键字相关的交易记录，按时间降序排列，最新的排在前面
     *
     * @param db
     * @param keyword 关键字
     * @return key为日期，value为交易记录清单
     */
    public static Map<SimpleDate, List<Transaction>> search(SQLiteDatabase db, String keyword) {
        // Loads every row newest first and filters in memory: a row is kept when
        // Transaction.search matches the keyword or, failing that, when the tag search returned a
        // link for its id.
        Cursor cursor = db.query("UserTransaction", null, null, null,
                null, null, "datePosted desc");
        if (cursor != null) {
            Map<SimpleDate, List<Transaction>> daily = new LinkedHashMap<>();
            // Tag matches are keyed by transaction id, so a row whose own text does not match can
            // still be kept because one of its tags does; a null result means only text matches
            // count.
            LongSparseArray<TransactionTag> tts = TransactionTagDao.search(db, keyword);
            while (cursor.moveToNext()) {
                Transaction transaction = translate(cursor);
                if (!transaction.search(keyword)) {
                    if (tts == null || tts.get(transaction.id) == null) {
                        continue;
                    }
                }

                // Rows are bucketed by their stored calendar day. Since LinkedHashMap keeps
                // insertion order and rows arrive newest first, the days come out newest first
                // too, and each day's list keeps the same order. The lookup depends on SimpleDate
                // comparing equal by value.
                SimpleDate day = new SimpleDate(transaction.nYear, transaction.nMonth, transaction.nDay);
                List<Transaction> transactions = daily.get(day);
                if (transactions == null) {
                    transactions = new ArrayList<>();
                    daily.put(day, transactions);
                }
                transactions.add(transaction);
            }
            if (cursor != null) {
                cursor.close();
            }
            return daily;
        }

        // Null only when the query yields no cursor; a search with no matches gives an empty map
        // instead.
        return null;
    }

    /**
     * 查询交易记录，按时间降序排列，最新的排在前面
     *
     * @param db
     * @param filter 过滤条件
     * @return key为日期，value为交易记录清单
     */
    public static Map<SimpleDate, List<Transaction>> getTransactions(SQLiteDatabase db, TransactionView filter) {
        // Builds a where clause by appending one condition per set filter field, joined with and.
        // isParamExist records whether a condition already sits in the builder, so the joiner is
        // only placed between conditions and never at the start. Values are written into the SQL
        // text directly rather than bound as arguments.
        StringBuilder builder = new StringBuilder();
        boolean isParamExist = false;

        // A null type leaves the type unconstrained; otherwise the enum is compared through its
        // nativeInt, the same value translate writes.
        if (filter.type != null) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("type=" + filter.type.nativeInt);
            isParamExist = true;
        }

        if (filter.startTime > 0) {
            if (isParamExist) {
                builder.append(" and ");
            }
            // Filter times are milliseconds and datePosted is seconds, e.g. 1700000000999 becomes
            // 1700000000; both ends of the range are inclusive and a value of 0 or less leaves
            // that end open.
            builder.append("datePosted>=" + (int) (filter.startTime / 1000));
            isParamExist = true;
        }

        if (filter.endTime > 0) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("datePosted<=" + (int) (filter.endTime / 1000));
            isParamExist = true;
        }

        // Year, month and day are compared against the stored calendar fields; a value of 0 or
        // less leaves that field unconstrained, so any combination of the three can be used.
        if (filter.year > 0) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("nYear=" + filter.year);
            isParamExist = true;
        }

        if (filter.month > 0) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("nMonth=" + filter.month);
            isParamExist = true;
        }

        if (filter.day > 0) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("nDay=" + filter.day);
            isParamExist = true;
        }

        // The uncategorized flag takes precedence: when it is set, categoryIds is ignored entirely
        // and only rows with categoryId of zero or less match.
        if (filter.isUncategorized) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("categoryId<=0");
            isParamExist = true;
        } else {
            if (filter.categoryIds != null && !filter.categoryIds.isEmpty()) {
                if (isParamExist) {
                    builder.append(" and ");
                }
                //分类
                StringBuilder categoryIdsBuilder = new StringBuilder();
                // Two lists are built: every id for the categoryId test, and only the positive ids
                // for the nParentCategoryId test. A comma follows a positive id whenever it is not
                // last in the whole list, so trailing non-positive ids can leave one dangling
                // comma, removed below. Example: ids 5, 7, -1 give (5,7,-1) and (5,7).
                StringBuilder parentCategoryIdsBuilder = new StringBuilder();
                boolean isContainParentCategory = false;

                categoryIdsBuilder.append("(");
                parentCategoryIdsBuilder.append("(");
                for (int i = 0; i < filter.categoryIds.size(); i++) {
                    long categoryId = filter.categoryIds.get(i);
                    categoryIdsBuilder.append(categoryId);
                    if (i < filter.categoryIds.size() - 1) {
                        categoryIdsBuilder.append(",");
                    }

                    if (categoryId > 0) {
                        isContainParentCategory = true;
                        parentCategoryIdsBuilder.append(categoryId);
                        if (i < filter.categoryIds.size() - 1) {
                            parentCategoryIdsBuilder.append(",");
                        }
                    }
                }
                categoryIdsBuilder.append(")");

                // With no positive ids the parent list is just "(" and becomes "()"; it is then
                // unused because isContainParentCategory stays false and only the plain categoryId
                // test is written.
                if (parentCategoryIdsBuilder.charAt(parentCategoryIdsBuilder.length() - 1) == ',') {
                    parentCategoryIdsBuilder.deleteCharAt(parentCategoryIdsBuilder.length() - 1);
                }
                parentCategoryIdsBuilder.append(")");

                // Including subcategories widens the match to rows whose stored parent id is in
                // the list, e.g. (categoryId in (5) or nParentCategoryId in (5)); the outer
                // parentheses keep the or from binding with the neighbouring and conditions.
                if (filter.isContainSubCategories && isContainParentCategory) {
                    builder.append("(categoryId in "
                            + categoryIdsBuilder.toString() + " or nParentCategoryId"
                            + " in " + parentCategoryIdsBuilder.toString() + ")");
                } else {
                    builder.append("categoryId in " + categoryIdsBuilder.toString());
                }
                isParamExist = true;
            }
        }


        // The three account fields are tested separately against their own columns, so setting
        // accountId does not match rows that only reference the account as outAccountId or
        // inAccountId.
        if (filter.accountId > 0) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("accountId=" + filter.accountId);
            isParamExist = true;
        }
        if (filter.outAccountId > 0) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("outAccountId=" + filter.outAccountId);
            isParamExist = true;
        }
        if (filter.inAccountId > 0) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("inAccountId=" + filter.inAccountId);
            isParamExist = true;
        }
        // Hidden rows are excluded unless the filter asks for them, so this condition is present
        // with a default filter.
        if (!filter.isContainHidden) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("nIsHidden=0");
            isParamExist = true;
        }

        if (filter.merchantId > 0) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("merchantId=" + filter.merchantId);
            isParamExist = true;
        }

        // projectId is tested for null rather than for a positive value, so a non-null 0 still
        // adds projectId=0.
        if (filter.projectId != null) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("projectId=" + filter.projectId);
            isParamExist = true;
        }

        if (!TextUtils.isEmpty(filter.extraSelections)) {
            if (isParamExist) {
                builder.append(" and ");
            }
            // Free-form SQL from the filter is wrapped in parentheses so an or inside it cannot
            // escape the surrounding and chain.
            builder.append("(" + filter.extraSelections + ")");
            isParamExist = true;
        }

        if (filter.tagId > 0) {
            // Tag filtering is resolved first into the list of transaction ids linked to the tag
            // and then expressed as id in (...). With no linked ids the list is empty, id in (),
            // which SQLite accepts and which matches no row, so the whole result is empty.
            List<Long> transactionIds = TransactionTagDao.getTransactionIds(db, filter.tagId);
            if (isParamExist) {
                builder.append(" and ");
            }
            // The leading space stays in the text; trim below removes it when this is the only
            // condition.
            builder.append(" id in (");
            if (transactionIds != null && !transactionIds.isEmpty()) {
                for (int i = 0; i < transactionIds.size(); ++i) {
                    builder.append(transactionIds.get(i));
                    if (i < transactionIds.size() - 1) {
                        builder.append(",");
                    }
                }
            }
            builder.append(")");
        }

        // When no filter field is set the selection is empty after trim, and the query then
        // returns every row of the table.
        String selection = builder.toString().trim();
        Cursor cursor = db.query("UserTransaction", null, selection,
                null, null, null, "datePosted desc");
        if (cursor != null) {
            // Grouped by day exactly as in search: rows arrive newest first and go into one list
            // per SimpleDate in that order.
            Map<SimpleDate, List<Transaction>> daily = new LinkedHashMap<>();
            while (cursor.moveToNext()) {
                Transaction transaction = translate(cursor);
                SimpleDate day = new SimpleDate(transaction.nYear, transaction.nMonth, transaction.nDay);
                List<Transaction> transactions = daily.get(day);
                if (transactions == null) {
                    transactions = new ArrayList<>();
                    daily.put(day, transactions);
                }
                transactions.add(transaction);
            }
            if (cursor != null) {
                cursor.close();
            }
            return daily;
        }

        // Null only when the query yields no cursor; a filter with no matches returns an empty
        // map.
        return null;
    }

    /**
     * 分页查询交易记录，按时间降序排列，最新的排在前面
     *
     * @param db
     * @param filter   过滤条件
     * @param pageNo   页码，从0开始
     * @param pageSize 每页数据条数，必须大于0
     * @return
     */
    public static List<Transaction> getPage(SQLiteDatabase db, TransactionView filter, int pageNo, int pageSize) {
        // Assembles the same where clause, field for field, as getTransactions. A change to the
        // filter rules has to be made in getTransactions, getPage and getCount alike, or pages,
        // counts and day lists would disagree on which rows match.
        StringBuilder builder = new StringBuilder();
        boolean isParamExist = false;

        if (filter.type != null) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("type=" + filter.type.nativeInt);
            isParamExist = true;
        }

        if (filter.startTime > 0) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("datePosted>=" + (int) (filter.startTime / 1000));
            isParamExist = true;
        }

        if (filter.endTime > 0) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("datePosted<=" + (int) (filter.endTime / 1000));
            isParamExist = true;
        }

        if (filter.year > 0) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("nYear=" + filter.year);
            isParamExist = true;
        }

        if (filter.month > 0) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("nMonth=" + filter.month);
            isParamExist = true;
        }

        if (filter.day > 0) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("nDay=" + filter.day);
            isParamExist = true;
        }

        // As in getTransactions, the uncategorized flag overrides the category id list.
        if (filter.isUncategorized) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("categoryId<=0");
            isParamExist = true;
        } else {
            if (filter.categoryIds != null && !filter.categoryIds.isEmpty()) {
                if (isParamExist) {
                    builder.append(" and ");
                }
                //分类
                StringBuilder categoryIdsBuilder = new StringBuilder();
                // The parent list holds only the positive ids, with a dangling comma trimmed after
                // the loop when the list ends in non-positive ids.
                StringBuilder parentCategoryIdsBuilder = new StringBuilder();
                boolean isContainParentCategory = false;

                categoryIdsBuilder.append("(");
                parentCategoryIdsBuilder.append("(");
                for (int i = 0; i < filter.categoryIds.size(); i++) {
                    long categoryId = filter.categoryIds.get(i);
                    categoryIdsBuilder.append(categoryId);
                    if (i < filter.categoryIds.size() - 1) {
                        categoryIdsBuilder.append(",");
                    }

                    if (categoryId > 0) {
                        isContainParentCategory = true;
                        parentCategoryIdsBuilder.append(categoryId);
                        if (i < filter.categoryIds.size() - 1) {
                            parentCategoryIdsBuilder.append(",");
                        }
                    }
                }
                categoryIdsBuilder.append(")");

                if (parentCategoryIdsBuilder.charAt(parentCategoryIdsBuilder.length() - 1) == ',') {
                    parentCategoryIdsBuilder.deleteCharAt(parentCategoryIdsBuilder.length() - 1);
                }
                parentCategoryIdsBuilder.append(")");

                if (filter.isContainSubCategories && isContainParentCategory) {
                    builder.append("(categoryId in "
                            + categoryIdsBuilder.toString() + " or nParentCategoryId"
                            + " in " + parentCategoryIdsBuilder.toString() + ")");
                } else {
                    builder.append("categoryId in " + categoryIdsBuilder.toString());
                }
                isParamExist = true;
            }
        }


        if (filter.accountId > 0) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("accountId=" + filter.accountId);
            isParamExist = true;
        }
        if (filter.outAccountId > 0) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("outAccountId=" + filter.outAccountId);
            isParamExist = true;
        }
        if (filter.inAccountId > 0) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("inAccountId=" + filter.inAccountId);
            isParamExist = true;
        }
        if (!filter.isContainHidden) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("nIsHidden=0");
            isParamExist = true;
        }

        if (filter.merchantId > 0) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("merchantId=" + filter.merchantId);
            isParamExist = true;
        }

        if (filter.projectId != null) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("projectId=" + filter.projectId);
            isParamExist = true;
        }

        if (!TextUtils.isEmpty(filter.extraSelections)) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("(" + filter.extraSelections + ")");
            isParamExist = true;
        }

        // Tag ids are resolved up front; a tag with no linked transactions yields id in () and so
        // an empty page.
        if (filter.tagId > 0) {
            List<Long> transactionIds = TransactionTagDao.getTransactionIds(db, filter.tagId);
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append(" id in (");
            if (transactionIds != null && !transactionIds.isEmpty()) {
                for (int i = 0; i < transactionIds.size(); ++i) {
                    builder.append(transactionIds.get(i));
                    if (i < transactionIds.size() - 1) {
                        builder.append(",");
                    }
                }
            }
            builder.append(")");
        }

        String selection = builder.toString().trim();
        // The limit string is offset,count: pageNo 2 with pageSize 20 gives "40,20", skipping 40
        // rows and returning at most 20. Ordering by datePosted desc puts the newest matching rows
        // on page 0.
        Cursor cursor = db.query("UserTransaction", null, selection,
                null, null, null, "datePosted desc",
                (pageNo * pageSize) + "," + pageSize);
        if (cursor != null) {
            List<Transaction> transactions = new ArrayList<>();
            while (cursor.moveToNext()) {
                Transaction transaction = translate(cursor);
                transactions.add(transaction);
            }
            if (cursor != null) {
                cursor.close();
            }
            return transactions;
        }

        // Null only when the query yields no cursor; a page past the end returns an empty list.
        return null;
    }

    /**
     * 获取交易记录数
     *
     * @param db
     * @param filter 过滤条件
     * @return
     */
    public static int getCount(SQLiteDatabase db, TransactionView filter) {
        // Counts rows matching the same where clause as getTransactions and getPage, so a caller
        // can use it to size pages for the same filter.
        StringBuilder builder = new StringBuilder();
        boolean isParamExist = false;

        if (filter.type != null) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("type=" + filter.type.nativeInt);
            isParamExist = true;
        }

        if (filter.startTime > 0) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("datePosted>=" + (int) (filter.startTime / 1000));
            isParamExist = true;
        }

        if (filter.endTime > 0) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("datePosted<=" + (int) (filter.endTime / 1000));
            isParamExist = true;
        }

        if (filter.year > 0) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("nYear=" + filter.year);
            isParamExist = true;
        }

        if (filter.month > 0) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("nMonth=" + filter.month);
            isParamExist = true;
        }

        if (filter.day > 0) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("nDay=" + filter.day);
            isParamExist = true;
        }

        // As in the other two filter queries, the uncategorized flag overrides the category id
        // list.
        if (filter.isUncategorized) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("categoryId<=0");
            isParamExist = true;
        } else {
            if (filter.categoryIds != null && !filter.categoryIds.isEmpty()) {
                if (isParamExist) {
                    builder.append(" and ");
                }
                //分类
                StringBuilder categoryIdsBuilder = new StringBuilder();
                StringBuilder parentCategoryIdsBuilder = new StringBuilder();
                boolean isContainParentCategory = false;

                categoryIdsBuilder.append("(");
                parentCategoryIdsBuilder.append("(");
                for (int i = 0; i < filter.categoryIds.size(); i++) {
                    long categoryId = filter.categoryIds.get(i);
                    categoryIdsBuilder.append(categoryId);
                    if (i < filter.categoryIds.size() - 1) {
                        categoryIdsBuilder.append(",");
                    }

                    if (categoryId > 0) {
                        isContainParentCategory = true;
                        parentCategoryIdsBuilder.append(categoryId);
                        if (i < filter.categoryIds.size() - 1) {
                            parentCategoryIdsBuilder.append(",");
                        }
                    }
                }
                categoryIdsBuilder.append(")");

                if (parentCategoryIdsBuilder.charAt(parentCategoryIdsBuilder.length() - 1) == ',') {
                    parentCategoryIdsBuilder.deleteCharAt(parentCategoryIdsBuilder.length() - 1);
                }
                parentCategoryIdsBuilder.append(")");

                if (filter.isContainSubCategories && isContainParentCategory) {
                    builder.append("(categoryId in "
                            + categoryIdsBuilder.toString() + " or nParentCategoryId"
                            + " in " + parentCategoryIdsBuilder.toString() + ")");
                } else {
                    builder.append("categoryId in " + categoryIdsBuilder.toString());
                }
                isParamExist = true;
            }
        }


        if (filter.accountId > 0) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("accountId=" + filter.accountId);
            isParamExist = true;
        }
        if (filter.outAccountId > 0) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("outAccountId=" + filter.outAccountId);
            isParamExist = true;
        }
        if (filter.inAccountId > 0) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("inAccountId=" + filter.inAccountId);
            isParamExist = true;
        }
        if (!filter.isContainHidden) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("nIsHidden=0");
            isParamExist = true;
        }

        if (filter.merchantId > 0) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("merchantId=" + filter.merchantId);
            isParamExist = true;
        }

        if (filter.projectId != null) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("projectId=" + filter.projectId);
            isParamExist = true;
        }

        if (!TextUtils.isEmpty(filter.extraSelections)) {
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append("(" + filter.extraSelections + ")");
            isParamExist = true;
        }

        // Same tag-to-id expansion as the other filter queries; a tag with no links gives a count
        // of 0.
        if (filter.tagId > 0) {
            List<Long> transactionIds = TransactionTagDao.getTransactionIds(db, filter.tagId);
            if (isParamExist) {
                builder.append(" and ");
            }
            builder.append(" id in (");
            if (transactionIds != null && !transactionIds.isEmpty()) {
                for (int i = 0; i < transactionIds.size(); ++i) {
                    builder.append(transactionIds.get(i));
                    if (i < transactionIds.size() - 1) {
                        builder.append(",");
                    }
                }
            }
            builder.append(")");
        }

        String selection = builder.toString().trim();
        // Rows are counted by stepping through the full result rather than with count(*), so every
        // matching row is fetched; the order clause has no effect on the count.
        Cursor cursor = db.query("UserTransaction", null, selection,
                null, null, null, "datePosted desc");
        if (cursor != null) {
            int count = 0;
            while (cursor.moveToNext()) {
                count++;
            }

            if (cursor != null) {
                cursor.close();
            }
            return count;
        }

        // 0 when the query yields no cursor.
        return 0;
    }

    /**
     * 将标签更新到交易记录上
     *
     * @param db
     * @param transactionId 交易记录Id
     * @param tags          标签清单，如果为空表示要清空之前的标签
     */
    public static void updateTags(SQLiteDatabase db, long transactionId, List<Tag> tags) {
        // Existing links are deleted before anything else, so the tag set is replaced, not merged,
        // and a null or empty list leaves the transaction with no tags.
        TransactionTagDao.delete(db, transactionId);

        if (tags == null || tags.isEmpty()) {
            return;
        }
        for (int i = 0; i < tags.size(); i++) {
            Tag tag = tags.get(i);
            TransactionTag ttag = new TransactionTag();
            // Each link gets its own id from TransactionTagDao and stores a copy of the tag name
            // alongside the tag id and the transaction id.
            ttag.id = TransactionTagDao.nextId(db);
            ttag.tagId = tag.id;
            ttag.nTagName = tag.name;
            ttag.transactionId = transactionId;
            TransactionTagDao.add(db, ttag);
        }
    }

    /**
     * 获取指定的分类（含其子分类）在指定年份、月份的金额总和
     *
     * @param db
     * @param categoryId
     * @param year
     * @param month
     * @return
     */
    public static double getCategoryAmount(SQLiteDatabase db, long categoryId, int year, int month) {
        // Matches the category itself plus every row whose stored parent id equals it, for one
        // year and month, skipping hidden rows. The type is not restricted, so rows of every type
        // are summed with their own signs.
        Cursor cursor = db.rawQuery("select sum(nBaseAmount)"
                        + " as amount from UserTransaction"
                        + " where (categoryId=? or "
                        + "nParentCategoryId=?) "
                        + " and nYear=? "
                        + " and nMonth=? "
                        + " and nIsHidden=0 ",
                new String[]{String.valueOf(categoryId), String.valueOf(categoryId),
                        String.valueOf(year), String.valueOf(month)});

        // With no matching rows sum() yields NULL, which getDouble reads as 0, so an empty month
        // returns 0.
        double amount = 0;
        if (cursor == null) {
            return amount;
        }

        if (cursor.moveToNext()) {
            amount = cursor.getDouble(cursor.getColumnIndex("amount"));
        }

        if (cursor != null) {
            cursor.close();
        }
        return amount;
    }

    /**
     * 获取指定类型的金额总和
     *
     * @param db
     * @param type 指定的类型
     * @return
     */
    public static double getTypeTotalAmount(SQLiteDatabase db, TransactionType type) {
        // Sums nBaseAmount across the whole table for one type, with no date bound and with hidden
        // rows included.
        Cursor cursor = db.rawQuery("select sum(nBaseAmount)"
                        + " as amount from UserTransaction"
                        + " where type=?",
                new String[]{String.valueOf(type.nativeInt)});

        double amount = 0;
        if (cursor == null) {
            return amount;
        }

        if (cursor.moveToNext()) {
            amount = cursor.getDouble(cursor.getColumnIndex("amount"));
        }

        if (cursor != null) {
            cursor.close();
        }
        return amount;
    }

    /**
     * 获取指定月份的分类消费统计数据
     *
     * @param db
     * @param year             年
     * @param month            月（从0开始）
     * @param isContainIncome  是否包含收入
     * @param topN             取前topN的分类，其它的归成一类“其它”，>0有效
     * @return
     */
    public static ArrayList<CategoryStat> getCategorySpendingStats(SQLiteDatabase db, int year, int month,
                                                                   boolean isContainIncome, int topN) {
        // start.set keeps the current time of day. The calendar is adjusted by DateUtils and read
        // as startTime, then adjusted again by setToPeriodEnd on the same instance, which is why
        // startTime must be read before the second call. Both values stay in milliseconds until
        // the overload divides them.
        Calendar start = Calendar.getInstance();
        start.set(year, month, 1);
        DateUtils.setDayOfMonthStart(start, 1);
        long startTime = start.getTimeInMillis();

        DateUtils.setToPeriodEnd(start, 1);
        long endTime = start.getTimeInMillis();

        return getCategorySpendingStats(db, startTime, endTime, isContainIncome, topN);
    }

    /**
     * 获取指定时间段内的分类消费统计数据
     *
     * @param db
     * @param startTime       开始时间
     * @param endTime         结束时间
     * @param isContainIncome 是否包含收入
     * @param topN            取前topN的分类，其它的归成一类“其它”，>0有效
     * @return
     */
    public static ArrayList<CategoryStat> getCategorySpendingStats(SQLiteDatabase db, long startTime,
                                                                   long endTime, boolean isContainIncome, int topN) {
        Cursor cursor;
        // Without income only rows whose own amount is negative are grouped; with income every
        // non-hidden row in the range is. Either way there is one result row per categoryId, and
        // the range is inclusive in seconds.
        if (!isContainIncome) {
            cursor = db.rawQuery("select count(*) as numTransactions,sum("
                            + "nBaseAmount) as amount,nYear,"
                            + "nMonth,categoryId,"
                            + "nParentCategoryId,nParentCategoryName,"
                            + "nCategoryName"
                            + " from UserTransaction"
                            + " where datePosted>=?  and datePosted"
                            + "<=?  "
                            + " and nIsHidden=0"
                            + " and amount<0"
                            + " group by categoryId",
                    new String[]{
                            String.valueOf((int) (startTime / 1000)),
                            String.valueOf((int) (endTime / 1000))
                    });
        } else {
            cursor = db.rawQuery("select count(*) as numTransactions,sum("
                            + "nBaseAmount) as amount,nYear,"
                            + "nMonth,categoryId,"
                            + "nParentCategoryId,nParentCategoryName,"
                            + "nCategoryName"
                            + " from UserTransaction"
                            + " where datePosted>=?  and datePosted"
                            + "<=?  "
                            + " and nIsHidden=0"
                            + "  group by categoryId",
                    new String[]{
                            String.valueOf((int) (startTime / 1000)),
                            String.valueOf((int) (endTime / 1000))
                    });
        }

        ArrayList<CategoryStat> stats = new ArrayList<>();
        //分类ID对应的CategoryStat
        LongSparseArray<CategoryStat> categoryStatMap = new LongSparseArray<>(topN);
        while (cursor != null && cursor.moveToNext()) {
            long categoryId = cursor.getLong(cursor.getColumnIndex("categoryId"));
            String categoryName = cursor.getString(cursor.getColumnIndex("nCategoryName"));
            long parentCategoryId = cursor.getLong(cursor.getColumnIndex("nParentCategoryId"));
            String parentCategoryName = cursor.getString(cursor.getColumnIndex("nParentCategoryName"));

            CategoryStat stat = new CategoryStat();
            //这里统一成一级支出统计，即如果分类是二级分类，就归入它的上级分类
            if (parentCategoryId > 0) {
                stat.categoryId = parentCategoryId;
                stat.categoryName = parentCategoryName;
            } else {
                stat.categoryId = categoryId;
                stat.categoryName = categoryName;
            }

            // year and month come from whichever row of the group SQLite returns; the first row to
            // reach a given top-level id keeps them.
            stat.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            stat.year = cursor.getInt(cursor.getColumnIndex("nYear"));
            stat.month = cursor.getInt(cursor.getColumnIndex("nMonth"));
            stat.numTransactions = cursor.getInt(cursor.getColumnIndex("numTransactions"));

            //该分类已有统计，则累加
            CategoryStat last = categoryStatMap.get(stat.categoryId, null);
            // Only amount and count are merged into the existing entry; the later row's year and
            // month are dropped. Example: child rows -30 (2 items) and -20 (1 item) under parent 8
            // become one entry for 8 with -50 and 3.
            if (last != null) {
                last.amount += stat.amount;
                last.numTransactions += stat.numTransactions;
                continue;
            }

            stats.add(stat);
            categoryStatMap.put(stat.categoryId, stat);
        }

        if (cursor != null) {
            cursor.close();
        }

        // An empty result is reported as null rather than an empty list, so callers must test for
        // null.
        if (stats.isEmpty()) {
            stats = null;
        } else {
            // Order follows CategoryStat's own compareTo; the topN pass below depends on that
            // order to decide which entries stay separate.
            Collections.sort(stats);

            //topN
            if (topN > 0) {
                CategoryStat other = null;
                // Walks the sorted list, removing entries whose amount is zero or more, so
                // positions count only spending entries; i-- after each removal revisits the
                // element that slid into that position.
                for (int i = 0; i < stats.size(); i++) {
                    CategoryStat stat = stats.get(i);
                    if (stat.amount >= 0) {//收入统计不加入
                        stats.remove(i);
                        i--;
                        continue;
                    }

                    // From position topN-1 on, the first entry is reused as the "other" bucket,
                    // keeping its own id and name, and every later one is merged into it and
                    // removed. Example: topN 3 and five spending entries leave entries 0 and 1,
                    // then entry 2 holding the sum of entries 2, 3 and 4 with all three ids in
                    // categoryIds.
                    if (i >= topN - 1) {
                        if (other == null) {
                            other = stat;
                            other.isOther = true;
                            other.categoryIds = new ArrayList<>();
                            other.categoryIds.add(stat.categoryId);
                        } else {
                            other.amount += stat.amount;
                            other.numTransactions += stat.numTransactions;
                            other.categoryIds.add(stat.categoryId);
                            stats.remove(i);
                            i--;
                        }
                    }
                }
            }
        }

        return stats;
    }

    /**
     * 获取指定月份的项目收支统计数据
     *
     * @param db
     * @param year             年
     * @param month            月（从0开始）
     * @param isContainIncome  是否包含收入
     * @param limit            最多取前limit条数据
     * @return 每条记录为一个ProjectStat对象
     */
    public static List<ProjectStat> getProjectStats(SQLiteDatabase db, int year, int month,
                                                    boolean isContainIncome, int limit) {
        // Month range built as in getCategorySpendingStats, reading startTime before the same
        // calendar is moved on, then passed on as milliseconds.
        Calendar start = Calendar.getInstance();
        start.set(year, month, 1);
        DateUtils.setDayOfMonthStart(start, 1);
        long startTime = start.getTimeInMillis();

        DateUtils.setToPeriodEnd(start, 1);
        long endTime = start.getTimeInMillis();

        return getProjectStats(db, startTime, endTime, isContainIncome, limit);
    }

    /**
     * 获取指定时间段内的项目统计数据
     *
     * @param db
     * @param startTime        开始时间
     * @param endTime          结束时间
     * @param isContainIncome  是否包含收入
     * @param limit            最多取前limit条数据
     * @return 每条记录为一个ProjectStat对象
     */
    public static List<ProjectStat> getProjectStats(SQLiteDatabase db, long startTime,
                                                    long endTime, boolean isContainIncome, int limit) {
        Cursor cursor;
        // Only rows with a positive projectId are grouped; without income, rows whose own amount
        // is zero or less are kept. Groups are sorted by their summed amount ascending, so the
        // most negative totals come first, and limit caps the number of projects returned.
        if (!isContainIncome) {
            cursor = db.rawQuery("select count(*) as numTransactions,sum("
                            + "nBaseAmount) as amount,"
                            + "projectId,"
                            + "nProjectName"
                            + " from UserTransaction"
                            + " where datePosted>=?  and datePosted"
                            + "<=?  "
                            + " and projectId>0 "
                            + " and nIsHidden=0"
                            + " and amount<=0"
                            + " group by projectId"
                            + " order by amount asc limit ?",
                    new String[]{
                            String.valueOf((int) (startTime / 1000)),
                            String.valueOf((int) (endTime / 1000)),
                            String.valueOf(limit)
                    });
        } else {
            cursor = db.rawQuery("select count(*) as numTransactions,sum("
                            + "nBaseAmount) as amount,"
                            + "projectId,"
                            + "nProjectName"
                            + " from UserTransaction"
                            + " where datePosted>=?  and datePosted"
                            + "<=?  "
                            + " and projectId>0 "
                            + " and nIsHidden=0"
                            + "  group by projectId"
                            + " order by amount asc limit ?",
                    new String[]{
                            String.valueOf((int) (startTime / 1000)),
                            String.valueOf((int) (endTime / 1000)),
                            String.valueOf(limit)
                    });
        }

        List<ProjectStat> stats = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            ProjectStat stat = new ProjectStat();
            stat.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            stat.numTransactions = cursor.getInt(cursor.getColumnIndex("numTransactions"));
            stat.projectName = cursor.getString(cursor.getColumnIndex("nProjectName"));
            stat.projectId = cursor.getLong(cursor.getColumnIndex("projectId"));
            // Each stat carries the millisecond range it was computed over, not the seconds values
            // bound to the query.
            stat.startTime = startTime;
            stat.endTime = endTime;

            stats.add(stat);
        }

        if (cursor != null) {
            cursor.close();
        }

        // An empty result is reported as null rather than an empty list.
        if (stats.isEmpty()) {
            stats = null;
        }
        return stats;
    }

    /**
     * 获取指定月份的商户收支统计数据
     *
     * @param db
     * @param year             年
     * @param month            月（从0开始）
     * @param isContainIncome  是否包含收入
     * @param limit            最多取前limit条数据
     * @return 每条记录为一个MerchantStat对象
     */
    public static List<MerchantStat> getMerchantStats(SQLiteDatabase db, int year, int month,
                                                      boolean isContainIncome, int limit) {
        // Month range built the same way as for categories and projects, then handed to the range
        // overload.
        Calendar start = Calendar.getInstance();
        start.set(year, month, 1);
        DateUtils.setDayOfMonthStart(start, 1);
        long startTime = start.getTimeInMillis();

        DateUtils.setToPeriodEnd(start, 1);
        long endTime = start.getTimeInMillis();

        return getMerchantStats(db, startTime, endTime, isContainIncome, limit);
    }

    /**
     * 获取指定时间段内的商户收支统计数据
     *
     * @param db
     * @param startTime        开始时间
     * @param endTime          结束时间
     * @param isContainIncome  是否包含收入
     * @param limit            最多取前limit条数据
     * @return 每条记录为一个MerchantStat对象
     */
    public static List<MerchantStat> getMerchantStats(SQLiteDatabase db, long startTime,
                                                      long endTime, boolean isContainIncome, int limit) {
        Cursor cursor;
        // Groups by merchantId but returns only the merchant name, taken from whichever row of the
        // group SQLite picks. Without income only negative amounts are grouped; sorting is by
        // summed amount ascending, capped at limit.
        if (!isContainIncome) {
            cursor = db.rawQuery("select count(*) as numTransactions,sum("
                            + "nBaseAmount) as amount,"
                            + "nMerchant"
                            + " from UserTransaction"
                            + " where datePosted>=?  and datePosted"
                            + "<=?  "
                            + " and nIsHidden=0"
                            + " and amount<0"
                            + " group by merchantId"
                            + " order by amount asc limit ?",
                    new String[]{
                            String.valueOf((int) (startTime / 1000)),
                            String.valueOf((int) (endTime / 1000)),
                            String.valueOf(limit)
                    });
        } else {
            cursor = db.rawQuery("select count(*) as numTransactions,sum("
                            + "nBaseAmount) as amount,"
                            + "nMerchant"
                            + " from UserTransaction"
                            + " where datePosted>=?  and datePosted"
                            + "<=?  "
                            + " and nIsHidden=0"
                            + "  group by merchantId"
                            + " order by amount asc limit ?",
                    new String[]{
                            String.valueOf((int) (startTime / 1000)),
                            String.valueOf((int) (endTime / 1000)),
                            String.valueOf(limit)
                    });
        }

        List<MerchantStat> stats = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            MerchantStat stat = new MerchantStat();
            stat.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            stat.numTransactions = cursor.getInt(cursor.getColumnIndex("numTransactions"));
            stat.merchant = cursor.getString(cursor.getColumnIndex("nMerchant"));
            // Each stat carries the millisecond range it was computed over.
            stat.startTime = startTime;
            stat.endTime = endTime;

            stats.add(stat);
        }

        if (cursor != null) {
            cursor.close();
        }

        // An empty result is reported as null rather than an empty list.
        if (stats.isEmpty()) {
            stats = null;
        }
        return stats;
    }

    /**
     * 获取指定的分类在指定的时间范围内每个月的金额总和
     *
     * @param db
     * @param categoryId
     * @param startTime  开始时间（含）
     * @param endTime    结束时间（含）
     * @return
     */
    public static ArrayList<MonthStat> getCategoryAmountOfMonths(SQLiteDatabase db, long categoryId, long startTime,
                                                                 long endTime) {
        // Sums per stored year and month for the category and its direct children, skipping hidden
        // rows, with both seconds bounds inclusive.
        Cursor cursor = db.rawQuery("select sum(nBaseAmount) as amount,nYear,nMonth"
                        + " from UserTransaction"
                        + " where (categoryId=? or "
                        + "nParentCategoryId=?) "
                        + " and datePosted>=? "
                        + " and datePosted<=? "
                        + " and nIsHidden=0"
                        + " group by nYear,nMonth",
                new String[]{String.valueOf(categoryId), String.valueOf(categoryId),
                        String.valueOf(startTime / 1000), String.valueOf(endTime / 1000)});

        // Months with data are collected first; the lookup below relies on Month's equals and
        // hashCode matching on year and month.
        Map<Month, Double> amountMap = new HashMap<>();
        while (cursor != null && cursor.moveToNext()) {
            double amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            int year = cursor.getInt(cursor.getColumnIndex("nYear"));
            int month = cursor.getInt(cursor.getColumnIndex("nMonth"));
            Month date = new Month(year, month);
            amountMap.put(date, amount);
        }
        if (cursor != null) {
            cursor.close();
        }

        ArrayList<MonthStat> result = new ArrayList<>();
        // Walks month by month from the month of startTime to the month of endTime inclusive,
        // filling 0 where no row exists, so the list has no gaps. Example: a range from November
        // to the following February gives four entries. If startTime is in a later month than
        // endTime the first check breaks and the list is empty.
        Calendar tmp = Calendar.getInstance();
        tmp.setTimeInMillis(endTime);
        // The end is compared as a month, not a timestamp, so any time inside the last month still
        // includes that month.
        Month end = new Month(tmp.get(Calendar.YEAR), tmp.get(Calendar.MONTH));

        tmp.setTimeInMillis(startTime);
        while (true) {
            int year = tmp.get(Calendar.YEAR);
            int month = tmp.get(Calendar.MONTH);
            Month current = new Month(year, month);
            if (current.compareTo(end) > 0) {
                break;
            }

            double amount = 0;
            if (amountMap.containsKey(current)) {
                amount = amountMap.get(current);
            }

            result.add(new MonthStat(year, month, amount));

            // Adding one month moves the calendar to the next month even when the day has to clamp
            // at a shorter month's end, so no month is skipped.
            tmp.add(Calendar.MONTH, 1);
        }

        return result;
    }

    /**
     * 获取未设置预算的分类的支出
     *
     * @param db
     * @param year                   年
     * @param month                  月（从0开始）
     * @param isUseSecondaryCategory 是否区分二级分类
     * @return
     */
    public static Map<Long, Double> getUnbudgetedCategorySpending(SQLiteDatabase db, int year, int month,
                                                                 boolean isUseSecondaryCategory) {
        Cursor cursor;
        // Secondary mode excludes only rows whose own category appears in Budget, grouping by
        // parent and child; the other mode also drops rows whose parent category appears there.
        // Both take only expense rows of the given year and month that are not hidden.
        if (isUseSecondaryCategory) {
            //未设置预算的分类
            cursor = db.rawQuery("select nParentCategoryId"
                            + ",categoryId,sum("
                            + "nBaseAmount) as amount"
                            + " from UserTransaction"
                            + "  where categoryId not in "
                            + "(select categoryId from Budget"
                            + ") "
                            + " and type=?"
                            + " and nYear=?"
                            + " and nMonth=?"
                            + " and nIsHidden=0"
                            + "  group by nParentCategoryId"
                            + ",categoryId ",
                    new String[]{
                            String.valueOf(TransactionType.EXPENSE.nativeInt),
                            String.valueOf(year), String.valueOf(month)
                    });
        } else {
            //分类及其上级分类都未设置预算
            cursor = db.rawQuery("select nParentCategoryId"
                            + ",categoryId,sum("
                            + "nBaseAmount) as amount"
                            + " from UserTransaction"
                            + "  where (categoryId not in "
                            + "(select categoryId from Budget"
                            + "))"
                            + " and  (nParentCategoryId not in "
                            + "(select categoryId from Budget"
                            + ")) "
                            + " and type=?"
                            + " and nYear=?"
                            + " and nMonth=?"
                            + " and nIsHidden=0"
                            + "  group by nParentCategoryId"
                            + ",categoryId ",
                    new String[]{String.valueOf(TransactionType.EXPENSE.nativeInt),
                            String.valueOf(year), String.valueOf(month)});
        }
        if (cursor != null) {
            Map<Long, Double> unbudgetedCategories = new HashMap<>();
            while (cursor.moveToNext()) {
                // Amounts are made positive with Math.abs, since spending is held as negative
                // amounts, as the amount<0 filters in the statistics queries assume.
                double amount = Math.abs(cursor.getDouble(cursor.getColumnIndex("amount")));
                long categoryId = cursor.getLong(cursor.getColumnIndex("categoryId"));
                long parentCategoryId = cursor.getLong(cursor.getColumnIndex("nParentCategoryId"));
                if (isUseSecondaryCategory) {//区分二级分类
                    // A top-level row's value is replaced by getCategoryAmount, which adds in all
                    // its children for the month, so it holds the family total while child rows
                    // keep their own group sum. getCategoryAmount does not filter by type.
                    if (parentCategoryId <= 0) {//一级分类
                        amount = Math.abs(getCategoryAmount(db, categoryId, year, month));
                    }
                    unbudgetedCategories.put(categoryId, amount);
                } else {//只按一级分类统计
                    // Here every row is reported under its top-level id with that id's full
                    // monthly total, so several child rows of one parent write the same key with
                    // the same value.
                    if (parentCategoryId <= 0) {//一级分类
                        amount = Math.abs(getCategoryAmount(db, categoryId, year, month));
                        unbudgetedCategories.put(categoryId, amount);
                    } else {
                        amount = Math.abs(getCategoryAmount(db, parentCategoryId, year, month));
                        unbudgetedCategories.put(parentCategoryId, amount);
                    }
                }
            }

            if (cursor != null) {
                cursor.close();
            }
            return unbudgetedCategories;
        }
        // Null only when the query yields no cursor; no unbudgeted spending gives an empty map.
        return null;
    }

    /**
     * 查找指定的交易记录
     *
     * @param db
     * @param id 要查找的交易记录Id
     * @return
     */
    public static Transaction find(SQLiteDatabase db, long id) {
        // Single-row lookup by id through obtain, which closes the cursor; only a found row gets
        // its tags attached from TagDao, and the list queries in this class do not load tags.
        Cursor cursor = db.query("UserTransaction", null, "id=?",
                new String[]{String.valueOf(id)}, null, null, null);
        Transaction transaction = obtain(cursor);
        if (transaction != null) {
            transaction.mTags = TagDao.getTransactionTags(db, id);
        }
        return transaction;
    }

    /**
     * 将交易写入存储中
     *
     * @param db
     * @param transaction 要写入的交易信息
     */
    public static void add(SQLiteDatabase db, Transaction transaction) {
        // The row is written with the id already set on the transaction (see nextId), then its tag
        // links are replaced with mTags; with null or empty mTags nothing is linked.
        ContentValues cv = translate(transaction);
        db.insert("UserTransaction", null, cv);

        updateTags(db, transaction.id, transaction.mTags);
    }

    /**
     * 将整批交易写入存储中
     *
     * @param db           数据库对象
     * @param transactions 要导入的交易清单
     */
    public static void addAll(SQLiteDatabase db, List<Transaction> transactions) {
        // Null or empty input does nothing; otherwise each transaction goes through add one at a
        // time, in list order, with its own tag writes.
        if (transactions == null || transactions.isEmpty()) {
            return;
        }
        for (int i = 0; i < transactions.size(); i++) {
            Transaction transaction = transactions.get(i);
            add(db, transaction);
        }
    }

    /**
     * 更新交易记录中的项目名称
     *
     * @param db
     * @param project 所属项目
     */
    public static void updateProjectName(SQLiteDatabase db, Project project) {
        // Rewrites the project name copy held on every row of that project, so lists and
        // statistics that read nProjectName show the new name.
        ContentValues cv = new ContentValues();
        cv.put("nProjectName", project.name);
        db.update("UserTransaction", cv, "projectId=?", new String[]{String.valueOf(project.id)});
    }

    /**
     * 修改交易所属的项目ID
     *
     * @param db
     * @param oldId 旧的项目ID
     * @param newId 新的项目ID
     */
    public static void updateProjectId(SQLiteDatabase db, long oldId, long newId) {
        // Moves all rows from one project id to another; nProjectName on those rows is left
        // unchanged.
        ContentValues cv = new ContentValues();
        cv.put("projectId", newId);
        db.update("UserTransaction", cv, "projectId=?", new String[]{String.valueOf(oldId)});
    }

    /**
     * 修改交易记录的所属分类
     *
     * @param db
     * @param newCategoryId 新所属分类
     * @param oldCategoryId 原所属分类
     */
    public static void updateUserCategory(SQLiteDatabase db, long newCategoryId, long oldCategoryId) {
        // Only categoryId is rewritten; the stored category name, parent id and parent name on
        // those rows stay as they were, and the statistics group by those stored parent ids.
        ContentValues cv = new ContentValues();
        cv.put("categoryId", newCategoryId);
        db.update("UserTransaction", cv, "categoryId=?", new String[]{String.valueOf(oldCategoryId)});
    }

    /**
     * 修改交易金额
     *
     * @param db
     * @param id     要修改的交易Id
     * @param amount 新的交易金额
     */
    public static void updateAmount(SQLiteDatabase db, long id, double amount) {
        // Writes only the amount column; nBaseAmount, nAccountAmount and the other derived amounts
        // keep their previous values, and the statistics sums read nBaseAmount.
        ContentValues cv = new ContentValues();
        cv.put("amount", amount);
        db.update("UserTransaction", cv, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * 将交易修改写入存储中
     *
     * @param db
     * @param transaction 要修改的交易信息
     */
    public static void update(SQLiteDatabase db, Transaction transaction) {
        // Overwrites every column from the transaction, including id, on the row with that id,
        // then replaces its tags the same way add does.
        ContentValues cv = translate(transaction);
        db.update("UserTransaction", cv, "id=?", new String[]{String.valueOf(transaction.id)});

        updateTags(db, transaction.id, transaction.mTags);
    }

    /**
     * 批量设置与指定账户相关的交易记录是否隐藏
     *
     * @param db
     * @param accountId 与之相关的交易记录将要隐藏或去隐藏
     * @param isHidden  true：设置隐藏； false：取消隐藏
     */
    public static void updateHidden(SQLiteDatabase db, long accountId, boolean isHidden) {
        // The Boolean is stored as 1 or 0, matching translate's nIsHidden == 1 read. Only rows
        // whose accountId matches are affected; outAccountId and inAccountId are not tested.
        ContentValues cv = new ContentValues();
        cv.put("nIsHidden", isHidden);
        db.update("UserTransaction", cv, "accountId=?", new String[]{String.valueOf(accountId)});
    }

    /**
     * 将交易信息写入存储中（新增或更新）
     *
     * @param db
     * @param transaction 要导入的交易信息
     */
    public static void addOrUpdate(SQLiteDatabase db, Transaction transaction) {
        // Chooses update or add by whether a row with this id exists; the existence check goes
        // through find, which also reads the existing tags.
        Transaction find = find(db, transaction.id);
        if (find != null) {
            update(db, transaction);
        } else {
            add(db, transaction);
        }
    }

    /**
     * 删除指定的交易记录
     *
     * @param db
     * @param id 要删除的交易记录Id
     */
    public static void delete(SQLiteDatabase db, long id) {
        // Removes the row, then its tag links, so no link is left pointing at the deleted id.
        db.delete("UserTransaction", "id=?", new String[]{String.valueOf(id)});

        TransactionTagDao.delete(db, id);
    }

    /**
     * 删除所有的交易记录
     *
     * @param db
     */
    public static void deleteAll(SQLiteDatabase db) {
        // Clears only UserTransaction; tag links kept by TransactionTagDao are not touched here.
        db.delete("UserTransaction", null, null);
    }

    /**
     * 获取所有交易
     *
     * @param db
     * @return
     */
    public static List<Transaction> getAll(SQLiteDatabase db) {
        // Every row with no order clause, and without tags attached.
        Cursor cursor = db.query("UserTransaction", null, null,
                null, null, null, null);
        return obtainAll(cursor);
    }

    /**
     * Returns the open cursor over all rows; the caller owns it and must close it.
     */
    public static Cursor getAllCursor(SQLiteDatabase db) {
        return db.query("UserTransaction", null, null,
                null, null, null, null);
    }

    /**
     * 获取所有交易数
     *
     * @param db
     * @return
     */
    public static int getCount(SQLiteDatabase db) {
        // Counts every row, hidden ones included; 0 when no cursor is returned.
        Cursor cursor = db.rawQuery("select count(*) as count from UserTransaction", null);
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                count = cursor.getInt(cursor.getColumnIndex("count"));
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * 分页获取交易
     *
     * @param db
     * @param pageNo   当前页码，从0开始
     * @param pageSize 每页的条码数，必须大于0
     * @return
     */
    public static List<Transaction> getPage(SQLiteDatabase db, int pageNo, int pageSize) {
        // No order clause is given, so page contents follow whatever row order SQLite returns; the
        // offset works as in the filtered getPage, e.g. page 1 of size 50 gives "50,50".
        Cursor cursor = db.query("UserTransaction", null, null, null,
                null, null, null, (pageNo * pageSize) + "," + pageSize);
        return obtainAll(cursor);
    }

    /**
     * 获取与指定的分类相关的交易记录数
     *
     * @param db
     * @param categoryId 要查询的分类Id
     * @return
     */
    public static int getTransactionCount(SQLiteDatabase db, long categoryId) {
        // Counts rows whose own categoryId matches; rows of child categories are not included,
        // since the parent id column is not tested.
        Cursor cursor = db.rawQuery("select count(*) as count from UserTransaction"
                        + " where categoryId=?",
                new String[]{String.valueOf(categoryId)});
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                count = cursor.getInt(cursor.getColumnIndex("count"));
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }


    /**
     * 从查询结果中获取一条记录
     *
     * @param cursor 数据库查询所取得的游标，用于定位查询的取值
     * @return
     */
    private static Transaction obtain(Cursor cursor) {
        // Reads only the first row, closes the cursor on both the found and the not-found path,
        // and returns null for a null cursor or an empty result.
        Transaction transaction = null;
        if (cursor == null) {
            return transaction;
        }

        if (cursor.moveToNext()) {
            transaction = translate(cursor);
        } else {
            cursor.close();
            return transaction;
        }

        if (cursor != null) {
            cursor.close();
        }
        return transaction;
    }

    /**
     * 从查询结果中获取多条记录
     *
     * @param cursor 数据库查询所取得的游标，用于定位查询的取值
     * @return
     */
    private static List<Transaction> obtainAll(Cursor cursor) {
        // Translates every row in cursor order and closes the cursor; a null cursor gives null and
        // an empty result gives an empty list.
        if (cursor != null) {
            List<Transaction> transactions = new ArrayList<>();
            while (cursor.moveToNext()) {
                Transaction transaction = translate(cursor);
                transactions.add(transaction);
            }
            if (cursor != null) {
                cursor.close();
            }
            return transactions;
        }

        return null;
    }

    /**
     * 将数据库取得的记录翻译成Transaction的具体取值
     *
     * @param cursor 数据库查询所取得的游标，用于定位查询的取值
     * @return
     */
    private static Transaction translate(Cursor cursor) {
        // Each column is looked up by name, so the cursor must contain every column read here, as
        // select * and a null column list provide; a missing column gives index -1 and the getter
        // then fails.
        Transaction t = new Transaction();
        t.id = cursor.getLong(cursor.getColumnIndex("id"));
        t.type = TransactionType.valueOf(cursor.getInt(cursor.getColumnIndex("type")));
        t.outAccountId = cursor.getLong(cursor.getColumnIndex("outAccountId"));
        t.inAccountId = cursor.getLong(cursor.getColumnIndex("inAccountId"));
        t.projectId = cursor.getLong(cursor.getColumnIndex("projectId"));
        t.accountId = cursor.getLong(cursor.getColumnIndex("accountId"));
        t.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
        t.currencyCode = cursor.getString(cursor.getColumnIndex("currencyCode"));
        t.baseCurrencyCode = cursor.getString(cursor.getColumnIndex("baseCurrencyCode"));
        t.baseRate = cursor.getDouble(cursor.getColumnIndex("baseRate"));
        t.accountCurrencyCode = cursor.getString(cursor.getColumnIndex("accountCurrencyCode"));
        t.accountRate = cursor.getDouble(cursor.getColumnIndex("accountRate"));
        t.outCurrencyCode = cursor.getString(cursor.getColumnIndex("outCurrencyCode"));
        t.outRate = cursor.getDouble(cursor.getColumnIndex("outRate"));
        t.inCurrencyCode = cursor.getString(cursor.getColumnIndex("inCurrencyCode"));
        t.inRate = cursor.getDouble(cursor.getColumnIndex("inRate"));
        t.categoryId = cursor.getLong(cursor.getColumnIndex("categoryId"));
        t.merchantId = cursor.getLong(cursor.getColumnIndex("merchantId"));
        // datePosted and createTime are held as int seconds, the same unit the range queries
        // compare against.
        t.datePosted = cursor.getInt(cursor.getColumnIndex("datePosted"));
        t.createTime = cursor.getInt(cursor.getColumnIndex("createTime"));
        t.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        t.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
        t.note = cursor.getString(cursor.getColumnIndex("note"));
        t.address = cursor.getString(cursor.getColumnIndex("address"));

        t.nBaseAmount = cursor.getDouble(cursor.getColumnIndex("nBaseAmount"));
        t.nAccountAmount = cursor.getDouble(cursor.getColumnIndex("nAccountAmount"));
        t.nOutAmount = cursor.getDouble(cursor.getColumnIndex("nOutAmount"));
        t.nInAmount = cursor.getDouble(cursor.getColumnIndex("nInAmount"));
        t.nYear = cursor.getInt(cursor.getColumnIndex("nYear"));
        t.nMonth = cursor.getInt(cursor.getColumnIndex("nMonth"));
        t.nDay = cursor.getInt(cursor.getColumnIndex("nDay"));
        // Only the stored value 1 reads as hidden; any other value reads as visible.
        t.nIsHidden = cursor.getInt(cursor.getColumnIndex("nIsHidden")) == 1;
        // Fields prefixed with n are copies kept on the row: converted amounts, the calendar day,
        // the hidden flag and names of related records.
        t.nParentCategoryId = cursor.getLong(cursor.getColumnIndex("nParentCategoryId"));
        t.nCategoryName = cursor.getString(cursor.getColumnIndex("nCategoryName"));
        t.nParentCategoryName = cursor.getString(cursor.getColumnIndex("nParentCategoryName"));
        t.nProjectName = cursor.getString(cursor.getColumnIndex("nProjectName"));
        t.nAccountName = cursor.getString(cursor.getColumnIndex("nAccountName"));
        t.nOutAccountName = cursor.getString(cursor.getColumnIndex("nOutAccountName"));
        t.nInAccountName = cursor.getString(cursor.getColumnIndex("nInAccountName"));
        t.nMerchant = cursor.getString(cursor.getColumnIndex("nMerchant"));

        return t;
    }

    /**
     * 将交易翻译成ContentValues对象，用于交易的数据库写入
     *
     * @param t Transaction对象
     * @return
     */
    private static ContentValues translate(Transaction t) {
        // Mirrors translate(Cursor) column for column, including id, so an insert uses the id
        // already set on the transaction; a column added to one must be added to the other.
        ContentValues cv = new ContentValues();
        cv.put("id", t.id);
        // type is stored as its nativeInt and read back through TransactionType.valueOf.
        cv.put("type", t.type.nativeInt);
        cv.put("outAccountId", t.outAccountId);
        cv.put("inAccountId", t.inAccountId);
        cv.put("projectId", t.projectId);
        cv.put("accountId", t.accountId);
        cv.put("amount", t.amount);
        cv.put("currencyCode", t.currencyCode);
        cv.put("baseCurrencyCode", t.baseCurrencyCode);
        cv.put("baseRate", t.baseRate);
        cv.put("accountCurrencyCode", t.accountCurrencyCode);
        cv.put("accountRate", t.accountRate);
        cv.put("outCurrencyCode", t.outCurrencyCode);
        cv.put("outRate", t.outRate);
        cv.put("inCurrencyCode", t.inCurrencyCode);
        cv.put("inRate", t.inRate);
        cv.put("categoryId", t.categoryId);
        cv.put("merchantId", t.merchantId);
        cv.put("datePosted", t.datePosted);
        cv.put("latitude", t.latitude);
        cv.put("longitude", t.longitude);
        cv.put("createTime", t.createTime);
        cv.put("address", t.address);
        cv.put("note", t.note);

        cv.put("nBaseAmount", t.nBaseAmount);
        cv.put("nAccountAmount", t.nAccountAmount);
        cv.put("nOutAmount", t.nOutAmount);
        cv.put("nInAmount", t.nInAmount);
        cv.put("nYear", t.nYear);
        cv.put("nMonth", t.nMonth);
        cv.put("nDay", t.nDay);
        // Written as 1 or 0 to match the == 1 test on read.
        cv.put("nIsHidden", t.nIsHidden ? 1 : 0);
        cv.put("nParentCategoryId", t.nParentCategoryId);
        cv.put("nCategoryName", t.nCategoryName);
        cv.put("nParentCategoryName", t.nParentCategoryName);
        cv.put("nProjectName", t.nProjectName);
        cv.put("nAccountName", t.nAccountName);
        cv.put("nOutAccountName", t.nOutAccountName);
        cv.put("nInAccountName", t.nInAccountName);
        cv.put("nMerchant", t.nMerchant);

        return cv;
    }

}
