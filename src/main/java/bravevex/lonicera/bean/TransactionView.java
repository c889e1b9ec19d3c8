/*
 * Describes a filter over transaction records (type, time range, date parts, categories, accounts,
 * project, tag, hidden records) and hands itself to TransactionDao to fetch day-grouped records, a
 * count or pages. The inner iterator requests 64-record pages in order and reads the view's
 * current fields on each page. AmountView selects which amount a transfer is shown in.
 */
package bravevex.lonicera.bean;

import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.db.work.TransactionDao;
import bravevex.lonicera.model.SimpleDate;

/**
 * 对应于sql查询中，收支记录视图
 *
 */
public class TransactionView implements Serializable {

    private static final long serialVersionUID = -7784867153950869642L;
    /**
     * 标题
     */
    public String title;
    /**
     * 收支类型
     */
    public TransactionType type = null;
    /**
     * 开始时间
     */
    public long startTime = -1;
    /**
     * 结束时间
     */
    public long endTime = -1;
    /**
     * 记录所属的年
     */
    public int year = -1;
    /**
     * 记录所属的月
     */
    public int month = -1;
    /**
     * 记录所属的日
     */
    public int day = -1;
    /**
     * 是否为未分类的收支
     */
    public boolean isUncategorized = false;
    /**
     * 过滤收支记录的分类ID
     */
    public List<Long> categoryIds = null;
    /**
     * 是否包含子分类的记录
     */
    public boolean isContainSubCategories = false;
    /**
     * 获取该账户的收支明细
     */
    public long accountId = -1;
    /**
     * 获取该转出账户的收支明细
     */
    public long outAccountId = -1;
    /**
     * 获取该转入账户的收支明细
     */
    public long inAccountId = -1;
    /**
     * 项目ID
     */
    public Long projectId = null;
    /**
     * 标签ID
     */
    public long tagId = -1;
    public long merchantId;
    /**
     * 是否包含隐藏的记录
     */
    public boolean isContainHidden = true;

    /**
     * 当要获取转账记录时，指定获取转入或转出方的查看
     */
    public long lookAccountId = -1;
    /**
     * 额外的过滤条件
     */
    public String extraSelections;

    /**
     * 转账的时候对那个金额进行表示
     */
    public AmountView amountView = AmountView.SELF;

    /**
     * Creates the list on first use; a repeated id is appended again, not merged.
     */
    public void addCategoryId(long categoryId) {
        if (categoryIds == null) {
            categoryIds = new ArrayList<>();
        }
        categoryIds.add(categoryId);
    }

    /**
     * 获取收支记录，用于按日聚合显示
     */
    public Map<SimpleDate, List<Transaction>> getTransactions(SQLiteDatabase db) {
        return TransactionDao.getTransactions(db, this);
    }

    /**
     * 获取收支记录的条数
     */
    public int getCount(SQLiteDatabase db) {
        return TransactionDao.getCount(db, this);
    }

    /**
     * 分页迭代收支记录
     */
    public Iterator<List<Transaction>> iterator(SQLiteDatabase db) {
        // Each call starts a new iterator at page 0.
        return new TransactionIterator(db);
    }

    /**
     * Non-static, so each next() passes the enclosing view; changing filter fields between calls
     * changes the later pages.
     */
    private final class TransactionIterator implements Iterator<List<Transaction>> {
        private SQLiteDatabase db;
        private final int pageSize = 64;
        private int pageNo = 0;
        /**
         * Starts true, so the first next() always queries, even when no record matches.
         */
        private boolean hasNextPage = true;

        public TransactionIterator(SQLiteDatabase db) {
            this.db = db;
        }

        @Override
        public boolean hasNext() {
            return hasNextPage;
        }

        @Override
        public List<Transaction> next() {
            List<Transaction> transactions = TransactionDao.getPage(db, TransactionView.this, pageNo, pageSize);
            // A null or short page ends iteration while a full page keeps it going. With exactly
            // 128 matches, the third call queries page 2, which holds no records, and only then
            // does hasNext turn false.
            if (transactions == null || transactions.size() < pageSize) {
                hasNextPage = false;
            } else {
                hasNextPage = true;
            }
            pageNo++;
            return transactions;
        }

        @Override
        public void remove() {
            // Removal through the iterator is not supported.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * 转账的时候对那个金额进行表示
     */
    public enum AmountView {
        BASE,
        ACCOUNT,
        SELF
    }
}
