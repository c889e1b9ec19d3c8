/*
 * Holds one chart entry: a fixed key and label, a mutable value, count and ratio, an optional
 * baseline value for change rates, and, for grouped data, either a group key or a children list.
 * Identity rests on the key alone, which lets lists find and compare items by key.
 */
package bravevex.lonicera.datefilter;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.util.CommonUtils;

public class ChartItem implements Cloneable {
    private final String key;
    private final String label;

    private String displayName;
    private double value;
    private double ratio;
    private double baselineValue;
    private boolean hasBaseline = false;
    private final boolean countable;
    private String groupKey;
    private List<ChartItem> children;
    private int count = 0;

    /**
     * displayName starts as the label; count, ratio and the baseline start unset.
     */
    public ChartItem(String key, String label, boolean countable, double value) {
        this.key = key;
        this.label = label;
        this.displayName = label;
        this.countable = countable;
        this.value = value;
    }

    /**
     * Returns 0 unless the item is countable, has a baseline, and that baseline is nonzero.
     * Normally it divides by the baseline's magnitude, and when reversed by its signed value: a
     * value of 50 against a baseline of -100 gives 1.5, or -1.5 reversed.
     */
    public double getChangeRate(boolean reversed) {
        if (!this.countable || !this.hasBaseline) {
            return 0;
        }
        if (this.baselineValue == 0) {
            return 0;
        }
        if (!reversed) {
            return (this.value - this.baselineValue) / Math.abs(this.baselineValue);
        } else {
            return (this.value - this.baselineValue) / this.baselineValue;
        }
    }

    public String getKey() {
        return key;
    }

    public void addValue(double value) {
        this.value += value;
    }

    public void addCount(int count) {
        this.count += count;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public void setChildren(List<ChartItem> children) {
        this.children = children;
    }

    /**
     * Adds value, count, baseline value and ratio. Other's children are appended only when both
     * items have a list; hasBaseline, the names and the group key stay as they are.
     */
    public void mergeFrom(ChartItem other) {
        this.value += other.value;
        this.count += other.count;
        this.baselineValue += other.baselineValue;
        this.ratio += other.ratio;
        if (this.children != null && other.children != null) {
            this.children.addAll(other.children);
        }
    }

    public String getLabel() {
        return label;
    }

    /**
     * Called from ChartData.updateRatios. Children are measured against the same grand total, not
     * against the parent's value. A zero total or a non-countable item leaves the ratios
     * unchanged.
     */
    void computeRatios(double total) {
        if (!this.countable) {
            return;
        }
        if (total == 0) {
            return;
        }
        this.ratio = this.value / total;
        if (!this.hasChildren()) {
            return;
        }

        for (int i = 0; i < this.children.size(); i++) {
            ChartItem child = this.children.get(i);
            child.ratio = child.value / total;
        }
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Marks the baseline as set, which getChangeRate and isComparable test; a baseline of 0 still
     * counts as set.
     */
    public void setBaselineValue(double baselineValue) {
        this.baselineValue = baselineValue;
        this.hasBaseline = true;
    }

    public boolean isCountable() {
        return countable;
    }

    @Override
    public Object clone() {
        return copy();
    }

    public double getValue() {
        return value;
    }

    public boolean hasGroupKey() {
        return !TextUtils.isEmpty(this.groupKey);
    }

    /**
     * Equality and hashCode use only the key, so List.indexOf and contains treat items with the
     * same key as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ChartItem other = (ChartItem) obj;
        return CommonUtils.equal(this.key, other.key);
    }

    public String getGroupKey() {
        return groupKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    public double getBaselineValue() {
        return baselineValue;
    }

    public int getCount() {
        return count;
    }

    public boolean isComparable() {
        return this.countable && this.hasBaseline && this.baselineValue != 0;
    }

    public double getRatio() {
        return ratio;
    }

    public boolean hasChildren() {
        return this.children != null && !this.children.isEmpty();
    }

    public List<ChartItem> getChildren() {
        return children;
    }

    /**
     * Clones field by field, then deep-copies the children into a new list. The copy therefore no
     * longer shares a children list with the source or with a ChartData's groupMap.
     */
    public ChartItem copy() {
        try {
            ChartItem copy = (ChartItem) super.clone();
            if (this.children != null) {
                copy.children = new ArrayList<>();
                for (int i = 0; i < this.children.size(); i++) {
                    copy.children.add(this.children.get(i).copy());
                }
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int hashCode() {
        return CommonUtils.hash(this.key);
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("(");
        s.append(this.key);
        s.append(",");
        s.append(this.label);
        s.append(",");
        s.append(this.displayName);
        s.append(",");
        s.append(this.value);
        s.append(")");
        return s.toString();
    }
}
