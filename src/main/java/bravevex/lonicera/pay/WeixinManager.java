/*
 * Fills a WeChat Pay PayReq from the fields of an order JSON object and sends it through the
 * WeChat SDK, under the payment name "weixin" given to OrderPayment.
 */
package bravevex.lonicera.pay;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;

import org.json.JSONObject;

/**
 * Pays for a VIP package with WeChat Pay: the server creates the order, then the order is handed
 * to WeChat.
 */
public class WeixinManager extends OrderPayment {

    public WeixinManager(BaseActivity activity) {
        super(activity, "weixin");
    }

    @Override
    protected void startPayment(JSONObject order) {
        PayReq request = new PayReq();
        // optString gives an empty string for a missing key, so an absent field is sent empty
        // rather than failing here.
        request.appId = order.optString("appId");
        request.partnerId = order.optString("partnerId");
        request.prepayId = order.optString("prepayId");
        request.packageValue = order.optString("packageValue");
        request.nonceStr = order.optString("nonceStr");
        request.timeStamp = order.optString("timeStamp");
        request.sign = order.optString("sign");
        IWXAPI api = WXAPIFactory.createWXAPI(activity, request.appId);
        // A false result means WeChat did not take the request; only a toast is shown.
        if (!api.sendReq(request)) {
            activity.showToastRes(R.string.com_cancelled);
        }
    }
}
