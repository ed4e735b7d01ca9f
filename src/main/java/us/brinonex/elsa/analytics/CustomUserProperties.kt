/*
 * Holds compile-time string constants that serve as keys for user properties, A/B test layers,
 * server parameter sets and attribution fields. Most A/B test keys are built by placing the
 * private AB_TEST prefix, a space, and a flag name into a string template. Because every piece is
 * a const val, each template is folded into a single constant, so callers outside the object get
 * the full key even though they cannot see AB_TEST itself. Renaming any value changes the key it
 * produces for every caller that reads it.
 */
package us.brinonex.elsa.analytics

object CustomUserProperties {
    /**
     * Written in lowercase with an underscore, unlike the spaced, capitalized keys below. It is a
     * separate key from USER_LANGUAGE, not the same key spelled another way.
     */
    const val USER_LANGUAGE_FIREBASE = "user_language"

    const val USER_TYPE = "User Type"
    const val VERSION_CODE = "VersionCode"
    const val EPS = "EPS"
    const val APP_LANGUAGE = "App Language"
    const val USER_LANGUAGE = "User Language"
    const val RAFFLE_TICKETS_EARNED = "Raffle Tickets Earned"
    const val LESSONS_FINISHED_COUNT = "Lessons Finished Count"
    const val PRO_DAYS_REMAINING = "Pro Days Remaining"
    const val REFERRED_FRIENDS_CREDITS_EARNED = "Referred Friends Credits Earned"
    const val REFERRED_FRIENDS = "Referred Friends"
    const val FACEBOOK_ID = "Facebook Id"
    const val EMAIL = "Email"
    const val USER_NAME = "User Name"
    const val NUMBER_OF_FAVORITES = "Number Of Favorites"
    const val ELSA_PRO = "Elsa Pro"
    const val DEVICE_DENSITY = "Device Density"
    const val CUSTOM_LIST_CREATED = "Custom Lists Created"
    const val CUSTOM_LIST_SAVED = "Custom Lists Saved"
    const val REGISTRATION_DATE = "Registration Date"
    const val ASSESSMENT_SCORE = "Assessment Score"
    const val IS_REFERRAL = "Is Referral"
    const val LOG_FILE_SIZE = "Log File Size"
    const val ACCESS = "Access"
    const val DAYS_SINCE_REGISTERED = "Days Since Registered"

    const val NOTIFICATION_ENABLED = "Notification Enabled"
    const val NEXT_LESSON_BUTTON = "Next Lesson Button"
    const val REERRAL_USER_ID = "Referral User ID"
    const val FIRESTORE_USER_ID = "Firestore User ID"
    const val STORE_TYPE = "Store Type"
    const val FINISHED_ASSESSMENT = "Finished Assessment"
    /**
     * Lowercase with a space, while the next key uses an underscore. Each key must be kept exactly
     * as written, because any case or separator change makes it a different string.
     */
    const val SELF_PROFICIENCY = "self proficiency"
    const val NOTIFICATION_TIME = "notification_time"

    //AB Testing Layers
    private const val AB_TEST = "abtest"
    /**
     * With the prefix "abtest", this key becomes "abtest flag_full_feedback". The space comes from
     * the template itself, not from AB_TEST.
     */
    const val AB_TEST_FLAG_FULL_FEEDBACK = "$AB_TEST flag_full_feedback"
    const val AB_TEST_FLAG_COACH = "$AB_TEST android_flag_coach"
    const val AB_TEST_FLAG_VIDEO_PLANET = "$AB_TEST flag_video_planet"
    const val AB_TEST_FLAG_FTUE_D0 = "$AB_TEST flag_ftue_d0_new_users"
    const val AB_TEST_FLAG_ROTATE_FEEDBACK = "$AB_TEST flag_rotate_feedback"
    const val AB_TEST_FLAG_ROCKET = "$AB_TEST flag_rocket"
    const val AB_TEST_FLAG_WORD_LIST = "$AB_TEST flag_word_list_v2"
    const val AB_TEST_FLAG_MEDALS = "$AB_TEST flag_medals"
    const val AB_TEST_FLAG_PENTAGON = "$AB_TEST flag_pentagon"
    const val AB_TEST_FLAG_ASSESSMENT_V2 = "$AB_TEST flag_assessment_v2"
    const val AB_TEST_FLAG_UNLOCK_PRO = "$AB_TEST flag_unlock_pro"
    const val AB_TEST_FLAG_VIDEO_CONVERSATION = "$AB_TEST flag_video_conversation"
    const val AB_TEST_FLAG_STORE_RATING_POPUP = "$AB_TEST flag_store_rating_popup"
    const val AB_TEST_FLAG_HANDPOINTER = "$AB_TEST flag_handpointer"
    const val AB_TEST_FLAG_PROGRESS_TODAY = "$AB_TEST flag_progress_today"
    const val AB_TEST_FLAG_ONBOARDING = "$AB_TEST flag_onboarding"
    const val AB_TEST_FLAG_POPULAR_BANNER = "$AB_TEST flag_popular_banner"
    const val AB_TEST_FLAG_CUSTOM_LIST = "$AB_TEST flag_custom_list"
    /**
     * The braces give the same result as the bare $AB_TEST form used above. Both styles appear in
     * this block.
     */
    const val AB_TEST_FLAG_PROGRESS_TODAY_V3 = "${AB_TEST} flag_progress_today_v3"
    const val AB_TEST_FLAG_PAID_REFERRAL = "${AB_TEST} flag_paid_referral"
    const val AB_TEST_HOMESCREEN = "$AB_TEST homescreen"
    /**
     * The prefix is still added even though the name has no FLAG part, giving "abtest
     * key0_paywall_variation".
     */
    const val AB_TEST_KEY0_PAYWALL_VARIATION = "${AB_TEST} key0_paywall_variation"
    const val AB_TEST_FLAG_DISABLE_VIDEO_TUTORIAL = "$AB_TEST flag_video_disabled_list"
    const val AB_TEST_FLAG_DUPLICATE_PAYMENT = "$AB_TEST flag_duplicate_payment"
    const val AB_TEST_VIDEO_TUTORIAL = "$AB_TEST video_tutorial"
    const val AB_TEST_ONBOARDING_VERSION = "$AB_TEST onboarding_version"
    /**
     * This is a bare "1" with no prefix. It sits next to AB_TEST_ONBOARDING_VERSION but is not
     * built from AB_TEST like the keys around it.
     */
    const val ONBOARDING_VERSION_1 = "1"
    const val AB_TEST_FLAG_FTUX_FIRST_THEME = "${AB_TEST} flag_ftux_first_theme"
    const val AB_TEST_FLAG_SURVEY = "$AB_TEST flag_survey"
    /**
     * The prefix is typed out here rather than taken from AB_TEST. If AB_TEST ever changes, this
     * key, and the one at android_pro_tag, will not follow it.
     */
    const val AB_TEST_NO_FREE_DAYS = "abtest no_free_days"
    const val AB_TEST_FLAG_ASSESSMENT_ID = "$AB_TEST flag_assessment_id"
    const val AB_TEST_FLAG_DICTIONARY_VOICEINPUT = "$AB_TEST flag_dictionary_voiceinput"
    const val AB_TEST_FLAG_OPUS_ENCODING = "$AB_TEST flag_opus_encoding"
    const val AB_TEST_FLAG_SNR_NOTICE = "$AB_TEST flag_snr_notice"
    const val AB_TEST_FLAG_VISUALCHANGE1 = "$AB_TEST flag_visualchange1"
    /**
     * A plain key with no prefix, even though it sits inside the A/B testing block.
     */
    const val ENVIRONMENT = "environment"
    const val AB_TEST_FLAG_TIMEOUT_TO_YELLOW = "$AB_TEST flag_timeout_to_yellow"
    const val AB_TEST_FLAG_LIMIT_RED = "$AB_TEST flag_limit_red"
    const val AB_TEST_FLAG_TOPICS_TAB = "${AB_TEST} flag_topics_tab"
    const val AB_TEST_FLAG_INFLUENCER_TOPICS = "${AB_TEST} flag_influencer_topics"
    const val AB_TEST_DISCOUNT_PACKAGES_V2 = "${AB_TEST} discount_packages_v2"
    const val AB_TEST_FLAG_WARN_NO_SPEECH = "$AB_TEST flag_warn_no_speech"
    const val AB_TEST_FLAG_COACH_ICONS = "$AB_TEST flag_coach_icons"
    const val AB_TEST_FLAG_TEST_SPINNER = "$AB_TEST flag_test_spinner"
    const val AB_TEST_FLAG_LAUNCH_COACH_TAB = "$AB_TEST flag_launch_coach_tab"
    const val AB_TEST_FLAG_HIDE_LEVEL_INTRO = "$AB_TEST flag_hide_level_intro"
    const val AB_TEST_FLAG_CLEANUP_LABEL = "$AB_TEST flag_cleanup_label"
    const val AB_TEST_FLAG_LAZY_LOADING = "$AB_TEST flag_lazyloading"
    const val AB_TEST_FLAG_PRO_POPUP_KEY23 = "$AB_TEST flag_pro_popup_key23"
    /**
     * The name starts with AB_ instead of AB_TEST_, but the value still uses the AB_TEST prefix.
     */
    const val AB_WORD_BANK_REVIEW_COUNT = "${AB_TEST} word_bank_review_count"
    const val AB_TEST_FLAG_REFERRAL_EXPERIMENT = "${AB_TEST} flag_referral_experiment"
    const val AB_TEST_TODAY_LESSON_ONBOARDING = "${AB_TEST} today_lesson_onboarding"
    const val AB_TEST_FLAG_PAYWALL_DICTIONARY = "${AB_TEST} flag_paywall_dictionary"
    const val AB_TEST_FLAG_INVITEFRIEND_LESSONLIST = "${AB_TEST} flag_invitefriend_lessonlist_v1"
    const val AB_TEST_FLAG_PLAYBACK_SPEED = "${AB_TEST} flag_playback_speed"
    const val AB_TEST_FLAG_SOUNDGAME_V3 = "${AB_TEST} flag_soundgame_v3"
    const val AB_TEST_ASSESSMENT_TEXT = "${AB_TEST} assessment_text"
    /**
     * Like AB_TEST_NO_FREE_DAYS, the prefix is a literal here. Its value matches the templated
     * form only while AB_TEST stays "abtest".
     */
    const val AB_TEST_ANDROID_PRO_TAG = "abtest android_pro_tag"
    const val AB_TEST_FLAG_FAVORITES = "${AB_TEST} flag_favorites"
    const val AB_TEST_FLAG_INTONATION = "${AB_TEST} flag_intonation"

    //AB testing layers end

    const val SPEECH_SERVER_PARAMS = "speechserver_params"
    /**
     * A plain key with no abtest prefix, like SPEECH_SERVER_PARAMS above it.
     */
    const val SERVER_RECOMMENDATION_PARAMS = "recommendation_params"

    //APPSEE
    const val FLAG_APPSEE = "flag_appsee"

    //APPSFLYER
    const val CAMPAIGN = "[AppsFlyer] campaign app"
    /**
     * Each AppsFlyer key shares the "[AppsFlyer] " lead and the trailing " app". Only the words in
     * the middle differ between these keys.
     */
    const val CAMPAIGN_CLICK_TIME = "[AppsFlyer] click time app"
    const val CAMPAIGN_COST_CENTS_USD = "[AppsFlyer] cost cents USD app"
    const val CAMPAIGN_INSTALL_TIME = "[AppsFlyer] install time app"
    const val CAMPAIGN_MEDIA_SOURCE = "[AppsFlyer] media source app"
     
    /**
     * These last two keys use camelCase values with no spaces, unlike the spaced "Title Case" keys
     * near the top.
     */
    const val IS_VIDEO_WATCHER = "isVideoWatcher"
    const val IS_IELTS_PLAYER = "isIELTSPlayer"
}
