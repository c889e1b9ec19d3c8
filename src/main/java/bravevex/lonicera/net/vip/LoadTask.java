/*
 * Reads the "products" array and builds a Product from each object. The required fields are read
 * strictly, while the discount fields fall back to defaults.
 */
package bravevex.lonicera.net.vip;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.model.Product;
import bravevex.lonicera.net.ApiRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the VIP packages on sale.
 */
public class LoadTask extends ApiRequest<List<Product>> {

    @Override
    public List<Product> parseResponse(int resultCode, Object content) throws JSONException {
        Object array = getResult(resultCode, content, "products");
        if (!(array instanceof JSONArray)) {
            // Null when "products" is missing or not an array.
            return null;
        }
        List<Product> products = new ArrayList<>();
        for (int i = 0; i < ((JSONArray) array).length(); i++) {
            JSONObject json = ((JSONArray) array).getJSONObject(i);
            Product product = new Product();
            // getLong, getString, getInt and getDouble throw JSONException when their field is
            // missing, so one incomplete product fails the whole list.
            product.productId = json.getLong("productId");
            product.outerId = json.getString("outerId");
            product.displayLevel = json.getInt("displayLevel");
            product.chineseName = json.getString("chineseName");
            product.englishName = json.getString("englishName");
            product.currencyCode = json.getString("currencyCode");
            product.price = json.getDouble("price");
            // With no discountPrice, the discount price equals the full price: a price of 30.0
            // gives a discountPrice of 30.0.
            product.discountPrice = json.optDouble("discountPrice", product.price);
            // An absent hasDiscount becomes false.
            product.hasDiscount = json.optBoolean("hasDiscount");
            products.add(product);
        }
        return products;
    }

    @Override
    public String getPath() {
        return "/vip/products";
    }
}
