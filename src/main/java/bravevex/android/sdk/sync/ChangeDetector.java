/*
 * Compares two databases table by table. It reads both sides' synced tables through SyncDatabases,
 * with rows keyed by id. It emits a PUT for each row of to that is new or differs, and a DELETE
 * for each row of from whose id is gone. A table on only one side is compared with an empty row
 * set, so all its rows become puts or deletes. The scope is consulted only for rows that would
 * produce a change.
 */
package bravevex.android.sdk.sync;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import bravevex.android.sdk.sync.change.RowChange;
import bravevex.android.sdk.sync.row.Row;

/**
 * Finds the row changes that turn one database's synced tables into another's.
 */
public class ChangeDetector {

    /**
     * The changes that, applied to from, give to's rows: new and changed rows are written whole,
     * and rows that to does not have are deleted. Rows that the scope ignores are left out.
     */
    public static List<RowChange> detect(SQLiteDatabase from, SQLiteDatabase to, SyncScope scope) {
        List<RowChange> changes = new ArrayList<>();
        Map<String, String> fromTables = SyncDatabases.getTables(from);
        Map<String, String> toTables = SyncDatabases.getTables(to);
        // Tables of to come first, then those only in from; the LinkedHashSet keeps this order and
        // drops duplicates.
        Set<String> tableNames = new LinkedHashSet<>(toTables.keySet());
        tableNames.addAll(fromTables.keySet());
        for (String tableName : tableNames) {
            Map<String, Row> oldRows = fromTables.containsKey(tableName)
                    ? SyncDatabases.readRows(from, tableName) : Collections.<String, Row>emptyMap();
            Map<String, Row> newRows = toTables.containsKey(tableName)
                    ? SyncDatabases.readRows(to, tableName) : Collections.<String, Row>emptyMap();
            for (Row row : newRows.values()) {
                Row old = oldRows.get(row.id);
                // Unchanged rows never reach the scope; a new or changed row is written whole,
                // every synced column included.
                if ((old == null || !sameValues(old, row)) && !scope.ignores(tableName, row)) {
                    changes.add(new RowChange(RowChange.Type.PUT, tableName, row));
                }
            }
            for (Row old : oldRows.values()) {
                if (!newRows.containsKey(old.id)) {
                    // A delete carries only the id and the deleted flag, so the scope sees no
                    // column values for it.
                    Row deleted = new Row();
                    deleted.id = old.id;
                    deleted.deleted = true;
                    if (!scope.ignores(tableName, deleted)) {
                        changes.add(new RowChange(RowChange.Type.DELETE, tableName, deleted));
                    }
                }
            }
        }
        return changes;
    }

    private static boolean sameValues(Row a, Row b) {
        // Different column sets count as different rows, for example after a column is added.
        if (!a.values.keySet().equals(b.values.keySet())) {
            return false;
        }
        for (Map.Entry<String, Object> entry : a.values.entrySet()) {
            Object x = entry.getValue();
            Object y = b.values.get(entry.getKey());
            // Blobs are compared by content, because equals on byte[] compares identity.
            if (x instanceof byte[] && y instanceof byte[]) {
                if (!Arrays.equals((byte[]) x, (byte[]) y)) {
                    return false;
                }
            } else if (x == null ? y != null : !x.equals(y)) {
                return false;
            }
        }
        return true;
    }
}
