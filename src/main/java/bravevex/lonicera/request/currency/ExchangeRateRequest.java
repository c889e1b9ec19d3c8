/*
 * Builds a plain GET for exchange-rate quotes from an external quote host rather than the app
 * server, and returns the raw response body as text for the caller to parse.
 */
package bravevex.lonicera.request.currency;

import android.text.TextUtils;

import java.util.List;

import bravevex.android.sdk.http.Method;
import bravevex.android.sdk.http.Request;
import bravevex.lonicera.bean.Currency;

/**
 * 汇率数据请求
 */
public class ExchangeRateRequest extends Request<String> {

    public ExchangeRateRequest() {
        // Encryption is switched off for this request, and the fixed f parameter is sent with
        // every query.
        setEncrypted(false);
        addParam("f", "sl1d1t1");
    }

    /**
     * 设置查询的货币
     *
     * @param baseCurrency 基准货币
     * @param currencies   货币列表
     */
    public void setCurrencies(String baseCurrency, List<Currency> currencies) {
        // An empty base code or an empty or null currency list throws before any parameter is
        // added.
        if (TextUtils.isEmpty(baseCurrency) || currencies == null || currencies.isEmpty()) {
            throw new IllegalArgumentException("No currencies");
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < currencies.size(); i++) {
            // Each entry is the uppercased base code, the uppercased target code and =X, joined by
            // commas; e.g. base usd with EUR and jpy gives USDEUR=X,USDJPY=X.
            sb.append(baseCurrency.toUpperCase() + currencies.get(i).code.toUpperCase() + "=X");
            if (i < currencies.size() - 1) {
                sb.append(",");
            }
        }
        addParam("s", sb.toString());
    }

    @Override
    public String getPath() {
        return "/d/quotes.csv";
    }

    @Override
    public String getHost() {
        return "http://download.finance.yahoo.com";
    }

    @Override
    public int getMethod() {
        return Method.GET;
    }

    @Override
    public String createFrom(int responseCode, byte[] data) throws Exception {
        // The bytes are decoded with the platform default charset.
        return new String(data);
    }
}
