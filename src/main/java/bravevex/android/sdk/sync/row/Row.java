package bravevex.android.sdk.sync.row;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of a table: its id column as text, its column values (Long, Double, String, byte[] or
 * null), and whether the change that carries it removes the row.
 */
public class Row {
    public String id;
    public boolean deleted;
    public final Map<String, Object> values = new LinkedHashMap<>();
}
