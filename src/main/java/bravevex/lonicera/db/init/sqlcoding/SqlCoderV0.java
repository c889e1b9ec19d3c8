/*
 * Packs INSERT, UPDATE and DELETE statements into a short string and unpacks them, using the table
 * aliases and column codes held by TableRegistry. The coded form is '#', the coder version code,
 * the statement type code, the two-character table alias and the table version code, then an
 * optional '*', a space and comma-separated values, each prefixed by its column code unless '*'
 * says the columns follow schema order. Encoding returns the SQL unchanged when it cannot be
 * parsed or names an unknown table.
 */
package bravevex.lonicera.db.init.sqlcoding;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.util.CodeUtils;

/**
 * v0版本的编解码器
 */
public class SqlCoderV0 implements SqlCoder {

    //编码规则：
    //字段取别名
    //取值编码
    //insert缺省字段名
    @Override
    public String encode(String sql) {
        if (TextUtils.isEmpty(sql)) {
            return sql;
        }

        // A null parse, from anything other than INSERT, UPDATE or DELETE, falls back to the raw
        // SQL.
        SqlStatement statement = SqlParser.parse(sql);
        if (statement == null) {
            return sql;
        }

        // Encoding always uses the table's newest layout and writes its version code, so decode
        // can later find that exact column list.
        TableSchema table = TableRegistry.findLatest(statement.tableName);
        if (table == null) {
            return sql;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("#");

        //当前使用v0-v0的编解码器
        sb.append(CodeUtils.toCode(0));
        sb.append(CodeUtils.toCode(statement.type.value));

        //表ID
        sb.append(table.alias);
        sb.append(CodeUtils.toCode(table.version));

        boolean omitFields = false;
        if (statement.type == SqlStatement.SqlType.INSERT) {
            //插入列可以省略
            if (statement.matchesSchema(table)) {
                //字段可以缺省
                omitFields = true;
                if (!statement.paramNames.isEmpty()) {
                    sb.append("*");
                }
            }
        }


        if (!statement.paramNames.isEmpty()) {
            sb.append(" ");
            //压缩过的key和value
            for (int i = 0; i < statement.paramNames.size(); i++) {
                if (!omitFields) {
                    String key = table.getAlias(statement.paramNames.get(i));
                    sb.append(key);
                }
                // For INSERT INTO Project (id,name,visibility) VALUES ('a','b',-1); the columns
                // match Project's layout, so the value part is "* 'a','b',T" after the Pr alias
                // and version code.
                String value = compressValue(statement.paramValues.get(i));
                sb.append(value);

                if (i < statement.paramNames.size() - 1) {
                    //最后一个参数不要加","
                    sb.append(",");
                }
            }
        }

        return sb.toString();
    }

    @Override
    public String decode(String sqlX) {
        if (TextUtils.isEmpty(sqlX)) {
            return sqlX;
        }

        sqlX = sqlX.trim();

        if (sqlX.charAt(0) != '#') {
            return sqlX;
        }

        String decodeVersion = String.valueOf(sqlX.charAt(1));
        if (!decodeVersion.equals(CodeUtils.toCode(0))) {
            throw new RuntimeException("Unsupported decode version:" + decodeVersion + " with coder version " + 0);
        }

        SqlStatement statement = new SqlStatement();

        int endIndex = "#0".length();
        //解析sql语句类型
        String sqlType = String.valueOf(sqlX.charAt(endIndex++));
        statement.type = SqlStatement.SqlType.fromValue(CodeUtils.toIndex(sqlType));
        //解析表ID
        String tableId = sqlX.substring(endIndex, endIndex + 2);
        endIndex += 2;
        //解析表版本号
        String tableVersion = String.valueOf(sqlX.charAt(endIndex++));
        TableSchema schema = TableRegistry.find(tableId, CodeUtils.toIndex(tableVersion));
        statement.tableName = schema.tableName;

        // Nothing after the table version code means no parameters, as for a DELETE without WHERE.
        if (sqlX.length() < endIndex + 1) {
            //没有参数
            return statement.toSql();
        }

        boolean omitFields = false;
        if (sqlX.charAt(endIndex) == '*') {
            omitFields = true;
            endIndex++;
        }
        //跳过参数前的空格
        endIndex++;

        List<String> fields = null;
        if (omitFields) {
            fields = new ArrayList<>(schema.columnToAlias.keySet());
        }

        List<String> fieldValues = SqlTextUtils.splitFrom(sqlX, endIndex, ",");
        if (!fieldValues.isEmpty()) {

            for (int i = 0; i < fieldValues.size(); i++) {
                String fieldValue = fieldValues.get(i);

                // With '*' the i-th value takes the schema's i-th column; without it, the first
                // character of each piece is read as the column code and the rest is the value.
                if (omitFields) {
                    statement.paramNames.add(fields.get(i));
                } else {
                    String fieldAlias = String.valueOf(fieldValue.charAt(0));
                    fieldValue = fieldValue.substring(1);
                    statement.paramNames.add(schema.getColumn(fieldAlias));
                }

                String value = expandValue(fieldValue);
                statement.paramValues.add(value);
            }
        }

        return statement.toSql();
    }

    //压缩value，高频压缩
    //N：''，C：'CNY'，T：-1
    private String compressValue(String value) {
        if ("''".equals(value)) {
            return "N";
        } else if ("'CNY'".equals(value)) {
            return "C";
        } else if ("-1".equals(value)) {
            return "T";
        }
        return value;
    }

    private String expandValue(String value) {
        if ("N".equals(value)) {
            return "''";
        } else if ("C".equals(value)) {
            return "'CNY'";
        } else if ("T".equals(value)) {
            return "-1";
        }
        return value;
    }
}
