/*
 * Wipes the locally stored data tied to a user held in the given Preference store.
 * cleanUserCacheData compares the stored profile's user ID with the one passed in. When they
 * differ, it clears the profile-bound preferences, two app directories and the learning engine's
 * learned words, then calls onLogout for the session-level reset. When they match, it clears only
 * the patched generic IDs and content prefs, and only right after a login. resetUserProgress reads
 * the store from GlobalContext and clears progress fields while leaving the profile and session in
 * place.
 */
package us.brinonex.elsa.user;

import java.util.ArrayList;

import us.brinonex.elsa.config.AppDirectoryPath;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.FreeTrialStatus;
import us.brinonex.elsa.prefs.model.OnBoardingUserStatus;
import us.brinonex.elsa.prefs.model.OneTimeOfferTracker;
import us.brinonex.elsa.prefs.model.WordBankDataFetchStaus;
import us.brinonex.elsa.score.model.GlobalScoreModel;
import us.brinonex.elsa.screens.ftue.d0.FTUED0Helper;
import us.brinonex.elsa.screens.home.coach.CoachHelper;
import us.brinonex.elsa.utils.FileUtils;
import us.brinonex.elsa.utils.StringUtils;

public class UserCacheCleaner {

    /**
     * Passes isAfterLogin as false, so a call with the stored user's own ID changes nothing.
     */
    public static void cleanUserCacheData(String userId, Preference prefs) {
        cleanUserCacheData(userId, prefs, false);
    }

    public static void cleanUserCacheData(String userId, Preference prefs, boolean isAfterLogin) {
        // Does nothing for a null or empty ID, a null store or a store with no saved profile, so
        // the comparison below always has a profile to read.
        if (StringUtils.isNullOrEmpty(userId) || prefs == null || prefs.getUserProfile() == null) {
            return;
        }

        // Example: with a stored profile ID "a1", passing "b2" takes the wipe branch, while
        // passing "a1" falls through to the after-login check.
        if (!prefs.getUserProfile().getUserId().equals(userId)) {
            //Log out.
            prefs.updateUserProfile(null);
            prefs.saveAssessmentGameResultEntries(null);
            prefs.updateLastPlayedThemeId("");
            prefs.updateGlobalScoreHolder(null);
            prefs.updateLevelPoints(null);
            prefs.updateReferralInfo(null);
            prefs.updateStatisticsResult(null);
            prefs.updateLastPlayedThemeId("");
            prefs.getWordListDataPrefsHandler().clearPrevEntries();
            prefs.setReferredUserAcceptanceStatus(null);
            prefs.setCoachStatus(CoachHelper.Companion.clearedStatus());
            prefs.setCoachV3Status(CoachHelper.Companion.clearedV3Status());
            prefs.setFirestoreData(null);
            prefs.updateProgressImprovementResult(null);
            prefs.setProfilePicFetched(false);
            // Clears the profile picture and assessment files on disk as well as the preference
            // entries.
            FileUtils.clearDirectory(AppDirectoryPath.PROFILE_PICTURE_PATH);
            FileUtils.clearDirectory(AppDirectoryPath.APP_ASSESSMENT_DIRECTORY_PATH);

            // Learned words and the word bank status are reset only when a learning engine is
            // registered in GlobalContext. The status is set to the resetConstructor value, not
            // the getDefault value used by resetUserProgress.
            if (GlobalContext.get(GlobalContext.LEARNING_ENGINE) != null) {
                GlobalContext.get(GlobalContext.LEARNING_ENGINE).clearLearnedWords();
                prefs.updateStatus(WordBankDataFetchStaus.resetConstructor());
            }

            prefs.getContentPrefs().clearSavedItems();
            // onLogout runs last, so session, subscription, onboarding and free-trial state are
            // cleared after the profile-bound data above.
            onLogout(prefs);
        } else {
            // For the same user this branch touches only the patched generic IDs and content
            // prefs, and only when the caller says a login just happened.
            if (isAfterLogin) {
                prefs.setGenericIdsPatched(null);
                prefs.getContentPrefs().clear();
            }
        }
    }

    /**
     * Null prefs make this a no-op. It resets session, content, subscriptions, user state, offers,
     * level info, onboarding, FTUE, home screen and free-trial state to empty or default values.
     * It does not clear the stored user profile; cleanUserCacheData does that before calling it.
     */
    public static void onLogout(Preference prefs) {
        if (prefs != null) {
            prefs.setUserSessionInfo(null);
            prefs.getContentPrefs().clear();
            prefs.saveSubscriptions(null);
            prefs.updateUserState(null);
            prefs.updateAdvertisingIdFirebaseTokenPatchStatus(false);
            prefs.setGenericIdsPatched(null);
            prefs.updateOneTimeOfferTracker(OneTimeOfferTracker.getDefault());
            prefs.updateUserLevelInfo(new ArrayList<>());
            prefs.setProfilePicFetched(false);
            FileUtils.clearDirectory(AppDirectoryPath.PROFILE_PICTURE_PATH);
            prefs.setOnBoardingUserStatus(OnBoardingUserStatus.getDefault());
            prefs.setFTUED0Status(FTUED0Helper.Companion.resetFUED0Status());
            prefs.setHomeScreenKey1Status(null);
            prefs.setFreeTrialStatus(new FreeTrialStatus());
        }
    }

    /**
     * The global score is set to GlobalScoreModel.resetProgress() rather than null. The profile,
     * session and subscriptions stay untouched.
     */
    public static void resetUserProgress() {
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);

        if (prefs != null) {
            prefs.updateLastPlayedThemeId("");
            prefs.updateGlobalScoreHolder(GlobalScoreModel.resetProgress());
            prefs.updateLevelPoints(null);
            prefs.getContentPrefs().clear();
            prefs.updateUserState(null);
        }

        // Both the engine and the store must exist, so learned words are cleared only when the
        // word bank status can be reset alongside them.
        if (GlobalContext.get(GlobalContext.LEARNING_ENGINE) != null && prefs != null) {
            GlobalContext.get(GlobalContext.LEARNING_ENGINE).clearLearnedWords();
            prefs.updateStatus(WordBankDataFetchStaus.getDefault());
        }
    }
}
