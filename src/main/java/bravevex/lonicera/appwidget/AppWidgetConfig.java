/*
 * Holds the settings of one placed home-screen widget: its id, the items it shows, theme, opacity
 * and corner radius. It is built either from stored JSON, using the database to resolve account
 * items, or from one item or a list with default styling. getConfigJson writes the same five keys
 * back, so the JSON constructor can read its own output again. getConfigId keys the stored entry
 * by the widget id.
 */
package bravevex.lonicera.appwidget;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.model.ConfigJsonUtils;
import bravevex.lonicera.theme.ThemeMode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单个桌面部件实例对应的数据
 */
public class AppWidgetConfig implements ConfigJsonUtils.ConfigItem {
    /**
     * 部件id
     */
    public int appWidgetId;

    /**
     * 要展示的小部件项
     */
    public List<WidgetItem> items;

    /**
     * 部件样式
     */
    public ThemeMode style;

    /**
     * 透明度
     */
    public int opacity;

    /**
     * 圆角大小
     */
    public int radius;

    /**
     * "data" may be missing and then leaves items null. The other four keys are required, and any
     * of them missing throws JSONException.
     */
    public AppWidgetConfig(SQLiteDatabase db, JSONObject json) throws JSONException {
        this.appWidgetId = json.getInt("appWidgetId");
        this.items = json.has("data") ? WidgetItem.parseList(db, json.getJSONArray("data")) : null;
        this.style = ThemeMode.fromValue(json.getInt("style"));
        this.opacity = json.getInt("opacity");
        this.radius = json.getInt("radius");
    }

    /**
     * Copies a non-empty list, so later changes to the caller's list do not reach this config. A
     * null or empty list leaves items null, which getFirstItem and getConfigJson treat as having
     * no items.
     */
    public AppWidgetConfig(List<WidgetItem> items) {
        this.appWidgetId = -1;
        if (items != null && !items.isEmpty()) {
            this.items = new ArrayList<>();
            this.items.addAll(items);
        }
        this.style = ThemeMode.DEFAULT;
        this.opacity = 100;
        this.radius = 16;
    }

    /**
     * appWidgetId is not set here and keeps the Java default 0, unlike the -1 set by the list
     * constructor.
     */
    public AppWidgetConfig(WidgetItem item) {
        if (item != null) {
            this.items = new ArrayList<>();
            this.items.add(item);
        }
        this.style = ThemeMode.DEFAULT;
        this.opacity = 100;
        this.radius = 16;
    }

    public void clearItems() {
        if (this.items != null) {
            this.items.clear();
        }
    }

    public void addItem(WidgetItem item) {
        if (item == null) {
            return;
        }
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        this.items.add(item);
    }

    public WidgetItem getFirstItem() {
        if (items == null || items.isEmpty()) {
            return null;
        }
        return items.get(0);
    }

    /**
     * Scales opacity by 1.2, clamps it to 38..100, then maps it onto 0..255. For example, opacity
     * 50 gives 60 and alpha 153. Opacity 20 gives 24, which is raised to 38, giving alpha 96.
     * Opacity 90 gives 108, which is cut to 100, giving alpha 255.
     */
    public int getAlpha() {
        int updateOpacity = (int) (opacity * 1.2f);
        if (updateOpacity < 38) {
            updateOpacity = 38;
        }
        if (updateOpacity > 100) {
            updateOpacity = 100;
        }

        return (int) (updateOpacity / 100f * 255);
    }

    @Override
    public String getConfigId() {
        return String.valueOf(appWidgetId);
    }

    @Override
    public JSONObject getConfigJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("appWidgetId", this.appWidgetId);

            // An empty list is left out just like a null one, so reading this JSON back yields
            // null items rather than an empty list.
            if (this.items != null && !this.items.isEmpty()) {
                json.put("data", WidgetItem.toJsonArray(items));
            }

            json.put("style", this.style.value);

            json.put("opacity", this.opacity);

            json.put("radius", this.radius);


            return json;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
