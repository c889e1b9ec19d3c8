package bravevex.lonicera.pay;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.model.Product;
import bravevex.lonicera.net.vip.OrderTask;

import org.json.JSONObject;

/**
 * Pays for a VIP package with WeChat Pay: the server creates the order, then the order is handed
 * to WeChat.
 */
public class WeixinManager {
    private final BaseActivity activity;
    private PaymentListener paymentListener;

    public WeixinManager(BaseActivity activity) {
        this.activity = activity;
    }

    public void setPaymentListener(PaymentListener paymentListener) {
        this.paymentListener = paymentListener;
    }

    public void pay(Product product) {
        OrderTask task = new OrderTask();
        task.setUserId(activity.getPreferenceManager().getUserId());
        task.setToken(activity.getPreferenceManager().getUserToken());
        task.setProductId(product.productId);
        task.setPayMethod("weixin");
        task.setCallback(task.new ActivityCallback(activity) {
            @Override
            protected void onFinish() {
                activity.dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, JSONObject order) {
                if (code != 200 || order == null) {
                    activity.showToastRes(R.string.com_unknown_error);
                    return;
                }
                startPayment(order);
            }
        });
        activity.showWaitDialog();
        TaskExecutor.execute(task);
    }

    private void startPayment(JSONObject order) {
        PayReq request = new PayReq();
        request.appId = order.optString("appId");
        request.partnerId = order.optString("partnerId");
        request.prepayId = order.optString("prepayId");
        request.packageValue = order.optString("packageValue");
        request.nonceStr = order.optString("nonceStr");
        request.timeStamp = order.optString("timeStamp");
        request.sign = order.optString("sign");
        IWXAPI api = WXAPIFactory.createWXAPI(activity, request.appId);
        if (!api.sendReq(request)) {
            activity.showToastRes(R.string.com_cancelled);
        }
    }
}
