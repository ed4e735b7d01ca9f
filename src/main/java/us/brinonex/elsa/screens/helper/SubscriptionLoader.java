/*
 * Fetches the signed-in user's subscriptions from the purchase endpoint, retries failed requests,
 * saves the list to preferences and reports the outcome through a SuccessFailureCallback.
 * loadSubscriptions starts fetchSubscriptions, which enqueues an asynchronous request; its
 * callback either stores the result, calls fetchSubscriptions again, or gives up. retryCount lives
 * on the instance and counts every request it starts, so retries and later loads on the same
 * loader share one budget. Each request is timed by its own ServerRequestEventTracker, which also
 * receives the joined membership names on success.
 */
package us.brinonex.elsa.screens.helper;

import android.app.Activity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.analytics.ServerRequestEventTracker;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.model.receive.purchase.Subcriptions;
import us.brinonex.elsa.api.user.server.model.receive.purchase.Subscription;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.retrofit.RetrofitUtils;
import us.brinonex.elsa.user.UserSessionInfo;
import us.brinonex.elsa.utils.ListUtils;
import us.brinonex.elsa.utils.NetworkUtils;
import us.brinonex.elsa.utils.StringUtils;

class SubscriptionLoader {
    /**
     * Incremented before every request; both failure paths retry only while it is at most 5, so a
     * loader that keeps failing sends six requests: counts 1 through 5 retry, count 6 reports
     * failure.
     */
    private int retryCount = 0;
    private final Activity activity;

    public SubscriptionLoader(Activity activity) {
        this.activity = activity;
    }

    public void loadSubscriptions(SuccessFailureCallback callback) {
        fetchSubscriptions(callback);
    }

    private void fetchSubscriptions(final SuccessFailureCallback listener) {
        retryCount++;

        final UserSessionInfo sessionInfo;
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        sessionInfo = prefs == null ? null : prefs.getUserSessionInfo();
        // Without preferences, a session or a logged-in user there is nothing to fetch, and this
        // counts as success so callers carry on.
        if (sessionInfo == null || !sessionInfo.isUserLoggedIn()) {
            if (listener != null) {
                listener.onSuccess();
            }
            return;
        }

        final ServerRequestEventTracker tracker = new ServerRequestEventTracker("GET", "purchase");
        Call<Subcriptions> call;
        call = UserServerClientConfig.getUserServerInterface().getPurchase();
        call.enqueue(new CustomCallback<Subcriptions>() {

            @Override
            public void failure(Call<Subcriptions> call, Throwable t) {
                tracker.onFinish("NOT OK", RetrofitUtils.getErrorMessageAmplitude(t));
                // With the network off a retry cannot help, so failure is reported at once
                // whatever the count.
                boolean isNetworkOn = NetworkUtils.isNetworkAvailable(false);
                if (!isNetworkOn || retryCount > 5) {
                    if (listener != null) {
                        listener.onFailure();
                    }
                } else {
                    // Retry entire network call if failure happens
                    fetchSubscriptions(listener);
                }
            }

            @Override
            public void response(Call<Subcriptions> call, Response<Subcriptions> response) {
                if (response.isSuccessful()) {
                    List<Subscription> subscriptions = response.body().getSubscriptions();
                    tracker.setExtaParams(buildMembershipParams(subscriptions));
                    tracker.onFinish();

                    // Finally, update the data if everything is successful
                    Preference preference = new Preference(activity);
                    preference.saveSubscriptions(subscriptions);
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else if (retryCount <= 5) {
                    // Retry entire network call if failure happens
                    tracker.onFinish("NOT OK", response.toString(), response.code());
                    fetchSubscriptions(listener);
                } else {
                    tracker.onFinish("NOT OK", response.toString(), response.code());
                    if (listener != null) {
                        listener.onFailure();
                    }
                }
            }
        });
        tracker.onStart();
    }

    /**
     * Joins subscription names with ", " into the "User Membership" event parameter; for ["a",
     * "b"] the value is "a, b". A null or empty list, or names that are all null or empty, leaves
     * the map empty, so no parameter is sent.
     */
    private Map<String, Object> buildMembershipParams(List<Subscription> subscriptions) {
        Map<String, Object> map = new HashMap<>();
        StringBuilder builder = new StringBuilder();
        if (!ListUtils.isNullOrEmpty(subscriptions)) {
            for (Subscription subscription : subscriptions) {
                if (!builder.toString().isEmpty()) {
                    builder.append(", ");
                }
                String s = "";
                if (subscription != null) {
                    s = subscription.getSubscription();
                }
                if (!StringUtils.isNullOrEmpty(s)) {
                    builder.append(s);
                }
            }
        }
        if (!StringUtils.isNullOrEmpty(builder.toString())) {
            map.put("User Membership", builder.toString());
        }
        return map;
    }
}
