/*
 * Keeps per-role databases in step by turning row differences into encoded sync records.
 * mergeIntoBackup compares a target database with the cached book database, stores each batch of
 * differences as a record in the sync database, and applies that batch to the cached copy.
 * flushPendingRecords reads pending records from the sync database, marks them, and replays their
 * changes into the app database and the cached copy. restoreFromBackup copies the cached copy into
 * a target. All of them hold a per-role lock and share the savingTracker filter that decides which
 * rows take part.
 */
package bravevex.lonicera.data.dao;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.sync.ChangeDecoder;
import bravevex.android.sdk.sync.ChangeDetector;
import bravevex.android.sdk.sync.ChangeEncoder;
import bravevex.android.sdk.sync.SyncDatabases;
import bravevex.android.sdk.sync.SyncScope;
import bravevex.android.sdk.sync.change.RowChange;
import bravevex.android.sdk.sync.row.Row;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.analytics.Analytics;
import bravevex.lonicera.data.DatabaseUtils;
import bravevex.lonicera.db.init.sqlcoding.SqlCoder;
import bravevex.lonicera.db.init.sqlcoding.SqlCoderDispatcher;
import bravevex.lonicera.data.sync.SyncOptions;
import bravevex.lonicera.data.sync.SyncRecordStore;
import bravevex.lonicera.util.KeyedLockManager;

public class SyncManager {
    /**
     * Locks are keyed by role, so calls for one role run one at a time while different roles can
     * proceed in parallel.
     */
    private static final KeyedLockManager databaseLock = new KeyedLockManager();

    private static final SyncScope savingTracker = new SyncScope("Saving");
    /**
     * This same coder is passed to ChangeEncoder and ChangeDecoder, so records are decoded with
     * the dispatcher that encoded them.
     */
    private static final SqlCoder syncFilter = new SqlCoderDispatcher();

    static {
        // Rows with no table name, no row object or no id are ignored. A deleted row that has an
        // id is always kept, so deletions propagate. Other rows are ignored when hasNPrefix
        // matches their id: "nAbc" is skipped, while "nabc" and "Abc" take part.
        savingTracker.setFilter(new SyncScope.Filter() {
            @Override
            public boolean ignore(String tableName, Row value) {
                if (TextUtils.isEmpty(tableName)) {
                    return true;
                }
                if (value == null) {
                    return true;
                }
                if (TextUtils.isEmpty(value.id)) {
                    return true;
                }
                if (value.deleted) {
                    return false;
                }
                return hasNPrefix(value.id);
            }
        });
    }

    /**
     * 主键id以小写n开头且第二个字符为大写字母时返回true
     */
    private static boolean hasNPrefix(String idValue) {
        if (TextUtils.isEmpty(idValue)) {
            return false;
        }

        // Ids shorter than two characters cannot match, so "n" alone returns false.
        if (idValue.length() < 2) {
            return false;
        }

        char firstChar = idValue.charAt(0);
        char secondChar = idValue.charAt(1);

        return firstChar == 'n' && Character.isUpperCase(secondChar);
    }


    /**
     * 将同步记录中的变更写入指定数据库
     */
    private static void saveSyncRecords(SQLiteDatabase backupDb, List<SyncOptions> syncRecords) {
        if (syncRecords == null || syncRecords.isEmpty()) {
            return;
        }
        // The capacity assumes about ten changes per record; the list grows if it needs more.
        List<RowChange> backupList = new ArrayList<>(10 * syncRecords.size());
        for (int i = 0; i < syncRecords.size(); i++) {
            SyncOptions syncRecord = syncRecords.get(i);
            // Records that decode to nothing are skipped, and all changes are applied in record
            // order through a single applyChanges call.
            List<RowChange> valueList = ChangeDecoder.decode(syncRecord.valuesJson, syncFilter);
            if (valueList == null || valueList.isEmpty()) {
                continue;
            }

            backupList.addAll(valueList);
        }
        SyncDatabases.applyChanges(backupDb, backupList);
    }

    /**
     * 将一批变更编码后作为一条同步记录保存起来
     */
    private static boolean saveSyncChunk(SQLiteDatabase workDb, long workDbSnapshot,
                                      String roleId, SyncOptions.NotifyPriority priority,
                                      List<RowChange> valueList, int schemaVersion) {
        String valuesJson = null;
        try {
            // A failed or empty encoding drops only this chunk, and false keeps it out of the
            // backup, so the next merge finds it again. Other chunks still go through.
            valuesJson = ChangeEncoder.encode(valueList, syncFilter);
        } catch (Exception e) {
            e.printStackTrace();
            //编码失败时放弃这批记录
            return false;
        }
        if (TextUtils.isEmpty(valuesJson)) {
            return false;
        }

        SyncOptions syncOptions = new SyncOptions();
        syncOptions.id = SyncRecordStore.nextId(workDb);
        syncOptions.snapshotId = workDbSnapshot;
        syncOptions.roleId = roleId;
        syncOptions.schemaVersion = schemaVersion;
        syncOptions.priority = priority;
        syncOptions.valuesJson = valuesJson;
        syncOptions.remark = null;
        syncOptions.updateTime = System.currentTimeMillis();
        // Update times are kept strictly increasing per role: if the role's latest record is at
        // 5000 ms and the clock reads 4800, the new record gets 6000.
        long rolePreviousUpdateTime = SyncRecordStore.getLastUpdateTime(workDb, roleId);
        if (syncOptions.updateTime <= rolePreviousUpdateTime) {
            syncOptions.updateTime = rolePreviousUpdateTime + 1000L;
        }

        // New records start out unsynced and valid.
        syncOptions.synced = false;
        syncOptions.valid = true;
        SyncRecordStore.insert(workDb, syncOptions);
        return true;
    }

    /**
     * 取出工作数据库中的同步记录并做标记，再将其中的变更写入另外两个数据库
     */
    public static void flushPendingRecords(LoniceraApplication app, long snapshotId, String role) {
        // The lock is taken before the databases are opened and released in the outer finally,
        // which also covers the early return.
        databaseLock.lock(role);
        try {
            SQLiteDatabase workDb = app.getSyncDatabase(snapshotId, role);
            SQLiteDatabase backupDb = app.getDatabase(snapshotId, role);
            SQLiteDatabase capsuleDb = app.getBookDatabaseCache().getDatabase(snapshotId, role);

            List<SyncOptions> syncRecords = SyncRecordStore.getRecords(workDb, role, 21);
            // When nothing is pending for the role, no transaction is opened and all three
            // databases stay untouched.
            if (syncRecords == null || syncRecords.isEmpty()) {
                return;
            }

            // These are three separate transactions. Success is marked on all of them only after
            // the marking and both replays finish, so an exception leaves all three to roll back
            // when endTransaction runs.
            workDb.beginTransaction();
            backupDb.beginTransaction();
            capsuleDb.beginTransaction();

            try {
                SyncRecordStore.markBackedUp(workDb, syncRecords, true);
                saveSyncRecords(backupDb, syncRecords);
                saveSyncRecords(capsuleDb, syncRecords);

                if (workDb.inTransaction() && backupDb.inTransaction() && capsuleDb.inTransaction()) {
                    workDb.setTransactionSuccessful();
                    backupDb.setTransactionSuccessful();
                    capsuleDb.setTransactionSuccessful();
                }
            } finally {
                workDb.endTransaction();
                backupDb.endTransaction();
                capsuleDb.endTransaction();
            }
        } finally {
            databaseLock.unlock(role);
        }
    }

    /**
     * 将工作数据库中的记录存到备份数据库
     */
    public static void saveRecordsFromWorkDb(LoniceraApplication app, long snapshotId,
                                             String role, SyncOptions.NotifyPriority priority) {
        // Uses the app database for this snapshot and role as the comparison target;
        // mergeIntoBackup takes the role lock itself.
        SQLiteDatabase workDb = app.getDatabase(snapshotId, role);
        SyncManager.mergeIntoBackup(app, workDb, snapshotId, role, priority);
    }


    /**
     * 同步备份数据库到目标数据库中
     */
    public static void restoreFromBackup(LoniceraApplication app, SQLiteDatabase targetDb, long schemaSnapshot, String role) {
        databaseLock.lock(role);
        try {
            SQLiteDatabase capsuleDb = app.getBookDatabaseCache().getDatabase(schemaSnapshot, role);
            capsuleDb.beginTransaction();
            try {
                // Only the cached database runs inside a transaction here; writes to targetDb are
                // not wrapped by this method.
                SyncDatabases.copyAll(capsuleDb, targetDb, savingTracker);
                capsuleDb.setTransactionSuccessful();
            } finally {
                capsuleDb.endTransaction();
            }
        } finally {
            databaseLock.unlock(role);
        }
    }


    /**
     * 找出targetDb与备份数据库之间的差异，分批保存为同步记录，并写入备份数据库
     */
    public static void mergeIntoBackup(LoniceraApplication app, SQLiteDatabase targetDb,
                                       long schemaSnapshot, String role,
                                       SyncOptions.NotifyPriority priority) {
        databaseLock.lock(role);
        try {
            SQLiteDatabase backupDb = app.getBookDatabaseCache().getDatabase(schemaSnapshot, role);
            SQLiteDatabase workDb = app.getSyncDatabase(schemaSnapshot, role);

            // An empty target is logged and nothing is merged, so its emptiness is never turned
            // into deletions.
            if (DatabaseUtils.isDatabaseEmpty(targetDb)) {
                Analytics.logEvent(app, "event_error_work_db_null");
                return;
            }
            // An empty backup is first rebuilt from the target; the diff that follows then
            // compares against that fresh copy.
            if (DatabaseUtils.isDatabaseEmpty(backupDb)) {
                Analytics.logEvent(app, "event_error_backup_db_null");
                SyncDatabases.rebuild(backupDb, targetDb, savingTracker);
            }


            // Differences are computed through savingTracker, so ignored rows neither produce
            // records nor reach the backup.
            List<RowChange> differenceList = ChangeDetector.detect(backupDb, targetDb, savingTracker);
            if (differenceList == null || differenceList.isEmpty()) {
                return;
            }

            workDb.beginTransaction();
            backupDb.beginTransaction();
            try {
                //处理每差异一千条，处理一批
                for (int i = 0; i < differenceList.size(); i += 1000) {
                    // Batches hold 1000 differences each: 2500 differences give the ranges 0–1000,
                    // 1000–2000 and 2000–2500, and each subList is a view of differenceList.
                    int index = Math.min(i + 1000, differenceList.size());
                    List<RowChange> chunk = differenceList.subList(i, index);
                    // Only a chunk saved as a sync record goes to the backup, inside the same
                    // transaction pair, so records and backup changes commit or roll back together.
                    if (saveSyncChunk(workDb, schemaSnapshot, role, priority, chunk, targetDb.getVersion())) {
                        SyncDatabases.applyChanges(backupDb, chunk);
                    }
                }

                if (workDb.inTransaction() && backupDb.inTransaction()) {
                    workDb.setTransactionSuccessful();
                    backupDb.setTransactionSuccessful();
                }
            } finally {
                workDb.endTransaction();
                backupDb.endTransaction();
            }
        } finally {
            databaseLock.unlock(role);
        }
    }
}
