/*
 * Gathers the string names under which screens put and read values in Intent extras, so that a
 * sender and a receiver agree on each key. Only the string values matter at run time: the sender
 * writes under the value and the receiver must read under the same value. Changing a value breaks
 * any screen that still uses the old one, while renaming a constant does not.
 * ScreenTransitionUtils uses several of these keys when it builds intents for the launcher,
 * levels, sign-in and upgrade screens.
 */
package us.brinonex.elsa.screens.utils;

/**
 * Holds only public static final String compile-time constants, so Java inlines their values into
 * each class that uses them, and a changed value only takes effect in classes that are compiled
 * again.
 */
public class CommonScreenKeys {

    /**
     * Key values used in one Bundle must differ from each other, because a second putExtra under
     * the same string overwrites the first.
     */
    public static final String SCORE_OF_PHONEMES_INSIDE_LINK_ARRAY = "score.of.phonemes.inside.link.array";
    public static final String PREV_SKILL_SCORE = "prev.skill.score";
    /**
     * The value stored is the spelling given here, lesson.fininshed.count, not the constant's
     * name, so readers must go through this constant rather than retype the string.
     */
    public static final String LESSON_FINISHED_COUNT = "lesson.fininshed.count";
    public static final String IS_FROM_PROGRESS_SCREEN = "is.from.progress.screen";
    public static final String IS_FROM_D0_INITIATIVE = "is.from.d0.initiative";
    public static final String IS_FREETRIAL_ON_TIMER = "is.freetrial.on.timer";
    public static final String RECOMMENDED_BY = "recommended.by";
    public static final String DOWNLOAD_TIME = "download.time";
    public static final String REDIRECT_TO_D0 = "redirect.to.d0";
    public static final String SKIP_REGISTER = "skip.register";
    public static final String APP_EXIT_KEY = "app.exit.key";
    public static final String VIDEO_PLANET_INTRO_OR_FULL = "video.planet.intro.or.full";
    public static final String VIDEO_PLANET_THEME = "video.planet.theme";
    public static final String CUSTOM_LIST_ID = "custom.list.id";
    public static final String URL_KEY = "url.key";
    public static final String URL_ADDRESS_KEY = "url.address.key";
    public static final String PR_FRIENDS_OFFER = "pr.friends.offer";
    public static final String PR_REFERRER_OFFER = "pr.referrer.offer";
    public static final String WORD_BANK_TAB = "word.bank.tab";
    public static final String CUSTOM_LIST_UNPLAYED_PHRASE_INDEX = "custom.list.unplayed.phrase.index";
    /**
     * The value is download.word and does not follow the constant's name, so searching for the
     * name's words will not find the string.
     */
    public static final String DICTIONARY_DOWNLOAD_WORD = "download.word";
    public static final String REFERENCE_EXERCISE_ID = "reference.exercise.id";
    public static final String KARAOKE_MEDIA_PATH = "karaoke.media.path";
    public static final String KARAOKE_PROGRESS = "karaoke.progress";
    public static final String ON_BOARDING_GAME_NATIVE_SPEAKER_PERCENTAGE = "on.boarding.game.native.speaker.percentage";
    public static final String WORD_BANK_FAVORITES = "word.bank.favorites";
    public static final String WORD_BANK_MASTER = "word.bank.master";
    public static final String WORD_BANK_QUESTION_INDEX = "word.bank.question.index";
    public static final String START_LESSON_DIRECTLY = "start.lesson.directly";
    public static final String IS_DICTIONARY_WORD = "is.dictionary.word";
    public static final String IS_FROM_PLANET = "is.from.planet";
    public static final String KARAOKE_JSON_KEY = "karaoke.json.key";
    public static final String QUERY_TIME = "query.time";
    public static final String USER_NATIVE_LANGUAGE = "user.native.language";
    public static final String IELTS_INDIVIDUAL_PRACTICE_RESUT = "ielts.individual.practice.result";
    public static final String IELTS_PHONEME_FEEDBACK = "ielts.phoneme.feedback";
    public static final String SHOW_LESSON_PLAN_OVERLAY = "show.lesson.plan.overlay";
    public static final String INVITE_FRIEND_DESCRIPTION = "invite.friend.description";
    /**
     * The value starts with is. even though the constant's name does not.
     */
    public static final String ONBOARDING_GAME_ORDER_ID = "is.onboarding.game.order.id";
    public static final String SHOW_SKIP_LESSON_OPTION = "show.skip.lesson.option";
    public static final String LAST_PLAYED_INDEX_WORD_LIST = "last.played.index.word.list";
    public static final String IS_FROM_WORD_LIST_EVENT = "is.from.word.list.event";
    public static final String IS_COACH_REVIEW = "is.coach.review";
    public static final String WORD_LIST_REVIEW_BUTTON_TEXT = "word.list.review.button.text";
    public static final String WORD_LIST_SHARE_BUTTON_TEXT = "word.list.share.button.text";
    public static final String WORD_LIST_SHARE_NAME = "word.list.share.name";
    public static final String WORD_LIST_SHARE_IMAGE_TITLE = "word.list.share.image.title";
    public static final String WORD_LIST_SHARE_IMAGE_LINK = "word.list.share.image.link";
    public static final String WORD_LIST_SHARE_SPONSOR_ICON_LINK = "word.list.share.sponsor.icon.link";
    public static final String IS_FROM_WORD_BANK = "is.from.word.bank";
    public static final String WORD_LIST_ICON = "word.list.icon";
    public static final String WORD_LIST_REVIEW_TITLE = "word.list.review.title";
    public static final String IS_ONBOARDING_GAME = "is.onboarding.game";
    public static final String WORD_LIST_SHARE_FACEBOOK_EMAIL_SUBJECT = "word.list.share.facebook.email.subject";
    public static final String WORD_LIST_SHARE_FACEBOOK_EMAIL_BODY = "word.list.share.facebook.email.body";
    public static final String WORD_LIST_SHARE_TITLE = "word.list.share.title";
    public static final String WORD_LIST_SHARE_MESSAGE = "word.list.share.message";
    public static final String WORD_LIST_SHARE_EMAIL_SUBJECT = "word.list.share.email.subject";
    public static final String WORD_LIST_SHARE_FACEBOOK_ONLY = "word.list.share.facebook.only";
    public static final String WORD_LIST_SHARE_FACEBOOK_SENT_EMAIL = "word.list.share.facebook.sent.email";
    public static final String WORD_LIST_SHARE_FINISHED_COUNT = "word.list.share.finished.count";
    public static final String WORD_LIST_SHARE_DEEP_LINK = "word.list.share.deep.link";
    /**
     * The value stored is is.from.mylist.custom, not a dotted form of the constant's name.
     */
    public static final String IS_FROM_MY_LIST_SCREEN = "is.from.mylist.custom";
    public static final String TRANSLATION_DEFINITION_DETAILS_DICTIONARY = "translation.definition.details.dictionary";
    public static final String TRANSCRIPT_DETAILS_ASK_ELSA = "transcript.details.ask.elsa";
    public static final String IS_FROM_EXPLORE = "is.from.explore";
    public static final String IS_FROM_COACH = "is.from.coach";
    public static final String COACH_V3_MODE = "coach.v3.mode";
    public static final String COACH_V3_DAY = "coach.v3.day";
    /**
     * The value progress.today is the same string that moveFromPLDaySummaryScreen writes as a
     * literal under GOTO_LOCATION.
     */
    public static final String PROGRESS_TODAY = "progress.today";
    public static final String IS_NEW_CREATE_CUSTOM_LIST_SCREEN = "is.new.create.custom.list.screen";
    public static final String IS_PURCHASED_PRO = "is.purchased.pro";
    public static final String START_FROM_VIDEO_COVERSATION = "start.from.video.conversation";
    public static final String NEXT_VIDEO_REWARD_ORDER_KEY = "next.video.reward.order.key";
    public static final String IS_FROM_TOPICS = "is.from.topics";
    /**
     * The value is signin.from.profile.screen.key, a different string from SIGN_IN_SCREEN_KEY's
     * sign.in.screen.key, so the two are separate keys.
     */
    public static final String SIGN_IN_FROM_PROFILE_SCREEN = "signin.from.profile.screen.key";
    public static final String IS_FROM_LOCAL_NOTIFICATION = "is.from.local.notification";
    public static final String NOTIFICATION_FIREBASE_KEY = "notification.firebase.key";
    public static final String NOTIFICATION_TEXT = "notification.text";
    public static final String NOTIFICATION_TYPE = "notification.type";
    public static final String SCHEDULED_HOUR = "scheduled.hour";
    public static final String SCHEDULED_BEFORE = "scheduled.before";
    public static final String SHOW_ON_BOARDING_ONLY = "show.on.boarding.only";
    public static final String IS_FROM_GAME_SCREEN = "is.from.game.screen";
    public static final String IS_FROM_PLANET_SCREEN = "is.from.planet.screen";
    public static final String IS_CONVO_GAME_PLAY_SELECTED = "is.convo.game.play.selected";
    public static final String USER_ID_KEY = "user.id.key";
    public static final String ORDER_ID_KEY = "order.id.key";
    public static final String SIGN_IN_SCREEN_KEY = "sign.in.screen.key";
    public static final String OPEN_DISCOUNTS = "open.discounts";
    /**
     * UPGRADE_TO_PRO, SIGN_IN_SCREEN_KEY and IS_ONBOARDING_GAME are put as booleans (true, false,
     * false) on the sign-in intent built by onUpgradeButtonPress.
     */
    public static final String UPGRADE_TO_PRO = "upgrade.to.pro";
    /**
     * Shares the open.discounts prefix with OPEN_DISCOUNTS but is a separate key, since Bundle
     * keys match only whole strings.
     */
    public static final String DISCOUNT_CAMPAIGN = "open.discounts.campaign";
    public static final String DISCOUNT_POPUP_JSON = "open.discounts.popup.json";
    public static final String KARAOKE_MEDIA_URL = "karaoke.media.url";
    public static final String KARAOKE_ID = "karaoke.id";
    public static final String HIGHLIGHT_WORD_PREV_SCORE = "highlight.word.prev.score";
    public static final String HIGHLIGHT_WORD_SCORE = "highlight.word.score";
    public static final String IS_FROM_IELTS = "is.from.ielts";
    /**
     * Each upgradeContents method in ScreenTransitionUtils puts this key as true before it opens
     * LauncherActivity.
     */
    public static final String RE_DOWNLOAD_APP_CONTENTS = "re.download.app.contents";

    public static final String ERROR_CODE = "error.code";

    /**
     * LEVEL, EPS, SOURCE, PERCENTAGE and GOTO_LOCATION are single plain words rather than the
     * dotted form used by the other keys, so they collide with any other code that puts the same
     * short word into the same extras.
     */
    public static final String LEVEL = "level";
    /**
     * THEME_ID_KEY, LESSON_ID_KEY, MODULE_ID_KEY and SUBMODULE_ID_KEY are the four ids that
     * moveToLessonListToClaimSubmodule puts on the LevelsScreenActivity intent. The launcher
     * intent from upgradeContentsAndMoveToHomeScreen also carries LESSON_ID_KEY and MODULE_ID_KEY.
     */
    public static final String MODULE_ID_KEY = "module.id.key";
    public static final String SUBMODULE_ID_KEY = "submodule.id.key";
    public static final String EPS = "eps";
    public static final String THEME_ID_KEY = "theme.id.key";
    public static final String LESSON_ID_KEY = "lesson.id.key";
    public static final String LESSON_DIFFICULTY_KEY = "lesson.difficulty.key";
    public static final String QUESTION_TYPE_KEY = "question.type.key";
    public static final String QUESTION_INDEX_KEY = "question.index.key";
    public static final String GAME_TYPE_KEY = "game.type.key";
    public static final String RESOURCE_PATH = "resource.path";
    /**
     * This key carries a String ArrayList rather than a single string, so it must be read with the
     * matching list getter. The one writer shown puts a list holding exactly one module id.
     */
    public static final String MODULES_ARRAY_KEY = "modules.array.key";
    public static final String MODULE_DIRECTORY_PATH = "module.directory.path";

    public static final String SOURCE = "source";
    /**
     * Carries the caller's screen label to UnlockElsaProScreen. The same label is sent as the
     * Screen property of the upgrade button-press event.
     */
    public static final String FROM_SCREEN = "from.screen";
    public static final String PERCENTAGE = "percentage";
    public static final String TOPIC_ID_KEY = "topic.id.key";
    public static final String TOPIC_LESSONS_PLAYED_COUNT_KEY = "topic.lessons.played.count.key";

    // Keys for custom search
    public static final String SEARCH_WORD_KEY = "search.word.key";

    /**
     * LEVEL_EASY and LEVEL_DIFFICULT are level values rather than extra keys. LEVEL_EASY's value
     * is not the English word that LEVEL_DIFFICULT's pattern would suggest, so any check of a
     * level string must compare against these constants.
     */
    public static final String LEVEL_EASY = "آسان";
    public static final String LEVEL_DIFFICULT = "difficult";

    /**
     * The key is location. Values written under it in ScreenTransitionUtils include progress.today
     * and refer-friend, and upgradeContentsAndMoveToHomeScreen can write null.
     */
    public static final String GOTO_LOCATION = "location";

}
