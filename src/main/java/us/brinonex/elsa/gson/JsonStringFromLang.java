package us.brinonex.elsa.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.Map;

import us.brinonex.elsa.utils.StringUtils;

/**
 * Picks one language's entry out of a localized JSON value. Two shapes are read: a map keyed by
 * language code ({"en": ..., "vi": ...}) and an array of objects that carry their code in "lang"
 * or "language". When the language has no entry, the English one is taken.
 */
public class JsonStringFromLang {
    private static final String ENGLISH = "en";

    public static class LangDataHolder {
        private final String data;
        private final String lang;

        public LangDataHolder(String data, String lang) {
            this.data = data;
            this.lang = lang;
        }

        /**
         * A string entry as its text, any other entry as its JSON.
         */
        public String getData() {
            return data;
        }

        public String getLang() {
            return lang;
        }
    }

    /**
     * Returns null for empty or malformed JSON, or when neither the language nor English has an
     * entry.
     */
    public static LangDataHolder getData(String lang, String json) {
        if (StringUtils.isNullOrEmpty(json)) {
            return null;
        }
        JsonElement root;
        try {
            root = JsonParser.parseString(json);
        } catch (JsonParseException e) {
            return null;
        }

        LangDataHolder holder = null;
        if (!StringUtils.isNullOrEmpty(lang)) {
            holder = find(root, lang);
            // A regional code falls back to its base language: "pt-BR" finds "pt".
            String baseLang = lang.split("[-_]")[0];
            if (holder == null && !baseLang.equals(lang)) {
                holder = find(root, baseLang);
            }
        }
        if (holder == null) {
            holder = find(root, ENGLISH);
        }
        return holder;
    }

    private static LangDataHolder find(JsonElement root, String lang) {
        if (root.isJsonObject()) {
            return findInMap(root.getAsJsonObject(), lang);
        }
        if (root.isJsonArray()) {
            return findInArray(root.getAsJsonArray(), lang);
        }
        return null;
    }

    private static LangDataHolder findInMap(JsonObject map, String lang) {
        for (Map.Entry<String, JsonElement> entry : map.entrySet()) {
            if (matches(entry.getKey(), lang)) {
                return new LangDataHolder(asString(entry.getValue()), entry.getKey());
            }
        }
        return null;
    }

    private static LangDataHolder findInArray(JsonArray array, String lang) {
        for (JsonElement element : array) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject item = element.getAsJsonObject();
            JsonElement itemLang = item.has("lang") ? item.get("lang") : item.get("language");
            if (itemLang != null && itemLang.isJsonPrimitive() && matches(itemLang.getAsString(), lang)) {
                return new LangDataHolder(item.toString(), itemLang.getAsString());
            }
        }
        return null;
    }

    private static boolean matches(String key, String lang) {
        return key != null && key.equalsIgnoreCase(lang);
    }

    private static String asString(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        if (value.isJsonPrimitive()) {
            return value.getAsString();
        }
        return value.toString();
    }
}
