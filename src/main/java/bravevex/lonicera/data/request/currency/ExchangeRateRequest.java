/*
 * Builds an unencrypted GET for a quotes CSV on the host returned by Task.getServerUrl, asking for
 * one symbol per base-and-target currency pair, and returns the response body as raw text. Callers
 * must call setCurrencies before the request is sent. Reading the CSV is left to whoever receives
 * the string.
 */
package bravevex.lonicera.data.request.currency;

import android.text.TextUtils;

import java.util.List;

import bravevex.android.sdk.http.Method;
import bravevex.android.sdk.http.Request;
import bravevex.android.sdk.http.Task;
import bravevex.lonicera.data.bean.Currency;

/**
 * 汇率查询请求
 */
public class ExchangeRateRequest extends Request<String> {

    public ExchangeRateRequest() {
        super();
        setEncrypted(false);
        // 请求的返回字段格式
        addParam("f", "sl1d1t1");
    }

    public void setCurrencies(String base, List<Currency> currencies) {
        if (TextUtils.isEmpty(base) || currencies == null || currencies.isEmpty()) {
            throw new IllegalArgumentException("No currencies");
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < currencies.size(); i++) {
            // Each symbol is BASE plus TARGET plus "=X" in upper case, so base "usd" with codes
            // "eur" and "jpy" gives "USDEUR=X,USDJPY=X".
            builder.append(base.toUpperCase() + currencies.get(i).code.toUpperCase() + "=X");
            if (i < currencies.size() - 1) {
                builder.append(",");
            }
        }
        addParam("s", builder.toString());
    }

    @Override
    public String getPath() {
        return "/d/quotes.csv";
    }

    @Override
    public String getHost() {
        return Task.getServerUrl();
    }

    @Override
    public int getMethod() {
        return Method.GET;
    }

    @Override
    public String createFrom(int code, byte[] body) throws Exception {
        return new String(body);
    }
}
