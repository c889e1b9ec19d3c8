package bravevex.lonicera.data.sync;

import java.util.ArrayList;
import java.util.List;

/**
 * 变更日志条目的工具方法
 */
public class EntryUtils {

    /**
     * The entries of the entry's commit that change the same row, the entry among them; an entry
     * naming no row stands alone.
     */
    public static List<ChangeTracker.Entry> getRootEntries(ChangeTracker.Entry entry) {
        List<ChangeTracker.Entry> result = new ArrayList<>();
        String rowId = entry.statement == null ? null : entry.statement.getRowId();
        if (rowId == null) {
            result.add(entry);
            return result;
        }
        for (ChangeTracker.Entry e : entry.commit.entries) {
            if (e.statement != null && entry.statement.tableName.equals(e.statement.tableName) && rowId.equals(e.statement.getRowId())) {
                result.add(e);
            }
        }
        return result;
    }
}
