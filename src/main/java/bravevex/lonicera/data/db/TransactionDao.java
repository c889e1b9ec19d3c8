/*
 * Maps rows of the UserTransaction table to Transaction objects and back, and runs the app's
 * transaction queries, edits and statistics over that table. Row readers pass their Cursor through
 * translate(Cursor), directly or through obtain/obtainAll, and full-row writes build ContentValues
 * with translate(Transaction), so both directions share one column list. The three filtered
 * readers build the same WHERE text from a TransactionView, then apply the tag filter in Java
 * using transaction ids fetched from TransactionTagDao. Tag links live in a separate table, so
 * add, update and delete call TransactionTagDao after touching the row, and find attaches tags
 * from TagDao. The statistics methods sum nBaseAmount per category, project, merchant or month;
 * the month overloads turn a year and month into a millisecond range, and the range overloads
 * convert it to seconds for datePosted.
 */
package bravevex.lonicera.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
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

import bravevex.lonicera.data.bean.BookType;
import bravevex.lonicera.data.bean.CategoryStat;
import bravevex.lonicera.model.SimpleDate;
import bravevex.lonicera.data.bean.MerchantStat;
import bravevex.lonicera.data.bean.Month;
import bravevex.lonicera.data.bean.MonthStat;
import bravevex.lonicera.data.bean.Project;
import bravevex.lonicera.data.bean.ProjectStat;
import bravevex.lonicera.data.bean.Tag;
import bravevex.lonicera.data.bean.Transaction;
import bravevex.lonicera.data.bean.TransactionTag;
import bravevex.lonicera.data.bean.TransactionType;
import bravevex.lonicera.data.bean.TransactionView;
import bravevex.lonicera.util.DateUtils;

/**
 * Holds only static methods, and each takes an already open SQLiteDatabase from the caller. None
 * of them opens or closes the database or starts a database transaction, so grouping several calls
 * atomically is left to the caller.
 */
public class TransactionDao {

    /**
     * 更新指定账本的交易记录的基础币种到指定的货币
     *
     * @param db           数据库实例
     * @param bookId       要更新的账本ID
     * @param bookType     要更新的账本类型。如果是默认账本，则同时更新bookId=-1的交易记录
     * @param baseCurrency 新的标准货币
     */
    public static void updateBaseCurrencyCode(SQLiteDatabase db, long bookId, BookType bookType, String baseCurrency) {
        // The baseCurrencyCode!=? guard limits the write to rows whose code differs, so calling
        // this again with the same currency changes no rows.
        db.execSQL("update UserTransaction set baseCurrencyCode=? where bookId=? and baseCurrencyCode!=?",
                new Object[]{baseCurrency, bookId, baseCurrency});
        // Rows stored with bookId -1 are handled together with the default book, so only a DEFAULT
        // book also rewrites them; any other book type updates its own bookId alone.
        if (bookType == BookType.DEFAULT) {
            updateDefaultBaseCurrencyCode(db, baseCurrency);
        }
    }

    /**
     * 更新默认账本的交易记录的基础币种到指定的货币
     *
     * @param db       数据库实例
     * @param baseCode 新的标准货币
     */
    private static void updateDefaultBaseCurrencyCode(SQLiteDatabase db, String baseCode) {
        // Same statement as the book-scoped update but fixed to bookId -1; it is private and
        // reached only through updateBaseCurrencyCode.
        db.execSQL("update UserTransaction set baseCurrencyCode=? where bookId=-1 and baseCurrencyCode!=?",
                new Object[]{baseCode, baseCode});
    }
    /**
     * Orders by createTime, not datePosted, so the newest entries come first rather than the
     * latest posting dates. The list is empty when the table has no rows and null only if no
     * cursor is returned; this path does not fill mTags.
     */
    public static List<Transaction> getRecentTransactions(SQLiteDatabase db, int count) {
        Cursor cursor = db.rawQuery("select * from UserTransaction order by createTime desc limit ?",
                new String[]{String.valueOf(count)});
        return obtainAll(cursor);
    }

    /**
     * categoryId of zero or less counts as uncategorized. Both bounds are inclusive and are
     * compared directly with datePosted, so they must be in the same seconds unit the other
     * methods get by dividing milliseconds by 1000. At most limit rows come back, newest-created
     * first.
     */
    public static List<Transaction> getUncategorizedTransactions(SQLiteDatabase db, int limit, int dateTimeStart, int dateTimeEnd) {
        Cursor cursor = db.rawQuery("select * from UserTransaction where categoryId<=0 and datePosted>=? and datePosted <=?  order by createTime desc limit ?",
                new String[]{String.valueOf(dateTimeStart), String.valueOf(dateTimeEnd), String.valueOf(limit)});
        return obtainAll(cursor);
    }

    /**
     * 检索与关键词匹配的交易记录（包括标签匹配的交易记录）
     *
     * @param db      数据库实例
     * @param keyword 检索关键词
     * @return 关键词匹配的交易记录，按日分组，按照时间倒序排列；查询失败时返回null
     */
    public static Map<SimpleDate, List<Transaction>> search(SQLiteDatabase db, String keyword) {
        // Reads the whole table in datePosted descending order and filters in Java, because a
        // match can come either from Transaction.search or from a tag, and tags are stored in
        // another table.
        Cursor cursor = db.query("UserTransaction",
                null,
                null,
                null,
                null,
                null,
                "datePosted desc");
        if (cursor != null) {
            // LinkedHashMap keeps days in the order they are first met, so under the descending
            // sort the latest day comes first, and rows within a day keep cursor order.
            Map<SimpleDate, List<Transaction>> dayTransactionMap = new LinkedHashMap<>();
            // Fetched once before the loop: a sparse array keyed by transaction id holding the tag
            // links that matched the keyword. It may be null, in which case only the row's own
            // search decides.
            LongSparseArray<TransactionTag> transactionTags = TransactionTagDao.search(db, keyword);
            while (cursor.moveToNext()) {
                Transaction transaction = translate(cursor);
                // A row is kept when either test passes; for example, a row whose own fields don't
                // contain the keyword but whose id appears in transactionTags still enters the
                // result.
                if (!transaction.search(keyword) && (transactionTags == null || transactionTags.get(transaction.id) == null)) {
                    continue;
                }
                // Groups by the stored nYear, nMonth and nDay columns rather than recomputing them
                // from datePosted; SimpleDate has to compare by value for rows of one day to land
                // in the same list.
                SimpleDate day = new SimpleDate(transaction.nYear, transaction.nMonth, transaction.nDay);
                List<Transaction> dayOfTransactions = dayTransactionMap.get(day);
                if (dayOfTransactions == null) {
                    dayOfTransactions = new ArrayList<>();
                    dayTransactionMap.put(day, dayOfTransactions);
                }
                dayOfTransactions.add(transaction);
            }

            if (cursor != null) {
                cursor.close();
            }

            return dayTransactionMap;
        }

        // Null means the query gave no cursor; an empty map means the query ran but nothing
        // matched.
        return null;
    }

    /**
     * 根据条件检索交易记录，检索结果按日期倒序排列
     *
     * @param db       数据库实例
     * @param searcher 条件检索对象
     * @return 指定检索条件的列表对象
     */
    public static Map<SimpleDate, List<Transaction>> getTransactions(SQLiteDatabase db, TransactionView searcher) {

        // Builds a raw WHERE clause piece by piece. Each condition prepends " and " only after an
        // earlier one has set hasSelection, so the first condition carries no leading connector.
        StringBuilder selection = new StringBuilder();
        boolean hasSelection = false;
        if (searcher.type != null) {
            if (hasSelection) {
                selection.append(" and ");
            }
            // Filters on the enum's stored integer, which must equal the nativeInt that
            // translate(Transaction) writes.
            selection.append("type=" + searcher.type.nativeInt);
            hasSelection = true;
        }


        // A startTime or endTime of zero or less means no bound. A positive value is milliseconds
        // truncated to whole seconds to match datePosted: 86,400,999 ms becomes datePosted>=86400.
        if (searcher.startTime > 0) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("datePosted>=" + (int) (searcher.startTime / 1000));
            hasSelection = true;
        }

        if (searcher.endTime > 0) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("datePosted<=" + (int) (searcher.endTime / 1000));
            hasSelection = true;
        }

        // year, month and day each filter their stored column independently, and only a positive
        // value adds a condition, so 0 means no filter on that part.
        if (searcher.year > 0) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("nYear=" + searcher.year);
            hasSelection = true;
        }

        if (searcher.month > 0) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("nMonth=" + searcher.month);
            hasSelection = true;
        }

        if (searcher.day > 0) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("nDay=" + searcher.day);
            hasSelection = true;
        }

        // isUncategorized takes precedence: when it is set, categoryIds is ignored and only rows
        // with categoryId<=0 pass.
        if (searcher.isUncategorized) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("categoryId<=0");
            hasSelection = true;
        } else if (searcher.categoryIds != null && !searcher.categoryIds.isEmpty()) {
            if (hasSelection) {
                selection.append(" and ");
            }
            // categories lists every requested id, while parentCategories keeps only the positive
            // ids for the nParentCategoryId match; both end up as parenthesised SQL lists.
            StringBuilder categories = new StringBuilder();
            StringBuilder parentCategories = new StringBuilder();
            boolean isContainPrimary = false;
            categories.append("(");
            parentCategories.append("(");
            for (int i = 0; i < searcher.categoryIds.size(); i++) {
                long categoryId = searcher.categoryIds.get(i);
                categories.append(categoryId);
                if (i < searcher.categoryIds.size() - 1) {
                    categories.append(",");
                }

                // A comma follows a positive id unless that id is the last element, so trailing
                // non-positive ids leave a dangling comma: ids [5,-1] produce "(5," here, which
                // the check after the loop trims to "(5)".
                if (categoryId > 0) {
                    isContainPrimary = true;
                    parentCategories.append(categoryId);
                    if (i < searcher.categoryIds.size() - 1) {
                        parentCategories.append(",");
                    }
                }
            }
            categories.append(")");
            // Trims the comma left when the list ends with ids of zero or less. If no id was
            // positive the builder holds just "(" and becomes "()", which is never used because
            // isContainPrimary stays false.
            if (parentCategories.charAt(parentCategories.length() - 1) == ',') {
                parentCategories.deleteCharAt(parentCategories.length() - 1);
            }
            parentCategories.append(")");

            // With sub-categories requested, a row also matches when its parent is one of the ids:
            // for ids [5,7] the clause is (categoryId in (5,7) or nParentCategoryId in (5,7)).
            // Otherwise only exact categoryId matches count.
            if (searcher.isContainSubCategories && isContainPrimary) {
                selection.append("(categoryId in ").append(categories.toString()).append(" or nParentCategoryId in ").append(parentCategories.toString()).append(")");
            } else {
                selection.append("categoryId in ").append(categories.toString());
            }
            hasSelection = true;
        }

        // accountId, outAccountId and inAccountId are separate columns, each applied only when
        // positive; setting more than one narrows the result, since every condition is joined with
        // and.
        if (searcher.accountId > 0) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("accountId=" + searcher.accountId);
            hasSelection = true;
        }

        if (searcher.outAccountId > 0) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("outAccountId=" + searcher.outAccountId);
            hasSelection = true;
        }

        if (searcher.inAccountId > 0) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("inAccountId=" + searcher.inAccountId);
            hasSelection = true;
        }

        // Hidden rows are left out unless isContainHidden is true; translate(Transaction) stores
        // nIsHidden as 1 or 0.
        if (!searcher.isContainHidden) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("nIsHidden=0");
            hasSelection = true;
        }

        if (!TextUtils.isEmpty(searcher.merchant)) {
            if (hasSelection) {
                selection.append(" and ");
            }
            // sqlEscapeString wraps the merchant in single quotes and doubles any quote inside, so
            // A'B becomes 'A''B' and the value cannot end the literal early. The match is exact,
            // not a pattern.
            selection.append("nMerchant=" + DatabaseUtils.sqlEscapeString(searcher.merchant));
            hasSelection = true;
        }

        // projectId is boxed: null means no project filter, while any non-null value, 0 included,
        // adds an exact match.
        if (searcher.projectId != null) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("projectId=" + searcher.projectId);
            hasSelection = true;
        }

        // extraSelections is appended verbatim inside parentheses so its own or operators stay
        // grouped. It is the last clause, which is why hasSelection is not set after it.
        if (!TextUtils.isEmpty(searcher.extraSelections)) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("(" + searcher.extraSelections + ")");
        }

        // The tag filter cannot be part of this WHERE text because links are in another table, so
        // the ids linked to tagId are fetched first and checked per row below.
        LongSparseArray<TransactionTag> transactionTagLongSparseArray = null;
        if (searcher.tagId > 0) {
            transactionTagLongSparseArray = TransactionTagDao.getTransactionIds(db, searcher.tagId);
        }

        // When no condition applied, the string is empty and the query returns every row in the
        // table.
        String selections = selection.toString().trim();
        Cursor cursor = db.query("UserTransaction",
                null,
                selections,
                null,
                null,
                null,
                "datePosted desc");
        if (cursor != null) {
            // Days are grouped exactly as in search: first-seen order, which is latest day first.
            Map<SimpleDate, List<Transaction>> dayTransactionMap = new LinkedHashMap<>();
            while (cursor.moveToNext()) {
                Transaction transaction = translate(cursor);
                // Skips rows whose id has no link to tagId; if the lookup returned null, the tag
                // filter is dropped and every row passes.
                if (searcher.tagId > 0 && transactionTagLongSparseArray != null && transactionTagLongSparseArray.get(transaction.id, null) == null) {
                    continue;
                }
                SimpleDate day = new SimpleDate(transaction.nYear, transaction.nMonth, transaction.nDay);
                List<Transaction> dayOfTransactions = dayTransactionMap.get(day);
                if (dayOfTransactions == null) {
                    dayOfTransactions = new ArrayList<>();
                    dayTransactionMap.put(day, dayOfTransactions);
                }
                dayOfTransactions.add(transaction);
            }

            if (cursor != null) {
                cursor.close();
            }

            return dayTransactionMap;
        }

        return null;
    }

    /**
     * 分页检索交易纪录，检索结果按日期倒序排列
     *
     * @param db       数据库实例
     * @param searcher 条件检索实例
     * @param pageNo   分页页码，从0开始
     * @param pageSize 分页大小, 大于等于1
     * @return 符合检索条件的纪录列表
     */
    public static List<Transaction> getPage(SQLiteDatabase db, TransactionView searcher, int pageNo, int pageSize) {

        // Repeats the WHERE construction of getTransactions line for line; a change to any filter
        // has to be made in all three builders (getTransactions, getPage and getCount) for pages
        // and counts to agree with the grouped list.
        StringBuilder selection = new StringBuilder();
        boolean hasSelection = false;
        if (searcher.type != null) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("type=" + searcher.type.nativeInt);
            hasSelection = true;
        }

        if (searcher.startTime > 0) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("datePosted>=" + (int) (searcher.startTime / 1000));
            hasSelection = true;
        }

        if (searcher.endTime > 0) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("datePosted<=" + (int) (searcher.endTime / 1000));
            hasSelection = true;
        }

        if (searcher.year > 0) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("nYear=" + searcher.year);
            hasSelection = true;
        }

        if (searcher.month > 0) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("nMonth=" + searcher.month);
            hasSelection = true;
        }

        if (searcher.day > 0) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("nDay=" + searcher.day);
            hasSelection = true;
        }

        if (searcher.isUncategorized) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("categoryId<=0");
            hasSelection = true;
        } else if (searcher.categoryIds != null && !searcher.categoryIds.isEmpty()) {
            if (hasSelection) {
                selection.append(" and ");
            }
            StringBuilder categories = new StringBuilder();
            StringBuilder parentCategories = new StringBuilder();
            boolean isContainPrimary = false;
            categories.append("(");
            parentCategories.append("(");
            for (int i = 0; i < searcher.categoryIds.size(); i++) {
                long categoryId = searcher.categoryIds.get(i);
                categories.append(categoryId);
                if (i < searcher.categoryIds.size() - 1) {
                    categories.append(",");
                }

                if (categoryId > 0) {
                    isContainPrimary = true;
                    parentCategories.append(categoryId);
                    if (i < searcher.categoryIds.size() - 1) {
                        parentCategories.append(",");
                    }
                }
            }
            categories.append(")");
            if (parentCategories.charAt(parentCategories.length() - 1) == ',') {
                parentCategories.deleteCharAt(parentCategories.length() - 1);
            }
            parentCategories.append(")");

            if (searcher.isContainSubCategories && isContainPrimary) {
                selection.append("(categoryId in ").append(categories.toString()).append(" or nParentCategoryId in ").append(parentCategories.toString()).append(")");
            } else {
                selection.append("categoryId in ").append(categories.toString());
            }
            hasSelection = true;
        }

        if (searcher.accountId > 0) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("accountId=" + searcher.accountId);
            hasSelection = true;
        }

        if (searcher.outAccountId > 0) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("outAccountId=" + searcher.outAccountId);
            hasSelection = true;
        }

        if (searcher.inAccountId > 0) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("inAccountId=" + searcher.inAccountId);
            hasSelection = true;
        }

        if (!searcher.isContainHidden) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("nIsHidden=0");
            hasSelection = true;
        }

        if (!TextUtils.isEmpty(searcher.merchant)) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("nMerchant=" + DatabaseUtils.sqlEscapeString(searcher.merchant));
            hasSelection = true;
        }

        if (searcher.projectId != null) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("projectId=" + searcher.projectId);
            hasSelection = true;
        }

        if (!TextUtils.isEmpty(searcher.extraSelections)) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("(" + searcher.extraSelections + ")");
        }

        LongSparseArray<TransactionTag> transactionTagLongSparseArray = null;
        if (searcher.tagId > 0) {
            transactionTagLongSparseArray = TransactionTagDao.getTransactionIds(db, searcher.tagId);
        }

        String selections = selection.toString().trim();
        // SQLite's "offset,count" limit form: pageNo 2 with pageSize 20 gives "40,20", that is
        // rows 41 to 60 of the sorted result.
        Cursor cursor = db.query("UserTransaction",
                null,
                selections,
                null,
                null,
                null,
                "datePosted desc",
                (pageNo * pageSize) + "," + pageSize);
        if (cursor != null) {
            List<Transaction> transactions = new ArrayList<>();

            while (cursor.moveToNext()) {
                Transaction transaction = translate(cursor);
                // The tag check runs on the rows of this page after LIMIT has cut them, so with
                // tagId set a page may return fewer than pageSize entries.
                if (searcher.tagId > 0 && transactionTagLongSparseArray != null && transactionTagLongSparseArray.get(transaction.id, null) == null) {
                    continue;
                }
                transactions.add(transaction);
            }

            if (cursor != null) {
                cursor.close();
            }

            return transactions;
        }

        // Null only when the query gave no cursor; an empty list means the page had no matching
        // rows.
        return null;
    }

    /**
     * 统计给定条件检索结果的数量
     *
     * @param db       数据库实例
     * @param searcher 条件检索实例
     * @return 给定条件检索结果的数量
     */
    public static int getCount(SQLiteDatabase db, TransactionView searcher) {

        // Builds the same WHERE clause as getTransactions and getPage so the count reflects their
        // filters.
        StringBuilder selection = new StringBuilder();
        boolean hasSelection = false;
        if (searcher.type != null) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("type=" + searcher.type.nativeInt);
            hasSelection = true;
        }

        if (searcher.startTime > 0) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("datePosted>=" + (int) (searcher.startTime / 1000));
            hasSelection = true;
        }

        if (searcher.endTime > 0) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("datePosted<=" + (int) (searcher.endTime / 1000));
            hasSelection = true;
        }

        if (searcher.year > 0) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("nYear=" + searcher.year);
            hasSelection = true;
        }

        if (searcher.month > 0) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("nMonth=" + searcher.month);
            hasSelection = true;
        }

        if (searcher.day > 0) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("nDay=" + searcher.day);
            hasSelection = true;
        }

        if (searcher.isUncategorized) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("categoryId<=0");
            hasSelection = true;
        } else if (searcher.categoryIds != null && !searcher.categoryIds.isEmpty()) {
            if (hasSelection) {
                selection.append(" and ");
            }
            StringBuilder categories = new StringBuilder();
            StringBuilder parentCategories = new StringBuilder();
            boolean isContainPrimary = false;
            categories.append("(");
            parentCategories.append("(");
            for (int i = 0; i < searcher.categoryIds.size(); i++) {
                long categoryId = searcher.categoryIds.get(i);
                categories.append(categoryId);
                if (i < searcher.categoryIds.size() - 1) {
                    categories.append(",");
                }

                if (categoryId > 0) {
                    isContainPrimary = true;
                    parentCategories.append(categoryId);
                    if (i < searcher.categoryIds.size() - 1) {
                        parentCategories.append(",");
                    }
                }
            }
            categories.append(")");
            if (parentCategories.charAt(parentCategories.length() - 1) == ',') {
                parentCategories.deleteCharAt(parentCategories.length() - 1);
            }
            parentCategories.append(")");

            if (searcher.isContainSubCategories && isContainPrimary) {
                selection.append("(categoryId in ").append(categories.toString()).append(" or nParentCategoryId in ").append(parentCategories.toString()).append(")");
            } else {
                selection.append("categoryId in ").append(categories.toString());
            }
            hasSelection = true;
        }

        if (searcher.accountId > 0) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("accountId=" + searcher.accountId);
            hasSelection = true;
        }

        if (searcher.outAccountId > 0) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("outAccountId=" + searcher.outAccountId);
            hasSelection = true;
        }

        if (searcher.inAccountId > 0) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("inAccountId=" + searcher.inAccountId);
            hasSelection = true;
        }

        if (!searcher.isContainHidden) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("nIsHidden=0");
            hasSelection = true;
        }

        if (!TextUtils.isEmpty(searcher.merchant)) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("nMerchant=" + DatabaseUtils.sqlEscapeString(searcher.merchant));
            hasSelection = true;
        }

        if (searcher.projectId != null) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("projectId=" + searcher.projectId);
            hasSelection = true;
        }

        if (!TextUtils.isEmpty(searcher.extraSelections)) {
            if (hasSelection) {
                selection.append(" and ");
            }
            selection.append("(" + searcher.extraSelections + ")");
        }

        LongSparseArray<TransactionTag> transactionTagLongSparseArray = null;
        if (searcher.tagId > 0) {
            transactionTagLongSparseArray = TransactionTagDao.getTransactionIds(db, searcher.tagId);
        }

        String selections = selection.toString().trim();
        Cursor cursor = db.query("UserTransaction",
                null,
                selections,
                null,
                null,
                null,
                "datePosted desc");
        // Counts in Java rather than with count(*) because the tag filter needs each row's id;
        // every row is still translated in full even though only its id is read.
        if (cursor != null) {
            int count = 0;
            while (cursor.moveToNext()) {
                Transaction transaction = translate(cursor);
                if (searcher.tagId > 0 && transactionTagLongSparseArray != null && transactionTagLongSparseArray.get(transaction.id, null) == null) {
                    continue;
                }
                count++;
            }

            if (cursor != null) {
                cursor.close();
            }

            return count;
        }

        // Zero both when nothing matches and when no cursor was returned.
        return 0;
    }

    /**
     * 更新交易纪录的标签
     *
     * @param db            数据库实例
     * @param transactionId 交易纪录的ID
     * @param tags          交易纪录的标签列表，如果为null，则清空已有标签
     */
    public static void updateTags(SQLiteDatabase db, long transactionId, List<Tag> tags) {
        // Existing links are deleted first, so this replaces the set instead of merging: passing
        // [A] for a transaction tagged [A,B] leaves only A.
        TransactionTagDao.delete(db, transactionId);
        if (tags == null || tags.isEmpty()) {
            return;
        }

        // Each Tag becomes one link row holding the transaction id plus the tag's id and its
        // current name, copied into nTagName.
        for (int i = 0; i < tags.size(); i++) {
            Tag tag = tags.get(i);
            TransactionTag transactionTag = new TransactionTag();
            transactionTag.tagId = tag.id;
            transactionTag.nTagName = tag.name;
            transactionTag.transactionId = transactionId;
            TransactionTagDao.add(db, transactionTag);
        }
    }

    /**
     * 获取指定一级分类及其所有的二级分类，在给定的月度中的支出总额
     *
     * @param db         数据库实例
     * @param categoryId 分类ID
     * @param year       指定的年
     * @param month      指定的月
     * @return 指定分类在指定月度中的支出总额
     */
    public static double getCategoryAmount(SQLiteDatabase db, long categoryId, int year, int month) {
        // Matches the category itself or any row whose parent is it, so for a top-level id the sum
        // covers all its sub-categories. Without group by, sum() yields exactly one row even when
        // nothing matches. No type filter is applied, so every non-hidden row of that stored year
        // and month counts.
        Cursor cursor = db.rawQuery("select sum(nBaseAmount) as amount from UserTransaction where (categoryId=? or nParentCategoryId=?) "
                        + " and nYear=? "
                        + " and nMonth=? "
                        + " and nIsHidden=0 ",
                new String[]{String.valueOf(categoryId), String.valueOf(categoryId),
                        String.valueOf(year), String.valueOf(month)});
        if (cursor != null) {
            double amount = 0d;
            if (cursor.moveToNext()) {
                amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            }
            if (cursor != null) {
                cursor.close();
            }
            return amount;
        }

        return 0d;
    }

    /**
     * 统计指定月分内, 分类支出
     *
     * @param db              数据库实例
     * @param year            年
     * @param month           月
     * @param isContainIncome 是否统计结果中包含收入
     * @param top             返回结果的最大数量，如果大于0，则多的结果，将被汇总到其它中
     * @return 所有分类支出的从大到小排列的列表
     */
    public static ArrayList<CategoryStat> getCategorySpendingStats(SQLiteDatabase db, int year, int month, boolean isContainIncome, int top) {
        // Calendar.set takes a zero-based month, so month is used in Calendar numbering; the two
        // DateUtils calls then set the period boundaries, which the range overload receives in
        // milliseconds.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, 1);
        DateUtils.setDayOfMonthStart(calendar, 1);
        long monthStart = calendar.getTimeInMillis();
        DateUtils.setToPeriodEnd(calendar, 1);
        long monthEnd = calendar.getTimeInMillis();

        return getCategorySpendingStats(db, monthStart, monthEnd, isContainIncome, top);
    }

    /**
     * 统计指定时间段内, 分类支出
     *
     * @param db              数据库实例
     * @param startTime       指定时间段的开始时间，包括在时间段内，会转换为秒数
     * @param endTime         指定时间段的结束时间，包括在时间段内，会转换为秒数
     * @param isContainIncome 是否统计结果中包含收入
     * @param top             返回结果的最大数量，如果大于0，则多的结果，将被汇总到其它中
     * @return 所有分类支出的从大到小排列的列表
     */
    public static ArrayList<CategoryStat> getCategorySpendingStats(SQLiteDatabase db, long startTime, long endTime, boolean isContainIncome, int top) {
        Cursor cursor;
        // Without income, only rows with a negative per-row amount are grouped; with income, every
        // non-hidden row in the range is. Grouping is by categoryId, so sub-categories arrive as
        // separate rows and are merged below.
        if (!isContainIncome) {
            cursor = db.rawQuery("select count(*) as numTransactions,sum(nBaseAmount) as amount,nYear,nMonth,categoryId,nParentCategoryId,nParentCategoryName,nCategoryName from UserTransaction "
                            + "where datePosted>=? "
                            + " and datePosted<=? "
                            + "  and nIsHidden=0"
                            + " and amount<0"
                            + " group by categoryId",
                    new String[]{String.valueOf((int) (startTime / 1000)),
                            String.valueOf((int) (endTime / 1000))});
        } else {
            cursor = db.rawQuery("select count(*) as numTransactions,sum(nBaseAmount) as amount,nYear,nMonth,categoryId,nParentCategoryId,nParentCategoryName,nCategoryName from UserTransaction "
                            + "where datePosted>=? "
                            + " and datePosted<=? "
                            + "  and nIsHidden=0"
                            + "  group by categoryId",
                    new String[]{String.valueOf((int) (startTime / 1000)),
                            String.valueOf((int) (endTime / 1000))});
        }

        // list keeps the stats in first-seen order for sorting and trimming, while result indexes
        // the same objects by reporting id.
        ArrayList<CategoryStat> list = new ArrayList<>();
        // Lets a later row for an id already seen add onto the existing object instead of creating
        // a duplicate; the top argument only sets the initial capacity.
        LongSparseArray<CategoryStat> result = new LongSparseArray<>(top);
        while (cursor != null && cursor.moveToNext()) {
            long categoryId = cursor.getLong(cursor.getColumnIndex("categoryId"));
            String categoryName = cursor.getString(cursor.getColumnIndex("nCategoryName"));
            long primaryCategoryId = cursor.getLong(cursor.getColumnIndex("nParentCategoryId"));
            String primaryCategoryName = cursor.getString(cursor.getColumnIndex("nParentCategoryName"));
            CategoryStat item = new CategoryStat();
            // Sub-category rows are reported under their parent: rows for sub-categories 12 and 13
            // of parent 4 both become item id 4 and are summed into one CategoryStat.
            if (primaryCategoryId > 0) {
                item.categoryId = primaryCategoryId;
                item.categoryName = primaryCategoryName;
            } else {
                item.categoryId = categoryId;
                item.categoryName = categoryName;
            }
            item.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            item.year = cursor.getInt(cursor.getColumnIndex("nYear"));
            item.month = cursor.getInt(cursor.getColumnIndex("nMonth"));
            item.numTransactions = cursor.getInt(cursor.getColumnIndex("numTransactions"));

            // Merging changes the object already held in list, so list and result always share
            // instances; year and month stay those of the first row met for that id.
            CategoryStat cachedItem = result.get(item.categoryId, null);
            if (cachedItem != null) {
                cachedItem.amount += item.amount;
                cachedItem.numTransactions += item.numTransactions;
                continue;
            }
            list.add(item);
            result.put(item.categoryId, item);
        }

        if (cursor != null) {
            cursor.close();
        }

        // An empty result is returned as null, not as an empty list.
        if (list.isEmpty()) {
            list = null;
        } else {
            // Ordering comes from CategoryStat's own compareTo; the trimming below keeps the
            // leading entries in that order.
            Collections.sort(list);
            if (top > 0) {
                CategoryStat other = null;
                for (int i = 0; i < list.size(); i++) {
                    CategoryStat item = list.get(i);
                    // Non-negative totals (income or zero) are dropped, but only when top is
                    // positive. Removing shifts later elements down, so i steps back to revisit
                    // the same index.
                    if (item.amount >= 0) {
                        list.remove(i);
                        i--;
                        continue;
                    }

                    // The first top-1 spending entries stay as they are; the entry at index top-1
                    // becomes the other bucket and every later one is folded into it.
                    if (i < top - 1) {
                        continue;
                    }

                    // The bucket reuses that entry's object, keeping its name and year/month,
                    // flagged isOther with a list of the ids it covers. With top 3 and totals
                    // -50,-40,-30,-20,-10, the first two stay, -30 becomes other, then -20 and -10
                    // join it, leaving three entries with other at -60 covering three ids.
                    if (other == null) {
                        other = item;
                        other.isOther = true;
                        other.categoryIds = new ArrayList<>();
                        other.categoryIds.add(item.categoryId);
                        continue;
                    }

                    // Each folded entry is removed from list, so the result holds at most top
                    // entries.
                    other.amount += item.amount;
                    other.numTransactions += item.numTransactions;
                    other.categoryIds.add(item.categoryId);
                    list.remove(i);
                    i--;
                }
            }

        }

        return list;
    }


    /**
     * 统计指定月分内, 分项支出
     *
     * @param db              数据库实例
     * @param year            年
     * @param month           月
     * @param isContainIncome 是否统计结果中包含收入
     * @param top             返回结果的最大数量
     * @return 所有分项支出的从大到小排列的列表
     */
    public static List<ProjectStat> getProjectStats(SQLiteDatabase db, int year, int month, boolean isContainIncome, int top) {
        // Same month-to-range conversion as getCategorySpendingStats, with month in Calendar's
        // zero-based numbering.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, 1);
        DateUtils.setDayOfMonthStart(calendar, 1);
        long monthStart = calendar.getTimeInMillis();
        DateUtils.setToPeriodEnd(calendar, 1);
        long monthEnd = calendar.getTimeInMillis();

        return getProjectStats(db, monthStart, monthEnd, isContainIncome, top);
    }

    /**
     * 统计指定时间段内, 分项支出
     *
     * @param db              数据库实例
     * @param startTime       指定时间段的开始时间
     * @param endTime         指定时间段的结束时间
     * @param isContainIncome 是否统计结果中包含收入
     * @param top             返回结果的最大数量
     * @return 所有分项支出的从大到小排列的列表
     */
    public static List<ProjectStat> getProjectStats(SQLiteDatabase db, long startTime, long endTime, boolean isContainIncome, int top) {
        // projectId>0 leaves out rows without a project. Unlike the category and merchant queries,
        // the expense filter here is amount<=0, so zero-amount rows are counted too.
        Cursor cursor;
        if (!isContainIncome) {
            // In the where clause, amount is the per-row column. In order by, it resolves to the
            // summed alias, so the most negative project totals come first.
            cursor = db.rawQuery("select count(*) as numTransactions,sum(nBaseAmount) as amount,projectId,nProjectName from UserTransaction "
                            + "where datePosted>=? "
                            + " and datePosted<=? "
                            + " and projectId>0 "
                            + " and nIsHidden=0"
                            + " and amount<=0"
                            + " group by projectId"
                            + " order by amount asc limit ?",
                    new String[]{String.valueOf((int) (startTime / 1000)),
                            String.valueOf((int) (endTime / 1000)),
                            String.valueOf(top)});
        } else {
            cursor = db.rawQuery("select count(*) as numTransactions,sum(nBaseAmount) as amount,projectId,nProjectName from UserTransaction "
                            + "where datePosted>=? "
                            + " and datePosted<=? "
                            + " and projectId>0 "
                            + " and nIsHidden=0"
                            + "  group by projectId"
                            + " order by amount asc limit ?",
                    new String[]{String.valueOf((int) (startTime / 1000)),
                            String.valueOf((int) (endTime / 1000)),
                            String.valueOf(top)});
        }

        // Rows arrive already ordered and capped by the query, so there is no sorting or trimming
        // in Java. top becomes the SQL LIMIT: zero yields no rows and therefore null, and a
        // negative value lets SQLite return every group.
        List<ProjectStat> list = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            ProjectStat stat = new ProjectStat();
            stat.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            stat.numTransactions = cursor.getInt(cursor.getColumnIndex("numTransactions"));
            stat.projectName = cursor.getString(cursor.getColumnIndex("nProjectName"));
            stat.projectId = cursor.getLong(cursor.getColumnIndex("projectId"));
            // Each stat keeps the millisecond range it was computed for, not the seconds used in
            // the query.
            stat.startTime = startTime;
            stat.endTime = endTime;
            list.add(stat);
        }

        if (cursor != null) {
            cursor.close();
        }

        // An empty result is returned as null rather than as an empty list.
        if (list.isEmpty()) {
            list = null;
        }

        return list;
    }


    /**
     * 统计指定月分内, 商家支出
     *
     * @param db              数据库实例
     * @param year            年
     * @param month           月
     * @param isContainIncome 是否统计结果中包含收入
     * @param top             返回结果的最大数量
     * @return 所有商家支出的从大到小排列的列表
     */
    public static List<MerchantStat> getMerchantStats(SQLiteDatabase db, int year, int month, boolean isContainIncome, int top) {
        // Same month-to-range conversion as the category and project overloads, with month in
        // Calendar's zero-based numbering.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, 1);
        DateUtils.setDayOfMonthStart(calendar, 1);
        long monthStart = calendar.getTimeInMillis();
        DateUtils.setToPeriodEnd(calendar, 1);
        long monthEnd = calendar.getTimeInMillis();

        return getMerchantStats(db, monthStart, monthEnd, isContainIncome, top);
    }

    /**
     * 统计指定时间段内, 商家支出
     *
     * @param db              数据库实例
     * @param startTime       指定时间段的开始时间
     * @param endTime         指定时间段的结束时间
     * @param isContainIncome 是否统计结果中包含收入
     * @param top             返回结果的最大数量
     * @return 所有商家支出的从大到小排列的列表
     */
    public static List<MerchantStat> getMerchantStats(SQLiteDatabase db, long startTime, long endTime, boolean isContainIncome, int top) {
        Cursor cursor;
        if (!isContainIncome) {
            // Groups by the raw nMerchant value, so rows whose merchant is null share one group
            // and names that differ in case or spacing stay apart. As in the project query, amount
            // in the where clause is the per-row column and in order by the summed alias; here the
            // filter is strictly negative.
            cursor = db.rawQuery("select count(*) as numTransactions,sum(nBaseAmount) as amount,nMerchant as merchant from UserTransaction "
                            + "where datePosted>=? "
                            + " and datePosted<=? "
                            + " and nIsHidden=0"
                            + " and amount<0"
                            + " group by nMerchant"
                            + " order by amount asc limit ?",
                    new String[]{String.valueOf((int) (startTime / 1000)),
                            String.valueOf((int) (endTime / 1000)),
                            String.valueOf(top)});
        } else {
            // Ordering is ascending by the summed amount, so groups with a positive total come
            // after spending groups and a small top can leave them out.
            cursor = db.rawQuery("select count(*) as numTransactions,sum(nBaseAmount) as amount,nMerchant as merchant from UserTransaction "
                            + "where datePosted>=? "
                            + " and datePosted<=? "
                            + " and nIsHidden=0"
                            + "  group by nMerchant"
                            + " order by amount asc limit ?",
                    new String[]{String.valueOf((int) (startTime / 1000)),
                            String.valueOf((int) (endTime / 1000)),
                            String.valueOf(top)});
        }

        List<MerchantStat> list = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            MerchantStat stat = new MerchantStat();
            stat.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            stat.numTransactions = cursor.getInt(cursor.getColumnIndex("numTransactions"));
            // Read through the merchant alias given in the select list, not the nMerchant column
            // name.
            stat.merchant = cursor.getString(cursor.getColumnIndex("merchant"));
            stat.startTime = startTime;
            stat.endTime = endTime;
            list.add(stat);
        }

        if (cursor != null) {
            cursor.close();
        }

        // An empty result is returned as null rather than as an empty list.
        if (list.isEmpty()) {
            list = null;
        }

        return list;
    }

    /**
     * 统计给定一级分类以及其下所有二级分类，在一个时间段内（至少包括1个月），每个月的支出总额
     *
     * @param db         数据库实例
     * @param categoryId 要统计的一级分类ID
     * @param startTime  时间段开始的时间，包括在时间段内，单位：毫秒
     * @param endTime    时间段结束的时间，包括在时间段内，单位：毫秒
     * @return 时间段内每个月的统计结果，没有数据的月份统计结果为0
     */
    public static ArrayList<MonthStat> getCategoryAmountOfMonths(SQLiteDatabase db, long categoryId, long startTime, long endTime) {
        // Sums the category and its sub-categories per stored year and month; the millisecond
        // bounds are divided by 1000 to compare with datePosted in seconds.
        Cursor cursor = db.rawQuery("select sum(nBaseAmount) as amount,nYear,nMonth from UserTransaction where (categoryId=? or nParentCategoryId=?) "
                        + " and datePosted>=? "
                        + " and datePosted<=? "
                        + " and nIsHidden=0"
                        + " group by nYear,nMonth",
                new String[]{String.valueOf(categoryId), String.valueOf(categoryId),
                        String.valueOf(startTime / 1000), String.valueOf(endTime / 1000)});

        // Month has to compare by value for the lookups in the loop below to find the months read
        // here.
        Map<Month, Double> monthAmountMap = new HashMap<>();
        while (cursor != null && cursor.moveToNext()) {
            double amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            int year = cursor.getInt(cursor.getColumnIndex("nYear"));
            int month = cursor.getInt(cursor.getColumnIndex("nMonth"));
            Month current = new Month(year, month);
            monthAmountMap.put(current, amount);
        }

        if (cursor != null) {
            cursor.close();
        }

        ArrayList<MonthStat> monthStats = new ArrayList<>();

        // Walks every calendar month from startTime's month to endTime's month inclusive, filling
        // zero where the query returned no row; a range from mid-November to early February yields
        // four entries.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(endTime);
        Month end = new Month(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
        calendar.setTimeInMillis(startTime);
        while (true) {
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            Month current = new Month(year, month);
            // The loop ends once the current month passes the end month, so a startTime later than
            // endTime gives an empty list. Keys are built from Calendar's zero-based MONTH, so
            // they only match rows whose nMonth uses the same numbering.
            if (current.compareTo(end) > 0) {
                break;
            }
            double amount = 0;
            if (monthAmountMap.containsKey(current)) {
                amount = monthAmountMap.get(current);
            }
            monthStats.add(new MonthStat(year, month, amount));
            // Adding one month rolls the year over after December, so ranges spanning a new year
            // continue without a gap.
            calendar.add(Calendar.MONTH, 1);
        }

        return monthStats;

    }


    /**
     * 获取指定月分内，没有预算的分类及其支出值
     *
     * @param db                    数据库实例
     * @param year                  指定的年
     * @param month                 指定的月
     * @param isUseSecondaryCategory 预算设置是否是使用了二级分类
     * @return 指定月分内，没有预算的分类
     */
    public static Map<Long, Double> getUnbudgetedCategorySpending(SQLiteDatabase db, int year, int month, boolean isUseSecondaryCategory) {
        // Only EXPENSE rows of the given stored year and month count, grouped per (parent,
        // category) pair.
        Cursor cursor;
        if (isUseSecondaryCategory) {
            // With budgets set on sub-categories, a row is unbudgeted when its own categoryId has
            // no Budget row, whatever its parent.
            cursor = db.rawQuery("select nParentCategoryId,categoryId,sum(nBaseAmount) as amount from UserTransaction "
                            + " where categoryId not in (select categoryId from Budget) "
                            + " and type=? "
                            + "and nYear=? "
                            + "and nMonth=? "
                            + "and nIsHidden=0 "
                            + " group by nParentCategoryId,categoryId ",
                    new String[]{String.valueOf(TransactionType.EXPENSE.nativeInt),
                            String.valueOf(year),
                            String.valueOf(month)});
        } else {
            // With budgets set on top-level categories, both the row's category and its parent
            // must be missing from Budget.
            cursor = db.rawQuery("select nParentCategoryId,categoryId,sum(nBaseAmount) as amount from UserTransaction "
                            + " where (categoryId not in (select categoryId from Budget)) "
                            + "and  (nParentCategoryId not in (select categoryId from Budget)) "
                            + " and type=? "
                            + "and nYear=? "
                            + "and nMonth=? "
                            + "and nIsHidden=0 "
                            + " group by nParentCategoryId,categoryId ",
                    new String[]{String.valueOf(TransactionType.EXPENSE.nativeInt),
                            String.valueOf(year),
                            String.valueOf(month)});
        }

        if (cursor != null) {
            Map<Long, Double> unbudgetedCategories = new HashMap<>();
            while (cursor.moveToNext()) {
                // Spending sums are negative, so abs turns them into positive amounts for the map.
                double amount = Math.abs(cursor.getDouble(cursor.getColumnIndex("amount")));
                long categoryId = cursor.getLong(cursor.getColumnIndex("categoryId"));
                long nParentCategoryId = cursor.getLong(cursor.getColumnIndex("nParentCategoryId"));

                if (isUseSecondaryCategory) {
                    // A top-level row's own group covers only rows booked directly on it, so its
                    // amount is replaced by getCategoryAmount, which also includes its
                    // sub-categories; a sub-category keeps its group sum.
                    if (nParentCategoryId <= 0) {
                        //一级分类的金额包括其下所有二级分类
                        amount = Math.abs(TransactionDao.getCategoryAmount(db, categoryId, year, month));
                    }
                    unbudgetedCategories.put(categoryId, amount);
                    continue;
                }

                // Every row maps to its top-level id. Several sub-categories of one parent each
                // recompute the same parent total and overwrite the same key, so the map ends with
                // one entry per top-level category.
                if (nParentCategoryId <= 0) {
                    //如果交易的分类没有一级分类，则是一级分类
                    amount = Math.abs(TransactionDao.getCategoryAmount(db, categoryId, year, month));
                    unbudgetedCategories.put(categoryId, amount);
                } else {
                    //二级分类的交易汇总到其一级分类中统计
                    amount = Math.abs(TransactionDao.getCategoryAmount(db, nParentCategoryId, year, month));
                    unbudgetedCategories.put(nParentCategoryId, amount);
                }
            }

            if (cursor != null) {
                cursor.close();
            }

            return unbudgetedCategories;
        }

        // Null only when no cursor was returned.
        return null;
    }

    /**
     * 获取指定ID的交易记录
     *
     * @param db 数据库实例
     * @param id 交易记录的ID
     * @return 如果找到，则返回交易记录，否则，返回null
     */
    public static Transaction find(SQLiteDatabase db, long id) {
        Cursor cursor = db.query("UserTransaction",
                null,
                "id=?",
                new String[]{String.valueOf(id)},
                null,
                null,
                null);
        // obtain reads only the first row and closes the cursor; tags are loaded from TagDao only
        // for a found row, whereas the list readers in this class leave mTags unfilled.
        Transaction transaction = obtain(cursor);
        if (transaction != null) {
            transaction.mTags = TagDao.getTransactionTags(db, id);
        }
        return transaction;
    }

    /**
     * 添加一条交易记录
     *
     * @param db          数据库实例
     * @param transaction 要添加的交易记录
     */
    public static void add(SQLiteDatabase db, Transaction transaction) {
        // translate(Transaction) includes the id column, so the row is stored under the caller's
        // transaction.id rather than a generated one, and updateTags links tags to that same id;
        // the insert's return value is not checked.
        db.insert("UserTransaction", null, translate(transaction));
        updateTags(db, transaction.id, transaction.mTags);
    }

    /**
     * 添加一个交易列表
     *
     * @param db           数据库实例
     * @param transactions 要添加的交易列表
     */
    public static void addAll(SQLiteDatabase db, List<Transaction> transactions) {
        // Null or empty input does nothing; each element goes through add, so tags are written per
        // transaction.
        if (transactions == null || transactions.isEmpty()) {
            return;
        }
        for (int i = 0; i < transactions.size(); i++) {
            add(db, transactions.get(i));
        }
    }

    /**
     * 更新交易记录中的分项名称
     *
     * @param db      数据库实例
     * @param project 新的分项信息
     */
    public static void updateProjectName(SQLiteDatabase db, Project project) {
        // nProjectName is a copy of the project's name kept in every row; this rewrites it for all
        // rows of that project so lists and stats show the new name.
        ContentValues contentValues = new ContentValues();
        contentValues.put("nProjectName", project.name);
        db.update("UserTransaction",
                contentValues,
                "projectId=?",
                new String[]{String.valueOf(project.id)});
    }

    /**
     * 更新交易记录中的分项ID为新的ID
     *
     * @param db         数据库实例
     * @param oldId      旧的分项ID
     * @param newProject 新的项目ID
     */
    public static void updateProjectId(SQLiteDatabase db, long oldId, long newProject) {
        // Rewrites projectId on every row that had oldId.
        ContentValues contentValues = new ContentValues();
        contentValues.put("projectId", newProject);
        db.update("UserTransaction",
                contentValues,
                "projectId=?",
                new String[]{String.valueOf(oldId)});
    }

    /**
     * 更新交易记录中的分类ID为新的ID
     *
     * @param db            数据库实例
     * @param newCategoryId 新的分类ID
     * @param oldCategoryId 旧的分类ID
     */
    public static void updateUserCategory(SQLiteDatabase db, long newCategoryId, long oldCategoryId) {
        // The new id comes before the old one in the arguments, the reverse of updateProjectId.
        ContentValues contentValues = new ContentValues();
        contentValues.put("categoryId", newCategoryId);
        db.update("UserTransaction",
                contentValues,
                "categoryId=?",
                new String[]{String.valueOf(oldCategoryId)});
    }

    /**
     * 更新交易记录的原始金额
     *
     * @param db        数据库实例
     * @param id        交易记录的ID
     * @param newAmount 新的原始金额
     */
    public static void updateAmount(SQLiteDatabase db, long id, double newAmount) {
        // Writes only the amount column; the other amount columns of the row are not recalculated
        // here.
        ContentValues cv = new ContentValues();
        cv.put("amount", newAmount);
        db.update("UserTransaction",
                cv,
                "id=?",
                new String[]{String.valueOf(id)});
    }

    /**
     * 更新交易记录
     *
     * @param db          数据库实例
     * @param transaction 要更新的交易记录对象
     */
    public static void update(SQLiteDatabase db, Transaction transaction) {
        // Overwrites every column with the object's values, id included, then replaces the tag
        // links, so fields left unset on the object are written as well.
        db.update("UserTransaction",
                translate(transaction),
                "id=?",
                new String[]{String.valueOf(transaction.id)});
        updateTags(db, transaction.id, transaction.mTags);
    }

    /**
     * 更新指定账户里的所有交易记录的隐藏状态
     *
     * @param db       数据库实例
     * @param id       账户ID
     * @param isHidden 账户是否被隐藏
     */
    public static void updateHidden(SQLiteDatabase db, long id, boolean isHidden) {
        // Applies to rows whose accountId equals id; the flag is written as 1 or 0, matching the
        // nIsHidden=0 filters used by the queries above.
        ContentValues cv = new ContentValues();
        cv.put("nIsHidden", isHidden ? 1 : 0);
        db.update("UserTransaction",
                cv,
                "accountId=?",
                new String[]{String.valueOf(id)});
    }

    /**
     * 添加或更新交易记录
     *
     * @param db          数据库实例
     * @param transaction 若指定ID已存在，则更新，否则，添加
     */
    public static void addOrUpdate(SQLiteDatabase db, Transaction transaction) {
        // Decides by id alone; find also loads the tags, which play no part in the decision.
        Transaction exist = find(db, transaction.id);
        if (exist != null) {
            update(db, transaction);
        } else {
            add(db, transaction);
        }
    }

    /**
     * 删除指定ID的交易记录
     *
     * @param db 数据库实例
     * @param id 要删除的交易记录的ID
     */
    public static void delete(SQLiteDatabase db, long id) {
        // The row and its tag links are deleted by two separate statements, row first.
        db.delete("UserTransaction", "id=?", new String[]{String.valueOf(id)});
        TransactionTagDao.delete(db, id);
    }

    /**
     * 删除所有交易记录
     *
     * @param db 数据库实例
     */
    public static void deleteAll(SQLiteDatabase db) {
        db.delete("UserTransaction", null, null);
    }

    /**
     * @param db 数据库实例
     * @return 所有交易记录
     */
    public static List<Transaction> getAll(SQLiteDatabase db) {
        // No order is requested, so rows come in SQLite's scan order.
        Cursor cursor = db.query("UserTransaction",
                null,
                null,
                null,
                null,
                null,
                null);
        return obtainAll(cursor);
    }

    /**
     * @param db 数据库实例
     * @return 所有交易数据
     */
    public static Cursor getAllCursor(SQLiteDatabase db) {
        // Returns the cursor unread and open; closing it is the caller's job, unlike the other
        // readers here, which close theirs.
        return db.query("UserTransaction",
                null,
                null,
                null,
                null,
                null,
                null);
    }

    /**
     * @param db 数据库实例
     * @return 所有交易对象的数量
     */
    public static int getCount(SQLiteDatabase db) {
        // count(*) always yields one row, so moveToNext succeeds whenever a cursor exists.
        Cursor cursor = db.rawQuery("select count(*) as count from UserTransaction", null);
        if (cursor != null) {
            int count = 0;
            if (cursor.moveToNext()) {
                count = cursor.getInt(cursor.getColumnIndex("count"));
            }

            if (cursor != null) {
                cursor.close();
            }

            return count;
        }
        return 0;
    }

    /**
     * 获取表分页数据
     *
     * @param db       数据库实例
     * @param pageNo   分页页码，从0开始
     * @param pageSize 分页大小, 大于等于1
     * @return 符合检索条件的纪录列表
     */
    public static List<Transaction> getPage(SQLiteDatabase db, int pageNo, int pageSize) {
        // No order by is given, so pages follow SQLite's scan order; the offset is worked out as
        // in the filtered getPage.
        Cursor cursor = db.query("UserTransaction",
                null,
                null,
                null,
                null,
                null,
                null,
                (pageNo * pageSize) + "," + pageSize);
        return obtainAll(cursor);
    }

    /**
     * @param db         数据库实例
     * @param categoryId 分类ID
     * @return 指定分类ID下的交易数量
     */
    public static int getTransactionCount(SQLiteDatabase db, long categoryId) {
        int count = 0;
        // Counts only exact categoryId matches, so rows in sub-categories of a top-level id are
        // not included.
        Cursor cursor = db.rawQuery("select count(*) as count from UserTransaction where categoryId=?", new String[]{String.valueOf(categoryId)});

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
     * Reads only the first row and closes the cursor in both branches; further rows are ignored,
     * and a null or empty cursor yields null.
     */
    private static Transaction obtain(Cursor cursor) {
        Transaction transaction = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                transaction = translate(cursor);
                if (cursor != null) {
                    cursor.close();
                }
            } else {
                cursor.close();
            }
        }

        return transaction;
    }

    /**
     * Translates every row in cursor order and closes the cursor; an empty result gives an empty
     * list, a null cursor gives null.
     */
    private static List<Transaction> obtainAll(Cursor cursor) {
        if (cursor != null) {
            List<Transaction> transactions = new ArrayList<>();

            while (cursor.moveToNext()) {
                transactions.add(translate(cursor));
            }

            if (cursor != null) {
                cursor.close();
            }

            return transactions;
        }

        return null;
    }

    /**
     * Maps one row by column name, so the cursor has to come from a query that selects all these
     * columns, as the select * and null-projection queries here do; getColumnIndex returns -1 for
     * a missing name.
     */
    private static Transaction translate(Cursor cursor) {
        Transaction transaction = new Transaction();
        transaction.id = cursor.getLong(cursor.getColumnIndex("id"));
        // Turns the stored nativeInt back into the enum, the inverse of the write in
        // translate(Transaction).
        transaction.type = TransactionType.valueOf(cursor.getInt(cursor.getColumnIndex("type")));
        transaction.outAccountId = cursor.getLong(cursor.getColumnIndex("outAccountId"));
        transaction.inAccountId = cursor.getLong(cursor.getColumnIndex("inAccountId"));
        transaction.projectId = cursor.getLong(cursor.getColumnIndex("projectId"));
        transaction.accountId = cursor.getLong(cursor.getColumnIndex("accountId"));
        transaction.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
        transaction.currencyCode = cursor.getString(cursor.getColumnIndex("currencyCode"));
        transaction.baseCurrencyCode = cursor.getString(cursor.getColumnIndex("baseCurrencyCode"));
        transaction.baseRate = cursor.getDouble(cursor.getColumnIndex("baseRate"));
        transaction.accountCurrencyCode = cursor.getString(cursor.getColumnIndex("accountCurrencyCode"));
        transaction.accountRate = cursor.getDouble(cursor.getColumnIndex("accountRate"));
        transaction.outCurrencyCode = cursor.getString(cursor.getColumnIndex("outCurrencyCode"));
        transaction.outRate = cursor.getDouble(cursor.getColumnIndex("outRate"));
        transaction.inCurrencyCode = cursor.getString(cursor.getColumnIndex("inCurrencyCode"));
        transaction.inRate = cursor.getDouble(cursor.getColumnIndex("inRate"));
        transaction.categoryId = cursor.getLong(cursor.getColumnIndex("categoryId"));
        transaction.merchant = cursor.getString(cursor.getColumnIndex("nMerchant"));
        // datePosted and createTime are read as int seconds, the unit the range filters compare
        // against.
        transaction.datePosted = cursor.getInt(cursor.getColumnIndex("datePosted"));
        transaction.createTime = cursor.getInt(cursor.getColumnIndex("createTime"));
        transaction.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        transaction.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
        transaction.note = cursor.getString(cursor.getColumnIndex("note"));
        transaction.address = cursor.getString(cursor.getColumnIndex("address"));
        transaction.nBaseAmount = cursor.getDouble(cursor.getColumnIndex("nBaseAmount"));
        transaction.nAccountAmount = cursor.getDouble(cursor.getColumnIndex("nAccountAmount"));
        transaction.nOutAmount = cursor.getDouble(cursor.getColumnIndex("nOutAmount"));
        transaction.nInAmount = cursor.getDouble(cursor.getColumnIndex("nInAmount"));
        transaction.nYear = cursor.getInt(cursor.getColumnIndex("nYear"));
        transaction.nMonth = cursor.getInt(cursor.getColumnIndex("nMonth"));
        transaction.nDay = cursor.getInt(cursor.getColumnIndex("nDay"));
        // Only the exact value 1 reads as hidden; translate(Transaction) writes 1 or 0.
        transaction.nIsHidden = cursor.getInt(cursor.getColumnIndex("nIsHidden")) == 1;
        transaction.nParentCategoryId = cursor.getLong(cursor.getColumnIndex("nParentCategoryId"));
        transaction.nCategoryName = cursor.getString(cursor.getColumnIndex("nCategoryName"));
        transaction.nParentCategoryName = cursor.getString(cursor.getColumnIndex("nParentCategoryName"));
        transaction.nProjectName = cursor.getString(cursor.getColumnIndex("nProjectName"));
        transaction.nAccountName = cursor.getString(cursor.getColumnIndex("nAccountName"));
        transaction.nOutAccountName = cursor.getString(cursor.getColumnIndex("nOutAccountName"));
        transaction.nInAccountName = cursor.getString(cursor.getColumnIndex("nInAccountName"));

        return transaction;
    }

    /**
     * Produces every column that translate(Cursor) reads, id included; type has to be non-null
     * because its nativeInt is read directly.
     */
    private static ContentValues translate(Transaction transaction) {
        ContentValues cv = new ContentValues();
        cv.put("id", transaction.id);
        cv.put("type", transaction.type.nativeInt);
        cv.put("outAccountId", transaction.outAccountId);
        cv.put("inAccountId", transaction.inAccountId);
        cv.put("projectId", transaction.projectId);
        cv.put("accountId", transaction.accountId);
        cv.put("amount", transaction.amount);
        cv.put("currencyCode", transaction.currencyCode);
        cv.put("baseCurrencyCode", transaction.baseCurrencyCode);
        cv.put("baseRate", transaction.baseRate);
        cv.put("accountCurrencyCode", transaction.accountCurrencyCode);
        cv.put("accountRate", transaction.accountRate);
        cv.put("outCurrencyCode", transaction.outCurrencyCode);
        cv.put("outRate", transaction.outRate);
        cv.put("inCurrencyCode", transaction.inCurrencyCode);
        cv.put("inRate", transaction.inRate);
        cv.put("categoryId", transaction.categoryId);
        // The merchant field goes into the nMerchant column, which the merchant filter and the
        // merchant statistics match and group on.
        cv.put("nMerchant", transaction.merchant);
        cv.put("datePosted", transaction.datePosted);
        cv.put("latitude", transaction.latitude);
        cv.put("longitude", transaction.longitude);
        cv.put("createTime", transaction.createTime);
        cv.put("address", transaction.address);
        cv.put("note", transaction.note);
        cv.put("nBaseAmount", transaction.nBaseAmount);
        cv.put("nAccountAmount", transaction.nAccountAmount);
        cv.put("nOutAmount", transaction.nOutAmount);
        cv.put("nInAmount", transaction.nInAmount);
        cv.put("nYear", transaction.nYear);
        cv.put("nMonth", transaction.nMonth);
        cv.put("nDay", transaction.nDay);
        cv.put("nIsHidden", transaction.nIsHidden ? 1 : 0);
        cv.put("nParentCategoryId", transaction.nParentCategoryId);
        cv.put("nCategoryName", transaction.nCategoryName);
        cv.put("nParentCategoryName", transaction.nParentCategoryName);
        cv.put("nProjectName", transaction.nProjectName);
        cv.put("nAccountName", transaction.nAccountName);
        cv.put("nOutAccountName", transaction.nOutAccountName);
        cv.put("nInAccountName", transaction.nInAccountName);

        return cv;
    }
}
