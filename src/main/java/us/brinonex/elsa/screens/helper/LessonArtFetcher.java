/*
 * Parses the character-to-url map once, in the constructor, and answers lookups from it. A missing
 * config, empty JSON, null or empty id, or unknown id all give an empty string rather than null,
 * so callers only need to check for emptiness.
 */
package us.brinonex.elsa.screens.helper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

import us.brinonex.elsa.firebase.RemoteConfigKeys;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Looks up a character's art url in the "lesson_art" remote config map (character id to url).
 */
public class LessonArtFetcher {
    private final Map<String, String> artUrls;

    @SuppressWarnings("unchecked")
    public LessonArtFetcher() {
        FirebaseRemoteConfig config = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        String json = config != null ? config.getString(RemoteConfigKeys.LESSON_ART) : null;
        // Left null when there is no JSON. The parse result is cast to a String-to-String map
        // without a check.
        artUrls = StringUtils.isNullOrEmpty(json) ? null : (Map<String, String>) GsonFactory.fromJson(RemoteConfigKeys.LESSON_ART,
                json, new TypeToken<Map<String, String>>() {}.getType());
    }

    public String getUrlFromCharId(String id) {
        if (artUrls == null || StringUtils.isNullOrEmpty(id)) {
            return "";
        }
        // A present key whose value is null also falls through to the empty string below.
        String url = artUrls.get(id);
        return url != null ? url : "";
    }
}
