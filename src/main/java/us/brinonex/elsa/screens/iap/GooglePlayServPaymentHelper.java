/*
 * Wraps a Play Billing client for subscriptions. The constructor connects and then queries current
 * subscriptions and purchase history. finishSetup marks setup as done or failed, runs the requests
 * queued through whenSetUp in order, and then tells the optional setup listener. Price lookups
 * fill a per-product details cache that clickButtonBuy reads before launching the billing flow.
 * Bought items arrive in onPurchasesUpdated and go to the user server through PurchaseHelper, and
 * only the server's answer leads to openLauncher; doRestore sends held subscriptions the same way,
 * and after onDestroy each billing callback returns early.
 */
package us.brinonex.elsa.screens.iap;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.user.server.model.receive.purchase.InfoItem;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.helper.PurchaseHelper;
import us.brinonex.elsa.screens.home.HomeScreenActivity;
import us.brinonex.elsa.screens.utils.ScreenTransitionUtils;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.StringUtils;

/**
 * The Google Play billing wrapper. It connects to Play Billing and reads the store's subscriptions,
 * fetches the products' details, launches a purchase, and has the user server verify what was bought
 * (and what a restore finds) before the app reloads as Pro; nothing is granted on the store's word alone.
 */
public class GooglePlayServPaymentHelper {

    /**
     * Called once setup ends, after the queued requests have run.
     */
    public interface SetupFinishedListener {
        void onFinished();

        void onFailure();
    }

    /**
     * Receives the result of getCountryDependantPriceDetails.
     */
    public interface SkuFetchListener {
        void onSuccess(List<SkuDetails> skuDetails);

        void onFailure();
    }

    /**
     * The products the store reports as bought.
     */
    public static class PurchaseInfo {
        private final List<String> allSkusPurchased;

        public PurchaseInfo(List<String> allSkusPurchased) {
            this.allSkusPurchased = allSkusPurchased;
        }

        public List<String> getAllSkusPurchased() {
            return allSkusPurchased;
        }
    }

    private final ScreenBase activity;
    private final boolean showMessages;
    private final SetupFinishedListener setupListener;
    private final BillingClient billingClient;
    /**
     * Requests made before setup ended. finishSetup runs and empties them, and onDestroy drops
     * them.
     */
    private final List<Runnable> pendingRequests = new ArrayList<>();
    /**
     * Holds the details from every successful lookup, keyed by product id, so buying the same
     * product again skips the store query.
     */
    private final Map<String, SkuDetails> skuDetailsBySku = new HashMap<>();
    // The store's subscriptions, null until the store has answered.
    private List<Purchase> purchases;
    /**
     * Stays false unless the setup history query succeeds.
     */
    private boolean freeTrialApplicable = false;
    private boolean setupDone = false;
    private boolean setupFailed = false;
    private boolean destroyed = false;
    /**
     * The product and context of the latest clickButtonBuy. track adds the non-empty ones to each
     * event, and openLauncher passes the last three on after a purchase.
     */
    private String sku;
    private String lessonId;
    private String moduleId;
    private String location;

    public GooglePlayServPaymentHelper(ScreenBase activity) {
        this(activity, true, null);
    }

    public GooglePlayServPaymentHelper(ScreenBase activity, Boolean showMessages, final SetupFinishedListener listener) {
        this.activity = activity;
        // A null flag means messages are shown.
        this.showMessages = showMessages == null || showMessages;
        this.setupListener = listener;
        // Every purchase update from the billing flow goes to onPurchasesUpdated. Pending
        // purchases are allowed by the client, but only PURCHASED ones are verified there.
        billingClient = BillingClient.newBuilder(activity).setListener(this::onPurchasesUpdated).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // If destroyed while connecting, nothing is set and the setup listener is not
                // called.
                if (destroyed) return;
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    finishSetup(false);
                    return;
                }
                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (result, list) -> {
                    if (destroyed) return;
                    // A failed query leaves purchases null. getAllPurchaseInfo then reports null,
                    // and the free trial below is ruled out.
                    purchases = result.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null ? list : null;
                    // A free trial is offered only to a user the store shows never subscribed.
                    billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, (historyResult, history) -> {
                        if (destroyed) return;
                        // The trial is allowed only if the history query succeeded with an empty
                        // history and the current list is known and empty. Any past purchase or
                        // failed query makes it false.
                        freeTrialApplicable = historyResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && history != null && history.isEmpty() && purchases != null && purchases.isEmpty();
                        // Setup counts as succeeded even if the purchase or history queries
                        // failed; only the connection result decides failure.
                        finishSetup(true);
                    });
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect after setup is ignored. One before it ends setup as failed, so
                // queued requests still run and see setupFailed.
                if (!destroyed && !setupDone) {
                    finishSetup(false);
                }
            }
        });
    }

    private void finishSetup(boolean succeeded) {
        // Both flags are set before the queued requests run, so each request can branch on the
        // failure flag.
        setupDone = true;
        setupFailed = !succeeded;
        // The queue is copied and cleared first. Because setupDone is already true, a request that
        // calls whenSetUp runs the new request at once instead of changing the list being walked.
        List<Runnable> requests = new ArrayList<>(pendingRequests);
        pendingRequests.clear();
        for (Runnable request : requests) {
            request.run();
        }
        if (setupListener != null) {
            if (succeeded) {
                setupListener.onFinished();
            } else {
                setupListener.onFailure();
            }
        }
    }

    /**
     * Runs the request now if setup has ended, whether it succeeded or failed, and otherwise
     * queues it for finishSetup. Each request checks setupFailed itself.
     */
    private void whenSetUp(Runnable request) {
        if (setupDone) {
            request.run();
        } else {
            pendingRequests.add(request);
        }
    }

    public void clickButtonBuy(String sku, String title) {
        clickButtonBuy(sku, title, null, null, null);
    }

    public void clickButtonBuy(final String sku, String title, String lessonId, String moduleId, String location) {
        // The product and context are stored before the lookup so failure events carry them.
        // Cached details launch at once; otherwise a lookup fills the cache first.
        this.sku = sku;
        this.lessonId = lessonId;
        this.moduleId = moduleId;
        this.location = location;
        if (skuDetailsBySku.containsKey(sku)) {
            launchPurchase(skuDetailsBySku.get(sku));
            return;
        }
        getCountryDependantPriceDetails(Collections.singletonList(sku), new SkuFetchListener() {
            @Override
            public void onSuccess(List<SkuDetails> skuDetails) {
                launchPurchase(skuDetailsBySku.get(sku));
            }

            @Override
            public void onFailure() {
                // When setup failed, no lookup was made, so the reason and message say billing is
                // unavailable. Otherwise the store returned no details for the product.
                purchaseFailed(setupFailed ? "Billing Unavailable" : "Product Not Found",
                        setupFailed ? R.string.billing_unavailable : R.string.payment_failure_message);
            }
        });
    }

    private void launchPurchase(SkuDetails skuDetails) {
        BillingResult result = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
        // Only a failure to start the flow is reported here. A cancel or purchase in a started
        // flow arrives later in onPurchasesUpdated.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            purchaseFailed(result.getDebugMessage(), R.string.payment_failure_message);
        }
    }

    private void onPurchasesUpdated(BillingResult result, List<Purchase> updated) {
        if (destroyed) return;
        // Any non-OK result, including a user cancel, is tracked and shown as a failure.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || updated == null) {
            purchaseFailed(result.getDebugMessage(), R.string.payment_failure_message);
            return;
        }
        for (Purchase purchase : updated) {
            // Only completed purchases go to the server; pending ones are skipped here.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                verifyPurchase(purchase);
            }
        }
    }

    /**
     * The user server checks the store's purchase token; only its answer moves the app on as Pro.
     */
    private void verifyPurchase(Purchase purchase) {
        // A purchase with no product ids falls back to the product of the latest clickButtonBuy.
        final String boughtSku = purchase.getSkus().isEmpty() ? sku : purchase.getSkus().get(0);
        final CustomProgressDialog progressDialog = AlertUtils.getCustomProgressDialog(activity, activity.getString(R.string.loading));
        progressDialog.show();
        // The server gets the product, the Google Play store value and the purchase token.
        InfoItem infoItem = new InfoItem(boughtSku, PaymentMode.GOOGLE_PLAY.getStoreValue(), purchase.getPurchaseToken());
        PurchaseHelper.purchaseItem(infoItem, new PurchaseHelper.PurchaseHelperCallback() {
            @Override
            public void onPurchased() {
                onVerified();
            }

            @Override
            public void onAlreadyPurchased() {
                // An already-purchased answer counts as success, so verifying a purchase again
                // still moves the user on.
                onVerified();
            }

            @Override
            public void onPurchaseFailed(String errorMessage) {
                progressDialog.cancel();
                purchaseFailed(errorMessage, R.string.payment_failure_message);
            }

            private void onVerified() {
                progressDialog.cancel();
                track(AnalyticsEvent.ON_PURCHASE_SUCCESSFUL, boughtSku, "");
                // The success event is tracked even if the screen has closed. The toast and the
                // reload need an open activity.
                if (!activity.isActivityClosed()) {
                    AlertUtils.showToast(activity.getString(R.string.payment_successful_message));
                    openLauncher(true);
                }
            }
        });
    }

    private void purchaseFailed(String reason, int messageId) {
        // Failures are always tracked with the latest product. The dialog needs showMessages and
        // an open activity.
        track(AnalyticsEvent.ON_PURCHASE_FAILED, sku, reason);
        if (showMessages && !activity.isActivityClosed()) {
            AlertUtils.showOkDialog(activity, activity.getString(R.string.app_name), activity.getString(messageId), null);
        }
    }

    private void track(AnalyticsEvent event, String product, String reason) {
        // Without a tracker in the global context, nothing is recorded. Empty reason or context
        // values are left out of the params.
        AnalyticsTracker tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        if (tracker == null) return;
        Map<String, Object> params = new HashMap<>();
        params.put("Product", product != null ? product : "");
        params.put("Payment Mode", PaymentMode.GOOGLE_PLAY.toString());
        if (!StringUtils.isNullOrEmpty(reason)) params.put("Reason", reason);
        if (!StringUtils.isNullOrEmpty(lessonId)) params.put("Lesson Id", lessonId);
        if (!StringUtils.isNullOrEmpty(moduleId)) params.put("Module Id", moduleId);
        if (!StringUtils.isNullOrEmpty(location)) params.put("Location", location);
        tracker.recordEventWithParams(event, params);
    }

    /**
     * Waits until setup ends. A result counts as found when it is OK and has at least one detail.
     * Every returned detail is cached even when the listener is null, and the listener gets the
     * store's full list.
     */
    public void getCountryDependantPriceDetails(final List<String> skus, final SkuFetchListener listener) {
        whenSetUp(() -> {
            if (setupFailed) {
                if (listener != null) listener.onFailure();
                return;
            }
            // Only subscription products are looked up.
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(BillingClient.SkuType.SUBS).build();
            billingClient.querySkuDetailsAsync(params, (result, skuDetails) -> {
                if (destroyed) return;
                boolean found = result.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && skuDetails != null && !skuDetails.isEmpty();
                if (found) {
                    for (SkuDetails details : skuDetails) {
                        skuDetailsBySku.put(details.getSku(), details);
                    }
                }
                if (listener == null) return;
                if (found) {
                    listener.onSuccess(skuDetails);
                } else {
                    listener.onFailure();
                }
            });
        });
    }

    /**
     * Sends each subscription the store holds to the user server, which restores those it verifies.
     * From the launcher, the restore says nothing when it finds nothing or fails.
     */
    public void doRestore(final boolean fromLauncher) {
        whenSetUp(() -> {
            if (setupFailed) {
                restoreMessage(fromLauncher, R.string.billing_unavailable);
                return;
            }
            // The store is queried again rather than reusing the setup result, and a successful
            // answer replaces purchases.
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (result, list) -> {
                if (destroyed) return;
                List<InfoItem> infoItems = new ArrayList<>();
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    purchases = list;
                    for (Purchase purchase : list) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            // A purchase holding several products yields one item per product,
                            // each with the same token.
                            for (String purchasedSku : purchase.getSkus()) {
                                infoItems.add(new InfoItem(purchasedSku, PaymentMode.GOOGLE_PLAY.getStoreValue(), purchase.getPurchaseToken()));
                            }
                        }
                    }
                }
                // A failed store query also ends here and shows the nothing-to-restore message.
                if (infoItems.isEmpty()) {
                    restoreMessage(fromLauncher, R.string.no_purchases_to_restore);
                    return;
                }
                new RestorePurchaseUtils(activity, infoItems, new RestorePurchaseUtils.PostPurchaseCallBack() {
                    @Override
                    public void onSuccess() {
                        openLauncher(true);
                    }

                    @Override
                    public void onFailure() {
                        restoreMessage(fromLauncher, R.string.something_went_wrong);
                    }
                }).startRestore();
            });
        });
    }

    /**
     * A toast appears only with showMessages on, the activity open and the restore not started
     * from the launcher.
     */
    private void restoreMessage(boolean fromLauncher, int messageId) {
        if (showMessages && !fromLauncher && !activity.isActivityClosed()) {
            AlertUtils.showToast(activity.getString(messageId));
        }
    }

    /**
     * Null until the store has answered; an empty sku asks for every product bought.
     */
    public PurchaseInfo getAllPurchaseInfo(String sku) {
        // Null means the setup query has not answered or failed, not that nothing was bought.
        if (purchases == null) {
            return null;
        }
        List<String> skus = new ArrayList<>();
        for (Purchase purchase : purchases) {
            for (String purchasedSku : purchase.getSkus()) {
                // With sku "a", only entries equal to "a" are returned. A null or empty sku
                // returns every product of every purchase, one entry per product.
                if (StringUtils.isNullOrEmpty(sku) || sku.equals(purchasedSku)) {
                    skus.add(purchasedSku);
                }
            }
        }
        return new PurchaseInfo(skus);
    }

    /**
     * After a verified purchase the contents are reloaded with the server's subscriptions; otherwise
     * the user goes back home.
     */
    public void openLauncher(boolean purchased) {
        // After a purchase, the contents are reloaded with the stored lesson, module and location.
        if (purchased) {
            ScreenTransitionUtils.upgradeContentsAndMoveToHomeScreen(activity, true, lessonId, moduleId, location);
            return;
        }
        Intent intent = new Intent(activity, HomeScreenActivity.class);
        // CLEAR_TOP brings back an existing home screen by removing the activities above it; this
        // screen then finishes.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    public boolean isFreeTrialApplicable() {
        return freeTrialApplicable;
    }

    public void onDestroy() {
        // The flag is set before endConnection, so any billing callback that still arrives returns
        // early.
        destroyed = true;
        pendingRequests.clear();
        billingClient.endConnection();
    }
}
