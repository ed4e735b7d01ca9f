// Stand-in for Play Billing's BillingClient, the one class of the served library (billing 4.0.0) that talks to
// the store, which can't be had here: a store that has the app's subscriptions set up and takes no payment.
// It takes this class's place over the library's own. It connects, describes the products asked for
// from their billing JSON (the library's SkuDetails), ends every purchase flow not bought (ERROR), holds no
// purchases to restore and keeps no purchase history (history queries end with ERROR, so no free trial is
// offered). It never reports a purchase. Callbacks come on the main thread, as the library's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public @interface SkuType {
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int ERROR = 6;
    }

    // The products as set up in the store, in the store's billing JSON.
    private static final String[] PRODUCTS = {
            product("one_month_membership", "$11.99", 11990000, "Pro, 1 month", "All lessons for one month", "P1M"),
            product("one_month_7days_paid_trial_membership", "$11.99", 11990000, "Pro, 1 month",
                    "7 days free, then billed monthly", "P1M"),
            product("three_months_7days_paid_trial_membership", "$29.99", 29990000, "Pro, 3 months",
                    "7 days free, then billed quarterly", "P3M"),
            product("one_year_membership", "$74.99", 74990000, "Pro, 1 year", "All lessons for one year", "P1Y")};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    private static String product(String sku, String price, long micros, String title, String description, String period) {
        return "{\"productId\":\"" + sku + "\",\"type\":\"subs\",\"price\":\"" + price + "\",\"price_amount_micros\":" + micros
                + ",\"price_currency_code\":\"USD\",\"title\":\"" + title + "\",\"description\":\"" + description
                + "\",\"subscriptionPeriod\":\"" + period + "\"}";
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private BillingResult connection() {
        return ready ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(connection());
        });
    }

    public void endConnection() {
        ready = false;
        handler.removeCallbacksAndMessages(null);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        BillingResult result = connection();
        List<SkuDetails> found = new ArrayList<>();
        for (String json : PRODUCTS) {
            try {
                SkuDetails details = new SkuDetails(json);
                if (ready && details.getType().equals(params.getSkuType()) && params.getSkusList().contains(details.getSku())) {
                    found.add(details);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        handler.post(() -> responseListener.onSkuDetailsResponse(result, ready ? found : null));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (ready) {
            handler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.ERROR, "No payment can be made in this store"), null));
        }
        return connection();
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        BillingResult result = connection();
        handler.post(() -> responseListener.onQueryPurchasesResponse(result, new ArrayList<Purchase>()));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        handler.post(() -> responseListener.onPurchaseHistoryResponse(
                result(BillingResponseCode.ERROR, "No purchase history is kept in this store"), null));
    }
}
