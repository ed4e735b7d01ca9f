package us.brinonex.elsa.firebase.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.log.FileLogger;
import us.brinonex.elsa.user.Language;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Helpers for remote config values that hold JSON.
 */
public class FirebaseJsonUtil {

    private static final String LANG_KEY = "lang";

    /**
     * Picks from a JSON array of per-language objects the one whose "lang" equals lang (ignoring
     * case), else the English one, and returns it parsed as the array's element type. Returns null
     * when the JSON is empty, holds neither language, or is malformed; malformed JSON is also
     * reported under key.
     */
    public static <T> Object getObjectByLang(String lang, String key, String json, Class<T[]> arrayClass) {
        if (StringUtils.isNullOrEmpty(json) || arrayClass == null) {
            return null;
        }

        try {
            JsonElement root = JsonParser.parseString(json);
            if (!root.isJsonArray()) {
                trackMalformedError(key, json, "Expected a JSON array of per-language objects");
                return null;
            }

            JsonArray entries = root.getAsJsonArray();
            JsonElement selected = findByLang(entries, lang);
            if (selected == null) {
                selected = findByLang(entries, Language.ENGLISH.getLanguageCode());
            }

            return selected == null ? null : GsonFactory.get().fromJson(selected, arrayClass.getComponentType());
        } catch (JsonParseException | IllegalStateException e) {
            trackMalformedError(key, json, e.getLocalizedMessage());
            return null;
        }
    }

    private static JsonElement findByLang(JsonArray entries, String lang) {
        if (StringUtils.isNullOrEmpty(lang)) {
            return null;
        }

        for (JsonElement entry : entries) {
            if (entry == null || !entry.isJsonObject()) {
                continue;
            }
            JsonObject object = entry.getAsJsonObject();
            JsonElement entryLang = object.get(LANG_KEY);
            if (entryLang != null && entryLang.isJsonPrimitive() && lang.equalsIgnoreCase(entryLang.getAsString())) {
                return object;
            }
        }

        return null;
    }

    /**
     * Writes a remote config value that failed to parse, with its key and the parser's message, to
     * the app log.
     */
    public static void trackMalformedError(String tag, String json, String errorMessage) {
        FileLogger.INSTANCE.logD("Malformed remote config JSON for \"" + tag + "\": " + errorMessage + "\n" + json);
    }
}
