/*
 * Stores and queries rows of the InstallmentTransaction table, each tying an installment and one
 * of its periods to a transaction id and a ChargeType. InstallmentLink objects go in through
 * toContentValues and come back through fromCursor, and readFirst turns a single-row cursor into
 * one object. deleteByPeriodIds and deleteWithTransactions first read the linked transaction ids,
 * delete those through TransactionDao, and only then delete the links, because the ids can no
 * longer be looked up once the links are gone. removeDuplicatePeriodRecords keeps one link per
 * period and type and deletes the rest along with their transactions. Every method is static and
 * works on the SQLiteDatabase the caller passes in.
 */
package bravevex.lonicera.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.model.ChargeType;
import bravevex.lonicera.model.InstallmentLink;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.util.Timeouts;
import bravevex.lonicera.util.TwoKeyMap;

public class InstallmentTransactionDao {

    // Keeps drawing ids until one is not taken yet.
    public static long generateId(SQLiteDatabase writableDatabase) {
        // Candidates come from Timeouts.getDefaultTimeout() and are checked against this table
        // only through findById; the loop ends only when a candidate with no matching row comes
        // up.
        while (true) {
            long id = Timeouts.getDefaultTimeout();
            InstallmentLink installmentLink = findById(writableDatabase, id);
            if (installmentLink != null) {
                continue;
            }
            return id;
        }
    }

    public static void deleteByIds(SQLiteDatabase writableDatabase, List<Long> linkIds) {
        // Returns early on null or empty input, so no delete statement runs; otherwise
        // StringUtils.joinList builds the in (...) list with a comma separator.
        if (linkIds == null || linkIds.isEmpty())
            return;
        writableDatabase.execSQL("delete from InstallmentTransaction where id in (" + StringUtils.joinList(linkIds, ",") + ")");
    }

    /**
     * Writes every column including id, so linkId must already be set, for example from
     * generateId; partType must be non-null because its code is read.
     */
    private static ContentValues toContentValues(InstallmentLink link) {
        ContentValues values = new ContentValues();
        values.put("id", link.linkId);
        values.put("installmentId", link.installmentId);
        values.put("periodId", link.periodId);
        values.put("transactionId", link.transactionId);
        values.put("recordType", link.partType.code);
        values.put("createTime", link.createTime);
        return values;
    }

    private static InstallmentLink fromCursor(Cursor cursor) {
        InstallmentLink link = new InstallmentLink();
        link.linkId = cursor.getLong(cursor.getColumnIndex("id"));
        link.installmentId = cursor.getLong(cursor.getColumnIndex("installmentId"));
        link.periodId = cursor.getLong(cursor.getColumnIndex("periodId"));
        link.transactionId = cursor.getLong(cursor.getColumnIndex("transactionId"));
        // Reverses the recordType mapping in toContentValues by passing the stored code back
        // through ChargeType.fromCode.
        link.partType = ChargeType.fromCode(cursor.getInt(cursor.getColumnIndex("recordType")));
        link.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
        return link;
    }

    /**
     * Removes installment links (and their transactions) that repeat an existing {period, type} pair.
     */
    public static void removeDuplicatePeriodRecords(SQLiteDatabase writableDatabase) {
        // The left join keeps links whose transaction has no UserTransaction row; for those the
        // joined id has no value, and the check below skips any row whose id reads as zero or
        // less.
        String sql = "select InstallmentTransaction.periodId as periodId,InstallmentTransaction.recordType as type,"
                + "InstallmentTransaction.id as id,UserTransaction.id as transactionId "
                + "from InstallmentTransaction left join UserTransaction on InstallmentTransaction.transactionId=UserTransaction.id";
        Cursor cursor = writableDatabase.rawQuery(sql, null);
        if (cursor == null) {
            return;
        }

        List<Long> linkIds = new ArrayList<>();
        List<Long> transactionIds = new ArrayList<>();
        // Maps each {periodId, ChargeType} pair to the first link id seen for it, in whatever
        // order the query returns rows, since it has no order by.
        TwoKeyMap<Long, ChargeType, Long> map = new TwoKeyMap<>();
        while (cursor.moveToNext()) {
            long periodId = cursor.getLong(cursor.getColumnIndex("periodId"));
            long linkId = cursor.getLong(cursor.getColumnIndex("id"));
            ChargeType chargeType = ChargeType.fromCode(cursor.getInt(cursor.getColumnIndex("type")));
            long transactionId = cursor.getLong(cursor.getColumnIndex("transactionId"));
            // A skipped row neither claims a pair in the map nor is queued for deletion.
            if (transactionId <= 0) {
                continue;
            }
            // Example: period 7 has links 10 and 11 of the same type, with transactions 100 and
            // 101; if link 10 comes first it is stored, then link 11 finds it, and 11 and 101 are
            // queued for deletion.
            Long conflictLinkId = map.get(periodId, chargeType);
            if (conflictLinkId != null) {// this period already has a record of this type
                linkIds.add(linkId);
                transactionIds.add(transactionId);
            } else {
                map.put(periodId, chargeType, linkId);
            }
        }
        cursor.close();

        if (!linkIds.isEmpty()) {// remove the duplicate links
            InstallmentTransactionDao.deleteByIds(writableDatabase, linkIds);
        }

        if (!transactionIds.isEmpty()) {// remove the transactions of the duplicate links
            TransactionDao.deleteByIds(writableDatabase, transactionIds);
        }
    }

    public static void deleteByInstallmentId(SQLiteDatabase writableDatabase, long installmentId) {
        // Removes only the link rows; the transactions they point to stay, unlike in
        // deleteWithTransactions.
        writableDatabase.delete("InstallmentTransaction", "installmentId=?", new String[]{String.valueOf(installmentId)});
    }

    public static void deleteByPeriodIds(SQLiteDatabase writableDatabase, List<Long> periodIds) {
        if (periodIds == null || periodIds.isEmpty())
            return;

        // Must run before the delete below, which removes the rows this lookup reads.
        List<Long> transactionIds = findTransactionIdsByPeriodIds(writableDatabase, periodIds);
        if (transactionIds != null && !transactionIds.isEmpty()) {
            TransactionDao.deleteByIds(writableDatabase, transactionIds);
        }

        String sql = "delete from InstallmentTransaction where periodId in (" + StringUtils.joinList(periodIds, ",") + ")";
        writableDatabase.execSQL(sql);
    }

    public static List<Long> findTransactionIdsByPeriodIds(SQLiteDatabase writableDatabase, List<Long> periodIds) {
        // deleteByPeriodIds only calls this with a non-empty list. The result is null only when
        // there is no cursor; otherwise it is a list with one entry per matching link row, so ids
        // can repeat.
        String sql = "select transactionId from InstallmentTransaction where periodId in (" + StringUtils.joinList(periodIds, ",") + ")";
        Cursor cursor = writableDatabase.rawQuery(sql, null);
        if (cursor == null)
            return null;
        List<Long> transactionIds = new ArrayList<>();
        while (cursor.moveToNext()) {
            long transactionId = cursor.getLong(cursor.getColumnIndex("transactionId"));
            transactionIds.add(transactionId);
        }
        cursor.close();
        return transactionIds;
    }

    public static void deleteWithTransactions(SQLiteDatabase writableDatabase, long installmentId) {
        // Reads the transaction ids before deleteByInstallmentId removes the link rows that hold
        // them.
        List<Long> transactionIds = findTransactionIdsByInstallmentId(writableDatabase, installmentId);
        if (transactionIds != null && !transactionIds.isEmpty()) {
            TransactionDao.deleteByIds(writableDatabase, transactionIds);
        }
        deleteByInstallmentId(writableDatabase, installmentId);
    }

    public static List<Long> findTransactionIdsByPeriodId(SQLiteDatabase writableDatabase, long periodId) {
        String sql = "select transactionId from InstallmentTransaction where periodId=?";
        Cursor cursor = writableDatabase.rawQuery(sql, new String[]{String.valueOf(periodId)});
        if (cursor == null)
            return null;
        List<Long> transactionIds = new ArrayList<>();
        while (cursor.moveToNext()) {
            long transactionId = cursor.getLong(cursor.getColumnIndex("transactionId"));
            transactionIds.add(transactionId);
        }
        cursor.close();
        return transactionIds;
    }

    public static boolean hasTransactionsForPeriod(SQLiteDatabase writableDatabase, long periodId) {
        List<Long> transactionIds = findTransactionIdsByPeriodId(writableDatabase, periodId);
        if (transactionIds == null || transactionIds.isEmpty()) {
            return false;
        }
        // Returns true only when at least one linked id also comes back from
        // TransactionDao.listIdsByFilter with these ids joined into filter.ids; links whose
        // transactions the filter leaves out count as none.
        TransactionFilter filter = new TransactionFilter();
        filter.ids = StringUtils.joinList(transactionIds, ",");
        List<Long> properTransactionIds = TransactionDao.listIdsByFilter(writableDatabase, filter);
        return properTransactionIds != null && !properTransactionIds.isEmpty();
    }

    public static List<Long> findTransactionIdsByInstallmentId(SQLiteDatabase writableDatabase, long installmentId) {
        String sql = "select transactionId from InstallmentTransaction where installmentId=?";
        Cursor cursor = writableDatabase.rawQuery(sql, new String[]{String.valueOf(installmentId)});
        if (cursor == null)
            return null;
        List<Long> transactionIds = new ArrayList<>();
        while (cursor.moveToNext()) {
            long transactionId = cursor.getLong(cursor.getColumnIndex("transactionId"));
            transactionIds.add(transactionId);
        }
        cursor.close();
        return transactionIds;
    }

    public static void insert(SQLiteDatabase writableDatabase, InstallmentLink link) {
        // No id is generated here; the row carries link.linkId exactly as the caller set it.
        ContentValues values = toContentValues(link);
        writableDatabase.insert("InstallmentTransaction", null, values);
    }

    /**
     * Reads only the first row and closes the cursor on both the empty path and the found path.
     */
    private static InstallmentLink readFirst(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }
        InstallmentLink model = fromCursor(cursor);
        cursor.close();
        return model;
    }

    public static InstallmentLink findById(SQLiteDatabase writableDatabase, long linkId) {
        Cursor cursor = writableDatabase.query(
                "InstallmentTransaction",
                null,
                "id=?",
                new String[]{String.valueOf(linkId)},
                null,
                null,
                null);
        return readFirst(cursor);
    }
}
