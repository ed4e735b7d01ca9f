/*
 * Email-and-password sign-in screen. It checks the two fields locally and posts them to the user
 * server without a session; on success it stores the returned profile and session tokens in
 * preferences, then hands off to LoginHelper, which opens the launcher. A forgot-password link
 * opens a popup that posts a recovery request for a typed email. One boolean flag per request type
 * blocks repeat taps while a call is pending; each callback path clears its flag, and onResume
 * also clears the login flag. Progress dialogs are created once in onCreate and shown or dismissed
 * around each request.
 */
package us.brinonex.elsa.screens.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.model.post.LoginBody;
import us.brinonex.elsa.api.user.server.model.receive.LoginResult;
import us.brinonex.elsa.api.user.server.model.receive.PasswordRecoverResult;
import us.brinonex.elsa.api.user.server.model.receive.Profile;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.global.RunTimeConfig;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.retrofit.RetrofitUtils;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.onboarding.OnBoardingVersionSelector;
import us.brinonex.elsa.screens.utils.CommonActivityRequestCodes;
import us.brinonex.elsa.user.UserCacheCleaner;
import us.brinonex.elsa.user.UserProfile;
import us.brinonex.elsa.user.UserProfileType;
import us.brinonex.elsa.user.UserSessionInfo;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.FormValidator;
import us.brinonex.elsa.utils.NetworkUtils;

public class EmailSignInScreenActivity extends ScreenBase {
    /**
     * Preference store read from GlobalContext in onCreate and written by the login callback; it
     * stays null until onCreate runs.
     */
    private Preference preference;
    /**
     * Created in onCreate with this activity; its login call starts the launcher and finishes this
     * screen.
     */
    private LoginHelper loginHelper;
    /**
     * Shown while a password recovery request is in flight; it is created once and reused for
     * every attempt.
     */
    private CustomProgressDialog waitDialog;
    /**
     * Shown while a login request is in flight; every login callback branch dismisses it if it is
     * still showing.
     */
    private CustomProgressDialog signingInDialog;

    /**
     * Set just before the login request is enqueued and cleared on every callback path and in
     * onResume; while it is true, taps on the login button are ignored.
     */
    private boolean loginInProgress = false;
    /**
     * Guards the recovery send button the same way: it is set before the request and cleared in
     * both callbacks.
     */
    private boolean recoveryInProgress = false;

    @Override
    public String getScreenIdentifier() {
        return "Elsa Email Sign In Screen";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Picks the v3 layout only when a run-time config is bound and reports onboarding v3; a
        // missing config falls back to the standard layout. Both layouts need the view ids looked
        // up below, or the listener setup that follows would dereference null.
        RunTimeConfig runTimeConfig = GlobalContext.get(GlobalContext.RUN_TIME_CONFIG);
        if (runTimeConfig != null && runTimeConfig.isOnBoardingV3()) {
            setContentView(R.layout.activity_email_sign_in_screen_v3);
        } else {
            setContentView(R.layout.activity_email_sign_in_screen);
        }

        preference = GlobalContext.get(GlobalContext.PREFS);

        loginHelper = new LoginHelper(this);

        final EditText emailText = findViewById(R.id.email_text);
        final EditText passwordText = findViewById(R.id.password_text);

        // Both progress dialogs are built once here and reused, so the show and dismiss calls
        // below never allocate new ones.
        waitDialog = AlertUtils.getCustomProgressDialog(this, getString(R.string.please_wait));
        signingInDialog = AlertUtils.getCustomProgressDialog(this, getString(R.string.signing_in));

        ImageView backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back opens whichever onboarding class the selector returns;
                // FLAG_ACTIVITY_CLEAR_TOP clears the activities above it if an instance is already
                // on the back stack.
                Intent intent = new Intent(EmailSignInScreenActivity.this, OnBoardingVersionSelector.getOnBoardingClass());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        Button loginButton = findViewById(R.id.user_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops repeat taps while an earlier login request is still pending.
                if (loginInProgress) {
                    return;
                }

                String email = emailText.getText().toString();
                String password = passwordText.getText().toString();

                // Checks run email, then password, then connectivity. Each one returns before the
                // flag is set, so a rejected tap leaves the button usable.
                if (!FormValidator.isValidEmail(email)) {
                    AlertUtils.showShortToast(getString(R.string.enter_valid_email));
                    return;
                }

                if (!FormValidator.isValidPassword(password)) {
                    AlertUtils.showShortToast(getString(R.string.password_validator));
                    return;
                }

                if (!NetworkUtils.isNetworkAvailable()) {
                    return;
                }

                // Set only after every check passes and before the request is enqueued, so a
                // second tap during the call is ignored.
                loginInProgress = true;

                if (signingInDialog != null && !signingInDialog.isShowing()) {
                    signingInDialog.show();
                }

                // Posts through the no-session client interface. The body is built from the field
                // contents read again at this moment, not from the values checked above.
                UserServerClientConfig.getUserServerInterfaceNoSession().login(new LoginBody(emailText.getText().toString(), passwordText.getText().toString())).enqueue(new CustomCallback<LoginResult>() {
                    @Override
                    public void response(Call<LoginResult> call, Response<LoginResult> response) {
                        if (response.isSuccessful()) {
                            LoginResult result = response.body();

                            // A successful body may lack a profile. Defaults replace its fields,
                            // so the cache clean and preference writes still run before the null
                            // check below returns.
                            Profile profile = result.getProfile();

                            // With no profile, the cache cleaner receives an empty user id.
                            String userId = (profile != null) ? profile.getUserId() : "";

                            UserCacheCleaner.cleanUserCacheData(userId, preference, true);

                            // A missing proficiency or commitment becomes -1 and a missing purpose
                            // becomes an empty string. These values are written to preferences and
                            // also passed into the new UserProfile.
                            int selfProficiency = ((profile != null) && (profile.getSelfProficiency() != null)) ? profile.getSelfProficiency() : -1;
                            int learningCommitment = ((profile != null) && (profile.getLearningCommitment() != null)) ? profile.getLearningCommitment() : -1;
                            String learningPurpose = ((profile != null) && (profile.getLearningPurpose() != null)) ? profile.getLearningPurpose() : "";

                            preference.setSelfDeclaredProficiencyLevel(selfProficiency);
                            preference.setLearningCommitment(learningCommitment);
                            preference.setLearningPurpose(learningPurpose);

                            // A successful status with no profile is handled as an error: the
                            // dialog closes, the generic server error for the status code is
                            // shown, and no session is stored.
                            if (profile == null) {
                                if (signingInDialog != null && signingInDialog.isShowing()) {
                                    signingInDialog.dismiss();
                                }
                                RetrofitUtils.showUserServerError(response.code(), false);
                                loginInProgress = false;
                                return;
                            }

                            // Builds the local profile from server fields, except that the email
                            // comes from the text field and the type is fixed to EMAIL_USER.
                            UserProfile userProfile = new UserProfile(profile.getUserId(), profile.getUsername(), profile.getNativeLanguage(),
                                    profile.getNativeScore(), profile.isFinishOnboard(), profile.isImportedFromParse(), profile.getFreeTrial(),
                                    profile.getNativeStrictness(), profile.getAcceptNotifications(), profile.getAcceptEmails(), emailText.getText().toString(),
                                    UserProfileType.EMAIL_USER, profile.isReferral(), profile.getReferredBy(), profile.getLocation(),
                                    profile.isBootstrap(), profile.getRegistrationDate(), selfProficiency, learningCommitment, learningPurpose);

                            preference.updateUserProfile(userProfile);
                            // The session info stores both tokens and uses the current wall-clock
                            // time in milliseconds as its timestamp.
                            preference.setUserSessionInfo(new UserSessionInfo(true, result.getSessionToken(), result.getRefreshToken(), System.currentTimeMillis()));

                            loginInProgress = false;
                            // Binds false under SHOW_INTRODUCING_PROFILE in the global context
                            // before navigating away.
                            GlobalContext.bind(GlobalContext.SHOW_INTRODUCING_PROFILE, false);
                            if (signingInDialog != null && signingInDialog.isShowing()) {
                                signingInDialog.dismiss();
                            }

                            // Hands off without the upgrade flag; LoginHelper then starts the
                            // launcher and finishes this activity.
                            if (loginHelper != null) {
                                loginHelper.login(userProfile, false);
                            }

                        } else if ((response.code() == 403) || (response.code() == 429)) {
                            // Statuses 403 and 429 get the blocking notice dialog instead of the
                            // generic error, and no failure analytics are recorded for them.
                            if (signingInDialog != null && signingInDialog.isShowing()) {
                                signingInDialog.dismiss();
                            }
                            AlertUtils.showInformOkDialog(EmailSignInScreenActivity.this, getResources().getString(R.string.user_block_message), getResources().getString(R.string.ok), response.body());
                        } else {
                            // Any other non-success status records a login failure tagged with its
                            // code, so a 500 is sent as "500", then shows the server error for
                            // that code.
                            AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
                            if (analyticsTracker != null) {
                                analyticsTracker.recordLoginFailure(UserProfileType.EMAIL_USER.name(), String.valueOf(response.code()));
                            }
                            if (signingInDialog != null && signingInDialog.isShowing()) {
                                signingInDialog.dismiss();
                            }

                            RetrofitUtils.showUserServerError(response.code(), false);
                        }
                        // Every branch reaches this line except the missing-profile one, which
                        // clears the flag itself before returning.
                        loginInProgress = false;
                    }

                    @Override
                    public void failure(Call<LoginResult> call, Throwable t) {
                        // A transport failure, with no HTTP response, records the login failure
                        // with an empty code, which separates it from server statuses.
                        RetrofitUtils.showFailureToast(t);
                        AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
                        if (analyticsTracker != null) {
                            analyticsTracker.recordLoginFailure(UserProfileType.EMAIL_USER.name(), "");
                        }
                        if (signingInDialog != null && signingInDialog.isShowing()) {
                            signingInDialog.dismiss();
                        }

                        loginInProgress = false;
                    }
                });
            }
        });

        final TextView forgotPasswordText = findViewById(R.id.forgot_password_text);
        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the link itself so the popup layout can be inflated against the link's
                // parent.
                showPasswordRecoveryDialog(forgotPasswordText);
            }
        });
    }

    /**
     * Builds and shows a new borderless recovery popup on each tap of the link. Its send button
     * checks the typed email, posts a recovery request, and closes the popup after a confirmation
     * only on success.
     */
    private void showPasswordRecoveryDialog(TextView view) {
        final Dialog passwordRecoveryDialog = new Dialog(this, R.style.Password_Dialog_No_Border);
        final LayoutInflater inflater = LayoutInflater.from(this);
        // The parent supplies layout parameters during inflation; attachToRoot false keeps the
        // popup view out of that parent so it can become the dialog's content.
        final ViewGroup root = (ViewGroup) view.getParent();
        View rootView = inflater.inflate(R.layout.password_recovery_popup, root, false);
        final EditText emailInput = rootView.findViewById(R.id.email_input_text);
        Button sendButton = rootView.findViewById(R.id.send_button);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // recoveryInProgress is an activity field, so this guard is shared by every popup
                // opened from this screen.
                if (recoveryInProgress) return;
                final String email = emailInput.getText().toString();
                if (!FormValidator.isValidEmail(email)) {
                    AlertUtils.showShortToast(getString(R.string.enter_valid_email));
                    return;
                }

                if (!NetworkUtils.isNetworkAvailable(true)) {
                    return;
                }

                recoveryInProgress = true;

                waitDialog.show();

                // Uses the regular client interface, not the no-session one used for login.
                UserServerClientConfig.getUserServerInterface().recoverPassword(email).enqueue(new CustomCallback<PasswordRecoverResult>() {
                    @Override
                    public void failure(Call<PasswordRecoverResult> call, Throwable t) {
                        // On transport failure the input is cleared and the popup stays open for
                        // another try.
                        recoveryInProgress = false;
                        emailInput.setText("");
                        RetrofitUtils.showFailureToast(t);
                        if (waitDialog != null && waitDialog.isShowing()) {
                            waitDialog.dismiss();
                        }
                    }

                    @Override
                    public void response(Call<PasswordRecoverResult> call, Response<PasswordRecoverResult> response) {
                        // Only a successful status closes the popup; every other status clears the
                        // input and leaves the popup open. A 404 means no account matched the
                        // email.
                        if (response.isSuccessful()) {
                            AlertUtils.showOkDialog(EmailSignInScreenActivity.this, getString(R.string.password_recovery_title), getString(R.string.email_sent_alert), null);
                            passwordRecoveryDialog.dismiss();
                        } else if (response.code() == 404) {
                            AlertUtils.showToast(getString(R.string.no_registered_account_found));
                            emailInput.setText("");
                        } else if ((response.code() == 403) || (response.code() == 429)) {
                            // Here the blocking notice receives the typed email as its final
                            // argument.
                            AlertUtils.showInformOkDialog(EmailSignInScreenActivity.this, getResources().getString(R.string.user_block_message), getResources().getString(R.string.ok), email);
                            emailInput.setText("");
                        } else {
                            RetrofitUtils.showUserServerError(response.code(), false);
                            emailInput.setText("");
                        }
                        // The flag and the wait dialog are reset after every HTTP response,
                        // whatever its status.
                        recoveryInProgress = false;
                        waitDialog.dismiss();
                    }
                });
            }
        });

        // The no-title feature is requested before setContentView, as Android requires for window
        // features.
        passwordRecoveryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        passwordRecoveryDialog.setContentView(rootView);
        // Tapping outside cancels the popup, but an in-flight request is not cancelled and its
        // callback still runs.
        passwordRecoveryDialog.setCanceledOnTouchOutside(true);
        passwordRecoveryDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to this screen re-enables the login button, even if an earlier request has not
        // yet called back.
        loginInProgress = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the block-mail request code is handled, and the support message toast appears for
        // any result code.
        if (requestCode == CommonActivityRequestCodes.USER_BLOCK_MAIL_SENT_REQUEST_CODE) {
            String message = getResources().getString(R.string.support_team_message);
            Toast.makeText(GlobalContext.getContext(), message, Toast.LENGTH_LONG).show();
        }
    }

}
