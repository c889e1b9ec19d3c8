/*
 * Holds one widget's settings as public mutable fields with defaults, and converts them to and
 * from JSON through the ConfigItem contract, keyed by the widget id as a string. The JSON
 * constructor reads back the keys getConfigJson writes. Every key except appWidgetId and items is
 * required, and a missing one throws JSONException. Items are rebuilt with the application
 * database, and their display text is loaded during parsing.
 */
package bravevex.lonicera.smallwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.appwidget.WidgetItem;
import bravevex.lonicera.model.ColorValue;
import bravevex.lonicera.model.ConfigJsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个小部件的设置：填充色(纯色、渐变或图片)及其透明度，文字颜色及其透明度，缩放、字号、间距，
 * 图片在小部件中的位置和显示的数据项。以 JSON 文本保存在设置中，键为小部件 id
 */
public class WidgetConfig implements ConfigJsonUtils.ConfigItem {

    /**
     * 小部件的外形
     */
    public enum WidgetStyle {
        ROUNDED(R.string.widget_style_rounded), SQUARE(R.string.widget_style_square);

        private final int nameId;

        WidgetStyle(int nameId) {
            this.nameId = nameId;
        }

        public String getName(Context context) {
            return context.getString(nameId);
        }
    }

    /**
     * 缩小后的图片在小部件中的位置
     */
    public enum Alignment {
        TOP, CENTER, BOTTOM
    }

    /**
     * This stays INVALID_APPWIDGET_ID until a real id is set; until then getConfigId returns that
     * constant as a string.
     */
    public int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    public WidgetStyle style = WidgetStyle.ROUNDED;
    public Alignment alignment = Alignment.CENTER;
    public boolean showTitle = true;
    public boolean showList = true;
    /**
     * 点击时在目标界面下先打开主界面
     */
    public boolean addMainActivity = true;
    /**
     * 填充色，0..255 的 alpha
     */
    public ColorValue foregroundColor = new ColorValue(String.valueOf(Color.WHITE));
    public int alpha = 255;
    /**
     * 文字颜色，0..255 的 alpha
     */
    public ColorValue strokeColor = new ColorValue(String.valueOf(Color.BLACK));
    public int strokeAlpha = 255;
    /**
     * 图片占小部件的比例、字号比例、行间距比例
     */
    public float scale = 1f;
    public float size = 0.5f;
    public float spacing = 0.2f;
    public List<WidgetItem> items = new ArrayList<>();

    /**
     * The items are copied into this config's own list, so later changes to the caller's list do
     * not show here.
     */
    public WidgetConfig(List<WidgetItem> items) {
        this.items.addAll(items);
    }

    /**
     * 读出的数据项带有标题和金额文本
     */
    public WidgetConfig(Context context, JSONObject json) throws JSONException {
        appWidgetId = json.optInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        // valueOf throws IllegalArgumentException, not JSONException, when the stored name matches
        // no constant.
        style = WidgetStyle.valueOf(json.getString("style"));
        alignment = Alignment.valueOf(json.getString("alignment"));
        showTitle = json.getBoolean("showTitle");
        showList = json.getBoolean("showList");
        addMainActivity = json.getBoolean("addMainActivity");
        foregroundColor = new ColorValue(json.getString("foregroundColor"));
        alpha = json.getInt("alpha");
        strokeColor = new ColorValue(json.getString("strokeColor"));
        strokeAlpha = json.getInt("strokeAlpha");
        // JSON holds these as doubles; they are narrowed back to float.
        scale = (float) json.getDouble("scale");
        size = (float) json.getDouble("size");
        spacing = (float) json.getDouble("spacing");
        // If parseList returns null, the config keeps an empty item list. Each parsed item has its
        // text loaded before it is added.
        List<WidgetItem> list = WidgetItem.parseList(LoniceraApplication.from(context).getDatabase(), json.optJSONArray("items"));
        if (list != null) {
            for (WidgetItem item : list) {
                item.loadText(context);
                items.add(item);
            }
        }
    }

    @Override
    public String getConfigId() {
        return String.valueOf(appWidgetId);
    }

    @Override
    public JSONObject getConfigJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("appWidgetId", appWidgetId);
            json.put("style", style.name());
            json.put("alignment", alignment.name());
            json.put("showTitle", showTitle);
            json.put("showList", showList);
            json.put("addMainActivity", addMainActivity);
            json.put("foregroundColor", foregroundColor.toString());
            json.put("alpha", alpha);
            json.put("strokeColor", strokeColor.toString());
            json.put("strokeAlpha", strokeAlpha);
            json.put("scale", scale);
            json.put("size", size);
            json.put("spacing", spacing);
            // items is written only when toJsonArray returns non-null, which matches the optional
            // read in the constructor.
            JSONArray array = WidgetItem.toJsonArray(items);
            if (array != null) {
                json.put("items", array);
            }
            return json;
        } catch (JSONException e) {
            // JSONException is rethrown unchecked, so this ConfigItem method does not need to
            // declare it.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        // Returns the same JSON text that is used for saving.
        return getConfigJson().toString();
    }
}
