/*
 * Works out which columns of a grid of cells hold transaction records and which row in them holds
 * each field, then turns each record column into an ImportRecord2. addCell is called for every
 * cell first; it files each Cell2 under its column (version) in primaryLists and under its row
 * (position) in secondaryLists, padding rows so that a cell's index in its row list equals its
 * column. parse() must run next: it marks columns that lack money or dates INVALID, picks the row
 * with the longest run of dates and the row with the longest run of amounts, and finds a text-only
 * label column left of the records. It then maps header labels to rows in keyColumns and gives
 * each record column a role in columnRoles. buildRecords() reads the fields through those two maps
 * and joins adjacent transfer halves into one record.
 */
package bravevex.lonicera.importer;

import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.android.sdk.math.MathUtils;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util.StringUtils;

public class RecordParser extends GroupedListCache<RecordParser.Cell2> {

    /**
     * Role of each column, keyed by the column index the cells were added under. A missing key
     * means no role has been set yet; INVALID columns are skipped by every later step.
     */
    private final Map<Integer, ColumnRole> columnRoles = new HashMap<>();
    /**
     * For each field kind, the row index to read in every record column's list; AMOUNT and DATE
     * come from the group picks, the other keys from label matching.
     */
    private final Map<ColumnKey, Integer> keyColumns = new HashMap<>();

    /**
     * One past the highest row index holding a non-NULL cell in any column; set by
     * markInvalidColumns and used by findLabelColumn as the length a label column must reach.
     */
    private int rowCount = 0;
    /**
     * Stays -1 until pickAmountGroup finds a record column; with -1, the loops in assignRoles,
     * allAmountsNonNegative and buildRecords run zero times because of their i >= 0 guard.
     */
    private int firstColumn = -1;
    private int lastColumn = -1;
    /**
     * Stays -1 when no column qualifies in findLabelColumn; every map method then returns without
     * adding keys.
     */
    private int labelColumn = -1;

    /**
     * Forces one role on all records when it equals the expense, income or transfer word (either
     * language, any case); any other value, null included, lets assignRoles decide per record.
     */
    private final String flowType;


    public RecordParser(String flowType) {
        this.flowType = flowType;
    }

    /**
     * 列角色
     */
    public enum ColumnRole {
        /**
         * 无效的记录
         */
        INVALID,
        /**
         * 记录头
         */
        HEAD,
        /**
         * 记录
         */
        RECORD,
        /**
         * 支出
         */
        EXPENSE,
        /**
         * 收入
         */
        INCOME,
        /**
         * 转账
         */
        TRANSFER,
        /**
         * 转出
         */
        OUT,
        /**
         * 转入
         */
        IN
    }

    /**
     * 单元格数据类型
     */
    public enum CellType {
        MONEY,
        DATE,
        TEXT,
        /**
         * Empty input text and the padding cells addCell inserts are NULL; such cells have null
         * text and null value.
         */
        NULL
    }

    /**
     * 数据列关键字
     */
    public enum ColumnKey {
        AMOUNT,
        DATE,
        TYPE,
        CATEGORY,
        CATEGORY_PARENT,
        ACCOUNT,
        OUT,
        IN,
        NOTE,
        PROJECT,
        MERCHANT,
        TAG,
    }

    /**
     * 日期列：每个连续的日期单元格是一组
     */
    public static class DateGroup implements Comparable {
        /**
         * 列
         */
        private final int column;
        /**
         * 属于该组的日期单元格
         */
        private final List<Cell2> cells = new ArrayList<>();
        /**
         * 日期组是否已经结束
         */
        private boolean ended = false;

        /**
         * The column field holds the secondaryLists key the run came from, which is a row index,
         * and it becomes the DATE entry in keyColumns.
         */
        public DateGroup(int column) {
            this.column = column;
        }

        /**
         * 比较分组的大小
         */
        public int compareSize(DateGroup other) {
            // Only the cell count is compared, so equal-sized runs tie; Collections.sort is
            // stable, so after sorting, the last-added of the largest runs sits at the end and is
            // picked.
            if (size() != other.size()) {
                return Integer.compare(size(), other.size());
            }
            return 0;
        }

        /**
         * An empty group is never marked ended, so non-date cells before the first date do not
         * produce empty groups for pickDateGroup to collect.
         */
        public void markEnded() {
            if (ended) {
                return;
            }
            if (cells.isEmpty()) {
                return;
            }
            ended = true;
        }

        /**
         * A non-DATE cell is not stored; it closes the current run. Example: DATE, DATE, TEXT
         * gives a run of 2 that ends at the TEXT cell.
         */
        public void add(Cell2 cell) {
            if (cell.cellType == CellType.DATE) {
                cells.add(cell);
            } else {
                markEnded();
            }
        }

        public int size() {
            return cells.size();
        }

        public boolean isEnded() {
            return ended;
        }

        /**
         * Only valid against another DateGroup, because of the cast; used when Collections.sort
         * orders the runs in pickDateGroup.
         */
        @Override
        public int compareTo(Object that) {
            return compareSize((DateGroup) that);
        }
    }

    /**
     * 金额列：每个连续的金额单元格是一组
     */
    public static class AmountGroup implements Comparable {
        /**
         * 列
         */
        private final int column;
        /**
         * 属于该组的金额单元格
         */
        private final List<Cell2> cells = new ArrayList<>();
        /**
         * 金额组是否已经结束
         */
        private boolean ended = false;

        /**
         * As with DateGroup, column holds the row index of the run, which becomes the AMOUNT entry
         * in keyColumns.
         */
        public AmountGroup(int column) {
            this.column = column;
        }

        /**
         * 计算金额组用于比较的数值
         */
        private double totalAmount() {
            // An empty run scores 0, a single cell scores its absolute amount, and longer runs
            // pass their signed amounts to MathUtils.aggregate.
            if (cells.size() <= 0) {
                return 0;
            }
            if (cells.size() == 1) {
                return Math.abs(((NameAmount) cells.get(0).value).amount);
            }
            double[] values = new double[cells.size()];
            for (int i = 0; i < cells.size(); i++) {
                values[i] = ((NameAmount) cells.get(i).value).amount;
            }
            return MathUtils.aggregate(values);
        }

        /**
         * 比较分组的大小
         */
        public int compareTotal(AmountGroup other) {
            // The cell count decides first and totalAmount only breaks ties. Example: runs of 3
            // and 5 cells make the 5-cell run larger whatever the sums are.
            if (size() != other.size()) {
                return Integer.compare(size(), other.size());
            }
            return Double.compare(totalAmount(), other.totalAmount());
        }

        /**
         * Ignored on an empty group, so only a run holding at least one amount can end and be
         * collected.
         */
        public void markEnded() {
            if (ended) {
                return;
            }
            if (cells.isEmpty()) {
                return;
            }
            ended = true;
        }

        /**
         * Any cell that is not MONEY closes the run instead of joining it.
         */
        public void add(Cell2 cell) {
            if (cell.cellType == CellType.MONEY) {
                cells.add(cell);
            } else {
                markEnded();
            }
        }

        public int size() {
            return cells.size();
        }

        public boolean isEnded() {
            return ended;
        }

        @Override
        public int compareTo(Object that) {
            return compareTotal((AmountGroup) that);
        }
    }

    /**
     * 数据单元格
     */
    public static class Cell2 {
        /**
         * 列号
         */
        public final int column;
        /**
         * 行号
         */
        public final int row;
        /**
         * 单元内容
         */
        public final String text;
        /**
         * 单元类型
         */
        public final CellType cellType;
        /**
         * text字段的解析出来的值。若cellType == CellType.DATE，则为Long日期值。
         * 若cellType == CellType.MONEY，则表示NameAmount对象。
         * 若cellType == CellType.TEXT，则表示String对象。
         */
        public final Object value;

        /**
         * Used for numeric date input; value holds the Long and text is its decimal form, so
         * readDate can unbox it directly.
         */
        public Cell2(int column, int row, long date) {
            this.column = column;
            this.row = row;
            cellType = CellType.DATE;
            value = date;
            text = String.valueOf(date);
        }

        /**
         * cellType is derived from the text here, so every other method relies on this
         * classification.
         */
        public Cell2(int column, int row, String cellText) {
            this.column = column;
            this.row = row;
            // Null or empty text gives a NULL cell, and readText then returns null for it.
            if (TextUtils.isEmpty(cellText)) {
                this.text = null;
                this.cellType = CellType.NULL;
                this.value = null;
                return;
            }

            // Trims the text and drops a leading byte order mark (U+FEFF) before parsing, so a
            // marked first cell still parses as an amount or date.
            String value = cellText.trim();
            //删除UTF8字符串中的特殊字符
            if (value.length() >= 1 && value.charAt(0) == '\uFEFF') {
                value = value.substring(1);
            }
            this.text = value;
            Object parsed;
            // Tries an amount first and a date second, so text that both parsers accept becomes
            // MONEY; text that neither accepts is kept as a String.
            try {
                parsed = AmountParser.parse(value);
            } catch (AmountFormatException e) {
                try {
                    parsed = DateParser.parseDate(value);
                } catch (DateFormatException e2) {
                    parsed = value.trim();
                }
            }
            this.value = parsed;
            // The type follows the runtime class of the parsed value: NameAmount gives MONEY, Long
            // gives DATE, and anything else gives TEXT.
            if (this.value instanceof NameAmount) {
                this.cellType = CellType.MONEY;
            } else if (this.value instanceof Long) {
                this.cellType = CellType.DATE;
            } else {
                this.cellType = CellType.TEXT;
            }
        }

        public boolean isMoney() {
            return cellType == CellType.MONEY;
        }

        public boolean isDate() {
            return cellType == CellType.DATE;
        }

        @Override
        public String toString() {
            return "Cell[" + column + "," + row + "]  " + text + "   value:" + value;
        }
    }

    /**
     * Returns 0 for an empty list, an unmapped DATE key, an index beyond the list, or an empty
     * cell. Otherwise it unboxes the value as a long; pickDateGroup marks INVALID every column
     * whose cell at that row is not a date.
     */
    private long readDate(List<Cell2> cells) {
        if (cells == null || cells.isEmpty()) {
            return 0;
        }
        Integer column = keyColumns.get(ColumnKey.DATE);
        if (column == null || column >= cells.size()) {
            return 0;
        }
        Cell2 cell = cells.get(column);
        if (cell.value == null) {
            return 0;
        }
        return (long) cell.value;
    }

    /**
     * 获取指定关键字列的文本内容
     */
    private String readText(List<Cell2> cells, ColumnKey columnKey) {
        if (cells == null || cells.isEmpty()) {
            return null;
        }
        Integer column = keyColumns.get(columnKey);
        if (column == null || column >= cells.size()) {
            return null;
        }
        Cell2 cell = cells.get(column);
        return cell.text;
    }

    /**
     * 构建导入记录
     */
    private ImportRecord2 buildRecord(int column, List<Cell2> cells) {
        // Returns null, and the column yields no record, when the amount or a positive date is
        // missing or the role is not EXPENSE, INCOME, TRANSFER, IN or OUT (for example RECORD).
        if (cells == null || cells.isEmpty()) {
            return null;
        }
        ImportRecord2 record = new ImportRecord2();
        NameAmount nameAmount = readAmount(cells);
        if (nameAmount == null) {
            return null;
        }
        long date = readDate(cells);
        if (date <= 0) {
            return null;
        }
        ColumnRole columnRole = columnRoles.get(column);
        TransactionType type;
        if (columnRole == ColumnRole.EXPENSE) {
            type = TransactionType.EXPENSE;
        } else if (columnRole == ColumnRole.INCOME) {
            type = TransactionType.INCOME;
        } else if (columnRole == ColumnRole.IN
                || columnRole == ColumnRole.OUT
                || columnRole == ColumnRole.TRANSFER) {
            // IN and OUT still give a TRANSFER, but they set the flags that buildRecords uses to
            // pair the two halves.
            type = TransactionType.TRANSFER;
            if (columnRole == ColumnRole.IN) {
                record.transferIn = true;
            }
            if (columnRole == ColumnRole.OUT) {
                record.transferOut = true;
            }
        } else {
            return null;
        }

        Resources resources = LoniceraApplication.getInstance().getResources();
        String category = readText(cells, ColumnKey.CATEGORY);
        String parentCategory = readText(cells, ColumnKey.CATEGORY_PARENT);
        // When neither category field has text, one of the two listed balance-change TYPE texts is
        // copied in as the category.
        if (TextUtils.isEmpty(category) && TextUtils.isEmpty(parentCategory)) {
            String t = readText(cells, ColumnKey.TYPE);
            if ("余额变更".equals(t)) {
                category = "余额变更";
            } else if ("余额调整".equals(t)) {
                category = "余额调整";
            }
        }
        String categoryParent;
        // A lone parent becomes the category and the parent is cleared. With neither set, the
        // category is the com_other_of resource formatted with the type's display name.
        if (TextUtils.isEmpty(category)) {
            if (!TextUtils.isEmpty(parentCategory)) {
                category = parentCategory;
                categoryParent = null;
            } else {
                categoryParent = parentCategory;
                category = resources.getString(R.string.com_other_of, type.getName(LoniceraApplication.getInstance()));
            }
        } else {
            categoryParent = parentCategory;
        }

        // Account fallbacks depend on the first grid cell: a "/" or "零钱" account becomes "微信" when
        // that cell mentions 微信; otherwise an empty account becomes "支付宝" when it mentions 支付宝.
        String account = readText(cells, ColumnKey.ACCOUNT);
        //零钱，本质上应该是微信账户
        if (("/".equalsIgnoreCase(account) || "零钱".equalsIgnoreCase(account)) && hasWeixinAccount()) {
            account = "微信";
        } else if (hasAlipayAccount() && TextUtils.isEmpty(account)) {
            account = "支付宝";
        }
        String accountOut = readText(cells, ColumnKey.OUT);
        String accountIn = readText(cells, ColumnKey.IN);
        // IN keeps only accountIn, falling back to account, and OUT mirrors this; TRANSFER keeps
        // all three fields. Expense and income fold the account into one field, preferring
        // account, then OUT, then IN, and clear both sides.
        if (columnRole == ColumnRole.IN) {
            if (TextUtils.isEmpty(accountIn)) {
                accountIn = account;
            }
            accountOut = null;
        } else if (columnRole == ColumnRole.OUT) {
            if (TextUtils.isEmpty(accountOut)) {
                accountOut = account;
            }
            accountIn = null;
        } else if (columnRole != ColumnRole.TRANSFER) {
            account = TextUtils.isEmpty(account) ? accountOut : account;
            account = TextUtils.isEmpty(account) ? accountIn : account;
            accountIn = null;
            accountOut = null;
        }
        String note = readText(cells, ColumnKey.NOTE);
        String project = readText(cells, ColumnKey.PROJECT);
        String merchant = readText(cells, ColumnKey.MERCHANT);
        String tag = readText(cells, ColumnKey.TAG);
        String[] tagList = null;
        // The first separator present wins, in the order comma, space, pipe; the pipe is escaped
        // because split takes a regex. Example: "a,b c" gives "a" and "b c", and pieces are not
        // trimmed.
        if (!TextUtils.isEmpty(tag)) {
            if (tag.contains(",")) {
                tagList = tag.split(",");
            } else if (tag.contains(" ")) {
                tagList = tag.split(" ");
            } else if (tag.contains("|")) {
                tagList = tag.split("\\|");
            } else {
                tagList = new String[]{tag};
            }
        }
        record.type = type;
        // The amount keeps its sign; the role, not the sign, has already set the type.
        record.amount = nameAmount.amount;
        record.currencyCode = nameAmount.currencyCode;
        record.date = date;
        record.note = note;
        record.category = category;
        record.parentCategory = categoryParent;
        record.account = account;
        record.accountOut = accountOut;
        record.accountIn = accountIn;
        record.project = project;
        record.merchant = merchant;
        record.tags = tagList;
        return record;
    }


    /**
     * Whole matches are tried before fuzzy ones. The outer loop runs over candidates, so list
     * order sets the priority: the first candidate that equals any cell's text (ignoring case)
     * wins, whatever cell it is in.
     */
    private Cell2 findCell(List<Cell2> list, String[] wholeMatchList, String[] fuzzyMatchList) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        if (wholeMatchList != null && wholeMatchList.length > 0) {
            for (String item : wholeMatchList) {
                for (Cell2 cell : list) {
                    if (!TextUtils.isEmpty(cell.text) && cell.text != null && cell.text.equalsIgnoreCase(item)) {
                        return cell;
                    }
                }
            }
        }
        // Fuzzy candidates match when the cell text contains them, as judged by
        // StringUtils.containsIgnoreCase; null is returned when nothing matches.
        if (fuzzyMatchList != null && fuzzyMatchList.length > 0) {
            for (String item : fuzzyMatchList) {
                for (Cell2 cell : list) {
                    if (!TextUtils.isEmpty(cell.text) && StringUtils.containsIgnoreCase(cell.text, item)) {
                        return cell;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 获取记账金额
     */
    private NameAmount readAmount(List<Cell2> cells) {
        // Same lookup as readDate but for the AMOUNT row; pickAmountGroup marks INVALID every
        // column whose cell there is not money, so the cast holds for the columns that are still
        // valid.
        if (cells == null || cells.isEmpty()) {
            return null;
        }
        Integer amountColumn = keyColumns.get(ColumnKey.AMOUNT);
        if (amountColumn == null || amountColumn >= cells.size()) {
            return null;
        }
        Cell2 cell = cells.get(amountColumn);
        if (cell.value == null) {
            return null;
        }
        return (NameAmount) cell.value;
    }

    /**
     * 标记无效的列：不同时包含金额和日期的列无效，同时统计行数
     */
    private void markInvalidColumns() {
        // Scans each column from its end, raising rowCount to the highest non-NULL index + 1.
        // Example: [TEXT, DATE, NULL, MONEY, NULL] lifts rowCount to at least 4 and the column
        // stays valid, because it has both a date and an amount.
        Map<Integer, List<Cell2>> contentMap = getPrimaryLists();
        if (contentMap == null || contentMap.isEmpty()) {
            return;
        }

        for (Map.Entry<Integer, List<Cell2>> entry : contentMap.entrySet()) {
            List<Cell2> cellList = entry.getValue();
            boolean hasMoney = false;
            boolean hasDate = false;
            if (cellList != null) {
                for (int i = cellList.size() - 1; i >= 0; i--) {
                    Cell2 cell = cellList.get(i);
                    if (cell.cellType != CellType.NULL) {
                        rowCount = Math.max(rowCount, i + 1);
                    }
                    if (cell.cellType == CellType.MONEY) {
                        hasMoney = true;
                    } else if (cell.cellType == CellType.DATE) {
                        hasDate = true;
                    }
                }
            }
            // A column needs at least one MONEY and one DATE cell anywhere in it; one without both
            // can never be a record.
            if (!hasMoney || !hasDate) {
                columnRoles.put(entry.getKey(), ColumnRole.INVALID);
            }
        }
    }

    /**
     * 挑选分组
     */
    private void pickDateGroup() {
        // Walks each row across the columns and splits it into runs of consecutive DATE cells; a
        // non-date cell or a cell in an INVALID column ends a run. Example: TEXT, DATE, DATE,
        // DATE, TEXT, DATE gives runs of 3 and 1.
        Map<Integer, List<Cell2>> rowMap = getSecondaryLists();
        if (rowMap == null || rowMap.isEmpty()) {
            return;
        }
        List<DateGroup> groups = new ArrayList<>();
        for (Map.Entry<Integer, List<Cell2>> entry : rowMap.entrySet()) {
            List<Cell2> cells = entry.getValue();
            if (cells == null || cells.isEmpty()) {
                continue;
            }
            DateGroup group = new DateGroup(entry.getKey());
            for (Cell2 cell : cells) {
                if (columnRoles.get(cell.column) == ColumnRole.INVALID) {
                    group.markEnded();
                } else {
                    group.add(cell);
                }
                // A run is saved only once it has ended, which needs at least one date, and a
                // fresh run starts right after it.
                if (group.isEnded()) {
                    groups.add(group);
                    group = new DateGroup(entry.getKey());
                }
            }
            // Saves a run still open when the row ends.
            if (group.size() > 0) {
                groups.add(group);
            }
        }
        if (groups.isEmpty()) {
            return;
        }
        // After sorting, the largest run is last, and its row becomes the date row for every
        // record.
        Collections.sort(groups);
        DateGroup maxGroup = groups.get(groups.size() - 1);
        keyColumns.put(ColumnKey.DATE, maxGroup.column);
        // Any column from 0 to getVersion() that is too short to reach the date row, or that has
        // no date there, is excluded, so readDate only meets date cells.
        for (int column = 0; column <= getVersion(); column++) {
            List<Cell2> cellList = getList(column);
            if (cellList == null || cellList.isEmpty()) {
                continue;
            }
            if (cellList.size() <= maxGroup.column || !cellList.get(maxGroup.column).isDate()) {
                columnRoles.put(column, ColumnRole.INVALID);
            }
        }
    }


    /**
     * 挑选分组
     */
    private void pickAmountGroup() {
        // Same run search as pickDateGroup, but over MONEY cells, with ties broken by totalAmount.
        // Run it after pickDateGroup so the columns already excluded there also break amount runs.
        Map<Integer, List<Cell2>> rowMap = getSecondaryLists();
        if (rowMap == null || rowMap.isEmpty()) {
            return;
        }
        List<AmountGroup> groups = new ArrayList<>();
        for (Map.Entry<Integer, List<Cell2>> entry : rowMap.entrySet()) {
            List<Cell2> cells = entry.getValue();
            if (cells == null || cells.isEmpty()) {
                continue;
            }
            AmountGroup group = new AmountGroup(entry.getKey());
            for (Cell2 cell : cells) {
                if (columnRoles.get(cell.column) == ColumnRole.INVALID) {
                    group.markEnded();
                } else {
                    group.add(cell);
                }
                if (group.isEnded()) {
                    groups.add(group);
                    group = new AmountGroup(entry.getKey());
                }
            }
            if (group.size() > 0) {
                groups.add(group);
            }
        }
        if (groups.isEmpty()) {
            return;
        }
        Collections.sort(groups);
        AmountGroup maxGroup = groups.get(groups.size() - 1);
        keyColumns.put(ColumnKey.AMOUNT, maxGroup.column);
        // Columns without money at the amount row become INVALID; the rest that are still valid
        // become RECORD and set the record range.
        for (int column = 0; column <= getVersion(); column++) {
            List<Cell2> cellList = getList(column);
            if (cellList == null || cellList.isEmpty()) {
                continue;
            }
            if (cellList.size() <= maxGroup.column || !cellList.get(maxGroup.column).isMoney()) {
                columnRoles.put(column, ColumnRole.INVALID);
            } else if (columnRoles.get(column) != ColumnRole.INVALID) {
                columnRoles.put(column, ColumnRole.RECORD);
                // The first qualifying column fixes firstColumn and each later one overwrites
                // lastColumn, which ends at the highest one. Columns inside the range may still be
                // INVALID and are skipped later.
                if (firstColumn == -1) {
                    firstColumn = column;
                } else {
                    lastColumn = column;
                }
            }
        }
        // With a single record column, the range is just that column.
        if (lastColumn == -1) {
            lastColumn = firstColumn;
        }
    }

    /**
     * 定位标签的列
     */
    private void findLabelColumn() {
        // Searches leftward from the first record column for the nearest column holding only text
        // or empty cells. Its text must run without gaps from row 0 to its last non-empty cell and
        // must reach rowCount rows.
        for (int col = this.firstColumn - 1; col >= 0; col--) {
            List<Cell2> cells = getList(col);
            if (cells == null || cells.isEmpty()) {
                continue;
            }
            int textStartRow = -1;
            boolean findOtherType = false;
            // Scanning backwards, textStartRow ends as one past the highest non-NULL index; a DATE
            // or MONEY cell, or an empty cell below text already seen, disqualifies the column.
            for (int i = cells.size() - 1; i >= 0; i--) {
                Cell2 cell = cells.get(i);
                if (cell.cellType == CellType.DATE || cell.cellType == CellType.MONEY) {
                    findOtherType = true;
                    break;
                }
                if (cell.cellType != CellType.NULL) {
                    if (textStartRow == -1) {
                        textStartRow = i + 1;
                    }
                } else if (textStartRow != -1) {
                    findOtherType = true;
                    break;
                }
            }

            // Example: with rowCount 8, text in rows 0 to 7 gives 8 and the column is accepted;
            // text only in rows 0 to 5 gives 6 and it is skipped.
            if (textStartRow < this.rowCount || findOtherType) {
                continue;
            }
            this.labelColumn = col;
            break;
        }
    }


    /**
     * 映射类别
     */
    private void mapCategory() {
        // The row of each matched label cell becomes the key's index into every record column.
        if (this.labelColumn < 0) {
            return;
        }
        List<Cell2> cells = getList(this.labelColumn);
        String[] parentWholeList = new String[]{"大类", "大类别", "主类别", "主分类", "父分类", "父类", "父类别", "一级分类", "一级类别", "main category", "parent category", "top category"};
        String[] wholeList = new String[]{"分类", "category", "category name", "类别", "账目名称", "账目类别", "账目分类", "账单名称", "账单分类", "账单类别", "收入类别", "支出类别", "转账类别", "收入类型", "支出类型", "转账类型", "收入分类", "支出分类", "转账分类", "类型"};
        String[] childWholeList = new String[]{"小类", "小类别", "子类", "子类别", "子分类", "二级分类", "二级类别", "child category", "Sub Category", "Category Children"};
        // Parent and child labels match by substring, while the plain category label needs an
        // exact match, ignoring case.
        Cell2 parentCategoryCell = findCell(cells, null, parentWholeList);
        Cell2 categoryCell = findCell(cells, wholeList, null);
        Cell2 childCategoryCell = findCell(cells, null, childWholeList);
        // Priority: parent with category, then parent with child, then category with child
        // (category acting as parent), then category alone; a lone parent or lone child maps
        // nothing. Example: labels 一级分类 and 二级分类 take the parent-with-child branch.
        if (parentCategoryCell != null && categoryCell != null) {
            keyColumns.put(ColumnKey.CATEGORY_PARENT, parentCategoryCell.row);
            keyColumns.put(ColumnKey.CATEGORY, categoryCell.row);
        } else if (parentCategoryCell != null && childCategoryCell != null) {
            keyColumns.put(ColumnKey.CATEGORY_PARENT, parentCategoryCell.row);
            keyColumns.put(ColumnKey.CATEGORY, childCategoryCell.row);
        } else if (categoryCell != null && childCategoryCell != null) {
            keyColumns.put(ColumnKey.CATEGORY_PARENT, categoryCell.row);
            keyColumns.put(ColumnKey.CATEGORY, childCategoryCell.row);
        } else if (categoryCell != null) {
            keyColumns.put(ColumnKey.CATEGORY, categoryCell.row);
        }
    }

    /**
     * 映射账户
     */
    private void mapAccount() {
        // Each of the three account rows is mapped independently by exact label match, so a grid
        // can supply a plain account, an outgoing account, an incoming account, or any mix of
        // them.
        if (labelColumn < 0) {
            return;
        }
        List<Cell2> cells = getList(labelColumn);
        String[] wholeList = new String[]{"账户", "支付渠道", "资金账户名称", "帐户", "卡券", "支付方式", "account", "wallet"};
        String[] outWholeList = new String[]{"付款账户", "流出账户", "扣款账户", "转出账户", "付款", "流出", "扣款", "转出", "账户1", "transfer out", "roll out", "outflow", "Payment account"};
        String[] inWholeList = new String[]{"收款账户", "流入账户", "转入账户", "收款", "流入", "转入", "账户2", "transfer in", "flow into", "Account receivable"};

        Cell2 accountCell = findCell(cells, wholeList, null);
        Cell2 outAccountCell = findCell(cells, outWholeList, null);
        Cell2 inAccountCell = findCell(cells, inWholeList, null);

        if (accountCell != null) {
            keyColumns.put(ColumnKey.ACCOUNT, accountCell.row);
        }
        if (outAccountCell != null) {
            keyColumns.put(ColumnKey.OUT, outAccountCell.row);
        }
        if (inAccountCell != null) {
            keyColumns.put(ColumnKey.IN, inAccountCell.row);
        }
    }

    /**
     * 映射类型
     */
    private void mapType() {
        // Maps the row whose label exactly matches one of the type headers; assignRoles reads it
        // to tell expense, income and transfer apart, and buildRecord reads it for the
        // balance-change categories.
        if (labelColumn < 0) {
            return;
        }
        List<Cell2> cells = getList(labelColumn);
        String[] wholeList = new String[]{"收/支", "收入/支出", "记账类型", "收支类型", "记账方式", "交易类型", "类型", "type"};
        Cell2 cell = findCell(cells, wholeList, null);
        if (cell != null) {
            keyColumns.put(ColumnKey.TYPE, cell.row);
        }
    }

    /**
     * 映射备注
     */
    private void mapNote() {
        // Maps the note row by exact match of one of the listed headers, ignoring case.
        if (labelColumn < 0) {
            return;
        }
        List<Cell2> cells = getList(labelColumn);
        String[] wholeList = new String[]{"商品", "商品名称", "备注", "消费心得", "账目备注", "description", "note"};
        Cell2 cell = findCell(cells, wholeList, null);
        if (cell != null) {
            keyColumns.put(ColumnKey.NOTE, cell.row);
        }
    }

    /**
     * 映射项目
     */
    private void mapProject() {
        // Maps the project row by exact match, ignoring case.
        if (labelColumn < 0) {
            return;
        }
        List<Cell2> cells = getList(labelColumn);
        String[] wholeList = new String[]{"项目", "project"};
        Cell2 cell = findCell(cells, wholeList, null);
        if (cell != null) {
            keyColumns.put(ColumnKey.PROJECT, cell.row);
        }
    }

    /**
     * 映射商家
     */
    private void mapMerchant() {
        // Maps the merchant row by exact match, ignoring case.
        if (labelColumn < 0) {
            return;
        }
        List<Cell2> cells = getList(labelColumn);
        String[] wholeList = new String[]{"商家", "交易对方", "merchant"};
        Cell2 cell = findCell(cells, wholeList, null);
        if (cell != null) {
            keyColumns.put(ColumnKey.MERCHANT, cell.row);
        }
    }

    /**
     * 映射标签
     */
    private void mapTag() {
        // Maps the tag row by exact match, ignoring case; buildRecord later splits its text into
        // separate tags.
        if (labelColumn < 0) {
            return;
        }
        List<Cell2> cells = getList(labelColumn);
        String[] wholeList = new String[]{"标签", "便签", "账目标签", "Labels", "Label", "Tags", "Tag"};
        Cell2 cell = findCell(cells, wholeList, null);
        if (cell != null) {
            keyColumns.put(ColumnKey.TAG, cell.row);
        }
    }

    /**
     * 为每条有效记录分配支出、收入、转账等角色
     */
    private void assignRoles() {
        // A recognised flowType forces the same role on every valid record and skips all
        // per-record checks below.
        boolean useExpense = "支出".equalsIgnoreCase(flowType) || "expense".equalsIgnoreCase(flowType);
        boolean useIncome = "收入".equalsIgnoreCase(flowType) || "income".equalsIgnoreCase(flowType);
        boolean useTransfer = "转账".equalsIgnoreCase(flowType) || "transfer".equalsIgnoreCase(flowType);
        // Computed once, before any role changes, over the same range and INVALID filter as the
        // loop below.
        boolean allAmountsNonNegative = allAmountsNonNegative();
        for (int i = firstColumn; i <= lastColumn && i >= 0; i++) {
            if (columnRoles.get(i) == ColumnRole.INVALID) {
                continue;
            }
            List<Cell2> list = getList(i);
            if (useExpense) {
                columnRoles.put(i, ColumnRole.EXPENSE);
            } else if (useIncome) {
                columnRoles.put(i, ColumnRole.INCOME);
            } else if (useTransfer) {
                columnRoles.put(i, ColumnRole.TRANSFER);
            } else {
                // Without a forced flow, the TYPE text of the record decides; unmapped or
                // unrecognised text falls through to the heuristics below.
                String t = readText(list, ColumnKey.TYPE);
                if ("支出".equalsIgnoreCase(t) || "expense".equalsIgnoreCase(t)) {
                    columnRoles.put(i, ColumnRole.EXPENSE);
                } else if ("收入".equalsIgnoreCase(t) || "income".equalsIgnoreCase(t)) {
                    columnRoles.put(i, ColumnRole.INCOME);
                } else if ("转账".equalsIgnoreCase(t) || "transfer".equalsIgnoreCase(t)) {
                    columnRoles.put(i, ColumnRole.TRANSFER);
                } else if ("转入".equalsIgnoreCase(t) || "transfer in".equalsIgnoreCase(t)) {
                    columnRoles.put(i, ColumnRole.IN);
                } else if ("转出".equalsIgnoreCase(t) || "transfer out".equalsIgnoreCase(t)) {
                    columnRoles.put(i, ColumnRole.OUT);
                } else {
                    // If the first grid cell mentions either payment service, unrecognised records
                    // become EXPENSE whatever their sign.
                    if (hasAlipayAccount()) {
                        columnRoles.put(i, ColumnRole.EXPENSE);
                        continue;
                    } else if (hasWeixinAccount()) {
                        columnRoles.put(i, ColumnRole.EXPENSE);
                        continue;
                    }

                    String accountOut = readText(list, ColumnKey.OUT);
                    String accountIn = readText(list, ColumnKey.IN);
                    // A record with both outgoing and incoming accounts filled is a TRANSFER;
                    // otherwise the sign decides, as the existing comments describe. Example:
                    // amounts -20 and 35 give EXPENSE and INCOME, while 20 and 35 both give
                    // EXPENSE.
                    if (TextUtils.isEmpty(accountOut) || TextUtils.isEmpty(accountIn)) {
                        NameAmount amount = readAmount(list);
                        // Throws and aborts the whole parse if a valid record has no readable
                        // amount.
                        if (amount == null) {
                            throw new RuntimeException("Amount column is null:" + i);
                        }
                        if (amount.amount >= 0 && !allAmountsNonNegative) {
                            //存在负数金额时，非负金额视为收入。
                            columnRoles.put(i, ColumnRole.INCOME);
                        } else {
                            //金额全部非负时都视为支出，否则负数金额视为支出。
                            columnRoles.put(i, ColumnRole.EXPENSE);
                        }
                    } else {
                        columnRoles.put(i, ColumnRole.TRANSFER);
                    }
                }
            }
        }
    }

    /***
     * 检查所有数据是否都非负
     */
    private boolean allAmountsNonNegative() {
        // True when the range is empty or holds no negative amount among valid columns; zero
        // counts as non-negative.
        for (int i = firstColumn; i <= lastColumn && i >= 0; i++) {
            if (columnRoles.get(i) == ColumnRole.INVALID) {
                continue;
            }
            List<Cell2> list = getList(i);
            NameAmount amount = readAmount(list);
            if (amount != null && amount.amount < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * A String becomes a parsed cell; any other object is cast to long and stored as a DATE cell.
     * The cell takes the current version as its column and the current position as its row.
     */
    public void addCell(Object obj) {
        Cell2 cell;
        if (obj instanceof String) {
            cell = new Cell2(getVersion(), getPosition(), (String) obj);
        } else {
            cell = new Cell2(getVersion(), getPosition(), (long) obj);
        }
        List<Cell2> vlist = primaryLists.get(version);
        if (vlist == null) {
            vlist = new ArrayList<>();
            primaryLists.put(version, vlist);
        }
        vlist.add(cell);

        // Pads the row list with NULL cells for the columns it has not seen, so index equals
        // column. Example: a row first reached at column 2 gets NULL cells for columns 0 and 1.
        List<Cell2> plist = secondaryLists.get(position);
        if (plist == null) {
            plist = new ArrayList<>();
            secondaryLists.put(position, plist);
        }
        for (int i = plist.size(); i < version; i++) {
            plist.add(new Cell2(i, getPosition(), null));
        }
        plist.add(cell);
        // Only position moves here; version is not changed by this method.
        position++;
    }

    /**
     * The order matters: rowCount and the first exclusions feed the group picks, the amount pick
     * sets the record range that findLabelColumn needs, and the label maps supply the keys
     * assignRoles reads. No field is reset, so a second call builds on the first call's state.
     */
    public void parse() {
        markInvalidColumns();
        pickDateGroup();
        pickAmountGroup();
        findLabelColumn();
        mapCategory();
        mapAccount();
        mapType();
        mapNote();
        mapProject();
        mapMerchant();
        mapTag();
        assignRoles();
    }

    /**
     * lastIn is the last record kept in the result; a following transfer with exactly the same
     * absolute amount may be merged into it instead of being added.
     */
    public List<ImportRecord2> buildRecords() {
        List<ImportRecord2> result = new ArrayList<>();
        ImportRecord2 lastIn = null;
        for (int i = firstColumn; i >= 0 && i <= lastColumn; i++) {
            if (columnRoles.get(i) == ColumnRole.INVALID) {
                continue;
            }
            List<Cell2> cellList = getList(i);
            ImportRecord2 record = buildRecord(i, cellList);
            if (record == null) {
                continue;
            }
            if (lastIn != null && lastIn.type == TransactionType.TRANSFER && record.type == TransactionType.TRANSFER
                    && Math.abs(lastIn.amount) == Math.abs(record.amount)) {
                // Example: an OUT record of 100 followed by an IN record of -100 copies the second
                // record's accountIn into the first and drops the second.
                if (lastIn.transferOut && record.transferIn) {
                    lastIn.accountIn = record.accountIn;
                    lastIn = null;
                    continue;
                }
                if (lastIn.transferIn && record.transferOut) {
                    lastIn.accountOut = record.accountOut;
                    lastIn = null;
                    continue;
                }
                // Two transfers with accounts, not both going the same way, become one: the
                // earlier account is the source and the later account the destination.
                if (!TextUtils.isEmpty(lastIn.account) && !TextUtils.isEmpty(record.account)
                        && !(lastIn.transferOut && record.transferOut) && !(lastIn.transferIn && record.transferIn)) {
                    lastIn.accountOut = lastIn.account;
                    lastIn.accountIn = record.account;
                    lastIn.account = null;
                    // Clearing lastIn after a merge stops a third matching record from merging
                    // into the pair that is already complete.
                    lastIn = null;
                    continue;
                }
            }
            result.add(record);
            lastIn = record;
        }
        return result;
    }

    /**
     * Looks only at the text of getItem(0, 0) for the substring 支付宝; assignRoles and buildRecord
     * use the result as a hint about the source format.
     */
    public boolean hasAlipayAccount() {
        Cell2 cell = getItem(0, 0);
        if (cell != null && cell.text != null && cell.text.contains("支付宝")) {
            return true;
        }
        return false;
    }

    /**
     * Same check on getItem(0, 0), for the substring 微信.
     */
    public boolean hasWeixinAccount() {
        Cell2 cell = getItem(0, 0);
        if (cell != null && cell.text != null && cell.text.contains("微信")) {
            return true;
        }
        return false;
    }

}
