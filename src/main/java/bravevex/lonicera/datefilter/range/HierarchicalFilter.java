/*
 * Holds a two-level set of filter entries with selection state. allValues keeps every entry once,
 * in insertion order. Entries without a parent go into the top-level list, and the rest are
 * grouped by their parent value. getValuesByParent pairs each top-level entry with the group keyed
 * by its own value. Selection, summary and JSON work on allValues, and toJson writes only the
 * selected entries.
 */
package bravevex.lonicera.datefilter.range;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.util.CommonUtils;
import bravevex.lonicera.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分层类型的选择
 */
public class HierarchicalFilter implements Serializable, Cloneable {

    // 列表显示的数据
    private List<FilterItem> values = new ArrayList<FilterItem>();

    // 不平铺显示的子数据
    private Map<String, List<FilterItem>> valuesByParent = new LinkedHashMap<String, List<FilterItem>>();

    // 所有的数据
    private List<FilterItem> allValues = new ArrayList<FilterItem>();

    /**
     * Used as the word in summaries and stored in JSON.
     */
    private final String title;

    /**
     * Defaults to true, but the JSON constructor's optBoolean gives false when the key is missing.
     */
    private boolean allowMultiSelect = true;

    public HierarchicalFilter(String title) {
        this.title = title;
    }

    /**
     * Rebuilds the filter through addItem, so parent grouping is restored. toJson saves only
     * selected entries, so a restored filter holds just those.
     */
    public HierarchicalFilter(JSONObject json) throws JSONException {
        this.title = json.optString("title");
        this.allowMultiSelect = json.optBoolean("allowMultiSelect");
        JSONArray array = json.optJSONArray("values");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonItem = array.getJSONObject(i);
                addItem(new FilterItem(jsonItem));
            }
        }
    }

    public void setAllowMultiSelect(boolean allowMultiSelect) {
        this.allowMultiSelect = allowMultiSelect;
    }

    public boolean isAllowMultiSelect() {
        return allowMultiSelect;
    }

    public String getTitle() {
        return title;
    }

    /**
     * 获取摘要
     *
     * @return
     */
    public String getSummary() {
        // No selection gives the all-of text, one selection gives its long name, and more than one
        // gives the title with the count.
        List<FilterItem> selectedItems = getSelectedItems();
        if (selectedItems == null || selectedItems.isEmpty()) {
            return StringUtils.formatAllOf(title);
        }
        if (selectedItems.size() == 1) {
            return selectedItems.get(0).getLongName();
        }
        return StringUtils.formatNumberOf(title, selectedItems.size());
    }

    /**
     * 按id将该项设置为选中状态
     *
     * @param value
     */
    public void selectByValue(Object value) {
        // Matches by string value. In single-select mode every other entry is cleared, so a value
        // with no match clears all selections. A null value throws from toString.
        for (int i = 0; i < allValues.size(); i++) {
            FilterItem item = allValues.get(i);
            if (CommonUtils.equal(item.getValue(), value.toString())) {
                item.setSelected(true);
            } else if (!isAllowMultiSelect()) {
                item.setSelected(false);
            }
        }
    }

    /**
     * 将这些条目设置为选中
     *
     * @param items
     */
    public void addItems(List<FilterItem> items) {
        // Selects existing entries equal to the given ones. Entries not already present are not
        // added.
        if (items == null || items.isEmpty()) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            FilterItem item = items.get(i);
            selectItem(item);
        }
    }

    /**
     * 将源中的选择条目选中
     *
     * @param source
     */
    public void mergeFrom(HierarchicalFilter source) {
        if (source == null) {
            return;
        }
        // Copies the source's selection by value onto this filter's own entries.
        addItems(source.getSelectedItems());
    }

    /**
     * 将该条目设置为选中状态
     *
     * @param item
     */
    public void selectItem(FilterItem item) {
        if (item == null) {
            throw new IllegalArgumentException("Value is null.");
        }
        for (int i = 0; i < allValues.size(); i++) {
            FilterItem valueItem = allValues.get(i);
            // Selection goes onto this filter's stored instance, not the argument. In
            // single-select mode an argument with no match clears every selection.
            if (valueItem.equals(item)) {
                valueItem.setSelected(true);
            } else if (!isAllowMultiSelect()) {
                valueItem.setSelected(false);
            }
        }
    }

    /**
     * 加入数据
     *
     * @param item
     */
    public void addItem(FilterItem item) {
        if (item == null) {
            throw new IllegalArgumentException("value is null.");
        }
        // Keeps the first entry for a value and ignores later duplicates, even if they name a
        // different parent.
        if (allValues.contains(item)) {
            return;
        }
        allValues.add(item);

        List<FilterItem> dest = null;
        if (!item.hasParent()) {
            dest = values;
        } else {
            // The group is created when its first child arrives. A LinkedHashMap keeps groups in
            // arrival order.
            List<FilterItem> items = valuesByParent.get(item.getParent());
            if (items == null) {
                items = new ArrayList<FilterItem>();
                valuesByParent.put(item.getParent(), items);
            }
            dest = items;
        }
        dest.add(item);
    }

    /**
     * 按父类的树状结构返回数据
     *
     * @return
     */
    public LinkedHashMap<FilterItem, List<FilterItem>> getValuesByParent() {
        // Returns null rather than an empty map when there are no top-level entries.
        if (values.isEmpty()) {
            return null;
        }
        LinkedHashMap<FilterItem, List<FilterItem>> valuesByParent = new LinkedHashMap<FilterItem, List<FilterItem>>();
        for (int i = 0; i < values.size(); i++) {
            FilterItem item = values.get(i);
            // Children are looked up by the top-level entry's value. A top-level entry with no
            // children maps to null.
            valuesByParent.put(item, this.valuesByParent.get(item.getValue()));
        }
        return valuesByParent;
    }


    /**
     * 返回选中的条目
     *
     * @return
     */
    public List<FilterItem> getSelectedItems() {
        // Results follow insertion order.
        List<FilterItem> selectedItems = new ArrayList<FilterItem>();
        for (int i = 0; i < allValues.size(); i++) {
            FilterItem item = allValues.get(i);
            if (item.isEnabled()) {
                selectedItems.add(item);
            }
        }
        return selectedItems;
    }

    /**
     * 获取选择的条目总数
     *
     * @return
     */
    public int getSelectedCount() {
        int count = 0;
        for (int i = 0; i < allValues.size(); i++) {
            FilterItem item = allValues.get(i);
            if (item.isEnabled()) {
                count++;
            }
        }
        return count;
    }

    /**
     * 是否存在选择
     *
     * @return
     */
    public boolean hasSelected() {
        int selectedCount = getSelectedCount();
        return selectedCount > 0;
    }

    /**
     * 清空选择
     */
    public void clearSelection() {
        for (int i = 0; i < allValues.size(); i++) {
            FilterItem item = allValues.get(i);
            item.setSelected(false);
        }
    }

    /**
     * 转变为json，只包含选中的条目
     *
     * @return
     * @throws JSONException
     */
    public JSONObject toJson() throws JSONException {
        // Unselected entries are skipped. If there are entries but none are selected, an empty
        // "values" array is still written.
        JSONObject json = new JSONObject();
        json.put("title", title);
        json.put("allowMultiSelect", allowMultiSelect);
        if (allValues != null && !allValues.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < allValues.size(); i++) {
                FilterItem item = allValues.get(i);
                if (!item.isEnabled()) {
                    continue;
                }
                JSONObject itemJson = item.toJson();
                jsonArray.put(itemJson);
            }
            json.put("values", jsonArray);
        }
        return json;
    }

    @Override
    public Object clone() {
        return copy();
    }

    public HierarchicalFilter copy() {
        try {
            // super.clone shares the collections, so they are replaced and refilled through
            // addItem with copied entries. This rebuilds the grouping, and selecting in the copy
            // leaves the original unchanged.
            HierarchicalFilter copy = (HierarchicalFilter) super.clone();
            copy.values = new ArrayList<FilterItem>();
            copy.valuesByParent = new HashMap<String, List<FilterItem>>();
            copy.allValues = new ArrayList<FilterItem>();
            if (!allValues.isEmpty()) {
                for (int i = 0; i < allValues.size(); i++) {
                    copy.addItem(allValues.get(i).copy());
                }
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return allValues.toString();
    }

}
