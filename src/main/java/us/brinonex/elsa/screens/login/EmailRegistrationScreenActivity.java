/*
 * Registers a new account from an email and password, then logs in with the same credentials and
 * routes the user onward. Either the password field's Done key or the sign-up button starts
 * attemptRegistration, which checks the form and network, builds the request from the fields,
 * stored referral data and on-boarding preferences, then sends it asynchronously. A successful or
 * 409 reply leads to loginWithCredentials, whose LoginCallback stores the session and then runs a
 * free-trial purchase, and FreeTrialCallback then calls navigateAfterLogin. The
 * registrationInProgress flag blocks a second submission; it is cleared by the early returns, by
 * handleRegistrationFailure and by handleLoginFailure.
 */
package us.brinonex.elsa.screens.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.client.UserServerClientInterface;
import us.brinonex.elsa.api.user.server.model.Type;
import us.brinonex.elsa.api.user.server.model.post.AccountRegBody;
import us.brinonex.elsa.api.user.server.model.post.LoginBody;
import us.brinonex.elsa.api.user.server.model.receive.AccountRegResult;
import us.brinonex.elsa.config.DeviceConfig;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.global.RunTimeConfig;
import us.brinonex.elsa.notification.GenericNotificationBuilder;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.BranchReferralDLInfo;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.retrofit.RetrofitUtils;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.dialogs.TodayLessonPopUpHelper;
import us.brinonex.elsa.screens.helper.InviteFriendHelper;
import us.brinonex.elsa.screens.helper.PasswordRecoveryHelper;
import us.brinonex.elsa.screens.iap.FreeTrialSubscription;
import us.brinonex.elsa.screens.iap.FreeTrialSubscriptionHelper;
import us.brinonex.elsa.screens.level.raffle.RaffleEventHelper;
import us.brinonex.elsa.screens.onboarding.OnBoardingVersionSelector;
import us.brinonex.elsa.user.UserProfile;
import us.brinonex.elsa.user.UserProfileType;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.FormValidator;
import us.brinonex.elsa.utils.NetworkUtils;
import us.brinonex.elsa.utils.StringUtils;

public class EmailRegistrationScreenActivity extends ScreenBase {
    /**
     * Kept as a field so the password-recovery box in handleLoginFailure can use it as its anchor
     * view; it is set in onCreate.
     */
    private Button signupButton;
    /**
     * Guards against a second request while one is running, since both the Done key and the button
     * reach attemptRegistration.
     */
    private boolean registrationInProgress = false;

    /**
     * Shared by the transport-failure path, which passes -1 and the throwable, and the non-success
     * HTTP path, which passes the status code and null. For example, 429 shows the blocked-user
     * dialog with the email, and 500 goes to showUserServerError.
     */
    private void handleRegistrationFailure(int errorCodeReceived, Throwable throwable, CustomProgressDialog progressDialog, final String email) {
        registrationInProgress = false;
        // The callback is asynchronous and can arrive after the screen has closed, so the dialog
        // is only cancelled while the activity is still open.
        if (!isActivityClosed() && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }

        // -1 means no response was received from the server
        if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null) {
            // The analytics reason is "Network Error" for -1, otherwise the numeric code as text,
            // such as "500".
            GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).recordSignUpFailure(UserProfileType.EMAIL_USER.name(),
                    errorCodeReceived == -1 ? "Network Error" : String.valueOf(errorCodeReceived));
        }

        if (errorCodeReceived == -1) {
            RetrofitUtils.showFailureToast(throwable);
        } else if (errorCodeReceived == 403 || errorCodeReceived == 429) {
            // 403 and 429 are handled the same way: a single OK dialog with the blocked-user
            // message.
            AlertUtils.showInformOkDialog(this, getResources().getString(R.string.user_block_message), getResources().getString(R.string.ok), email);

        } else {
            RetrofitUtils.showUserServerError(errorCodeReceived, true);
        }
    }

    /**
     * Runs the full sign-up request: guard, validation, analytics, progress dialog, request body,
     * then the asynchronous call, whose callback either moves on to login or hands off to
     * handleRegistrationFailure.
     */
    private void attemptRegistration(final EditText email, final EditText password, final String nativeLanguageCode,
                                    final Float nativeScore, final boolean upgradeToPro) {
        if (registrationInProgress) {
            return;
        }

        // Validate the user sign up data.
        registrationInProgress = true;
        if (!FormValidator.isFormValid(email, password, this)) {
            registrationInProgress = false;
            return;
        }

        // When there is no network the method returns without a request and without showing
        // anything of its own.
        if (!NetworkUtils.isNetworkAvailable()) {
            registrationInProgress = false;
            return;
        }

        if(GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("User Type", UserProfileType.EMAIL_USER.name());
            GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).recordEventWithParams(AnalyticsEvent.SIGN_UP_BUTTON_PRESS, params);
        }

        //Show progress dialog
        final CustomProgressDialog progressDialog = AlertUtils.getCustomProgressDialog(this, getResources().getString(R.string.registering_account));
        // Not cancelable, so the dialog stays until the response callback or the failure handler
        // closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        UserServerClientInterface userServerInterface = UserServerClientConfig.getUserServerInterface();

        //Get username and user referral id of valid referral is there
        String userName = StringUtils.getUsernameFromEmailId(email.getText().toString());

        final Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        // Referral data is optional; when it is absent, the referral id, the device id and the
        // friend's user id all stay null. The device id is only sent when referral data exists.
        final BranchReferralDLInfo twelveHoldDrillInfo = prefs != null ? prefs.getBranchReferralInfo() : null;
        final String userReferralId = twelveHoldDrillInfo != null ? twelveHoldDrillInfo.getReferralId() : null;
        final String deviceId = twelveHoldDrillInfo != null ?
                DeviceConfig.getDeviceIdForReg(this) : null;
        final String friendUserId = twelveHoldDrillInfo != null ? twelveHoldDrillInfo.getUserId() : null;

        //Check for proficiencyLevel, learningPurpose and learningCommitment
        Float nativeScoreValue;
        // -1 is the "no score" value and is sent as null. The screen reads the score with a
        // default of 0, so an intent without the extra sends 0, not null.
        if (nativeScore.floatValue() != -1.0F) {
            nativeScoreValue = nativeScore;
        } else {
            nativeScoreValue = null;
        }

        Integer selfProficiency = null;

        // Preferences also use -1 (and an empty purpose) for "not set", and those are sent as
        // null. LoginCallback writes the same values back when a profile lacks them.
        if (prefs != null && prefs.getSelfDeclaredProficiencyLevel() != -1) {
            selfProficiency = prefs.getSelfDeclaredProficiencyLevel();
        }

        String learningPurpose = null;

        if (prefs != null && !StringUtils.isNullOrEmpty(prefs.getLearningPurpose())) {
            learningPurpose = prefs.getLearningPurpose();
        }

        Integer learningCommitment = null;

        if (prefs != null && prefs.getLearningCommitment() != -1) {
            learningCommitment = prefs.getLearningCommitment();
        }

        // The email and password stored in this body are reused for the follow-up login once
        // registration succeeds.
        final AccountRegBody accountRegBody = new AccountRegBody(Type.BASIC.getType(),
                userName,
                nativeLanguageCode,                                       // Native language
                nativeScoreValue,                                         // Total score from on-boarding game
                email.getText().toString(),                               // Email
                password.getText().toString(),                            // Password
                true,
                userReferralId,                                           // referral id
                deviceId,                                                 // installation id
                selfProficiency,
                learningPurpose,
                learningCommitment);                                      // Learning commitment

        // Register the user.
        userServerInterface.accountRegCall(accountRegBody).enqueue(new CustomCallback<AccountRegResult>() {
            @Override
            public void failure(Call<AccountRegResult> call, Throwable throwable) {
                // No response was received, so -1 is used as the code, which selects the
                // network-error toast.
                handleRegistrationFailure(-1, throwable, progressDialog, email.getText().toString());
            }

            @Override
            public void response(Call<AccountRegResult> call, Response<AccountRegResult> response) {
                // A reply that arrives after the screen has closed is ignored, leaving the dialog
                // and the in-progress flag untouched.
                if (isActivityClosed()) {
                    return;
                }

                // A 409 takes the same path as success: the app logs in with the entered
                // credentials. If that account has a different password, the login returns 401 or
                // 404 and LoginCallback offers a password reset.
                if (response.isSuccessful() || response.code() == 201 ||
                        response.code() == 409) {
                    InviteFriendHelper inviteFriendHelper = new InviteFriendHelper(EmailRegistrationScreenActivity.this, prefs);
                    // The referral info returned here is passed on to the sign-up analytics event.
                    BranchReferralDLInfo branchDL = inviteFriendHelper.onSignUp(response.body());

                    if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null) {
                        GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).recordSignUpEvent(UserProfileType.EMAIL_USER, null, branchDL);
                    }

                    // The registration dialog is closed before loginWithCredentials opens its own
                    // "logging in" dialog.
                    progressDialog.cancel();

                    // Enable today lesson popup
                    new TodayLessonPopUpHelper().setEnablePopup(true);

                    // Login the user.
                    loginWithCredentials(accountRegBody.getEmail(), accountRegBody.getPassword(), upgradeToPro);

                    //Raffle draw implementation
                    if (StringUtils.isNullOrEmpty(userReferralId) &&
                            !StringUtils.isNullOrEmpty(friendUserId)) {

                        RaffleEventHelper raffleEventHelper = new RaffleEventHelper();
                        raffleEventHelper.onEventSignup(friendUserId, deviceId);
                    }
                } else {
                    // Any other status goes to the shared failure handler with the HTTP code.
                    handleRegistrationFailure(response.code(), null, progressDialog, email.getText().toString());
                }
            }
        });
    }

    /**
     * Opens a new progress dialog and sends the login through the no-session client interface.
     * LoginCallback receives the credentials and the dialog so that it can close the dialog or
     * retry.
     */
    private void loginWithCredentials(final String email, final String password, boolean upgradeToPro) {
        //Show progress dialog
        final CustomProgressDialog progressDialog = AlertUtils.getCustomProgressDialog(this, getResources().getString(R.string.logging_in));
        progressDialog.setCancelable(false);
        progressDialog.show();
        UserServerClientInterface userServerInterface = UserServerClientConfig.getUserServerInterfaceNoSession();

        userServerInterface.login(new LoginBody(email, password))
                .enqueue(new LoginCallback(
                        this, email, upgradeToPro, progressDialog, password
                ));
    }

    /**
     * Package-private because LoginCallback calls it. It closes the dialog, re-enables
     * registration and records the failure with an empty reason. showResetPassword is true for
     * login codes 401 and 404, which selects the reset dialog instead of the retry dialog.
     */
    void handleLoginFailure(final String email, final String password, final boolean upgradeToPro,
                            boolean showResetPassword, CustomProgressDialog progressDialog) {
        progressDialog.dismiss();
        registrationInProgress = false;
        if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null) {
            GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).recordLoginFailure(UserProfileType.EMAIL_USER.name(), "");
        }

        // The account exists but the password is wrong: offer a password reset
        if (showResetPassword) {
            AlertUtils.showYesNoDialog(this, getString(R.string.account_exists), getString(R.string.incorrect_password),
                    getString(R.string.reset_password), getString(R.string.try_again), new AlertUtils.YesNoCallBack() {
                @Override
                public void onNoButtonPress() {
                }

                @Override
                public void onYesButtonPress() {
                    // Opens password recovery anchored to the sign-up button, so onCreate must
                    // have assigned it.
                    new PasswordRecoveryHelper(EmailRegistrationScreenActivity.this, false)
                            .showPasswordRecoveryBox(signupButton);
                }
            });
        } else {
            AlertUtils.showYesNoDialog(this, getString(R.string.login_failed_title),
                    getString(R.string.login_failed_msg), new AlertUtils.YesNoCallBack() {
                @Override
                public void onNoButtonPress() {
                    Intent intent = new Intent(EmailRegistrationScreenActivity.this,
                            OnBoardingVersionSelector.getOnBoardingClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onYesButtonPress() {
                    // Retrying repeats only the login, with a fresh dialog; the account is not
                    // registered again.
                    loginWithCredentials(email, password, upgradeToPro);
                }
            });
        }
    }

    /**
     * Navigate onward after user login
     */
    final void navigateAfterLogin(UserProfile userProfile, boolean upgradeToPro) {
        // Set notification for user registration.
        GenericNotificationBuilder.setNotificationForUserRegistration(this);

        if (FreeTrialSubscriptionHelper.Companion.getProPopup(this) != null) {
            Intent intent = new Intent(this, FreeTrialSubscription.class);
            // Uses the same extra key that onCreate reads, so the upgrade choice carries over to
            // the subscription screen.
            intent.putExtra("upgrade.to.pro", upgradeToPro);
            startActivity(intent);
            finish();
        } else {
            LoginHelper loginHelper = new LoginHelper(this);
            loginHelper.login(userProfile, upgradeToPro);
        }
    }

    /**
     * An empty field is skipped, so moving focus across a blank field shows no error; hasFocus is
     * not checked, so validation runs both when focus is gained and when it is lost.
     */
    public void validateEmail(EditText email, View view, boolean hasFocus) {
        //Validate email id
        if (!email.getText().toString().equals("") &&
                !FormValidator.isValidEmail(email.getText().toString())) {
            email.setError(getResources().getString(R.string.enter_valid_email));
        }
    }

    /**
     * Button entry point; the float score is boxed to a Float for attemptRegistration, which
     * treats -1 as no score.
     */
    public void submitRegistration(EditText email, EditText password, String prefNativeLanguage, final float totalScore, boolean upgradeToPro, View view) {

        attemptRegistration(email, password, prefNativeLanguage, totalScore, upgradeToPro);
    }


    /**
     * Follows the same rule as validateEmail: a blank password shows no error, and any other value
     * must pass FormValidator.isValidPassword.
     */
    public void validatePassword (EditText password, View view, boolean hasFocus){
        //Validate password
        if (!password.getText().toString().equals("") &&
                !FormValidator.isValidPassword(password.getText().toString())) {
            password.setError(getString(R.string.password_validator));
        }
    }



    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        RunTimeConfig runTimeConfig = GlobalContext.get(GlobalContext.RUN_TIME_CONFIG);
        int layoutId = R.layout.activity_email_registration_screen;

        // The run-time config selects the v3 layout; both layouts must contain the email, password
        // and sign-up ids looked up below.
        if (runTimeConfig != null && runTimeConfig.isOnBoardingV3()) {
            layoutId = R.layout.activity_email_registration_screen_v3;
        }

        setContentView(layoutId);

        // Read once at creation and captured by both submit listeners.
        final String nativeLanguage = GlobalContext.get(GlobalContext.PREFS).getOnBoardingUserStatus().
                getNativeLanguage();

        //Check whether the source is 'upgrade-to-pro'
        final boolean upgradeToPro = getIntent().getBooleanExtra("upgrade.to.pro", false);

        // Defaults to 0 when the extra is missing.
        final float nativeScore = getIntent().getFloatExtra("on.boarding.game.native.speaker.percentage", 0f);

        final EditText email = (EditText) findViewById(R.id.email_id_text);
        final EditText password = (EditText) findViewById(R.id.password_text);

        //Setup email validator on focus change
        email.setOnFocusChangeListener((view, hasFocus) -> validateEmail(email, view, hasFocus));

        //Setup password validator on focus change
        password.setOnFocusChangeListener((view, hasFocus) -> validatePassword(password, view, hasFocus));

        //Listener for auto IME / 'Done'
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent ke) {
                // The Done key starts the same registration as the button and shares its
                // in-progress guard.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    attemptRegistration(email, password, nativeLanguage, nativeScore, upgradeToPro);
                }
                // Returning false leaves the event unconsumed, so the system's default Done
                // handling still runs.
                return false;
            }
        });

        signupButton = (Button) findViewById(R.id.signup_button);
        signupButton.setOnClickListener(view -> submitRegistration(email, password, nativeLanguage, nativeScore, upgradeToPro, view));
    }

    @Override
    public String getScreenIdentifier() {
        // Fixed name that identifies this screen.
        return "Elsa Email Registration Screen";
    }
}
