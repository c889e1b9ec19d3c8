/*
 * Splits one INSERT, UPDATE or DELETE statement into a SqlStatement of table name, column names
 * and values, choosing the form from the first three letters in any case. Keywords, commas and '='
 * are located with SqlTextUtils so those inside quoted strings don't split. Any other statement,
 * or text shorter than three characters, yields null.
 */
package bravevex.lonicera.db.init.sqlcoding;

import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

import bravevex.common.util.text.MatchRange;

/**
 * sql语句解析器
 */
public class SqlParser {

    //解析sql
    public static SqlStatement parse(String sql) {
        if (TextUtils.isEmpty(sql)) {
            return null;
        }

        sql = sql.trim();
        if (sql.length() < 3) {
            return null;
        }

        String type = sql.substring(0, 3).toUpperCase(Locale.ROOT);
        if (type.equals("INS")) {
            return parseInsert(sql);
        } else if (type.equals("UPD")) {
            return parseUpdate(sql);
        } else if (type.equals("DEL")) {
            return parseDelete(sql);
        }

        return null;
    }

    private static SqlStatement parseInsert(String sql) {
        SqlStatement statement = new SqlStatement();
        statement.type = SqlStatement.SqlType.INSERT;

        int leftBracketIndex = sql.indexOf('(');
        int rightBracketIndex = sql.indexOf(')');
        // The table name is the text between "INSERT INTO" and the first '('; the column list ends
        // at the first ')' and is split on plain commas, without quote handling.
        statement.tableName = sql.substring("INSERT INTO".length(), leftBracketIndex).trim();
        String names = sql.substring(leftBracketIndex + 1, rightBracketIndex).trim();
        for (String name : names.split(",")) {
            statement.paramNames.add(name.trim());
        }

        // Values are read from just past ")VALUES (" to before the last two characters, so the
        // text must have no space between ')' and VALUES and must end with ");", the layout
        // buildInsert writes.
        List<String> valueList = SqlTextUtils.splitAll(sql, rightBracketIndex + 1 + "VALUES (".length(), sql.length() - 2, ",");
        for (String value : valueList) {
            statement.paramValues.add(value.trim());
        }

        return statement;
    }

    private static SqlStatement parseUpdate(String sql) {
        SqlStatement statement = new SqlStatement();
        statement.type = SqlStatement.SqlType.UPDATE;

        MatchRange set = SqlTextUtils.findSeparator(sql, " SET ");
        MatchRange where = SqlTextUtils.findSeparator(sql, " WHERE ");

        // The table name lies between "UPDATE " and " SET "; the assignments between SET and WHERE
        // are split on commas, then each on '='.
        statement.tableName = sql.substring("UPDATE ".length(), set.start).trim();
        List<String> pairs = SqlTextUtils.splitAll(sql, set.end + 1, where.start, ",");
        if (pairs != null && !pairs.isEmpty()) {
            for (String pair : pairs) {
                List<String> l = SqlTextUtils.splitAll(pair, "=");
                if (l == null || l.isEmpty()) {
                    continue;
                }
                statement.paramNames.add(l.get(0));
                statement.paramValues.add(l.get(1));
            }
        }

        // The WHERE condition becomes the last pair, read up to before the final character (the
        // ';'). "UPDATE Tag SET name='x' WHERE id='1';" gives names [name, id] and values ['x',
        // '1'].
        List<String> lastPair = SqlTextUtils.splitAll(sql, where.end + 1, sql.length() - 1, "=");
        if (lastPair != null && !lastPair.isEmpty()) {
            statement.paramNames.add(lastPair.get(0));
            statement.paramValues.add(lastPair.get(1));
        }

        return statement;
    }

    /**
     * Without WHERE the table name is everything after " FROM ", less a trailing ';'. With WHERE, the single condition
     * becomes the only pair.
     */
    private static SqlStatement parseDelete(String sql) {
        SqlStatement statement = new SqlStatement();
        statement.type = SqlStatement.SqlType.DELETE;

        MatchRange from = SqlTextUtils.findSeparator(sql, " FROM ");
        MatchRange where = SqlTextUtils.findSeparator(sql, " WHERE ");

        if (where == null) {
            //不带条件的删除
            statement.tableName = sql.substring(from.end + 1, sql.endsWith(";") ? sql.length() - 1 : sql.length()).trim();
        } else {
            //带条件的删除
            statement.tableName = sql.substring(from.end + 1, where.start).trim();
            // "DELETE FROM Tag WHERE id='7';" gives table Tag, names [id] and values ['7'];
            // dropping the final character assumes a trailing ';'.
            List<String> lastPair = SqlTextUtils.splitAll(sql, where.end + 1, sql.length() - 1, "=");
            if (!lastPair.isEmpty()) {
                statement.paramNames.add(lastPair.get(0));
                statement.paramValues.add(lastPair.get(1));
            }

        }

        return statement;
    }


}
