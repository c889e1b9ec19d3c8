/*
 * Collects ChartItems for one chart and keeps the views a chart and its list need: items in chart
 * order, countable items in listItems, a key index used to merge duplicates, and, when grouped, a
 * child list per parent key. Callers set the flags first, because addItem reads grouped and
 * setBaseline reads fillMissing and the matching flags. They then feed every item through addItem,
 * and only after that call setBaseline, updateRatios, the sort methods and assignColors, since
 * each of these reads what addItem has built. setBaseline pairs this data's items with an earlier
 * ChartData so that items and totals can report change ratios.
 */
package bravevex.lonicera.datefilter;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.f.stat.TransactionStat;
import bravevex.lonicera.util.ColorUtils;

public class ChartData {
    //数值基准
    private ChartData baseline;
    //总和
    private double total = 0;
    //是否设定了数值基准
    private boolean baselineSet = false;
    //数值基准总和
    private double baselineTotal = 0;
    //分组键到子项的映射
    private Map<String, List<ChartItem>> groupMap = new HashMap<>();
    //可计数项的键值映射
    private Map<String, ChartItem> itemMap = new HashMap<>();

    //图表数据
    private List<ChartItem> items = new ArrayList<>();
    //列表数据
    private List<ChartItem> listItems = new ArrayList<>();

    //是否是精简模式
    private boolean compact = false;
    //是否分组
    private boolean grouped = false;

    /**
     * When this or includeExtra is set, findMatchingItem falls back to matching by list position
     * if no item has the same key; either flag alone is enough.
     */
    private boolean includeMissing = false;
    private boolean includeExtra = false;
    //是否填补缺失的项
    private boolean fillMissing = false;
    //图表类型
    private ChartType chartType = ChartType.AUTO;
    //倾向于采用条形图
    private boolean preferBar = false;
    //是否显示数字
    private boolean showNumbers = false;

    //颜色的索引
    private Map<String, Integer> indexMap = new LinkedHashMap<>();
    //项的总数
    private int itemCount = 0;
    //项点击监听器
    private ItemClickListener itemClickListener;
    //值的显示格式化方式
    private ValueFormatter valueFormatter;
    //关联的索引
    private ChartIndexer indexer;
    //关联的报表
    private ReportConfig report;

    /**
     * Looks the item up in other by key first. Only when that fails and a matching flag is set, it
     * finds the item's position in this data's items list and returns other's item at that same
     * position. indexOf matches by key, because ChartItem.equals compares keys. Example: an item
     * at position 2 gets other's third item when other has at least three items, and null when
     * other has two.
     */
    private ChartItem findMatchingItem(ChartData other, ChartItem item) {
        ChartItem matching = other.getItemByKey(item.getKey());
        if (matching != null) {
            return matching;
        }
        if (!includeMissing && !includeExtra) {
            return null;
        }

        // 按位置回退匹配
        int index = items.indexOf(item);
        if (index < 0 || index >= other.getItems().size()) {
            return null;
        }
        return other.getItems().get(index);
    }

    /**
     * Returns the color value assignColors stored for the key, not a position. The key must have
     * been colored, since a missing key gives null and unboxing it throws NullPointerException.
     */
    public int getIndex(String key) {
        return indexMap.get(key);
    }

    public ReportConfig getReport() {
        return report;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public void sortItems(Comparator<ChartItem> comparator) {
        if (items.isEmpty()) {
            return;
        }
        Collections.sort(items, comparator);
    }

    public void setChartType(ChartType chartType) {
        this.chartType = chartType;
    }

    public void setReport(ReportConfig report) {
        this.report = report;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setIndexer(ChartIndexer indexer) {
        this.indexer = indexer;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    /**
     * Call after every addItem, because only items already in itemMap get a baseline value, and
     * items added later get none. addItem never puts non-countable items in itemMap, so they get
     * none either. The baseline must be non-null, since its total is read at once.
     */
    public void setBaseline(ChartData baseline) {
        this.baseline = baseline;
        this.baselineSet = true;
        this.baselineTotal = baseline.total;

        for (ChartItem item : this.itemMap.values()) {
            ChartItem matching = this.findMatchingItem(baseline, item);
            if (matching == null) {
                continue;
            }
            item.setBaselineValue(matching.getValue());
        }

        // With fillMissing, each baseline item that has no match here appears in the list as a
        // zero-valued, non-countable placeholder that carries the baseline value. It goes only
        // into listItems, so it changes neither total, the chart items nor key lookups.
        if (this.fillMissing) {
            for (ChartItem baseItem : baseline.getItemMap().values()) {
                ChartItem matching = this.findMatchingItem(this, baseItem);
                if (matching == null) {
                    ChartItem newItem = new ChartItem(baseItem.getKey(), baseItem.getLabel(), false, 0);
                    newItem.setDisplayName(baseItem.getDisplayName());
                    newItem.setGroupKey(baseItem.getGroupKey());
                    newItem.setBaselineValue(baseItem.getValue());
                    listItems.add(newItem);
                }
            }
        }
    }

    /**
     * An item whose key is already present is merged into the earlier one: its value and count are
     * added to that item, and to total unless that item is a grouped child, and its other fields
     * are dropped. Non-countable items are
     * never keyed, so each one is appended.
     */
    public void addItem(ChartItem item) {
        ChartItem existingItem = this.itemMap.get(item.getKey());
        if (existingItem != null) {
            existingItem.addValue(item.getValue());
            existingItem.addCount(item.getCount());
            if (!(existingItem.hasGroupKey() && this.grouped)) {
                this.total += item.getValue();
            }
            return;
        }

        if (item.isCountable()) {
            this.itemMap.put(item.getKey(), item);
        }

        // When grouped, a top-level item adopts the list stored under its own key as its children,
        // and a child joins the list stored under its group key. Either side creates the list if
        // it is absent, so children added before or after their parent end up in the same shared
        // list.
        if (this.grouped && item.isCountable()) {
            if (!item.hasGroupKey()) {
                List<ChartItem> subItems = this.groupMap.get(item.getKey());
                if (subItems == null) {
                    subItems = new ArrayList<>();
                    this.groupMap.put(item.getKey(), subItems);
                }
                item.setChildren(subItems);
            } else {
                List<ChartItem> subItems = this.groupMap.get(item.getGroupKey());
                if (subItems == null) {
                    subItems = new ArrayList<>();
                    this.groupMap.put(item.getGroupKey(), subItems);
                }
                subItems.add(item);
            }
        }

        // Grouped children stop here and stay out of the chart list, listItems and total, so total
        // sums top-level values only. Without grouping, an item that has a group key is handled as
        // top-level.
        if (item.hasGroupKey() && this.grouped) {
            return;
        }
        // Non-countable items still appear in the chart but are left out of listItems and total.
        this.items.add(item);
        if (item.isCountable()) {
            this.listItems.add(item);
            this.total += item.getValue();
        }
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public ChartItem getListItem(int position) {
        if (this.listItems == null) {
            return null;
        }
        return this.listItems.get(position);
    }

    public ChartItem getItemByKey(String key) {
        return this.itemMap.get(key);
    }

    /**
     * Returns null only when no baseline is set. If the baseline holds no matching item, a new
     * non-countable item with this item's key and label and a value of 0 is returned, and it is
     * not stored anywhere.
     */
    public ChartItem getBaselineItem(ChartItem item) {
        if (this.baseline == null) {
            return null;
        }

        ChartItem baselineItem = this.findMatchingItem(this.baseline, item);
        if (baselineItem != null) {
            return baselineItem;
        }

        baselineItem = new ChartItem(item.getKey(), item.getLabel(), false, 0);
        return baselineItem;
    }

    /**
     * Requests a palette of items.size() colors and maps each item's key to the color at its
     * position. If the palette returned is shorter, its last color is reused: with 5 items and 3
     * colors, the fourth and fifth items both get the third color. Items that share a key
     * overwrite one entry, so getColors can return fewer colors than there are items.
     */
    public void assignColors() {
        this.indexMap.clear();
        List<Integer> colors = ColorUtils.createPalette(LoniceraApplication.getInstance(), this.items.size());
        for (int i = 0; i < this.items.size(); i++) {
            ChartItem item = this.items.get(i);
            Integer color;
            if (i >= colors.size()) {
                color = colors.get(colors.size() - 1);
            } else {
                color = colors.get(i);
            }
            this.indexMap.put(item.getKey(), color);
        }
    }

    /**
     * Sorts the top-level list, then each parent's children. The children lists are the same
     * objects held in groupMap, so getChildren sees the new order too; the chart list keeps its
     * own order.
     */
    public void sortListItems(Comparator<ChartItem> comparator) {
        if (this.listItems.isEmpty()) {
            return;
        }
        Collections.sort(this.listItems, comparator);

        for (int i = 0; i < this.listItems.size(); i++) {
            ChartItem item = this.listItems.get(i);
            if (!item.hasChildren()) {
                continue;
            }
            Collections.sort(item.getChildren(), comparator);
        }
    }

    public void setGrouped(boolean grouped) {
        this.grouped = grouped;
    }

    public List<Integer> getColors() {
        return new ArrayList<>(this.indexMap.values());
    }

    public void setIncludeMissing(boolean includeMissing) {
        this.includeMissing = includeMissing;
    }

    public boolean containsItem(String name) {
        return this.itemMap.containsKey(name);
    }

    /**
     * Looks up the child list by key in groupMap, which addItem fills only while grouped.
     */
    public boolean hasChildren(ChartItem item) {
        List<ChartItem> childItems = this.groupMap.get(item.getKey());
        if (childItems == null) {
            return false;
        }
        return !childItems.isEmpty();
    }

    public int getChildCount(ChartItem item) {
        List<ChartItem> childItems = this.groupMap.get(item.getKey());
        if (childItems == null) {
            return 0;
        }
        return childItems.size();
    }

    public List<ChartItem> getItems() {
        return this.items;
    }

    public void setIncludeExtra(boolean includeExtra) {
        this.includeExtra = includeExtra;
    }

    public List<ChartItem> getListItems() {
        if (this.listItems == null) {
            return null;
        }

        return this.listItems;
    }

    /**
     * Returns the live list stored under the key, or null when there is none; changing it changes
     * this data's grouping.
     */
    public List<ChartItem> getChildren(ChartItem item) {
        return this.groupMap.get(item.getKey());
    }

    public void setFillMissing(boolean fillMissing) {
        this.fillMissing = fillMissing;
    }

    public int getListCount() {
        if (this.listItems == null) {
            return 0;
        }
        return this.listItems.size();
    }

    public void setPreferBar(boolean preferBar) {
        this.preferBar = preferBar;
    }

    public ChartData getBaseline() {
        return this.baseline;
    }

    public void setShowNumbers(boolean showNumbers) {
        this.showNumbers = showNumbers;
    }

    /**
     * True when the chart list holds no countable item, which includes an empty list. Placeholders
     * from setBaseline sit only in listItems and are not checked.
     */
    public boolean hasNoValues() {
        for (int i = 0; i < this.items.size(); i++) {
            ChartItem item = this.items.get(i);
            if (item.isCountable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Call after all items are added. Each list item's ratio, and each of its children's ratios,
     * is its value over the grand total. Example: with a total of 200, a parent worth 80 and its
     * child worth 30 get 0.4 and 0.15. With a total of 0, every ratio keeps its previous value.
     */
    public void updateRatios() {
        for (int i = 0; i < this.listItems.size(); i++) {
            ChartItem item = this.listItems.get(i);
            item.computeRatios(this.total);
        }
    }

    public boolean isCompact() {
        return this.compact;
    }

    public double getTotal() {
        return this.total;
    }

    public double getBaselineTotal() {
        return this.baselineTotal;
    }

    public boolean isBaselineSet() {
        return this.baselineSet;
    }

    /**
     * True exactly when getChangeRatio can divide: a baseline was set and its total is not zero.
     */
    public boolean hasRatio() {
        if (!this.baselineSet) {
            return false;
        }
        return this.baselineTotal != 0;
    }

    /**
     * Normally divides the change by the baseline's magnitude, so a rise reads positive even from
     * a negative baseline. With a reversed sign it divides by the signed baseline instead.
     * Example: a total of -150 against a baseline of -100 gives -0.5 normally and 0.5 reversed.
     */
    public double getChangeRatio() {
        if (!this.baselineSet || this.baselineTotal == 0) {
            return 0;
        }
        if (!isReversedSign()) {
            return (this.total - this.baselineTotal) / Math.abs(this.baselineTotal);
        } else {
            return (this.total - this.baselineTotal) / this.baselineTotal;
        }
    }

    /**
     * True only when a report is set, its isPercentMeasure is true, and it is a TransactionStat
     * whose isExpenseOnly is true.
     */
    public boolean isReversedSign() {
        return this.report != null && this.report.isPercentMeasure() && this.report instanceof TransactionStat
                && ((TransactionStat) this.report).isExpenseOnly();
    }

    public Map<String, ChartItem> getItemMap() {
        return this.itemMap;
    }

    /**
     * Divides total by itemCount, which setItemCount may set. If itemCount is 0 or less, the chart
     * list's size is used and stored, so items added afterwards do not change the divisor.
     * Example: a total of 300 over 4 items with no count set gives 75; an empty chart list gives
     * 0.
     */
    public double getAverage() {
        if (this.items.isEmpty()) {
            return 0;
        }

        if (this.itemCount <= 0) {
            this.itemCount = this.items.size();
        }
        return this.total / (double) this.itemCount;
    }

    /**
     * An explicit type is returned as it is. AUTO becomes PIE unless bars are preferred; then up
     * to 12 chart items give BAR, and 13 or more give LINE.
     */
    public ChartType getEffectiveChartType() {
        if (chartType == ChartType.AUTO) {
            if (this.preferBar) {
                if (this.items.size() > 12) {
                    return ChartType.LINE;
                } else {
                    return ChartType.BAR;
                }
            } else {
                return ChartType.PIE;
            }
        } else {
            return this.chartType;
        }
    }

    public boolean isShowNumbers() {
        return showNumbers;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("chart:");
        s.append(this.items.toString());
        s.append("list:");
        s.append(this.listItems.toString());
        return s.toString();
    }

    public ItemClickListener getItemClickListener() {
        return itemClickListener;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public ChartIndexer getIndexer() {
        return this.indexer;
    }

    public interface ItemClickListener {

        /**
         * 点击回调
         *
         * @param context 上下文
         * @param report  报表配置
         * @param item    报表项
         */
        void onItemClick(Activity context, ReportConfig report, ChartItem item);
    }

    public interface ValueFormatter {

        /**
         * 格式化为文字
         *
         * @param value 值
         * @return 文字
         */
        String formatValue(double value);
    }

    public interface ChartIndexer {

        /**
         * 返回整个图表的颜色
         *
         * @return 颜色
         */
        int getColor();


        /**
         * 返回指定值对应的颜色
         *
         * @param value 值
         * @return 颜色
         */
        int getColorOf(double value);


        /**
         * 返回指定变化对应的颜色
         *
         * @param from 开始
         * @param to   结束
         */
        int getColorOfChange(double from, double to);
    }

}
