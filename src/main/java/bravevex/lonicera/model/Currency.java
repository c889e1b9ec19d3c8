/*
 * Currency entry that is either a system currency, loaded from JSON with names, symbol and rate,
 * or a user-defined stock or goods item priced in a system currency. Price, change and trend
 * methods branch on type: system currencies read their current value from exchangeTrend and their
 * previous value from the trend list, while others use price and previousPrice. Equality and
 * hashing use only code, so a custom item needs a code distinct from the system codes;
 * generateCode builds one from the name.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.widget.ImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.util.LocaleUtils2;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.util.NameChecker;

/**
 * 币种：系统货币，或者用户自定义的股票和商品（以对应的系统货币 pairCode 计价）
 *
 */
public class Currency implements Serializable {
    /**
     * 币种的类型
     */
    public enum Type {
        SYSTEM(1), STOCK(2), GOODS(3);

        public final int value;

        Type(int value) {
            this.value = value;
        }

        /**
         * Unknown values throw instead of defaulting; e.g. 4 is rejected.
         */
        public static Type fromValue(int value) {
            for (Type type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            throw new IllegalArgumentException("unknown value:" + value);
        }

        public String getName(Context context) {
            // The array is indexed by value - 1, so its entries must follow the order SYSTEM,
            // STOCK, GOODS.
            return context.getResources().getStringArray(R.array.currency_type_names)[value - 1];
        }
    }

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

    //以下为自定义币种（股票、商品）的属性
    public Type type = Type.SYSTEM;
    public long id;
    public String name;
    public String shortName;
    //计价的系统货币
    public String pairCode;
    //一个单位值多少计价货币
    public double price;
    //上一个交易日的价格
    public double previousPrice;
    //图标的名称
    public String tag;
    //股票的市场和代码
    public String stockInfo;
    //备注保存在备注表中
    public String alias;
    public String remark;
    public double sortOrder;
    public Visibility visibility = Visibility.VISIBLE;
    public long createTime;
    //一年内和一个月内的价格走势，系统货币是它对计价货币的汇率
    public List<DateTime> trendData = new ArrayList<>();
    public List<DateTime> rateTrend = new ArrayList<>();
    //系统货币在本地保存的汇率中的当前值
    public double exchangeTrend;

    public Currency(JSONObject info) throws JSONException {
        // Missing required keys throw JSONException, while cname and ename fall back to empty
        // strings through optString.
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
        // Writes the same keys the JSON constructor reads, so the result can be passed back to it.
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

    public String getTitle(Context context) {
        return type == Type.SYSTEM ? getLocalizedName(context) : name;
    }

    /**
     * The symbol, the code when no symbol is set.
     */
    public String getSymbol() {
        return symbol == null || symbol.isEmpty() ? code : symbol;
    }

    /**
     * Decimals of a price.
     */
    public int getUnit() {
        return 4;
    }

    /**
     * A system currency's current rate, another currency's price.
     */
    public double getPrice() {
        return type == Type.SYSTEM ? exchangeTrend : price;
    }

    /**
     * The price before the current one: the one of the trend's day before for a system currency.
     */
    private double previousValue() {
        if (type != Type.SYSTEM) {
            return previousPrice;
        }
        // The second-to-last trend point is the previous day's value; fewer than two points yield
        // 0.
        return trendData.size() > 1 ? trendData.get(trendData.size() - 2).value : 0;
    }

    /**
     * The change since the previous price, 0 when there is none.
     */
    public double getAmount() {
        // With price 7.2 and previous value 7.0 the change is 0.2; a previous value of 0 or less
        // gives 0.
        return previousValue() > 0 ? getPrice() - previousValue() : 0;
    }

    public String getDescription() {
        // The change divided by the previous value, 0.2 / 7.0 in the example above, is formatted
        // as a percentage; the result is empty when there is no previous value.
        return previousValue() > 0 ? MoneyFormatter.formatPercent(getAmount() / previousValue(), 2, true) : "";
    }

    public int getColor(Context context) {
        // Zero change uses the positive color.
        return context.getResources().getColor(getAmount() < 0 ? R.color.negative : R.color.positive);
    }

    /**
     * The trend of the last days: the month's trend for up to 30 days when there is one; with
     * withToday the current price ends it.
     */
    public AccountStats getTrendStats(Context context, int days, boolean withToday) {
        // For spans up to 30 days the month trend is used when present; longer spans, or an empty
        // month trend, fall back to the year trend.
        List<DateTime> source = days <= 30 && !rateTrend.isEmpty() ? rateTrend : trendData;
        // The long literal keeps days * 86400000 from overflowing int, which would otherwise
        // happen from 25 days on.
        long start = System.currentTimeMillis() - days * 86400000L;
        List<DateTime> points = new ArrayList<>();
        for (DateTime point : source) {
            if (point.getMillis() >= start) {
                points.add(point);
            }
        }
        if (withToday) {
            // The appended point carries getPrice(), so the series ends at the current value.
            DateTime today = new DateTime(System.currentTimeMillis());
            today.value = getPrice();
            points.add(today);
        }
        return AccountStats.fromTrend(points);
    }

    public int getIconResId() {
        // getIdentifier gives 0 for an unknown name, so both a null tag and an unknown tag fall
        // back to the investment drawable.
        int resId = tag == null ? 0 : LoniceraApplication.getInstance().getResources().getIdentifier(tag, "drawable", "bravevex.lonicera");
        return resId != 0 ? resId : R.drawable.ac_investment;
    }

    public void loadIcon(Context context, ImageView imageView) {
        imageView.setImageResource(type == Type.SYSTEM ? icon : getIconResId());
    }

    public void setStock(Stock stock) {
        name = stock.name;
        stockInfo = stock.getKey();
        price = stock.price;
        previousPrice = stock.yesterdayClose;
        // The stock's history list is assigned rather than copied, so both objects share the same
        // list afterwards.
        trendData = stock.histories;
    }

    /**
     * A code from the name's letters and digits that no other currency has.
     */
    public void generateCode(NameChecker checker) {
        StringBuilder base = new StringBuilder();
        for (char c : (name == null ? "" : name).toUpperCase().toCharArray()) {
            // Keeps at most six ASCII letters and digits from the upper-cased name; e.g. "Gold bar
            // 99" gives "GOLDBA".
            if (((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) && base.length() < 6) {
                base.append(c);
            }
        }
        // With no usable characters, the first letter of the type name seeds the checker: "S" for
        // SYSTEM or STOCK, "G" for GOODS.
        code = checker.generate(base.length() > 0 ? base.toString() : type.name().substring(0, 1));
    }
}
