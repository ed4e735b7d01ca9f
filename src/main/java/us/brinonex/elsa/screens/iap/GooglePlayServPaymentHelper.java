package us.brinonex.elsa.screens.iap;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.model.receive.purchase.ProductDetails;
import us.brinonex.elsa.api.user.server.model.receive.purchase.Special;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.screens.home.HomeScreenActivity;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Stand-in for the Google Play billing wrapper. No billing service is reachable here, so it
 * answers as an unpaid store: purchases fail, a restore finds nothing, no free trial applies, and
 * product details come from the server's catalog. It never grants anything.
 */
public class GooglePlayServPaymentHelper {

    public interface SetupFinishedListener {
        void onFinished();

        void onFailure();
    }

    public interface SkuFetchListener {
        void onSuccess(List<SkuDetails> skuDetails);

        void onFailure();
    }

    /**
     * What the store reports as bought: nothing.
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

    private static final String CATALOG_PLATFORM = "us.brinonex.elsa";

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Call<List<ProductDetails>> catalogCall;
    private boolean destroyed = false;

    public GooglePlayServPaymentHelper(Activity activity) {
        this(activity, true, null);
    }

    public GooglePlayServPaymentHelper(Activity activity, Boolean showMessages, final SetupFinishedListener listener) {
        this.activity = activity;
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!destroyed) {
                        listener.onFinished();
                    }
                }
            });
        }
    }

    public void clickButtonBuy(String sku, String title) {
        clickButtonBuy(sku, title, null, null, null);
    }

    public void clickButtonBuy(String sku, String title, String lessonId, String moduleId, String location) {
        AnalyticsTracker tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        if (tracker != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("Product", sku != null ? sku : "");
            params.put("Payment Mode", "google_play");
            params.put("Reason", "Billing Unavailable");
            if (!StringUtils.isNullOrEmpty(lessonId)) params.put("Lesson Id", lessonId);
            if (!StringUtils.isNullOrEmpty(moduleId)) params.put("Module Id", moduleId);
            if (!StringUtils.isNullOrEmpty(location)) params.put("Location", location);
            tracker.recordEventWithParams(AnalyticsEvent.ON_PURCHASE_FAILED, params);
        }
        if (!activity.isFinishing()) {
            AlertUtils.showToast(activity.getString(R.string.billing_unavailable));
        }
    }

    public void getCountryDependantPriceDetails(final List<String> skus, final SkuFetchListener listener) {
        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        List<ProductDetails> stored = preference != null ? preference.getProductList() : null;
        if (stored != null && !stored.isEmpty()) {
            answer(skus, stored, listener);
            return;
        }
        catalogCall = UserServerClientConfig.getUserServerInterface().getCatalog(CATALOG_PLATFORM);
        catalogCall.enqueue(new CustomCallback<List<ProductDetails>>() {
            @Override
            public void response(Call<List<ProductDetails>> call, Response<List<ProductDetails>> response) {
                if (destroyed) return;
                if (response.isSuccessful() && response.body() != null) {
                    answer(skus, response.body(), listener);
                } else if (listener != null) {
                    listener.onFailure();
                }
            }

            @Override
            public void failure(Call<List<ProductDetails>> call, Throwable t) {
                if (!destroyed && listener != null) {
                    listener.onFailure();
                }
            }
        });
    }

    private void answer(List<String> skus, List<ProductDetails> products, SkuFetchListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (ProductDetails product : products) {
            if (product == null) continue;
            addIfWanted(skus, product, product.getPaymentOptions() != null ? product.getPaymentOptions().getGooglePlayStore() : null, details);
            if (product.getSpecial() != null) {
                for (Special special : product.getSpecial()) {
                    if (special != null && special.getPaymentOptions() != null) {
                        addIfWanted(skus, product, special.getPaymentOptions().getGooglePlayStore(), details);
                    }
                }
            }
        }
        if (listener == null) {
            return;
        }
        if (details.isEmpty()) {
            listener.onFailure();
        } else {
            listener.onSuccess(details);
        }
    }

    private void addIfWanted(List<String> skus, ProductDetails product, String sku, List<SkuDetails> details) {
        if (StringUtils.isNullOrEmpty(sku) || skus == null || !skus.contains(sku)) {
            return;
        }
        for (SkuDetails existing : details) {
            if (sku.equals(existing.getSku())) return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("productId", sku);
            json.put("type", "subs");
            json.put("price", product.getPrice() != null ? product.getPrice() : "");
            json.put("title", product.getTitle() != null ? product.getTitle() : "");
            json.put("description", product.getDescription() != null ? product.getDescription() : "");
            details.add(new SkuDetails(json.toString()));
        } catch (JSONException ignored) {
        }
    }

    public void doRestore(boolean fromLauncher) {
        if (!activity.isFinishing()) {
            AlertUtils.showToast(activity.getString(R.string.no_purchases_to_restore));
        }
    }

    public PurchaseInfo getAllPurchaseInfo(String sku) {
        return new PurchaseInfo(Collections.<String>emptyList());
    }

    public void openLauncher(boolean purchased) {
        Intent intent = new Intent(activity, HomeScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    public boolean isFreeTrialApplicable() {
        return false;
    }

    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        if (catalogCall != null) {
            catalogCall.cancel();
        }
    }
}
