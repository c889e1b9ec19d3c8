/*
 * Static helpers that lay out text: breaking a string into fixed-width lines, padding with spaces
 * for left, right or centred alignment (built on repeat), padding numbers, and giving a printable
 * form for characters. The alignment helpers throw IllegalArgumentException when the text is
 * longer than the width, so callers such as RowColumnTable compute widths at least as long as
 * their text.
 */
package bravevex.java.syml.utils;

/**
 * 提供对字符串进行加工的一些方法
 */
public class StringUtils {
    /**
     * 指定分行位置
     * 
     * @param value
     *            要分行的字符串
     * @return 处理后的字符串
     */
    public static String LF(String value) {
        // null and "" are returned unchanged.
        if (value == null || "".equals(value)) {
            return value;
        }

        int lineCount;
        // Ceiling division by 64: 130 characters give 3 lines and 128 give 2.
        if (value.length() % 64 == 0) {
            lineCount = value.length() / 64;
        }
        else {
            lineCount = value.length() / 64 + 1;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lineCount; i++) {
            // Only a chunk that would run past the end leaves out the newline. So 130 characters
            // give 64, 64 and 2 characters with the last line bare, while exactly 128 give two
            // lines that each end in a newline.
            if ((i + 1) * 64 > value.length()) {
                sb.append(value.substring(i * 64, value.length()));
            }
            else {
                sb.append(value.substring(i * 64, (i + 1) * 64));
                sb.append('\n');
            }
        }

        return sb.toString();
    }

    /**
     * 判断字符串是否为空
     * 
     * @param value
     *            要判断的字符串
     * @return 如果value是个空串（或者为null，或者为“”），返回true，否则返回false。
     */
    public static boolean isEmpty(String value) {
        return value == null || "".equals(value);
    }

    /**
     * 指定的字符串在给定的宽度里左对齐
     * 
     * @param text
     *            要对齐的字符串
     * @param width
     *            宽度
     * @return 对齐后的串
     */
    public static String leftAlign(String text, int width) {
        if (width < text.length()) {
            throw new IllegalArgumentException();
        }

        // leftAlign("ab", 5) gives "ab" followed by three spaces.
        return text + repeat(" ", width - text.length());
    }

    /**
     * 指定的字符串在给定的宽度里右对齐
     * 
     * @param text
     *            要对齐的字符串
     * @param width
     *            宽度
     * @return 对齐后的串
     */
    public static String rightAlign(String text, int width) {
        if (width < text.length()) {
            throw new IllegalArgumentException();
        }

        return repeat(" ", width - text.length()) + text;
    }

    /**
     * 指定的字符串在给定的宽度里中间对齐
     * 
     * @param text
     *            要对齐的字符串
     * @param width
     *            宽度
     * @return 对齐后的串
     */
    public static String bothAlign(String text, int width) {
        if (width < text.length()) {
            throw new IllegalArgumentException();
        }

        // An odd leftover space goes to the right: "ab" at width 7 gets 2 spaces before and 3
        // after.
        return repeat(" ", (width - text.length()) / 2)
                + text
                + repeat(" ", (width - text.length() + 1) / 2);
    }

    /**
     * 重复指定的字符串
     * 
     * @param text
     *            要重复的字符串
     * @param times
     *            重复的次数，大于等于零的整数
     * @return 所有串都连接在一起的结果
     */
    public static String repeat(String text, int times) {
        if (times < 0) {
            throw new IllegalArgumentException();
        }
        // Returns "" for zero and the text itself for one, without building a buffer.
        if (times == 0) {
            return "";
        }
        if (times == 1) {
            return text;
        }

        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < times; i++) {
            buffer.append(text);
        }
        return buffer.toString();
    }

    /**
     * 数字格式扩充，如果比最大带整数短，给它角落上添加空格，对齐。
     * 
     * @param max
     *            最大数字
     * @param value
     *            要处理的数字
     * @return 添加空格后的串
     */
    public static String expandNumber(int max, int value) {
        String result = String.valueOf(value);

        // Pads on the right only when value is below max. max 100 and value 7 give "7" plus two
        // spaces, while value 250 is returned as "250". A minus sign counts toward both lengths.
        if (max > value) {
            int maxCount = String.valueOf(max).length();
            int valueCount = result.length();
            for (int i = 0; i < maxCount - valueCount; i++) {
                result = result + " ";
            }
        }

        return result;
    }

    /**
     * 图形化字符，如果当前字符可显示，它返回原来的字符，否则返回“%数字%”的形式。
     * 
     * @param c
     *            要加工的字符
     * @return 加工结果
     */
    public static String graphic(int c) {
        // A displayable code such as 65 returns "A"; any other code returns its decimal number
        // between two percent signs.
        if (isGraphic(c)) {
            return String.valueOf((char) c);
        }
        else {
            return "%" + String.valueOf(c) + "%";
        }
    }

    /**
     * 控制符、格式符、代理项、未分配字符以及各类分隔符都不算可显示字符
     */
    public static boolean isGraphic(int c) {
        // getType takes an int code point, so values above the char range are classified as well.
        // Any category outside the seven listed counts as graphic.
        int gc = Character.getType(c);
        return gc != 15 && gc != 16 && gc != 19 && gc != 0 && gc != 13 && gc != 14 && gc != 12;
    }

    /**
     * Prints LF applied to an empty string, to two strings shorter than 64 characters, and to one
     * longer string that splits over two lines.
     */
    public static void main(String[] args) {
        System.out.println(LF(""));
        System.out.println(LF("abcde"));
        System.out.println(LF("abcdefghijkln"));
        System.out
                .println(LF("abcdefghijklnabcdefghijklnabcdefghijklnabcdefghijklnbcdefghijklnabcdefghijkln"));
    }
}
