/*
 * Persists Currency objects in the CustomCurrency table and creates the table before each read or
 * write. toValues flattens a currency into columns and turns its trendData points into a JSON
 * array. readAll rebuilds currencies from rows, parses that JSON back, and attaches an alias read
 * through RemarkDao. Every lookup goes through readAll and keeps its first result, so all lookups
 * share its sortOrder ordering; some filter on VISIBLE and some don't. nextId and nextSortOrder
 * derive new values from column maxima.
 */
package bravevex.lonicera.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.DateTime;
import bravevex.lonicera.model.RemarkSource;
import bravevex.lonicera.model.Stock;
import bravevex.lonicera.model.Visibility;

/**
 * 自定义币种表 CustomCurrency，在账本数据库中：用户添加的股票和商品。只在本机，不参与同步；
 * 删除只把它设为不可见
 */
public class CurrencyDao {

    /**
     * Called at the start of every path that touches the table, so the table exists even on a
     * database that never had it; IF NOT EXISTS lets repeated calls pass without effect.
     */
    private static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS CustomCurrency(" +
                "currencyId integer primary key," +
                "type integer," +
                "code text," +
                "name text," +
                "shortName text," +
                "symbol text," +
                "pairCode text," +
                "price double," +
                "previousPrice double," +
                "tag text," +
                "stockInfo text," +
                "remark text," +
                "sortOrder double," +
                "visibility integer," +
                "createTime integer," +
                "trend text)");
    }

    private static ContentValues toValues(Currency currency) {
        ContentValues values = new ContentValues();
        values.put("currencyId", currency.id);
        values.put("type", currency.type.value);
        values.put("code", currency.code);
        values.put("name", currency.name);
        values.put("shortName", currency.shortName);
        values.put("symbol", currency.symbol);
        values.put("pairCode", currency.pairCode);
        values.put("price", currency.price);
        values.put("previousPrice", currency.previousPrice);
        values.put("tag", currency.tag);
        values.put("stockInfo", currency.stockInfo);
        values.put("remark", currency.remark);
        values.put("sortOrder", currency.sortOrder);
        values.put("visibility", currency.visibility.code);
        values.put("createTime", currency.createTime);
        // Each trend point becomes a two-element array holding its millis and its value as a
        // string, such as [1000,"12.5"]; readAll turns the string back into a number with
        // Double.parseDouble.
        JSONArray trend = new JSONArray();
        for (DateTime point : currency.trendData) {
            trend.put(new JSONArray().put(point.getMillis()).put(String.valueOf(point.value)));
        }
        values.put("trend", trend.toString());
        return values;
    }

    private static List<Currency> readAll(SQLiteDatabase db, String selection, String[] args) {
        // Creating the table first lets a read on a fresh database return an empty list instead of
        // failing on a missing table.
        createTable(db);
        List<Currency> result = new ArrayList<>();
        Cursor cursor = db.query("CustomCurrency", null, selection, args, null, null, "sortOrder asc");
        try {
            while (cursor.moveToNext()) {
                Currency currency = new Currency();
                currency.id = cursor.getLong(cursor.getColumnIndex("currencyId"));
                currency.type = Currency.Type.fromValue(cursor.getInt(cursor.getColumnIndex("type")));
                currency.code = cursor.getString(cursor.getColumnIndex("code"));
                currency.name = cursor.getString(cursor.getColumnIndex("name"));
                currency.shortName = cursor.getString(cursor.getColumnIndex("shortName"));
                currency.symbol = cursor.getString(cursor.getColumnIndex("symbol"));
                currency.pairCode = cursor.getString(cursor.getColumnIndex("pairCode"));
                currency.price = cursor.getDouble(cursor.getColumnIndex("price"));
                currency.previousPrice = cursor.getDouble(cursor.getColumnIndex("previousPrice"));
                currency.tag = cursor.getString(cursor.getColumnIndex("tag"));
                currency.stockInfo = cursor.getString(cursor.getColumnIndex("stockInfo"));
                currency.remark = cursor.getString(cursor.getColumnIndex("remark"));
                currency.sortOrder = cursor.getDouble(cursor.getColumnIndex("sortOrder"));
                currency.visibility = Visibility.fromCode(cursor.getInt(cursor.getColumnIndex("visibility")));
                currency.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
                // The trend column must hold JSON array text; malformed text raises JSONException,
                // and the whole read then ends with an IllegalStateException.
                JSONArray trend = new JSONArray(cursor.getString(cursor.getColumnIndex("trend")));
                for (int i = 0; i < trend.length(); i++) {
                    DateTime point = new DateTime(trend.getJSONArray(i).getLong(0));
                    point.value = Double.parseDouble(trend.getJSONArray(i).getString(1));
                    currency.trendData.add(point);
                }
                // Runs one extra Remark query per row, keyed by the CURRENCY source and the id as
                // text.
                currency.alias = RemarkDao.getRemark(db, RemarkSource.Type.CURRENCY, String.valueOf(currency.id));
                result.add(currency);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } finally {
            // Closes the cursor on the normal path and on the JSON failure path alike.
            cursor.close();
        }
        return result;
    }

    /**
     * An empty result becomes null; when several rows match, the one with the lowest sortOrder
     * wins.
     */
    private static Currency first(List<Currency> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    private static double max(SQLiteDatabase db, String column) {
        createTable(db);
        // The column name goes straight into the SQL text, and only the fixed names from nextId
        // and nextSortOrder reach it. An aggregate without grouping returns one row, which holds
        // NULL when the table is empty.
        Cursor cursor = db.rawQuery("select max(" + column + ") from CustomCurrency", null);
        try {
            return cursor.moveToNext() ? cursor.getDouble(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public static long nextId(SQLiteDatabase db) {
        // The double maximum is cast to long before one is added, so a largest currencyId of 41
        // gives 42.
        return (long) max(db, "currencyId") + 1;
    }

    public static double nextSortOrder(SQLiteDatabase db) {
        // A largest sortOrder of 3.5 gives 4.5, which places a new currency after every stored
        // one.
        return max(db, "sortOrder") + 1;
    }

    /**
     * insert does not replace a row whose currencyId already exists; stored currencies go through
     * update.
     */
    public static void insert(SQLiteDatabase db, Currency currency) {
        createTable(db);
        db.insert("CustomCurrency", null, toValues(currency));
    }

    public static void update(SQLiteDatabase db, Currency currency) {
        createTable(db);
        // Rewrites every column of the row with the same currencyId, including trend.
        db.update("CustomCurrency", toValues(currency), "currencyId=?", new String[]{String.valueOf(currency.id)});
    }

    public static Currency getById(SQLiteDatabase db, long id) {
        return first(readAll(db, "currencyId=?", new String[]{String.valueOf(id)}));
    }

    /**
     * Only VISIBLE rows match, so a hidden currency with the same code is not returned.
     */
    public static Currency findByCode(SQLiteDatabase db, String code) {
        return first(readAll(db, "code=? and visibility=?", new String[]{code, String.valueOf(Visibility.VISIBLE.code)}));
    }

    /**
     * A shown currency of the type with the name.
     */
    public static Currency findByName(SQLiteDatabase db, Currency.Type type, String name) {
        return first(readAll(db, "type=? and name=? and visibility=?",
                new String[]{String.valueOf(type.value), name, String.valueOf(Visibility.VISIBLE.code)}));
    }

    /**
     * The stored currency of the stock, deleted or not.
     */
    public static Currency findByStock(SQLiteDatabase db, Stock stock) {
        // The stockInfo column must hold exactly the text that stock.getKey() returns for this
        // match to succeed.
        return first(readAll(db, "type=? and stockInfo=?",
                new String[]{String.valueOf(Currency.Type.STOCK.value), stock.getKey()}));
    }

    /**
     * Every stored currency, deleted ones too.
     */
    public static List<Currency> listAll(SQLiteDatabase db) {
        return readAll(db, null, null);
    }
}
