/*
 * Holds a stock's identity and quote data. The market and code together form the key, price stays
 * null until a quote exists, and getIncrease compares the price with yesterday's close.
 */
package bravevex.lonicera.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.R;

/**
 * 股票：市场、代码和名称，以及查到的报价和历史价格
 */
public class Stock implements Serializable {
    public enum Market {
        NASDAQ, NYSE, SSE, SZSE, HKEX;

        public String getName(Context context) {
            // Indexed by ordinal, so the array order must match the constant order; inserting a
            // market shifts every later name.
            return context.getResources().getStringArray(R.array.stock_market_names)[ordinal()];
        }
    }

    public Market market;
    public String code;
    public String symbol;
    public String name;
    //最新价，未查到报价时为 null
    public Double price;
    public double yesterdayClose;
    public List<DateTime> histories = new ArrayList<>();

    public void setHistories(List<DateTime> histories) {
        this.histories = histories;
    }

    /**
     * The market and the code, which name the stock.
     */
    public String getKey() {
        // The market's constant name, a colon, then the code, for example "SZSE:" followed by the
        // code.
        return market.name() + ":" + code;
    }

    /**
     * The change since yesterday's close, 0 without a close.
     */
    public double getIncrease() {
        // A price of 10.5 against a close of 10 gives 0.5; a null price or a close of 0 gives 0.
        return yesterdayClose > 0 && price != null ? price - yesterdayClose : 0;
    }
}
