package bravevex.lonicera.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.model.EntityKind;
import bravevex.lonicera.model.RecurringTransaction;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util.Timeouts;

/**
 * Stores the images of transactions and recurring transactions in the AttachFile table. A row
 * links one local file (nLocalPath) to its owner (targetId, targetType).
 */
public class AttachmentDao {

    private static final String FILE_PREFIX = "file://";

    // Keeps drawing ids until one is not taken yet.
    private static long generateId(SQLiteDatabase db) {
        while (true) {
            long id = Timeouts.getDefaultTimeout();
            Cursor cursor = db.rawQuery("select id from AttachFile where id=?", new String[]{String.valueOf(id)});
            // A null cursor counts as a free id.
            boolean taken = cursor != null && cursor.moveToNext();
            if (cursor != null) {
                cursor.close();
            }
            if (!taken) {
                return id;
            }
        }
    }

    /**
     * path must not be null, since startsWith is called on it. fileId, refId and visibility get
     * fixed values, and only the owner, type, path and time vary.
     */
    private static void insert(SQLiteDatabase db, String ownerId, EntityKind.Entity entity, EntityKind.Attachment type, String path) {
        if (path.startsWith(FILE_PREFIX)) {
            path = path.substring(FILE_PREFIX.length());
        }
        ContentValues values = new ContentValues();
        values.put("id", generateId(db));
        values.put("targetId", ownerId);
        values.put("targetType", entity.code);
        values.put("fileId", "");
        values.put("fileType", type.code);
        values.put("refId", -1);
        values.put("visibility", Visibility.VISIBLE.code);
        // This time gives listPaths its oldest-first order.
        values.put("createTime", System.currentTimeMillis());
        values.put("nLocalPath", path);
        db.insert("AttachFile", null, values);
    }

    private static void insertAll(SQLiteDatabase db, String ownerId, EntityKind.Entity entity, List<String> paths) {
        // A null list adds nothing because the null check sits in the loop condition.
        for (int i = 0; paths != null && i < paths.size(); i++) {
            // Each path is stored as an IMAGE.
            insert(db, ownerId, entity, EntityKind.Attachment.IMAGE, paths.get(i));
        }
    }

    /**
     * The local paths of an owner's attachments of one type, oldest first.
     */
    public static ArrayList<String> listPaths(SQLiteDatabase db, String ownerId, EntityKind.Entity entity, EntityKind.Attachment type) {
        Cursor cursor = db.query("AttachFile", new String[]{"nLocalPath"}, "targetId=? and targetType=? and fileType=?",
                new String[]{ownerId, String.valueOf(entity.code), String.valueOf(type.code)}, null, null, "createTime asc");
        ArrayList<String> paths = new ArrayList<>();
        // A null cursor gives an empty list, not null.
        if (cursor == null) {
            return paths;
        }
        while (cursor.moveToNext()) {
            // Column 0 is nLocalPath, the only column queried.
            paths.add(cursor.getString(0));
        }
        cursor.close();
        return paths;
    }

    public static boolean hasAttachments(SQLiteDatabase db, long transactionId) {
        // Only rows owned by a transaction are checked, and limit 1 stops at the first match.
        Cursor cursor = db.rawQuery("select id from AttachFile where targetId=? and targetType=? limit 1",
                new String[]{String.valueOf(transactionId), String.valueOf(EntityKind.Entity.TRANSACTION.code)});
        if (cursor == null) {
            return false;
        }
        boolean found = cursor.moveToNext();
        cursor.close();
        return found;
    }

    /**
     * Adds the transaction's imagePaths for a transaction just inserted.
     */
    public static void save(LoniceraApplication app, SQLiteDatabase db, Transaction transaction) {
        insertAll(db, String.valueOf(transaction.id), EntityKind.Entity.TRANSACTION, transaction.imagePaths);
    }

    public static void addAttachments(LoniceraApplication app, SQLiteDatabase db, long transactionId, List<String> paths) {
        insertAll(db, String.valueOf(transactionId), EntityKind.Entity.TRANSACTION, paths);
    }

    public static void insertAttachments(LoniceraApplication app, SQLiteDatabase db, RecurringTransaction transaction) {
        insertAll(db, String.valueOf(transaction.id), EntityKind.Entity.CYCLE_TRANSACTION, transaction.imagePaths);
    }

    /**
     * Replaces the recurring transaction's attachments with its current imagePaths.
     */
    public static void updateAttachments(LoniceraApplication app, SQLiteDatabase db, RecurringTransaction transaction) {
        // Removes all of the recurring transaction's rows of any file type before re-adding its
        // imagePaths. Without this step, the rows would be duplicated.
        deleteByEntity(db, String.valueOf(transaction.id), EntityKind.Entity.CYCLE_TRANSACTION);
        insertAttachments(app, db, transaction);
    }

    /**
     * Gives a transaction generated from a recurring transaction the same files.
     */
    public static void copyAttachments(SQLiteDatabase db, long cycleTransactionId, long transactionId) {
        // Only IMAGE rows are copied. The copies get new ids and the current time.
        List<String> paths = listPaths(db, String.valueOf(cycleTransactionId), EntityKind.Entity.CYCLE_TRANSACTION, EntityKind.Attachment.IMAGE);
        insertAll(db, String.valueOf(transactionId), EntityKind.Entity.TRANSACTION, paths);
    }

    public static void deleteAttachment(SQLiteDatabase db, String ownerId, EntityKind.Entity entity, EntityKind.Attachment type, String path) {
        db.delete("AttachFile", "targetId=? and targetType=? and fileType=? and nLocalPath=?",
                new String[]{ownerId, String.valueOf(entity.code), String.valueOf(type.code), path});
    }

    public static void deleteByEntity(SQLiteDatabase db, String ownerId, EntityKind.Entity entity) {
        db.delete("AttachFile", "targetId=? and targetType=?", new String[]{ownerId, String.valueOf(entity.code)});
    }

    /**
     * Deletes the attachments of the given transactions.
     */
    public static void deleteByEntityIds(SQLiteDatabase db, List<Long> transactionIds) {
        // Returns at once rather than building an empty in-list.
        if (transactionIds == null || transactionIds.isEmpty()) {
            return;
        }
        // Uses one placeholder per id plus a last slot for the type. For ids [7, 9] the clause is
        // targetId in (?,?) and targetType=?, with args [7, 9, code].
        String[] args = new String[transactionIds.size() + 1];
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < transactionIds.size(); i++) {
            marks.append(i == 0 ? "?" : ",?");
            args[i] = String.valueOf(transactionIds.get(i));
        }
        args[transactionIds.size()] = String.valueOf(EntityKind.Entity.TRANSACTION.code);
        db.delete("AttachFile", "targetId in (" + marks + ") and targetType=?", args);
    }
}
