/*
 * Decides whether video tutorials are off for a module or lesson by matching both ids against a
 * list held in remote config. isVideoDisabled calls getDisabledIds on every check and keeps no
 * cache, so a new config value takes effect on the next call. When remote config is not available,
 * the built-in default string is parsed instead. getDisabledIds turns the raw string into trimmed,
 * non-empty ids using one of two formats.
 */
package us.brinonex.elsa.screens.game.curriculum.helper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import us.brinonex.elsa.firebase.RemoteConfigKeys;
import us.brinonex.elsa.firebase.RemoteConfigValues;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Video tutorials can be switched off from remote config. The flag lists module or lesson ids,
 * either as a JSON array (["m1", "lesson_2"]) or comma separated ("m1,lesson_2").
 */
public class DisableVideoHelper {

    /**
     * True when either non-empty id equals a listed id, ignoring case; for example, a module id
     * "M1" matches a listed "m1".
     */
    public boolean isVideoDisabled(String moduleId, String lessonId) {
        List<String> disabledIds = getDisabledIds();
        for (String id : disabledIds) {
            if ((!StringUtils.isNullOrEmpty(moduleId) && id.equalsIgnoreCase(moduleId)) ||
                    (!StringUtils.isNullOrEmpty(lessonId) && id.equalsIgnoreCase(lessonId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty list when the value is null or empty, or when it is malformed JSON, so a
     * bad flag disables nothing.
     */
    private List<String> getDisabledIds() {
        FirebaseRemoteConfig config = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        String value = config != null ? config.getString(RemoteConfigKeys.FLAG_DISABLE_VIDEO_TUTORIAL)
                : RemoteConfigValues.DEFAULT_FLAG_DISABLE_VIDEO_TUTORIAL;
        List<String> ids = new ArrayList<>();
        if (StringUtils.isNullOrEmpty(value)) {
            return ids;
        }

        String trimmed = value.trim();
        // A leading "[" selects JSON parsing; for example, ["m1", " lesson_2 "] gives [m1,
        // lesson_2].
        if (trimmed.startsWith("[")) {
            try {
                List<String> parsed = GsonFactory.get().fromJson(trimmed, new TypeToken<List<String>>() {
                }.getType());
                if (parsed != null) {
                    for (String id : parsed) {
                        if (!StringUtils.isNullOrEmpty(id)) {
                            ids.add(id.trim());
                        }
                    }
                }
            } catch (JsonSyntaxException e) {
                // The parse failed before any id was added, so this list is always empty here.
                return ids;
            }
        } else {
            // Comma format keeps only non-blank pieces; for example, "m1, ,lesson_2" gives [m1,
            // lesson_2].
            for (String id : Arrays.asList(trimmed.split(","))) {
                if (!id.trim().isEmpty()) {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }
}
