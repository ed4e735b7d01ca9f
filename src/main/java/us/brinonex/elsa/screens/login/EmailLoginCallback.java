/*
 * Finishes an email sign-up by handling the reply to the login request that loginWithEmail sends
 * right after the account is registered. On success it clears cached user data, copies the server
 * profile's proficiency, commitment and purpose into preferences, and stores a new UserProfile and
 * session tokens. It then starts a free-trial purchase whose callback, EmailLoginPurchaseCallback,
 * moves on to the next screen. A transport failure or most error codes go back to the activity's
 * handleEmailLoginFailure with the same email, password and upgrade flag, so the user can retry.
 * Codes 403 and 429 show the blocked-user dialog instead.
 */
package us.brinonex.elsa.screens.login;

import java.net.HttpURLConnection;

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

/**
 * The fields are package-visible so that EmailLoginPurchaseCallback can reach the activity, the
 * upgrade flag and the progress dialog through this object after the purchase attempt ends.
 */
class EmailLoginCallback extends CustomCallback<LoginResult> {

    final SignInSignUpScreenActivity activity;
    final String email;
    final boolean upgrade;
    final CustomProgressDialog progressDialog;
    /**
     * The password is kept only so that the retry button in the login-failed dialog can send the
     * same credentials again without asking the user.
     */
    final String password;

    EmailLoginCallback(SignInSignUpScreenActivity activity, String email, boolean upgrade, CustomProgressDialog progressDialog, String password) {
        this.activity = activity;
        this.email = email;
        this.upgrade = upgrade;
        this.progressDialog = progressDialog;
        this.password = password;
    }

    /**
     * The network check's result is not used here. Every transport failure ends in the generic
     * login-failed dialog (showDialog false), never in the incorrect-password dialog.
     */
    @Override
    public void failure(Call<LoginResult> call, Throwable t) {

        // Check network availability
        NetworkUtils.isNetworkAvailable(true);

        // Login failure handling
        activity.handleEmailLoginFailure(email, password, upgrade, false, progressDialog);
    }

    @Override
    public void response(Call<LoginResult> call, Response<LoginResult> response) {
        if (response.isSuccessful()) {
            // If no preferences are bound, the whole success branch is skipped: nothing is stored
            // and the progress dialog stays open.
            Preference preference = GlobalContext.get(GlobalContext.PREFS);
            if (preference != null) {
                // The user cache is cleaned before any new value is written. It is keyed by the
                // server's user id, or by an empty string when the reply has no profile.
                LoginResult loginResult = response.body();

                // Proficiency, learning commitment and learning purpose.
                Profile profile = loginResult.getProfile();

                //Clean user cache data when user login
                UserCacheCleaner.cleanUserCacheData((profile != null) ? profile.getUserId() : "", preference, true);

                //Get profile data
                int selfProficiency = (profile != null && profile.getSelfProficiency() != null) ?
                        profile.getSelfProficiency() : -1;
                // -1 and "" mark a value the server did not send. For example, a profile without a
                // commitment stores -1, which the registration code in this package later reads as
                // "not set" and leaves out of its request.
                int learningCommitment = (profile != null && profile.getLearningCommitment() != null) ?
                        profile.getLearningCommitment() : -1;
                String learningPurpose = (profile != null && profile.getLearningPurpose() != null) ?
                        profile.getLearningPurpose() : "";

                // Set proficiency, commitment and learning purpose to preference.
                preference.setSelfDeclaredProficiencyLevel(selfProficiency);
                preference.setLearningCommitment(learningCommitment);
                preference.setLearningPurpose(learningPurpose);

                // Preferences are written before this check, so a reply without a profile still
                // resets the three values to -1, -1 and "" before the failure dialog appears.
                if (profile == null) {
                    activity.handleEmailLoginFailure(email, password, upgrade, false, progressDialog);
                    return;
                }

                //Update the user information locally.
                UserProfile userProfile = new UserProfile(
                        loginResult.getProfile().getUserId(),               // User Id.
                        loginResult.getProfile().getUsername(),             //Username.
                        loginResult.getProfile().getNativeLanguage(),       //Native Language - Should allow user select.
                        loginResult.getProfile().getNativeScore(),          //Native score.
                        loginResult.getProfile().isFinishOnboard(),         //Onboard.
                        loginResult.getProfile().isImportedFromParse(),     //Imported from parse.
                        loginResult.getProfile().getFreeTrial(),            //Free trial.
                        loginResult.getProfile().getNativeStrictness(),     //Native strictness.
                        loginResult.getProfile().getAcceptNotifications(),  //Notifications.
                        loginResult.getProfile().getAcceptEmails(),         //E-Mails.
                        this.email,                                               //E-Mail Id.
                        UserProfileType.EMAIL_USER,                         //User type.
                        loginResult.getProfile().isReferral(),              //isReferral.
                        loginResult.getProfile().getReferredBy(),           //Referral by.
                        loginResult.getProfile().getLocation(),
                        loginResult.getProfile().isBootstrap(),             //Bootstrap.
                        loginResult.getProfile().getRegistrationDate(),     //Registration date.
                        selfProficiency,                                    // Proficiency
                        learningCommitment,                                 // Learning commitment
                        learningPurpose                                     // Learning purpose
                );

                // The new profile replaces the stored one and is also handed to the analytics
                // tracker when one is bound.
                preference.updateUserProfile(userProfile);
                if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null) {
                    GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).setUserProfile(userProfile);
                }
                // The session is marked as logged in, and the current time is stored alongside the
                // two tokens.
                UserSessionInfo sessionState = new UserSessionInfo(true,
                        loginResult.getSessionToken(),
                        loginResult.getRefreshToken(),
                        System.currentTimeMillis());
                // The purchase outcome does not change where the user goes: both success and
                // failure of EmailLoginPurchaseCallback call loginWithProfile.
                preference.setUserSessionInfo(sessionState);
                // Purchase free trial
                PurchaseHelper.purchaseFreeTrial(new EmailLoginPurchaseCallback(this, userProfile));
            }
        } else if (response.code() == HttpURLConnection.HTTP_FORBIDDEN || response.code() == 429) { //blocked this user.
            // A blocked account dismisses the dialog here directly instead of going through
            // handleEmailLoginFailure, so submitInProgress in the activity is not reset on this
            // path.
            progressDialog.dismiss();
            AlertUtils.showInformOkDialog(activity, activity.getResources().getString(R.string.user_block_message),
                    activity.getResources().getString(R.string.ok), response.body());
        } else {
            //Login failure handling
            boolean showDialog = (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED || response.code() == HttpURLConnection.HTTP_NOT_FOUND);
            // 401 or 404 sets showDialog, which gives the "account exists / incorrect password"
            // dialog with a reset option. Any other code, for example 500, gives the generic
            // dialog that offers to retry the same login.
            activity.handleEmailLoginFailure(email, password, upgrade, showDialog, progressDialog);
        }
    }
}
