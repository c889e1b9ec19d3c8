/*
 * Parses one comma-separated layout line into a table name, an alias, a version and an ordered
 * column list, and gives each column a code from its position. Both maps keep insertion order,
 * which the '*' insert shortcut relies on to line values up with columns.
 */
package bravevex.lonicera.db.init.sqlcoding;

import java.util.LinkedHashMap;
import java.util.Map;

import bravevex.lonicera.util.CodeUtils;

/**
 * 表结构
 */
public class TableSchema {
    //数据库表名
    public final String tableName;
    //别名，尽可能短
    public final String alias;
    //版本号
    public final int version;

    //表列列表，key是列名，value是列名的别名，同样尽可能短
    public final Map<String, String> columnToAlias = new LinkedHashMap<String, String>();
    public final Map<String, String> aliasToColumn = new LinkedHashMap<String, String>();

    public TableSchema(String schemaString) {
        String[] columns = schemaString.split(",");
        tableName = columns[0];
        alias = columns[1];
        version = Integer.valueOf(columns[2]);
        for (int i = 3; i < columns.length; i++) {
            String name = columns[i];
            // The first column (index 3 in the line) gets CodeUtils.toCode(0), the next toCode(1)
            // and so on, so a code depends only on position.
            String alias = CodeUtils.toCode(i - 3);
            columnToAlias.put(name, alias);
            aliasToColumn.put(alias, name);
        }
    }

    public String getColumn(String alias) {
        return this.aliasToColumn.get(alias);
    }

    public String getAlias(String column) {
        return this.columnToAlias.get(column);
    }

}
