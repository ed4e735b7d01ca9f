/*
 * Handles the server reply to the Facebook registration sent by FacebookProfileCallback. A
 * successful reply, or 409 for an account that already exists, counts as registered. In that case
 * it records Branch referral data and analytics, may report the signup to the raffle service,
 * enables the daily-lesson pop-up, and logs in again with the same Facebook token through
 * loginWithFacebookToken. Other codes and transport failures record a signup failure and show an
 * error. Each path that runs while the activity is open sets facebookReady back to true, which
 * re-enables the Facebook button.
 */
package us.brinonex.elsa.screens.login;

import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.user.server.model.receive.AccountRegResult;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.BranchReferralDLInfo;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.retrofit.RetrofitUtils;
import us.brinonex.elsa.screens.dialogs.TodayLessonPopUpHelper;
import us.brinonex.elsa.screens.helper.InviteFriendHelper;
import us.brinonex.elsa.screens.level.raffle.RaffleEventHelper;
import us.brinonex.elsa.user.UserProfileType;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.StringUtils;

class FacebookRegistrationCallback extends CustomCallback<AccountRegResult> {

    final FacebookProfileCallback profileCallback;
    final Preference preference;
    final String referralId;
    final String branchUserId;
    final String deviceIdForReg;

    FacebookRegistrationCallback(FacebookProfileCallback profileCallback, Preference preference, String referralId, String branchUserId, String deviceIdForReg) {
        this.profileCallback = profileCallback;
        this.preference = preference;
        this.referralId = referralId;
        this.branchUserId = branchUserId;
        this.deviceIdForReg = deviceIdForReg;
    }

    @Override
    public void failure(Call<AccountRegResult> call, Throwable t) {
        // Once the activity is closed, the reply is ignored, and neither the dialog nor
        // facebookReady is touched.
        if (profileCallback.activity.isActivityClosed()) {
            return;
        }

        if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null) {
            GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).recordSignUpFailure(UserProfileType.FACEBOOK_USER.name(), "");
        }
        profileCallback.progressDialog.cancel();
        profileCallback.activity.facebookReady = true;
        RetrofitUtils.showFailureToast(t);
    }

    @Override
    public void response(Call<AccountRegResult> call, Response<AccountRegResult> response) {
        if (profileCallback.activity.isActivityClosed()) {
            return;
        }

        // 409 is ALREADY_SIGNED_UP, so an account that already exists goes straight on to login
        // instead of failing the signup.
        if (response.isSuccessful() || response.code() == SignInSignUpScreenActivity.ALREADY_SIGNED_UP) {
            // The registration dialog is closed and a new "logging in" dialog replaces it. From
            // here on, loginWithFacebookToken and the callbacks after it own that new dialog.
            profileCallback.progressDialog.cancel();

            //Try to login
            final CustomProgressDialog progressDialog = AlertUtils.getCustomProgressDialog(profileCallback.activity,
                    profileCallback.activity.getString(R.string.logging_in));
            progressDialog.show();

            // Get branch data.
            BranchReferralDLInfo info = new InviteFriendHelper(profileCallback.activity, preference).onSignUp(response.body());

            // Report this user to raffle service
            if (StringUtils.isNullOrEmpty(referralId) && !StringUtils.isNullOrEmpty(branchUserId)) {
                // The raffle report is sent only when there is no referral id but there is a
                // Branch user id. For example, a Branch link with user "u1" and no referral id
                // triggers it.
                new RaffleEventHelper().onEventSignup(branchUserId, deviceIdForReg);
            }

            // Record analytics event
            if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null) {
                GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).recordSignUpEvent(UserProfileType.FACEBOOK_USER, profileCallback.afterRegistration, info);
            }
            // Enable content pop-up
            new TodayLessonPopUpHelper().setEnablePopup(true);
            // purchaseRequested copies afterRegistration. navigateAfterLogin uses it so that an
            // automatic signup started from sign-in mode still sets the reminder and can open the
            // free-trial screen.
            profileCallback.activity.purchaseRequested = profileCallback.afterRegistration;
            // Passing true as afterRegistration makes fetchFacebookProfile start a free-trial
            // purchase after this login succeeds.
            profileCallback.activity.loginWithFacebookToken(profileCallback.accessToken, progressDialog, true);
        } else { //Unsuccessful
            if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null) {
                GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).recordSignUpFailure(UserProfileType.FACEBOOK_USER.name(), String.valueOf(response.code()));
            }
            profileCallback.progressDialog.cancel();
            RetrofitUtils.showUserServerError(response.code(), true);
        }
        // This runs after both the success and the error branch, so the Facebook button is usable
        // again once this reply has been handled.
        profileCallback.activity.facebookReady = true;
    }
}
