/*
 * Continues the email login once the free-trial purchase attempt finishes. Success and failure
 * take the same path: loginWithProfile with the stored profile and upgrade flag, then the progress
 * dialog is dismissed. If the activity has closed in the meantime, it does nothing, so no
 * navigation starts from a finished screen.
 */
package us.brinonex.elsa.screens.login;

import us.brinonex.elsa.screens.helper.SuccessFailureCallback;
import us.brinonex.elsa.user.UserProfile;

class EmailLoginPurchaseCallback implements SuccessFailureCallback {

    final EmailLoginCallback emailLoginCallback;
    final UserProfile profile;

    EmailLoginPurchaseCallback(EmailLoginCallback emailLoginCallback, UserProfile profile) {
        this.emailLoginCallback = emailLoginCallback;
        this.profile = profile;
    }

    @Override
    public void onFailure() {
        if (emailLoginCallback.activity.isActivityClosed()) {
            return;
        }

        // Start launcher activity.
        emailLoginCallback.activity.loginWithProfile(profile, emailLoginCallback.upgrade);
        emailLoginCallback.progressDialog.dismiss();
    }

    @Override
    public void onSuccess() {
        if (emailLoginCallback.activity.isActivityClosed()) {
            return;
        }

        // Start launcher activity.
        emailLoginCallback.activity.loginWithProfile(profile, emailLoginCallback.upgrade);
        emailLoginCallback.progressDialog.dismiss();
    }
}
