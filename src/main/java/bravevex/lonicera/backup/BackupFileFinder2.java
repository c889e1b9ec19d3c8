/*
 * Turns each account book's SQLite database into an encrypted zip backup, and restores a book from
 * one. createBackupFile snapshots the database into a scratch folder, encrypts each file into a
 * fixed-name entry and writes the BackupFile description as the zip comment. restore checks that
 * comment, then extract unpacks and decrypts the entries into a scratch database. restore opens it
 * with DatabaseHelper, and copyTables moves its rows into the book. Both directions stream through
 * copy.
 */
package bravevex.lonicera.backup;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.config.AccountBookDao;
import bravevex.lonicera.data.DatabaseUtils;
import bravevex.lonicera.data.dao.CorruptionHandler;
import bravevex.lonicera.data.dao.DatabaseHelper;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.util.Decryptor;
import bravevex.lonicera.util.Encryptor;
import bravevex.lonicera.util.FileUtils;
import bravevex.lonicera.util.ZipUtils;

/**
 * 生成和恢复备份文件。
 * 一个备份文件（.ab）是一个账本数据库的 zip 包：每个数据库文件（主文件及 -wal、-journal）是一个条目，
 * 内容经 Encryptor 加密；zip 注释是 BackupFile 的 JSON 描述。
 */
public class BackupFileFinder2 {
    /**
     * Entry names are this prefix plus the database file's suffix, so they do not depend on the
     * book's file name.
     */
    private static final String ENTRY_PREFIX = "database";

    /**
     * 为每个允许备份的账本生成一个临时备份文件；没有账本时返回空列表
     */
    public static List<File> createBackupFiles(LoniceraApplication app, boolean automatic) throws IOException {
        // The returned files stay in the cache backup folder after this method returns.
        List<File> files = new ArrayList<>();
        List<AccountBook> accountBooks = AccountBookDao.listAll(app.getUserDatabase());
        if (accountBooks == null) {
            return files;
        }
        // A null or empty id list backs up every book.
        List<String> allowedIds = app.getSyncSettings().getAllowedAccountBookIds();
        File tempDir = new File(app.getCacheDir(), "backup");
        try {
            for (AccountBook accountBook : accountBooks) {
                if (allowedIds != null && !allowedIds.isEmpty() && !allowedIds.contains(accountBook.id)) {
                    continue;
                }
                files.add(createBackupFile(app, accountBook, automatic, tempDir));
            }
        } catch (IOException e) {
            // When one backup fails, the files already made in this call are deleted before the
            // error is rethrown, so the caller gets either all files or none.
            for (File file : files) {
                file.delete();
            }
            throw e;
        }
        return files;
    }

    private static File createBackupFile(LoniceraApplication app, AccountBook accountBook, boolean automatic, File tempDir) throws IOException {
        SQLiteDatabase db = app.getBookDatabase(accountBook.id);
        // A random subfolder keeps this snapshot apart from the others; the finally block deletes
        // it whether zipping succeeds or not.
        File copyDir = new File(tempDir, UUID.randomUUID().toString());
        DatabaseUtils.backupDatabase(db, copyDir);

        BackupFile info = new BackupFile();
        info.version = BackupFile.FORMAT_VERSION;
        info.group = accountBook.id;
        info.name = accountBook.name;
        info.time = System.currentTimeMillis();
        info.automatic = automatic;
        info.transactionCount = TransactionDao.countAll(db);
        info.databaseVersion = db.getVersion();

        String dbName = new File(db.getPath()).getName();
        // Named by book id and creation time; for example, book abc at time 1234 gives
        // abc_1234.ab.
        File backupFile = new File(tempDir, accountBook.id + "_" + info.time + ".ab");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(backupFile));
        try {
            zip.setComment(info.toComment());
            // Only the files that exist are stored; the main file is the one with the empty
            // suffix, and extract later requires it.
            for (String suffix : new String[]{"", "-wal", "-journal"}) {
                File file = new File(copyDir, dbName + suffix);
                if (!file.exists()) {
                    continue;
                }
                zip.putNextEntry(new ZipEntry(ENTRY_PREFIX + suffix));
                // A new Encryptor for each entry pairs with the new Decryptor that extract creates
                // for each entry. copy closes the file stream but leaves the zip open for the next
                // entry.
                copy(new FileInputStream(file), zip, new Encryptor(), null);
                zip.closeEntry();
            }
        } catch (JSONException e) {
            backupFile.delete();
            throw new IOException(e);
        } catch (IOException e) {
            backupFile.delete();
            throw e;
        } finally {
            zip.close();
            FileUtils.deleteRecursively(copyDir);
        }
        return backupFile;
    }

    /**
     * Copies in to out, closing in. Exactly one of encryptor and decryptor is used.
     */
    private static void copy(InputStream in, OutputStream out, Encryptor encryptor, Decryptor decryptor) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // Each chunk of up to 8192 bytes goes through the cipher object, and whatever it
            // returns is written.
            while ((count = in.read(buffer)) != -1) {
                out.write(encryptor != null ? encryptor.encrypt(buffer, 0, count) : decryptor.decrypt(buffer, 0, count));
            }
        } finally {
            in.close();
        }
    }

    /**
     * 用备份文件中的数据替换其账本中的全部数据
     */
    public static void restore(LoniceraApplication app, File file) throws IOException {
        // Checks run in order: the file exists, its comment reads and parses with a group, the
        // format version is not newer than FORMAT_VERSION, and the database version is not newer
        // than the book's. For example, a backup at version 5 is refused by a book at version 4
        // but accepted by one at 5 or 6.
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        BackupFile info;
        try {
            info = BackupFile.parse(ZipUtils.readZipComment(file));
        } catch (IOException e) {
            throw new BackupCorruptedException(file.getName(), e);
        }
        if (!info.valid) {
            throw new BackupCorruptedException(file.getName());
        }
        if (info.version > BackupFile.FORMAT_VERSION) {
            throw new UnsupportedBackupVersionException("version " + info.version);
        }
        // The target book is the one named in the backup's comment, not one chosen by the caller.
        SQLiteDatabase db = app.getBookDatabase(info.group);
        if (info.databaseVersion > db.getVersion()) {
            throw new UnsupportedBackupVersionException("database version " + info.databaseVersion);
        }

        // A fresh random folder for each restore. The outer finally deletes it and everything
        // extracted into it after source has been closed.
        File restoreDir = new File(app.getCacheDir(), "restore/" + UUID.randomUUID());
        if (!restoreDir.mkdirs()) {
            throw new FileNotFoundException(restoreDir.getPath());
        }
        File dbFile = new File(restoreDir, "backup.db");
        try {
            extract(file, dbFile);
            // The app's own schema helper brings an older backup up to the current schema. SQLite
            // replaces a damaged file with an empty database, which must not replace the book's data.
            final boolean[] corrupted = {false};
            SQLiteDatabase source = new DatabaseHelper(dbFile, new CorruptionHandler() {
                @Override
                public void onCorrupted(SQLiteDatabase dbObj) {
                    corrupted[0] = true;
                }
            }).getWritableDatabase();
            try {
                if (corrupted[0]) {
                    throw new BackupCorruptedException(file.getName());
                }
                copyTables(source, db);
            } finally {
                source.close();
            }
        } finally {
            FileUtils.deleteRecursively(restoreDir);
        }
    }

    private static void extract(File file, File dbFile) throws IOException {
        ZipFile zipFile;
        try {
            // A file that ZipFile cannot open counts as a corrupted backup, not as a general I/O
            // error.
            zipFile = new ZipFile(file);
        } catch (IOException e) {
            throw new BackupCorruptedException(file.getName(), e);
        }
        boolean hasDatabase = false;
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (!name.startsWith(ENTRY_PREFIX)) {
                    continue;
                }
                // Only database, database-wal and database-journal are unpacked; other names, such
                // as database-shm, are skipped.
                String suffix = name.substring(ENTRY_PREFIX.length());
                if (!suffix.isEmpty() && !suffix.equals("-wal") && !suffix.equals("-journal")) {
                    continue;
                }
                hasDatabase |= suffix.isEmpty();
                // Written as backup.db, backup.db-wal and backup.db-journal, the companion names
                // SQLite looks for beside the main file when it opens it.
                OutputStream out = new FileOutputStream(new File(dbFile.getPath() + suffix));
                try {
                    copy(zipFile.getInputStream(entry), out, null, new Decryptor());
                } finally {
                    out.close();
                }
            }
        } finally {
            zipFile.close();
        }
        // A zip with only companion entries, or with none, is rejected after the zip has been
        // closed.
        if (!hasDatabase) {
            throw new BackupCorruptedException(file.getName());
        }
    }

    /**
     * Replaces the rows of every table of target that source also holds, in one transaction.
     */
    private static void copyTables(SQLiteDatabase source, SQLiteDatabase target) {
        // Tables come from source only. Target tables absent from source keep their rows. A source
        // table missing from target makes delete throw, which ends the transaction without
        // success, so target is rolled back.
        List<String> tables = new ArrayList<>();
        Cursor cursor = source.rawQuery("select name from sqlite_master where type=?", new String[]{"table"});
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                // Skips Android's android_metadata table and every sqlite_-prefixed internal
                // table.
                if (!"android_metadata".equalsIgnoreCase(name) && !"sqlite_sequence".equalsIgnoreCase(name)
                        && !name.startsWith("sqlite_")) {
                    tables.add(name);
                }
            }
        } finally {
            cursor.close();
        }

        // One transaction covers all tables, so any failed delete or insert leaves target as it
        // was.
        target.beginTransaction();
        try {
            for (String table : tables) {
                target.delete(table, null, null);
                Cursor rows = source.query(table, null, null, null, null, null, null);
                try {
                    while (rows.moveToNext()) {
                        ContentValues values = new ContentValues();
                        for (int i = 0; i < rows.getColumnCount(); i++) {
                            String column = rows.getColumnName(i);
                            // Each value keeps its SQLite storage type; text, and any other type,
                            // is read as a string.
                            switch (rows.getType(i)) {
                                case Cursor.FIELD_TYPE_NULL:
                                    values.putNull(column);
                                    break;
                                case Cursor.FIELD_TYPE_INTEGER:
                                    values.put(column, rows.getLong(i));
                                    break;
                                case Cursor.FIELD_TYPE_FLOAT:
                                    values.put(column, rows.getDouble(i));
                                    break;
                                case Cursor.FIELD_TYPE_BLOB:
                                    values.put(column, rows.getBlob(i));
                                    break;
                                default:
                                    values.put(column, rows.getString(i));
                                    break;
                            }
                        }
                        // insertOrThrow raises on a constraint conflict instead of returning -1,
                        // so one bad row aborts the whole restore.
                        target.insertOrThrow(table, null, values);
                    }
                } finally {
                    rows.close();
                }
            }
            target.setTransactionSuccessful();
        } finally {
            target.endTransaction();
        }
    }
}
