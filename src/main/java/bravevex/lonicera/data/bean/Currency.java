/*
 * Describes one currency: its code, display names, symbol and icon resource id, plus per-use
 * values such as rate, value and selection flags. Equality and hashing use only code, so two
 * instances with different rates are equal. toJSONObject and the JSONObject constructor use a
 * full-key JSON form that differs from the short-key format of the currency.json files.
 */
package bravevex.lonicera.data.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Currency implements Serializable {

    private static final long serialVersionUID = 5448977185971806256L;
    public String code;
    public String name;
    public String cname;
    public String ename;
    public String symbol;
    public double rate;
    public double value;
    public boolean isRequired;
    public boolean selected;
    public boolean isCreate;
    public int icon;

    public Currency() {
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null code hashes to 0, which matches equals treating two null codes as equal.
        result = prime * result + ((code == null) ? 0 : code.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Currency other = (Currency) obj;
        if (code == null) {
            if (other.code != null)
                return false;
        } else if (!code.equals(other.code))
            return false;
        return true;
    }

    /**
     * Reads back exactly the seven keys toJSONObject writes. cname, ename, isRequired and isCreate
     * are not part of this form and stay at their defaults.
     */
    public Currency(JSONObject jsonObject) throws JSONException {
        this.icon = jsonObject.getInt("icon");
        this.code = jsonObject.getString("code");
        this.name = jsonObject.getString("name");
        this.symbol = jsonObject.getString("symbol");
        this.rate = jsonObject.getDouble("rate");
        this.value = jsonObject.getDouble("value");
        this.selected = jsonObject.getBoolean("selected");
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("icon", icon);
        jsonObject.put("code", code);
        jsonObject.put("name", name);
        jsonObject.put("symbol", symbol);
        jsonObject.put("rate", rate);
        jsonObject.put("value", value);
        jsonObject.put("selected", selected);
        return jsonObject;
    }

}
