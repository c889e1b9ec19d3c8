package bravevex.lonicera.data.dao;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.util.List;

import bravevex.lonicera.data.DatabaseUtils;

/**
 * Deletes the files of a corrupt database and then hands off to onCorrupted. onCorrupted is called
 * on every path, after the deletion.
 */
public abstract class CorruptionHandler implements DatabaseErrorHandler {

    private static final String TAG = "z";

    @Override
    public void onCorruption(SQLiteDatabase dbObj) {
        Log.e(TAG, "Corruption reported by sqlite on database: " + dbObj.getPath());
        // A closed database cannot list its attached databases, so only its own file is removed.
        if (!dbObj.isOpen()) {
            deleteDatabaseFile(dbObj.getPath());
            onCorrupted(dbObj);
            return;
        }

        List<Pair<String, String>> attachedDbs = null;
        try {
            try {
                // The attached list must be read before close(). Errors are ignored because the
                // database is already known to be corrupt.
                attachedDbs = dbObj.getAttachedDbs();
            } catch (SQLiteException e) {
            }

            try {
                // Close the database, which will cause subsequent operations to fail.
                dbObj.close();
            } catch (SQLiteException e) {
            }
        } finally {
            // Delete all files of this corrupt database and/or attached databases
            if (attachedDbs != null) {
                for (Pair<String, String> p : attachedDbs) {
                    deleteDatabaseFile(p.second);
                }
            } else {
                // attachedDbs = null is possible when the database is so corrupt that
                // even "PRAGMA database_list;" also fails. delete the main database
                // file
                deleteDatabaseFile(dbObj.getPath());
            }
        }
        onCorrupted(dbObj);
    }

    public abstract void onCorrupted(SQLiteDatabase dbObj);

    private void deleteDatabaseFile(String fileName) {
        // In-memory and blank paths have no file on disk, so they are skipped.
        if (fileName.equalsIgnoreCase(":memory:") || fileName.trim().length() == 0) {
            return;
        }
        Log.e(TAG, "deleting the database file: " + fileName);
        DatabaseUtils.deleteDatabaseFiles(new File(fileName));
    }

}
