/*
 * Holds a list of date filters of which at most one is meant to be selected. It offers selection
 * by type or by matching filter, lookup of the selected filter, and JSON conversion. Membership
 * checks rely on DateFilter equality; containsType and removeType build a fresh DateFilter from
 * the type alone to test against stored items. toJson writes only the selected filters under
 * "values", and the JSON constructor reads back whatever that array holds, so a round trip keeps
 * just the selected filter. copy and clone give each copy its own DateFilter objects.
 */
package bravevex.lonicera.datefilter.range;

import android.content.Context;

import bravevex.lonicera.datefilter.StatDateRange;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日期范围等筛选器集合，其中只能有一项被选中
 */
public class ScopeSet implements Serializable, Cloneable {
    private List<DateFilter> items = new ArrayList<>();

    public ScopeSet() {
    }

    public ScopeSet(JSONObject jsonObject) throws JSONException {
        // optJSONArray returns null when "values" is missing, which is what toJson produces for an
        // empty set, so the list stays empty instead of failing.
        JSONArray itemArray = jsonObject.optJSONArray("values");
        if (itemArray != null) {
            for (int i = 0; i < itemArray.length(); i++) {
                JSONObject object = itemArray.getJSONObject(i);
                DateFilter scope = new DateFilter(object);
                items.add(scope);
            }
        }
    }

    /**
     * 获取标签，返回被选中的过滤器的标签
     */
    public String getLabel(Context context) {
        DateFilter selected = getSelected();
        if (selected == null) {
            return null;
        }
        return selected.getLabel(context);
    }

    /**
     * 获取支持的日期范围筛选类型
     */
    public List<StatDateRange> getAvailableScopes() {
        // Each supported type adds its StatDateRange entries. The month, week and day range types
        // each add two: a preset window and a custom selection.
        List<StatDateRange> scopes = new ArrayList<>();
        if (containsType(DateFilter.DateType.ALL)) {
            scopes.add(StatDateRange.ALL);
        }
        if (containsType(DateFilter.DateType.BY_YEAR)) {
            scopes.add(StatDateRange.THIS_YEAR);
        }
        if (containsType(DateFilter.DateType.BY_QUARTER)) {
            scopes.add(StatDateRange.THIS_QUARTER);
        }
        if (containsType(DateFilter.DateType.BY_MONTH)) {
            scopes.add(StatDateRange.THIS_MONTH);
        }
        if (containsType(DateFilter.DateType.BY_WEEK)) {
            scopes.add(StatDateRange.THIS_WEEK);
        }

        if (containsType(DateFilter.DateType.RANGE_YEAR)) {
            scopes.add(StatDateRange.SELECT_RANGE_YEAR);
        }
        if (containsType(DateFilter.DateType.RANGE_QUARTER)) {
            scopes.add(StatDateRange.SELECT_RANGE_QUARTER);
        }
        if (containsType(DateFilter.DateType.RANGE_MONTH)) {
            scopes.add(StatDateRange.LAST_12_MONTHS);
            scopes.add(StatDateRange.SELECT_RANGE_MONTH);
        }
        if (containsType(DateFilter.DateType.RANGE_WEEK)) {
            scopes.add(StatDateRange.LAST_6_WEEKS);
            scopes.add(StatDateRange.SELECT_RANGE_WEEK);
        }
        if (containsType(DateFilter.DateType.RANGE_DAY)) {
            scopes.add(StatDateRange.LAST_30_DAYS);
            scopes.add(StatDateRange.SELECT_RANGE_DAY);
        }

        // Sorting by labelIndex fixes the final order, so the order of the checks above does not
        // matter.
        Collections.sort(scopes, new Comparator<StatDateRange>() {
            @Override
            public int compare(StatDateRange o1, StatDateRange o2) {
                return Integer.compare(o1.labelIndex, o2.labelIndex);
            }
        });

        return scopes;
    }

    /**
     * 复制选中的过滤器
     */
    public void copyFrom(ScopeSet other) {
        if (other == null) {
            return;
        }
        DateFilter selected = other.getSelected();
        // If other has nothing selected, this passes null and leaves the current selection
        // unchanged.
        selectItem(selected);
    }

    /**
     * 根据范围过滤器类型，选择指定类型的过滤器
     */
    public void selectType(DateFilter.DateType type) {
        if (type == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            DateFilter item = items.get(i);
            // Items of any other type are deselected, so a type that is not in the list leaves
            // nothing selected.
            if (item.type == type) {
                item.setSelected(true);
            } else {
                item.setSelected(false);
            }
        }
    }

    /**
     * 选择指定的日期范围过滤器，为单选
     */
    public void selectItem(DateFilter filter) {
        if (filter == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            DateFilter item = items.get(i);
            // The matching item keeps its own place in the list but takes over the given filter's
            // state through copyFrom. If no item matches, all items end up deselected.
            if (item.equals(filter)) {
                item.setSelected(true);
                item.copyFrom(filter);
            } else {
                item.setSelected(false);
            }
        }
    }

    /**
     * 获取被选中的一个过滤器，为单选
     */
    public DateFilter getSelected() {
        // Returns the first selected item in list order, or null when none is selected.
        for (int i = 0; i < items.size(); i++) {
            DateFilter item = items.get(i);
            if (item.isSelected()) {
                return item;
            }
        }
        return null;
    }

    /**
     * 添加日期范围过滤器，已存在时忽略
     */
    public void addItem(DateFilter filter) {
        if (filter == null) {
            throw new IllegalArgumentException("value is null.");
        }
        // Duplicates are found by equals, not by identity, so a second filter equal to an existing
        // one is dropped.
        if (items.contains(filter)) {
            return;
        }
        items.add(filter);
    }

    /**
     * 列表中是否包含指定类型的日期范围过滤器
     */
    public boolean containsType(DateFilter.DateType type) {
        // Returns true when any stored item equals a filter built from the type alone.
        return items.contains(new DateFilter(type));
    }

    /**
     * 获取选中数量，为单选时，只会返回0或者1
     */
    public int getSelectedCount() {
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            DateFilter item = items.get(i);
            if (item.isSelected()) {
                count++;
            }
        }
        return count;
    }

    /**
     * 移除指定类型的日期范围过滤器
     */
    public void removeType(DateFilter.DateType type) {
        if (type == null) {
            return;
        }
        items.remove(new DateFilter(type));
    }

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * 判断当前是否有过滤器被选中，一个过滤器被选中时为true
     */
    public boolean hasSelection() {
        return getSelectedCount() > 0;
    }

    /**
     * 转成json格式
     */
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        if (items != null && !items.isEmpty()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < items.size(); i++) {
                DateFilter item = items.get(i);
                if (!item.isSelected()) {
                    continue;//筛选的过滤器被选中时才记录下来
                }
                array.put(item.toJson());
            }
            // An empty array is still written when the set has items but none of them is selected.
            object.put("values", array);
        }
        return object;
    }

    /**
     * 复制
     */
    public ScopeSet copy() {
        try {
            ScopeSet copy = (ScopeSet) super.clone();
            // super.clone shares the list, so it is replaced with a new list of per-item copies;
            // without this, selecting on the copy would also change this set.
            copy.items = new ArrayList<>();
            if (!items.isEmpty()) {
                for (int i = 0; i < items.size(); i++) {
                    copy.items.add(items.get(i).copy());
                }
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
