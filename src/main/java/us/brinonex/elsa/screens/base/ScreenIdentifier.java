/*
 * Holds the fixed text names for the app's screens and flows as string constants, grouped by
 * feature. Nothing is computed. Each value is a plain literal, and no two constants share the same
 * text, so any of them can stand for exactly one screen. Code that compares them must use the
 * exact text, including case and spacing, because several values do not follow their constant's
 * name.
 */
package us.brinonex.elsa.screens.base;

/**
 * Has only public static final String fields and no methods or state. Each field is a compile-time
 * constant, so it can be used as a case label in a switch on strings. Other code should compare
 * values with equals, not with ==.
 */
public class ScreenIdentifier {
    public static final String ELSA_LEVEL_LIST_SCREEN = "Elsa Level List Screen";
    public static final String ELSA_CURRICULUM_GAME_SCREEN = "Elsa Curriculum Game Screen";
    public static final String ELSA_GAME_SCORE_SCREEN = "Elsa Game Score Screen";
    public static final String ELSA_WORD_BANK_SEARCH_SCREEN = "Elsa Word Bank Search Screen";
    public static final String ELSA_HOME_SCREEN = "Elsa Home Screen";
    /**
     * The value contains a digit and a hyphen ("7-Day") that the constant name leaves out, so text
     * matching must include them.
     */
    public static final String ELSA_TRIAL_SCREEN = "Elsa 7-Day Trial Screen";
    public static final String ELSA_PROGRESS_SCREEN = "Elsa Progress Screen";
    public static final String ELSA_USER_PROFILE_SCREEN = "Elsa User Profile Screen";
    public static final String ELSA_CATEGORY_FINISHED_SCREEN = "Elsa Category Finished Screen";
    public static final String ELSA_FREE_TRIAL_SUBSCRIPTION_SCREEN = "Elsa Free Trial Subscription Screen";
    public static final String ELSA_INTRODUCTION_AND_BOARDING_SCREEN = "Elsa Introduction And On Boarding Screen";
    /**
     * Differs from the entry above only by the " Version 2" suffix. A check that matches by prefix
     * would treat the two as the same screen.
     */
    public static final String ELSA_INTRODUCTION_AND_BOARDING_SCREEN_V2 = "Elsa Introduction And On Boarding Screen Version 2";
    public static final String USER_LIST_SCREEN = "User List Screen";
    public static final String ELSA_EMAIL_SIGN_IN_SCREEN = "Elsa Email Sign In Screen";
    public static final String ELSA_EMAIL_REGISTRATION_SCREEN = "Elsa Email Registration Screen";
    public static final String ELSA_SIGN_IN_SCREEN = "Elsa Sign In Screen";
    public static final String ELSA_SIGN_UP_SCREEN = "Elsa Sign Up Screen";
    public static final String ELSA_WELCOME_ABOARD_SCREEN = "Elsa Welcome Aboard Screen";
    public static final String ELSA_SEE_OFFER_SCREEN = "Elsa See Offer Screen";
    /**
     * The stored text is "Elsa Congratulation Screen" and does not contain the "On Boarding" words
     * from the constant name.
     */
    public static final String ELSA_ON_BOARDING_CONGRATULATION_SCREEN = "Elsa Congratulation Screen";
    public static final String ELSA_LEARNING_AND_SOUND_SETTINGS_SCREEN = "Elsa Learning And Sound Settings Screen";
    public static final String ELSA_FEEDBACK_AND_SHARING_SCREEN = "Elsa Feedback And Sharing Screen";
    public static final String ELSA_EDIT_USER_PROFILE_SCREEN = "Elsa Edit User Profile Screen";
    public static final String ELSA_ASSESSMENT_INTRO_SCREEN = "Elsa Assessment Intro Screen";
    public static final String ELSA_ASSESSMENT_GAME_SCREEN = "Elsa Assessment Game Screen";
    public static final String ELSA_ASSESSMENT_GAME_RESULTS_SCREEN = "Elsa Assessment Game Results Screen";
    public static final String ELSA_NEW_ASSESSMENT_GAME_RESULTS_SCREEN = "Elsa New Assessment Game Results Screen";
    public static final String ELSA_ASSESSMENT_DETAILED_REPORT_SCREEN = "Elsa Assessment Detailed Report Screen";

    /**
     * Unlike most assessment entries, this value has no app prefix. It is a separate identifier
     * from "Elsa Assessment Intro Screen" and the other assessment values.
     */
    public static final String ASSESSMENT_SCREEN = "Assessment Screen";
    public static final String ELSA_WHATS_NEW = "Elsa What's New Screen";
    public static final String ELSA_IELTS_GAME_SCREEN = "Elsa IELTS Game Screen";
    /**
     * The value is "Sound Game V2" and does not contain the words of the constant name. Any lookup
     * of this screen by its text must use that short form.
     */
    public static final String ELSA_ADVANCED_CURRICULUM_GAME_SCREEN = "Sound Game V2";
    /**
     * Follows the same short "Sound Game" pattern as the entry above, with version 3.
     */
    public static final String ELSA_CURRICULUM_GAME_SCREEN_V3 = "Sound Game V3";

    public static final String ELSA_LISTENING_GAME_SCREEN = "Elsa Listening Game Screen";

    public static final String ELSA_CONVERSATION_GAME_SCREEN = "Elsa Conversation Game Screen";

    public static final String ELSA_CONVERSATION_RESULTS_SCREEN = "Elsa Conversation Results Screen";

    public static final String ELSA_IELTS_PRACTICE_INDIVIDUAL_WORD_SCREEN = "Elsa IELTS Practice Individual Word Screen";
    /**
     * The value has no "Screen" suffix, so a filter that relies on that suffix will not match it.
     */
    public static final String WORD_BANK_LIST_SCREEN = "Word Bank Word List";

    public static final String ELSA_SUMMARY_RETRY_SCREEN = "Elsa Summary Retry Screen";

    /**
     * A bare four-letter value. The two D0 constants below share it as a prefix, so a prefix match
     * on it also matches both of them.
     */
    public static final String FTUE = "FTUE";

    public static final String D0_VERSION_A_SCREEN = "FTUE D0 Version A Screen";
    /**
     * The value ends in lowercase "screen", while Version A ends in "Screen". Any comparison that
     * is case-sensitive must keep this difference.
     */
    public static final String D0_VERSION_C_SCREEN = "FTUE D0 Version C screen";

    public static final String VIDEO_CONVERSATION_GAME_SCREEN = "Video Conversation Game Screen";

    /**
     * The value names a lesson list, not a session summary. The constant name and the text
     * disagree, so go by the text.
     */
    public static final String PL_SESSION_SUMMARY_SCREEN = "Practice Loop Lesson List Screen";

    public static final String PL_REPORT_SCREEN_V2 = "PL Report Screen V2";

    public static final String PL_DAY_SUMMARY_SCREEN = "Practice Loop Day Summary Screen";

    /**
     * The constant name is shortened, but the stored value spells out "Unlock Elsa Pro Screen".
     */
    public static final String UNLOCK_ELS_PRO_SCREEN = "Unlock Elsa Pro Screen";

    public static final String COACH_V3_LESSON_LIST_SCREEN = "Coach V3 Lesson List Screen";

    /**
     * The only value written without spaces. Matching must use this joined form.
     */
    public static final String CURRICULUM_LEVEL_INTRO_SCREEN = "CurriculumLevelIntroScreen";

    public static final String ELSA_GAME_REPORT_SCREEN = "Elsa Game Report Screen";

    public static final String ELSA_INTONATION_GAME_SCREEN = "Intonation Game Screen";

    public static final String ASK_ELSA_USER_PRACTICE_SCREEN = "Ask Elsa User Practice Screen";
    public static final String ASK_ELSA_USER_PRACTICE_YOUGLISH_SCREEN = "Ask Elsa User Practice Youglish Screen";

    public static final String PAYWALL_COACH_SCREEN = "Paywall Coach Screen";
    public static final String INFLUENCER_REWARD_SCREEN = "Influencer Reward Screen";
    public static final String INFLUENCER_RESULT_SCREEN = "Influencer Result Screen";

    public static final String MY_LIST_SCREEN = "My List Screen";
    public static final String PRACTICE_LIST_SCREEN = "Practice List Screen";
    public static final String CREATE_LIST_SCREEN = "Create List Screen";
    public static final String CREATE_LIST_NEW_SCREEN = "Create List New Screen";

    public static final String KARAOKE_SCREEN = "Karaoke Screen";
    public static final String KARAOKE_RESULT_SCREEN = "Karaoke Result Screen";

    public static final String INVITE_A_FRIEND_SCREEN = "Invite Friend Screen";
    public static final String PAID_REFERRAL_SCREEN = "Paid Referral Screen";

    public static final String RAFFLE_EVENT_MAIN_SCREEN = "Raffle Event Main Screen";
    /**
     * The value drops "Main", so it differs from what the constant name suggests.
     */
    public static final String WEEKLY_CHALLENGE_MAIN_SCREEN = "Weekly Challenge Screen";

    public static final String EVENT_WORD_LIST_SCREEN = "Event Word List Screen";
    public static final String EVENT_WORD_LIST_REVIEW_SCREEN = "Event Word List Review Screen";
    public static final String EVENT_WORD_LIST_SHARE_SCREEN = "Event Word List Share Screen";
}
