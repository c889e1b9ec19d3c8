/*
 * Wraps a Play Billing client. The constructor builds it with this object as the purchase
 * listener, starts connecting, and records the setup result when it arrives. querySkuDetails asks
 * the store only when that result is OK, and otherwise answers the listener at once with the
 * failure. launchPurchase opens the purchase screen. onPurchasesUpdated tells the PaymentListener
 * of success when an OK update carries at least one purchase.
 */
package bravevex.lonicera.pay;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

import bravevex.lonicera.LoniceraApplication;

/**
 * Buys VIP packages through Google Play Billing.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private final BillingClient billingClient;
    private PaymentListener paymentListener;
    /**
     * The answer to the connection request; null until it comes, and after a disconnection.
     */
    private BillingResult setupResult;

    public BillingManager(LoniceraApplication app) {
        // The billing library refuses to build a client unless enablePendingPurchases is called.
        billingClient = BillingClient.newBuilder(app).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                setupResult = billingResult;
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the result makes later queries fail at once with SERVICE_DISCONNECTED
                // until a new setup result arrives.
                setupResult = null;
            }
        });
    }

    public void setPaymentListener(PaymentListener paymentListener) {
        this.paymentListener = paymentListener;
    }

    /**
     * Without a working connection the listener gets the connection's failure at once.
     */
    public void querySkuDetails(String skuType, List<String> skus, SkuDetailsResponseListener listener) {
        if (setupResult == null || setupResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            // Before setup finishes, the listener gets SERVICE_DISCONNECTED. After a setup that
            // answered BILLING_UNAVAILABLE, it gets that same result. The details list is null in
            // both cases.
            listener.onSkuDetailsResponse(setupResult != null ? setupResult : BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED).build(), null);
            return;
        }
        billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(skuType).setSkusList(skus).build(), listener);
    }

    public void launchPurchase(Activity activity, SkuDetails skuDetails) {
        // The outcome of the purchase reaches onPurchasesUpdated, not this call.
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A cancel, an error, or a null or empty purchase list sends nothing to the listener.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null && !purchases.isEmpty() && paymentListener != null) {
            paymentListener.onPaymentSuccess();
        }
    }
}
