/*
 * Handles the login that follows registration or a retry. On success it clears cached user data,
 * copies the profile's settings and the session tokens into preferences, builds the UserProfile,
 * and runs the free-trial purchase, whose FreeTrialCallback navigates onward. Failures go back to
 * the activity's handleLoginFailure, except blocked-account codes, which show their own dialog.
 * The fields are kept for FreeTrialCallback and for retries.
 */
package us.brinonex.elsa.screens.login;

import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.user.server.model.receive.LoginResult;
import us.brinonex.elsa.api.user.server.model.receive.Profile;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.screens.helper.PurchaseHelper;
import us.brinonex.elsa.user.UserCacheCleaner;
import us.brinonex.elsa.user.UserProfile;
import us.brinonex.elsa.user.UserProfileType;
import us.brinonex.elsa.user.UserSessionInfo;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.NetworkUtils;

class LoginCallback extends CustomCallback<LoginResult> {
    final EmailRegistrationScreenActivity activity;
    final String email;
    final boolean upgradeToPro;
    final CustomProgressDialog progressDialog;
    final String password;

    LoginCallback(EmailRegistrationScreenActivity emailRegistrationScreenActivity, String email, boolean upgradeToPro, CustomProgressDialog progressDialog, String password) {
        this.activity = emailRegistrationScreenActivity;
        this.email = email;
        this.upgradeToPro = upgradeToPro;
        this.progressDialog = progressDialog;
        this.password = password;
    }

    @Override
    public void failure(Call<LoginResult> call, Throwable throwable) {
        // Called with true and its result ignored. A transport failure always shows the generic
        // retry dialog, never the password-reset one.
        NetworkUtils.isNetworkAvailable(true);
        activity.handleLoginFailure(email, password, upgradeToPro, false, progressDialog);
    }

    @Override
    public void response(Call<LoginResult> call, Response<LoginResult> response) {
        //If login is successful then store session variables to shared preference
        if (response.isSuccessful()) {
            final Preference prefs = GlobalContext.get(GlobalContext.PREFS);
            if (prefs != null) {
                LoginResult loginResult = response.body();
                Profile profile = loginResult.getProfile();

                // Runs before any of the preference writes below, keyed by the profile's user id,
                // or an empty string when the reply has no profile.
                UserCacheCleaner.cleanUserCacheData(profile != null ? profile.getUserId() : "", prefs, true);

                //Pick up self proficiency from profile object
                int selfProficiency = -1;

                if (profile != null && profile.getSelfProficiency() != null) {
                    selfProficiency = profile.getSelfProficiency();
                }

                //Pick up learning commitment from profile object
                int learningCommitment = -1;

                if (profile != null && profile.getLearningCommitment() != null) {
                    learningCommitment = profile.getLearningCommitment();
                }

                //Pick up learning purpose from profile object
                String learningPurpose = "";

                if (profile != null && profile.getLearningPurpose() != null) {
                    learningPurpose = profile.getLearningPurpose();
                }

                //Set updated self declared proficiency level in preference
                prefs.setSelfDeclaredProficiencyLevel(selfProficiency);
                prefs.setLearningCommitment(learningCommitment);
                prefs.setLearningPurpose(learningPurpose);

                if (profile == null) {
                    // A successful reply without a profile is handled as a generic login failure.
                    activity.handleLoginFailure(email, password, upgradeToPro, false, progressDialog);
                    return;
                }

                final UserProfile userProfile = new UserProfile(
                        profile.getUserId(),
                        profile.getUsername(),
                        profile.getNativeLanguage(),
                        profile.getNativeScore(),
                        profile.isFinishOnboard(),
                        profile.isImportedFromParse(),
                        profile.getFreeTrial(),
                        profile.getNativeStrictness(),
                        profile.getAcceptNotifications(),
                        profile.getAcceptEmails(),
                        email,
                        UserProfileType.EMAIL_USER,
                        profile.isReferral(),
                        profile.getReferredBy(),
                        profile.getLocation(),
                        profile.isBootstrap(),
                        profile.getRegistrationDate(),
                        selfProficiency,
                        learningCommitment,
                        learningPurpose);
                // Store the "user-profile" to the application prefs.
                prefs.updateUserProfile(userProfile);

                //Setup user profile in analytics module
                if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null) {
                    GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).setUserProfile(userProfile);
                }

                //Update user session.
                UserSessionInfo userSessionInfo = new UserSessionInfo(
                        true,
                        loginResult.getSessionToken(),
                        loginResult.getRefreshToken(),
                        System.currentTimeMillis()
                );
                prefs.setUserSessionInfo(userSessionInfo);

                // The progress dialog stays open until FreeTrialCallback closes it after
                // navigation.
                PurchaseHelper.purchaseFreeTrial(new FreeTrialCallback(this, userProfile));
            }
        } else {
            // Check if the user is blocked, if so, show alert.
            if (response.code() == 403 || response.code() == 429) {
                // A blocked account only gets this dialog. handleLoginFailure is not called, so no
                // retry or reset is offered.
                progressDialog.dismiss();
                AlertUtils.showInformOkDialog(activity, activity.getResources().getString(R.string.user_block_message), activity.getResources().getString(R.string.ok), response.body());
            } else {
                // 401 or 404 offers a password reset, and any other code offers a retry. For
                // example, a 409 during registration followed by a 401 here leads to the reset
                // dialog.
                boolean showResetDialog = response.code() == 401
                        || response.code() == 404;
                activity.handleLoginFailure(email, password, upgradeToPro, showResetDialog, progressDialog);
            }
        }
    }
}
