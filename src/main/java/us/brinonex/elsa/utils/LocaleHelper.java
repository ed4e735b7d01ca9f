package us.brinonex.elsa.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.os.ConfigurationCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import us.brinonex.elsa.user.Language;

/**
 * This is a helper class to manage the application locale.
 * This class assists in changing or updating the locale before activity creation.
 */
public class LocaleHelper {

    /**
     * This method is used internally to read the selected locale from storage
     *
     * @param context the current context
     * @param defaultLanguage the default defaultLanguage which should be set
     *
     * @return <code>String</code> containing the language code
     */
    private static String readSavedLanguage(Context context, String defaultLanguage) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored "br" and "pt" are rewritten and saved back as "pt-BR" and "pt-PT", so the rewrite
        // happens once.
        String language = preference.getString("Locale.Helper.Selected.Language", defaultLanguage);

        if (StringUtils.equals(language, "br")) {
            saveLanguage(context, "pt-BR");
            return "pt-BR";
        } else if (StringUtils.equals(language, "pt")) {
            saveLanguage(context, "pt-PT");
            return "pt-PT";
        } else {
            return preference.getString("Locale.Helper.Selected.Language", defaultLanguage);
        }
    }

    /**
     * This method is used internally to save the selected locale into storage
     *
     * @param context the current context
     * @param language the selected language code
     */
    private static void saveLanguage(Context context, String language) {
        SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // This key string is repeated in readSavedLanguage, so both must change together.
        preferenceEditor.putString("Locale.Helper.Selected.Language", language);
        preferenceEditor.apply();
    }

    /**
     * Method to create the context when Android version is 7.0 or above
     *
     * @param context the current context
     * @param language the selected language code
     *
     * @return the created context
     */
    @TargetApi(Build.VERSION_CODES.N)
    private static Context createLocaleContext(Context context, String language) {

        // Portuguese variants need an explicit country.
        Locale locale = new Locale(language);
        // new Locale(String) takes the whole argument as a language and does not split on '-'.
        if (StringUtils.equals(Language.PORTUGUESE_BRAZIL.getLanguageCode(), language)) {
            locale = new Locale("pt", "BR");
        } else if (StringUtils.equals(Language.PORTUGUESE_PORTUGAL.getLanguageCode(), language)) {
            locale = new Locale("pt", "PT");
        }

        // This changes the JVM-wide default, which getLanguage and onAttach(Context) use as their
        // fallback. After one setLocale, that fallback is the last applied language, not the
        // device's.
        Locale.setDefault(locale);
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);

        // Callers must use the returned context. Only it carries the new configuration.
        return context.createConfigurationContext(configuration);
    }

    /**
     * Method to update the context before Android version 7.0
     *
     * @param context the current context
     * @param language the selected language code
     *
     * @return the created context
     */
    private static Context applyLocaleLegacy(Context context, String language) {

        // Portuguese variants need an explicit country.
        Locale locale = new Locale(language);
        if (StringUtils.equals(Language.PORTUGUESE_BRAZIL.getLanguageCode(), language)) {
            locale = new Locale("pt", "BR");
        } else if (StringUtils.equals(Language.PORTUGUESE_PORTUGAL.getLanguageCode(), language)) {
            locale = new Locale("pt", "PT");
        }

        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // Pre-N path: mutates the shared Resources in place and returns the same context.
        configuration.locale = locale;
        // setLayoutDirection exists only from API 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLayoutDirection(locale);
        }

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    /**
     * get user device language
     */
    public static String getDeviceLanguage() {
        String language = "";
        // Reads the system locale, not the app's override, and yields "" when none is found.
        Locale locale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
        if (locale != null) {
            language = locale.getLanguage();
        }
        if (StringUtils.isNullOrEmpty(language)) {
            language = "";
        }
        return language;
    }

    /**
     * get the saved language, falling back to the device default
     */
    public static String getLanguage(Context context) {
        // The fallback is Locale.getDefault(), which setLocale replaces, so it tracks the last
        // applied language.
        return readSavedLanguage(context, Locale.getDefault().getLanguage());
    }

    /**
     * get language name from language code for user selection
     * @param context the current context
     */
    public static String getSelectedDisplayLanguage(Context context) {
        // Codes outside this list, including pt-PT, show the English name.
        String languageCode = LocaleHelper.getLanguage(context);
        if (!StringUtils.isNullOrEmpty(languageCode) && languageCode.equals(Language.VIETNAMESE.getLanguageCode())) {
            return Language.VIETNAMESE.getLanguage();
        } else if (!StringUtils.isNullOrEmpty(languageCode) && languageCode.equals(Language.JAPANESE.getLanguageCode())) {
            return Language.JAPANESE.getLanguage();
        } else if (!StringUtils.isNullOrEmpty(languageCode) && languageCode.equals(Language.HINDI.getLanguageCode())) {
            return Language.HINDI.getLanguage();
        } else if (!StringUtils.isNullOrEmpty(languageCode) && languageCode.equals(Language.THAI.getLanguageCode())) {
            return Language.THAI.getLanguage();
        } else if (!StringUtils.isNullOrEmpty(languageCode) && languageCode.equals(Language.INDONESIAN.getLanguageCode())) {
            return Language.INDONESIAN.getLanguage();
        } else if (!StringUtils.isNullOrEmpty(languageCode) && languageCode.equals(Language.PORTUGUESE_BRAZIL.getLanguageCode())) {
            return Language.PORTUGUESE_BRAZIL.getLanguage();
        } else if (!StringUtils.isNullOrEmpty(languageCode) && languageCode.equals(Language.SPANISH.getLanguageCode())) {
            return Language.SPANISH.getLanguage();
        } else if (!StringUtils.isNullOrEmpty(languageCode) && languageCode.equals(Language.KOREAN.getLanguageCode())) {
            return Language.KOREAN.getLanguage();
        } else {
            return Language.ENGLISH.getLanguage();
        }

    }

    /**
     * get the saved language code, defaulting to English
     * @param context the current context
     */
    public static String getSelectedDisplayLanguageCode(Context context) {
        // The default here is English, while getLanguage uses the default locale, so an unset
        // preference gives different answers.
        return readSavedLanguage(context, Language.ENGLISH.getLanguageCode());
    }

    /**
     * get supported languages code to show UI language
     */
    public static List<String> getSupportedDisplayLanguageCodes() {
        // The order must match getSupportedDisplayLanguages index by index.
        List<String> supportedLanguages = new ArrayList<>();
        supportedLanguages.add(Language.VIETNAMESE.getLanguageCode());
        supportedLanguages.add(Language.JAPANESE.getLanguageCode());
        supportedLanguages.add(Language.HINDI.getLanguageCode());
        supportedLanguages.add(Language.THAI.getLanguageCode());
        supportedLanguages.add(Language.INDONESIAN.getLanguageCode());
        supportedLanguages.add(Language.PORTUGUESE_BRAZIL.getLanguageCode());
        supportedLanguages.add(Language.SPANISH.getLanguageCode());
        supportedLanguages.add(Language.KOREAN.getLanguageCode());
        supportedLanguages.add(Language.ENGLISH.getLanguageCode()); //Please keep this as last

        return supportedLanguages;
    }

    /**
     * get supported languages to show UI language
     */
    public static List<String> getSupportedDisplayLanguages() {
        List<String> supportedLanguages = new ArrayList<>();
        supportedLanguages.add(Language.VIETNAMESE.getLanguage());
        supportedLanguages.add(Language.JAPANESE.getLanguage());
        supportedLanguages.add(Language.HINDI.getLanguage());
        supportedLanguages.add(Language.THAI.getLanguage());
        supportedLanguages.add(Language.INDONESIAN.getLanguage());
        supportedLanguages.add(Language.PORTUGUESE_BRAZIL.getLanguage());
        supportedLanguages.add(Language.SPANISH.getLanguage());
        supportedLanguages.add(Language.KOREAN.getLanguage());
        supportedLanguages.add(Language.ENGLISH.getLanguage()); //Please keep this as last

        return supportedLanguages;
    }

    /**
     * get supported Language for Translate
     */
    public static List<Language> getSupportedTranslateLanguages() {
        // English is not offered for translation, and the order differs from the display lists.
        List<Language> supportedLanguages = new ArrayList<>();
        supportedLanguages.add(Language.HINDI);
        supportedLanguages.add(Language.INDONESIAN);
        supportedLanguages.add(Language.JAPANESE);
        supportedLanguages.add(Language.THAI);
        supportedLanguages.add(Language.VIETNAMESE);
        supportedLanguages.add(Language.PORTUGUESE_BRAZIL);
        supportedLanguages.add(Language.SPANISH);
        supportedLanguages.add(Language.KOREAN);

        return supportedLanguages;
    }

    /**
     * Applies the saved language, falling back to the device default
     *
     * @param context the current context
     */
    public static Context onAttach(Context context) {
        // Goes through setLocale, so the fallback language gets persisted on first attach.
        String lang = readSavedLanguage(context, Locale.getDefault().getLanguage());
        return setLocale(context, lang);
    }

    /**
     * Applies the saved language, falling back to the given default language
     *
     * @param context the current context
     * @param defaultLanguage the default language to be set
     */
    public static Context onAttach(Context context, String defaultLanguage) {
        String lang = readSavedLanguage(context, defaultLanguage);
        return setLocale(context, lang);
    }

    /**
     * Update the locale set on active application context
     *
     * @param context the current context
     * @param language the selected language code
     */
    public static Context setLocale(Context context, String language) {
        // Every call persists the language, including fallback values, before applying it.
        saveLanguage(context, language);
        // API 24 and above get a new configuration context. Older versions update resources in
        // place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return createLocaleContext(context, language);
        } else {
            return applyLocaleLegacy(context, language);
        }
    }
}
