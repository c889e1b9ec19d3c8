/*
 * Part of the stand-in for Google Play Billing, which is not in the build. The client never
 * connects (BILLING_UNAVAILABLE), so nothing can be bought.
 */
package com.android.billingclient.api;

public class BillingFlowParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
