/*
 * Holds optional criteria for selecting transactions and turns them into a SQLite where clause
 * through buildWhere. Each criterion has an "off" value (-1, null or empty) that is skipped. The
 * remaining conditions are joined with " and ". buildWhere also queries the database to turn tag
 * and keyword matches into literal transaction id lists, and it writes the merged dateRange bounds
 * back into minDate and maxDate. count and the inner page iterator hand this filter to
 * TransactionDao. copy and clone produce shallow copies that share list fields with the original.
 */
package bravevex.lonicera.model;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.data.dao.TagDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.data.dao.TransactionTagDao;
import bravevex.lonicera.util.StringUtils;

/**
 * 交易信息筛选，用于从数据库中批量查询符合条件的交易信息
 *
 */
public class TransactionFilter implements Serializable, Cloneable {

    /**
     * A comma-separated id list that is placed as is inside "id in (...)" when non-empty.
     */
    public String ids;

    /**
     * 账单ID，如果大于0，则会加上cycleId条件
     */
    public long cycleId = -1;

    /**
     * 交易类型，如果为空，忽略此条件
     */
    public TransactionType type = null;

    /**
     * 交易子类型，如果为空，忽略此条件
     */
    public TransactionSubtype subtype = null;

    /**
     * 还款方式id
     */
    public long repaymentId = -1;

    /**
     * 时间范围。开始时间，大于0表示有效，否则忽略此条件。单位：毫秒（在数据库中按秒保存）。
     */
    public long minDate = -1;

    /**
     * 时间范围。结束时间，大于0表示有效，否则忽略此条件。单位：毫秒（在数据库中按秒保存）。
     */
    public long maxDate = -1;

    /**
     * 金额范围。最小金额。大于等于0表示有效，否则忽略此条件。
     */
    public int minAmount = -1;

    /**
     * 金额范围。最大金额。大于等于0表示有效，否则忽略此条件。
     */
    public int maxAmount = -1;

    /**
     * 账单年份，大于0表示有效，否则忽略此条件
     */
    public int year = -1;

    /**
     * 账单月份。0-11。大于等于0表示有效，否则忽略此条件
     */
    public int month = -1;

    /**
     * 账单日期。1-31。大于0表示有效，否则忽略此条件
     */
    public int day = -1;

    /**
     * 是否只查询未分类的账单
     */
    public boolean uncategorized = false;

    /**
     * 要查询的分类Id。如果为空，忽略此条件
     */
    public List<Long> categoryIds = null;

    /**
     * 是否要包含categoryIds中全部子分类。
     */
    public boolean includeParentCategories = false;

    /**
     * 要查询的账户Id。大于0表示有效，否则忽略此条件。此条件可以与outAccountId和inAccountId共同生效
     */
    public long accountId = -1;

    /**
     * 要查询的转出账户Id。大于0表示有效，否则忽略此条件。此条件可以与accountIds共同生效
     */
    public long outAccountId = -1;

    /**
     * 要查询的转入账户Id。大于0表示有效，否则忽略此条件。此条件可以与accountIds共同生效
     */
    public long inAccountId = -1;

    /**
     * 要查询的账户Id。如果为空，忽略此条件。此条件可以与outAccountId和inAccountId共同生效
     */
    public List<Long> accountIds = null;

    /**
     * 要查询的项目Id。如果为空，忽略此条件
     */
    public Long projectId = null;

    /**
     * 要查询的tagId。如果为空，忽略此条件
     */
    public List<Long> tagIds = null;

    /**
     * 商户Id。如果为空，忽略此条件
     */
    public Long merchantId = null;

    /**
     * 是否查询隐藏的交易，默认是查询
     */
    public boolean includeHidden = true;

    /**
     * 是否包含不计入预算的交易，默认是包含
     */
    public boolean includeUnbudgeted = true;

    /**
     * 预算id
     */
    public long budgetId = -1;

    /**
     * 交易作用范围
     */
    public Scope scope = Scope.SELF;

    /**
     * 交易排序方式
     */
    public SortOrder order = SortOrder.DATE_DESC;

    /**
     * 要查询的备注，此字段会根据数据库中的字段执行LIKE查询
     */
    public String note = null;

    /**
     * 模糊查询关键字（项目名、分类名、备注、商户、账户名、货币单位）
     */
    public String keyword = null;

    /**
     * 时间范围（自定义时间段）
     */
    public DateRange dateRange = null;

    /**
     * 是否纳入统计
     */
    public Boolean recorded = null;

    /**
     * 筛选名称，可有可无，不影响数据库操作
     */
    public String name;

    /**
     * 原生的where条件，如果该字段不为空，将会附加到where语句后面，以更加灵活地支持更复杂逻辑的查询
     */
    public String rawWhere;

    /**
     * 是否已选定，不影响数据库操作
     */
    public boolean selected;

    /**
     * 是否按日期分组显示，不影响数据库操作
     */
    public boolean groupByDate = true;

    /**
     * Each next() on the returned iterator runs one more page query through TransactionDao. The
     * first call runs a query even if nothing matches.
     */
    public Iterator<List<Transaction>> iterate(SQLiteDatabase db) {
        return new PageIterator(db);
    }

    /**
     * @return 符合条件的交易记录总数
     */
    public int count(SQLiteDatabase db) {
        return TransactionDao.countByFilter(db, this);
    }

    /**
     * Builds the clause by appending one condition per active criterion in a fixed order. The tag
     * condition comes last and may start with a space, which is why the result is trimmed. With no
     * active criteria, the result is an empty string.
     */
    public String buildWhere(SQLiteDatabase db) {
        // minDate becomes the later of the two starts. maxDate becomes the earlier end when both
        // are positive; otherwise it takes the larger value, so an unset side yields to the set
        // one (maxDate -1 with end 1700 gives 1700). Because the fields are overwritten, later
        // calls can only narrow the range, never widen it.
        if (dateRange != null) {
            minDate = Math.max(minDate, dateRange.getStartTime());
            long endTime = dateRange.getEndTime();
            if (maxDate > 0 && endTime > 0) {
                maxDate = Math.min(maxDate, endTime);
            } else {
                maxDate = Math.max(maxDate, endTime);
            }
        }

        StringBuilder where = new StringBuilder();
        // Records whether any condition is already written, so " and " goes only between
        // conditions. Each block that appends sets it.
        boolean hasAppended = false;

        if (!TextUtils.isEmpty(ids)) {
            hasAppended = true;
            where.append("id in (" + ids + ")");
        }

        if (cycleId > 0) {
            if (hasAppended) {
                where.append(" and ");
            }
            hasAppended = true;
            where.append("cycleId=" + cycleId);
        }

        if (repaymentId > 0) {
            if (hasAppended) {
                where.append(" and ");
            }
            hasAppended = true;
            where.append("repaymentId=" + repaymentId);
        }

        if (type != null) {
            if (hasAppended) {
                where.append(" and ");
            }
            hasAppended = true;
            where.append("type=" + type.code);
        }

        if (subtype != null) {
            if (hasAppended) {
                where.append(" and ");
            }
            hasAppended = true;
            where.append("subtype=" + subtype.code);
        }

        // Compares absolute amounts, so a minAmount of 100 matches both an amount of -150 and one
        // of 150.
        if (minAmount >= 0) {
            if (hasAppended) {
                where.append(" and ");
            }
            hasAppended = true;
            where.append("abs(amount)>=" + minAmount);
        }

        if (maxAmount >= 0) {
            if (hasAppended) {
                where.append(" and ");
            }
            hasAppended = true;
            where.append("abs(amount)<=" + maxAmount);
        }

        // Filter dates are milliseconds but datePosted holds seconds. For example, 1700000000123
        // ms becomes datePosted>=1700000000 after integer division and the cast to int.
        if (minDate > 0) {
            if (hasAppended) {
                where.append(" and ");
            }
            hasAppended = true;
            where.append("datePosted>=" + (int) (minDate / 1000));
        }

        if (maxDate > 0) {
            if (hasAppended) {
                where.append(" and ");
            }
            hasAppended = true;
            where.append("datePosted<=" + (int) (maxDate / 1000));
        }

        if (year > 0) {
            if (hasAppended) {
                where.append(" and ");
            }
            hasAppended = true;
            where.append("nYear=" + year);
        }

        // Uses >= 0 because months are 0-based and 0 is January, while year and day need values
        // above 0.
        if (month >= 0) {
            if (hasAppended) {
                where.append(" and ");
            }
            hasAppended = true;
            where.append("nMonth=" + month);
        }


        if (day > 0) {
            if (hasAppended) {
                where.append(" and ");
            }
            hasAppended = true;
            where.append("nDay=" + day);
        }

        // When uncategorized is set, categoryIds is ignored completely and only rows with
        // categoryId<=0 match.
        if (uncategorized) {
            if (hasAppended) {
                where.append(" and ");
            }
            hasAppended = true;
            where.append("categoryId<=0");
        } else if (categoryIds != null && !categoryIds.isEmpty()) {
            if (hasAppended) {
                where.append(" and ");
            }
            hasAppended = true;

            // The plain list receives every id. The parent list receives only positive ids,
            // because non-positive ones are skipped before it is written.
            StringBuilder categoryIdsBuilder = new StringBuilder();
            StringBuilder parentCategoryIdsBuilder = new StringBuilder();
            categoryIdsBuilder.append("(");
            parentCategoryIdsBuilder.append("(");

            boolean hasValidCategoryId = false;

            for (int i = 0; i < categoryIds.size(); i++) {
                long categoryId = categoryIds.get(i);
                categoryIdsBuilder.append(categoryId);
                if (i < categoryIds.size() - 1) {
                    categoryIdsBuilder.append(",");
                }

                if (categoryId <= 0) {
                    continue;
                }

                hasValidCategoryId = true;

                parentCategoryIdsBuilder.append(categoryId);
                if (i < categoryIds.size() - 1) {
                    parentCategoryIdsBuilder.append(",");
                }

            }
            categoryIdsBuilder.append(")");

            // A comma follows each positive id that is not last in categoryIds, so skipped
            // trailing ids can leave one dangling comma. For example, [5, 0] gives the plain list
            // "(5,0)" and the parent list "(5," trimmed to "(5)".
            if (parentCategoryIdsBuilder.charAt(parentCategoryIdsBuilder.length() - 1) == ',') {
                parentCategoryIdsBuilder.deleteCharAt(parentCategoryIdsBuilder.length() - 1);
            }
            parentCategoryIdsBuilder.append(")");

            // Parent matching is used only when at least one id is positive; otherwise the parent
            // list would be "()". For example, [5] with the flag set gives "(categoryId in (5) or
            // nParentCategoryId in (5))".
            if (includeParentCategories && hasValidCategoryId) {
                where.append("(categoryId in " + categoryIdsBuilder.toString() + " or " +
                        "nParentCategoryId in " + parentCategoryIdsBuilder.toString() + ")");
            } else {
                where.append("categoryId in " + categoryIdsBuilder.toString());
            }
        }

        if (accountIds != null && !accountIds.isEmpty()) {
            if (hasAppended) {
                where.append(" and ");
            }
            hasAppended = true;

            StringBuilder accountIdsBuilder = new StringBuilder();

            accountIdsBuilder.append("(");

            // A non-positive id in accountIds is not added to the list. Instead it adds
            // alternatives below for rows without an account: non-transfers are tested on
            // accountId, and transfers on outAccountId or inAccountId.
            boolean hasInvalidAccountId = false;

            for (int i = 0; i < this.accountIds.size(); i++) {
                long accountId = this.accountIds.get(i);
                if (accountId <= 0) {
                    hasInvalidAccountId = true;
                } else {
                    accountIdsBuilder.append(accountId);
                    if (i < this.accountIds.size() - 1) {
                        accountIdsBuilder.append(",");
                    }
                }
            }

            // Uses the same dangling-comma trim as the categories: [3, -1] gives "(3," and then
            // "(3)". If every id is non-positive, the list stays "()".
            if (accountIdsBuilder.charAt(accountIdsBuilder.length() - 1) == ',') {
                accountIdsBuilder.deleteCharAt(accountIdsBuilder.length() - 1);
            }
            accountIdsBuilder.append(")");

            where.append("(");
            where.append("(");
            where.append("accountId in " + accountIdsBuilder.toString());
            where.append(" or ");
            where.append("outAccountId in " + accountIdsBuilder.toString());
            where.append(" or ");
            where.append("inAccountId in " + accountIdsBuilder.toString());
            where.append(")");

            if (hasInvalidAccountId) {
                where.append(" or ");
                where.append("(");
                where.append("type!=" + TransactionType.TRANSFER.code);
                where.append(" and ");
                where.append("accountId<=0");
                where.append(")");

                where.append(" or ");
                where.append("(");
                where.append("type=" + TransactionType.TRANSFER.code);
                where.append(" and ");
                where.append("(");
                where.append("outAccountId<=0");
                where.append(" or ");
                where.append("inAccountId<=0");
                where.append(")");
                where.append(")");
            }

            where.append(")");
        }


        // These single-account tests are joined with and, so they narrow the result of the
        // accountIds group instead of adding to it.
        if (accountId > 0) {
            if (hasAppended) {
                where.append(" and ");
            }
            hasAppended = true;
            where.append("accountId=" + accountId);
        }

        if (outAccountId > 0) {
            if (hasAppended) {
                where.append(" and ");
            }
            hasAppended = true;
            where.append("outAccountId=" + outAccountId);
        }

        if (inAccountId > 0) {
            if (hasAppended) {
                where.append(" and ");
            }
            hasAppended = true;
            where.append("inAccountId=" + inAccountId);
        }

        if (!includeHidden) {
            if (hasAppended) {
                where.append(" and ");
            }
            hasAppended = true;
            where.append("nIsHidden=0");
        }

        if (recorded != null) {
            if (hasAppended) {
                where.append(" and ");
            }
            hasAppended = true;
            where.append("recorded=" + (recorded ? 1 : 0));
        }

        if (!includeUnbudgeted) {
            if (hasAppended) {
                where.append(" and ");
            }
            hasAppended = true;
            where.append("notIncludedInBudget=0");
        }

        if (merchantId != null) {
            if (hasAppended) {
                where.append(" and ");
            }
            hasAppended = true;
            // A value of 0 or below selects rows with no merchant, while null leaves the merchant
            // unfiltered. projectId below follows the same rule.
            if (merchantId <= 0) {
                where.append("merchantId<=0");
            } else {
                where.append("merchantId=" + merchantId);
            }
        }

        if (projectId != null) {
            if (hasAppended) {
                where.append(" and ");
            }
            hasAppended = true;
            if (projectId <= 0) {
                where.append("projectId<=0");
            } else {
                where.append("projectId=" + projectId);
            }
        }

        // Substring match on the note. Special characters are escaped by StringUtils.escapeLike,
        // with '/' declared as the escape character to SQLite.
        if (!TextUtils.isEmpty(note)) {
            if (hasAppended) {
                where.append(" and ");
            }
            hasAppended = true;
            where.append("note like '%" + StringUtils.escapeLike(note)
                    + "%' escape '/'");
        }

        // One parenthesized or-group tests the keyword as a substring of several name columns, the
        // currency code, the repayment and blender names, and the amount cast to text. It then
        // adds id and code lists resolved below.
        if (!TextUtils.isEmpty(keyword)) {
            if (hasAppended) {
                where.append(" and ");
            }
            hasAppended = true;
            where.append("(");
            where.append("(nProjectName like '%" + StringUtils.escapeLike(keyword)
                    + "%' escape '/')");
            where.append(" or ");
            where.append("(nCategoryName like '%" + StringUtils.escapeLike(keyword)
                    + "%' escape '/')");
            where.append(" or ");
            where.append("(note like '%" + StringUtils.escapeLike(keyword)
                    + "%' escape '/')");
            where.append(" or ");
            where.append("(nMerchant like '%" + StringUtils.escapeLike(keyword)
                    + "%' escape '/')");
            where.append(" or ");
            where.append("(nParentCategoryName like '%" + StringUtils.escapeLike(keyword)
                    + "%' escape '/')");
            where.append(" or ");
            where.append("(nAccountName like '%" + StringUtils.escapeLike(keyword)
                    + "%' escape '/')");
            where.append(" or ");
            where.append("(currencyCode like '%" + StringUtils.escapeLike(keyword)
                    + "%' escape '/')");
            where.append(" or ");
            where.append("(nRepaymentName like '%" + StringUtils.escapeLike(keyword)
                    + "%' escape '/')");
            where.append(" or ");
            where.append("(nBlenderName like '%" + StringUtils.escapeLike(keyword)
                    + "%' escape '/')");
            where.append(" or ");
            where.append("(CAST(amount as text) like '%" + StringUtils.escapeLike(keyword)
                    + "%' escape '/')");

            // Two extra queries here turn matching tag names into transaction ids. No alternative
            // is added when no tag or no transaction is found.
            List<Long> tagIds = TagDao.searchTagIds(db, keyword);
            if (tagIds != null && !tagIds.isEmpty()) {
                List<Long> txIds = TransactionTagDao.listTransactionIdsByTagIds(db, tagIds);
                if (txIds != null && !txIds.isEmpty()) {
                    where.append(" or ");
                    where.append("(id in (");
                    for (int i = 0; i < txIds.size(); i++) {
                        long txId = txIds.get(i);
                        where.append(txId);
                        if (i < txIds.size() - 1) {
                            where.append(",");
                        }
                    }
                    where.append("))");
                }
            }

            // Matching type and subtype codes by name needs the application instance. When
            // getInstance returns null this part is skipped, and only the column tests remain.
            LoniceraApplication application = LoniceraApplication.getInstance();
            if (application != null) {
                List<Integer> typeCodes = TransactionType.getCodesByName(application, keyword);
                if (typeCodes != null && !typeCodes.isEmpty()) {
                    where.append(" or ");
                    where.append("(type in (");
                    for (int i = 0; i < typeCodes.size(); i++) {
                        int typeCode = typeCodes.get(i);
                        where.append(typeCode);
                        if (i < typeCodes.size() - 1) {
                            where.append(",");
                        }
                    }
                    where.append("))");
                }

                List<Integer> subtypeCodes = TransactionSubtype.getCodesByName(application, keyword);
                if (subtypeCodes != null && !subtypeCodes.isEmpty()) {
                    where.append(" or ");
                    where.append("(subtype in (");
                    for (int i = 0; i < subtypeCodes.size(); i++) {
                        int subtypeCode = subtypeCodes.get(i);
                        where.append(subtypeCode);
                        if (i < subtypeCodes.size() - 1) {
                            where.append(",");
                        }
                    }
                    where.append("))");
                }
            }


            where.append(")");
        }

        // The parentheses keep any or-operators inside the raw condition from escaping the
        // and-chain.
        if (!TextUtils.isEmpty(rawWhere)) {
            if (hasAppended) {
                where.append(" and ");
            }
            hasAppended = true;

            where.append("(" + rawWhere + ")");
        }

        // Tag ids are resolved to transaction ids by a query. When no transaction carries the
        // tags, the list stays empty as "id in ()". The leading space in the appended text is
        // removed by the final trim when this is the only condition.
        if (tagIds != null && !tagIds.isEmpty()) {
            List<Long> txIds = TransactionTagDao.listTransactionIdsByTagIds(db, tagIds);

            if (hasAppended) {
                where.append(" and ");
            }
            where.append(" id in (");
            if (txIds != null && !txIds.isEmpty()) {
                for (int i = 0; i < txIds.size(); i++) {
                    long txId = txIds.get(i);
                    where.append(txId);
                    if (i < txIds.size() - 1) {
                        where.append(",");
                    }
                }
            }
            where.append(")");
        }

        return where.toString().trim();
    }

    /**
     * 复制，浅复制，拷贝后的对象与原对象共享引用类型的字段
     *
     * @return
     */
    public TransactionFilter copy() {
        // Object.clone copies fields one by one, so list fields such as categoryIds, accountIds
        // and tagIds are shared. For example, addCategoryId on a copy whose list is non-null also
        // changes the original.
        TransactionFilter other;
        try {
            other = (TransactionFilter) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            // The class implements Cloneable, so Object.clone does not throw here. The checked
            // exception is wrapped only to satisfy the compiler.
            throw new RuntimeException("clone error.");
        }

        return other;
    }

    /**
     * Appends without checking for duplicates, unlike addAccountId and addCategoryId.
     */
    public void addTagId(long id) {
        if (tagIds == null) {
            tagIds = new ArrayList<>();
        }

        tagIds.add(id);
    }

    public boolean containsAccountId(long accountId) {
        if (this.accountIds == null || this.accountIds.isEmpty()) {
            return false;
        }
        return this.accountIds.contains(accountId);
    }

    public void addAccountId(long accountId) {
        if (this.accountIds == null) {
            this.accountIds = new ArrayList<>();
        }

        // Skips an id already present, so repeated calls keep a single entry.
        if (!this.accountIds.contains(accountId)) {
            this.accountIds.add(accountId);
        }
    }

    public void addCategoryId(long categoryId) {
        if (this.categoryIds == null) {
            this.categoryIds = new ArrayList<>();
        }

        if (this.categoryIds.contains(categoryId)) {
            return;
        }

        this.categoryIds.add(categoryId);
    }

    /**
     * Delegates to copy, so the result is equally shallow and no checked exception is declared.
     */
    @Override
    public Object clone() {
        return copy();
    }

    /**
     * A raw iterator over pages numbered from 0. hasMore starts true, so the first next() queries
     * even when nothing matches.
     */
    private final class PageIterator implements Iterator {

        private final int pageSize = 64;

        private SQLiteDatabase db;
        private int pageIndex = 0;
        private boolean hasMore = true;

        public PageIterator(SQLiteDatabase db) {
            this.db = db;
        }

        @Override
        public boolean hasNext() {
            return hasMore;
        }

        @Override
        public Object next() {
            return loadPage();
        }

        public List<Transaction> loadPage() {
            List<Transaction> list =
                    TransactionDao.listByFilterPage(db, TransactionFilter.this, pageIndex, pageSize);
            // A page smaller than 64, or null, ends iteration. A full page keeps it going, so an
            // exact multiple such as 128 rows takes a third call that returns a short page.
            if (list != null && list.size() >= pageSize) {
                hasMore = true;
            } else {
                hasMore = false;
            }
            // Advances after every load, so each next() asks TransactionDao for the following
            // page.
            pageIndex++;
            return list;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * 交易作用范围
     */
    public static enum Scope {
        BASE,
        ACCOUNT,
        SELF
    }

    /**
     * 交易从新到旧排序（日期降序）1
     * 交易从旧到新排序（日期升序） 2
     * 金额从大到小排序（金额降序）3
     * 金额从小到大排序（金额升序）4
     */
    public static enum SortOrder {
        /**
         * 新到旧（日期降序）
         */
        DATE_DESC(1),

        /**
         * 旧到新（日期升序）
         */
        DATE_ASC(2),

        /**
         * 金额降序
         */
        AMOUNT_DESC(3),

        /**
         * 金额升序
         */
        AMOUNT_ASC(4);

        SortOrder(int code) {
            this.code = code;
        }

        public final int code;

        /**
         * The inverse of code for 1 through 4. Any other value, such as 0 or 5, throws
         * IllegalArgumentException.
         */
        public static SortOrder fromCode(int code) {
            switch (code) {
                case 1:
                    return DATE_DESC;
                case 2:
                    return DATE_ASC;
                case 3:
                    return AMOUNT_DESC;
                case 4:
                    return AMOUNT_ASC;
            }

            throw new IllegalArgumentException("unknown value:" + code);
        }
    }
}
