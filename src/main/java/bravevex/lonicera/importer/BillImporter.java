/*
 * Builds an in-memory batch of transactions from parsed bill records, resolving each record's
 * account, category, project, merchant and tags by name. importRecord is the entry point and calls
 * the findOrCreate helpers. Each helper checks a by-name cache first, then the database, and
 * creates a new entity with a fresh id only when neither has one. Every result is cached by name,
 * so later records in the same batch reuse it without another query. New entities collect in the
 * by-id maps, transactions in transactions and tag links in projectLinks, and each generated id is
 * checked against both the pending map and the database.
 */
package bravevex.lonicera.importer;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.data.dao.MerchantDao;
import bravevex.lonicera.data.dao.ProjectDao;
import bravevex.lonicera.data.dao.TagDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.data.dao.TransactionTagDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.bean.AccountType;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.Merchant;
import bravevex.lonicera.model.Project;
import bravevex.lonicera.model.RecordRef;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util.Timeouts;
import bravevex.lonicera.util.TwoKeyMap;

public class BillImporter {
    /**
     * Forms the tag name "i:" + ownerKey; importRecord and getOwnerProjectId must build it the
     * same way for the lookup to match.
     */
    public final String ownerKey;
    //交易列表
    public Map<Long, Transaction> transactions = new LinkedHashMap<>();
    //分类索引(收支类型+分类名称)
    public TwoKeyMap<TransactionType, String, Category> categoryIndex = new TwoKeyMap<>();
    /**
     * Holds only categories created by this importer; nextCategoryId checks it alongside the
     * database.
     */
    public Map<Long, Category> categories = new LinkedHashMap<>();
    /**
     * Next sort position for each parent category id, with -1 as the key for top level. It is
     * filled from a database count the first time a parent gets a new child.
     */
    public Map<Long, Integer> categoryCounts = new HashMap<>();

    /**
     * Every account resolved so far, whether found or created; accountsById holds only the ones
     * created here.
     */
    public Map<String, Account> accountsByName = new HashMap<>();
    public Map<Long, Account> accountsById = new LinkedHashMap<>();

    /**
     * The tag, merchant and project maps below split the same way: byName caches every resolved
     * entry, byId only newly created ones.
     */
    public Map<String, Project> tagsByName = new HashMap<>();
    public Map<Long, Project> tagsById = new LinkedHashMap<>();

    public Map<String, Merchant> merchantsByName = new HashMap<>();
    public Map<Long, Merchant> merchantsById = new LinkedHashMap<>();

    public Map<String, Category2> projectsByName = new HashMap<>();
    public Map<Long, Category2> projectsById = new LinkedHashMap<>();

    /**
     * Links built by addProjectLink, keyed by their own generated id; each holds the transaction
     * id as parentId and the tag id as refId.
     */
    public Map<Long, RecordRef> projectLinks = new LinkedHashMap<>();

    /**
     * The current account book, read once at construction; its currencyCode is the fallback and
     * base currency for every record.
     */
    public final AccountBook settings = LoniceraApplication.getInstance().getCurrentAccountBook();

    public BillImporter(String ownerKey) {
        this.ownerKey = ownerKey;
    }

    /**
     * Draws ids from Timeouts.getDefaultTimeout until one is neither pending in transactions nor
     * already stored, so it may loop several times before returning.
     */
    private long nextTransactionId(SQLiteDatabase database) {
        long newTransactionId = 0;
        do {
            newTransactionId = Timeouts.getDefaultTimeout();
            if (transactions.containsKey(newTransactionId)) {
                continue;
            }
            if (TransactionDao.getById(database, newTransactionId) != null) {
                continue;
            }
            break;
        } while (true);
        return newTransactionId;
    }

    /**
     * Returns -1 for a blank name. A stored entry that is not visible is made visible and updated
     * in the database, while a missing one is created with a fresh id and kept in tagsById. Either
     * way the name is cached, so each name is queried only once.
     */
    private long findOrCreateTag(SQLiteDatabase database, String tagName) {
        if (TextUtils.isEmpty(tagName)) {
            return -1;
        }
        Project tag = tagsByName.get(tagName);
        if (tag != null) {
            return tag.projectId;
        }
        tag = ProjectDao.findByName(database, tagName);
        if (tag == null) {
            tag = new Project(nextTagId(database), tagName);
            tagsById.put(tag.projectId, tag);
        } else if (tag.visibility != Visibility.VISIBLE) {
            tag.visibility = Visibility.VISIBLE;
            ProjectDao.update(database, tag);
        }
        tagsByName.put(tagName, tag);
        return tag.projectId;
    }

    /**
     * Returns -1 for a blank name. A stored account that is invisible is not reused: a new visible
     * account is built with a fresh id, a type guessed from the name and the record's currency,
     * and that new account is cached under the name instead.
     */
    private long findOrCreateAccount(SQLiteDatabase database, String accountName, String currencyCode) {
        if (TextUtils.isEmpty(accountName)) {
            return -1;
        }
        Account account = accountsByName.get(accountName);
        if (account != null) {
            return account.id;
        }
        account = AccountDao.findByName(database, accountName);
        if (account == null || account.visibility == Visibility.INVISIBLE) {
            account = new Account(database,
                    nextAccountId(database),
                    accountName,
                    parseAccountType(accountName),
                    0,
                    Visibility.VISIBLE,
                    currencyCode);

            accountsById.put(account.id, account);
        }
        accountsByName.put(accountName, account);
        return account.id;
    }

    /**
     * Categories are cached by type and name only, not by parent. The parent is looked up only in
     * categoryIndex, so it must already have been resolved in this batch; otherwise the name is
     * searched and created at top level.
     */
    private long findOrCreateCategory(SQLiteDatabase database, TransactionType type, String parentName, String name) {
        if (TextUtils.isEmpty(name)) {
            return -1;
        }
        Category category = categoryIndex.get(type, name);
        if (category != null) {
            return category.id;
        }
        Category parentCategory = null;
        if (!TextUtils.isEmpty(parentName)) {
            parentCategory = categoryIndex.get(type, parentName);
        }
        if (parentCategory != null) {
            category = CategoryDao.findByTypeParentName(database, type, parentCategory.id, name);
        } else {
            category = CategoryDao.findTopLevelByName(database, type, name);
        }
        if (category == null) {
            long parentCategoryId = parentCategory != null ? parentCategory.id : -1;
            // Example: a parent with 3 children in the database gives the first new child position
            // 3 and stores 4, so the next new sibling gets 4 without another count query.
            Integer siblingCount = categoryCounts.get(parentCategoryId);
            if (siblingCount == null) {
                // parentCategoryId is -1 for top level, so the > 0 test picks the top-level count
                // in that case.
                siblingCount = parentCategoryId > 0 ? CategoryDao.countChildren(database, parentCategoryId) : CategoryDao.countTopLevel(database);
            }
            categoryCounts.put(parentCategoryId, siblingCount + 1);
            category = new Category(nextCategoryId(database), name, type, siblingCount, parentCategoryId);
            categories.put(category.id, category);
        } else if (category.defaultVisibility != Visibility.VISIBLE) {
            CategoryDao.setVisibility(database, category.id, Visibility.VISIBLE);
        }
        categoryIndex.put(type, name, category);
        return category.id;
    }

    /**
     * Same cache-then-database pattern as findOrCreateTag; here an archived merchant is unarchived
     * and updated.
     */
    private long findOrCreateMerchant(SQLiteDatabase database, String merchantName) {
        if (TextUtils.isEmpty(merchantName)) {
            return -1;
        }
        Merchant merchant = merchantsByName.get(merchantName);
        if (merchant != null) {
            return merchant.merchantId;
        }
        merchant = MerchantDao.findByName(database, merchantName);
        if (merchant == null) {
            merchant = new Merchant(nextMerchantId(database), merchantName);
            merchantsById.put(merchant.merchantId, merchant);
        } else if (merchant.archived) {
            merchant.archived = false;
            MerchantDao.update(database, merchant);
        }
        merchantsByName.put(merchantName, merchant);
        return merchant.merchantId;
    }

    /**
     * Resolves the tag once per name through projectsByName, clearing checked on a found one. It
     * then always adds a new link, so a name repeated in one record's tags produces two links.
     */
    private void addProjectLink(SQLiteDatabase database, long transactionId, String projectName) {
        if (TextUtils.isEmpty(projectName)) {
            return;
        }
        Category2 project = projectsByName.get(projectName);
        if (project == null) {
            project = TagDao.findTagByName(database, projectName);
            if (project == null) {
                project = new Category2(nextProjectId(database), projectName);
                projectsById.put(project.categoryId, project);
            } else if (project.checked) {
                project.checked = false;
                TagDao.update(database, project);
            }
            projectsByName.put(projectName, project);
        }
        RecordRef link = new RecordRef();
        link.recordId = nextLinkId(database);
        link.parentId = transactionId;
        link.refId = project.categoryId;
        link.title = projectName;
        projectLinks.put(link.recordId, link);
    }

    /**
     * Keywords come from a resource array whose entry at index 2 lists credit-card keywords; that
     * entry is tested first, so it wins over any other entry. Otherwise the first entry i with a
     * matching keyword gives AccountType.valueOf(i + 1), e.g. a match in entry 0 gives valueOf(1).
     * No match at all falls back to CASH.
     */
    private AccountType parseAccountType(String accountName) {
        if (TextUtils.isEmpty(accountName)) {
            return AccountType.CASH;
        }
        String[] accountTypeKeys = LoniceraApplication.getInstance().getResources().getStringArray(R.array.account_type_keys);
        String[] keywords = accountTypeKeys[2].split(",");//信用卡的关键字
        if (containsAny(accountName, keywords)) {//账户名称中包含信用卡的关键字,则判断为信用卡
            return AccountType.CREDIT;
        }
        for (int i = 0; i < accountTypeKeys.length; i++) {
            keywords = accountTypeKeys[i].split(",");
            if (containsAny(accountName, keywords)) {
                return AccountType.valueOf(i + 1);
            }
        }
        return AccountType.CASH;
    }

    /**
     * Case-insensitive substring test that returns true as soon as any non-blank keyword occurs in
     * src, e.g. "Visa Card" matches the keyword "card".
     */
    private boolean containsAny(String src, String[] keywords) {
        if (TextUtils.isEmpty(src)) {
            return false;
        }
        if (keywords == null || keywords.length <= 0) {
            return false;
        }
        String fixedSrc = src.toLowerCase();
        for (int i = 0; i < keywords.length; i++) {
            String keyword = keywords[i];
            if (TextUtils.isEmpty(keyword)) {
                continue;
            }
            if (!fixedSrc.contains(keyword.toLowerCase())) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Same retry loop as nextTransactionId, checked against categories and CategoryDao.
     */
    private long nextCategoryId(SQLiteDatabase database) {
        long newCategoryId = 0;
        do {
            newCategoryId = Timeouts.getDefaultTimeout();
            if (categories.containsKey(newCategoryId)) {
                continue;
            }
            if (CategoryDao.findById(database, newCategoryId) != null) {
                continue;
            }
            break;
        } while (true);
        return newCategoryId;
    }

    private long findOrCreateMerchantPlaceholder() {
        return -1;
    }

    /**
     * Turns one parsed record into a pending transaction, resolving or creating its category,
     * accounts, project, merchant and tags. Every transaction is also linked to the tag named "i:"
     * plus ownerKey, which marks what this import added. Nothing is written except revived
     * entities.
     */
    public void importRecord(SQLiteDatabase database, ImportRecord2 record) {
        // A record without its own currency takes the account book's. baseRate and every account
        // rate are fixed at 1, so no conversion is applied.
        String currencyCode = TextUtils.isEmpty(record.currencyCode) ? settings.currencyCode : record.currencyCode;
        Transaction transaction = new Transaction();
        transaction.id = nextTransactionId(database);
        transaction.type = record.type;
        // record.date is in milliseconds and stored as whole seconds, e.g. 5,999 ms becomes 5.
        transaction.datePosted = (int) (record.date / 1000);
        transaction.createTime = (int) (System.currentTimeMillis() / 1000);
        transaction.currencyCode = currencyCode;
        transaction.baseCurrencyCode = settings.currencyCode;
        transaction.baseRate = 1;
        transaction.note = record.note;
        // All three account ids start at -1; a transfer fills only out and in, and other types
        // fill only accountId.
        transaction.accountId = -1;
        transaction.outAccountId = -1;
        transaction.inAccountId = -1;
        if (record.type == TransactionType.TRANSFER) {
            // Transfers are stored as positive amounts.
            transaction.amount = Math.abs(record.amount);
            transaction.outAccountId = findOrCreateAccount(database, record.accountOut, currencyCode);
            transaction.outAccountName = record.accountOut;
            transaction.outCurrencyCode = currencyCode;
            transaction.outRate = 1;
            transaction.inAccountId = findOrCreateAccount(database, record.accountIn, currencyCode);
            transaction.inAccountName = record.accountIn;
            transaction.inCurrencyCode = currencyCode;
            transaction.inRate = 1;
        } else {
            // Expenses are stored as negative amounts, income as positive.
            transaction.amount = record.type == TransactionType.EXPENSE ? -Math.abs(record.amount) : Math.abs(record.amount);
            transaction.accountId = findOrCreateAccount(database, record.account, currencyCode);
            transaction.accountCurrencyCode = currencyCode;
            transaction.accountRate = 1;
            // The parent is resolved first so the child is created under it.
            findOrCreateCategory(database, record.type, null, record.parentCategory);
            transaction.categoryId = findOrCreateCategory(database, record.type, record.parentCategory, record.category);
            transaction.categoryName = record.category;
            transaction.parentCategoryName = record.parentCategory;
        }
        // Project and merchant lookups run for every type; a blank name yields -1.
        transaction.projectId = findOrCreateTag(database, record.project);
        transaction.projectName = record.project;
        transaction.groupId = findOrCreateMerchant(database, record.merchant);
        transaction.merchantName = record.merchant;
        transactions.put(transaction.id, transaction);

        // Each tag is trimmed before lookup, so " food" and "food" share one tag.
        if (record.tags != null) {
            for (String tag : record.tags) {
                addProjectLink(database, transaction.id, tag.trim());
            }
        }
        addProjectLink(database, transaction.id, "i:" + ownerKey);
    }

    /**
     * The id of the tag that marks this import, or -1 before any record was imported.
     */
    public long getOwnerProjectId() {
        Category2 owner = projectsByName.get("i:" + ownerKey);
        return owner != null ? owner.categoryId : -1;
    }

    /**
     * Compact form of the same retry loop, here against tagsById and ProjectDao. nextAccountId,
     * nextMerchantId, nextProjectId and nextLinkId below each follow it with their own map and
     * DAO.
     */
    private long nextTagId(SQLiteDatabase database) {
        long newId;
        do {
            newId = Timeouts.getDefaultTimeout();
        } while (tagsById.containsKey(newId) || ProjectDao.findById(database, newId) != null);
        return newId;
    }

    private long nextAccountId(SQLiteDatabase database) {
        long newId;
        do {
            newId = Timeouts.getDefaultTimeout();
        } while (accountsById.containsKey(newId) || AccountDao.findById(database, newId) != null);
        return newId;
    }

    private long nextMerchantId(SQLiteDatabase database) {
        long newId;
        do {
            newId = Timeouts.getDefaultTimeout();
        } while (merchantsById.containsKey(newId) || MerchantDao.findById(database, newId) != null);
        return newId;
    }

    private long nextProjectId(SQLiteDatabase database) {
        long newId;
        do {
            newId = Timeouts.getDefaultTimeout();
        } while (projectsById.containsKey(newId) || TagDao.findById(database, newId) != null);
        return newId;
    }

    /**
     * Link ids are checked against projectLinks and TransactionTagDao.
     */
    private long nextLinkId(SQLiteDatabase database) {
        long newId;
        do {
            newId = Timeouts.getDefaultTimeout();
        } while (projectLinks.containsKey(newId) || TransactionTagDao.findById(database, newId) != null);
        return newId;
    }
}
