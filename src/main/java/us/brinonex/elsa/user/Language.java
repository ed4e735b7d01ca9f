/*
 * Catalogs the languages a user can pick, pairing each with an English display name, a short
 * language code and two flag drawable resources, one from an old set and one from a new set.
 * Static helpers translate between names, codes and flags and build lists for display. Every name
 * and code lookup scans getAllNewLanguageList with OTHER removed, compares without regard to case,
 * and falls back to English when nothing matches. Every list helper builds a fresh ArrayList, so
 * callers may add or remove entries without affecting later calls. The type also picks a YouTube
 * video path for a locale from a map of video lists.
 */
package us.brinonex.elsa.user;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.content.server.model.Video;
import us.brinonex.elsa.api.content.server.model.VideoType;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Constants are declared with the old-set languages first, ending with OTHER, followed by the
 * languages found only in getAllNewLanguageList. This declaration order is what values() and
 * getAllLanguages return.
 */
public enum Language {
    //English name | ISO language code | Old drawable | New drawable
    ARABIC("Arabic", "ar", R.drawable.flag_arabic, R.drawable.flag_v4_arabic),
    BENGALI("Bengali", "bn", R.drawable.flag_bengali, R.drawable.flag_v4_bengali),
    CHINESE("Chinese", "zh", R.drawable.flag_chinese, R.drawable.flag_v4_chinese),
    CZECH("Czech", "cs", R.drawable.flag_czech, R.drawable.flag_v4_czech),
    DUTCH("Dutch", "nl", R.drawable.flag_dutch, R.drawable.flag_v4_dutch),
    /**
     * English uses the same US flag for both drawable sets.
     */
    ENGLISH("English", "en", R.drawable.flag_us, R.drawable.flag_us),
    FRENCH("French", "fr", R.drawable.flag_french, R.drawable.flag_v4_french),
    GERMAN("German", "de", R.drawable.flag_german, R.drawable.flag_v4_german),
    HINDI("Hindi", "hi", R.drawable.flag_india, R.drawable.flag_v4_hindi),
    HUNGARIAN("Hungarian", "hu", R.drawable.flag_hungarian, R.drawable.flag_v4_hungarian),
    INDONESIAN("Indonesian", "id", R.drawable.flag_indonesian, R.drawable.flag_v4_indonesian),
    ITALIAN("Italian", "it", R.drawable.flag_italian, R.drawable.flag_v4_italian),
    JAPANESE("Japanese", "ja", R.drawable.flag_japanese, R.drawable.flag_v4_japanese),
    KOREAN("Korean", "ko", R.drawable.flag_korean, R.drawable.flag_v4_korean),
    MALAY("Malay", "ms", R.drawable.flag_malay, R.drawable.flag_v4_malay),
    NORWEGIAN("Norwegian", "nb", R.drawable.flag_norwegian, R.drawable.flag_v4_norwegian),
    POLISH("Polish", "pl", R.drawable.flag_polish, R.drawable.flag_v4_polish),
    PORTUGUESE_BRAZIL("Portuguese (Brazil)", "pt-BR", R.drawable.flag_portuguese_brazil, R.drawable.flag_v4_portuguese_brazil),
    PORTUGUESE_PORTUGAL("Portuguese (Portugal)", "pt-PT", R.drawable.flag_portuguese_portugal, R.drawable.flag_v4_potuguese_portugal),
    /**
     * Punjabi, Tamil and Telugu reuse the Hindi flags, so getFlagByCode returns the same drawable
     * for hi, pa, ta and te.
     */
    PUNJABI("Punjabi", "pa", R.drawable.flag_india, R.drawable.flag_v4_hindi),
    ROMANIAN("Romanian", "ro", R.drawable.flag_romanian, R.drawable.flag_v4_romanian),
    RUSSIAN("Russian", "ru", R.drawable.flag_russian, R.drawable.flag_v4_russian),
    SPANISH("Spanish", "es", R.drawable.flag_spanish, R.drawable.flag_v4_spanish),
    SWEDISH("Swedish", "sv", R.drawable.flag_swedish, R.drawable.flag_v4_swedish),
    TAMIL("Tamil", "ta", R.drawable.flag_india, R.drawable.flag_v4_hindi),
    TELUGU("Telugu", "te", R.drawable.flag_india, R.drawable.flag_v4_hindi),
    THAI("Thai", "th", R.drawable.flag_thai, R.drawable.flag_v4_thai),
    TURKISH("Turkish", "tr", R.drawable.flag_turkish, R.drawable.flag_v4_turkish),
    UKRANIAN("Ukrainian", "uk", R.drawable.flag_ukrainia, R.drawable.flag_v4_ukrainian),
    VIETNAMESE("Vietnamese", "vi", R.drawable.flag_vietnamese, R.drawable.flag_v4_vietnamese),
    /**
     * OTHER is removed by getAllLanguagesExcludingOther, so no name or code lookup ever returns
     * it. It still appears at the end of the display lists.
     */
    OTHER("Other", "", R.drawable.flag_other, R.drawable.flag_v4_other),
    /**
     * From here on both drawable ids point to the same resource, and none of these constants
     * appear in getOldLanguageList.
     */
    AFRIKAANS("Afrikaans", "af", R.drawable.flag_v4_afrikaans, R.drawable.flag_v4_afrikaans),
    ALBANIAN("Albanian", "sq", R.drawable.flag_v4_albanian, R.drawable.flag_v4_albanian),
    ARMENIAN("Armenian", "hy", R.drawable.flag_v4_armenian, R.drawable.flag_v4_armenian),
    BULGARIAN("Bulgarian", "bg", R.drawable.flag_v4_bulgarian, R.drawable.flag_v4_bulgarian),
    BURMESE("Burmese", "my", R.drawable.flag_v4_burmese, R.drawable.flag_v4_burmese),
    CATALAN("Catalan", "ca", R.drawable.flag_v4_catalan, R.drawable.flag_v4_catalan),
    CROATIAN("Croatian", "hr",  R.drawable.flag_v4_croatian, R.drawable.flag_v4_croatian),
    DANISH("Danish", "da",  R.drawable.flag_v4_danish, R.drawable.flag_v4_danish),
    ESTONIAN("Estonian", "et", R.drawable.flag_v4_estonian, R.drawable.flag_v4_estonian),
    FARSI("Farsi", "fa", R.drawable.flag_v4_farsi, R.drawable.flag_v4_farsi),
    FINNISH("Finnish", "fi", R.drawable.flag_v4_finnish, R.drawable.flag_v4_finnish),
    GREEK("Greek", "el", R.drawable.flag_v4_greek, R.drawable.flag_v4_greek),
    HEBREW("Hebrew", "he", R.drawable.flag_v4_hebrew, R.drawable.flag_v4_hebrew),
    ICELANDIC("Icelandic", "is", R.drawable.flag_v4_icelandic, R.drawable.flag_v4_icelandic),
    KHMER("Khmer", "km", R.drawable.flag_v4_khmer, R.drawable.flag_v4_khmer),
    LAOTIAN("Laotian", "la", R.drawable.flag_v4_laotian, R.drawable.flag_v4_laotian),
    LITHUANIAN("Lithuanian", "lt", R.drawable.flag_v4_lithuanian, R.drawable.flag_v4_lithuanian),
    MACEDONIAN("Macedonian", "mk", R.drawable.flag_v4_macedonian, R.drawable.flag_v4_macedonian),
    MALTESE("Maltese", "mt", R.drawable.flag_v4_maltese, R.drawable.flag_v4_maltese),
    NEPALI("Nepali", "ne", R.drawable.flag_v4_nepali, R.drawable.flag_v4_nepali),
    SLOVAK("Slovak", "sk", R.drawable.flag_v4_slovak, R.drawable.flag_v4_slovak),
    SLOVENIAN("Slovenian", "sl", R.drawable.flag_v4_slovenian, R.drawable.flag_v4_slovenian),
    SOMALI("Somali", "so", R.drawable.flag_v4_somali, R.drawable.flag_v4_somali),
    SWAHILI("Swahili", "sw", R.drawable.flag_v4_swahili, R.drawable.flag_v4_swahili),
    TAGALOG("Tagalog-Filipino", "tl", R.drawable.flag_v4_tagalog, R.drawable.flag_v4_tagalog),
    TIBETAN("Tibetan", "bo", R.drawable.flag_v4_tibetan, R.drawable.flag_v4_tibetan),
    URDU("Urdu", "ur", R.drawable.flag_v4_urdu, R.drawable.flag_v4_urdu),
    UZBEK("Uzbek", "uz", R.drawable.flag_v4_uzbek, R.drawable.flag_v4_uzbek),
    WELSH("Welsh", "cy", R.drawable.flag_v4_welsh, R.drawable.flag_v4_welsh);

    /**
     * getFlagByCode uses these pairs to rewrite an old short code, br or pt, to its current form,
     * pt-BR or pt-PT, before the lookup.
     */
    public static final String PORTUGUESE_BRAZIL_SPEECH_CODE = "pt-BR";
    public static final String OLD_PORTUGUESE_BRAZIL_SPEECH_CODE = "br";

    public static final String PORTUGUESE_PORTUGAL_SPEECH_CODE = "pt-PT";
    public static final String OLD_PORTUGUESE_PORTUGAL_SPEECH_CODE = "pt";

    private final String language;
    private final String languageCode;
    private final int oldDrawableId;
    private final int newDrawableId;

    private Language(String language, String languageCode, int oldDrawableId, int newDrawableId) {
        this.language = language;
        this.languageCode = languageCode;
        this.oldDrawableId = oldDrawableId;
        this.newDrawableId = newDrawableId;
    }

    public String getLanguage() {
        return language;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public int getOldDrawableId() {
        return oldDrawableId;
    }

    public int getNewDrawableId() {
        return newDrawableId;
    }

    /**
     * True when any language except OTHER has this code, ignoring case; for example, PT-br matches
     * PORTUGUESE_BRAZIL. Unlike getFlagByCode, old codes are not rewritten here, so br gives
     * false.
     */
    public static boolean containsCode(String code) {
        for (Language lang: getAllLanguagesExcludingOther()) {
            if (lang.getLanguageCode().equalsIgnoreCase(code)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs the same scan as containsCode but against English names, so vietnamese gives true and
     * Other gives false.
     */
    public static boolean containsLanguage(String language) {
        for (Language lang: getAllLanguagesExcludingOther()) {
            if (lang.getLanguage().equalsIgnoreCase(language)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns every constant in declaration order, which puts the newer languages after OTHER.
     * getAllNewLanguageList holds the same constants sorted alphabetically with OTHER last.
     */
    public static List<Language> getAllLanguages() {
        List<Language> languageList = new ArrayList<>();
        languageList.addAll(Arrays.asList(Language.values()));

        return languageList;
    }

    /**
     * Forms the base list for every lookup, so a constant left out of getAllNewLanguageList can
     * never be found by name or code.
     */
    private static List<Language> getAllLanguagesExcludingOther() {
        List<Language> languageList = getAllNewLanguageList();
        languageList.remove(OTHER);

        return languageList;
    }

    /**
     * Holds every constant, sorted by English name with OTHER at the end. A new constant must also
     * be added here, or lookups and the new display lists will skip it.
     */
    public static List<Language> getAllNewLanguageList() {
        List<Language> languageList = new ArrayList<>();
        languageList.add(AFRIKAANS);
        languageList.add(ALBANIAN);
        languageList.add(ARABIC);
        languageList.add(ARMENIAN);
        languageList.add(BENGALI);
        languageList.add(BULGARIAN);
        languageList.add(BURMESE);
        languageList.add(CATALAN);
        languageList.add(CHINESE);
        languageList.add(CROATIAN);
        languageList.add(CZECH);
        languageList.add(DANISH);
        languageList.add(DUTCH);
        languageList.add(ENGLISH);
        languageList.add(ESTONIAN);
        languageList.add(FARSI);
        languageList.add(FINNISH);
        languageList.add(FRENCH);
        languageList.add(GERMAN);
        languageList.add(GREEK);
        languageList.add(HEBREW);
        languageList.add(HINDI);
        languageList.add(HUNGARIAN);
        languageList.add(ICELANDIC);
        languageList.add(INDONESIAN);
        languageList.add(ITALIAN);
        languageList.add(JAPANESE);
        languageList.add(KHMER);
        languageList.add(KOREAN);
        languageList.add(LAOTIAN);
        languageList.add(LITHUANIAN);
        languageList.add(MACEDONIAN);
        languageList.add(MALAY);
        languageList.add(MALTESE);
        languageList.add(NEPALI);
        languageList.add(NORWEGIAN);
        languageList.add(POLISH);
        languageList.add(PORTUGUESE_BRAZIL);
        languageList.add(PORTUGUESE_PORTUGAL);
        languageList.add(PUNJABI);
        languageList.add(ROMANIAN);
        languageList.add(RUSSIAN);
        languageList.add(SLOVAK);
        languageList.add(SLOVENIAN);
        languageList.add(SOMALI);
        languageList.add(SPANISH);
        languageList.add(SWAHILI);
        languageList.add(SWEDISH);
        languageList.add(TAGALOG);
        languageList.add(TAMIL);
        languageList.add(TELUGU);
        languageList.add(THAI);
        languageList.add(TIBETAN);
        languageList.add(TURKISH);
        languageList.add(UKRANIAN);
        languageList.add(URDU);
        languageList.add(UZBEK);
        languageList.add(VIETNAMESE);
        languageList.add(WELSH);
        languageList.add(OTHER);
        return languageList;
    }

    /**
     * Builds the code list for a user: nine fixed codes from vi to en, plus the user's own
     * language when it is not already among them. Although named a locale, the argument is matched
     * as an English name such as French, not as a code. For example, French appends fr to make ten
     * entries, while Korean appends nothing because ko is already present.
     */
    public static List<String> getCLUserLangCodesToSpeechServer(String nativeLocale) {
        if (StringUtils.isNullOrEmpty(nativeLocale)) {
            nativeLocale = "";
        }

        List<String> languageCodeList = new ArrayList<>();
        languageCodeList.add(VIETNAMESE.getLanguageCode());
        languageCodeList.add(JAPANESE.getLanguageCode());
        languageCodeList.add(HINDI.getLanguageCode());
        languageCodeList.add(THAI.getLanguageCode());
        languageCodeList.add(INDONESIAN.getLanguageCode());
        languageCodeList.add(PORTUGUESE_BRAZIL.getLanguageCode());
        languageCodeList.add(SPANISH.getLanguageCode());
        languageCodeList.add(KOREAN.getLanguageCode());
        languageCodeList.add(ENGLISH.getLanguageCode());
        //If the nativeLocale is not up there, add that to the list.
        if (!StringUtils.isNullOrEmpty(nativeLocale) && !languageCodeList.contains(getCodeByNameToSpeechServer(nativeLocale))) {
            // A name with no match resolves to en, which is already in the list, so an unknown
            // name never adds an entry.
            languageCodeList.add(getCodeByNameToSpeechServer(nativeLocale));
        }
        return languageCodeList;
    }

    /**
     * Finds the code for an English name, ignoring case; for example, Portuguese (Brazil) gives
     * pt-BR.
     */
    public static String getCodeByName(String language) {
        for (Language lang: getAllLanguagesExcludingOther()) {
            if (lang.getLanguage().equalsIgnoreCase(language)) {
                return lang.getLanguageCode();
            }
        }

        // Any name with no match, including Other and null, falls back to English's code.
        return Language.ENGLISH.languageCode;
    }

    /**
     * A null argument is normalized before the lookup, and the result is en whenever no name
     * matches.
     */
    public static String getCodeByNameToSpeechServer(String nativeLocale) {
        if (StringUtils.isNullOrEmpty(nativeLocale)) {
            nativeLocale = "";
        }
        return getCodeByName(nativeLocale);
    }

    public static Language getDefaultLanguage() {
        return ENGLISH;
    }

    /**
     * Returns the old-set flag drawable for a code, ignoring case. For example, br is first
     * rewritten to pt-BR, which matches PORTUGUESE_BRAZIL and gives flag_portuguese_brazil.
     */
    public static int getFlagByCode(String code){
        if(StringUtils.equals(OLD_PORTUGUESE_BRAZIL_SPEECH_CODE, code)) {
            code = PORTUGUESE_BRAZIL_SPEECH_CODE;
        } else if(StringUtils.equals(OLD_PORTUGUESE_PORTUGAL_SPEECH_CODE, code)) {
            code = PORTUGUESE_PORTUGAL_SPEECH_CODE;
        }

        // The rewrite must run before this scan, because no constant carries br or pt as its code.
        for (Language lang: getAllLanguagesExcludingOther()) {
            if (lang.getLanguageCode().equalsIgnoreCase(code)) {
                return lang.getOldDrawableId();
            }
        }
        // An unknown code gets the US flag used by English.
        return Language.ENGLISH.getOldDrawableId();
    }

    /**
     * Returns all languages except English and those in langList, kept in alphabetical order with
     * OTHER last unless langList contains it.
     */
    public static List<Language> getLangExcludingListAndEnglish(List<Language> langList) {
        List<Language> displayLang = getAllNewLanguageList();
        displayLang.removeAll(langList);
        displayLang.remove(ENGLISH);
        return displayLang;
    }

    /**
     * Returns names in declaration order, including English and Other.
     */
    public static List<String> getLanguagesByName() {
        List<String> languages = new ArrayList<>();

        for (Language language : Language.values()) {
            languages.add(language.getLanguage());
        }

        return languages;
    }

    /**
     * Returns names in alphabetical order, without English but with Other last. remove(Object)
     * drops the single English entry by string equality.
     */
    public static List<String> getListDisplayAllNewLanguagesByName() {
        List<String> languages = new ArrayList<>();

        for (Language language : getAllNewLanguageList()) {
            languages.add(language.getLanguage());
        }

        //Remove English
        languages.remove(ENGLISH.getLanguage());

        return languages;
    }

    /**
     * Returns the old-set languages minus English, with OTHER still last.
     */
    public static List<Language> getListDisplayLanguages() {
        List<Language> langList =  getOldLanguageList();
        langList.remove(ENGLISH);
        return langList;
    }

    /**
     * Returns the full alphabetical list with ENGLISH removed and OTHER kept at the end.
     */
    public static List<Language> getListDisplayLanguagesExcludeEnglish() {
        List<Language> languages = getAllNewLanguageList();

        //Remove English
        languages.remove(ENGLISH);

        return languages;
    }

    /**
     * Returns names of the old-set languages without English; Other stays last.
     */
    public static List<String> getListDisplayOldLanguagesByName() {
        List<String> languages = new ArrayList<>();

        for (Language language : getOldLanguageList()) {
            languages.add(language.getLanguage());
        }

        //Remove English
        languages.remove(ENGLISH.getLanguage());

        return languages;
    }

    /**
     * Reverses getCodeByName: ja gives Japanese and an unknown code gives English. Old codes such
     * as br are not rewritten here.
     */
    public static String getNameByCode(String code) {
        for (Language lang: getAllLanguagesExcludingOther()) {
            if (lang.getLanguageCode().equalsIgnoreCase(code)) {
                return lang.getLanguage();
            }
        }

        return Language.ENGLISH.language;
    }

    /**
     * Returns the 31 constants declared before AFRIKAANS, in the same alphabetical order with
     * OTHER last.
     */
    public static List<Language> getOldLanguageList() {
        List<Language> languageList = new ArrayList<>();
        languageList.add(ARABIC);
        languageList.add(BENGALI);
        languageList.add(CHINESE);
        languageList.add(CZECH);
        languageList.add(DUTCH);
        languageList.add(ENGLISH);
        languageList.add(FRENCH);
        languageList.add(GERMAN);
        languageList.add(HINDI);
        languageList.add(HUNGARIAN);
        languageList.add(INDONESIAN);
        languageList.add(ITALIAN);
        languageList.add(JAPANESE);
        languageList.add(KOREAN);
        languageList.add(MALAY);
        languageList.add(NORWEGIAN);
        languageList.add(POLISH);
        languageList.add(PORTUGUESE_BRAZIL);
        languageList.add(PORTUGUESE_PORTUGAL);
        languageList.add(PUNJABI);
        languageList.add(ROMANIAN);
        languageList.add(RUSSIAN);
        languageList.add(SPANISH);
        languageList.add(SWEDISH);
        languageList.add(TAMIL);
        languageList.add(TELUGU);
        languageList.add(THAI);
        languageList.add(TURKISH);
        languageList.add(UKRANIAN);
        languageList.add(VIETNAMESE);
        languageList.add(OTHER);
        return languageList;
    }

    /**
     * Returns the path of the first video in the locale's list whose type equals YouTube, ignoring
     * case. A null or empty map, an empty locale, an absent key or no YouTube entry all give an
     * empty string.
     */
    public static String getVideoPath(Map<String, List<Video>> videoList, String locale) {
        if (videoList != null) {
            if (!videoList.isEmpty()) {
                if (!StringUtils.isNullOrEmpty(locale)) {
                    // The locale is used as an exact map key, so its case must match the keys
                    // stored in the map.
                    if (videoList.containsKey(locale)) {
                        for (Video videosLocale : videoList.get(locale)) {
                            if (!StringUtils.isNullOrEmpty(videosLocale.getType())) {
                                // Entries with an empty type are skipped before the comparison, so
                                // they can never match.
                                if (videosLocale.getType().equalsIgnoreCase(VideoType.YOUTUBE.toString())) {
                                    return videosLocale.getPath();
                                }
                            }
                        }
                    }
                }
            }
        }
        return "";
    }
}
