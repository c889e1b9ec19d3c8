/*
 * Computes an ordered list of changes that, run in sequence, turns the old database into the new
 * one. It compares the version first, then table names and schemas, then indexes, then row data,
 * reading each through SQLiteReader. The order matters to the applier: tables are dropped and
 * created before their rows are inserted, and recreated tables get their indexes back after they
 * are created. Two lists carry state between the phases. currentTableNames holds tables created in
 * full from the new database, and sharedTableNames holds tables whose schema is unchanged and
 * whose rows are compared one by one.
 */
package bravevex.android.sdk.sqlitediff;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.sqlitediff.bean.SQLiteData;
import bravevex.android.sdk.sqlitediff.bean.SQLiteIndex;
import bravevex.android.sdk.sqlitediff.bean.SQLiteRow;
import bravevex.android.sdk.sqlitediff.bean.SQLiteTable;
import bravevex.android.sdk.sqlitediff.change.SQLiteChange;
import bravevex.android.sdk.sqlitediff.change.SQLiteIndexDelete;
import bravevex.android.sdk.sqlitediff.change.SQLiteIndexNew;
import bravevex.android.sdk.sqlitediff.change.SQLiteRowDelete;
import bravevex.android.sdk.sqlitediff.change.SQLiteRowNew;
import bravevex.android.sdk.sqlitediff.change.SQLiteRowUpdate;
import bravevex.android.sdk.sqlitediff.change.SQLiteTableClear;
import bravevex.android.sdk.sqlitediff.change.SQLiteTableDelete;
import bravevex.android.sdk.sqlitediff.change.SQLiteTableNew;
import bravevex.android.sdk.sqlitediff.change.SQLiteVersionUpdate;
import bravevex.android.sdk.sqlitediff.reader.SQLiteReader;

/**
 * SQLiteDatabase文件比较工具（diff）
 *
 */
public class SQLiteDatabaseDiffer {

    public static final List<SQLiteChange> diff(SQLiteDatabase oldDatabase,
                                                SQLiteDatabase newDatabase) {
        if (oldDatabase == null) {
            throw new IllegalArgumentException("oldDatabase is null.");
        }
        if (newDatabase == null) {
            throw new IllegalArgumentException("newDatabase is null.");
        }

        List<SQLiteChange> changeList = new ArrayList<SQLiteChange>();
        // The version change goes first and carries the new database's version.
        if (oldDatabase.getVersion() != newDatabase.getVersion()) {
            changeList.add(new SQLiteVersionUpdate(newDatabase.getVersion()));
        }

        List<String> oldTableNames = SQLiteReader.getTableNames(oldDatabase);
        List<String> newTableNames = SQLiteReader.getTableNames(newDatabase);

        // With no tables on either side the result holds at most the version change, and indexes
        // are not compared.
        if ((oldTableNames == null || oldTableNames.isEmpty())
                && (newTableNames == null || newTableNames.isEmpty())) {
            return changeList;
        }


        List<String> currentTableNames = new ArrayList<String>();
        List<String> sharedTableNames = new ArrayList<String>();

        // Only the new database has tables, so each is created with its full schema and queued for
        // a full insert of its rows.
        if (oldTableNames == null || oldTableNames.isEmpty()) {// 1.比较表 2.比较索引
            for (int i = 0; i < newTableNames.size(); i++) {
                String newTableName = newTableNames.get(i);
                changeList.add(new SQLiteTableNew(SQLiteReader.getTable(newDatabase, newTableName)));
                currentTableNames.add(newTableName);
            }
        } else if (newTableNames == null || newTableNames.isEmpty()) {// 1.比较表 2.比较索引
            for (int i = 0; i < oldTableNames.size(); i++) {
                changeList.add(new SQLiteTableDelete(oldTableNames.get(i)));
            }
        } else {// 1.比较表 2.比较索引 3.比较行数据
            // Names found in both lists are taken out of oldTableNames and marked shared, so after
            // this loop oldTableNames holds only the tables to drop. This changes the list that
            // SQLiteReader returned.
            for (int i = 0; i < newTableNames.size(); i++) {
                String newTableName = newTableNames.get(i);
                if (oldTableNames.contains(newTableName)) {
                    oldTableNames.remove(newTableName);
                    sharedTableNames.add(newTableName);
                } else {
                    changeList.add(new SQLiteTableNew(SQLiteReader.getTable(newDatabase, newTableName)));
                    currentTableNames.add(newTableName);
                }
            }
            for (int i = 0; i < oldTableNames.size(); i++) {
                changeList.add(new SQLiteTableDelete(oldTableNames.get(i)));
            }
        }

        // A shared table whose schema differs by SQLiteTable.equals is dropped and recreated from
        // the new schema. It then moves from shared to current, so all its rows are inserted.
        // Decrementing i after remove(i) keeps the next name from being skipped: with [a, b, c]
        // and b changed, i goes back to 0, and the next pass reads c at index 1.
        for (int i = 0; i < sharedTableNames.size(); i++) {
            String tableName = sharedTableNames.get(i);
            SQLiteTable localTable = SQLiteReader.getTable(oldDatabase, tableName);
            SQLiteTable cloneTable = SQLiteReader.getTable(newDatabase, tableName);
            if (!cloneTable.equals(localTable)) {
                changeList.add(new SQLiteTableDelete(tableName));
                changeList.add(new SQLiteTableNew(cloneTable));
                currentTableNames.add(tableName);
                sharedTableNames.remove(i);
                i--;
            }
        }

        // Each new or recreated table gets one SQLiteRowNew per row of the new data, and an empty
        // table gets none.
        for (int i = 0; i < currentTableNames.size(); i++) {
            String tableName = currentTableNames.get(i);
            SQLiteData cloneData = SQLiteReader.getTableData(newDatabase, tableName);
            if (cloneData == null || cloneData.isEmpty()) {
                continue;
            }
            for (int j = 0; j < cloneData.getRowCount(); j++) {
                SQLiteRowNew rowNew = new SQLiteRowNew(tableName, cloneData.getRowByIndex(j));
                changeList.add(rowNew);
            }
        }

        List<SQLiteIndex> oldIndexes = SQLiteReader.getIndexes(oldDatabase);
        List<SQLiteIndex> newIndexes = SQLiteReader.getIndexes(newDatabase);

        // When neither side has indexes, nothing is added.
        if ((oldIndexes == null || oldIndexes.isEmpty())
                && (newIndexes == null || newIndexes.isEmpty())) {
        } else if (oldIndexes == null || oldIndexes.isEmpty()) {// 只有新索引
            for (int i = 0; i < newIndexes.size(); i++) {
                SQLiteIndex newIndex = newIndexes.get(i);
                changeList.add(new SQLiteIndexNew(newIndex));
            }
        } else if (newIndexes == null || newIndexes.isEmpty()) {// 只有旧索引
            for (int i = 0; i < oldIndexes.size(); i++) {
                changeList.add(new SQLiteIndexDelete(oldIndexes.get(i)));
            }
        } else {// 新旧索引都有
            // Indexes present on both sides (matched by SQLiteIndex.equals) are removed from
            // oldIndexes. Whatever is left after the loop exists only in the old database and is
            // dropped, including indexes whose table was already dropped above.
            for (int i = 0; i < newIndexes.size(); i++) {
                SQLiteIndex newIndex = newIndexes.get(i);
                if (oldIndexes.contains(newIndex)) {
                    oldIndexes.remove(newIndex);
                    // Dropping a recreated table dropped its indexes too.
                    if (currentTableNames.contains(newIndex.tableName)) {
                        changeList.add(new SQLiteIndexNew(newIndex));
                    }
                } else {
                    changeList.add(new SQLiteIndexNew(newIndex));
                }
            }
            for (int i = 0; i < oldIndexes.size(); i++) {
                changeList.add(new SQLiteIndexDelete(oldIndexes.get(i)));
            }
        }

        // Rows are compared only for tables whose schema is the same on both sides.
        for (int i = 0; i < sharedTableNames.size(); i++) {
            String tableName = sharedTableNames.get(i);
            SQLiteData localData = SQLiteReader.getTableData(oldDatabase, tableName);
            SQLiteData cloneData = SQLiteReader.getTableData(newDatabase, tableName);
            if ((cloneData == null || cloneData.isEmpty())
                    && (localData == null || localData.isEmpty())) {
                continue;
            }
            // When the new side is empty, one SQLiteTableClear stands in for per-row deletes. When
            // the old side is empty, every new row is inserted.
            if (cloneData == null || cloneData.isEmpty()) {
                SQLiteTableClear tableClear = new SQLiteTableClear(tableName);
                changeList.add(tableClear);
                continue;
            }
            if (localData == null || localData.isEmpty()) {
                for (int j = 0; j < cloneData.getRowCount(); j++) {
                    SQLiteRowNew rowNew = new SQLiteRowNew(tableName, cloneData.getRowByIndex(j));
                    changeList.add(rowNew);
                }
                continue;
            }
            // Whether the table has a primary key is judged from the first new row only. This line
            // is reached only when cloneData is not empty.
            boolean hasPrimaryKey = cloneData.getRowByIndex(0).getPrimaryValue() != null;
            if (hasPrimaryKey) {
                // Matched rows are removed from localData, so the only rows left for deletion are
                // those with no partner in the new data. Example: old keys 1, 2 and 3 against new
                // keys 2, 3 and 4, with row 3 changed, give an update for 3, an insert for 4 and a
                // delete for 1, while row 2 produces nothing.
                for (int j = 0; j < cloneData.getRowCount(); j++) {
                    SQLiteRow cloneRow = cloneData.getRowByIndex(j);
                    SQLiteRow localRow = localData.getRowByPrimary(cloneRow.getPrimaryValue());
                    if (localRow == null) {
                        SQLiteRowNew rowNew = new SQLiteRowNew(tableName, cloneRow);
                        changeList.add(rowNew);
                    } else if (cloneRow.equals(localRow)) {
                        localData.removeRowByPrimary(localRow.getPrimaryValue());
                    } else {
                        SQLiteRowUpdate rowUpdate = new SQLiteRowUpdate(tableName, cloneRow);
                        localData.removeRowByPrimary(localRow.getPrimaryValue());
                        changeList.add(rowUpdate);
                    }
                }
                for (int j = 0; j < localData.getRowCount(); j++) {
                    SQLiteRow localRow = localData.getRowByIndex(j);
                    SQLiteRowDelete rowDelete = new SQLiteRowDelete(tableName, localRow);
                    changeList.add(rowDelete);
                }
            } else {
                // Without a key the rows cannot be matched, so any difference clears the table and
                // reinserts every new row.
                boolean equals = cloneData.equals(localData);
                if (!equals) {
                    SQLiteTableClear tableClear = new SQLiteTableClear(tableName);
                    changeList.add(tableClear);
                    for (int j = 0; j < cloneData.getRowCount(); j++) {
                        SQLiteRow cloneRow = cloneData.getRowByIndex(j);
                        SQLiteRowNew rowNew = new SQLiteRowNew(tableName, cloneRow);
                        changeList.add(rowNew);
                    }
                }
            }
        }

        return changeList;
    }

}
