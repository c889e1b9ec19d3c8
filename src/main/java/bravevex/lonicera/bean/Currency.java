/*
 * Holds one currency's code, symbol, names and icon resource id, along with rate and value numbers
 * and selection flags used while choosing currencies. Equality and hash depend on code alone, and
 * two null codes count as equal, so list contains and remove match by code. Its JSON form uses its
 * own keys, different from the short keys Currencies uses for the currency file, and it leaves out
 * ename, cname, isRequired and isCreate.
 */
package bravevex.lonicera.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 币种+汇率信息
 *
 */
public class Currency implements Serializable {
    private static final long serialVersionUID = 5448977185971806256L;
    //币种ID
    public String code;
    //币种符号，比如：￥
    public String symbol;
    //币种名称
    public String name;
    //币种英文名称
    public String ename;
    //币种中文名称
    public String cname;
    //资源唯一标识
    public int icon;
    public double value;
    public double rate;
    //-----------------------以下字段，是为选择而用------------
    //是否必填
    public boolean isRequired;
    //是否是新增条目
    public boolean isCreate;
    //是否勾选了
    public boolean selected;

    public Currency() {

    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null code hashes to 31 * 1 + 0 = 31.
        result = prime * result + ((code == null) ? 0 : code.hashCode());
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Currency other = (Currency) obj;
        if (code == null) {
            if (other.code != null) {
                return false;
            }
        } else if (!code.equals(other.code)) {
            return false;
        }
        return true;
    }


    public Currency(JSONObject json) throws JSONException {

        // The icon is stored as a raw resource id. Every key, including selected, must be present,
        // or JSONException is thrown.
        this.icon = json.getInt("icon");
        this.code = json.getString("code");
        this.name = json.getString("name");
        this.symbol = json.getString("symbol");

        this.rate = json.getDouble("rate");
        this.value = json.getDouble("value");


        this.selected = json.getBoolean("selected");
    }

    /**
     * Writes the same seven keys the JSON constructor reads, so a round trip restores exactly
     * those fields.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("icon", this.icon);
        json.put("code", this.code);
        json.put("name", this.name);
        json.put("symbol", this.symbol);

        json.put("rate", this.rate);
        json.put("value", this.value);

        json.put("selected", this.selected);
        return json;
    }
}
