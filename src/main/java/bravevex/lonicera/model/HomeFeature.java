/*
 * Describes the modules that can appear on the home screen, each with a fixed id, a sort order and
 * an open flag. The static instances are shared defaults. A list is saved as a JSON array built
 * from each feature's toString and read back by fromJsonArray, which parses each element again as
 * an object. Features are equal by id alone, so saved copies match the defaults even when order or
 * open differ. Names and descriptions come from string arrays indexed by id - 1.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.util.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页功能
 *
 */
public class HomeFeature implements Serializable {
    /**
     * These instances are shared and mutable: setOrder and setOpen on them change what every
     * holder and getSortedFeatures sees.
     */
    public static HomeFeature TRANSACTIONS = new HomeFeature(1, 20, true);
    public static HomeFeature STATISTICS = new HomeFeature(2, 10, true);
    public static HomeFeature BUDGET = new HomeFeature(10, 15, true);
    public static HomeFeature ACCOUNTS = new HomeFeature(3, 40, false);
    public static HomeFeature REPORT = new HomeFeature(4, 30, true);
    public static HomeFeature CALENDAR = new HomeFeature(9, 45, false);
    public static HomeFeature WEALTH = new HomeFeature(5, 50, false);
    public static HomeFeature LOANS = new HomeFeature(6, 60, false);
    public static HomeFeature REMINDERS = new HomeFeature(7, 70, false);
    public static HomeFeature SETTINGS = new HomeFeature(8, 80, false);

    private final int id;
    private int order;
    private boolean open;

    private HomeFeature(int id, int order, boolean open) {
        this.id = id;
        this.order = order;
        this.open = open;
    }

    private HomeFeature(JSONObject json) throws JSONException {
        this.id = json.getInt("id");
        this.order = json.getInt("order");
        this.open = json.getBoolean("open");
    }

    public static String toJsonArray(List<HomeFeature> features) {
        if (features == null || features.isEmpty()) {
            // Null or empty input gives null, matching fromJsonArray's null for empty text.
            return null;
        }

        JSONArray json = new JSONArray();
        for (int i = 0; i < features.size(); i++) {
            // Each feature goes in through its toString JSON, which is why fromJsonArray reads
            // elements with getString.
            json.put(features.get(i));
        }
        return json.toString();
    }

    /**
     * 获取首页功能列表（按顺序排序）
     *
     * @return 返回的列表包含共享的功能实例
     */
    public static List<HomeFeature> getSortedFeatures() {
        // BUDGET is never added, so it is absent from this list.
        List<HomeFeature> sortedFeatures = new ArrayList<>();
        sortedFeatures.add(HomeFeature.STATISTICS);
        sortedFeatures.add(HomeFeature.TRANSACTIONS);
        sortedFeatures.add(HomeFeature.ACCOUNTS);
        sortedFeatures.add(HomeFeature.REPORT);
        sortedFeatures.add(HomeFeature.CALENDAR);
        sortedFeatures.add(HomeFeature.WEALTH);
        sortedFeatures.add(HomeFeature.LOANS);
        sortedFeatures.add(HomeFeature.REMINDERS);
        sortedFeatures.add(HomeFeature.SETTINGS);

        // Sorts ascending by current order. With the defaults the result is STATISTICS 10,
        // TRANSACTIONS 20, REPORT 30, ACCOUNTS 40, CALENDAR 45, WEALTH 50, LOANS 60, REMINDERS 70,
        // SETTINGS 80.
        Collections.sort(sortedFeatures, new Comparator<HomeFeature>() {
            @Override
            public int compare(HomeFeature o1, HomeFeature o2) {
                return Integer.compare(o1.getOrder(), o2.getOrder());
            }
        });
        return sortedFeatures;
    }

    public static List<HomeFeature> fromJsonArray(String jsonArray) {
        if (TextUtils.isEmpty(jsonArray)) {
            return null;
        }

        try {
            JSONArray json = new JSONArray(jsonArray);
            List<HomeFeature> features = new ArrayList<>();
            for (int i = 0; i < json.length(); i++) {
                // Elements are stored as JSON text, so each is read as a string and parsed again.
                JSONObject item = new JSONObject(json.getString(i));
                HomeFeature feature = new HomeFeature(item);
                features.add(feature);
            }
            return features;
        } catch (JSONException e) {
            // One bad element drops the whole list, and the method returns null.
            e.printStackTrace();
        }
        return null;
    }

    public String getName(Context context) {
        // Ids start at 1, so id 1 reads entry 0.
        return context.getResources().getStringArray(R.array.home_feature_names)[id - 1];
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public int getOrder() {
        return order;
    }

    public String getDescription(Context context) {
        return context.getResources().getStringArray(R.array.home_feature_descs)[id - 1];
    }

    public boolean isOpen() {
        return open;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        HomeFeature that = (HomeFeature) o;
        // Equality uses id only, and hashCode hashes the same field, so the two stay consistent.
        return this.id == that.id;
    }

    @Override
    public int hashCode() {
        return CommonUtils.hash(id);
    }

    @Override
    public String toString() {
        // This output is the persisted format read by the JSONObject constructor above; changing
        // it changes what is saved. It returns null on JSONException.
        try {
            JSONObject json = new JSONObject();
            json.put("id", this.id);
            json.put("order", this.order);
            json.put("open", this.open);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
