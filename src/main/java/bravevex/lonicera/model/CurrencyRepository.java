/*
 * Loads the bundled currency list from the currency.json asset, parses it into Currency objects,
 * and caches it in static fields for code and symbol lookups. Lookups call ensureMapLoaded, which
 * first fills cachedList from the assets and then builds a code-to-currency map from it; each is
 * rebuilt whenever it is null or empty. Separate helpers write and read a cache file of the same
 * name in the app's files directory, using the same compact JSON keys, but the lookup caches are
 * filled from the assets only. The sorting helpers put preferred codes, led by the device locale's
 * currency, ahead of the rest.
 */
package bravevex.lonicera.model;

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

import org.json.JSONArray;
import org.json.JSONObject;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.data.dao.CurrencyDao;
import bravevex.lonicera.util.FileIoUtils;
import bravevex.lonicera.util.LocaleUtils2;

/**
 * 币种相关的仓库类，封装币种文件的读取等操作
 *
 */
public class CurrencyRepository {
    //内存中缓存的币种列表和map
    private static List<Currency> cachedList;
    /**
     * Keyed by currency code; a later entry with the same code replaces an earlier one.
     */
    private static Map<String, Currency> codeMap;

    public static final String[] defaultCodes = new String[]{"USD", "EUR", "GBP", "CNY", "JPY", "AUD", "CAD", "SEK", "HKD", "SGD"};

    public static final String[] popularCodes = new String[]{"USD", "EUR", "GBP", "CNY", "JPY", "HKD"};

    /**
     * 按代码列表获取币种列表，找不到的代码会被跳过
     *
     * @return List<Currency>
     */
    public static ArrayList<Currency> filterByCodes(Context ctx, List<String> codes) {
        // Null or empty input returns null rather than an empty list, so callers must check for
        // it.
        if (codes == null || codes.isEmpty()) {
            return null;
        }
        ensureMapLoaded(ctx);
        // The result follows the order of codes; unknown codes are dropped, so the result can be
        // shorter than the input.
        ArrayList<Currency> list = new ArrayList<Currency>(codes.size());

        for (int i = 0; i < codes.size(); i++) {
            Currency currency = CurrencyRepository.codeMap.get(codes.get(i));
            if (currency != null) {
                list.add(currency);
            }
        }
        return list;
    }

    /**
     * 从币种文件里面加载，文件不存在或读取失败时返回 null
     *
     * @param ctx Context
     * @return List<Currency> 对象。
     */
    public static List<Currency> loadFromFile(Context ctx) {
        List<Currency> list = null;
        File file = getCacheFile(ctx);
        // A missing file returns null, and so does a read failure, while malformed content yields
        // an empty list from parseCurrencies.
        if (!file.exists()) {
            return list;
        }
        String data = null;
        try {
            data = FileIoUtils.readText(file, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
            return list;
        }
        return parseCurrencies(ctx, data);
    }

    /**
     * 只返回preferredCodes集合里面相关的币种信息
     *
     * @param context
     * @param preferredCodes
     * @return List<Currency>
     */
    public static List<Currency> sortByPreferred(Context context, String[] preferredCodes) {
        List<Currency> allCurrencies = loadFromAssets(context);
        List<String> preferredCodesList = new ArrayList<String>(Arrays.asList(preferredCodes));
        String currentLocalCurrencyStr = LocaleUtils2.getLocalCurrencyCode(context);
        if (!TextUtils.isEmpty(currentLocalCurrencyStr)) {
            // The local currency is moved to the front, and any earlier occurrence is removed so
            // it is counted once.
            preferredCodesList.remove(currentLocalCurrencyStr);
            preferredCodesList.add(0, currentLocalCurrencyStr);
        }

        List<Currency> currenciesList = new ArrayList<>(preferredCodesList.size());
        if (allCurrencies == null || allCurrencies.isEmpty()) {
            return currenciesList;
        }

        //找齐所有优先币种后即可结束循环
        int numberOfFiltered = 0;
        for (int i = 0; i < allCurrencies.size(); i++) {
            // Stops once as many matches as preferred codes have been found. The results keep the
            // asset file's order, not the order of preferredCodes.
            if (numberOfFiltered >= preferredCodesList.size()) {
                break;
            }
            Currency curItem = allCurrencies.get(i);
            if (preferredCodesList.contains(curItem.code)) {
                numberOfFiltered++;
                currenciesList.add(curItem);
            }
        }
        return currenciesList;
    }

    /**
     * 通过编号查找币种信息
     *
     * @param context Context
     * @param code    币种代码
     * @return 找到返回币种信息，找不到返回 null
     */
    public static Currency getByCode(Context context, String code) {
        ensureMapLoaded(context);
        return codeMap.get(code);
    }

    /**
     * A system currency, else a custom currency of the current account book, with the code.
     */
    public static Currency findByCode(Context context, String code) {
        Currency currency = getByCode(context, code);
        // A system currency takes precedence over a custom currency with the same code in the
        // current database.
        return currency != null ? currency : CurrencyDao.findByCode(LoniceraApplication.from(context).getDatabase(), code);
    }

    /**
     * 从assets文件里面加载币种数据，如果出现 IOException,JSONException 异常等情况，
     * 便返回空列表。
     *
     * @param ctx Context
     * @return List<Currency> 对象。
     */
    public static List<Currency> loadFromAssets(Context ctx) {
        String data = null;
        try {
            // A read failure leaves data null; parsing it then fails inside parseCurrencies, which
            // returns an empty list, so this method never returns null.
            data = FileIoUtils.readText(ctx.getAssets().open("currency.json"), "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return parseCurrencies(ctx, data);
    }


    /**
     * 通过符号查找币种信息
     *
     * @param ctx    Context
     * @param symbol 币种符号
     * @return 找到返回币种信息，找不到返回 null
     */
    public static Currency findBySymbol(Context ctx, String symbol) {
        ensureMapLoaded(ctx);
        // Linear, case-insensitive scan. HashMap iteration order is unspecified, so when several
        // currencies share a symbol, any one of them may be returned.
        for (Currency kv : CurrencyRepository.codeMap.values()) {
            if (kv.symbol.equalsIgnoreCase(symbol)) {
                return kv;
            }
        }
        return null;
    }

    public static void saveToFile(Context ctx, List<Currency> list) {
        try {
            // A null or empty list writes nothing, leaving any earlier file as it was.
            if (list == null || list.isEmpty()) {
                return;
            }

            JSONObject json = new JSONObject();
            JSONArray array = new JSONArray();
            json.put("data", array);
            for (int idx = 0; idx < list.size(); idx++) {
                JSONObject info = new JSONObject();
                Currency currency = list.get(idx);
                // Only the code, symbol and both names are saved, under the short keys that
                // parseCurrencies reads; icon ids are recomputed on load.
                info.put("c", currency.code);
                info.put("s", currency.symbol);
                info.put("n", currency.nameEn);
                info.put("cn", currency.nameCn);
                array.put(info);
            }
            FileIoUtils.writeText(getCacheFile(ctx), json.toString(), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static File getCacheFile(Context ctx) {
        return new File(ctx.getFilesDir(), "currency.json");
    }

    /**
     * 从data里面解析出currency对象的集合。
     *
     * @param data JSON格式的数据来源
     * @return 币种集合
     */
    private static List<Currency> parseCurrencies(Context context, String data) {
        List<Currency> list = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(data);
            JSONArray array = json.getJSONArray("data");
            for (int idx = 0; idx < array.length(); idx++) {
                JSONObject info = array.getJSONObject(idx);
                Currency currency = new Currency();
                currency.code = info.getString("c");
                currency.symbol = info.getString("s");
                // Any non-USD currency whose symbol is "$" gets its code's first letter prefixed;
                // e.g. AUD becomes "A$".
                if (!"USD".equalsIgnoreCase(currency.code) && "$".equalsIgnoreCase(currency.symbol)) {
                    //非美元但符号为 $ 的币种，用代码首字母加 $ 区分
                    currency.symbol = currency.code.substring(0, 1) + "$";
                }
                currency.nameCn = info.getString("cn");
                currency.nameEn = info.getString("n");
                // Locale.ROOT keeps lower-casing independent of the device locale; a missing
                // drawable gives icon 0.
                String iconName = "ic_currency_" + currency.code.toLowerCase(Locale.ROOT);
                currency.icon = context.getResources().getIdentifier(iconName,
                        "drawable", "bravevex.lonicera");
                list.add(currency);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 是否有缓存的币种文件存在
     *
     * @param ctx Context
     * @return true 存在,false 不存在
     */
    public static boolean hasCache(Context ctx) {
        File file = getCacheFile(ctx);
        if (file == null) {
            return false;
        }
        return file.exists();
    }

    /**
     * 删除币种缓存文件
     *
     * @param context Context
     */
    public static void deleteCache(Context context) {
        File file = getCacheFile(context);
        file.delete();
    }

    /**
     * 获取所有的币种信息，并按照优先级排序
     *
     * @param context Context
     * @return 币种列表
     */
    public static List<Currency> getSortedCurrencies(Context context) {
        List<Currency> list = new ArrayList<Currency>();

        List<String> preferredCodes = new ArrayList<String>(Arrays.asList(defaultCodes));
        String currentLocalCurrencyStr = LocaleUtils2.getLocalCurrencyCode(context);
        if (!TextUtils.isEmpty(currentLocalCurrencyStr)) {
            preferredCodes.remove(currentLocalCurrencyStr);
            preferredCodes.add(0, currentLocalCurrencyStr);
        }

        List<Currency> orderedList = new ArrayList<Currency>(preferredCodes.size());
        List<Currency> allCurrencies = loadFromAssets(context);
        if (allCurrencies == null || allCurrencies.isEmpty()) {
            return list;
        }

        //这里需要把优先展示的币种先添加到 orderedList 里面去
        int numberOfFiltered = 0;
        for (int i = 0; i < allCurrencies.size(); i++) {
            if (numberOfFiltered >= preferredCodes.size()) {
                break;
            }
            Currency currency = allCurrencies.get(i);
            // Preferred currencies are moved out of allCurrencies, and i is stepped back after
            // each removal so the element shifted into slot i is not skipped.
            if (preferredCodes.contains(currency.code)) {
                numberOfFiltered++;
                orderedList.add(currency);
                allCurrencies.remove(i);
                i--;
            }
        }

        //把它们按照 preferredCodes 里面的相对顺序摆放好
        Collections.sort(orderedList, new Comparator<Currency>() {
            @Override
            public int compare(Currency currency1, Currency currency2) {
                // Orders by position in preferredCodes; if the locale currency is CNY, the list
                // starts CNY, USD, EUR, GBP, JPY.
                return preferredCodes.indexOf(currency1.code) - preferredCodes.indexOf(currency2.code);
            }
        });

        //其余按 code 升序排列
        Collections.sort(allCurrencies, new Comparator<Currency>() {
            @Override
            public int compare(Currency currency1, Currency currency2) {
                // The remainder is sorted by code. loadFromAssets returns a fresh list on each
                // call, so the removals and sorting here leave the static cache untouched.
                return currency1.code.compareTo(currency2.code);
            }
        });

        list.addAll(orderedList);
        list.addAll(allCurrencies);

        return list;
    }

    /**
     * 确保 cachedList 已加载，为空时从 assets 重新加载
     *
     * @param context Context
     */
    private static void ensureListLoaded(Context context) {
        if (cachedList == null || cachedList.isEmpty()) {
            // Filled from the assets, never from the cache file.
            cachedList = loadFromAssets(context);
        }
    }

    /**
     * 确保 codeMap 已建立，为空时根据 cachedList 重新建立
     *
     * @param context Context
     */
    private static void ensureMapLoaded(Context context) {
        ensureListLoaded(context);
        if (codeMap == null || codeMap.isEmpty()) {
            codeMap = new HashMap<>(cachedList.size());
            for (int idx = 0; idx < cachedList.size(); idx++) {
                Currency currency = cachedList.get(idx);
                codeMap.put(currency.code, currency);
            }
        }
    }
}
