/*
 * Stores values addressed by a row key and a column key in two mirrored indexes: rowMap maps row
 * to column to value, and columnMap maps column to row to value, so a whole row or column can be
 * read without scanning. Alongside them, rowKeys and columnKeys record the order in which keys
 * first appeared, and cells lists each stored value in the order it was last put. Changes go
 * through put, remove and clear, which keep these five structures in step. removeRow and
 * removeColumn delete through remove one entry at a time, and toString draws the table as a padded
 * text grid using StringUtils.
 */
package bravevex.java.syml.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 行列表，类似于HashTable，它也提供两个key访问方式，但Table具有横向和纵向两种特性。
 * 
 * @param <R>
 *            第一维标识
 * @param <C>
 *            第二维标识
 * @param <V>
 *            值
 */
public class RowColumnTable<R, C, V> implements Serializable {
    private static final long serialVersionUID = -8045932579246044534L;

    /** 按行存储，从行中可以访问列 */
    private Map<R, Map<C, V>> rowMap = new HashMap<R, Map<C, V>>();

    /** 按列存储，从列中可以访问行 */
    private Map<C, Map<R, V>> columnMap = new HashMap<C, Map<R, V>>();

    /** 所有的行（维度X）标识，按先后顺序组织 */
    private List<R> rowKeys = new ArrayList<R>();

    /** 所有的列（维度Y）标识，按先后顺序组织 */
    private List<C> columnKeys = new ArrayList<C>();

    /** 所有的值，按先后顺序组织 */
    private List<Cell<R, C, V>> cells = new ArrayList<Cell<R, C, V>>();

    /**
     * 存储数据
     * 
     * @param rowKey
     *            行（维度X）标识
     * @param columnKey
     *            列（维度Y）标识
     * @param value
     *            值
     */
    public void put(R rowKey, C columnKey, V value) {
        // All three arguments are rejected when null, so get and remove can read a null result as
        // "absent".
        if (rowKey == null) {
            throw new NullPointerException("rowKey can't be null");
        }
        if (columnKey == null) {
            throw new NullPointerException("columnKey can't be null");
        }
        if (value == null) {
            throw new NullPointerException("value can't be null");
        }

        // A row key seen for the first time gets its inner map and is appended to rowKeys, which
        // fixes its position in toString output.
        Map<C, V> row = rowMap.get(rowKey);
        if (row == null) {
            row = new HashMap<C, V>();
            rowMap.put(rowKey, row);
            rowKeys.add(rowKey);
        }
        // row.put returns the replaced value. If that value equals the new one, columnMap and
        // cells already hold it and nothing else changes: put(0,"a",1) twice leaves size() at 1.
        V preValue = row.put(columnKey, value);
        if (!value.equals(preValue)) {
            Map<R, V> column = columnMap.get(columnKey);
            // Column keys are registered in the order of the first value stored under them.
            if (column == null) {
                column = new HashMap<R, V>();
                columnMap.put(columnKey, column);
                columnKeys.add(columnKey);
            }
            column.put(rowKey, value);

            // The replaced value's old Cell is found by equality and removed, and the new Cell is
            // appended. An updated entry therefore moves to the end of cells() and values():
            // put(0,"a",1), put(0,"b",2), put(0,"a",5) gives the order (0,b)=2, (0,a)=5.
            if (preValue != null) {
                Cell<R, C, V> preCell = new Cell<R, C, V>(rowKey, columnKey, preValue);
                cells.remove(preCell);
            }
            cells.add(new Cell<R, C, V>(rowKey, columnKey, value));
        }
    }

    public void putAll(RowColumnTable<R, C, V> table) {
        // Puts the other table's entries in that table's cells order; a value equal to one already
        // stored here at the same position changes nothing.
        for (int i = 0; i < table.cells.size(); i++) {
            Cell<R, C, V> cell = table.cells.get(i);
            put(cell.getRowKey(), cell.getColumnKey(), cell.getValue());
        }
    }

    /**
     * 从表中取数据
     * 
     * @param rowKey
     *            行（维度X）标识
     * @param columnKey
     *            列（维度Y）标识
     * @return 存储的值
     */
    public V get(R rowKey, C columnKey) {
        Map<C, V> row = rowMap.get(rowKey);
        // Returns null both for a missing row and for a missing column in that row. Stored values
        // are non-null, so null means absent.
        return row == null ? null : row.get(columnKey);
    }

    /**
     * 获取指定行数据
     * 
     * @param rowKey
     *            查找的行（维度X）标识
     * @return 指定行数据
     */
    public Map<C, V> getRow(R rowKey) {
        Map<C, V> row = rowMap.get(rowKey);

        // Returns a copy, so changes to the returned map do not reach the table; returns null when
        // the row holds no values.
        return row == null ? null : new HashMap<C, V>(row);
    }

    /**
     * 获取指定列数据
     * 
     * @param columnKey
     *            查找的列（维度Y）标识
     * @return 指定列数据
     */
    public Map<R, V> getColumn(C columnKey) {
        Map<R, V> column = columnMap.get(columnKey);

        // Returns a copy of the column, or null when no row has a value in it.
        return column == null ? null : new HashMap<R, V>(column);
    }

    /**
     * 判断当前表是否为空
     */

    public boolean isEmpty() {
        // remove drops a row from rowMap once its last value is gone, so an empty rowMap means the
        // table holds no values.
        return rowMap.isEmpty();
    }

    /**
     * 判断当前表是否包含指定的行（维度X）
     * 
     * @param rowKey
     *            查找的行（维度X）标识
     * @return 如果存在当前的行（维度X），返回true，否则返回false
     */
    public boolean containsRow(R rowKey) {
        // Linear scan of the ordered key list, which holds the same keys as rowMap.
        return rowKeys.contains(rowKey);
    }

    /**
     * 判断当前表是否包含指定的列（维度Y）
     * 
     * @param columnKey
     *            查找的列（维度Y）标识
     * @return 如果存在当前的列（维度Y），返回true，否则返回false
     */
    public boolean containsColumn(C columnKey) {
        return columnKeys.contains(columnKey);
    }

    /**
     * 判断当前表是否包含指定的值
     * 
     * @param value
     *            查找的值
     * @return 如果存在当前的值，返回true，否则返回false
     */
    public boolean containsValue(V value) {
        // Builds the value list from cells and searches it linearly, matching by equals.
        return values().contains(value);
    }

    /**
     * 判断当前表是否包含指定的行（维度X）、列（维度Y）数据
     * 
     * @param rowKey
     *            查找的行（维度X）标识
     * @param columnKey
     *            查找的列（维度Y）标识
     * @return 如果存在行与列的值，返回true，否则返回false
     */
    public boolean contains(R rowKey, C columnKey) {
        // The containsKey check runs first, so get is never dereferenced for a missing row.
        return rowMap.containsKey(rowKey) && rowMap.get(rowKey).containsKey(columnKey);
    }

    /**
     * 列出所有的行（维度X）标识
     * 
     * @return 返回所有的行（维度X）标识
     */
    public List<R> rowKeys() {
        // Returns the live internal list rather than a copy. Changes made by the caller alter the
        // order and membership that toString and containsRow use.
        return rowKeys;
    }

    /**
     * 列出所有的列（维度Y）标识
     * 
     * @return 返回所有的列（维度Y）标识
     */
    public List<C> columnKeys() {
        return columnKeys;
    }

    /**
     * 列出当前表中所有的值
     * 
     * @return 表中所有的值
     */
    public List<V> values() {
        // Values follow the order of cells, which is the order in which each was last put.
        List<V> valueList = new ArrayList<V>();
        for (int i = 0; i < cells.size(); i++) {
            valueList.add(cells.get(i).getValue());
        }

        return valueList;
    }

    /**
     * 列出当前表中所有的值，List<Cell>中Cell的先后顺序与调用put方法调用过程有关。
     * 
     * @return 当前表中所有的值，其中每一个值都以对象的形式封装起来
     */
    public List<Cell<R, C, V>> cells() {
        return new ArrayList<Cell<R, C, V>>(cells);
    }

    /**
     * 删除指定的行（维度X）数据，以及该行（维度X）其中所有列（维度Y）数据
     * 
     * @return 被移除的行（维度X）数据
     */
    public Map<C, V> removeRow(R rowKey) {
        // getRow returns a copy, so remove can delete from the real inner map while this loop
        // iterates. Iterating rowMap's own inner map during those deletions would fail with
        // ConcurrentModificationException.
        Map<C, V> row = getRow(rowKey);
        if (row != null) {
            Iterator<C> it = row.keySet().iterator();
            while (it.hasNext()) {
                C columnKey = it.next();
                remove(rowKey, columnKey);
            }
        }

        // Returns the copied row, so the caller still sees the removed values; returns null when
        // the row did not exist.
        return row;
    }

    /**
     * 删除指定的列（维度Y）数据，以及该列（维度Y）中所有行（维度X）数据
     * 
     * @return 被移除的列（维度Y）数据
     */
    public Map<R, V> removeColumn(C columnKey) {
        // Same pattern as removeRow: iterate a copy of the column and remove each entry through
        // remove.
        Map<R, V> column = getColumn(columnKey);
        if (column != null) {
            Iterator<R> it = column.keySet().iterator();
            while (it.hasNext()) {
                R rowKey = it.next();
                remove(rowKey, columnKey);
            }
        }

        return column;
    }

    /**
     * 删除指定行、列的数据
     * 
     * @param rowKey
     *            行（维度X）标识
     * @param columnKey
     *            列（维度Y）标识
     * @return 被移除的数据
     */
    public V remove(R rowKey, C columnKey) {
        // Updates the row side first, then the column side, and only then removes the matching
        // Cell. A missing row or cell returns null before anything is changed.
        Map<C, V> row = rowMap.get(rowKey);
        if (row == null) {
            return null;
        }

        V preValue = row.remove(columnKey);
        if (preValue == null) {
            return null;
        }
        // A row left empty is dropped from both rowMap and rowKeys, so isEmpty and containsRow
        // reflect the removal.
        if (row.isEmpty()) {
            rowMap.remove(rowKey);
            rowKeys.remove(rowKey);
            LnkLog.i("remove row key:%s", rowKey);
        }

        Map<R, V> column = columnMap.get(columnKey);
        if (column == null) {
            return null;
        }

        // preValue is read again from the column map, and that value is what the Cell match below
        // uses.
        preValue = column.remove(rowKey);
        if (preValue == null) {
            return null;
        }

        // A column left empty is dropped from columnMap and columnKeys, the same way empty rows
        // are.
        if (column.isEmpty()) {
            columnMap.remove(columnKey);
            columnKeys.remove(columnKey);
            LnkLog.i("remove column key:%s", columnKey);
        }

        // Cell equality covers row, column and value, so this rebuilt Cell matches the stored one
        // and list removal drops it.
        Cell<R, C, V> preCell = new Cell<R, C, V>(rowKey, columnKey, preValue);
        cells.remove(preCell);

        return preValue;
    }

    /**
     * 清除当前表中所有的数据
     */
    public void clear() {
        rowMap.clear();
        columnMap.clear();
        rowKeys.clear();
        columnKeys.clear();
        cells.clear();
    }

    /**
     * 当前表中数据的个数
     * 
     * @return 大于等于零的整数
     */
    public int size() {
        // Counts cells, which hold one entry per stored value.
        return cells.size();
    }

    /**
     * 取得当前表的hash码
     * 
     * @return 表的hash码
     */
    @Override
    public int hashCode() {
        // Hash and equality depend only on rowMap contents, so key order and cells order do not
        // affect them: two tables with the same entries put in different orders are equal.
        return rowMap.hashCode();
    }

    /**
     * 比较另个表是否相等
     * 
     * @param obj
     *            另个比较的对象
     * @return 相等返回true，否则返回false
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof RowColumnTable) {
            // The cast is unchecked because type arguments are not known at runtime; Map.equals
            // compares entries whatever their types.
            RowColumnTable<R, C, V> that = (RowColumnTable<R, C, V>) obj;
            return this.rowMap.equals(that.rowMap);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        // The header starts with blank space as wide as the row-key column. In the main demo, row
        // keys "0" to "3" give a rowKeyWidth of 1 + 4 = 5.
        builder.append(StringUtils.repeat(" ", rowKeyWidth()));
        for (int i = 0; i < columnKeys.size(); i++) {
            builder.append(StringUtils.leftAlign(columnKeys.get(i).toString(), columnWidth(i)));
        }
        builder.append("\n");

        for (int i = 0; i < rowKeys.size(); i++) {
            builder.append(StringUtils.leftAlign(rowKeys.get(i).toString(), rowKeyWidth()));
            for (int j = 0; j < columnKeys.size(); j++) {
                // A null from get means this row lacks the column, and that cell prints as "N".
                if (get(rowKeys.get(i), columnKeys.get(j)) == null) {
                    builder.append(StringUtils.leftAlign("N", columnWidth(j)));
                }
                else {
                    builder.append(StringUtils.leftAlign(get(rowKeys.get(i), columnKeys.get(j))
                            .toString(), columnWidth(j)));
                }
            }
            builder.append("\n");
        }

        return builder.toString();
    }

    /**
     * 表头行标识字符所占最大宽度
     * 
     * @return 行标识字符所占最大宽度
     */
    private int rowKeyWidth() {
        int width = 0;
        Iterator<R> rowKeys = rowKeys().iterator();
        while (rowKeys.hasNext()) {
            width = Math.max(width, rowKeys.next().toString().length());
        }

        // The extra 4 spaces separate columns. The width covers the longest key, so leftAlign
        // never receives text longer than the width.
        return width + 4;
    }

    /**
     * 表中列标识字符所占最大宽度
     * 
     * @param column
     *            列下标
     * @return 指定列标识字符所占最大宽度
     */
    private int columnWidth(int column) {
        // Starts from the column key's length and widens to the longest value string in that
        // column, then adds 4. Column "b" with values 2, 2, 3 and 4 gets width 1 + 4 = 5.
        int width = columnKeys.get(column).toString().length();
        for (int i = 0; i < rowKeys.size(); i++) {
            if (get(rowKeys.get(i), columnKeys.get(column)) != null) {
                width = Math.max(width, get(rowKeys.get(i), columnKeys.get(column)).toString()
                        .length());
            }
        }

        return width + 4;
    }

    /**
     * Builds a 4-by-3 table, then prints it, again after removing row 0, and again after removing
     * column "b".
     */
    public static void main(String[] args) {
        RowColumnTable<Integer, String, Integer> table = new RowColumnTable<Integer, String, Integer>();
        table.put(0, "a", 1);
        table.put(0, "b", 2);
        table.put(0, "c", 3);
        table.put(1, "a", 3);
        table.put(1, "b", 2);
        table.put(1, "c", 1);
        table.put(2, "a", 3);
        table.put(2, "b", 3);
        table.put(2, "c", 3);
        table.put(3, "a", 4);
        table.put(3, "b", 4);
        table.put(3, "c", 4);
        System.out.println(table);

        table.removeRow(0);
        System.out.println(table);

        table.removeColumn("b");
        System.out.println(table);
    }

    /**
     * 行列站点，封装站点数据
     * 
     * @param <R>
     *            第一维标识
     * @param <C>
     *            第二维标识
     * @param <V>
     *            值
     */
    public static class Cell<R, C, V> implements Serializable {
        private static final long serialVersionUID = -7701804134094897049L;

        /** 行（维度X）标识 */
        private final R rowKey;

        /** 列（维度Y）标识 */
        private final C columnKey;

        /** 存储值 */
        private final V value;

        /**
         * 建造站点
         * 
         * @param rowKey
         *            行（维度X）标识
         * @param columnKey
         *            列（维度Y）标识
         * @param value
         *            值
         */
        public Cell(R rowKey, C columnKey, V value) {
            // Rejects nulls the same way put does, so equals and hashCode always compare non-null
            // fields.
            if (rowKey == null) {
                throw new NullPointerException("rowKey can't be null");
            }
            if (columnKey == null) {
                throw new NullPointerException("columnKey can't be null");
            }
            if (value == null) {
                throw new NullPointerException("value can't be null");
            }

            this.rowKey = rowKey;
            this.columnKey = columnKey;
            this.value = value;
        }

        /**
         * 取得行（维度X）标识
         * 
         * @return 行（维度X）标识
         */
        public R getRowKey() {
            return rowKey;
        }

        /**
         * 取得列（维度Y）标识
         * 
         * @return 列（维度Y）标识
         */
        public C getColumnKey() {
            return columnKey;
        }

        /**
         * 取得值
         * 
         * @return 值
         */
        public V getValue() {
            return value;
        }

        @Override
        public int hashCode() {
            // hashCode and equals cover row, column and value. A Cell matches only the exact
            // entry, which is what remove and put rely on when they rebuild a Cell to delete it.
            return Objects.hash(rowKey, columnKey, value);
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else if (obj instanceof Cell) {
                Cell<R, C, V> that = (Cell<R, C, V>) obj;
                return Objects.equals(this.rowKey, that.getRowKey())
                        && Objects.equals(this.columnKey, that.getColumnKey())
                        && Objects.equals(this.value, that.getValue());
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            // Prints the form (rowKey,columnKey)=value, for example "(0,a)=1".
            return "(" + rowKey + "," + columnKey + ")=" + value;
        }
    }
}
