package bravevex.lonicera.model;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import bravevex.lonicera.util.LocaleUtils2;

/**
 * 币种
 *
 */
public class Currency implements Serializable {
    //图标
    public int icon;
    //代码
    public String code;
    //币种符号
    public String symbol;
    //中文名称
    public String nameCn;
    //英文名称
    public String nameEn;
    //兑换率
    public double rate;
    //当前币种对应的值
    public double value;
    //选择状态
    public boolean selected;
    public boolean hidden;
    public boolean isDefault;

    /**
     * Uses different keys from the repository's file format and matches toJson. icon, code,
     * symbol, rate, value and selected are required and throw JSONException when missing. The two
     * names fall back to empty strings.
     */
    public Currency(JSONObject info) throws JSONException {
        this.icon = info.getInt("icon");
        this.code = info.getString("code");
        this.nameCn = info.optString("cname");
        this.nameEn = info.optString("ename");
        this.symbol = info.getString("symbol");
        this.rate = info.getDouble("rate");
        this.value = info.getDouble("value");
        this.selected = info.getBoolean("selected");
    }

    public Currency() {
    }

    /**
     * A Chinese locale gets nameCn; every other locale gets nameEn.
     */
    public String getLocalizedName(Context context) {
        if (LocaleUtils2.isChineseLocale(context)) {
            return nameCn;
        } else {
            return nameEn;
        }
    }

    /**
     * 将币种信息转换成对应的JSON对象
     *
     * @return 对应的JSON对象
     */
    public JSONObject toJson() throws JSONException {
        // Key names must stay in step with the JSON constructor. hidden and isDefault are not
        // written, so they are lost on a round trip.
        JSONObject info = new JSONObject();
        info.put("icon", icon);
        info.put("code", code);
        info.put("cname", nameCn);
        info.put("ename", nameEn);
        info.put("symbol", symbol);
        info.put("rate", rate);
        info.put("value", value);
        info.put("selected", selected);
        return info;
    }

    /**
     * Identity is the code only, and two null codes count as equal, matching hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        Currency other = (Currency) o;
        if (code == null) {
            if (other.code != null) {
                return false;
            }
        } else if (!code.equals(other.code)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((code == null) ? 0 : code.hashCode());
        return result;
    }


}
