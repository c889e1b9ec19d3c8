package bravevex.android.sdk.sync;

import bravevex.android.sdk.sync.row.Row;

/**
 * Which rows take part in syncing: every row that the filter does not ignore.
 */
public class SyncScope {

    /**
     * Decides which rows are left out.
     */
    public interface Filter {
        boolean ignore(String tableName, Row value);
    }

    private final String name;
    private Filter filter;

    public SyncScope(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public boolean ignores(String tableName, Row row) {
        return filter != null && filter.ignore(tableName, row);
    }
}
