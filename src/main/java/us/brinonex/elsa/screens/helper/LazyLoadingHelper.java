/*
 * Decides whether assessments load lazily by parsing a JSON flag from Firebase Remote Config into
 * a LazyLoadingModel. When the config object is missing or the remote string is empty, the bundled
 * default JSON is parsed instead.
 */
package us.brinonex.elsa.screens.helper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import us.brinonex.elsa.firebase.RemoteConfigKeys;
import us.brinonex.elsa.firebase.RemoteConfigValues;
import us.brinonex.elsa.firebase.model.LazyLoadingModel;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.utils.StringUtils;

public class LazyLoadingHelper {

    public static boolean isLazyLoadingAssessment() {
        LazyLoadingModel model = getModel();
        // A null model, for example from JSON that did not parse, counts as disabled.
        return model != null && model.getAssessment();
    }

    /**
     * Reads and parses again on every call; nothing is cached, so a refreshed remote value takes
     * effect on the next call.
     */
    private static LazyLoadingModel getModel() {
        FirebaseRemoteConfig config = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        String json = config != null ? config.getString(RemoteConfigKeys.FLAG_LAZY_LOADING_V2) : null;
        if (StringUtils.isNullOrEmpty(json)) {
            json = RemoteConfigValues.DEFAULT_FLAG_LAZY_LOADING_V2;
        }
        return (LazyLoadingModel) GsonFactory.fromJson(RemoteConfigKeys.FLAG_LAZY_LOADING_V2, json, LazyLoadingModel.class);
    }
}
