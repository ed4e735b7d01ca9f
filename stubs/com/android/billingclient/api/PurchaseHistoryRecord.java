// Stand-in for Play Billing's PurchaseHistoryRecord (see BillingClient): a past purchase; the stand-in store keeps none.
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
}
