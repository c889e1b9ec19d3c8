package bravevex.lonicera.net.vip;

import bravevex.lonicera.net.ApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates an order for a VIP package; the result holds what the payment service needs to take it.
 */
public class OrderTask extends ApiRequest<JSONObject> {

    public void setProductId(long productId) {
        addParam("productId", String.valueOf(productId));
    }

    /**
     * "alipay" or "weixin".
     */
    public void setPayMethod(String payMethod) {
        addParam("payMethod", payMethod);
    }

    @Override
    public JSONObject parseResponse(int resultCode, Object content) throws JSONException {
        Object order = getResult(resultCode, content, "order");
        return order instanceof JSONObject ? (JSONObject) order : null;
    }

    @Override
    public String getPath() {
        return "/vip/order";
    }
}
