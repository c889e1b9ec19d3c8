/*
 * Part of the stand-in for Google Play Billing, which is not in the build. The client never
 * connects (BILLING_UNAVAILABLE), so nothing can be bought.
 */
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        public Builder setSkusList(List<String> skusList) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams();
        }
    }
}
