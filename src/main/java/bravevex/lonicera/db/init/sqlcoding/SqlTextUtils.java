/*
 * Finds and splits on separators in SQL text while skipping any inside single-quoted strings,
 * where '' is read as one escaped quote. Matching ignores case. A returned range has an inclusive
 * end, so callers continue at end + 1.
 */
package bravevex.lonicera.db.init.sqlcoding;

import java.util.ArrayList;
import java.util.List;

import bravevex.common.util.text.MatchRange;

public class SqlTextUtils {

    /**
     * 从start位置开始直到text末尾，按分割字符串拆分text
     */
    public static List<String> splitFrom(String text, int indexInText, String separator) {
        return splitAll(text, indexInText, text.length(), separator);
    }

    /**
     * 在text的[start, end)范围内，找到第一个可以分割text的分割字符串
     * 需要保证分割字符串不在'字符串'之间，同时需要处理两个单引号代表一个单引号的情况''
     * return 分割字符串在原text中的起始、结束位置, 找不到则为null
     */
    public static MatchRange findSeparator(String text, int start, int end, String separator) {
        // Lower-casing both sides lets " WHERE " also match " where ".
        text = text.toLowerCase();
        separator = separator.toLowerCase();

        boolean innerStr = false;
        int matchCount = 0;
        for (int i = start; i < end; i++) {

            char c = text.charAt(i);

            // Outside a string a quote opens one; inside, a doubled quote is skipped as an escaped
            // quote and a single one closes the string. Opening a string also drops any partial
            // match.
            if (c == '\'') {
                if (innerStr) {
                    if (i + 1 < end && text.charAt(i + 1) == '\'') {
                        //两个单引号代表一个单引号
                        i++;
                    } else {
                        //一对单引号结束
                        innerStr = false;
                    }
                } else {
                    innerStr = true;
                    matchCount = 0;
                }
                continue;
            }

            if (innerStr) {
                continue;
            }

            if (c == separator.charAt(matchCount)) {
                matchCount++;
                if (matchCount >= separator.length()) {
                    // The end is the index of the separator's last character: " SET " starting at
                    // index 10 gives (10, 14).
                    return new MatchRange(i + 1 - separator.length(), i);
                }
            } else {
                // Resume one character after where the partial match began.
                i -= matchCount;
                matchCount = 0;
            }

        }

        return null;
    }

    public static MatchRange findSeparator(String text, String separator) {
        return findSeparator(text, 0, text.length(), separator);
    }

    public static List<String> splitAll(String text, int start, int end, String separator) {
        List<String> list = new ArrayList<>();
        int indexInText = start;
        while (indexInText < end) {
            MatchRange m = findSeparator(text, indexInText, end, separator);
            if (m == null) {
                break;
            }
            // Each piece is trimmed, and a separator at the very start gives an empty first piece;
            // splitAll("a,'b,c',d", ",") gives [a, 'b,c', d].
            list.add(text.substring(indexInText, m.start).trim());
            indexInText = m.end + 1;
        }

        if (indexInText < end) {
            list.add(text.substring(indexInText, end).trim());
        }

        return list;
    }

    public static List<String> splitAll(String text, String separator) {
        return splitAll(text, 0, text.length(), separator);
    }

}
