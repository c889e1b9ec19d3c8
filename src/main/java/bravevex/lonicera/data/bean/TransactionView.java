/*
 * Holds a set of transaction query conditions rather than the transactions themselves.
 * getTransactions, getCount and the page iterator each pass this object to TransactionDao, so
 * every field must be set before those calls. toFilter copies the same conditions into a
 * TransactionFilter field by field.
 */
package bravevex.lonicera.data.bean;

import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.data.db.TransactionDao;
import bravevex.lonicera.model.SimpleDate;
import bravevex.lonicera.model.TransactionFilter;

/**
 * 交易记录视图。主要为视图提供过滤和查询条件，而非存储交易记录
 */
public class TransactionView implements Serializable {
    private static final long serialVersionUID = -7784867153950869642L;

    public enum AmountView {
        BASE,//基准货币视图
        ACCOUNT,//账户币种视图
        SELF//交易自身货币视图
    }

    public TransactionType type = null;

    //按创建时间过滤
    public long startTime = -1;//开始时间
    public long endTime = -1;//结束时间

    public int year = -1;//指定年份
    public int month = -1;//指定月份
    public int day = -1;//指定日期

    public String title;//交易标题（或简介）
    public String merchant;//商家

    public boolean isUncategorized = false;

    public List<Long> categoryIds = null;
    public boolean isContainSubCategories = false;

    public long accountId = -1;
    public long outAccountId = -1;
    public long inAccountId = -1;

    public Long projectId = null;

    public long tagId = -1;

    public boolean isContainHidden = true;

    public long lookAccountId = -1;//查看指定账户的交易时有效

    //交易金额展示方式
    public AmountView amountView = AmountView.SELF;

    //提供额外的过滤条件
    public String extraSelections;

    /**
     * Creates the list on first use, so categoryIds stays null until a category is added.
     * Duplicate ids are not checked and are added again.
     */
    public void addCategoryId(long categoryId) {
        if (this.categoryIds == null) {
            this.categoryIds = new ArrayList<>();
        }

        this.categoryIds.add(categoryId);
    }

    public Map<SimpleDate, List<Transaction>> getTransactions(SQLiteDatabase db) {
        return TransactionDao.getTransactions(db, this);
    }

    public int getCount(SQLiteDatabase db) {
        return TransactionDao.getCount(db, this);
    }

    /**
     * The same conditions as a TransactionFilter, for the transaction list (TransactionsFragment).
     */
    public TransactionFilter toFilter() {
        TransactionFilter filter = new TransactionFilter();
        // Bridges to the model package's separate TransactionType through the int code. A null
        // type stays null in the filter.
        filter.type = type == null ? null : bravevex.lonicera.model.TransactionType.fromCode(type.nativeInt);
        filter.minDate = startTime;
        filter.maxDate = endTime;
        filter.year = year;
        filter.month = month;
        filter.day = day;
        filter.name = title;
        filter.uncategorized = isUncategorized;
        filter.categoryIds = categoryIds;
        // The value is copied unchanged into a field with a different name, so a maintainer
        // changing either side must keep the two meanings aligned.
        filter.includeParentCategories = isContainSubCategories;
        filter.accountId = accountId;
        filter.outAccountId = outAccountId;
        filter.inAccountId = inAccountId;
        filter.projectId = projectId;
        // Only a positive tagId becomes a one-element tag list. The -1 default, or 0, leaves
        // filter.tagIds as TransactionFilter initialises it.
        if (tagId > 0) {
            filter.tagIds = new ArrayList<>();
            filter.tagIds.add(tagId);
        }
        filter.includeHidden = isContainHidden;
        filter.budgetId = lookAccountId;
        // Maps by constant name, so TransactionFilter.Scope must keep constants named BASE,
        // ACCOUNT and SELF, or valueOf throws IllegalArgumentException.
        filter.scope = TransactionFilter.Scope.valueOf(amountView.name());
        filter.rawWhere = extraSelections;
        return filter;
    }

    public Iterator<List<Transaction>> iterator(SQLiteDatabase db) {
        return new TransactionIterator(db);
    }

    private final class TransactionIterator implements Iterator<List<Transaction>> {

        /**
         * Each page holds up to 64 rows. pageNo counts the pages already fetched and starts at 0.
         */
        private final int pageSize = 64;
        private int pageNo = 0;
        private boolean hasNextPage = true;
        private SQLiteDatabase db;

        public TransactionIterator(SQLiteDatabase db) {
            this.db = db;
        }

        /**
         * Starts as true, so the first next() always queries, even when nothing matches. After
         * that it reports whether the last page was full.
         */
        @Override
        public boolean hasNext() {
            return hasNextPage;
        }

        @Override
        public List<Transaction> next() {
            // A full page of 64 rows means more rows may follow, while a short or null page ends
            // the iteration. For example, with exactly 128 matches, the third call returns an
            // empty or null page before hasNext turns false.
            List<Transaction> result = TransactionDao.getPage(db, TransactionView.this, pageNo, pageSize);
            if (result != null && result.size() >= pageSize) {
                hasNextPage = true;
            } else {
                hasNextPage = false;
            }
            pageNo += 1;
            return result;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

}
