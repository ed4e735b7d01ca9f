// Stand-in for the Branch deep-link SDK: initSession reports the link data read from the opening Uri's query parameters.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    private static Branch instance;
    private static long playStoreReferrerCheckTimeout;

    public static void setPlayStoreReferrerCheckTimeout(long delay) {
        playStoreReferrerCheckTimeout = delay;
    }

    public static synchronized Branch getAutoInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    public static synchronized Branch getInstance() {
        return instance;
    }

    public boolean initSession(final BranchReferralInitListener callback, Uri data, Activity activity) {
        final JSONObject referringParams = new JSONObject();
        try {
            boolean clicked = false;
            if (data != null && data.isHierarchical()) {
                for (String name : data.getQueryParameterNames()) {
                    referringParams.put(name, data.getQueryParameter(name));
                    clicked = true;
                }
            }
            referringParams.put("+clicked_branch_link", clicked);
            referringParams.put("+is_first_session", false);
        } catch (JSONException e) {
            return false;
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> callback.onInitFinished(referringParams, null), playStoreReferrerCheckTimeout);
        }
        return true;
    }
}
