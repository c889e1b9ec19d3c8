package bravevex.lonicera.pay;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

import bravevex.android.sdk.http.AsyncCallback;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.model.Product;
import bravevex.lonicera.net.vip.OrderTask;

import org.json.JSONObject;

/**
 * Pays for a VIP package with Alipay: the server creates the order, then Alipay takes the payment.
 */
public class AlipayManager {
    private final BaseActivity activity;
    private PaymentListener paymentListener;

    public AlipayManager(BaseActivity activity) {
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
        task.setPayMethod("alipay");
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
                startPayment(order.optString("orderInfo"));
            }
        });
        activity.showWaitDialog();
        TaskExecutor.execute(task);
    }

    private void startPayment(final String orderInfo) {
        TaskExecutor.execute(new AsyncCallback<Map<String, String>>() {
            @Override
            public void onStart() {
            }

            @Override
            public Map<String, String> getResult() {
                return new PayTask(activity).payV2(orderInfo, true);
            }

            @Override
            public void onResult(Map<String, String> result) {
                // 9000 is Alipay's code for a completed payment.
                if ("9000".equals(result.get("resultStatus"))) {
                    if (paymentListener != null) {
                        paymentListener.onPaymentSuccess();
                    }
                } else if (!activity.isFinishing()) {
                    activity.showToastRes(R.string.com_cancelled);
                }
            }
        }, 0);
    }
}
