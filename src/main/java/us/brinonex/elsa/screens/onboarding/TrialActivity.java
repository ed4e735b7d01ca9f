/*
 * Shows the free-trial offer and routes the user on from onboarding. onCreate reads login state
 * and onboarding results from the Preference and routing flags from the intent. When there are
 * zero trial days, it skips the layout and proceeds immediately. Users who are not logged in, or
 * whose profile is HOST_USER, go to FreeTrialSubscription or SignInSignUpScreenActivity depending
 * on skip.register. Other users get a free-trial request if their profile has none, and then log
 * in via LoginHelper. A failed request offers a retry or a login without a trial.
 */
package us.brinonex.elsa.screens.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import us.brinonex.elsa.R;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.notification.GenericNotificationBuilder;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.helper.PurchaseHelper;
import us.brinonex.elsa.screens.helper.SuccessFailureCallback;
import us.brinonex.elsa.screens.iap.FreeTrialSubscription;
import us.brinonex.elsa.screens.iap.SubscriptionUtils;
import us.brinonex.elsa.screens.login.LoginHelper;
import us.brinonex.elsa.screens.login.SignInSignUpScreenActivity;
import us.brinonex.elsa.user.UserProfile;
import us.brinonex.elsa.user.UserProfileType;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.StringUtils;

public class TrialActivity extends ScreenBase implements View.OnClickListener {

    private Preference preference;
    private boolean signInScreen;
    private boolean skipRegister;
    /**
     * Starts as true, so when no Preference is bound the user is routed to registration.
     */
    private boolean needsRegistration = true;
    private boolean redirectToDay0;
    /**
     * Copied from the stored onboarding status and forwarded to the sign-up screen together with
     * nativeSpeakerPercentage.
     */
    private String nativeLanguage;
    private float nativeSpeakerPercentage;

    @Override
    public String getScreenIdentifier() {
        return "Elsa 7-Day Trial Screen";
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnAwesome:
                proceedAfterTrialCheck();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();

        preference = GlobalContext.get(GlobalContext.PREFS);
        if (preference != null) {
            // Registration is needed when the session is not logged in, or when the stored
            // profile's type is HOST_USER.
            needsRegistration = !preference.getUserSessionInfo().isUserLoggedIn()
                    || (preference.getUserProfile() != null && preference.getUserProfile().getUserType() == UserProfileType.HOST_USER);
            nativeLanguage = preference.getOnBoardingUserStatus().getNativeLanguage();
            nativeSpeakerPercentage = preference.getOnBoardingUserStatus().getNativeSpeakerPercentage();
        }

        if (intent != null) {
            signInScreen = intent.getBooleanExtra("sign.in.screen.key", false);
            skipRegister = intent.getBooleanExtra("skip.register", false);
            redirectToDay0 = intent.getBooleanExtra("redirect.to.d0", false);
        }

        // With zero trial days, setContentView is never called and the screen moves straight on to
        // routing.
        final int trialDays = SubscriptionUtils.getTrialDays();
        if (trialDays == 0) {
            proceedAfterTrialCheck();
            return;
        }

        setContentView(R.layout.activity_trial);

        TextView tvTitleFreeTrial = (TextView) findViewById(R.id.tvTitleFreeTrial);
        // The day count is prefixed directly to the resource text; for example, 7 gives "7"
        // followed by days_free_trial.
        tvTitleFreeTrial.setText(TextUtils.concat(String.valueOf(trialDays) + getString(R.string.days_free_trial)));

        TextView tvTitleFreeTrialDescription = (TextView) findViewById(R.id.tvTitleFreeTrialDescription);
        tvTitleFreeTrialDescription.setText(getString(R.string.trial_screen_description,
                SubscriptionUtils.getTrialDaysText()));

        Button btnAwesome = (Button) findViewById(R.id.btnAwesome);
        btnAwesome.setOnClickListener(this);

        TextView loginMessage = (TextView) findViewById(R.id.login_message);
        // INVISIBLE rather than GONE keeps the message's space in the layout when it is hidden.
        loginMessage.setVisibility(needsRegistration ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Cancels the progress dialog before asking. Yes retries requestFreeTrial, which opens a new
     * dialog, and No logs in without a trial.
     */
    private void onFreeTrialFailed(final CustomProgressDialog progressDialog) {
        progressDialog.cancel();
        AlertUtils.showYesNoDialog(TrialActivity.this, getString(R.string.request_failed),
                getString(R.string.request_free_failed_msg), new AlertUtils.YesNoCallBack() {
                    @Override
                    public void onYesButtonPress() {
                        requestFreeTrial();
                    }

                    @Override
                    public void onNoButtonPress() {
                        loginUser();
                    }
                });

    }

    /**
     * Sets the registration notification first. Without a Preference, only the notification is set
     * and no login starts. The upgrade.to.pro extra of this screen's intent, defaulting to false,
     * is forwarded.
     */
    private void loginUser() {
        GenericNotificationBuilder.setNotificationForUserRegistration(TrialActivity.this);
        if (preference != null) {
            UserProfile profile = preference.getUserProfile();
            final boolean upgradeToPro = getIntent().getBooleanExtra("upgrade.to.pro", false);
            new LoginHelper(this).login(profile, upgradeToPro);
        }
    }

    /**
     * Reached from the button or straight from onCreate. The registration check comes first, then
     * the free-trial check on the stored profile.
     */
    private void proceedAfterTrialCheck() {
        if (needsRegistration) {
            if (skipRegister) {
                Intent intent = new Intent(TrialActivity.this, FreeTrialSubscription.class);
                intent.putExtra("redirect.to.d0", redirectToDay0);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, SignInSignUpScreenActivity.class);
                intent.putExtra("is.onboarding.game", true);
                intent.putExtra("sign.in.screen.key", signInScreen);
                intent.putExtra("redirect.to.d0", redirectToDay0);
                intent.putExtra("user.native.language", nativeLanguage);
                intent.putExtra("on.boarding.game.native.speaker.percentage", nativeSpeakerPercentage);
                final boolean upgradeToPro = getIntent().getBooleanExtra("upgrade.to.pro", false);
                intent.putExtra("upgrade.to.pro", upgradeToPro);
                startActivity(intent);
            }

            // Both registration routes close this screen; the logged-in route keeps it open to
            // host its dialogs.
            finish();
            return;
        }

        UserProfile profile = preference == null ? null : preference.getUserProfile();
        // A trial is requested only for an existing profile with no freeTrial value. A null
        // profile goes straight to loginUser, which hands that null to LoginHelper.
        if (profile != null && StringUtils.isNullOrEmpty(profile.getFreeTrial())) {
            requestFreeTrial();
        } else {
            loginUser();
        }
    }

    private void requestFreeTrial() {
        final CustomProgressDialog progressDialog = AlertUtils.getCustomProgressDialog(TrialActivity.this,
                getString(R.string.checking_update));
        progressDialog.show();
        PurchaseHelper.purchaseFreeTrial(new SuccessFailureCallback() {
            @Override
            public void onSuccess() {
                // On success, login starts before the progress dialog is cancelled.
                loginUser();
                progressDialog.cancel();
            }

            @Override
            public void onFailure() {
                onFreeTrialFailed(progressDialog);
            }
        });
    }
}
