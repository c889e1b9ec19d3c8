/*
 * Loads the currency list from the bundled currency.json asset, caches it in static fields, and
 * offers lookups and orderings over it. getCurrencies(Context) and getCurrency fill sCurrencies
 * and sCurrencyMap lazily on first use. The map is built from the list, so both reflect the asset
 * and never the file cache. A separate cache file in the app's files directory is written by
 * updateCacheCurrencies and read by getCacheCurrencies. getPrimaryCurrencies and
 * getOrderCurrencies reload the asset on each call and put the default locale's currency first.
 */
package bravevex.lonicera.data.bean;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import bravevex.lonicera.util.FileIoUtils;
import bravevex.lonicera.util.LocaleUtils2;

import org.json.JSONArray;
import org.json.JSONObject;

public class Currencies {

    /**
     * Keyed by code and built from sCurrencies; for a repeated code, the later entry replaces the
     * earlier one.
     */
    private static Map<String, Currency> sCurrencyMap;

    private static List<Currency> sCurrencies;

    /**
     * getPrimaryCurrencies and getOrderCurrencies copy this array into a list and move the default
     * locale's currency to its front; the array itself is not modified here.
     */
    public static final String[] primaryCurrencyCodes = new String[]{
            "USD", "EUR", "GBP", "CNY", "JPY", "AUD", "CAD", "SEK", "HKD", "SGD"
    };

    public static final String[] primaryCurrencyCodes_short = new String[]{
            "USD", "EUR", "GBP", "CNY", "JPY", "HKD"
    };

    /**
     * Reloads when the list is empty as well as null, so a load that produced an empty list is
     * retried on the next call.
     */
    private static void ensureCurrencies(Context context) {
        if (sCurrencies == null || sCurrencies.isEmpty()) {
            sCurrencies = getAssetsCurrencies(context);
        }
    }

    /**
     * Loads the list first because the map is derived from it; an empty map is also rebuilt.
     */
    private static void ensureCurrencyMap(Context context) {
        ensureCurrencies(context);
        if (sCurrencyMap == null || sCurrencyMap.isEmpty()) {
            sCurrencyMap = new HashMap<String, Currency>(sCurrencies.size());
            for (int i = 0; i < sCurrencies.size(); i++) {
                Currency currency = sCurrencies.get(i);
                sCurrencyMap.put(currency.code, currency);
            }
        }
    }

    /**
     * Returns null when the cache file is missing or cannot be read. It returns an empty or
     * partial list when the file exists but fails to parse, because the parsing helper catches its
     * own errors.
     */
    public static List<Currency> getCacheCurrencies(Context context) {
        List<Currency> currencys = null;
        File cacheFile = getCacheFile(context);
        if (!cacheFile.exists())
            return currencys;

        String json = null;
        try {
            json = FileIoUtils.readText(cacheFile, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
            return currencys;
        }
        currencys = getCurrencies(context, json);
        return currencys;
    }

    /**
     * If the asset cannot be opened, json stays null and the parser's catch-all yields an empty
     * list, so callers get an empty list rather than null.
     */
    public static List<Currency> getAssetsCurrencies(Context context) {
        String json = null;
        try {
            json = FileIoUtils.readText(context.getAssets().open("currency.json"), "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return getCurrencies(context, json);
    }

    /**
     * Returns null for any code the map does not contain.
     */
    public static Currency getCurrency(Context context, String currencyCode) {
        ensureCurrencyMap(context);
        return sCurrencyMap.get(currencyCode);
    }

    /**
     * Returns the shared cached list itself, so a caller that changes it alters what later callers
     * see.
     */
    public static List<Currency> getCurrencies(Context context) {
        ensureCurrencies(context);
        return sCurrencies;
    }

    /**
     * Returns null for a null or empty code list. Otherwise it keeps the input order and drops
     * codes the map lacks; e.g. EUR, an unlisted code, then USD yields EUR then USD.
     */
    public static ArrayList<Currency> getCurrencies(Context context, List<String> currencyCodes) {
        ArrayList<Currency> currencys = null;
        if (currencyCodes == null || currencyCodes.isEmpty())
            return currencys;

        ensureCurrencyMap(context);
        currencys = new ArrayList<Currency>(currencyCodes.size());
        for (int i = 0; i < currencyCodes.size(); i++) {
            String currencyCode = currencyCodes.get(i);
            Currency currency = sCurrencyMap.get(currencyCode);
            if (currency != null) {
                currencys.add(currency);
            }
        }

        return currencys;

    }

    /**
     * Points to currency.json in the app's private files directory; the asset of the same name is
     * separate and read-only.
     */
    public static File getCacheFile(Context context) {
        return new File(context.getFilesDir(), "currency.json");
    }

    public static boolean isCacheExists(Context context) {
        File cacheFile = getCacheFile(context);
        if (cacheFile != null && cacheFile.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Parses a document whose "data" array holds entries with short keys c, s, cn and n. Any
     * error, including a null json, is caught and returns the entries added before it, so the
     * result may be partial.
     */
    private static List<Currency> getCurrencies(Context context, String json) {
        List<Currency> currencys = new ArrayList<Currency>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray dataArray = jsonObject.getJSONArray("data");
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject obj = dataArray.getJSONObject(i);
                Currency currency = new Currency();
                currency.code = obj.getString("c");
                currency.symbol = obj.getString("s");
                currency.cname = obj.getString("cn");
                currency.ename = obj.getString("n");

                // name is fixed at parse time from the locale check, so the static cache keeps
                // that language until it is reloaded.
                if (LocaleUtils2.isChineseLocale(context)) {
                    currency.name = obj.getString("cn");
                } else {
                    currency.name = obj.getString("n");
                }
                // Builds a drawable name such as ic_currency_usd for USD; Locale.ROOT keeps
                // lowercasing independent of the device locale. getIdentifier returns 0 when no
                // drawable has that name, so icon can be 0.
                String icon_name = "ic_currency_" + currency.code.toLowerCase(Locale.ROOT);
                currency.icon = context.getResources().getIdentifier(icon_name, "drawable", "bravevex.lonicera");
                currencys.add(currency);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return currencys;
    }

    /**
     * Writes the same short-key format the parser reads, so getCacheCurrencies can load it back;
     * name, icon, rate and the flags are not stored. A null or empty list leaves any existing file
     * untouched, and write errors are only printed.
     */
    public static void updateCacheCurrencies(Context context, List<Currency> currencys) {
        try {
            if (currencys == null || currencys.isEmpty()) {
                return;
            }

            JSONObject jsonObject = new JSONObject();
            JSONArray dataArray = new JSONArray();
            jsonObject.put("data", dataArray);
            for (int i = 0; i < currencys.size(); i++) {
                JSONObject obj = new JSONObject();
                Currency currency = currencys.get(i);

                obj.put("c", currency.code);
                obj.put("s", currency.symbol);
                obj.put("n", currency.ename);
                obj.put("cn", currency.cname);
                dataArray.put(obj);
            }
            FileIoUtils.writeText(getCacheFile(context), jsonObject.toString(), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static List<Currency> getPrimaryCurrencies(Context context) {
        return getPrimaryCurrencies(context, primaryCurrencyCodes);
    }

    /**
     * Loads a fresh asset list and moves the default locale's currency code to the front of a copy
     * of the given codes. The result still follows asset order, not priority order. The loop stops
     * once it has matched as many currencies as there are codes.
     */
    public static List<Currency> getPrimaryCurrencies(Context context, String[] primaryCurrencyCodes) {
        List<Currency> currencys = getAssetsCurrencies(context);
        List<String> tmpCodes = new ArrayList<String>(Arrays.asList(primaryCurrencyCodes));
        // java.util.Currency.getInstance throws IllegalArgumentException when the default locale's
        // country is not a supported ISO country.
        String currencyCode = java.util.Currency.getInstance(Locale.getDefault()).getCurrencyCode();
        if (!TextUtils.isEmpty(currencyCode)) {
            // Removing before inserting keeps the code from appearing twice when it is already in
            // the list; e.g. under a JPY locale the list becomes JPY, USD, EUR, GBP, and so on.
            tmpCodes.remove(currencyCode);
            tmpCodes.add(0, currencyCode);
        }

        List<Currency> primaryCurrencys = new ArrayList<Currency>(tmpCodes.size());
        if (currencys == null || currencys.isEmpty()) {
            return primaryCurrencys;
        }

        int count = 0;
        for (int i = 0; i < currencys.size() && count < tmpCodes.size(); i++) {
            Currency currency = currencys.get(i);
            if (tmpCodes.contains(currency.code)) {
                count++;
                primaryCurrencys.add(currency);
            }
        }
        return primaryCurrencys;
    }

    /**
     * Returns every asset currency, with the priority codes first in priority order and the rest
     * sorted by code. For example, under a GBP locale the result starts GBP, USD, EUR, CNY.
     */
    public static List<Currency> getOrderCurrencies(Context context) {
        List<Currency> data = new ArrayList<Currency>();

        List<String> tmpCodes = new ArrayList<String>(Arrays.asList(primaryCurrencyCodes));
        String currencyCode = java.util.Currency.getInstance(Locale.getDefault()).getCurrencyCode();
        if (!TextUtils.isEmpty(currencyCode)) {
            tmpCodes.remove(currencyCode);
            tmpCodes.add(0, currencyCode);
        }
        List<Currency> primaryCurrencys = new ArrayList<Currency>(tmpCodes.size());

        List<Currency> currencys = getAssetsCurrencies(context);
        if (currencys == null || currencys.isEmpty()) {
            return data;
        }

        int count = 0;
        int i = 0;
        for (i = 0; i < currencys.size() && count < tmpCodes.size(); i++) {
            Currency currency = currencys.get(i);
            if (tmpCodes.contains(currency.code)) {
                count++;
                primaryCurrencys.add(currency);
                // Removes the match from the working list and steps i back, so the element shifted
                // into slot i is still examined. Afterwards the working list holds only
                // non-priority currencies.
                currencys.remove(i);
                i--;
            }
        }

        // Sorts the primary currencies by their index in tmpCodes.
        Collections.sort(primaryCurrencys, new Comparator<Currency>() {
            @Override
            public int compare(Currency lhs, Currency rhs) {
                // Every code compared here came from tmpCodes, so neither index is -1. The indexes
                // are small list positions, so the subtraction cannot overflow.
                return tmpCodes.indexOf(lhs.code) - tmpCodes.indexOf(rhs.code);
            }
        });

        Collections.sort(currencys, new Comparator<Currency>() {
            @Override
            public int compare(Currency lhs, Currency rhs) {
                // String.compareTo orders by UTF-16 values, so uppercase ISO codes sort A to Z.
                return lhs.code.compareTo(rhs.code);
            }
        });

        data.addAll(primaryCurrencys);
        data.addAll(currencys);

        return data;
    }

}
