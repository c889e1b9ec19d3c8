/*
 * Once OrderPayment has the server create an order, takes its "orderInfo" string and runs the
 * Alipay PayTask through TaskExecutor, then reports the outcome. A "9000" status tells the
 * listener of success. Any other status shows a cancelled message, unless the activity is
 * finishing.
 */
package bravevex.lonicera.pay;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

import bravevex.android.sdk.http.AsyncCallback;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;

import org.json.JSONObject;

/**
 * Pays for a VIP package with Alipay: the server creates the order, then Alipay takes the payment.
 */
public class AlipayManager extends OrderPayment {

    public AlipayManager(BaseActivity activity) {
        super(activity, "alipay");
    }

    @Override
    protected void startPayment(JSONObject order) {
        // optString gives "" when the order has no orderInfo, and that text is passed to payV2 as
        // is.
        final String orderInfo = order.optString("orderInfo");
        TaskExecutor.execute(new AsyncCallback<Map<String, String>>() {
            @Override
            public void onStart() {
            }

            @Override
            public Map<String, String> getResult() {
                // payV2 waits for the payment to end before returning its status map, so it is
                // done in getResult, whose value reaches onResult; true asks the SDK to show its
                // loading view.
                return new PayTask(activity).payV2(orderInfo, true);
            }

            @Override
            public void onResult(Map<String, String> result) {
                // 9000 is Alipay's code for a completed payment.
                if ("9000".equals(result.get("resultStatus"))) {
                    // Without a listener, a completed payment is not reported anywhere.
                    if (paymentListener != null) {
                        paymentListener.onPaymentSuccess();
                    }
                } else if (!activity.isFinishing()) {
                    // The isFinishing check keeps a toast off an activity that is closing.
                    activity.showToastRes(R.string.com_cancelled);
                }
            }
        }, 0);
    }
}
