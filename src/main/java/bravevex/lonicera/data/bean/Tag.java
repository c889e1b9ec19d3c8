/*
 * Holds a tag as exchanged with the server, read from and written back to JSON under the same four
 * keys. It also has a checked flag used only by the app.
 */
package bravevex.lonicera.data.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 标签Bean（对应Tag表：id, name, isDeprecated, orderNumber）
 */
public class Tag {

    @FromServer
    public long id;
    @FromServer
    public String name;
    @FromServer
    public boolean isDeprecated;
    @FromServer
    public int orderNumber;

    /***** 以下字段由APP使用 */
    public boolean mChecked;

    public Tag() {
    }

    /**
     * Every key is required, so a missing or mistyped key throws JSONException.
     */
    public Tag(JSONObject json) throws JSONException {
        this.id = json.getLong("id");
        this.name = json.getString("name");
        this.isDeprecated = json.getBoolean("isDeprecated");
        this.orderNumber = json.getInt("orderNumber");
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("isDeprecated", isDeprecated);
        json.put("orderNumber", orderNumber);
        return json;
    }
}
