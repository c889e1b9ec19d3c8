/*
 * Part of the stand-in for Google Play Billing, which is not in the build. The client never
 * connects (BILLING_UNAVAILABLE), so nothing can be bought.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
