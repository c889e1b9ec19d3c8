/*
 * Holds static helpers that treat a SQLite database both as files and as tables. The file helpers
 * copy the main file and its -journal, -shm and -wal companions to a backup directory, or delete
 * them. The table helpers read table names from sqlite_master and skip android_metadata and
 * sqlite_sequence, then check for emptiness, drop each table or delete its rows.
 */
package bravevex.lonicera.data;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;

import bravevex.lonicera.util.FileUtils;

public class DatabaseUtils {

    /**
     * 备份数据库到指定目录
     *
     * @param db     要备份的数据库
     * @param backup 备份目录，不存在时会创建
     * @throws IOException 备份过程中出现异常
     */
    public static void backupDatabase(SQLiteDatabase db, File backup) throws IOException {
        // If the directory cannot be created, the method throws FileNotFoundException with no
        // message.
        if (!backup.exists()) {
            if (!backup.mkdirs()) {
                throw new FileNotFoundException();
            }
        }
        // Opens an IMMEDIATE transaction so that no other write changes the files while they are
        // copied. No statements run inside it.
        db.beginTransactionNonExclusive();
        try {
            // Each companion file is copied under its own name only if it exists, so the backup
            // directory holds the same set of files side by side.
            File dbFile = new File(db.getPath());
            File dbJournalFile = new File(db.getPath() + "-journal");
            File dbShmFile = new File(db.getPath() + "-shm");
            File dbWalFile = new File(db.getPath() + "-wal");
            if (dbFile.exists()) {
                FileUtils.copyFile(dbFile, new File(backup, dbFile.getName()));
            }
            if (dbJournalFile.exists()) {
                FileUtils.copyFile(dbJournalFile, new File(backup, dbJournalFile.getName()));
            }
            if (dbShmFile.exists()) {
                FileUtils.copyFile(dbShmFile, new File(backup, dbShmFile.getName()));
            }
            if (dbWalFile.exists()) {
                FileUtils.copyFile(dbWalFile, new File(backup, dbWalFile.getName()));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 不抛出异常地执行SQL
     *
     * @param db  数据库
     * @param sql SQL语句
     */
    public static void execSqlQuietly(SQLiteDatabase db, String sql) {
        // Only SQLException is caught. The caller gets no signal that the statement failed.
        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断数据库是否是空的（不含数据表）
     */
    public static boolean isDatabaseEmpty(SQLiteDatabase db) {
        // Returns false at the first table that is not one of the two system tables. For example,
        // a file holding only android_metadata is reported empty. The cursor is closed on both
        // return paths.
        Cursor cursor = db.rawQuery("select name from sqlite_master where type=?",
                new String[]{"table"});
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            if ("android_metadata".equalsIgnoreCase(name)) {
                continue;
            }
            if ("sqlite_sequence".equalsIgnoreCase(name)) {
                continue;
            }
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }

    /**
     * Delete a database file (including "-journal", "-shm", and "-wal" files).
     */
    public static boolean deleteDatabaseFiles(File file) {
        if (file == null) {
            throw new IllegalArgumentException("file must not be null");
        }

        // The non-short-circuit |= makes sure every delete is attempted. The result is true if any
        // file was removed, for example when only the -wal file existed.
        boolean deleted = false;
        deleted |= file.delete();
        deleted |= new File(file.getPath() + "-journal").delete();
        deleted |= new File(file.getPath() + "-shm").delete();
        deleted |= new File(file.getPath() + "-wal").delete();

        File dir = file.getParentFile();
        if (dir != null) {
            // Also removes master journal files in the same directory whose names start with the
            // database name plus "-mj".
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


    /**
     * 删除所有数据表
     */
    public static void dropAllTables(SQLiteDatabase db) {
        // A null database, or a null cursor, makes this a no-op.
        if (db == null) {
            return;
        }

        Cursor cursor = db.rawQuery("select name from sqlite_master where type=?",
                new String[]{"table"});
        if (cursor == null) {
            return;
        }

        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                if ("android_metadata".equalsIgnoreCase(name)) {
                    continue;
                }

                if ("sqlite_sequence".equalsIgnoreCase(name)) {
                    continue;
                }
                db.execSQL("DROP TABLE IF EXISTS " + name);
            }
        } finally {
            cursor.close();
        }
    }


    /**
     * Empties every user table but keeps its schema. All deletes run in one transaction, so an
     * exception rolls every table back. sqlite_sequence is skipped, so AUTOINCREMENT counters keep
     * their values.
     */
    public static void clearAllTables(SQLiteDatabase db) {
        if (db == null) {
            return;
        }

        Cursor cursor = db.rawQuery("select name from sqlite_master where type=?",
                new String[]{"table"});
        if (cursor == null) {
            return;
        }
        db.beginTransaction();
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                if ("android_metadata".equalsIgnoreCase(name)) {
                    continue;
                }

                if ("sqlite_sequence".equalsIgnoreCase(name)) {
                    continue;
                }
                db.execSQL("DELETE FROM " + name);
            }
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
            cursor.close();
        }
    }
}
