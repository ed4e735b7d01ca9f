/*
 * Picks which entry of a language-keyed string map to show. getDescriptionLanguage returns the key
 * of the first non-English entry matching the user's native language, the selected display
 * language or the device language. loadValueFromLang returns the text for a requested language and
 * can fall back to the default language's text. Both read the user profile and locale through
 * GlobalContext and LocaleHelper.
 */
package us.brinonex.elsa.api.content.server;

import android.app.Activity;

import java.util.Map;
import java.util.Set;

import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.user.Language;
import us.brinonex.elsa.user.UserProfile;
import us.brinonex.elsa.utils.LocaleHelper;
import us.brinonex.elsa.utils.StringUtils;

public class MapUtility {

    /**
     * Returns a key, not a text, and returns "" when the map is null or no key matches.
     */
    public static String getDescriptionLanguage(Map<String, String> s, Activity pContext) {
        UserProfile currentUser = null;
        if (GlobalContext.get(GlobalContext.PREFS) != null) {
            currentUser = GlobalContext.get(GlobalContext.PREFS).getUserProfile();
        }
        String currentNativeLanguageCode = "";
        if (currentUser != null && !StringUtils.isNullOrEmpty(currentUser.getNativeLanguage())) {
            currentNativeLanguageCode = Language.getCodeByName(currentUser.getNativeLanguage());
        }

        // get native language code from user profile, for pt, the code is pt-PT, pt-BR etc. but
        // item description map keys are 'pt' & 'br', so handling this conversion
        if (StringUtils.equals("pt-BR", currentNativeLanguageCode)) {
            currentNativeLanguageCode = "br";
        } else if (StringUtils.equals("pt-PT", currentNativeLanguageCode)) {
            currentNativeLanguageCode = "pt";
        }

        // The native code is resolved before this check, so the profile lookup runs even for a
        // null map.
        if (s == null) {
            return "";
        }
        Set<Map.Entry<String, String>> entries = s.entrySet();
        String keyForLanguageThatWeWant = "";

        // The map's iteration order decides the result when several keys match, for example both
        // the native and the device language.
        for (Map.Entry<String, String> entry : entries) {
            String key = entry.getKey();
            // English keys are always skipped, so a map holding only the English code yields "".
            if (key.equalsIgnoreCase(Language.ENGLISH.getLanguageCode())) {
                // Do nothing. So that we continue to find the preferred desc lang.
            } else if (key.equalsIgnoreCase(currentNativeLanguageCode)
                    || key.equalsIgnoreCase(LocaleHelper.getSelectedDisplayLanguageCode(pContext))
                    || key.equalsIgnoreCase(LocaleHelper.getDeviceLanguage())) {
                // found the language that we want. no need to iterate further
                keyForLanguageThatWeWant = key;
                break;
            }
        }

        return !StringUtils.isNullOrEmpty(keyForLanguageThatWeWant) ? keyForLanguageThatWeWant : "";
    }

    public static String loadValueFromLang(String langCode, Map<String, String> map, String defaultVal) {
        return loadValueFromLang(langCode, map, defaultVal, true);
    }

    /**
     * When addFallback is false, only an exact, non-empty match for the requested language is
     * returned, and every other case gives "".
     */
    public static String loadValueFromLang(String langCode, Map<String, String> map, String defaultVal,
                                           boolean addFallback) {
        if (map == null) {
            return defaultVal;
        }
        final String FALLBACK_LANG_CODE = Language.getDefaultLanguage().getLanguageCode();
        String toLang;

        // A null or empty langCode asks for the default language directly.
        if (StringUtils.isNullOrEmpty(langCode)) {
            toLang = FALLBACK_LANG_CODE;
        } else {
            toLang = langCode;
        }

        String unTranslatedFromText = "";

        if (!map.isEmpty()) {
            if (map.containsKey(toLang)) {
                String translatedFromText = map.get(toLang);
                if (!StringUtils.isNullOrEmpty(translatedFromText)) {

                    return translatedFromText;
                }

                // A key that exists with an empty value does not fall back. For langCode "de" and
                // map {de: ""}, the result is "" even if the default language has a text.
                unTranslatedFromText = "";
            } else if (map.containsKey(FALLBACK_LANG_CODE)) {
                // The fallback applies only when the requested key is absent from the map.
                unTranslatedFromText = map.get(FALLBACK_LANG_CODE);
            }
        }

        if (addFallback) {
            return unTranslatedFromText;
        } else {
            return "";
        }
    }
}
