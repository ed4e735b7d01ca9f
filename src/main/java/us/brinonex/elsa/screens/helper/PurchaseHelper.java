/*
 * Posts a purchase record to the user server with automatic retries and reports through a callback
 * whether it was new, already recorded or failed. purchaseItem starts the attempt counter at 1,
 * and each retry is a fresh asynchronous request. The free-trial path makes no request and only
 * sets an analytics user property.
 */
package us.brinonex.elsa.screens.helper;

import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.model.receive.purchase.InfoItem;
import us.brinonex.elsa.api.user.server.model.receive.purchase.ResultMessage;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.retrofit.RetrofitUtils;
import us.brinonex.elsa.utils.NetworkUtils;

public class PurchaseHelper {

    /**
     * Silently skips tracking when no analytics tracker is registered in GlobalContext.
     */
    private static void trackUserProperty(String propName, Object value) {
        AnalyticsTracker tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        if (tracker != null) {
            tracker.setUserProperty(propName, value);
        }
    }

    private static void postPurchaseWithRetry(final InfoItem infoItem, final PurchaseHelperCallback purchaseCallback, final int counter) {
        // Without an app context or an item, returns without calling the callback at all.
        if (GlobalContext.getContext() == null || infoItem == null) {
            return;
        }

        UserServerClientConfig.getUserServerInterface(20).postPurchase(infoItem).enqueue(new CustomCallback<ResultMessage>() {
            @Override
            public void response(Call<ResultMessage> call, Response<ResultMessage> response) {
                // 200 is reported as already purchased and 201 as newly purchased. Any other
                // status is retried until counter reaches 5, so there are at most five attempts;
                // for example, five 500 responses end with onPurchaseFailed carrying the fifth
                // response's error message.
                switch (response.code()) {
                    case 200:
                        if (purchaseCallback != null) {
                            purchaseCallback.onAlreadyPurchased();
                        }
                        break;
                    case 201:
                        if (purchaseCallback != null) {
                            purchaseCallback.onPurchased();
                        }
                        break;
                    default:
                        if (counter < 5) {
                            postPurchaseWithRetry(infoItem, purchaseCallback, counter + 1);
                        } else {
                            if (purchaseCallback != null) {
                                purchaseCallback.onPurchaseFailed(RetrofitUtils.getErrorMessage(response));
                            }
                        }
                }
            }

            @Override
            public void failure(Call<ResultMessage> call, Throwable t) {
                String msg;
                // With no network, the failure is reported at once as "No Network" with no retry.
                // Otherwise it retries like an error status and, after the fifth attempt, reports
                // the exception message.
                if (!NetworkUtils.isNetworkAvailable(false)) {
                    msg = "No Network";
                } else {
                    if (counter < 5) {
                        postPurchaseWithRetry(infoItem, purchaseCallback, counter + 1);
                        return;
                    }
                    msg = t.getMessage();
                }

                if (purchaseCallback != null) {
                    purchaseCallback.onPurchaseFailed(msg);
                }
            }
        });
    }

    /**
     * Succeeds immediately without any server call; a null callback is allowed.
     */
    public static void purchaseFreeTrial(SuccessFailureCallback callback) {
        trackUserProperty("abtest no_free_days",true);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public static void purchaseItem(InfoItem infoItem, PurchaseHelperCallback callback) {
        postPurchaseWithRetry(infoItem, callback, 1);
    }

    public interface PurchaseHelperCallback {
        void onPurchased();

        void onAlreadyPurchased();

        void onPurchaseFailed(String errorMessage);
    }
}
