/*
 * Entry points that tie the differ, encoder and decoder together. diffChange opens two databases,
 * lists their differences with SQLiteDatabaseDiffer and encodes them to text. applyChange decodes
 * such text, from a string or a file, and runs each change's SQL in one transaction.
 * diffAndApplyChange chains both so the old database file is brought in line with the new one. The
 * overloads that take files open the databases themselves and close them when done.
 */
package bravevex.android.sdk.sqlitediff;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import bravevex.android.sdk.sqlitediff.change.SQLiteChange;

public class DiffUtils {

    public static final String diffChange(SQLiteDatabase oldDatabase, SQLiteDatabase newDatabase)
            throws Exception {
        List<SQLiteChange> changeList = SQLiteDatabaseDiffer.diff(oldDatabase, newDatabase);
        return ChangeEncoder.encode(changeList);
    }

    public static final String diffChange(File oldDatabaseFile, File newDatabaseFile)
            throws Exception {
        // openOrCreateDatabase creates an empty database when the file is missing, so a missing
        // side is compared as having no tables. The old database is opened outside the try, but
        // the finally still closes it if opening the new one fails.
        SQLiteDatabase oldDatabase = SQLiteDatabase.openOrCreateDatabase(oldDatabaseFile, null);
        SQLiteDatabase newDatabase = null;
        String changeText;
        try {
            newDatabase = SQLiteDatabase.openOrCreateDatabase(newDatabaseFile, null);
            changeText = diffChange(oldDatabase, newDatabase);
        } finally {
            if (oldDatabase != null) {
                oldDatabase.close();
            }
            if (newDatabase != null) {
                newDatabase.close();
            }
        }
        return changeText;
    }

    public static final String diffChange(String oldDatabasePath, String newDatabasePath)
            throws Exception {
        return diffChange(new File(oldDatabasePath), new File(newDatabasePath));
    }

    public static final void diffAndApplyChange(File oldDatabaseFile, File newDatabaseFile)
            throws Exception {
        // The databases are closed before the apply step reopens the old file. When nothing
        // differs the change text is null, so applyChange returns at once.
        String changeText = diffChange(oldDatabaseFile, newDatabaseFile);
        applyChange(oldDatabaseFile, changeText);
    }

    public static final void applyChange(File databaseFile, File changeTextFile) throws Exception {
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
        try {
            applyChange(database, changeTextFile);
        } finally {
            database.close();
        }
    }

    public static final void applyChange(File databaseFile, String changeText) throws Exception {
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
        try {
            applyChange(database, changeText);
        } finally {
            database.close();
        }
    }

    public static final void applyChange(final SQLiteDatabase database, File changeTextFile)
            throws Exception {
        FileInputStream inputStream = new FileInputStream(changeTextFile);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];// 1K的缓存空间
        byte[] data;
        try {
            // Reads until read returns -1, so the whole file is buffered before it is decoded as
            // UTF-8.
            while (true) {
                int length = inputStream.read(buffer, 0, buffer.length);
                if (length == -1) {
                    break;
                }
                outputStream.write(buffer, 0, length);
            }
            data = outputStream.toByteArray();
        } finally {
            // Close failures are swallowed so they do not hide an error thrown while reading.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
            }
        }
        applyChange(database, new String(data, "utf-8"));
    }

    public static final void applyChange(final SQLiteDatabase database, String changeText)
            throws Exception {
        if (TextUtils.isEmpty(changeText)) {
            return;
        }
        List<SQLiteChange> changeList = ChangeDecoder.decode(changeText);
        if (changeList != null && !changeList.isEmpty()) {
            // Turns off synchronous writes on this connection before the batch. The setting is not
            // restored, so it stays in effect after the method returns.
            database.execSQL("PRAGMA synchronous = OFF;");
            database.beginTransaction();
            try {
                for (int i = 0; i < changeList.size(); i++) {
                    // Each statement runs on its own. An SQLException is printed and that
                    // statement is skipped, while the remaining statements still run and commit
                    // with the transaction.
                    try {
                        database.execSQL(changeList.get(i).sql());
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }
}
