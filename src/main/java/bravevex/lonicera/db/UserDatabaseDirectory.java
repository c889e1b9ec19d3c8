/*
 * Maps users and account books to files under the app's databases directory. The book list lives
 * at databases/<userId>/account_book.db, and databases/<userId>/<bookId>/ holds the chunk and work
 * databases. User ids of zero or below share the default folder. Each public path lookup creates
 * the missing user or book directory as a side effect, and the copy and delete helpers rethrow
 * IOException as RuntimeException.
 */
package bravevex.lonicera.db;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import bravevex.lonicera.utils.FileUtils;

public class UserDatabaseDirectory {
    private static final String DEFAULT_USER_DIR = "default";

    /**
     * 判断用户下的某个账本工作DB文件是否是空文件
     *
     * @param context
     * @param userId
     * @param bookId
     * @return
     */
    public static boolean isEmptyAccountBookWorkFile(Context context, long userId, String bookId) {
        File workFile = getAccountBookWorkFile(context, userId, bookId);
        // A missing file and a zero-length file both count as empty.
        return !workFile.exists() || workFile.length() <= 0;
    }

    public static boolean existsChunkFile(Context context, long userId, String bookId) {
        File chunkFile = getAccountBookChunkFile(context, userId, bookId);
        // Only existence is checked; the book directory is created if absent, even when the answer
        // is false.
        return chunkFile.exists();
    }

    /**
     * 删除用户下的某个账本下的所有文件
     *
     * @param context
     * @param userId
     * @param bookId
     */
    public static void deleteAccountBook(Context context, long userId, String bookId) {
        try {
            FileUtils.deleteFile(getAccountBookDir(context, userId, bookId));
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * 复制某个用户下账本的文件到另一个账本下面
     * 老账本的文件将被删除。
     *
     * @param context
     * @param userId
     * @param oldBookId
     * @param newBookId
     */
    public static void copyAccountBook(Context context, long userId, String oldBookId, String newBookId) {
        try {
            File oldBookDir = getAccountBookDir(context, userId, oldBookId);
            File newBookDir = getAccountBookDir(context, userId, newBookId);
            // The copy finishes before the old directory is deleted, so a copy that throws leaves
            // the old files in place.
            FileUtils.copyDir(oldBookDir, newBookDir);
            FileUtils.deleteFile(oldBookDir);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * 把老用户下的某个账本复制到新用户下
     * 原账本文件将被删除
     *
     * @param context
     * @param oldUserId
     * @param newUserId
     * @param oldBookId
     * @param newBookId
     */
    public static void copyAccountBook(Context context, long oldUserId, long newUserId, String oldBookId, String newBookId) {
        try {
            File oldBookDir = getAccountBookDir(context, oldUserId, oldBookId);
            File newBookDir = getAccountBookDir(context, newUserId, newBookId);
            // Uses the same copy-then-delete order as the single-user overload, but the source and
            // target may sit under different user folders, such as moving a book from the default
            // folder to user 42.
            FileUtils.copyDir(oldBookDir, newBookDir);
            FileUtils.deleteFile(oldBookDir);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static File getAccountBookFile(Context context, long userId) {
        File userDir = getUserDir(context, userId);
        return new File(userDir, "account_book.db");
    }

    public static File getAccountBookChunkFile(Context context, long userId, String bookId) {
        File userDir = getAccountBookDir(context, userId, bookId);
        return new File(userDir, "account_book_chunk.db");
    }

    public static File getAccountBookWorkFile(Context context, long userId, String bookId) {
        File userDir = getAccountBookDir(context, userId, bookId);
        return new File(userDir, "account_book_work.db");
    }

    /**
     * 获取数据库目录
     *
     * @param context
     * @return
     */
    private static File getDatabaseDir(Context context) {
        // getDatabasePath returns the would-be file for the given name; only its parent, the
        // databases directory, is used, so the name itself does not matter.
        File DBFile = context.getDatabasePath("test");
        return DBFile.getParentFile();
    }

    /**
     * 根据userId获取用户目录，userId<=0时为默认目录。
     *
     * @param userId
     * @return
     */
    private static File getUserDir(Context context, long userId) {
        // For example, user 42 maps to databases/42, while 0 or -1 map to databases/default.
        File userDir = userId > 0 ? new File(getDatabaseDir(context), String.valueOf(userId)) : new File(
                getDatabaseDir(context), DEFAULT_USER_DIR);
        if (!userDir.exists()) {
            userDir.mkdirs();
        }
        return userDir;
    }

    /**
     * 获取用户下的账本目录
     *
     * @param userId
     * @param bookId
     * @return
     */
    private static File getAccountBookDir(Context context, long userId, String bookId) {
        File bookDir = new File(getUserDir(context, userId), String.valueOf(bookId));
        if (!bookDir.exists()) {
            bookDir.mkdirs();
        }
        return bookDir;
    }

}
