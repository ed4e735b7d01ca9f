/*
 * Loads the "progress today V3" config from Remote Config once, in the constructor, and exposes it
 * serialized back to JSON. A missing config, empty string or null parse falls back to the model's
 * default, so the stored model is never null.
 */
package us.brinonex.elsa.screens.helper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import us.brinonex.elsa.firebase.RemoteConfigKeys;
import us.brinonex.elsa.firebase.model.ProgressTodayV3;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.utils.StringUtils;

public class ProfileScreenV3Handler {
    private final ProgressTodayV3 progressTodayV3;

    public ProfileScreenV3Handler() {
        FirebaseRemoteConfig config = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        String json = config != null ? config.getString(RemoteConfigKeys.FLAG_PROGRESS_TODAY_V3) : null;
        ProgressTodayV3 model = StringUtils.isNullOrEmpty(json) ? null
                : (ProgressTodayV3) GsonFactory.fromJson(RemoteConfigKeys.FLAG_PROGRESS_TODAY_V3, json, ProgressTodayV3.class);
        // The default from the model's companion is used when parsing gives nothing.
        progressTodayV3 = model != null ? model : ProgressTodayV3.Companion.getDefault();
    }

    public String getProgressTodayV3Json() {
        // Serializes again on every call, using the shared Gson instance.
        return GsonFactory.get().toJson(progressTodayV3);
    }
}
