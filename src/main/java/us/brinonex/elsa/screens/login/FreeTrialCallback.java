/*
 * Receives the free-trial purchase result after login and sends both success and failure to the
 * same navigation. Each handler stops if the activity has closed; otherwise it navigates with the
 * stored profile and upgrade flag, then closes the login progress dialog that is held by
 * LoginCallback.
 */
package us.brinonex.elsa.screens.login;

import us.brinonex.elsa.screens.helper.SuccessFailureCallback;
import us.brinonex.elsa.user.UserProfile;

class FreeTrialCallback implements SuccessFailureCallback {
    final LoginCallback loginCallback;
    final UserProfile profile;

    FreeTrialCallback(LoginCallback loginCallback, UserProfile userProfile) {
        this.loginCallback = loginCallback;
        this.profile = userProfile;
    }

    @Override
    public void onFailure() {
        if (loginCallback.activity.isActivityClosed()) {
            return;
        }

        loginCallback.activity.navigateAfterLogin(profile, loginCallback.upgradeToPro);
        loginCallback.progressDialog.dismiss();
    }

    @Override
    public void onSuccess() {
        if (loginCallback.activity.isActivityClosed()) {
            return;
        }

        loginCallback.activity.navigateAfterLogin(profile, loginCallback.upgradeToPro);
        loginCallback.progressDialog.dismiss();
    }
}
