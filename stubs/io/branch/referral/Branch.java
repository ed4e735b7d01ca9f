// Stand-in for the Branch deep-link SDK: initSession reports the data stored with the opened link (by its
// maker, through putLinkData, as Branch keeps link data on its side) and the opening Uri's query parameters.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    private static final Map<String, JSONObject> LINK_DATA = new ConcurrentHashMap<>();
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

    /** Stores the data a link opens with; the stand-in user server calls it for each referral link it hands out. */
    public static void putLinkData(String link, JSONObject data) {
        LINK_DATA.put(link, data);
    }

    public boolean initSession(final BranchReferralInitListener callback, Uri data, Activity activity) {
        final JSONObject referringParams = new JSONObject();
        try {
            boolean clicked = false;
            JSONObject stored = data == null ? null : LINK_DATA.get(data.buildUpon().clearQuery().build().toString());
            if (stored != null) {
                for (Iterator<String> keys = stored.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    referringParams.put(key, stored.get(key));
                }
                clicked = true;
            }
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
