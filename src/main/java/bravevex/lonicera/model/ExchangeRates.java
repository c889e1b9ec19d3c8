/*
 * Holds exchange rates against one base currency, read from JSON with a "base" string and a
 * "quotes" object keyed by base code plus target code. load prefers the cache file in the app
 * files directory and falls back to the bundled asset of the same name. fetchLatest requests fresh
 * quotes in the background, rebuilds the same JSON shape, writes it to the cache and records the
 * update time. convert derives a cross rate by dividing two stored rates, and applyRates copies
 * those into Currency objects. The cache read and the cache write in fetchLatest both hold the
 * ExchangeRates class lock.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import bravevex.android.sdk.http.ResponseCallback;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.network.rate.ExchangeRateRequest;
import bravevex.lonicera.util.FileIoUtils;
import bravevex.lonicera.util.KeyboardUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 汇率
 *
 */
public class ExchangeRates {
    /**
     * 基准币种
     */
    public String base;

    /**
     * 相对于 {@link #base}的汇率
     */
    public Map<String, Double> rates = new HashMap<>();

    /**
     * A JSONException is caught and printed rather than thrown, so bad input yields an object with
     * a possibly null base and partial rates; loadCache rejects such objects.
     */
    public ExchangeRates(String jsonExchangeRate) {
        try {
            JSONObject json = new JSONObject(jsonExchangeRate);
            this.base = json.getString("base");
            JSONObject quotes = json.getJSONObject("quotes");
            Iterator<String> quoteKeys = quotes.keys();
            while (quoteKeys.hasNext()) {
                String quoteKey = quoteKeys.next();
                // Drops the first three characters, e.g. "USDCNY" becomes "CNY", so each key is
                // expected to start with a three-letter base.
                String quoteKeyValue = quoteKey.substring(3);
                double quoteValue = quotes.getDouble(quoteKey);
                this.rates.put(quoteKeyValue, quoteValue);
            }

            //基准币种的汇率为1
            if (!this.rates.containsKey(this.base)) {
                // Runs only when parsing got this far. With base USD and no "USDUSD" key, USD maps
                // to 1.0, which lets convert work with the base itself.
                this.rates.put(this.base, 1.0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载汇率，首先尝试加载缓存汇率，如果失败，再尝试加载assets中的汇率
     */
    public static ExchangeRates load(Context context) throws IOException {
        // Cache first. If the cache is missing, unreadable (IOException) or not fully parsed, the
        // bundled asset is used instead.
        ExchangeRates exchangeRates = loadCache(context);
        if (exchangeRates != null) {
            return exchangeRates;
        }

        return loadAsset(context);
    }

    public static ExchangeRates fromStream(InputStream is) throws IOException {
        String json = FileIoUtils.readText(is, "utf-8");
        return new ExchangeRates(json);
    }

    public static ExchangeRates fromString(String path) throws IOException {
        String json = FileIoUtils.readText(path, "utf-8");
        return new ExchangeRates(json);
    }

    /**
     * 将最新汇率应用到现有汇率上，以便进行币种转换
     *
     * @param currencies 传入的币种
     * @param exchangeRates 最新汇率
     * @param baseCurrencyCode 基准币种，如果exchangeRates不包含此币种，则默认使用USD作为基准币种
     */
    public static void applyRates(List<Currency> currencies, ExchangeRates exchangeRates, String baseCurrencyCode) {
        if (currencies == null || currencies.isEmpty() || exchangeRates == null) {
            return;
        }

        // Falls back to USD when the base is empty or unknown; if USD is also absent, convert
        // gives -1 for every currency.
        if (TextUtils.isEmpty(baseCurrencyCode) || !exchangeRates.rates.containsKey(baseCurrencyCode)) {
            baseCurrencyCode = "USD";
        }
        for (int i = 0; i < currencies.size(); i++) {
            Currency currency = currencies.get(i);
            // Sets rate as units of this currency per one unit of base. With USD 1, CNY 7.2 and
            // EUR 0.9 and base EUR, CNY gets 7.2 / 0.9 = 8.0; a missing code gets -1.
            currency.rate = exchangeRates.convert(baseCurrencyCode, currency.code);
        }
    }

    /**
     * 获取汇率缓存文件
     */
    public static File getCacheFile(Context context) {
        // Uses the same file name as the bundled asset that loadAsset opens.
        return new File(context.getFilesDir(), "ExchangeRate.json");
    }

    public static ExchangeRates fromJson(String jsonExchangeRate) {
        return new ExchangeRates(jsonExchangeRate);
    }

    /**
     * 获取最新汇率
     * <p>
     * 获取成功后自动保存汇率到缓存文件
     */
    public static void fetchLatest(Context context) {
        ExchangeRateRequest request = new ExchangeRateRequest(context);
        request.setCallback(new ResponseCallback<List<RateQuote>>() {
            @Override
            public void onResponse(int responseCode, List<RateQuote> result, Exception e) {
                // An invalid context, an error, a non-200 code or an empty result each return
                // early and leave the cache and update time unchanged.
                if (!KeyboardUtils.isContextValid(context)) {
                    return;
                }

                if (e != null) {
                    return;
                }

                if (responseCode != 200) {
                    return;
                }

                if (result == null || result.isEmpty()) {
                    return;
                }

                try {
                    JSONObject exchangeRateJson = new JSONObject();
                    JSONObject quotesJson = new JSONObject();
                    for (int i = 0; i < result.size(); i++) {
                        RateQuote rateQuote = result.get(i);
                        // Builds keys as base plus quote, the shape the constructor cuts with
                        // substring(3).
                        quotesJson.put(rateQuote.base + rateQuote.quote, rateQuote.rate);
                    }
                    exchangeRateJson.put("timestamp", (System.currentTimeMillis() / 1000));
                    // Takes the base from the first quote, so all quotes are expected to share
                    // that base.
                    exchangeRateJson.put("base", result.get(0).base);
                    exchangeRateJson.put("quotes", quotesJson);

                    // Round-trips through the constructor so the base's own rate of 1 is added
                    // before saving.
                    ExchangeRates exchangeRates = ExchangeRates.fromJson(exchangeRateJson.toString());
                    synchronized (ExchangeRates.class) {
                        // Holds the class lock that static synchronized loadCache also takes, so a
                        // cache read and this write do not overlap.
                        exchangeRates.save(getCacheFile(context).getAbsolutePath());
                    }
                    LoniceraApplication app = (LoniceraApplication) context.getApplicationContext();
                    // Reached only if building and saving did not throw, so the time marks a
                    // completed write.
                    app.getPreferences().setLastExchangeRateUpdateTime(System.currentTimeMillis());
                } catch (Exception ex) {
                    new Exception("result:" + result).printStackTrace();
                }

            }
        });
        TaskExecutor.execute(request);
    }

    private static synchronized ExchangeRates loadCache(Context context) {
        File cacheFile = getCacheFile(context);
        // A missing file, an IOException while reading, or an incomplete parse all give null,
        // which sends load to the asset.
        if (!cacheFile.exists()) {
            return null;
        }

        ExchangeRates exchangeRates = null;
        try {
            exchangeRates = ExchangeRates.fromString(cacheFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The base's own rate is only added once parsing has completed.
        if (exchangeRates != null
                && (exchangeRates.base == null || !exchangeRates.rates.containsKey(exchangeRates.base))) {
            return null;
        }
        return exchangeRates;
    }

    private static ExchangeRates loadAsset(Context context) throws IOException {
        // Unlike the cache path, an IOException here propagates to the caller of load.
        InputStream inputStream = context.getAssets().open("ExchangeRate.json");
        return ExchangeRates.fromStream(inputStream);
    }

    /**
     * 获取汇率
     *
     * @param from 基准币种符号
     * @param to 目标币种符号
     * @return 计算失败则返回-1, 成功则返回当前汇率
     */
    public double convert(String from, String to) {
        Double fromExchangeRate = this.rates.get(from);
        if (fromExchangeRate == null || fromExchangeRate <= 0) {
            // Returns -1 if either rate is missing or not positive, which also rules out dividing
            // by zero.
            return -1;
        }
        Double toExchangeRate = this.rates.get(to);
        if (toExchangeRate == null || toExchangeRate <= 0) {
            return -1;
        }

        // Gives units of to per unit of from, e.g. from CNY 7.2 to EUR 0.9 gives 0.125.
        return toExchangeRate / fromExchangeRate;
    }

    /**
     * 保存汇率到JSON文件
     */
    public void save(String path) throws IOException {
        try {
            JSONObject json = new JSONObject();
            JSONObject quotes = new JSONObject();

            for (Map.Entry<String, Double> entry : this.rates.entrySet()) {
                // Prefixes every key with the base again, including the base itself ("USDUSD"), so
                // the file parses back to the same map.
                quotes.put(this.base + entry.getKey(), entry.getValue());
            }

            // Writes the timestamp in seconds; the constructor does not read it.
            json.put("timestamp", (System.currentTimeMillis() / 1000));
            json.put("base", this.base);
            json.put("quotes", quotes);

            // A JSONException is swallowed, but an IOException from the write reaches the caller.
            FileIoUtils.writeText(path, json.toString(), "utf-8");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Produces text such as "USD:{CNY=7.2, USD=1.0}".
        sb.append(this.base).append(":");
        sb.append(this.rates.toString());
        return sb.toString();
    }
}
