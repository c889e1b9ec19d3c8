package bravevex.lonicera.network.stock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.model.DateTime;
import bravevex.lonicera.model.Stock;

/**
 * Looks up stocks, their quotes and their past closes at the app server's stock service. Runs off
 * the main thread; a failed request gives null.
 */
public class StockManager {

    private static JSONArray send(StockRequest request) {
        return TaskExecutor.execute(request).content;
    }

    private static List<Stock> toStocks(JSONArray array) {
        if (array == null) {
            return null;
        }
        List<Stock> stocks = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                Stock stock = new Stock();
                stock.market = Stock.Market.valueOf(json.getString("market"));
                stock.code = json.getString("code");
                stock.symbol = json.getString("symbol");
                stock.name = json.getString("name");
                if (json.has("price")) {
                    stock.price = json.getDouble("price");
                    stock.yesterdayClose = json.optDouble("yesterdayClose", 0);
                }
                stocks.add(stock);
            }
        } catch (JSONException e) {
            return null;
        }
        return stocks;
    }

    /**
     * The stocks whose code, symbol or name holds the keyword, without quotes.
     */
    public static List<Stock> search(String keyword) {
        StockRequest request = new StockRequest("/stock/search", "stocks");
        request.addParam("keyword", keyword);
        return toStocks(send(request));
    }

    /**
     * Sets the price and the previous close of the stocks that have a quote; the others keep a
     * null price.
     */
    public static void loadQuotes(List<Stock> stocks, int timeoutMillis) {
        if (stocks == null || stocks.isEmpty()) {
            return;
        }
        StringBuilder keys = new StringBuilder();
        Map<String, Stock> byKey = new HashMap<>();
        for (Stock stock : stocks) {
            keys.append(keys.length() == 0 ? "" : ",").append(stock.getKey());
            byKey.put(stock.getKey(), stock);
        }
        StockRequest request = new StockRequest("/stock/quotes", "stocks");
        request.addParam("stocks", keys.toString());
        request.setTimeout(timeoutMillis);
        List<Stock> quoted = toStocks(send(request));
        for (int i = 0; quoted != null && i < quoted.size(); i++) {
            Stock stock = byKey.get(quoted.get(i).getKey());
            if (stock != null) {
                stock.price = quoted.get(i).price;
                stock.yesterdayClose = quoted.get(i).yesterdayClose;
            }
        }
    }

    /**
     * The stocks of the service with their quotes, at most count of them (all when below 0).
     */
    public static List<Stock> getStocks(int count) {
        StockRequest request = new StockRequest("/stock/list", "stocks");
        request.addParam("count", String.valueOf(count));
        return toStocks(send(request));
    }

    /**
     * The stock's closes of the last days, oldest first.
     */
    public static List<DateTime> getHistories(Stock stock, int days) {
        StockRequest request = new StockRequest("/stock/history", "points");
        request.addParam("stock", stock.getKey());
        request.addParam("days", String.valueOf(days));
        JSONArray array = send(request);
        if (array == null) {
            return null;
        }
        List<DateTime> points = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                DateTime point = new DateTime(array.getJSONObject(i).getLong("time"));
                point.value = array.getJSONObject(i).getDouble("close");
                points.add(point);
            }
        } catch (JSONException e) {
            return null;
        }
        return points;
    }
}
