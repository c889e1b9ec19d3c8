/*
 * Holds a flat list of filter entries with selection state, chosen by value or by entry equality,
 * in single- or multi-select mode. Selection changes made through selectValue, selectByValue and
 * selectItem call the protected onChanged hook. A summary and JSON output that holds only the
 * selected entries are built from the same list.
 */
package bravevex.lonicera.datefilter.range;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.util.CommonUtils;
import bravevex.lonicera.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 列表类型的查询条件
 */
public class ListFilter implements Serializable, Cloneable {

    private List<FilterItem> values = new ArrayList<FilterItem>();

    private final String title;

    /**
     * Defaults to true, but a missing JSON key gives false.
     */
    private boolean allowMultiSelect = true;

    public ListFilter(String title) {
        this.title = title;
    }

    /**
     * Entries are added directly, so duplicates in the JSON are kept, unlike with addItem.
     */
    public ListFilter(JSONObject json) throws JSONException {
        this.title = json.optString("title");
        this.allowMultiSelect = json.optBoolean("allowMultiSelect");
        JSONArray array = json.optJSONArray("values");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonItem = array.getJSONObject(i);
                this.values.add(new FilterItem(jsonItem));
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
     * 按id将该项设置为选中状态
     *
     * @param value
     */
    public void selectByValue(Object value) {
        // selectValue already calls onChanged, so each call here runs the hook twice.
        selectValue(value.toString());
        onChanged();
    }

    /**
     * 按id将该项设置为选中状态
     *
     * @param id
     */
    public void selectValue(String id) {
        // In single-select mode entries that do not match are cleared, so an unknown id clears all
        // selections.
        for (int i = 0; i < values.size(); i++) {
            FilterItem item = values.get(i);
            if (CommonUtils.equal(item.getValue(), id)) {
                item.setSelected(true);
            } else if (!isAllowMultiSelect()) {
                item.setSelected(false);
            }
        }
        onChanged();
    }

    /**
     * 按id移除该项
     *
     * @param id
     */
    public void deselectByValue(String id) {
        // Removes the first entry whose value matches, instead of clearing its selection. It does
        // not call onChanged.
        for (int i = 0; i < values.size(); i++) {
            FilterItem item = values.get(i);
            if (CommonUtils.equal(item.getValue(), id)) {
                values.remove(i);
                break;
            }
        }
    }


    /**
     * 将这些条目设置为选中
     *
     * @param items
     */
    public void addItems(List<FilterItem> items) {
        // Selects existing entries equal to the given ones, calling onChanged once per item.
        // Unknown entries are not added.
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
    public void mergeFrom(ListFilter source) {
        if (source == null) {
            return;
        }
        // Copies the source's selection onto this list's entries by value.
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
        for (int i = 0; i < values.size(); i++) {
            FilterItem valueItem = values.get(i);
            // In single-select mode an argument with no match clears every selection.
            if (valueItem.equals(item)) {
                valueItem.setSelected(true);
            } else if (!isAllowMultiSelect()) {
                valueItem.setSelected(false);
            }
        }
        onChanged();
    }

    public void deselectValue(Object value) {
        deselectByValue(value.toString());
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
        // An entry whose value is already present is ignored.
        if (values.contains(item)) {
            return;
        }
        values.add(item);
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
     * 判断条目是否选中
     *
     * @param value
     * @return
     */
    public boolean isSelectedValue(Object value) {
        for (int i = 0; i < values.size(); i++) {
            FilterItem item = values.get(i);
            // Only selected entries can match. A null value throws from toString.
            if (item.isEnabled() && CommonUtils.equal(item.getValue(), value.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 返回选择的条目
     *
     * @return
     */
    public List<FilterItem> getSelectedItems() {
        List<FilterItem> selectedItems = new ArrayList<FilterItem>();
        for (int i = 0; i < values.size(); i++) {
            FilterItem item = values.get(i);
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
        for (int i = 0; i < values.size(); i++) {
            FilterItem item = values.get(i);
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
     * 返回所有的条目
     *
     * @return
     */
    public List<FilterItem> getItems() {
        // Returns the list object the filter uses itself, so changes made by the caller change the
        // filter.
        return values;
    }

    /**
     * 获取条目总数
     *
     * @return
     */
    public int getItemCount() {
        return this.values.size();
    }

    /**
     * 清空选择
     */
    public void clearSelection() {
        // Does not call onChanged.
        for (int i = 0; i < values.size(); i++) {
            FilterItem item = values.get(i);
            item.setSelected(false);
        }
    }

    /**
     * 改变后调用
     */
    protected void onChanged() {

    }

    /**
     * 转变为json，只包含选中的条目
     *
     * @return
     * @throws JSONException
     */
    public JSONObject toJson() throws JSONException {
        // Only selected entries are written, so a filter rebuilt from this JSON holds only those.
        JSONObject json = new JSONObject();
        json.put("title", title);
        json.put("allowMultiSelect", allowMultiSelect);
        if (values != null && !values.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < values.size(); i++) {
                FilterItem item = values.get(i);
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

    public ListFilter copy() {
        try {
            // Replaces the shared list with copies of each entry, so selection in the copy is
            // independent of the original.
            ListFilter copy = (ListFilter) super.clone();
            copy.values = new ArrayList<FilterItem>();
            if (!values.isEmpty()) {
                for (int i = 0; i < values.size(); i++) {
                    copy.values.add(values.get(i).copy());
                }
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return values.toString();
    }

}
