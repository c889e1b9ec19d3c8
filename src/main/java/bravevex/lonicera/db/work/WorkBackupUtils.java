/*
 * Keeps a '-backup' copy beside a work database file and turns the difference between that copy
 * and the live file into change records. saveChunk diffs the backup against the current file and
 * stores a non-empty diff as a new AccountBookChunk in the chunk database. It then refreshes the
 * backup, so the next diff starts from the new state. A baseline copy must first be made through
 * backup, because without one saveChunk reports no change. deleteDatabase removes a database file
 * together with its side files.
 */
package bravevex.lonicera.db.work;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import bravevex.android.sdk.sqlitediff.DiffUtils;
import bravevex.lonicera.db.chunk.AccountBookChunk;
import bravevex.lonicera.db.chunk.AccountBookChunkDao;
import bravevex.lonicera.util.FileUtils;

/**
 * 账本的备份工具
 */
public class WorkBackupUtils {

    /**
     * Returns the stored chunk, or null when there is no non-empty backup, when the diff throws,
     * or when the diff is empty.
     */
    public static AccountBookChunk saveChunk(Context context, long userId, String bookId, AccountBookChunk.ContentType contentType,
                                             SQLiteDatabase chunkDatabase, SQLiteDatabase workDatabase) {
        if (workDatabase == null) {
            throw new IllegalArgumentException("workDatabase can't be null.");
        }
        if (chunkDatabase == null) {
            throw new IllegalArgumentException("chunkDatabase can't be null.");
        }

        File workFile = new File(workDatabase.getPath());
        File backupFile = new File(workFile.getParentFile(), workFile.getName() + "-backup");
        //备份文件不存在，则认为没变化
        if (!backupFile.exists()) {
            return null;
        }
        //如果备份文件内容是空的，也认为没变化
        if (backupFile.length() <= 0) {
            return null;
        }

        String change;
        try {
            // The backup is the old state and workFile the new one. Any exception is printed and
            // treated as no change, which leaves the backup untouched.
            change = DiffUtils.diffChange(backupFile, workFile);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        //没变化
        if (TextUtils.isEmpty(change)) {
            return null;
        }

        int version = workDatabase.getVersion();
        AccountBookChunk chunk = new AccountBookChunk();
        chunk.id = AccountBookChunkDao.nextId(chunkDatabase);
        chunk.userId = userId;
        chunk.bookId = bookId;
        chunk.version = version;
        chunk.contentType = contentType;
        chunk.data = change;
        chunk.description = null;
        chunk.createTime = System.currentTimeMillis();
        // Keeps createTime strictly above the latest one for this user and book. For example, if
        // the last chunk has 5000 and the clock reads 4000, the new chunk gets 6000.
        long lastCreateTime = AccountBookChunkDao.getLastCreateTime(chunkDatabase, userId, bookId);
        if (chunk.createTime <= lastCreateTime) {
            chunk.createTime = lastCreateTime + DateUtils.SECOND_IN_MILLIS;
        }
        chunk.nSync = false;
        AccountBookChunkDao.add(chunkDatabase, chunk);

        // The backup is refreshed only after the chunk has been added. A failed copy is only
        // printed, and the chunk is still returned.
        try {
            backup(workFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return chunk;
    }

    public static void backup(SQLiteDatabase database) throws IOException {
        backup(new File(database.getPath()));
    }

    public static void backup(File databaseFile) throws IOException {
        if (databaseFile == null) {
            throw new IllegalArgumentException("file can't be null.");
        }
        // A missing database file leaves any existing backup as it is.
        if (!databaseFile.exists()) {
            return;
        }

        File backupFile = new File(databaseFile.getParentFile(), databaseFile.getName() + "-backup");
        FileUtils.copyFile(databaseFile, backupFile);
    }

    /**
     * 删除一个SQLiteDatabase 的文件，包含其他衍生文件
     */
    public static boolean deleteDatabase(File file) {
        if (file == null) {
            throw new IllegalArgumentException("file must not be null");
        }

        // The |= operator still runs every delete, and deleted becomes true if any single one
        // succeeds.
        boolean deleted = false;
        deleted |= file.delete();
        deleted |= new File(file.getPath() + "-journal").delete();
        deleted |= new File(file.getPath() + "-shm").delete();
        deleted |= new File(file.getPath() + "-wal").delete();

        File dir = file.getParentFile();
        if (dir != null) {
            // Every sibling whose name starts with the file name plus '-mj' is removed as well.
            final String prefix = file.getName() + "-mj";
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File candidate) {
                    return candidate.getName().startsWith(prefix);
                }
            });
            if (files != null) {
                for (File masterJournal : files) {
                    deleted |= masterJournal.delete();
                }
            }
        }
        return deleted;
    }
}
