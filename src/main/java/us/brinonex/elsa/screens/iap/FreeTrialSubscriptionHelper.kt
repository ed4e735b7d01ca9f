/*
 * Chooses which free-trial upgrade popup configuration applies, resolves the subscription SKU it
 * offers, looks up that SKU's localized price through Google Play billing, starts purchases and
 * records analytics for the popup. At construction the helper reads Firebase Remote Config. A v4
 * first-run configuration that parses to a non-null object wins. Otherwise the v1, v2 and v3
 * payloads are all loaded, each through FirebaseJsonUtil.getObjectByLang with the device language,
 * and the version carried by the v3 payload decides which one supplies the SKU. Callers need to
 * run updateSku and then getCountryDependentPrice before startGooglePlayPurchase or the tracking
 * calls, because the SKU title and price those use are only filled in by these two steps.
 * onBackPressed records a cancel event for the current version before leaving, and onDestroy hands
 * cleanup to the payment helper.
 */
package us.brinonex.elsa.screens.iap

import android.app.Activity
import com.android.billingclient.api.SkuDetails
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.firebase.model.FTUEFreeTrialConfig
import us.brinonex.elsa.firebase.model.FirebaseJsonUtil
import us.brinonex.elsa.firebase.model.GetProPopupInfo
import us.brinonex.elsa.firebase.model.GetProPopupInfoV2
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.gson.GsonFactory
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.helper.SuccessFailureCallback
import us.brinonex.elsa.utils.LocaleHelper

/**
 * Holds the purchase state for one ScreenBase; the version and SKU fixed in init decide which
 * tracking method onBackPressed uses and which product a purchase targets.
 */
class FreeTrialSubscriptionHelper(private val activity: ScreenBase) {
    /**
     * Product id offered by the popup; starts empty and is set in init from the v4 membership or
     * the chosen version's membershipPackage, staying empty when the version matches none of v1 to
     * v3.
     */
    private var sku: String? = ""
    /**
     * One of the VERSION_ constants, or whatever version string the v3 payload carries; it drives
     * the branching in init, in the tracking methods and in onBackPressed.
     */
    private var popupVersion: String? = ""
    /**
     * Title and localized price of the matching SKU, both written only by
     * getCountryDependentPrice; skuTitle goes to the purchase flow, and skuPrice is prefixed to
     * the button-under text in tracking, which is skipped while the price is empty.
     */
    private var skuTitle: String? = ""
    private var skuPrice: String? = ""
    /**
     * Billing details from the last successful updateSku; empty until then, so
     * getCountryDependentPrice finds nothing to match before it has run.
     */
    private var skuItems: List<SkuDetails> = ArrayList()
    /**
     * Created in init with the same activity; every billing query and purchase in this class goes
     * through it.
     */
    private val paymentHelper: GooglePlayServPaymentHelper
    /**
     * Non-null only when the v4 configuration parsed, in which case the three older popup fields
     * below are never loaded and stay null.
     */
    private var freeTrialConfig: FTUEFreeTrialConfig? = null
    private var proPopupInfo: GetProPopupInfo? = null
    private var proPopupInfoV2: GetProPopupInfoV2? = null
    /**
     * Holds the v3 payload, which shares the GetProPopupInfoV2 model with v2.
     */
    private var proPopupInfoV3: GetProPopupInfoV2? = null
    private val prefs: Preference = GlobalContext.get(GlobalContext.PREFS)

    /**
     * The v4 configuration is tried first; only when it yields null are the older payloads fetched
     * and the version read from them.
     */
    init {
        paymentHelper = GooglePlayServPaymentHelper(activity)
        freeTrialConfig = getProPopupInfoV4()
        if (freeTrialConfig != null) {
            popupVersion = VERSION_4
            // The v4 membership SKU is used directly; a null membership becomes an empty string.
            sku = freeTrialConfig?.membership ?: ""
        } else {
            proPopupInfo = getProPopupInfo(activity)
            proPopupInfoV2 = getProPopupInfoV2(activity)
            proPopupInfoV3 = getProPopupInfoV3(activity)
            // getPopupVersion calls getProPopupInfoV4 again, which gives null here as it did
            // above, so the version comes from the v3 payload's version field, or is empty when
            // that payload is null.
            popupVersion = getPopupVersion(activity)
            // Example: if the v3 object returned carries version v2, the SKU is taken from
            // proPopupInfoV2 even though proPopupInfoV3 was loaded; an empty or unrecognized
            // version leaves the SKU empty.
            sku =
                if (popupVersion == VERSION_3) proPopupInfoV3?.membershipPackage else if (popupVersion == VERSION_2) {
                    proPopupInfoV2?.membershipPackage
                } else if (popupVersion == VERSION_1) proPopupInfo?.membershipPackage else ""
        }
    }

    companion object {
        /**
         * Version tags compared against popupVersion and against the version field of the v3
         * payload.
         */
        const val VERSION_1 = "v1"
        const val VERSION_2 = "v2"
        const val VERSION_3 = "v3"
        const val VERSION_4 = "v4"
        const val PAYWALL_VARIATION_1 = "1"
        const val PAYWALL_VARIATION_2 = "2"
        /**
         * v4 takes precedence whenever its configuration parses; otherwise the result is the v3
         * payload's version, or an empty string when that payload is null. The shown return paths
         * therefore never yield null, despite the nullable return type.
         */
        fun getPopupVersion(activity: Activity?): String? {
            if (getProPopupInfoV4() != null) return VERSION_4
            return getProPopupInfoV3(activity)?.version.orEmpty()
        }

        /**
         * Returns the payload for the current version with its type erased, so callers must cast
         * to FTUEFreeTrialConfig, GetProPopupInfoV2 or GetProPopupInfo; both v3 and v2 give a
         * GetProPopupInfoV2, and any other version string gives null.
         */
        fun getProPopup(activity: Activity?): Any? {
            val version = getPopupVersion(activity)
            return when (version) {
                VERSION_4 -> getProPopupInfoV4()
                VERSION_3 -> getProPopupInfoV3(activity)
                VERSION_2 -> getProPopupInfoV2(activity)
                VERSION_1 -> getProPopupInfo(activity)
                else -> null
            }
        }

        fun getProPopupInfo(activity: Activity?): GetProPopupInfo? {
            val firebaseRemoteConfig: FirebaseRemoteConfig? =
                GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG)
            // The elvis operator binds to the whole concatenated literal, so the built-in array is
            // used only when no FirebaseRemoteConfig instance is registered. A registered instance
            // returns its string, which is empty for an unset key, and that empty string is passed
            // on as it is.
            val proPopupInfoStr =
                firebaseRemoteConfig?.getString("get_pro_popup_info_android") ?: "[" +
                        "{\"lang\":\"en\",\"title_text\":\"Today only\",\"subtitle_text\":\"Try Pro Plan \",\"subtitle_text_highlighted\":\"7 days free\",\"benefit1_text\":\"1200+ Pro lessons\",\"benefit2_text\":\"Speaking assessment test\",\"button_text\":\"Try 7 days for free\",\"button_under_text\":\"per quarter after 7 days free\",\"package\":\"one_month_7days_paid_trial_membership\"}," +
                        "{\"lang\":\"vi\",\"title_text\":\"Duy nh\u1ea5t h\u00f4m nay\",\"subtitle_text\":\"Th\u1eed ELSA Pro \",\"subtitle_text_highlighted\":\"7 ng\u00e0y mi\u1ec5n ph\u00ed\",\"benefit1_text\":\"1200+ b\u00e0i h\u1ecdc chuy\u00ean nghi\u1ec7p\",\"benefit2_text\":\"Ki\u1ec3m tra tr\u00ecnh \u0111\u1ed9 \u0111\u1ea7u v\u00e0o\",\"button_text\":\"Th\u1eed 7 ng\u00e0y mi\u1ec5n ph\u00ed\",\"button_under_text\":\"/qu\u00fd sau 7 ng\u00e0y mi\u1ec5n ph\u00ed\",\"package\":\"one_month_7days_paid_trial_membership\"}," +
                        "{\"lang\":\"ja\",\"title_text\":\"\uff17\u65e5\u9593\u7121\u6599\",\"subtitle_text\":\"\uff17\u65e5\u9593\u7121\u6599\u3067ELSA Pro\u3092\u304a\u8a66\u3057\u3067\u304d\u307e\u3059\",\"subtitle_text_highlighted\":\"\",\"benefit1_text\":\"1200\u4ee5\u4e0a\u306eELSA Pro\u30ec\u30c3\u30b9\u30f3\",\"benefit2_text\":\"\u8a3a\u65ad\u30c6\u30b9\u30c8\u3067\u73fe\u5728\u306e\u767a\u97f3\u529b\u3092\u8a3a\u65ad\",\"button_text\":\"\uff17\u65e5\u9593\u7121\u6599\u30c8\u30e9\u30a4\u30a2\u30eb\u306f\u3053\u3061\u3089\",\"button_under_text\":\"\u306e\u5e74\u4f1a\u8cbb\u3067ELSA Pro\u3092\u7d99\u7d9a\u3044\u305f\u3060\u3051\u307e\u3059\",\"package\":\"one_month_7days_paid_trial_membership\"}" +
                        "]"

            // getObjectByLang receives the device language, the key name and the array class to
            // deserialize the JSON into.
            val popupInfo = FirebaseJsonUtil.getObjectByLang(
                LocaleHelper.getLanguage(activity), "get_pro_popup_info_android",
                proPopupInfoStr, Array<GetProPopupInfo>::class.java
            )
            // The safe cast turns any result that is not a GetProPopupInfo, including null, into
            // null.
            return popupInfo as? GetProPopupInfo
        }

        fun getProPopupInfoV2(activity: Activity?): GetProPopupInfoV2? {
            val firebaseRemoteConfig: FirebaseRemoteConfig? =
                GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG)
            // Same fallback rule as v1: the built-in array applies only when Remote Config itself
            // is missing, not when the key is unset.
            val proPopupInfoStr =
                firebaseRemoteConfig?.getString("get_pro_popup_info_android_v2") ?: "[" +
                        "{\"version\":\"v1\",\"lang\":\"en\",\"title_text\":\"Pro Plan 7 days free trial\",\"subtitle_text\":\"Today only\",\"benefit_header\":[\"Benefits\",\"PRO\",\"Free\"],\"benefits\":[{\"benefit_feature\":\"lessons on popular topics\",\"benefit_pro\":\"2000+\",\"benefit_free\":\"25\"},{\"benefit_feature\":\"Custom learning plan\",\"benefit_pro\":\"check_icon\",\"benefit_free\":\"lock_icon\"},{\"benefit_feature\":\"Video lessons\",\"benefit_pro\":\"check_icon\",\"benefit_free\":\"lock_icon\"},{\"benefit_feature\":\"Real-life conversations\",\"benefit_pro\":\"check_icon\",\"benefit_free\":\"lock_icon\"}],\"button_text\":\"Try 7 days for free\",\"button_under_text\":\"per quarter after 7 days free\",\"package\":\"three_months_7days_paid_trial_membership\",\"no_button_text\":\"Continue with limited plan\"}," +
                        "{\"version\":\"v1\",\"lang\":\"vi\",\"title_text\":\"Th\u1eed ELSA Pro 7 ng\u00e0y mi\u1ec5n ph\u00ed\",\"subtitle_text\":\"Duy nh\u1ea5t h\u00f4m nay\",\"benefit_header\":[\"L\u1ee3i \u00edch\",\"PRO\",\"mi\u1ec5n ph\u00ed\"],\"benefits\":[{\"benefit_feature\":\"B\u00e0i h\u1ecdc v\u1ec1 c\u00e1c ch\u1ee7 \u0111\u1ec1 ph\u1ed5 bi\u1ebfn\",\"benefit_pro\":\"2000+\",\"benefit_free\":\"25\"},{\"benefit_feature\":\"K\u1ebf ho\u1ea1ch h\u1ecdc t\u1eadp c\u00e1 nh\u00e2n\",\"benefit_pro\":\"check_icon\",\"benefit_free\":\"lock_icon\"},{\"benefit_feature\":\"Video h\u01b0\u1edbng d\u1eabn\",\"benefit_pro\":\"check_icon\",\"benefit_free\":\"lock_icon\"},{\"benefit_feature\":\"Cu\u1ed9c tr\u00f2 chuy\u1ec7n th\u1ef1c t\u1ebf\",\"benefit_pro\":\"check_icon\",\"benefit_free\":\"lock_icon\"}],\"button_text\":\"Th\u1eed 7 ng\u00e0y mi\u1ec5n ph\u00ed\",\"button_under_text\":\"/qu\u00fd sau 7 ng\u00e0y mi\u1ec5n ph\u00ed\",\"package\":\"three_months_7days_paid_trial_membership\",\"no_button_text\":\"Ti\u1ebfp t\u1ee5c truy c\u1eadp h\u1ea1n ch\u1ebf\"}," +
                        "{\"version\":\"v1\",\"lang\":\"ja\",\"title_text\":\"\uff17\u65e5\u9593\u7121\u6599\u3067ELSA Pro\u3092\u304a\u8a66\u3057\u3067\u304d\u307e\u3059\",\"subtitle_text\":\"\uff17\u65e5\u9593\u7121\u6599\",\"benefit_header\":[\"\u5229\u70b9\",\"PRO\",\"\u7121\u6599\"],\"benefits\":[{\"benefit_feature\":\"\u4eba\u6c17\u306e\u30c8\u30d4\u30c3\u30af\u306b\u95a2\u3059\u308b\u30ec\u30c3\u30b9\u30f3\",\"benefit_pro\":\"2000+\",\"benefit_free\":\"25\"},{\"benefit_feature\":\"\u500b\u4eba\u5b66\u7fd2\u30d7\u30e9\u30f3\",\"benefit_pro\":\"check_icon\",\"benefit_free\":\"lock_icon\"},{\"benefit_feature\":\"\u30d3\u30c7\u30aa\u30c1\u30e5\u30fc\u30c8\u30ea\u30a2\u30eb\",\"benefit_pro\":\"check_icon\",\"benefit_free\":\"lock_icon\"},{\"benefit_feature\":\"\u73fe\u5b9f\u306e\u4f1a\u8a71\",\"benefit_pro\":\"check_icon\",\"benefit_free\":\"lock_icon\"}],\"button_text\":\"\uff17\u65e5\u9593\u7121\u6599\u30c8\u30e9\u30a4\u30a2\u30eb\u306f\u3053\u3061\u3089\",\"button_under_text\":\"\u306e\u5e74\u4f1a\u8cbb\u3067ELSA Pro\u3092\u7d99\u7d9a\u3044\u305f\u3060\u3051\u307e\u3059\",\"package\":\"three_months_7days_paid_trial_membership\",\"no_button_text\":\"\u7121\u6599\u30a2\u30ab\u30a6\u30f3\u30c8\u3067\u7d9a\u884c\"}" +
                        "]"

            // Same lookup as v1, but deserialized into GetProPopupInfoV2.
            val proPopupInfo = FirebaseJsonUtil.getObjectByLang(
                LocaleHelper.getLanguage(activity),
                "get_pro_popup_info_android_v2",
                proPopupInfoStr,
                Array<GetProPopupInfoV2>::class.java
            )

            return proPopupInfo as? GetProPopupInfoV2
        }

        fun getProPopupInfoV3(activity: Activity?): GetProPopupInfoV2? {
            val firebaseRemoteConfig: FirebaseRemoteConfig? =
                GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG)
            // Unlike v1 and v2, orEmpty plus the isEmpty check below make the built-in array apply
            // both when Remote Config is absent and when the key returns an empty string.
            val v3 = firebaseRemoteConfig?.getString("get_pro_popup_info_android_v3").orEmpty()

            // The built-in entries do not all carry the same version value, so the version that
            // getPopupVersion reports depends on which entry getObjectByLang returns.
            val proPopupInfoStr =
                if (v3.isEmpty()) "[" +
                        "{\"version\":\"v3\",\"lang\":\"en\",\"title_text\":\"7-day free trial of ELSA PRO\",\"subtitle_text\":\"Today only\",\"benefit_header\":[\"Benefits\",\"Limited\",\"PRO\"],\"benefits\":[{\"benefit_feature\":\"Lessons on popular topics\",\"benefit_pro\":\"2000+\",\"benefit_free\":\"25\"},{\"benefit_feature\":\"Custom learning plan\",\"benefit_pro\":\"check_icon\",\"benefit_free\":\"lock_icon\"},{\"benefit_feature\":\"Video lessons\",\"benefit_pro\":\"check_icon\",\"benefit_free\":\"lock_icon\"},{\"benefit_feature\":\"Real-life conversations\",\"benefit_pro\":\"check_icon\",\"benefit_free\":\"lock_icon\"}],\"button_text\":\"Try PRO 7 days for free\",\"button_under_text\":\"per quarter after 7 days free\",\"package\":\"three_months_7days_paid_trial_membership\",\"no_button_text\":\"Continue with Limited plan\"}," +
                        "{\"version\":\"v2\",\"lang\":\"vi\",\"title_text\":\"Th\u1eed ELSA Pro 7 ng\u00e0y mi\u1ec5n ph\u00ed\",\"subtitle_text\":\"Duy nh\u1ea5t h\u00f4m nay\",\"benefit_header\":[\"L\u1ee3i \u00edch\",\"PRO\",\"mi\u1ec5n ph\u00ed\"],\"benefits\":[{\"benefit_feature\":\"B\u00e0i h\u1ecdc v\u1ec1 c\u00e1c ch\u1ee7 \u0111\u1ec1 ph\u1ed5 bi\u1ebfn\",\"benefit_pro\":\"2000+\",\"benefit_free\":\"25\"},{\"benefit_feature\":\"K\u1ebf ho\u1ea1ch h\u1ecdc t\u1eadp c\u00e1 nh\u00e2n\",\"benefit_pro\":\"check_icon\",\"benefit_free\":\"lock_icon\"},{\"benefit_feature\":\"Video h\u01b0\u1edbng d\u1eabn\",\"benefit_pro\":\"check_icon\",\"benefit_free\":\"lock_icon\"},{\"benefit_feature\":\"Cu\u1ed9c tr\u00f2 chuy\u1ec7n th\u1ef1c t\u1ebf\",\"benefit_pro\":\"check_icon\",\"benefit_free\":\"lock_icon\"}],\"button_text\":\"Th\u1eed 7 ng\u00e0y mi\u1ec5n ph\u00ed\",\"button_under_text\":\"/qu\u00fd sau 7 ng\u00e0y mi\u1ec5n ph\u00ed\",\"package\":\"three_months_7days_paid_trial_membership\",\"no_button_text\":\"Ti\u1ebfp t\u1ee5c truy c\u1eadp h\u1ea1n ch\u1ebf\"}," +
                        "{\"version\":\"v2\",\"lang\":\"ja\",\"title_text\":\"\uff17\u65e5\u9593\u7121\u6599\u3067ELSA Pro\u3092\u304a\u8a66\u3057\u3067\u304d\u307e\u3059\",\"subtitle_text\":\"\uff17\u65e5\u9593\u7121\u6599\",\"benefit_header\":[\"\u5229\u70b9\",\"PRO\",\"\u7121\u6599\"],\"benefits\":[{\"benefit_feature\":\"\u4eba\u6c17\u306e\u30c8\u30d4\u30c3\u30af\u306b\u95a2\u3059\u308b\u30ec\u30c3\u30b9\u30f3\",\"benefit_pro\":\"2000+\",\"benefit_free\":\"25\"},{\"benefit_feature\":\"\u500b\u4eba\u5b66\u7fd2\u30d7\u30e9\u30f3\",\"benefit_pro\":\"check_icon\",\"benefit_free\":\"lock_icon\"},{\"benefit_feature\":\"\u30d3\u30c7\u30aa\u30c1\u30e5\u30fc\u30c8\u30ea\u30a2\u30eb\",\"benefit_pro\":\"check_icon\",\"benefit_free\":\"lock_icon\"},{\"benefit_feature\":\"\u73fe\u5b9f\u306e\u4f1a\u8a71\",\"benefit_pro\":\"check_icon\",\"benefit_free\":\"lock_icon\"}],\"button_text\":\"\uff17\u65e5\u9593\u7121\u6599\u30c8\u30e9\u30a4\u30a2\u30eb\u306f\u3053\u3061\u3089\",\"button_under_text\":\"\u306e\u5e74\u4f1a\u8cbb\u3067ELSA Pro\u3092\u7d99\u7d9a\u3044\u305f\u3060\u3051\u307e\u3059\",\"package\":\"three_months_7days_paid_trial_membership\",\"no_button_text\":\"\u7121\u6599\u30a2\u30ab\u30a6\u30f3\u30c8\u3067\u7d9a\u884c\"}" +
                        "]" else v3.orEmpty()

            // Parsed with the same model as v2, so trackFreeTrialUpgradeToProV2Screen can report
            // either version.
            val proPopupInfo = FirebaseJsonUtil.getObjectByLang(
                LocaleHelper.getLanguage(activity),
                "get_pro_popup_info_android_v3",
                proPopupInfoStr,
                Array<GetProPopupInfoV2>::class.java
            )

            return proPopupInfo as? GetProPopupInfoV2
        }

        /**
         * Unlike the older getters, it takes no activity and does no language filtering: the whole
         * configuration, with its array of per-language contents, is parsed as one object.
         */
        fun getProPopupInfoV4(): FTUEFreeTrialConfig? {
            val firebaseRemoteConfig: FirebaseRemoteConfig? =
                GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG)
            // As in v3, an absent Remote Config and an empty key value both lead to the built-in
            // default.
            val ftueFreeTrialConfig = firebaseRemoteConfig?.getString("android_ftue_freetrial_configuration").orEmpty()
            // The built-in object holds an id, the membership SKU that init uses, image addresses
            // and a contents array. In the Kotlin literal \$ yields a plain dollar sign, so each
            // terms_text holds a %1$s format placeholder, and \\n yields a JSON \n escape that
            // becomes a line break in the parsed title.
            val ftueFreeTrialConfigStr = if (ftueFreeTrialConfig.isEmpty()) "" +
                    "{\"id\":\"freetrial_test_b\",\"membership\":\"three_months_7days_paid_trial_membership\",\"background_image\":\"https://content-media.example/_extras_/free_trial/stars_background.png\",\"top_image\":\"https://content-media.example/_extras_/free_trial/four_planets.png\",\"contents\":[" +
                    "{\"lang\":\"en\",\"title\":\"ELSA PRO\\n7 Days FREE Trial!\",\"benefits\":[{\"title\":\"Access to 1,000+ Lessons\"},{\"title\":\"Personal Coaching\"},{\"title\":\"Session Summary Analysis\"}],\"pay_button_text\":\"Try 7 Days For Free\",\"pay_button_suffix\":\" / quarter after 7 day trial\",\"continue_button_text\":\"Continue With Limited Plan\",\"terms_text\":\"After free trial, quarterly subscription is %1\$s and automatically renews each quarter. Cancel anytime in Subscriptions on Google Play.\"}," +
                    "{\"lang\":\"vi\",\"title\":\"ELSA PRO\\n7 ng\u00e0y mi\u1ec5n ph\u00ed!\",\"benefits\":[{\"title\":\"1,000+ b\u00e0i h\u1ecdc v\u1edbi h\u01a1n 20 ch\u1ee7 \u0111\u1ec1\"},{\"title\":\"H\u1ecdc 1 k\u00e8m 1 v\u1edbi Elsa\"},{\"title\":\"B\u1ea3ng t\u1ed5ng k\u1ebft cu\u1ed1i ng\u00e0y\"}],\"pay_button_text\":\"Th\u1eed 7 ng\u00e0y!\",\"pay_button_suffix\":\" / qu\u00fd sau 7 ng\u00e0y mi\u1ec5n ph\u00ed\",\"continue_button_text\":\"Ti\u1ebfp t\u1ee5c truy c\u1eadp h\u1ea1n ch\u1ebf\",\"terms_text\":\"Sau th\u1eddi gian h\u1ecdc th\u1eed mi\u1ec5n ph\u00ed, h\u1ecdc ph\u00ed h\u00e0ng qu\u00fd s\u1ebd l\u00e0 %1\$s v\u00e0 \u0111\u01b0\u1ee3c t\u1ef1 \u0111\u1ed9ng gia h\u1ea1n. B\u1ea1n c\u00f3 th\u1ec3 hu\u1ef7 gia h\u1ea1n b\u1ea5t c\u1ee9 l\u00fac n\u00e0o trong c\u00e0i \u0111\u1eb7t gia h\u1ea1n tr\u00ean Google Play.\"}," +
                    "{\"lang\":\"ja\",\"title\":\"ELSA PRO \u30927\u65e5\u9593\u7121\u6599\u3067\u304a\u8a66\u3057\uff01\",\"benefits\":[{\"title\":\"1,000+\u306e\u30ec\u30c3\u30b9\u30f3\u3067\u3088\u308a\u65e9\u304f\u5b66\u3079\u308b\"},{\"title\":\"Elsa\u306e\u30b3\u30fc\u30c1\u30f3\u30b0\u6a5f\u80fd\u3067\u767a\u97f3\u3092\u6539\u5584\u3067\u304d\u308b\"},{\"title\":\"\u30ec\u30c3\u30b9\u30f3\u306e\u307e\u3068\u3081\u3068\u8a55\u4fa1\u306e\u5206\u6790\u3092\u3082\u3089\u3048\u308b\"}],\"pay_button_text\":\"7\u65e5\u9593\u7121\u6599\u3067\u304a\u8a66\u3057\uff01\",\"pay_button_suffix\":\" / 3\u30f6\u6708\u6bce\",\"continue_button_text\":\"\u7121\u6599\u30d7\u30e9\u30f3\u3067\u7d9a\u884c\",\"terms_text\":\"\u7121\u6599\u4f53\u9a13\u306e\u5f8c\u3001\u81ea\u52d5\u7684\u306b3\u30f6\u6708\u4f1a\u54e1\u306b\u767b\u9332\u3055\u308c\u307e\u3059\u30023\u30f6\u6708\u4f1a\u54e1\u306f%1\$s\u3067\u3059\u30023\u30f6\u6708\u6bce\u306b\u30e1\u30f3\u30d0\u30fc\u30b7\u30c3\u30d7\u306f\u81ea\u52d5\u66f4\u65b0\u3055\u308c\u307e\u3059\u3002Google Play\u306e\u30b5\u30d6\u30b9\u30af\u30ea\u30d7\u30b7\u30e7\u30f3\u3067\u3044\u3064\u3067\u3082\u30ad\u30e3\u30f3\u30bb\u30eb\u3057\u3066\u3044\u305f\u3060\u3051\u307e\u3059\u3002\"}," +
                    "{\"lang\":\"th\",\"title\":\"\u0e17\u0e14\u0e25\u0e2d\u0e07\u0e43\u0e0a\u0e49 ELSA PRO \u0e1f\u0e23\u0e35 7 \u0e27\u0e31\u0e19\",\"benefits\":[{\"title\":\"\u0e40\u0e02\u0e49\u0e32\u0e16\u0e36\u0e07\u0e1a\u0e17\u0e40\u0e23\u0e35\u0e22\u0e19 1,000+ \u0e1a\u0e17\u0e40\u0e23\u0e35\u0e22\u0e19\"},{\"title\":\"\u0e42\u0e04\u0e49\u0e0a\u0e2a\u0e48\u0e27\u0e19\u0e15\u0e31\u0e27\"},{\"title\":\"\u0e1a\u0e17\u0e2a\u0e23\u0e38\u0e1b\u0e01\u0e32\u0e23\u0e27\u0e34\u0e40\u0e04\u0e23\u0e32\u0e30\u0e2b\u0e4c\"}],\"pay_button_text\":\"\u0e17\u0e14\u0e25\u0e2d\u0e07\u0e43\u0e0a\u0e49\u0e49\u0e1f\u0e23\u0e35 7 \u0e27\u0e31\u0e19\",\"pay_button_suffix\":\" / \u0e2a\u0e32\u0e21\u0e40\u0e14\u0e37\u0e2d\u0e19\u0e2b\u0e25\u0e31\u0e07\u0e01\u0e32\u0e23\u0e17\u0e14\u0e25\u0e2d\u0e07\u0e43\u0e0a\u0e49\u0e1f\u0e23\u0e35 7\u0e27\u0e31\u0e19\",\"continue_button_text\":\"\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19\u0e15\u0e48\u0e2d\u0e14\u0e49\u0e27\u0e22\u0e01\u0e32\u0e23\u0e40\u0e02\u0e49\u0e32\u0e16\u0e36\u0e07\u0e41\u0e1a\u0e1a\u0e08\u0e33\u0e01\u0e31\u0e14\",\"terms_text\":\"\u0e2b\u0e25\u0e31\u0e07\u0e01\u0e32\u0e23\u0e17\u0e14\u0e25\u0e2d\u0e07\u0e43\u0e0a\u0e49\u0e1f\u0e23\u0e35 \u0e08\u0e30\u0e21\u0e35\u0e01\u0e32\u0e23\u0e2a\u0e21\u0e31\u0e04\u0e23\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e23\u0e32\u0e22 3 \u0e40\u0e14\u0e37\u0e2d\u0e19 %1\$s \u0e42\u0e14\u0e22\u0e2d\u0e31\u0e15\u0e42\u0e19\u0e21\u0e31\u0e15\u0e34 \u0e41\u0e25\u0e30\u0e15\u0e48\u0e2d\u0e2d\u0e32\u0e22\u0e38\u0e17\u0e38\u0e01 3 \u0e40\u0e14\u0e37\u0e2d\u0e19 \u0e22\u0e01\u0e40\u0e25\u0e34\u0e01\u0e44\u0e14\u0e49\u0e15\u0e25\u0e2d\u0e14\u0e40\u0e27\u0e25\u0e32\u0e43\u0e19 Subscriptions \u0e1a\u0e19 Google Play\"}," +
                    "{\"lang\":\"hi\",\"title\":\"ELSA \u092a\u094d\u0930\u094b\\n7 \u0926\u093f\u0928 \u092e\u0941\u092b\u093c\u094d\u0924 \u092a\u0930\u0940\u0915\u094d\u0937\u0923!\",\"benefits\":[{\"title\":\"1000+ \u0905\u0927\u094d\u092f\u093e\u092f \u0924\u0915 \u092a\u0939\u0941\u0901\u091a \u092a\u094d\u0930\u093e\u092a\u094d\u0924 \u0915\u0930\u0947\u0902\"},{\"title\":\"\u0935\u094d\u092f\u0915\u094d\u0924\u093f\u0917\u0924 \u0915\u094b\u091a\u093f\u0902\u0917\"},{\"title\":\"\u0938\u0924\u094d\u0930 \u0938\u093e\u0930\u093e\u0902\u0936 \u0935\u093f\u0936\u094d\u0932\u0947\u0937\u0923\"}],\"pay_button_text\":\"\u092e\u0941\u092b\u094d\u0924 \u0915\u0947 \u0932\u093f\u090f 7 \u0926\u093f\u0928 \u0915\u0940 \u0915\u094b\u0936\u093f\u0936 \u0915\u0930\u094b!\",\"pay_button_suffix\":\" / 7 \u0926\u093f\u0928 \u0915\u0947 \u092a\u0930\u0940\u0915\u094d\u0937\u0923 \u0915\u0947 \u092c\u093e\u0926 \u0924\u093f\u092e\u093e\u0939\",\"continue_button_text\":\"\u0938\u0940\u092e\u093f\u0924 \u0910\u0915\u094d\u0938\u0947\u0938 \u0915\u0947 \u0938\u093e\u0925 \u091c\u093e\u0930\u0940 \u0930\u0916\u0947\u0902\",\"terms_text\":\"\u0928\u093f: \u0936\u0941\u0932\u094d\u0915 \u092a\u0930\u0940\u0915\u094d\u0937\u0923 \u0915\u0947 \u092c\u093e\u0926, \u0924\u094d\u0930\u0948\u092e\u093e\u0938\u093f\u0915 \u0938\u092c\u02c8\u0938\u094d\u0915\u094d\u0930\u093f\u092a\u094d\u0936\u0928\u094d %1\$s \u0939\u0948 \u0914\u0930 \u0938\u094d\u0935\u091a\u093e\u0932\u093f\u0924 \u0930\u0942\u092a \u0938\u0947 \u092a\u094d\u0930\u0924\u094d\u092f\u0947\u0915 \u0924\u093f\u092e\u093e\u0939\u0940 \u0915\u093e \u0928\u0935\u0940\u0928\u0940\u0915\u0930\u0923 \u0915\u0930\u0924\u0940 \u0939\u0948\u0964 Google Play \u092a\u0930 \u0906\u092a \u02c8\u0938\u094d\u0915\u094d\u0930\u093f\u092a\u094d\u0936\u0928\u094d \u0915\u092d\u0940 \u092d\u0940 \u0930\u0926\u094d\u0926 \u0915\u0930 \u0938\u0915\u0924\u0947 \u0939\u0948\u0902\u0964\"}," +
                    "{\"lang\":\"id\",\"title\":\"Uji coba ELSA PRO gratis!\",\"benefits\":[{\"title\":\"Akses ke 1,000+ pelajaran\"},{\"title\":\"Personal Coaching\"},{\"title\":\"Analisis Ringkasan tiap Sesi\"}],\"pay_button_text\":\"Coba ELSA gratis selama 7 hari\",\"pay_button_suffix\":\" / 3 bulan setelah uji coba 7 hari\",\"continue_button_text\":\"Lanjutkan dengan akses terbatas\",\"terms_text\":\"Setelah uji coba gratis, berlangganan 3 bulan seharga %1\$s dan akan diperbarui secara otomatis setiap 3 bulan. Anda dapat membatalkan langganan kapan saja di Google Play.\"}" +
                    "]}" else ftueFreeTrialConfig

            // If GsonFactory.fromJson returns null, the nullable cast passes it through and init
            // falls back to the older versions; a non-null object of another type would throw
            // ClassCastException.
            return GsonFactory.fromJson(
                ftueFreeTrialConfigStr,
                FTUEFreeTrialConfig::class.java
            ) as FTUEFreeTrialConfig?
        }
    }

    // Get premium price by country
    fun getCountryDependentPrice(): String? {
        // A null or empty SKU returns an empty string without touching skuTitle or skuPrice.
        if (sku == null || sku.isNullOrEmpty()) {
            return ""
        } else if (skuItems.isNotEmpty()) {
            // Scans every fetched detail, matching the SKU case-insensitively and skipping entries
            // without a price; when several match, the last one wins. Example: sku "abc" and a
            // detail with sku "ABC" and a price set both skuTitle and skuPrice from that detail.
            for (item: SkuDetails in skuItems) {
                if (item.sku.equals(sku, true) && !item.price.isNullOrEmpty()) {
                    skuTitle = item.title
                    skuPrice = item.price
                }
            }
        }
        // When nothing matched, or skuItems is still empty, this returns the previous price, which
        // stays an empty string until some call has found a match.
        return skuPrice
    }

    /**
     * Returns the raw Remote Config value; an empty string comes back both when the key is unset
     * and when no Remote Config instance is registered.
     */
    fun getPaywallVariation(): String {
        return GlobalContext.get<FirebaseRemoteConfig>(GlobalContext.FIREBASE_REMOTE_CONFIG)?.getString(
            "key0_paywall_variation"
        ) ?: ""
    }

    /**
     * Forwards to the payment helper created in init; no other state here is released.
     */
    fun onDestroy() {
        paymentHelper.onDestroy()
    }

    /**
     * Purchases the SKU fixed in init with the current title; skuTitle is empty unless
     * getCountryDependentPrice found a match, so the price lookup should run first. The lesson,
     * module and location ids are passed through unchanged.
     */
    fun startGooglePlayPurchase(
        lessonId: String? = null,
        moduleId: String? = null,
        location: String? = null
    ) {
        paymentHelper.clickButtonBuy(
            sku,
            skuTitle ?: "",
            lessonId,
            moduleId,
            location
        )
    }

    /**
     * Asks Google Play for the details of the current SKU alone, using an empty id when sku is
     * null. On success it replaces skuItems before notifying the callback, so the callback can
     * call getCountryDependentPrice right away.
     */
    fun updateSku(callback: SuccessFailureCallback) {
        val skuList = ArrayList<String>()
        skuList.add(sku ?: "")
        if (skuList.isNotEmpty()) {
            paymentHelper.getCountryDependantPriceDetails(
                skuList,
                object : GooglePlayServPaymentHelper.SkuFetchListener {
                    override fun onSuccess(skusFetched: List<SkuDetails>) {
                        skuItems = skusFetched
                        callback.onSuccess()
                    }

                    // A failure leaves the previous skuItems in place.
                    override fun onFailure() {
                        callback.onFailure()
                    }
                })
        } else {
            callback.onFailure()
        }
    }

    /**
     * Returns one of three values: null when the purchase info or its purchased-SKU list is
     * unavailable, true when at least one SKU has been purchased, and false for an empty list. Any
     * purchased SKU counts, not only the popup's.
     */
    fun isUserAlreadySubscribed(): Boolean? {
        val allPurchases = paymentHelper.getAllPurchaseInfo("")
        val allSkusPurchased = allPurchases?.allSkusPurchased
        return if (allSkusPurchased == null) null else allSkusPurchased.isNotEmpty()
    }

    /**
     * Records the popup-shown event with the v1 payload's texts; each optional field is added only
     * when present and non-empty, so a null payload, as under v4, leaves only From, Button
     * Pressed, ID and Version.
     */
    fun trackFreeTrialUpgradeToProScreen(pressStatus: String?) {
        val tracker: AnalyticsTracker? = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER)
        val parameter: HashMap<String, String> = HashMap()
        parameter["From"] = "Elsa Home Screen"
        proPopupInfo?.titleText?.let { title ->
            if (title.isNotEmpty()) parameter["Title"] = title
        }
        proPopupInfo?.subtitleText?.let { subTitleText ->
            if (subTitleText.isNotEmpty()) {
                // The subtitle is reported only when both parts are non-empty, joined by one
                // space: "A" and "B" give "A B".
                proPopupInfo?.subtitleTextHighlighted?.let { subTitleTextHighlight ->
                    if (subTitleTextHighlight.isNotEmpty()) {
                        val subTitle = "$subTitleText $subTitleTextHighlight"
                        parameter["Subtitle Text"] = subTitle
                    }
                }
            }
        }
        proPopupInfo?.buttonText?.let { buttonText ->
            if (buttonText.isNotEmpty()) parameter["Button Text"] = buttonText
        }
        // onBackPressed passes Cancel here; a null or empty status adds nothing.
        if (!pressStatus.isNullOrEmpty()) parameter["Button Pressed"] = pressStatus
        proPopupInfo?.membershipPackage?.let { link ->
            if (link.isNotEmpty()) parameter["Link"] = link
        }

        proPopupInfo?.benefit1Text?.let { benefit1Text ->
            if (benefit1Text.isNotEmpty()) parameter["Benefit1 Text"] = benefit1Text
        }

        proPopupInfo?.benefit2Text?.let { benefit2Text ->
            if (benefit2Text.isNotEmpty()) parameter["Benefit2 Text"] = benefit2Text
        }

        // Needs a non-empty skuPrice. Example: price "$9.99" and text "per quarter" give "$9.99
        // per quarter".
        proPopupInfo?.buttonUnderText?.let { buttonUnderText ->
            if (buttonUnderText.isNotEmpty() && skuPrice.isNullOrEmpty().not()) parameter["Button Under Text"] =
                "$skuPrice $buttonUnderText"
        }
        parameter["ID"] = "Key 0"
        // Version is reported as v1 here whatever popupVersion holds, and onBackPressed also
        // routes empty and unrecognized versions to this method.
        parameter["Version"] = "v1"
        tracker?.recordEventWithParams(
            AnalyticsEvent.UPGRADE_TO_PRO_POPUP_SHOWN,
            parameter
        )
    }

    /**
     * Records the same event for the v2 and v3 layouts, which list benefits as an array instead of
     * fixed fields.
     */
    fun trackFreeTrialUpgradeToProV2Screen(pressStatus: String?) {
        val tracker: AnalyticsTracker? = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER)
        val parameter: HashMap<String, String> = HashMap()
        parameter["From"] = "Elsa Home Screen"

        // Under v3 the v3 payload is used; under any other version, including v4, the v2 payload
        // is read, and that payload stays null under v4.
        val proPopupInfo = if (popupVersion == VERSION_3) proPopupInfoV3 else proPopupInfoV2

        proPopupInfo?.titleText?.let { title ->
            if (title.isNotEmpty()) parameter["Title"] = title
        }
        proPopupInfo?.subtitleText?.let { subTitleText ->
            if (subTitleText.isNotEmpty()) {
                parameter["Subtitle Text"] = subTitleText
            }
        }
        proPopupInfo?.buttonText?.let { buttonText ->
            if (buttonText.isNotEmpty()) parameter["Button Text"] = buttonText
        }
        if (!pressStatus.isNullOrEmpty()) parameter["Button Pressed"] = pressStatus
        proPopupInfo?.membershipPackage?.let { link ->
            if (link.isNotEmpty()) parameter["Link"] = link
        }

        // getOrNull keeps a list with fewer than three benefits from throwing; missing positions
        // are left out of the event.
        proPopupInfo?.benefits?.getOrNull(0)?.benefitFeature?.let { benefit1Text ->
            if (benefit1Text.isNotEmpty()) parameter["Benefit1 Text"] = benefit1Text
        }

        proPopupInfo?.benefits?.getOrNull(1)?.benefitFeature?.let { benefit2Text ->
            if (benefit2Text.isNotEmpty()) parameter["Benefit2 Text"] = benefit2Text
        }

        proPopupInfo?.benefits?.getOrNull(2)?.benefitFeature?.let { benefit3Text ->
            if (benefit3Text.isNotEmpty()) parameter["Benefit3 text"] = benefit3Text
        }

        proPopupInfo?.buttonUnderText?.let { buttonUnderText ->
            if (buttonUnderText.isNotEmpty() && skuPrice.isNullOrEmpty().not()) parameter["Button Under Text"] =
                "$skuPrice $buttonUnderText"
        }
        parameter["ID"] = "Key 0"
        // popupVersion is assigned either VERSION_4 or the result of getPopupVersion, whose shown
        // return paths are non-null, so the assertion holds once init has run.
        parameter["Version"] = popupVersion!!

        tracker?.recordEventWithParams(
            AnalyticsEvent.UPGRADE_TO_PRO_POPUP_SHOWN,
            parameter
        )
    }

    /**
     * Records the v4 first-run upgrade-screen analytics and picks the event from pressStatus: null
     * or empty means the screen was shown, Cancel means an exit, Continue means a purchase
     * attempt, and any other value records nothing.
     */
    fun trackFreeTrialUpgradeToProV4Screen(
        pressStatus: String?,
        firebaseId: String?,
        cancelButton: String? = null
    ) {
        val tracker: AnalyticsTracker? = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER)
        val parameter: HashMap<String, String> = HashMap()
        parameter["From"] = "FTUE"
        // When called from onBackPressed, firebaseId is the configuration id; it is left out when
        // null or empty.
        if (firebaseId.isNullOrEmpty().not()) {
            parameter["Firebase_ID"] = firebaseId.orEmpty()
        }
        if (pressStatus.isNullOrEmpty()) {
            val firebaseRemoteConfig: FirebaseRemoteConfig? =
                GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG)
            // Reads the raw Remote Config string again rather than the parsed freeTrialConfig, so
            // the built-in default is never reported; Firebase_Config is added only when the
            // remote value is non-empty.
            val ftueFreeTrialConfigStr =
                firebaseRemoteConfig?.getString("android_ftue_freetrial_configuration")
            if (ftueFreeTrialConfigStr.isNullOrEmpty().not()) {
                // The character class removes braces and double quotes but keeps square brackets,
                // colons and commas. Example: {"id":"a","x":[1]} becomes id:a,x:[1].
                val configFormatStr = ftueFreeTrialConfigStr.orEmpty().replace("[{}\"]".toRegex(), "")
                parameter["Firebase_Config"] = configFormatStr
            }
            tracker?.recordEventWithParams(
                AnalyticsEvent.UPGRADE_SCREEN_SHOWN,
                parameter
            )
        } else {
            if (pressStatus == "Cancel") {
                // The cancel-button label is optional; onBackPressed does not pass one.
                if (cancelButton.isNullOrEmpty().not()) {
                    parameter["Cancel Button"] = cancelButton.orEmpty()
                }
                tracker?.recordEventWithParams(
                    AnalyticsEvent.UPGRADE_SCREEN_EXIT,
                    parameter
                )
                return
            }
            if (pressStatus == "Continue") {
                // The SKU recorded is the one fixed in init, even when no price has been fetched
                // for it.
                if (sku.isNullOrEmpty().not()) {
                    parameter["SKU"] = sku.orEmpty()
                }
                tracker?.recordEventWithParams(
                    AnalyticsEvent.UPGRADE_PURCHASE_ATTEMPT,
                    parameter
                )
            }
        }
    }

    // Exit from payment screen
    fun onBackPressed(isFinish: Boolean = false) {
        // Routes the Cancel event by version: v4 passes the configuration id, v2 and v3 share one
        // tracker, and v1, empty or unrecognized versions use the v1 tracker.
        if (popupVersion == VERSION_4) {
            trackFreeTrialUpgradeToProV4Screen("Cancel", freeTrialConfig?.id)
        } else if (popupVersion == VERSION_2 || popupVersion == VERSION_3) {
            trackFreeTrialUpgradeToProV2Screen("Cancel")
        } else {
            trackFreeTrialUpgradeToProScreen("Cancel")
        }
        // Tracking runs before leaving so the exit is recorded while the helper's state is intact.
        // With isFinish the activity closes; otherwise openLauncher is called on the payment
        // helper with false.
        if (isFinish) activity.finish()
        else paymentHelper.openLauncher(false)
    }
}
