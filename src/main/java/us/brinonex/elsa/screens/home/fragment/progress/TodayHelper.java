/*
 * Gives the progress-today JSON from remote config, falling back to a built-in default when the
 * config object is missing or the value is null or empty, and reads one boolean flag out of it.
 * isProgressTodayEnabledOnPracticeLoop goes through getProgressTodayJson, so both see the same
 * fallback.
 */
package us.brinonex.elsa.screens.home.fragment.progress;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import us.brinonex.elsa.firebase.RemoteConfigKeys;
import us.brinonex.elsa.firebase.RemoteConfigValues;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Reads the "flag_progress_today" config: the progress-today texts and whether the practice loop
 * ends on the progress screen.
 */
public class TodayHelper {
    private final Context context;

    public TodayHelper(Context context) {
        this.context = context;
    }

    public String getProgressTodayJson() {
        FirebaseRemoteConfig config = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        String json = config != null ? config.getString(RemoteConfigKeys.FLAG_PROGRESS_TODAY) : null;
        return StringUtils.isNullOrEmpty(json) ? RemoteConfigValues.DEFAULT_FLAG_PROGRESS_TODAY : json;
    }

    public boolean isProgressTodayEnabledOnPracticeLoop() {
        // Any result that is not a JsonObject, null included, makes the flag false.
        Object parsed = GsonFactory.fromJson(RemoteConfigKeys.FLAG_PROGRESS_TODAY, getProgressTodayJson(), JsonObject.class);
        if (!(parsed instanceof JsonObject)) {
            return false;
        }
        JsonElement flag = ((JsonObject) parsed).get("show_on_practice_loop");
        // The key must be present and primitive. getAsBoolean also parses a string, so "true"
        // counts, while a number such as 1 reads as false.
        return flag != null && flag.isJsonPrimitive() && flag.getAsBoolean();
    }
}
