/*
 * Loads, queries and saves currency exchange rates kept as CSV against one base currency. The
 * local copy is read from a file in the app's files directory when one exists, else from the
 * bundled asset. updateRate fetches new rates and writes them to that same file, so later loads
 * use them. Each rate is stored as units of that currency per base unit, and cross rates are
 * formed by dividing two stored rates.
 */
package bravevex.lonicera.data.bean;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import bravevex.android.sdk.csv.CsvReader;
import bravevex.android.sdk.csv.CsvWriter;
import bravevex.android.sdk.http.ResponseListener;
import bravevex.android.sdk.http.Transport;
import bravevex.lonicera.data.request.currency.ExchangeRateRequest;
import bravevex.lonicera.util.KeyboardUtils;

/**
 * 汇率
 */
public class ExchangeRate {

    /**
     * The first record holds the base code, upper-cased and trimmed. Each later record is
     * "BASECODE=X" plus a rate, so with base USD the key "USDEUR=X" becomes "EUR". The reader is
     * closed even when parsing throws.
     */
    public ExchangeRate(CsvReader reader) throws IOException {
        try {
            if (!reader.readRecord()) {
                throw new IOException("Missing base currency!");
            }
            String base = reader.get(0);
            if (TextUtils.isEmpty(base)) {
                throw new IOException("Missing base currency!");
            }
            this.base = base.trim().toUpperCase();
            while (reader.readRecord()) {
                String code = reader.get(0).trim();
                code = code.substring(this.base.length(), code.indexOf('='));
                String rate = reader.get(1);
                double value = getDouble(rate);
                rateMap.put(code, value);
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    public static ExchangeRate createFromFile(String file) throws IOException {
        return new ExchangeRate(new CsvReader(file, ',', Charset.forName("utf-8")));
    }

    public static ExchangeRate createFromInputStream(InputStream is) throws IOException {
        return new ExchangeRate(new CsvReader(is, ',', Charset.forName("utf-8")));
    }

    public static ExchangeRate createFromString(String str) throws IOException {
        return new ExchangeRate(CsvReader.parse(str));
    }

    /**
     * Throws IOException if neither the cached file nor the asset can be read.
     */
    public static ExchangeRate getLocalExchangeRate(Context context) throws IOException {
        //优先使用缓存汇率，缓存汇率不存在时使用默认汇率
        ExchangeRate er = getCacheExchangeRate(context);
        if (er == null) {
            er = getAssetsExchangeRate(context);
        }
        return er;
    }

    /**
     * An empty base, or one missing from the map, falls back to "USD". Each currency's rate
     * becomes its price per unit of base, or -1 when either code is unknown.
     */
    public static void setCurrencyExchangeRate(List<Currency> currencies, ExchangeRate er, String base) {
        if (currencies == null || currencies.isEmpty() || er == null) {
            return;
        }

        if (TextUtils.isEmpty(base) || !er.rateMap.containsKey(base)) {
            base = "USD";
        }

        for (int i = 0; i < currencies.size(); ++i) {
            Currency currency = currencies.get(i);
            currency.rate = er.getRate(base, currency.code);
        }
    }

    private static ExchangeRate getCacheExchangeRate(Context context) throws IOException {
        File file = getLocalRateFile(context);
        if (!file.exists()) {
            return null;
        }
        return ExchangeRate.createFromFile(file.getAbsolutePath());
    }

    private static ExchangeRate getAssetsExchangeRate(Context context) throws IOException {
        InputStream is = context.getAssets().open("ExchangeRate.csv");
        return ExchangeRate.createFromInputStream(is);
    }

    public static File getLocalRateFile(Context context) {
        return new File(context.getFilesDir(), "ExchangeRate.csv");
    }

    public String base;
    public Map<String, Double> rateMap = new HashMap<>();

    /**
     * Returns buyer units per seller unit. With EUR stored as 0.9 and JPY as 150, getRate("EUR",
     * "JPY") is 150 / 0.9, about 166.7. Missing codes or a seller rate at or below zero give -1.
     */
    public double getRate(String sellerBase, String buyerBase) {
        if (!rateMap.containsKey(sellerBase)) {
            return -1.0d;
        }

        double sellerRate = rateMap.get(sellerBase);
        if (sellerRate <= 0.0d) {
            return -1.0d;
        }

        if (!rateMap.containsKey(buyerBase)) {
            return -1.0d;
        }

        double buyerRate = rateMap.get(buyerBase);

        return buyerRate / sellerRate;
    }

    /**
     * The code must be in the map: a missing key yields null, and unboxing it throws
     * NullPointerException.
     */
    public double getRate(String code) {
        return rateMap.get(code);
    }

    /**
     * Writes the same layout the constructor reads, so a saved file loads back into an equal map.
     * If any write fails, the writer is closed and the partial file is deleted.
     */
    public void saveToCSV(String file) throws IOException {
        OutputStream os = new FileOutputStream(file);
        CsvWriter writer = new CsvWriter(os, ',', Charset.forName("utf-8"));
        boolean saved = false;
        try {
            writer.write(base);
            writer.endRecord();

            for (Map.Entry<String, Double> item : rateMap.entrySet()) {
                writer.write(base + item.getKey() + "=X");
                writer.write(String.valueOf(item.getValue()));
                writer.endRecord();
            }
            writer.close();
            saved = true;
        } finally {
            if (!saved) {
                writer.close();
                new File(file).delete();
            }
        }
    }

    /**
     * Drops every character except digits, signs, dots and exponent letters before parsing, so
     * "1,234.5" parses as 1234.5. Empty or unparsable text gives -1.
     */
    private double getDouble(String value) {
        double result = -1d;
        if (TextUtils.isEmpty(value)) {
            return result;
        }

        StringBuilder strDouble = new StringBuilder();
        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
            if (Character.isDigit(c) || c == '.' || c == '+' || c == '-' || c == 'E' || c == 'e') {
                strDouble.append(c);
            }
        }
        try {
            result = Double.valueOf(strDouble.toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Requests rates for all known currencies against the given base.
     */
    public static void updateRate(final Context context, final String base) {
        List<Currency> currencies = Currencies.getCurrencies(context);
        ExchangeRateRequest req = new ExchangeRateRequest();
        req.setCurrencies(base, currencies);
        req.setResponseListener(new ResponseListener<String>() {
            @Override
            public void onResponse(int code, String result, Exception exception) {
                if (!KeyboardUtils.isNetworkAvailable(context) || exception != null || code != 200) {
                    return;
                }

                try {
                    // The base is put in front of the response body because the constructor
                    // expects the base code as the first record. Failures only print a trace and
                    // leave the previous file in place.
                    ExchangeRate er = ExchangeRate.createFromString(base + "\n" + result);
                    er.saveToCSV(ExchangeRate.getLocalRateFile(context).getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        Transport.send(req);
    }

}
