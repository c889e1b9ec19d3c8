/*
 * A selectable entry for list and tree filters: a string value that serves as its identity, short
 * and long display names, an optional parent value and a selection flag. Equality and hashing use
 * only the value, which is what the owning filters rely on to find and deduplicate entries. The
 * entry round-trips through JSON with all five fields.
 */
package bravevex.lonicera.datefilter.range;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;

import bravevex.lonicera.model.AccountBase;
import bravevex.lonicera.model.Displayable;
import bravevex.lonicera.util.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询条件里面的项
 */
public class FilterItem extends AccountBase implements Serializable, Cloneable, Displayable {

    /**
     * The argument's toString, and the only field used by equals and hashCode.
     */
    private final String value;

    private final String shortName;

    private final String longName;

    /**
     * Value of the parent entry. HierarchicalFilter groups children under this key, and a null or
     * empty parent means top-level.
     */
    private String parent;

    /**
     * The entry's own copy of the selection state, which isEnabled reads.
     */
    private boolean selected;

    /**
     * The long name defaults to the short name. A null value throws NullPointerException from
     * toString.
     */
    public FilterItem(Object value, String shortName) {
        this.value = value.toString();
        this.shortName = shortName;
        this.longName = shortName;
    }

    public FilterItem(Object value, String shortName, String longName) {
        this.value = value.toString();
        this.shortName = shortName;
        this.longName = longName;
    }

    /**
     * Missing keys fall back to the optString and optBoolean defaults instead of throwing.
     */
    public FilterItem(JSONObject json) {
        this.value = json.optString("value");
        this.shortName = json.optString("shortName");
        this.longName = json.optString("longName");
        this.selected = json.optBoolean("selected");
        this.parent = json.optString("parent");
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    @Override
    public void setSelected(boolean selected) {
        // Updates the inherited state and the local flag together, so both stay in step.
        super.setSelected(selected);
        this.selected = selected;
    }

    /**
     * 是否选中
     *
     * @return
     */
    @Override
    public boolean isEnabled() {
        // Reports selection, not availability. The filters use it to collect and serialize
        // selected entries.
        return selected;
    }

    @Override
    public Object clone() {
        return copy();
    }

    @Override
    public String getDisplayName(Context context) {
        return getLongName();
    }

    @Override
    public String getDescription(Context context) {
        return getShortName();
    }

    public String getShortName() {
        return shortName;
    }

    public String getLongName() {
        return longName;
    }

    /**
     * Names, parent and selection are ignored, so two entries with the same value are equal even
     * when their labels differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final FilterItem that = (FilterItem) o;
        return CommonUtils.equal(value, that.value);
    }

    @Override
    public int hashCode() {
        return CommonUtils.hash(value);
    }

    public String getValue() {
        return value;
    }

    public String getParent() {
        return parent;
    }

    public boolean hasParent() {
        return !TextUtils.isEmpty(parent);
    }

    /**
     * 转变为json
     *
     * @return
     * @throws JSONException
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("value", value);
        json.put("shortName", shortName);
        json.put("longName", longName);
        json.put("selected", selected);
        json.put("parent", parent);
        return json;
    }

    /**
     * Copy through super.clone. The fields declared here are strings and a boolean, so changing
     * the copy's selection leaves the original unchanged.
     */
    public FilterItem copy() {
        try {
            return (FilterItem) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return "(" + longName + ":" + value + "," + selected + ")";
    }

}
