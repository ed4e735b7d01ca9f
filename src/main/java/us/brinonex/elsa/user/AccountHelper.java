/*
 * Reads the current user profile from the preferences held in GlobalContext and derives account
 * facts from it: a map of build, id, language, account and score attributes, whether the user is
 * registered, whether the native language is Vietnamese, and a Facebook logout when the app exits.
 * Each method fetches the preferences itself. Each one treats missing preferences or a missing
 * profile as a plain outcome (a minimal map, false, or nothing done) rather than failing.
 */
package us.brinonex.elsa.user;

import com.facebook.login.LoginManager;

import java.util.HashMap;
import java.util.Map;

import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.score.GlobalScoreHandler;
import us.brinonex.elsa.utils.StringUtils;

public class AccountHelper {

    /**
     * Builds a flat string map of user attributes. build_version_code is always present, and the
     * other keys are added only when a profile with a user type exists. Passing isUpdateUserInfo
     * adds the user name and account-specific fields on top of the id and language keys.
     */
    public static Map<String, String> getUserInfoMap(boolean isUpdateUserInfo) {
        Map<String, String> userInfo = new HashMap<>();

        // Set build version code.
        userInfo.put("build_version_code", String.valueOf(287));

        // Get user profile.
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        UserProfile profile = prefs != null ? prefs.getUserProfile() : null;

        // Without preferences, a profile or a user type, the map holds only the build version
        // code.
        if (profile == null || profile.getUserType() == null) {
            return userInfo;
        }

        userInfo.put("external_id", profile.getUserId());
        // A null or empty native language is stored as an empty string, so the first_language key
        // is always present once a profile exists.
        userInfo.put("first_language", StringUtils.isNullOrEmpty(profile.getNativeLanguage())
                ? "" : profile.getNativeLanguage());
        userInfo.put("target_language", "English");

        if (isUpdateUserInfo) {
            userInfo.put("elsa_name", profile.getUsername());

            switch (profile.getUserType()) {
                case FACEBOOK_USER:
                    // The cast assumes every FACEBOOK_USER profile was built as a
                    // FacebookUserProfile; any other class here throws ClassCastException.
                    FacebookUserProfile facebookUserProfile = (FacebookUserProfile) profile;
                    userInfo.put("facebook_id", facebookUserProfile.getFacebookId());
                    userInfo.put("facebook_name", facebookUserProfile.getFacebookName());
                    break;

                case EMAIL_USER:
                    userInfo.put("elsa_email", profile.getEmail());
                    break;
                default:
                    break;
            }
        }

        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        if (preference != null) {
            String average;
            GlobalScoreHandler globalScoreHandler = new GlobalScoreHandler();
            // When the strictness switch is on, the value is the global average from
            // GlobalScoreHandler converted to text. When it is off, the fixed string 100% is sent
            // instead.
            if (preference.getSwitchStrictnessState()) {
                average = String.valueOf(globalScoreHandler.getGlobalAverageNativePercentage());
            } else {
                average = "100%";
            }
            userInfo.put("average_native_speaker_percentage", average);
        }

        return userInfo;
    }

    public static boolean isRegisteredUser() {
        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        UserProfile profile = preference != null ? preference.getUserProfile() : null;
        // Host and guest users count as unregistered and a missing profile gives false, but any
        // other type, including a null type, counts as registered.
        return profile != null
                && profile.getUserType() != UserProfileType.HOST_USER
                && profile.getUserType() != UserProfileType.GUEST_USER;
    }

    public static boolean isVnTranslationEnabled() {
        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        if (preference != null) {
            UserProfile userProfile = preference.getUserProfile();
            if (userProfile != null) {
                String nativeLanguage = userProfile.getNativeLanguage();
                if (!StringUtils.isNullOrEmpty(nativeLanguage)) {
                    // Compares the stored native language with the English name Vietnamese, not
                    // the code vi, and the comparison is case-sensitive.
                    return nativeLanguage.equals(Language.VIETNAMESE.getLanguage());
                }
            }
        }
        return false;
    }

    public static void onAppExit() {
        if (GlobalContext.get(GlobalContext.PREFS) != null) {
            UserProfile profile = GlobalContext.get(GlobalContext.PREFS).getUserProfile();
            if (profile == null || profile.getUserType() == null) {
                return;
            }
            // Only Facebook accounts get an exit step, which logs out the Facebook login SDK
            // session; nothing happens for other types.
            switch (profile.getUserType()) {
                case FACEBOOK_USER:
                    LoginManager.getInstance().logOut();
                    break;
                default:
                    break;
            }
        }
    }
}
