/*
 * Loads currency definitions from a bundled asset or a cache file, keeps a lazily built static
 * list and a code-to-currency map, and returns ordered subsets with common codes first. Both
 * sources are parsed by the private getCurrencies(Context, String). It picks a Chinese or English
 * name by locale and looks up an icon resource id for each code. The static list is only ever
 * filled from the asset. The cache file is written by updateCacheCurrencies and read by
 * getCacheCurrencies, and neither touches the static list or map. getPrimaryCurrencies and
 * getOrderCurrencies reparse the asset on every call.
 */
package bravevex.lonicera.bean;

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

/**
 * 币种管理類
 *
 */
public class Currencies {

    /**
     * 常量USD
     */
    private static final String USD = "USD";
    /**
     * 欧元
     */
    private static final String EUR = "EUR";
    /**
     * 英镑
     */
    private static final String GBP = "GBP";

    /**
     * 人民币
     */
    private static final String CNY = "CNY";
    /**
     * 日元
     */
    private static final String JPY = "JPY";
    /**
     * 澳大利亚元
     */
    private static final String AUD = "AUD";
    /**
     * 加拿大元
     */
    private static final String CAD = "CAD";
    /**
     * 瑞典克朗
     */
    private static final String SEK = "SEK";
    /**
     * 港元
     */
    private static final String HKD = "HKD";
    /**
     * 新加坡元
     */
    private static final String SGD = "SGD";
    /**
     * 重要的币种代号值
     */
    public static final String[] primaryCurrencyCodes = {USD, EUR, GBP, CNY, JPY, AUD, CAD, SEK, HKD, SGD};
    /**
     * 重要的币种仅6个
     */
    public static final String[] primaryCurrencyCodes_short = {USD, EUR, GBP, CNY, JPY, HKD};

    /**
     * Shared by all callers. It is refilled whenever it is null or empty, so an asset that parses
     * to nothing is read again on each call.
     */
    private static List<Currency> sCurrencies;
    /**
     * Built from sCurrencies on first lookup. Keys are currency codes such as "USD".
     */
    private static Map<String, Currency> sCurrencyMap;

    private static void ensureCurrencies(Context context) {
        if (sCurrencies == null || sCurrencies.isEmpty()) {
            sCurrencies = getAssetsCurrencies(context);
        }
    }

    /**
     * 缓存信息解析
     */
    private static void ensureCurrencyMap(Context context) {
        ensureCurrencies(context);
        // The map is built only once it is needed and is not rebuilt while non-empty. sCurrencies
        // is itself replaced only when empty, so the two stay consistent.
        if (sCurrencyMap == null || sCurrencyMap.isEmpty()) {
            sCurrencyMap = new HashMap<>(sCurrencies.size());
            for (int i = 0; i < sCurrencies.size(); i++) {
                Currency currency = sCurrencies.get(i);
                // If the asset repeats a code, the later entry replaces the earlier one.
                sCurrencyMap.put(currency.code, currency);
            }
        }
    }

    /**
     * 取本地存储币种
     */
    public static List<Currency> getCacheCurrencies(Context context) {
        // Returns null when the file is missing or cannot be read. It returns an empty or partial
        // list when the content is malformed, because the parser catches its own exceptions.
        File file = getCacheFile(context);
        if (file.exists()) {
            try {
                String json = FileIoUtils.readText(file, "utf-8");
                return getCurrencies(context, json);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 取内置币种
     */
    public static List<Currency> getAssetsCurrencies(Context context) {
        try {
            String json = FileIoUtils.readText(context.getAssets().open("currency.json"), "utf-8");
            return getCurrencies(context, json);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The (String) cast selects the private parser rather than the List<String> overload.
        // Parsing null fails inside the parser's catch, so this yields an empty list and the
        // method never returns null.
        return getCurrencies(context, (String) null);
    }


    /**
     * 依币种ID查询，返回币种信息
     */
    public static Currency getCurrency(Context context, String currencyCode) {
        ensureCurrencyMap(context);
        // Returns null for a code that is not in the asset.
        return sCurrencyMap.get(currencyCode);
    }

    /**
     * 取全部内置币种
     */
    public static List<Currency> getCurrencies(Context context) {
        ensureCurrencies(context);
        return sCurrencies;
    }

    /**
     * 依币种IDS查询，返回币种信息
     */
    public static ArrayList<Currency> getCurrencies(Context context, List<String> ids) {
        // Returns null for null or empty ids. Unknown codes are skipped, so the result follows the
        // order of ids but can be shorter; for example, ["USD", "XXX"] yields only USD when XXX is
        // not in the asset.
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        ensureCurrencyMap(context);
        ArrayList<Currency> currencies = new ArrayList<Currency>(ids.size());
        for (int i = 0; i < ids.size(); i++) {
            Currency c = sCurrencyMap.get(ids.get(i));
            if (c != null) {
                currencies.add(c);
            }
        }
        return currencies;
    }


    /**
     * 本地缓存币种信息
     */
    public static File getCacheFile(Context context) {
        // The cache sits in the app's private files directory, under the same name as the asset.
        return new File(context.getFilesDir(), "currency.json");
    }

    /**
     * 判断本地是否缓存币种信息
     */
    public static boolean isCacheExists(Context context) {
        File file = getCacheFile(context);
        return file != null && file.exists();
    }

    /**
     * 获取币种列表信息
     */
    private static List<Currency> getCurrencies(Context context, String json) {
        List<Currency> currencies = new ArrayList<>();
        try {
            // Expected shape: an object whose "data" array holds entries with the keys c, s, cn
            // and n. A missing key or a bad entry throws, which stops the loop. Entries added
            // before the failure are kept, so a partial list comes back.
            JSONObject jobject = new JSONObject(json);
            JSONArray array = jobject.getJSONArray("data");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Currency currency = new Currency();
                currency.code = object.getString("c");
                currency.symbol = object.getString("s");
                currency.cname = object.getString("cn");
                currency.ename = object.getString("n");
                // The display name is fixed at parse time. The cached static list keeps the locale
                // that was active when it was first loaded.
                if (LocaleUtils2.isChineseLocale(context)) {
                    currency.name = object.getString("cn");
                } else {
                    currency.name = object.getString("n");
                }

                // For example, code "USD" becomes "ic_currency_usd". getIdentifier returns 0 when
                // the package has no drawable of that name.
                String iconName = "ic_currency_" + currency.code.toLowerCase(Locale.ENGLISH);
                currency.icon = context.getResources().getIdentifier(iconName, "drawable", "bravevex.lonicera");
                currencies.add(currency);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currencies;
    }

    /**
     * Writes the same keys the parser reads, so the cache file can be parsed back. Only code,
     * symbol and the two names are stored; name and icon are worked out again on read. A null or
     * empty list leaves the file untouched, and write errors are only printed.
     */
    public static void updateCacheCurrencies(Context context, List<Currency> currencies) {
        try {
            if (currencies == null || currencies.isEmpty()) {
                return;
            }
            JSONObject jobject = new JSONObject();
            JSONArray array = new JSONArray();
            jobject.put("data", array);
            for (int i = 0; i < currencies.size(); i++) {
                JSONObject object = new JSONObject();

                Currency currency = currencies.get(i);
                object.put("c", currency.code);
                object.put("s", currency.symbol);
                object.put("n", currency.ename);
                object.put("cn", currency.cname);
                array.put(object);
            }

            String json = jobject.toString();
            File file = getCacheFile(context);
            FileIoUtils.writeText(file, json, "utf-8");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 取指定的常用币种信息
     */
    public static List<Currency> getPrimaryCurrencies(Context context) {
        // Uses the ten-code list.
        return getPrimaryCurrencies(context, primaryCurrencyCodes);
    }

    /**
     * 取指定的常用币种信息
     */
    public static List<Currency> getPrimaryCurrencies(Context context, String[] codes) {
        List<Currency> currencies = getAssetsCurrencies(context);
        List<String> priorCurrencyCodes = new ArrayList<>(Arrays.asList(codes));
        // The default locale's currency moves to the front of the priority codes. With a Japanese
        // locale, JPY moves from fifth place to first. A code not in the list, such as INR, is
        // added, making eleven codes.
        java.util.Currency localCurrency = java.util.Currency.getInstance(Locale.getDefault());
        String localCurrencyCode = localCurrency.getCurrencyCode();
        if (!TextUtils.isEmpty(localCurrencyCode)) {
            priorCurrencyCodes.remove(localCurrencyCode);
            priorCurrencyCodes.add(0, localCurrencyCode);
        }
        List<Currency> primaryCurrencies = new ArrayList<>(priorCurrencyCodes.size());
        if (currencies != null && !currencies.isEmpty()) {
            // hit counts matches and ends the scan once every priority code has been found. The
            // result follows the asset's order, not the priority order; getOrderCurrencies is the
            // method that re-sorts by priority.
            int hit = 0;
            for (int i = 0; i < currencies.size(); i++) {
                if (hit >= priorCurrencyCodes.size()) {
                    break;
                }
                Currency currency = currencies.get(i);
                if (priorCurrencyCodes.contains(currency.code)) {
                    hit++;
                    primaryCurrencies.add(currency);
                }
            }
        }
        return primaryCurrencies;
    }

    /**
     * 取币种列表信息时，常用币种前置
     */
    public static List<Currency> getOrderCurrencies(Context context) {
        List<Currency> data = new ArrayList<>();
        final List<String> priorCurrencyCodes = new ArrayList<>(Arrays.asList(Currencies.primaryCurrencyCodes));
        java.util.Currency localCurrency = java.util.Currency.getInstance(Locale.getDefault());
        String localCurrencyCode = localCurrency.getCurrencyCode();
        if (!TextUtils.isEmpty(localCurrencyCode)) {
            priorCurrencyCodes.remove(localCurrencyCode);
            priorCurrencyCodes.add(0, localCurrencyCode);
        }
        List<Currency> priorCurrencys = new ArrayList<>(priorCurrencyCodes.size());
        List<Currency> currencies = getAssetsCurrencies(context);
        if (currencies != null && !currencies.isEmpty()) {
            int hit = 0;
            for (int i = 0; i < currencies.size(); i++) {
                if (hit >= priorCurrencyCodes.size()) {
                    break;
                }
                Currency currency = currencies.get(i);
                if (priorCurrencyCodes.contains(currency.code)) {
                    hit++;
                    priorCurrencys.add(currency);
                    // Each matched entry is removed and i is stepped back so the next element is
                    // not skipped. The list comes fresh from getAssetsCurrencies, so removing
                    // entries leaves the static cache alone.
                    currencies.remove(i);
                    i--;
                }
            }
        }

        // The priority currencies are sorted by their index in priorCurrencyCodes. Codes absent
        // from the asset are simply missing from this list.
        Collections.sort(priorCurrencys, new Comparator<Currency>() {
            @Override
            public int compare(Currency lhs, Currency rhs) {
                // Every element here came from priorCurrencyCodes, so indexOf never returns -1,
                // and the small indexes cannot overflow when subtracted. For example, with CNY at
                // index 0 and USD at 1, CNY sorts first.
                return priorCurrencyCodes.indexOf(lhs.code) - priorCurrencyCodes.indexOf(rhs.code);
            }
        });

        Collections.sort(currencies, new Comparator<Currency>() {
            @Override
            public int compare(Currency lhs, Currency rhs) {
                // The remaining currencies are sorted alphabetically by code.
                return lhs.code.compareTo(rhs.code);
            }
        });
        // The result is the priority currencies in priority order, then all others from A to Z.
        data.addAll(priorCurrencys);
        data.addAll(currencies);
        return data;
    }
}
