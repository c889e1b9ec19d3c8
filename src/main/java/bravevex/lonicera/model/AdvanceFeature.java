/*
 * Defines the fixed set of advanced features as shared template constants and carries a book's
 * per-feature settings to and from JSON text. getDefaultFeatures copies the templates, so edits to
 * order or flags never touch the constants. toJsonArray stores each feature's toString JSON text
 * inside an array, and fromJsonArray reverses that by parsing every element string again. Equality
 * and hashing use only the id, so a stored feature equals its default whatever its order or flags.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.util.CommonUtils;

/**
 * 高级功能（借入、借出、报销、人情、周期记账、分期），保存在账本配置中
 */
public class AdvanceFeature implements Serializable {
    /**
     * The id is a 1-based index into advance_feature_names.
     */
    public static final AdvanceFeature REQUIRED = new AdvanceFeature(1, 0, true);
    /**
     * Orders step by 10 from 0, in the same sequence as the ids.
     */
    public static final AdvanceFeature BORROWING = new AdvanceFeature(2, 10, true);
    public static final AdvanceFeature LENDING = new AdvanceFeature(3, 20, true);
    public static final AdvanceFeature REIMBURSEMENT = new AdvanceFeature(4, 30, true);
    public static final AdvanceFeature BLENDER = new AdvanceFeature(5, 40, true);
    public static final AdvanceFeature CYCLE = new AdvanceFeature(6, 50, true);
    public static final AdvanceFeature INSTALLMENT = new AdvanceFeature(7, 60, true);

    private final int id;
    private int order;
    private boolean enabled;
    private boolean showAll;

    /**
     * Private, so instances come only from the template constants, their copies, or JSON.
     */
    private AdvanceFeature(int id, int order, boolean enabled) {
        this.id = id;
        this.order = order;
        this.enabled = enabled;
    }

    private AdvanceFeature(JSONObject json) throws JSONException {
        this.id = json.getInt("id");
        this.order = json.getInt("order");
        this.enabled = json.getBoolean("enabled");
        // optBoolean lets text saved without showAll load as false.
        this.showAll = json.optBoolean("showAll");
    }

    /**
     * 默认的功能列表，每次返回新的实例
     */
    public static List<AdvanceFeature> getDefaultFeatures() {
        // showAll is not copied, so it starts false in each new instance.
        AdvanceFeature[] defaults = {REQUIRED, BORROWING, LENDING, REIMBURSEMENT, BLENDER, CYCLE, INSTALLMENT};
        List<AdvanceFeature> features = new ArrayList<>();
        for (AdvanceFeature feature : defaults) {
            features.add(new AdvanceFeature(feature.id, feature.order, feature.enabled));
        }
        return features;
    }

    public static String toJsonArray(List<AdvanceFeature> features) {
        // Null or empty input yields null, not "[]".
        if (features == null || features.isEmpty()) {
            return null;
        }
        JSONArray json = new JSONArray();
        for (int i = 0; i < features.size(); i++) {
            // Each element is a string holding the feature's JSON object text, not a nested
            // object; fromJsonArray depends on this when it reads getString and parses the result
            // again.
            json.put(features.get(i).toString());
        }
        return json.toString();
    }

    /**
     * One malformed element makes the whole result null.
     */
    public static List<AdvanceFeature> fromJsonArray(String jsonArray) {
        // Null or empty text returns null without any parsing.
        if (TextUtils.isEmpty(jsonArray)) {
            return null;
        }
        try {
            JSONArray json = new JSONArray(jsonArray);
            List<AdvanceFeature> features = new ArrayList<>();
            for (int i = 0; i < json.length(); i++) {
                features.add(new AdvanceFeature(new JSONObject(json.getString(i))));
            }
            return features;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getName(Context context) {
        // BORROWING, whose id is 2, reads element 1 of the array.
        return context.getResources().getStringArray(R.array.advance_feature_names)[id - 1];
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isShowAll() {
        return showAll;
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Identity is the id only, matching hashCode.
        return this.id == ((AdvanceFeature) o).id;
    }

    @Override
    public int hashCode() {
        return CommonUtils.hash(id);
    }

    @Override
    public String toString() {
        try {
            // The same keys the JSON constructor reads back.
            JSONObject json = new JSONObject();
            json.put("id", this.id);
            json.put("order", this.order);
            json.put("enabled", this.enabled);
            json.put("showAll", this.showAll);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
