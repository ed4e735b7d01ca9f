/*
 * Makes sure the user server receives the device's AppsFlyer id by sending an account-upgrade
 * request, and remembers in preferences which generic ids were patched. doStatusCheck compares the
 * stored patched list with the fixed list from getGenericIds. It sends the request only when an id
 * is missing or a report is forced, and saves the list only after a successful response. Each
 * check also re-authenticates to Firestore, and failures and successes are recorded as analytics
 * events.
 */
package us.brinonex.elsa.screens.helper;

import android.app.Activity;

import com.appsflyer.AppsFlyerLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.analytics.appsflyer.AppsFlyerTracker;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.model.post.AccountUpgradeBody;
import us.brinonex.elsa.api.user.server.model.receive.AccountUpgradeResult;
import us.brinonex.elsa.firestore.FireStoreAuthenticator;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.utils.StringUtils;

public class GenericAPIChecker {
    private final Activity activity;
    private Preference prefs;

    public GenericAPIChecker(Activity activity) {
        this.activity = activity;
        prefs = GlobalContext.get(GlobalContext.PREFS);
        // Falls back to a new Preference when none is registered globally, so the patched list can
        // still be read and written.
        if (prefs == null) {
            prefs = new Preference(activity);
        }
    }

    private static final List<String> getGenericIds() {
        List<String> searchIds = new ArrayList<>();
        searchIds.add("appsflyer_id");
        searchIds.add("app_id");
        return searchIds;
    }

    /**
     * Does nothing when no analytics tracker is registered; the id list is sent as a JSON string.
     */
    private void recordPatchStatus(List<String> ids, String status) {
        AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        if (analyticsTracker != null) {
            Map params = new HashMap<>();
            params.put("Patch Id List", GsonFactory.get().toJson(ids));
            params.put("Status", status);
            analyticsTracker.recordEventWithParams(AnalyticsEvent.GENERIC_IDS_PATCHED, params);
        }
    }

    private boolean listContains(String id, List<String> gendIds) {
        for (String gid : gendIds) {
            if (gid.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for a null or empty stored list, so a first run always reports. With a stored
     * list of [app_id], the missing appsflyer_id also makes it false.
     */
    private boolean containsAll(List<String> ids, List<String> gendIds) {
        if (gendIds == null || gendIds.isEmpty()) {
            return false;
        }
        for (String id : ids) {
            if (!listContains(id, gendIds)) {
                return false;
            }
        }

        return true;
    }

    public void doStatusCheck() {
        doStatusCheck(false);
    }

    public void doStatusCheck(boolean forceReport) {
        if (prefs == null) {
            return;
        }
        final List<String> genIds = prefs.getGenericIdsPatched();
        final List<String> genericIds = getGenericIds();

        // Re-authenticate to firestore
        FireStoreAuthenticator fireStoreAuthenticator = new FireStoreAuthenticator();
        fireStoreAuthenticator.authenticate(null);

        // Once a successful response has stored both ids, later unforced checks skip the request.
        if (forceReport || !containsAll(genericIds, genIds)) {
            String appsFlyerId = null;
            if (AppsFlyerTracker.isEnabled()) {
                appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(activity);
            }

            // An empty id, like a disabled tracker, is sent as null.
            appsFlyerId = StringUtils.isNullOrEmpty(appsFlyerId) ? null : appsFlyerId;
            AccountUpgradeBody accountUpgradeBody = new AccountUpgradeBody(null, null, appsFlyerId, "us.brinonex.elsa");
            UserServerClientConfig.getUserServerInterface().accountUpgradeCall(accountUpgradeBody).enqueue(new CustomCallback<AccountUpgradeResult>() {
                @Override
                public void failure(Call<AccountUpgradeResult> call, Throwable t) {
                    // A null throwable gives the status "failure : ".
                    String status = "failure : " + (t != null ? t.getLocalizedMessage() : "");
                    recordPatchStatus(genericIds, status);
                }

                @Override
                public void response(Call<AccountUpgradeResult> call, Response<AccountUpgradeResult> response) {
                    // A non-successful HTTP response neither stores the list nor records an event,
                    // so the next check sends the request again.
                    if (response.isSuccessful()) {
                        prefs.setGenericIdsPatched(genericIds);
                        recordPatchStatus(genericIds, "success");
                    }
                }
            });
        }
    }
}
