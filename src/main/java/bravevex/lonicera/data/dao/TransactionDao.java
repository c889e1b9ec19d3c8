/*
 * Stores, loads, counts and sums Transaction objects in the UserTransaction SQLite table, and
 * keeps the tag and attachment rows tied to each transaction in step. toContentValues and
 * readTransaction are the two halves of one field-to-column mapping that every write and every
 * full-row read goes through. Query methods build SQL, often from TransactionFilter.buildWhere,
 * and hand the cursor to readAll or readFirst, which close it. Multi-table deletes run inside a
 * database transaction so the row, its tags and its attachments go together. datePosted is
 * compared in seconds, and methods that take milliseconds divide by 1000 first.
 */
package bravevex.lonicera.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.datefilter.range.DateFilter;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.DayStat;
import bravevex.lonicera.model.EntityKind;
import bravevex.lonicera.model.HandlingChargeType;
import bravevex.lonicera.model.RecordRef;
import bravevex.lonicera.model.SimpleDate;
import bravevex.lonicera.model.Summary;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionQuery;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.util.Timeouts;
import bravevex.lonicera.util.TwoKeyMap;

/**
 * Every member is static and works on the SQLiteDatabase the caller passes in, so the class holds
 * no state of its own.
 */
public class TransactionDao {

    /**
     * Puts a value for every column, id included, so the same set serves both insert and update;
     * any column added here needs a matching read in readTransaction, or it will be written but
     * never loaded back.
     */
    private static ContentValues toContentValues(Transaction transaction) {
        ContentValues value = new ContentValues();
        // The row id is whatever the caller set on the object, for example from newTransactionId;
        // it is not left to SQLite to assign.
        value.put("id", transaction.id);
        // Enums are stored by their integer code, and readTransaction turns the code back into the
        // enum with fromCode.
        value.put("type", transaction.type.code);
        value.put("outAccountId", transaction.outAccountId);
        value.put("inAccountId", transaction.inAccountId);
        value.put("projectId", transaction.projectId);
        value.put("accountId", transaction.accountId);
        value.put("amount", transaction.amount);
        value.put("currencyCode", transaction.currencyCode);
        value.put("baseCurrencyCode", transaction.baseCurrencyCode);
        value.put("baseRate", transaction.baseRate);
        value.put("accountCurrencyCode", transaction.accountCurrencyCode);
        value.put("accountRate", transaction.accountRate);
        value.put("outCurrencyCode", transaction.outCurrencyCode);
        value.put("outRate", transaction.outRate);
        value.put("inCurrencyCode", transaction.inCurrencyCode);
        value.put("inRate", transaction.inRate);
        value.put("categoryId", transaction.categoryId);
        // The groupId field lives in the merchantId column, which is the column reassignMerchant
        // rewrites.
        value.put("merchantId", transaction.groupId);
        value.put("datePosted", transaction.datePosted);
        value.put("latitude", transaction.latitude);
        value.put("longitude", transaction.longitude);
        value.put("createTime", transaction.createTime);
        value.put("address", transaction.address);
        value.put("note", transaction.note);
        // From here on, several n-prefixed columns hold fields with other names, for example
        // nBaseAmount holds accountAmount and nYear holds priority; queries in this class that sum
        // nBaseAmount or group by nYear are reading these fields.
        value.put("nBaseAmount", transaction.accountAmount);
        value.put("nAccountAmount", transaction.outAmountBase);
        value.put("nOutAmount", transaction.inAmountBase);
        value.put("nInAmount", transaction.baseAmount);
        value.put("nYear", transaction.priority);
        value.put("nMonth", transaction.count);
        value.put("nDay", transaction.orderIndex);
        value.put("nWeekday", transaction.status);
        value.put("nStatMonth", transaction.syncStatus);
        value.put("nStatYear", transaction.reconcileStatus);
        value.put("nWeekYear", transaction.colorIndex);
        value.put("nWeekNumber", transaction.repeatIndex);
        value.put("nStatQuarter", transaction.sortWeight);
        // Booleans are stored as 1 or 0; readTransaction treats only 1 as true.
        value.put("nIsHidden", transaction.deleted ? 1 : 0);
        value.put("nParentCategoryId", transaction.modifiedTime);
        value.put("nCategoryName", transaction.categoryName);
        value.put("nParentCategoryName", transaction.parentCategoryName);
        value.put("nProjectName", transaction.projectName);
        value.put("nAccountName", transaction.summary);
        value.put("nOutAccountName", transaction.outAccountName);
        value.put("nInAccountName", transaction.inAccountName);
        value.put("nMerchant", transaction.merchantName);
        value.put("cycleId", transaction.relatedId);
        // checked goes to notIncludedInBudget, so the notIncludedInBudget=0 conditions used below
        // keep only rows whose checked was false.
        value.put("notIncludedInBudget", transaction.checked ? 1 : 0);
        // included goes to recorded, which listUnrecorded, hasUnrecorded and
        // listRecordedByAccountInRange filter on.
        value.put("recorded", transaction.included ? 1 : 0);
        value.put("subtype", transaction.subtype.code);
        value.put("repaymentTime", transaction.debtId);
        value.put("repaymentId", transaction.lendingId);
        value.put("blenderId", transaction.installmentId);
        value.put("nRepaymentName", transaction.repaymentName);
        value.put("nBlenderName", transaction.blenderName);
        value.put("nAccountBalance", transaction.feeAmount);
        value.put("nInBalance", transaction.discountAmount);
        value.put("nOutBalance", transaction.taxAmount);
        return value;
    }

    /**
     * Reads the cursor's current row without moving it, so the caller must have positioned the
     * cursor already; each column is looked up by name, so the cursor needs every column listed
     * here, as select * gives.
     */
    private static Transaction readTransaction(Cursor cursor) {
        Transaction transaction = new Transaction();
        transaction.id = cursor.getLong(cursor.getColumnIndex("id"));
        transaction.type = TransactionType.fromCode(cursor.getInt(cursor.getColumnIndex("type")));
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
        transaction.groupId = cursor.getLong(cursor.getColumnIndex("merchantId"));
        // datePosted and createTime come back as int seconds; callers that need milliseconds widen
        // them to long before multiplying by 1000.
        transaction.datePosted = cursor.getInt(cursor.getColumnIndex("datePosted"));
        transaction.createTime = cursor.getInt(cursor.getColumnIndex("createTime"));
        transaction.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        transaction.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
        transaction.note = cursor.getString(cursor.getColumnIndex("note"));
        transaction.address = cursor.getString(cursor.getColumnIndex("address"));
        transaction.accountAmount = cursor.getDouble(cursor.getColumnIndex("nBaseAmount"));
        transaction.outAmountBase = cursor.getDouble(cursor.getColumnIndex("nAccountAmount"));
        transaction.inAmountBase = cursor.getDouble(cursor.getColumnIndex("nOutAmount"));
        transaction.baseAmount = cursor.getDouble(cursor.getColumnIndex("nInAmount"));
        transaction.priority = cursor.getInt(cursor.getColumnIndex("nYear"));
        transaction.count = cursor.getInt(cursor.getColumnIndex("nMonth"));
        transaction.orderIndex = cursor.getInt(cursor.getColumnIndex("nDay"));
        transaction.status = cursor.getInt(cursor.getColumnIndex("nWeekday"));
        transaction.syncStatus = cursor.getInt(cursor.getColumnIndex("nStatMonth"));
        transaction.reconcileStatus = cursor.getInt(cursor.getColumnIndex("nStatYear"));
        transaction.colorIndex = cursor.getInt(cursor.getColumnIndex("nWeekYear"));
        transaction.repeatIndex = cursor.getInt(cursor.getColumnIndex("nWeekNumber"));
        transaction.sortWeight = cursor.getInt(cursor.getColumnIndex("nStatQuarter"));
        // Any stored value other than 1 reads as false.
        transaction.deleted = cursor.getInt(cursor.getColumnIndex("nIsHidden")) == 1;
        // The nParentCategoryId column is loaded into modifiedTime, mirroring toContentValues;
        // updateParent and moveChildTransactions write this same column.
        transaction.modifiedTime = cursor.getLong(cursor.getColumnIndex("nParentCategoryId"));
        transaction.categoryName = cursor.getString(cursor.getColumnIndex("nCategoryName"));
        transaction.parentCategoryName = cursor.getString(cursor.getColumnIndex("nParentCategoryName"));
        transaction.projectName = cursor.getString(cursor.getColumnIndex("nProjectName"));
        transaction.summary = cursor.getString(cursor.getColumnIndex("nAccountName"));
        transaction.outAccountName = cursor.getString(cursor.getColumnIndex("nOutAccountName"));
        transaction.inAccountName = cursor.getString(cursor.getColumnIndex("nInAccountName"));
        transaction.merchantName = cursor.getString(cursor.getColumnIndex("nMerchant"));
        transaction.relatedId = cursor.getLong(cursor.getColumnIndex("cycleId"));
        transaction.checked = cursor.getInt(cursor.getColumnIndex("notIncludedInBudget")) == 1;
        transaction.included = cursor.getInt(cursor.getColumnIndex("recorded")) == 1;
        transaction.subtype = TransactionSubtype.fromCode(cursor.getInt(cursor.getColumnIndex("subtype")));
        transaction.debtId = cursor.getLong(cursor.getColumnIndex("repaymentTime"));
        transaction.lendingId = cursor.getLong(cursor.getColumnIndex("repaymentId"));
        transaction.installmentId = cursor.getLong(cursor.getColumnIndex("blenderId"));
        transaction.repaymentName = cursor.getString(cursor.getColumnIndex("nRepaymentName"));
        transaction.blenderName = cursor.getString(cursor.getColumnIndex("nBlenderName"));
        transaction.feeAmount = cursor.getDouble(cursor.getColumnIndex("nAccountBalance"));
        transaction.discountAmount = cursor.getDouble(cursor.getColumnIndex("nInBalance"));
        transaction.taxAmount = cursor.getDouble(cursor.getColumnIndex("nOutBalance"));
        return transaction;
    }

    /**
     * Walks the cursor from its start to its end and then closes it, so the caller must not use
     * the cursor afterwards; a null cursor gives null and a cursor with no rows gives an empty
     * list.
     */
    public static List<Transaction> readAll(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        List<Transaction> transactions = new ArrayList<>();
        while (cursor.moveToNext()) {
            transactions.add(readTransaction(cursor));
        }

        cursor.close();
        return transactions;
    }

    /**
     * Returns only the first row and closes the cursor on both paths; null covers both a null
     * cursor and no matching row, which is what hasUnrecorded and hasBudgetTransaction test for.
     */
    private static Transaction readFirst(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }

        Transaction transaction = readTransaction(cursor);
        cursor.close();
        return transaction;
    }

    /**
     * The only single-row getter here that also loads the transaction's tags; when no row has the
     * id it returns null before any tag lookup.
     */
    public static Transaction getById(SQLiteDatabase db, long id) {
        Cursor cursor = db.query("UserTransaction", null, "id=?", new String[]{String.valueOf(id)},
                null, null, null);
        Transaction transaction = readFirst(cursor);
        if (transaction == null) {
            return null;
        }
        transaction.tags = TagDao.listByTransactionId(db, id);
        return transaction;
    }

    /**
     * There is no order by, so which row comes back is up to SQLite; tags are not loaded.
     */
    public static Transaction getFirst(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("select * from UserTransaction limit 1", null);
        return readFirst(cursor);
    }

    /**
     * Oldest posting first, without tags.
     */
    public static List<Transaction> listAllByDate(SQLiteDatabase db) {
        Cursor cursor =
                db.query("UserTransaction", null, null, null, null, null, "datePosted asc");
        return readAll(cursor);
    }


    /**
     * Writes the row, then lets InvestDao and SavingsPlanDao act on the same object; tags are not
     * saved here, and nothing is wrapped in a database transaction, so a failure after db.insert
     * leaves the row in place.
     */
    public static void insert(SQLiteDatabase db, Transaction transaction) {
        db.insert("UserTransaction", null, toContentValues(transaction));
        InvestDao.applyTrade(db, transaction);
        SavingsPlanDao.saveLink(db, transaction);
    }

    /**
     * Saves the row and its tags, but skips the InvestDao and SavingsPlanDao calls that insert
     * makes.
     */
    public static void insertWithItems(SQLiteDatabase db, Transaction transaction) {
        db.insert("UserTransaction", null, toContentValues(transaction));
        saveTags(db, transaction.id, transaction.tags);
    }

    /**
     * Goes through insert for each item, so each gets the invest and savings-plan handling and
     * none gets its tags saved; a null or empty list does nothing.
     */
    public static void insertAll(SQLiteDatabase db, List<Transaction> transactions) {
        if (transactions == null || transactions.isEmpty()) {
            return;
        }
        for (int i = 0; i < transactions.size(); i++) {
            Transaction transaction = transactions.get(i);
            insert(db, transaction);
        }
    }

    /**
     * Overwrites every column of the row with the same id and then rewrites its tags, so a
     * transaction whose tags list is null ends up with no tag rows.
     */
    public static void update(SQLiteDatabase db, Transaction transaction) {
        db.update("UserTransaction", toContentValues(transaction), "id=?",
                new String[]{String.valueOf(transaction.id)});
        saveTags(db, transaction.id, transaction.tags);
    }

    /**
     * Delete-then-insert: all existing tag rows for the transaction go first, so the stored set
     * becomes exactly the given list, and a null or empty list clears it.
     */
    public static void saveTags(SQLiteDatabase db, long transactionId, List<Category2> tags) {
        TransactionTagDao.deleteByTransactionId(db, transactionId);
        if (tags != null && !tags.isEmpty()) {
            for (int i = 0; i < tags.size(); i++) {
                Category2 tag = tags.get(i);
                RecordRef mapping = new RecordRef();
                // The next free id is fetched per tag, each time after the previous tag's row has
                // been inserted.
                mapping.recordId = TransactionTagDao.nextUnusedId(db);
                mapping.refId = tag.categoryId;
                mapping.title = tag.name;
                mapping.parentId = transactionId;
                TransactionTagDao.insert(db, mapping);
            }
        }
    }

    /**
     * The row, its tag rows and its attachments are deleted in one database transaction;
     * setTransactionSuccessful is reached only if all three calls return, otherwise endTransaction
     * rolls back all of them.
     */
    public static void deleteById(SQLiteDatabase db, long id) {
        db.beginTransaction();
        try {
            db.delete("UserTransaction", "id=?", new String[]{String.valueOf(id)});
            TransactionTagDao.deleteByTransactionId(db, id);
            AttachmentDao.deleteByEntity(db, String.valueOf(id), EntityKind.Entity.TRANSACTION);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The ids are joined straight into the SQL, e.g. [3, 7] gives "where id in (3,7)"; a null or
     * empty list returns before any transaction is opened.
     */
    public static void deleteByIds(SQLiteDatabase db, List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        db.beginTransaction();
        try {
            db.execSQL("delete from UserTransaction where id in (" + StringUtils.joinList(ids, ",") + ")");
            // Tag rows and attachments for the same ids go in the same transaction, so they commit
            // or roll back with the rows.
            TransactionTagDao.deleteByTransactionIdsInBatches(db, ids);
            AttachmentDao.deleteByEntityIds(db, ids);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Clears only the UserTransaction table.
     */
    public static void deleteAll(SQLiteDatabase db) {
        db.delete("UserTransaction", null, null);
    }

    /**
     * Matching rows are read first because their ids are needed for tag cleanup after the rows
     * themselves are gone; no matching rows means nothing is deleted.
     */
    public static void deleteByRepaymentId(SQLiteDatabase db, long id) {
        List<Transaction> list = readAll(db.query("UserTransaction", null, "repaymentId=?",
                new String[]{String.valueOf(id)}, null, null, null));
        if (list == null || list.isEmpty()) {
            return;
        }

        db.delete("UserTransaction", "repaymentId=?",
                new String[]{String.valueOf(id)});
        for (int i = 0; i < list.size(); i++) {
            Transaction item = list.get(i);
            TransactionTagDao.deleteByTransactionId(db, item.id);
        }
    }

    /**
     * The matching ids are collected before the delete, since afterwards they can no longer be
     * found, and that list then drives the tag and attachment removal.
     */
    public static void deleteByFilter(SQLiteDatabase db, TransactionFilter filter) {
        db.beginTransaction();
        try {
            List<Long> ids = listIdsByFilter(db, filter);
            // Returning here skips setTransactionSuccessful, but nothing has been written yet, so
            // endTransaction has nothing to undo.
            if (ids == null || ids.isEmpty()) {
                return;
            }
            // buildWhere is called a second time here after listIdsByFilter; the deleted rows and
            // the id list agree only as long as both calls yield the same condition.
            String where = filter.buildWhere(db);
            StringBuilder sql = new StringBuilder();
            sql.append("delete from UserTransaction");
            if (!TextUtils.isEmpty(where)) {
                sql.append(" where " + where);
            }
            db.execSQL(sql.toString());
            TransactionTagDao.deleteByTransactionIdsInBatches(db, ids);
            AttachmentDao.deleteByEntityIds(db, ids);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Among rows with cycleId above 0, keeps one unlinked row per pair of cycle id and posting
     * date and deletes the other unlinked rows of that pair, together with each one's linked
     * handling-charge row; rows that TransactionLinkDao reports as linked are neither deleted nor
     * counted.
     */
    public static void deleteCycleTransactions(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            // Newest created first, so the first row seen for each pair is the newest one, and
            // that is the one kept.
            Cursor cursor = db.rawQuery("select * from UserTransaction where cycleId>0 order by createTime desc", null);
            if (cursor == null) {
                return;
            }

            List<Transaction> transactions = readAll(cursor);
            if (transactions == null || transactions.isEmpty()) {
                return;
            }

            TwoKeyMap<Long, SimpleDate, Long> cycleSet = new TwoKeyMap<>();
            List<Long> deleteList = new ArrayList<>();
            for (int i = 0; i < transactions.size(); i++) {
                Transaction transaction = transactions.get(i);
                // datePosted is widened to long before turning seconds into milliseconds:
                // 3,000,000 s becomes 3,000,000,000 ms, which is above the int maximum of
                // 2,147,483,647.
                SimpleDate date = new SimpleDate(((long) transaction.datePosted) * 1000);
                boolean isLinked = TransactionLinkDao.isLinked(db, transaction.id);
                //非关联交易，才可删除
                if (!isLinked) {
                    // Example: three unlinked rows of cycle 9 on one date, created at 300, 200 and
                    // 100; the 300 row goes into cycleSet and is kept, and the 200 and 100 rows go
                    // into deleteList.
                    if (cycleSet.containsKey(transaction.relatedId, date)) {
                        deleteList.add(transaction.id);
                        // deleteById removes only one row, so the handling charge linked to a
                        // dropped duplicate is queued separately.
                        Transaction handingCharge = TransactionLinkDao.findLinkedTransaction(db, transaction.id, HandlingChargeType.HANDING_CHARGE);
                        if (handingCharge != null) {
                            deleteList.add(handingCharge.id);
                        }
                    } else {
                        cycleSet.put(transaction.relatedId, date, transaction.id);
                    }
                }
            }

            for (int i = 0; i < deleteList.size(); i++) {
                Long id = deleteList.get(i);
                // Each deleteById opens a transaction nested inside this one, so all the deletes
                // commit together when the outer transaction ends successfully.
                deleteById(db, id);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Every row whose merchantId equals originId gets targetId, so those transactions load with
     * groupId equal to targetId afterwards.
     */
    public static void reassignMerchant(SQLiteDatabase db, long targetId, long originId) {
        ContentValues value = new ContentValues();
        value.put("merchantId", targetId);
        db.update("UserTransaction", value, "merchantId=?",
                new String[]{String.valueOf(originId)});
    }

    /**
     * Only categoryId changes; the stored parent category id and name columns stay as they were.
     */
    public static void reassignCategory(SQLiteDatabase db, long targetId, long originId) {
        ContentValues value = new ContentValues();
        value.put("categoryId", targetId);
        db.update("UserTransaction", value, "categoryId=?",
                new String[]{String.valueOf(originId)});
    }

    /**
     * The parameters come in the order (originId, targetId), the reverse of the two methods above;
     * rows whose projectId is originId are moved to targetId.
     */
    public static void reassignProject(SQLiteDatabase db, long originId, long targetId) {
        ContentValues value = new ContentValues();
        value.put("projectId", targetId);
        db.update("UserTransaction", value, "projectId=?",
                new String[]{String.valueOf(originId)});
    }

    /**
     * Takes the first row with that subtype code, in no set order and without tags.
     */
    public static Transaction getFirstBySubtype(SQLiteDatabase db, TransactionSubtype subtype) {
        Cursor cursor = db.rawQuery("select * from UserTransaction where subtype=? limit 1",
                new String[]{String.valueOf(subtype.code)});
        return readFirst(cursor);
    }

    /**
     * Sums the nBaseAmount column over every row of the type; with no matching row SQL sum yields
     * NULL, which the cursor reads as 0, and a null cursor also gives 0.
     */
    public static double sumAmountByType(SQLiteDatabase db, TransactionType transactionType) {
        double result = 0d;
        Cursor cursor = db.rawQuery("select sum(nBaseAmount) as amount from UserTransaction where type=?",
                new String[]{String.valueOf(transactionType.code)});
        if (cursor == null) {
            return result;
        }
        if (cursor.moveToNext()) {
            result = cursor.getDouble(cursor.getColumnIndex("amount"));
        }

        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Both bounds are inclusive and go straight into the comparison with datePosted, so they must
     * already be in seconds, as getPeriodStats passes them.
     */
    public static double sumAmountByTypeInRange(SQLiteDatabase db, TransactionType transactionType, int start, int end) {
        double result = 0d;
        Cursor cursor = db.rawQuery("select sum(nBaseAmount) as amount from UserTransaction where type=? and datePosted>=? and datePosted<=?",
                new String[]{String.valueOf(transactionType.code), String.valueOf(start), String.valueOf(end)});
        if (cursor == null) {
            return result;
        }
        if (cursor.moveToNext()) {
            result = cursor.getDouble(cursor.getColumnIndex("amount"));
        }

        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    public static int countAll(SQLiteDatabase db) {
        int result = 0;
        Cursor cursor = db.rawQuery("select count(*) as count from UserTransaction", null);
        if (cursor == null) {
            return result;
        }
        if (cursor.moveToNext()) {
            result = cursor.getInt(cursor.getColumnIndex("count"));
        }

        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * A row counts only if both its type and its subtype codes match.
     */
    public static int countBySubtype(SQLiteDatabase db, TransactionType transactionType, TransactionSubtype subtype) {
        int result = 0;
        Cursor cursor = db.rawQuery("select count(*) as count from UserTransaction where type=? and subtype=?",
                new String[]{String.valueOf(transactionType.code), String.valueOf(subtype.code)});
        if (cursor == null) {
            return result;
        }
        if (cursor.moveToNext()) {
            result = cursor.getInt(cursor.getColumnIndex("count"));
        }

        cursor.close();
        return result;
    }

    /**
     * Groups by the nYear, nMonth and nDay columns plus type, so a day can produce one expense row
     * and one income row; the code combines them into one DayStat keyed by SimpleDate. Example:
     * day 14 with an expense row of 30 and an income row of 50 gives one DayStat with expense 30,
     * income 50 and both has flags set. Days without rows are absent from the map.
     */
    public static Map<SimpleDate, DayStat> mapDailySummaries(SQLiteDatabase db, int year, int month) {
        Cursor cursor = db.rawQuery(
                "select nYear,nMonth,nDay,type,sum(nBaseAmount) as amount from UserTransaction"
                        + " where nYear=? and nMonth=? and (type=? or type=?)"
                        + " group by nYear,nMonth,nDay,type",
                new String[]{String.valueOf(year), String.valueOf(month), String.valueOf(TransactionType.EXPENSE.code), String.valueOf(TransactionType.INCOME.code)});
        if (cursor == null) {
            return null;
        }

        Map<SimpleDate, DayStat> daySummaryMap = new HashMap<>();
        while (cursor.moveToNext()) {
            int cursorYear = cursor.getInt(cursor.getColumnIndex("nYear"));
            int cursorMonth = cursor.getInt(cursor.getColumnIndex("nMonth"));
            int cursorDay = cursor.getInt(cursor.getColumnIndex("nDay"));
            TransactionType type = TransactionType.fromCode(cursor.getInt(cursor.getColumnIndex("type")));

            double amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            SimpleDate date = new SimpleDate(cursorYear, cursorMonth, cursorDay);
            DayStat daySummary = daySummaryMap.get(date);
            if (daySummary == null) {
                daySummary = new DayStat(cursorYear, cursorMonth, cursorDay);
                daySummaryMap.put(date, daySummary);
            }
            if (type == TransactionType.EXPENSE) {
                daySummary.expense = amount;
                daySummary.hasExpense = true;
            } else if (type == TransactionType.INCOME) {
                daySummary.income = amount;
                daySummary.hasIncome = true;
            }
        }

        cursor.close();
        return daySummaryMap;
    }

    /**
     * An empty condition from buildWhere counts every row.
     */
    public static int countByFilter(SQLiteDatabase db, TransactionFilter filter) {
        int result = 0;
        String where = filter.buildWhere(db);
        StringBuilder sql = new StringBuilder();
        sql.append("select count(*) as count from UserTransaction");
        if (!TextUtils.isEmpty(where)) {
            sql.append(" where " + where);
        }

        Cursor cursor = db.rawQuery(sql.toString(), null);
        if (cursor == null) {
            return result;
        }

        if (cursor.moveToNext()) {
            result = cursor.getInt(cursor.getColumnIndex("count"));
        }

        cursor.close();
        return result;
    }

    /**
     * Builds its own filter: a parentId above 0 limits it to that category with
     * includeParentCategories on, and 0 or below leaves all categories. The map gives categoryId
     * to row count, and categories with no rows are absent.
     */
    public static Map<Long, Integer> countByCategory(SQLiteDatabase db, TransactionType type, long parentId,
                                                     long start, long end,
                                                     boolean addBudgetOnly) {
        TransactionFilter filter = new TransactionFilter();
        filter.minDate = start;
        filter.maxDate = end;
        filter.includeUnbudgeted = addBudgetOnly;
        filter.type = type;
        if (parentId > 0) {
            filter.addCategoryId(parentId);
            filter.includeParentCategories = true;
        }

        Cursor cursor = db.rawQuery("select categoryId,count(*) as numTransactions from UserTransaction where "
                + filter.buildWhere(db) +
                " group by categoryId", null);
        if (cursor == null) {
            return null;
        }

        Map<Long, Integer> result = new HashMap<>();
        while (cursor.moveToNext()) {
            long categoryId = cursor.getLong(cursor.getColumnIndex("categoryId"));
            int count = cursor.getInt(cursor.getColumnIndex("numTransactions"));
            result.put(categoryId, count);
        }
        cursor.close();
        return result;
    }

    /**
     * Fills income with the non-transfer sum, expense with the EXPENSE sum and transfer with the
     * INCOME sum for the filter's range; for a restricted filter the same three sums over
     * nextPeriod go into saving, budget and remaining, otherwise those three keep Summary's
     * defaults.
     */
    public static Summary getPeriodStats(SQLiteDatabase db, DateFilter filter) {
        // Milliseconds become whole seconds to match datePosted, e.g. 86,400,000 ms gives 86,400.
        int start = (int) (filter.getStartTime() / 1000);
        int end = (int) (filter.getEndTime() / 1000);
        double income = sumNonTransferAmount(db, start, end);
        double expense = sumAmountByTypeInRange(db, TransactionType.EXPENSE, start, end);
        double transfer = sumAmountByTypeInRange(db, TransactionType.INCOME, start, end);
        Summary summary = new Summary();
        summary.income = income;
        summary.expense = expense;
        summary.transfer = transfer;

        if (filter.isRestricted()) {
            DateFilter nextFilter = filter.nextPeriod();
            start = (int) (nextFilter.getStartTime() / 1000);
            end = (int) (nextFilter.getEndTime() / 1000);
            double saving = sumNonTransferAmount(db, start, end);
            double budget = sumAmountByTypeInRange(db, TransactionType.EXPENSE, start, end);
            double remaining = sumAmountByTypeInRange(db, TransactionType.INCOME, start, end);
            summary.saving = saving;
            summary.budget = budget;
            summary.remaining = remaining;
        }
        return summary;
    }

    /**
     * Every type except TRANSFER, with both bounds inclusive.
     */
    public static double sumNonTransferAmount(SQLiteDatabase db, int start, int end) {
        double result = 0d;
        Cursor cursor = db.rawQuery("select sum(nBaseAmount) as amount from UserTransaction where type!=? and datePosted>=? and datePosted<=?",
                new String[]{String.valueOf(TransactionType.TRANSFER.code), String.valueOf(start), String.valueOf(end)});
        if (cursor == null) {
            return result;
        }
        if (cursor.moveToNext()) {
            result = cursor.getDouble(cursor.getColumnIndex("amount"));
        }

        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Counts only rows with subtype NONE; a tie, including zero of each, returns true.
     */
    public static boolean isExpenseAtLeastIncome(SQLiteDatabase db) {
        int expenseCount = countBySubtype(db, TransactionType.EXPENSE, TransactionSubtype.NONE);
        int incomeCount = countBySubtype(db, TransactionType.INCOME, TransactionSubtype.NONE);
        return expenseCount >= incomeCount;
    }

    /**
     * Groups by category and by the raw amount column, not nBaseAmount, so each entry is how many
     * rows share that exact pair, e.g. two rows of 12.5 in category 4 give (4, 12.5) mapped to 2;
     * amounts must be equal as doubles to share an entry.
     */
    public static TwoKeyMap<Long, Double, Integer> sumByCategoryAndAmount(SQLiteDatabase db, TransactionType type,
                                                                          long start, long end,
                                                                          boolean addBudgetOnly) {
        TransactionFilter filter = new TransactionFilter();
        filter.minDate = start;
        filter.maxDate = end;
        filter.includeUnbudgeted = addBudgetOnly;
        filter.type = type;
        Cursor cursor = db.rawQuery("select categoryId,amount,count(*) as numTransactions from UserTransaction where "
                + filter.buildWhere(db) +
                " group by categoryId,amount", null);
        if (cursor == null) {
            return null;
        }

        TwoKeyMap<Long, Double, Integer> result = new TwoKeyMap<>();
        while (cursor.moveToNext()) {
            long categoryId = cursor.getLong(cursor.getColumnIndex("categoryId"));
            double amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            int count = cursor.getInt(cursor.getColumnIndex("numTransactions"));
            result.put(categoryId, amount, count);
        }
        cursor.close();
        return result;
    }

    /**
     * start and end are milliseconds turned into seconds; rows come smallest nBaseAmount first,
     * capped at count.
     */
    public static List<Transaction> listExpensesInRange(SQLiteDatabase db, long start, long end, int count) {
        Cursor cursor = db.rawQuery("select * from UserTransaction where type=? " +
                        "and datePosted>=? and datePosted<=? order by nBaseAmount asc limit ?",
                new String[]{String.valueOf(TransactionType.EXPENSE.code), String.valueOf(start / 1000), String.valueOf(end / 1000), String.valueOf(count)});
        return readAll(cursor);
    }

    /**
     * The values are concatenated into the SQL and only count is bound. With categoryId 8 and
     * includeLowerLevel the clause is "(categoryId=8 or nParentCategoryId=8)"; a categoryId of 0
     * or below adds no category clause, and addBudgetOnly false drops rows marked
     * notIncludedInBudget.
     */
    public static List<Transaction> listExpensesByCategory(SQLiteDatabase db, long start, long end, long categoryId, boolean includeLowerLevel, boolean addBudgetOnly, int count) {
        StringBuilder sql = new StringBuilder();
        sql.append("select * from UserTransaction where");
        sql.append(" type=" + TransactionType.EXPENSE.code);
        sql.append(" and datePosted>=" + String.valueOf(start / 1000));
        sql.append(" and datePosted<=" + String.valueOf(end / 1000));
        if (categoryId > 0) {
            sql.append(" and (");
            sql.append("categoryId=" + categoryId);
            if (includeLowerLevel) {
                sql.append(" or nParentCategoryId=" + categoryId);
            }
            sql.append(")");
        }

        if (!addBudgetOnly) {
            sql.append(" and notIncludedInBudget=0");
        }

        sql.append(" order by nBaseAmount asc limit ?");

        Cursor cursor = db.rawQuery(sql.toString(), new String[]{String.valueOf(count)});

        return readAll(cursor);
    }

    /**
     * True when at least one row under that nParentCategoryId falls in the range; readFirst loads
     * that row fully only to test it for null.
     */
    public static boolean hasBudgetTransaction(SQLiteDatabase db, long parentCategoryId, long start, long end, boolean addBudgetOnly) {
        StringBuilder sql = new StringBuilder();
        sql.append(" nParentCategoryId=" + parentCategoryId);
        sql.append(" and datePosted>=" + (int) (start / 1000));
        sql.append(" and datePosted<=" + (int) (end / 1000));
        if (!addBudgetOnly) {
            sql.append(" and notIncludedInBudget=0");
        }
        Cursor cursor = db.rawQuery("select * from UserTransaction where " + sql.toString(), null);
        return readFirst(cursor) != null;
    }

    /**
     * Newest posting first, capped at count, without tags.
     */
    public static List<Transaction> listRecent(SQLiteDatabase db, int count) {
        return readAll(db.rawQuery("select * from UserTransaction order by datePosted desc limit ?",
                new String[]{String.valueOf(count)}));
    }

    /**
     * Keeps subtype 0 rows with no cycle id posted before the current second; when addBudgetOnly
     * is false it also requires nParentCategoryId above 0. Rows are ordered by createTime, not by
     * posting date.
     */
    public static List<Transaction> listRecentNonCycle(SQLiteDatabase db, int count, boolean addBudgetOnly) {
        Cursor cursor;
        int now = (int) (System.currentTimeMillis() / 1000);
        if (addBudgetOnly) {
            cursor = db.rawQuery("select * from UserTransaction where subtype=0 and cycleId<=0" +
                            " and datePosted<? order by createTime desc limit ?",
                    new String[]{String.valueOf(now), String.valueOf(count)});
        } else {
            cursor = db.rawQuery("select * from UserTransaction where subtype=0 and cycleId<=0" +
                            " and nParentCategoryId>0 and datePosted<? order by createTime desc limit ?",
                    new String[]{String.valueOf(now), String.valueOf(count)});
        }
        return readAll(cursor);
    }

    /**
     * A row matches when the account is its main, outgoing or incoming account.
     */
    public static List<Transaction> listByAccount(SQLiteDatabase db, long accountId, int count) {
        return readAll(db.rawQuery("select * from UserTransaction where accountId=? or outAccountId=? or inAccountId=? order by datePosted desc limit ?",
                new String[]{String.valueOf(accountId), String.valueOf(accountId), String.valueOf(accountId), String.valueOf(count)}));
    }

    public static List<Transaction> listByRepaymentId(SQLiteDatabase db, long repaymentId) {
        Cursor cursor = db.rawQuery("select * from UserTransaction where repaymentId=? order by datePosted desc", new String[]{String.valueOf(repaymentId)});
        return readAll(cursor);
    }

    /**
     * Only id is selected, so it is read from column 0; a null cursor gives null, which
     * deleteByFilter treats as nothing to delete.
     */
    public static List<Long> listIdsByFilter(SQLiteDatabase db, TransactionFilter filter) {
        String where = filter.buildWhere(db);
        StringBuilder sql = new StringBuilder();
        sql.append("select id from UserTransaction");
        if (!TextUtils.isEmpty(where)) {
            sql.append(" where " + where);
        }

        Cursor cursor = db.rawQuery(sql.toString(), null);
        if (cursor == null) {
            return null;
        }

        List<Long> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            result.add(cursor.getLong(0));
        }

        cursor.close();
        return result;
    }

    /**
     * The order maps to an ORDER BY, and a null or unlisted order falls back to newest date first;
     * amount orders use abs, so sign is ignored and -50 comes before 20 in AMOUNT_DESC. Tags are
     * not loaded.
     */
    public static List<Transaction> listByFilter(SQLiteDatabase db, TransactionFilter filter) {
        String where = filter.buildWhere(db);
        StringBuilder sql = new StringBuilder();
        sql.append("select * from UserTransaction");
        if (!TextUtils.isEmpty(where)) {
            sql.append(" where " + where);
        }

        if (filter.order == TransactionFilter.SortOrder.DATE_DESC) {
            sql.append(" order by datePosted desc");
        } else if (filter.order == TransactionFilter.SortOrder.DATE_ASC) {
            sql.append(" order by datePosted asc");
        } else if (filter.order == TransactionFilter.SortOrder.AMOUNT_DESC) {
            sql.append(" order by abs(nBaseAmount) desc");
        } else if (filter.order == TransactionFilter.SortOrder.AMOUNT_ASC) {
            sql.append(" order by abs(nBaseAmount) asc");
        } else {
            sql.append(" order by datePosted desc");
        }

        Cursor cursor = db.rawQuery(sql.toString(), null);
        if (cursor == null) {
            return null;
        }

        List<Transaction> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            result.add(readTransaction(cursor));
        }

        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    public static List<Transaction> listByFilterPage(SQLiteDatabase db, TransactionFilter filter, int pageIndex, int pageSize) {
        String where = filter.buildWhere(db);
        StringBuilder sql = new StringBuilder();
        sql.append("select * from UserTransaction");
        if (!TextUtils.isEmpty(where)) {
            sql.append(" where " + where);
        }
        if (filter.order == TransactionFilter.SortOrder.DATE_DESC) {
            sql.append(" order by datePosted desc");
        } else if (filter.order == TransactionFilter.SortOrder.DATE_ASC) {
            sql.append(" order by datePosted asc");
        } else if (filter.order == TransactionFilter.SortOrder.AMOUNT_DESC) {
            sql.append(" order by abs(nBaseAmount) desc");
        } else if (filter.order == TransactionFilter.SortOrder.AMOUNT_ASC) {
            sql.append(" order by abs(nBaseAmount) asc");
        } else {
            sql.append(" order by datePosted desc");
        }

        // Paging clause and skip calculation
        int skip = pageIndex * pageSize;
        // SQLite's "limit skip,size" form: pageIndex 2 with pageSize 20 gives "limit 40,20", rows
        // 41 to 60, and pageIndex 0 is the first page.
        sql.append(" limit " + skip + "," + pageSize);
        Cursor cursor = db.rawQuery(sql.toString(), null);
        if (cursor == null) {
            return null;
        }

        List<Transaction> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            result.add(readTransaction(cursor));
        }

        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * recorded=0 rows are the ones whose included flag was false, newest first.
     */
    public static List<Transaction> listUnrecorded(SQLiteDatabase db) {
        return readAll(db.rawQuery("select * from UserTransaction where recorded=0 order by datePosted desc",
                null));
    }

    /**
     * No ORDER BY is added, and each row costs one extra tag query for its tagNames; an empty
     * condition selects every row.
     */
    public static List<Transaction> listUnpaged(SQLiteDatabase db, TransactionFilter filter) {
        Cursor cursor = db.query("UserTransaction", null, filter.buildWhere(db), null, null, null, null);
        if (cursor == null) {
            return null;
        }
        List<Transaction> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            result.add(withTagNames(db, readTransaction(cursor)));
        }

        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Fills tagNames with the names of the transaction's tags, joined by commas.
     */
    private static Transaction withTagNames(SQLiteDatabase db, Transaction transaction) {
        // With a null tag list the result is an empty string; tags "food" and "trip" give
        // "food,trip", with a comma only between names.
        List<Category2> tags = TagDao.listByTransactionId(db, transaction.id);
        StringBuilder names = new StringBuilder();
        for (int i = 0; tags != null && i < tags.size(); i++) {
            if (names.length() > 0) {
                names.append(",");
            }
            names.append(tags.get(i).name);
        }
        transaction.tagNames = names.toString();
        return transaction;
    }

    /**
     * Draws candidates from Timeouts.getDefaultTimeout until one matches no existing row, with no
     * limit on attempts; nothing is written here, so the id stays free only until some row takes
     * it.
     */
    public static long newTransactionId(SQLiteDatabase db) {
        while (true) {
            long id = Timeouts.getDefaultTimeout();
            if (TransactionDao.getById(db, id) == null) {
                return id;
            }
        }
    }

    /**
     * Sum of nBaseAmount for the filter's rows, and 0 when none match.
     */
    public static double totalByFilter(SQLiteDatabase db, TransactionFilter filter) {
        double result = 0d;
        String where = filter.buildWhere(db);
        StringBuilder sql = new StringBuilder();
        sql.append("select sum(nBaseAmount) as amount from UserTransaction");
        if (!TextUtils.isEmpty(where)) {
            sql.append(" where " + where);
        }

        Cursor cursor = db.rawQuery(sql.toString(), null);
        if (cursor == null) {
            return result;
        }

        if (cursor.moveToNext()) {
            result = cursor.getDouble(cursor.getColumnIndex("amount"));
        }

        cursor.close();
        return result;
    }

    /**
     * Same column and result as totalByFilter, with the SQL chosen from two fixed strings instead
     * of built up.
     */
    public static double sumByFilter(SQLiteDatabase db, TransactionFilter filter) {
        double result = 0d;
        String where = filter.buildWhere(db);
        Cursor cursor;
        if (!TextUtils.isEmpty(where)) {
            cursor = db.rawQuery("select sum(nBaseAmount) as amount from UserTransaction where " + where, null);
        } else {
            cursor = db.rawQuery("select sum(nBaseAmount) as amount from UserTransaction", null);
        }
        if (cursor == null) {
            return result;
        }
        if (cursor.moveToNext()) {
            result = cursor.getDouble(cursor.getColumnIndex("amount"));
        }

        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Sums the nAccountAmount column, which toContentValues fills from outAmountBase.
     */
    public static double sumAmountByFilter(SQLiteDatabase db, TransactionFilter filter) {
        double result = 0d;
        String where = filter.buildWhere(db);
        Cursor cursor;
        if (!TextUtils.isEmpty(where)) {
            cursor = db.rawQuery("select sum(nAccountAmount) as amount from UserTransaction where " + where, null);
        } else {
            cursor = db.rawQuery("select sum(nAccountAmount) as amount from UserTransaction", null);
        }
        if (cursor == null) {
            return result;
        }
        if (cursor.moveToNext()) {
            result = cursor.getDouble(cursor.getColumnIndex("amount"));
        }

        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * True as soon as one row has recorded=0.
     */
    public static boolean hasUnrecorded(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("select * from UserTransaction where recorded=0 limit 1",
                null);
        return readFirst(cursor) != null;
    }

    /**
     * Uses today's start and end, turned into seconds, with both bounds inclusive.
     */
    public static List<Transaction> listInCurrentPeriod(SQLiteDatabase db) {
        int start = (int) (DateUtils.getStartOfToday() / 1000);
        int end = (int) (DateUtils.getEndOfToday() / 1000);
        return readAll(db.rawQuery("select * from UserTransaction where datePosted>=? and datePosted<=? order by datePosted desc",
                new String[]{String.valueOf(start), String.valueOf(end)}));
    }

    /**
     * Uses yesterday's start and end, turned into seconds, with both bounds inclusive.
     */
    public static List<Transaction> listInNextPeriod(SQLiteDatabase db) {
        int start = (int) (DateUtils.getYesterdayStart() / 1000);
        int end = (int) (DateUtils.getYesterdayEnd() / 1000);
        return readAll(db.rawQuery("select * from UserTransaction where datePosted>=? and datePosted<=? order by datePosted desc",
                new String[]{String.valueOf(start), String.valueOf(end)}));
    }

    /**
     * Latest TRANSFER row into the account by posting date, or null when there is none.
     */
    public static Transaction getLatestTransferIn(SQLiteDatabase db, long accountId) {
        Cursor cursor = db.rawQuery("select * from UserTransaction where type=? " +
                        "and inAccountId=? order by datePosted desc limit 1",
                new String[]{String.valueOf(TransactionType.TRANSFER.code),
                        String.valueOf(accountId)});
        return readFirst(cursor);
    }

    /**
     * minDate and maxDate are compared as given, with no division by 1000, so callers pass
     * seconds; oldest first.
     */
    public static List<Transaction> listRecordedByAccountInRange(SQLiteDatabase db, long accountId, int minDate, int maxDate) {
        Cursor cursor = db.rawQuery("select * from UserTransaction where recorded=1 " +
                        "and (accountId=? or outAccountId=? or inAccountId=?) and datePosted>=? and datePosted<=? order by datePosted asc",
                new String[]{String.valueOf(accountId), String.valueOf(accountId), String.valueOf(accountId),
                        String.valueOf(minDate), String.valueOf(maxDate)});
        return readAll(cursor);
    }

    /**
     * Returns 0 when the table is empty, otherwise the earliest posting time in milliseconds.
     */
    public static long getEarliestTime(SQLiteDatabase db) {
        Transaction transaction = readFirst(db.rawQuery("select * from UserTransaction " +
                "order by datePosted asc limit 1", null));
        if (transaction == null) {
            return 0;
        }
        // The cast comes before the multiply so large second values do not overflow int.
        return ((long) transaction.datePosted) * 1000;
    }

    /**
     * 存取记录生成的交易
     */
    public static List<Transaction> query(SQLiteDatabase db, TransactionQuery query) {
        // Ids come from SavingsPlanDao for query.key and each is loaded through getById, so tags
        // are included; ids with no row are skipped, and the order follows the id list.
        List<Transaction> result = new ArrayList<>();
        for (long id : SavingsPlanDao.linkedTransactionIds(db, query.key)) {
            Transaction transaction = getById(db, id);
            if (transaction != null) {
                result.add(transaction);
            }
        }
        return result;
    }

    /**
     * 删除存取记录生成的交易
     */
    public static void delete(SQLiteDatabase db, TransactionQuery query) {
        // The id list goes through deleteByIds, so tags and attachments go too, and an empty list
        // does nothing.
        deleteByIds(db, SavingsPlanDao.linkedTransactionIds(db, query.key));
    }

    /**
     * 一个分类改到另一个父分类下时，它的交易记下新的父分类
     */
    public static void updateParent(SQLiteDatabase db, long categoryId, long parentId, String parentName) {
        // Only rows whose own categoryId matches are changed, and both the parent id and the
        // parent name columns are rewritten.
        ContentValues values = new ContentValues();
        values.put("nParentCategoryId", parentId);
        values.put("nParentCategoryName", parentName);
        db.update("UserTransaction", values, "categoryId=?", new String[]{String.valueOf(categoryId)});
    }

    /**
     * 一个父分类的子分类的交易改记到另一个父分类下
     */
    public static void moveChildTransactions(SQLiteDatabase db, long fromParentId, long toParentId) {
        // Rows whose own category is the parent itself are left out: with fromParentId 5, a row of
        // category 12 filed under 5 moves to toParentId, while a row of category 5 keeps its
        // value.
        ContentValues values = new ContentValues();
        values.put("nParentCategoryId", toParentId);
        db.update("UserTransaction", values, "nParentCategoryId=? and categoryId!=?",
                new String[]{String.valueOf(fromParentId), String.valueOf(fromParentId)});
    }
}
