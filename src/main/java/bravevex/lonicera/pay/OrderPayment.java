/*
 * Template for order-based payments. pay builds an OrderTask with the stored user id and token,
 * the product id and the subclass's pay method, then shows a wait dialog and runs the task. The
 * callback closes the dialog and, on a 200 code with an order, passes the order to startPayment,
 * which each subclass implements.
 */
package bravevex.lonicera.pay;

import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.model.Product;
import bravevex.lonicera.net.vip.OrderTask;

import org.json.JSONObject;

/**
 * Pays for a VIP package: the server creates the order for the pay method, then the subclass hands
 * that order to its payment service.
 */
public abstract class OrderPayment {
    protected final BaseActivity activity;
    protected PaymentListener paymentListener;
    /**
     * Tells the server which payment service to build the order for; for example, AlipayManager
     * passes "alipay".
     */
    private final String payMethod;

    protected OrderPayment(BaseActivity activity, String payMethod) {
        this.activity = activity;
        this.payMethod = payMethod;
    }

    public void setPaymentListener(PaymentListener paymentListener) {
        this.paymentListener = paymentListener;
    }

    public void pay(Product product) {
        OrderTask task = new OrderTask();
        task.setUserId(activity.getPreferenceManager().getUserId());
        task.setToken(activity.getPreferenceManager().getUserToken());
        task.setProductId(product.productId);
        task.setPayMethod(payMethod);
        task.setCallback(task.new ActivityCallback(activity) {
            @Override
            protected void onFinish() {
                activity.dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, JSONObject order) {
                // Any other code, or a missing order, shows a generic error toast and stops, so
                // startPayment never gets a null order.
                if (code != 200 || order == null) {
                    activity.showToastRes(R.string.com_unknown_error);
                    return;
                }
                startPayment(order);
            }
        });
        // The dialog is shown before the task starts, and onFinish dismisses it once the task
        // ends.
        activity.showWaitDialog();
        TaskExecutor.execute(task);
    }

    protected abstract void startPayment(JSONObject order);
}
