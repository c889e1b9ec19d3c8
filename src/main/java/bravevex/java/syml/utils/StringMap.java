/*
 * Acts as a sparse character canvas. Characters are written at non-negative (row, column)
 * positions into a RowColumnTable keyed by row and column index, and are read back as int codes,
 * with -1 for an empty position. Writing to a position again replaces its character. toString lays
 * out every position from 0 up to the largest row and column in use and fills the gaps with
 * spaces.
 */
package bravevex.java.syml.utils;

import java.util.Collections;

/**
 * 模拟了屏幕上显示字符的机制，在一定格式内容的输出，比如输出字符背景中的格式图形，可以通过这个工具进行。
 */
public class StringMap {

    /**
     * 字符表，相对于二维数组，每一行中的列数可以不同。
     */
    private RowColumnTable<Integer, Integer, Character> table = new RowColumnTable<Integer, Integer, Character>();

    /**
     * 在指定的（行，列）上写字符
     * 
     * @param row
     *            行
     * @param column
     *            列
     * @param c
     *            要写的字符
     */
    public void write(int row, int column, char c) {
        // Negative coordinates throw, since toString only covers positions from 0 upward.
        if (row < 0 || column < 0) {
            throw new IllegalArgumentException();
        }

        table.put(row, column, c);
    }

    /**
     * 在单行上写字符串
     * 
     * @param row
     *            行号
     * @param column
     *            起始列号
     * @param str
     *            要写的字符串
     */
    public void write(int row, int column, String str) {
        for (int i = 0; i < str.length(); i++) {
            // column++ advances one position per character. There is no wrapping, so a long string
            // simply extends its row to the right.
            write(row, column++, str.charAt(i));
        }
    }

    /**
     * 从指定的（行，列）标识读出一个字符
     * 
     * @param row
     *            行
     * @param column
     *            列
     * @return 指定的（行，列）标识上的字符，没有字符时返回-1
     */
    public int read(int row, int column) {
        if (row < 0 || column < 0) {
            throw new IllegalArgumentException();
        }

        Character c = table.get(row, column);
        if (c == null) {
            // -1 cannot clash with a stored character, because char values range from 0 to 65535.
            return -1;
        }
        else {
            return (int) c;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Needs at least one written character: on an empty map, Collections.max throws
        // NoSuchElementException. Every row is rendered to maxColumn, so shorter rows are padded
        // with spaces.
        int maxRow = Collections.max(table.rowKeys());
        int maxColumn = Collections.max(table.columnKeys());

        for (int r = 0; r <= maxRow; r++) {
            for (int c = 0; c <= maxColumn; c++) {
                int cc = read(r, c);
                if (cc == -1) {
                    sb.append(" ");
                }
                else {
                    sb.append((char) cc);
                }
            }
            // No newline follows the last row.
            if (r != maxRow) {
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * Writes "hello" on row 3 and "are you?" from column 4 of row 1. The output therefore spans
     * rows 0 to 3 and columns 0 to 11, with rows 0 and 2 blank.
     */
    public static void main(String[] args) {
        StringMap map = new StringMap();
        map.write(3, 0, "hello");
        map.write(1, 4, "are you?");

        System.out.println(map);
    }
}
