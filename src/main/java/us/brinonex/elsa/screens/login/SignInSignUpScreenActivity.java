/*
 * One screen serves both sign-in and sign-up, chosen by the "sign.in.screen.key" intent extra, for
 * email and Facebook accounts. Email sign-in posts the credentials and stores the returned profile
 * and session in this class. Email sign-up registers the account, then logs in through
 * EmailLoginCallback and EmailLoginPurchaseCallback. Facebook runs a chain: token, login, and on
 * 404 a Graph profile request and registration through FacebookProfileCallback and
 * FacebookRegistrationCallback, then login again and a second Graph request to build the stored
 * FacebookUserProfile. The flags loginInProgress, submitInProgress and facebookReady ignore repeat
 * taps while a request is pending, and the exit paths reset them.
 */
package us.brinonex.elsa.screens.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.widget.LoginButton;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.client.UserServerClientInterface;
import us.brinonex.elsa.api.user.server.model.Type;
import us.brinonex.elsa.api.user.server.model.post.AccountRegBody;
import us.brinonex.elsa.api.user.server.model.post.LoginBody;
import us.brinonex.elsa.api.user.server.model.receive.AccountRegResult;
import us.brinonex.elsa.api.user.server.model.receive.LoginResult;
import us.brinonex.elsa.api.user.server.model.receive.Profile;
import us.brinonex.elsa.config.DeviceConfig;
import us.brinonex.elsa.firebase.model.OnBoardingContent;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.global.RunTimeConfig;
import us.brinonex.elsa.notification.GenericNotificationBuilder;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.BranchReferralDLInfo;
import us.brinonex.elsa.prefs.model.OnBoardingUserStatus;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.retrofit.RetrofitUtils;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.dialogs.TodayLessonPopUpHelper;
import us.brinonex.elsa.screens.ftue.d0.FTUED0Helper;
import us.brinonex.elsa.screens.helper.InviteFriendHelper;
import us.brinonex.elsa.screens.helper.PasswordRecoveryHelper;
import us.brinonex.elsa.screens.helper.PurchaseHelper;
import us.brinonex.elsa.screens.helper.SuccessFailureCallback;
import us.brinonex.elsa.screens.iap.FreeTrialSubscription;
import us.brinonex.elsa.screens.iap.FreeTrialSubscriptionHelper;
import us.brinonex.elsa.screens.level.raffle.RaffleEventHelper;
import us.brinonex.elsa.screens.onboarding.OnBoardingHandler;
import us.brinonex.elsa.screens.onboarding.OnBoardingVersion;
import us.brinonex.elsa.screens.onboarding.OnBoardingVersionSelector;
import us.brinonex.elsa.screens.utils.CommonActivityRequestCodes;
import us.brinonex.elsa.user.FacebookUserProfile;
import us.brinonex.elsa.user.UserCacheCleaner;
import us.brinonex.elsa.user.UserProfile;
import us.brinonex.elsa.user.UserProfileType;
import us.brinonex.elsa.user.UserSessionInfo;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.FormValidator;
import us.brinonex.elsa.utils.NetworkUtils;
import us.brinonex.elsa.utils.StringUtils;

public class SignInSignUpScreenActivity extends ScreenBase {

    /**
     * Request code used when this screen opens a second copy of itself in sign-in mode from the
     * "already have an account" link.
     */
    public static final int SIGN_IN_SIGN_UP_SCREEN_KEY = 1;

    // User profile user already signed up.
    public static final int ALREADY_SIGNED_UP = 409;

    // Email user fields
    private EditText emailText;
    private EditText passwordText;
    private TextView loginButton;
    private TextView descriptionView;

    // Facebook login fields.
    private CallbackManager callbackManager;

    private LoginHelper loginHelper;
    private AnalyticsTracker analyticsTracker;

    private CustomProgressDialog progressDialog;
    private LinearLayout backButton;
    /**
     * Set by FacebookRegistrationCallback after an automatic Facebook signup. navigateAfterLogin
     * then sets the registration reminder and may open the free-trial screen, even when this
     * screen is in sign-in mode.
     */
    boolean purchaseRequested = false;
    /**
     * Read from the intent twice in onCreate: first with a sign-in default, then with a default
     * that depends on upgradeToPro.
     */
    private boolean signInMode = false;
    /**
     * Counts calls to loginWithFacebookToken. Once it reaches 3, a 404 stops starting an automatic
     * signup, shows the not-registered toast and resets the count to 0.
     */
    private int autoSignUpAttempts = 0;
    /**
     * False while a Facebook login or signup is running. The Facebook button's click handler does
     * nothing until a callback sets it back to true.
     */
    boolean facebookReady = true;

    private String lessonId, moduleId, location;
    /**
     * Chooses between the layout with inline email validation and the older layout with bottom
     * links. It is also passed to PasswordRecoveryHelper.
     */
    private boolean useNewLayout = true;
    /**
     * Guards email sign-in against repeat taps. It is cleared in both response paths of the login
     * call and again in onResume.
     */
    private boolean loginInProgress = false;
    /**
     * Guards email sign-up. It is cleared when validation or the network check fails, in
     * showSignUpError, and in handleEmailLoginFailure.
     */
    private boolean submitInProgress = false;
    private TextView invalidEmailText;
    private LinearLayout emailLayout;
    private LinearLayout invalidEmailIconLayout;
    private ImageView showHidePasswordIcon;
    private boolean isOnboardingGame;
    private boolean fromProfileScreen = false;
    private boolean upgradeToPro;
    private boolean redirectToD0;

    @Override
    public String getScreenIdentifier() {
        // The identifier follows the current mode, so analytics can tell the sign-in screen from
        // the sign-up screen.
        return signInMode ? "Elsa Sign In Screen" : "Elsa Sign Up Screen";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        lessonId = getIntent().getStringExtra("lesson.id.key");
        moduleId = getIntent().getStringExtra("module.id.key");
        location = getIntent().getStringExtra("location");
        final RunTimeConfig runTimeConfig = GlobalContext.get(GlobalContext.RUN_TIME_CONFIG);

        loginHelper = new LoginHelper(this);
        // The first read defaults to sign-in. It is read again further down, once upgradeToPro is
        // known.
        signInMode = getIntent().getBooleanExtra("sign.in.screen.key", true);
        upgradeToPro = getIntent().getBooleanExtra("upgrade.to.pro", false);
        isOnboardingGame = getIntent().getBooleanExtra("is.onboarding.game", false);
        fromProfileScreen = getIntent().getBooleanExtra("signin.from.profile.screen.key", false);
        redirectToD0 = getIntent().getBooleanExtra("redirect.to.d0", false);

        setContentView(R.layout.sign_in_screen_activity);

        emailText = findViewById(R.id.email_text);
        passwordText = findViewById(R.id.password_text);
        loginButton = findViewById(R.id.user_login_button);

        TextView desc = findViewById(R.id.tc_description);
        desc.setText(R.string.custom_popup_description);
        desc.setMovementMethod(LinkMovementMethod.getInstance());

        backButton = findViewById(R.id.back_button);
        // The back button is hidden only in sign-up mode during the onboarding game. The
        // new-layout setup below sets it again by mode.
        backButton.setVisibility((signInMode || !isOnboardingGame) ? View.VISIBLE : View.INVISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opened from the profile screen, back just closes this screen. Otherwise it
                // returns to the onboarding start screen, clearing the activities above it.
                if (fromProfileScreen) {
                    finish();
                } else {
                    Intent intent = new Intent(SignInSignUpScreenActivity.this, OnBoardingVersionSelector.getOnBoardingClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        });

        descriptionView = findViewById(R.id.sign_in_up_description);
        // When upgrading to Pro the mode defaults to sign-up and the description is blank.
        // Otherwise it defaults to sign-in and shows the free-account text.
        if (upgradeToPro) {
            signInMode = getIntent().getBooleanExtra("sign.in.screen.key", false);
            descriptionView.setText("");
        } else {
            signInMode = getIntent().getBooleanExtra("sign.in.screen.key", true);
            descriptionView.setText(R.string.create_a_free_account);
        }

        // In sign-in mode, the description shows the forced-logout message if preferences ask for
        // it; the message is then marked as shown and an analytics event is recorded. Otherwise
        // the description is emptied.
        if (signInMode) {
            String desk = "";
            Preference prefs = GlobalContext.get(GlobalContext.PREFS);
            if (prefs != null && prefs.showAutoLogoutMessage()) {
                desk = getString(R.string.sdk_force_logout_message);
                prefs.onAutoLogoutMessageShown();
                if (analyticsTracker != null) {
                    analyticsTracker.recordEvent(AnalyticsEvent.SDK_FORCE_LOGOUT_MESSAGE_SHOWN);
                }
            }
            descriptionView.setText(desk);
        }

        //Facebook register
        callbackManager = CallbackManager.Factory.create();
        setupFacebookLogin();

        if (useNewLayout) {
            TextView doItLaterText = findViewById(R.id.do_it_later);
            invalidEmailText = findViewById(R.id.tv_invalid_email);
            emailLayout = findViewById(R.id.ll_email);
            invalidEmailIconLayout = findViewById(R.id.ll_invalid_email_icon);

            LinearLayout showHidePasswordLayout = findViewById(R.id.ll_show_hide_password);
            showHidePasswordIcon = findViewById(R.id.iv_show_hide_password);
            showHidePasswordLayout.setOnClickListener(new SignInSignUpClickListener(this));
            AlertUtils.getCustomProgressDialog(this, getString(R.string.please_wait));
            // The form starts in the valid state, so no invalid-email marker shows until the user
            // types something.
            setEmailFieldValid(true);

            doItLaterText.setOnClickListener(new SignInSignUpSecondaryClickListener(this));

            TextView forgotPassword = findViewById(R.id.forgot_password_text);

            // Sign-in shows "forgot password" and hides "do it later". Sign-up shows "do it
            // later", hides "forgot password" and makes the back button invisible.
            if (signInMode) {
                backButton.setVisibility(View.VISIBLE);
                doItLaterText.setVisibility(View.GONE);
                forgotPassword.setVisibility(View.VISIBLE);
                forgotPassword.setOnClickListener(new SignInSignUpTextClickListener(this, forgotPassword));
                setupSignInScreen();
            } else {
                backButton.setVisibility(View.INVISIBLE);
                forgotPassword.setVisibility(View.GONE);
                doItLaterText.setVisibility(View.VISIBLE);
                setupSignUpScreen();
            }

        } else {
            setupBottomLinks();
        }

        if (analyticsTracker != null) {
            // The mode is recorded as "signin" or "signup" with the screen-shown event.
            analyticsTracker.recordOnBoardingEvent(AnalyticsEvent.ONBOARDING_SCREEN_SHOWN, signInMode ? "signin" : "signup");
        }
    }

    /**
     * Compares the field's current transformation with the shared password instance. Masked text
     * becomes readable and shows the eye icon; any other state goes back to masked with the hide
     * icon.
     */
    private void togglePasswordVisibility() {
        if (passwordText.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
            showHidePasswordIcon.setImageResource(R.drawable.ftue_show_password_eye_icon);
            passwordText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            showHidePasswordIcon.setImageResource(R.drawable.ftue_hide_password_eye_icon);
            passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    /**
     * Older layout: the email button opens a separate email sign-in or registration screen. The
     * other links cover skipping and switching to sign-in.
     */
    private void setupBottomLinks() {
        //Email login
        TextView emailSignInTextView = findViewById(R.id.email_sign_in_up_tag);
        LinearLayout linearLayout = findViewById(R.id.email_sign_in_up_layout);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent showEmaiLoginScreen = new Intent(SignInSignUpScreenActivity.this, signInMode ?
                        EmailSignInScreenActivity.class : EmailRegistrationScreenActivity.class);
                if (!signInMode) {
                    showEmaiLoginScreen.putExtra("upgrade.to.pro", upgradeToPro);
                    showEmaiLoginScreen.putExtra("user.native.language", getIntent().getStringExtra("user.native.language"));
                    // The split key joins into the same
                    // "on.boarding.game.native.speaker.percentage" key. -1 means no value was
                    // passed in.
                    showEmaiLoginScreen.putExtra("on.boarding.game.native.speaker.percentage", getIntent().getFloatExtra("on.boarding" +
                            ".game.native.speaker.percentage", -1f));
                }
                startActivity(showEmaiLoginScreen);
            }
        });

        TextView doItLaterText = findViewById(R.id.do_it_later);
        // "Do it later" is only shown in sign-up mode.
        doItLaterText.setVisibility(signInMode ? View.INVISIBLE : View.VISIBLE);
        doItLaterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Record analytics event
                if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null) {
                    GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).recordEvent(AnalyticsEvent.SIGN_UP_SCREEN_SKIP_BUTTON_PRESS);
                }
                //no content available
                if (GlobalContext.get(GlobalContext.PREFS) == null || GlobalContext.get(GlobalContext.PREFS).getContentPrefs() == null || !GlobalContext.get(GlobalContext.PREFS).getContentPrefs().isContentsAvailable()) {
                    // With no preferences, no content preferences, or no content available,
                    // skipping enables the lesson pop-up and continues through
                    // LoginHelper.login(). If content is available, the screen just closes.
                    new TodayLessonPopUpHelper().setEnablePopup(true);
                    new LoginHelper(SignInSignUpScreenActivity.this).login();
                } else {
                    finish();
                }
            }
        });

        //Already have account
        TextView alreadyHaveAccountTextView = findViewById(R.id.already_have_an_account);
        LinearLayout alreadyHaveAccountLayout = findViewById(R.id.already_have_an_account_layout);
        alreadyHaveAccountLayout.setVisibility(signInMode ? View.INVISIBLE : View.VISIBLE);
        alreadyHaveAccountTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Record analytics event
                if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null) {
                    GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).recordEvent(AnalyticsEvent.SIGN_UP_SCREEN_ALREADY_HAVE_ACCOUNT_BUTTON_PRESS);
                }
                // Opens a new copy of this screen in sign-in mode with a result request, carrying
                // the onboarding-game flag over.
                Intent showSignInScreen = new Intent(SignInSignUpScreenActivity.this, SignInSignUpScreenActivity.class);
                showSignInScreen.putExtra("sign.in.screen.key", true);
                showSignInScreen.putExtra("is.onboarding.game", isOnboardingGame);
                startActivityForResult(showSignInScreen, SIGN_IN_SIGN_UP_SCREEN_KEY);
            }
        });

        //Email sign in/up
        emailSignInTextView.setText(getString(signInMode ? R.string.sign_in_email : R.string.sign_up_email));
    }

    public void onTogglePasswordClick(View view) {
        togglePasswordVisibility();
    }

    /**
     * Opens the password recovery box at the given view. The same helper is used from the
     * incorrect-password dialog, anchored there on the description view.
     */
    public void onForgotPasswordClick(final TextView anchorView, View view) {
        PasswordRecoveryHelper passwordRecoveryHelper = new PasswordRecoveryHelper(this, useNewLayout);
        passwordRecoveryHelper.showPasswordRecoveryBox(anchorView);
    }

    /**
     * Skip: if content is available, the screen just closes. Otherwise the lesson pop-up is
     * enabled, and the free-trial screen opens when a Pro pop-up is configured; without one,
     * LoginHelper.login() runs.
     */
    public void onSkipClick(View view) {
        if (analyticsTracker != null) {
            analyticsTracker.recordEvent(AnalyticsEvent.SIGN_UP_SCREEN_SKIP_BUTTON_PRESS);
        }

        if (GlobalContext.get(GlobalContext.PREFS).getContentPrefs().isContentsAvailable()) {
            finish();
        } else {
            new TodayLessonPopUpHelper().setEnablePopup(true);
            if (FreeTrialSubscriptionHelper.Companion.getProPopup(this) != null) {
                openFreeTrialScreen();
            } else {
                new LoginHelper(this).login();
            }
        }
    }

    private void setupFacebookLogin() {
        final LoginButton facebookLoginButton = findViewById(R.id.fb_login_button);
        // Asks Facebook for the public profile and the email permission.
        facebookLoginButton.setPermissions("public_profile", "email");

        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<com.facebook.login.LoginResult>() {
            @Override
            public void onSuccess(com.facebook.login.LoginResult loginResult) {
                // A fresh login passes its token down the same path as an existing, still-valid
                // token.
                handleFacebookToken(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                // Cancel and error only re-enable the Facebook button and record a failure, as a
                // login failure in sign-in mode and as a signup failure in sign-up mode.
                facebookReady = true;
                if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null) {
                    if (signInMode) {
                        GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).recordLoginFailure(UserProfileType.FACEBOOK_USER.name(), "User Cancelled", true);
                    } else {
                        GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).recordSignUpFailure(UserProfileType.FACEBOOK_USER.name(), "User Cancelled", true);
                    }
                }
            }

            @Override
            public void onError(FacebookException exception) {
                facebookReady = true;
                if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null) {
                    if (signInMode) {
                        GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).recordLoginFailure(UserProfileType.FACEBOOK_USER.name(), exception.toString(), true);
                    } else {
                        GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).recordSignUpFailure(UserProfileType.FACEBOOK_USER.name(), exception.toString(), true);
                    }
                }
            }
        });

        //Facebook button click actions.
        TextView fbTagTextView = findViewById(R.id.fb_sign_in_up_tag);
        fbTagTextView.setText(getString(signInMode ? R.string.sign_in_fb : R.string.sign_up_fb));
        LinearLayout fbSignInUpLayout = findViewById(R.id.fb_sign_in_up_layout);
        fbSignInUpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until the running Facebook flow sets facebookReady back to
                // true.
                if (facebookReady) {
                    facebookReady = false;
                    AccessToken accessToken = AccessToken.getCurrentAccessToken();
                    // With no token or an expired token, the hidden SDK login button starts the
                    // Facebook login UI. Otherwise the current token is used directly.
                    if (accessToken == null || accessToken.isExpired()) {
                        facebookLoginButton.performClick();
                    } else {
                        handleFacebookToken(accessToken);
                    }

                    if (!signInMode) {
                        // Record analytics event.
                        if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null) {
                            Map<String, String> srcParamMap = new HashMap<String, String>();
                            srcParamMap.put("User Type", UserProfileType.FACEBOOK_USER.name());
                            GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).recordEventWithParams(AnalyticsEvent.SIGN_UP_BUTTON_PRESS, srcParamMap);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding is required so that the callback registered on the Facebook login button in
        // setupFacebookLogin receives the login result.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        // When the user returns from the blocked-account mail screen, a support-team toast is
        // shown.
        if (requestCode == CommonActivityRequestCodes.USER_BLOCK_MAIL_SENT_REQUEST_CODE) {
            Toast.makeText(GlobalContext.getContext(), getResources().getString(R.string.support_team_message), Toast.LENGTH_LONG).show();
        }
    }

    private void setupSignInScreen() {
        RunTimeConfig runTimeConfig = GlobalContext.get(GlobalContext.RUN_TIME_CONFIG);
        // A custom title is used only when the onboarding version is V4 and the content has a
        // non-empty sign-in title; otherwise the default string is used.
        final boolean showContent = (runTimeConfig != null && runTimeConfig.getOnBoardingVersion().equalsIgnoreCase(OnBoardingVersion.V4.getVersion()));
        OnBoardingContent content = OnBoardingHandler.getOnBoardingContent();
        String screenTitle = showContent && !StringUtils.isNullOrEmpty(content.getSigninScreenTitle()) ?
                content.getSigninScreenTitle() : getResources().getString(R.string.sign_in_continue_screen);
        descriptionView.setText(screenTitle);
        loginButton.setText(getResources().getString(R.string.signin_button_text));
        // Sign-in keeps one dialog in the field and reuses it for each attempt.
        progressDialog = AlertUtils.getCustomProgressDialog(this, getString(R.string.signing_in));
        final Preference preference = GlobalContext.get(GlobalContext.PREFS);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A tap while a login request is pending is ignored.
                if (loginInProgress) {
                    return;
                }

                String emailText = SignInSignUpScreenActivity.this.emailText.getText().toString();
                String passwordText = SignInSignUpScreenActivity.this.passwordText.getText().toString();

                // An invalid email marks the field and stops here. An invalid password shows a
                // toast. If there is no network, the click ends without a request.
                if (!FormValidator.isValidEmail(emailText)) {
                    setEmailFieldValid(false);
                    return;
                } else {
                    setEmailFieldValid(true);
                }
                if (!FormValidator.isValidPassword(passwordText)) {
                    AlertUtils.showShortToast(getString(R.string.password_validator));
                    return;
                }
                // Check network availability
                if (!NetworkUtils.isNetworkAvailable()) {
                    //Network not available.
                    return;
                }

                // The flag is set before the dialog and the request, so a second tap during the
                // call returns early.
                loginInProgress = true;
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }

                //Create login body
                UserServerClientInterface userServerInterface = UserServerClientConfig.getUserServerInterfaceNoSession();
                // The request reads the text fields again. It uses the NoSession interface, like
                // every login call in this class.
                Call<LoginResult> reg = userServerInterface.login(new LoginBody(
                        SignInSignUpScreenActivity.this.emailText.getText().toString(),
                        SignInSignUpScreenActivity.this.passwordText.getText().toString()));

                reg.enqueue(new CustomCallback<LoginResult>() {
                    @Override
                    public void failure(Call<LoginResult> call, Throwable e) {

                        // On a transport failure: a toast, a login-failure event, the dialog
                        // closed, and the flag cleared so the user can tap again.
                        RetrofitUtils.showFailureToast(e);
                        if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null) {
                            GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).recordLoginFailure(UserProfileType.EMAIL_USER.name(), "");
                        }
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        loginInProgress = false;
                    }

                    @Override
                    public void response(Call<LoginResult> call, Response<LoginResult> response) {
                        // Success follows the same steps as EmailLoginCallback: clean the cache,
                        // store the three answers, build the profile, store the session. Then it
                        // goes straight to loginHelper.login with no free-trial purchase.
                        if (response.isSuccessful()) {
                            LoginResult loginResult = response.body();

                            // Proficiency, learning commitment and learning purpose.
                            Profile profile = loginResult.getProfile();

                            UserCacheCleaner.cleanUserCacheData(profile != null ? profile.getUserId() : "", preference, true);

                            int selfProficiency = (profile != null && profile.getSelfProficiency() != null) ?
                                    profile.getSelfProficiency() : -1;
                            int learningCommitment = (profile != null && profile.getLearningCommitment() != null) ?
                                    profile.getLearningCommitment() : -1;
                            String learningPurpose = (profile != null && profile.getLearningPurpose() != null) ?
                                    profile.getLearningPurpose() : "";

                            preference.setSelfDeclaredProficiencyLevel(selfProficiency);
                            preference.setLearningCommitment(learningCommitment);
                            preference.setLearningPurpose(learningPurpose);

                            // A reply without a profile closes the dialog and shows the server
                            // error for the success code itself, for example 200.
                            if (profile == null) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                RetrofitUtils.showUserServerError(response.code(), false);
                                loginInProgress = false;
                                return;
                            }

                            UserProfile userProfile = new UserProfile(
                                    profile.getUserId(),                // User Id.
                                    profile.getUsername(),              //Username.
                                    profile.getNativeLanguage(),        //Native Language - Should allow user select.
                                    profile.getNativeScore(),           //Native score.
                                    profile.isFinishOnboard(),          //Onboard.
                                    profile.isImportedFromParse(),      //Imported from parse.
                                    profile.getFreeTrial(),             //Free trial.
                                    profile.getNativeStrictness(),      //Native strictness.
                                    profile.getAcceptNotifications(),   //Notifications.
                                    profile.getAcceptEmails(),          //E-Mails.
                                    SignInSignUpScreenActivity.this.emailText.getText().toString(), //E-Mail Id.
                                    UserProfileType.EMAIL_USER,         //User type.
                                    profile.isReferral(),               //isReferal.
                                    profile.getReferredBy(),            //Referral by.
                                    profile.getLocation(),
                                    profile.isBootstrap(),              //Bootstrap
                                    profile.getRegistrationDate(),      //Registration date.
                                    selfProficiency,                    // Proficiency
                                    learningCommitment,                 // Learning commitment
                                    learningPurpose                     // Learning purpose
                            );

                            preference.updateUserProfile(userProfile);
                            UserSessionInfo sessionState = new UserSessionInfo(true,
                                    loginResult.getSessionToken(),
                                    loginResult.getRefreshToken(),
                                    System.currentTimeMillis());
                            preference.setUserSessionInfo(sessionState);
                            // The flag and dialog are cleared before navigation, so the screen is
                            // usable if the user comes back to it.
                            loginInProgress = false;
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            // Sign-in never shows the introducing-profile screen; sign-up sets
                            // this from the onboarding-game flag.
                            GlobalContext.bind(GlobalContext.SHOW_INTRODUCING_PROFILE, false);

                            if (loginHelper != null) {
                                loginHelper.login(userProfile, false);
                            }
                        } else {
                            // An error code is recorded first. 403 and 429 show the blocked
                            // dialog, and the generic server error for the same code is shown
                            // after it as well.
                            if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null) {
                                GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).recordLoginFailure(UserProfileType.EMAIL_USER.name(), String.valueOf(response.code()));
                            }

                            if (response.code() == 403 || response.code() == 429) { //blocked this user
                                AlertUtils.showInformOkDialog(SignInSignUpScreenActivity.this, getResources().getString(R.string.user_block_message), getResources().getString(R.string.ok), response.body());
                            }

                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            RetrofitUtils.showUserServerError(response.code(), false);
                        }
                        // This runs after both branches, so no response leaves the button blocked.
                        loginInProgress = false;
                    }
                });
            }
        });
    }

    private void setupSignUpScreen() {
        RunTimeConfig runTimeConfig = GlobalContext.get(GlobalContext.RUN_TIME_CONFIG);
        boolean showContent = (runTimeConfig != null && runTimeConfig.getOnBoardingVersion().equalsIgnoreCase(OnBoardingVersion.V4.getVersion()));
        OnBoardingContent onBoardingContent = OnBoardingHandler.getOnBoardingContent();
        String screenTitle = showContent && !StringUtils.isNullOrEmpty(onBoardingContent.getSignupScreenTitle()) ?
                onBoardingContent.getSignupScreenTitle() : getResources().getString(R.string.register_screen);
        descriptionView.setText(screenTitle);
        loginButton.setText(getResources().getString(R.string.signup_button_text));

        // The native language comes from the stored onboarding status. The speaker percentage
        // comes from the intent, with the stored onboarding value as fallback.
        OnBoardingUserStatus onBoardingUserStatus = GlobalContext.get(GlobalContext.PREFS).getOnBoardingUserStatus();

        final String nativeLanguage = onBoardingUserStatus.getNativeLanguage();
        final float nativeSpeakerPercentage = getIntent().getFloatExtra("on.boarding.game." +
                "native.speaker.percentage", onBoardingUserStatus.getNativeSpeakerPercentage());


        // Email validity is checked whenever focus changes, but only when the field is not empty,
        // so an untouched field is never marked invalid.
        emailText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!emailText.getText().toString().equals("")) {
                    if (!FormValidator.isValidEmail(emailText.getText().toString())) {
                        setEmailFieldValid(false);
                    } else {
                        setEmailFieldValid(true);
                    }
                }
            }
        });

        // A non-empty password that fails validation gets an error on the field. A valid one
        // leaves the field as it is.
        passwordText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!passwordText.getText().toString().equals("")) {
                    if (!FormValidator.isValidPassword(passwordText.getText().toString())) {
                        passwordText.setError(getString(R.string.password_validator));
                    }
                }
            }
        });

        passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action submits like the button. Returning false leaves the
                // editor's default handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    registerWithEmail(emailText, passwordText, nativeLanguage, nativeSpeakerPercentage, upgradeToPro);
                }
                return false;
            }
        });

        //Email register interaction
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registerWithEmail(emailText, passwordText, nativeLanguage, nativeSpeakerPercentage, upgradeToPro);
            }
        });


    }

    /**
     * Registers an email account: guard, validate, check the network, record analytics, show a
     * dialog that cannot be cancelled, build the body, and send it. On success it logs in with the
     * same credentials through loginWithEmail.
     */
    private void registerWithEmail(final EditText emailETText, EditText passwordETText, String nativeLanguage, Float nativeSpeakerPercentage, final boolean isUpgradeToPro) {
        if (submitInProgress) {
            return;
        }
        // The flag is set before validation and cleared on each early return, so a failed check
        // does not lock the button.
        submitInProgress = true;

        if (!FormValidator.isFormValid(emailETText, passwordETText, this)) {
            submitInProgress = false;
            return;
        }
        // Check network availability.
        if (!NetworkUtils.isNetworkAvailable()) {
            submitInProgress = false;
            return;
        }

        // Record analytics event.
        if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null) {
            Map<String, String> srcParamMap = new HashMap<String, String>();
            srcParamMap.put("User Type", UserProfileType.EMAIL_USER.name());
            GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).recordEventWithParams(AnalyticsEvent.SIGN_UP_BUTTON_PRESS, srcParamMap);
        }

        final CustomProgressDialog progressDialog = AlertUtils.getCustomProgressDialog(SignInSignUpScreenActivity.this,
                getResources().getString(R.string.registering_account));
        progressDialog.setCancelable(false);
        progressDialog.show();

        UserServerClientInterface userServerInterface = UserServerClientConfig.getUserServerInterface();
        // The username sent is derived from the email text.
        String username = StringUtils.getUsernameFromEmailId(emailETText.getText().toString());

        final Preference preference = GlobalContext.get(GlobalContext.PREFS);

        //Get Branch data
        BranchReferralDLInfo branchReferralInfo = (preference != null) ? preference.getBranchReferralInfo() : null;
        // The Branch rules match the Facebook path: the device id and the raffle user id exist
        // only when referral info exists.
        final String referralId = branchReferralInfo != null ? branchReferralInfo.getReferralId() : null;

        // Device id for reg. Sent only when branch referral data exists
        final String deviceId = branchReferralInfo != null ? DeviceConfig.getDeviceIdForReg(this) : null;
        // Send user id for raffle event
        final String branchUserIdForRaffle = (branchReferralInfo != null) ? branchReferralInfo.getUserId() : null;

        // -1 means the value is unknown, so it is not sent.
        Float speakerPercentage = nativeSpeakerPercentage.floatValue() == -1.0F ? null : nativeSpeakerPercentage;

        // Send commitment, learning purpose, and self declared proficiency level only if pre signup questions are asked.
        Integer selfProficiencyLevel = (preference != null && preference.getSelfDeclaredProficiencyLevel() != -1) ?
                Integer.valueOf(preference.getSelfDeclaredProficiencyLevel()) :
                null;
        String learningPurpose = (preference != null && !StringUtils.isNullOrEmpty(preference.getLearningPurpose())) ?
                preference.getLearningPurpose() :
                null;
        // For example, a stored commitment of 3 is sent as 3, and -1 or no preferences is sent as
        // null. An empty learning purpose is also sent as null.
        Integer learningCommitment = (preference != null && preference.getLearningCommitment() != -1) ?
                Integer.valueOf(preference.getLearningCommitment()) :
                null;

        //Create body
        final AccountRegBody accountRegBody = new AccountRegBody(
                Type.BASIC.getType(),
                username,
                nativeLanguage,
                speakerPercentage,
                emailETText.getText().toString(),
                passwordETText.getText().toString(),
                true,
                referralId,
                deviceId,
                selfProficiencyLevel,
                learningPurpose,
                learningCommitment);

        // The session-bearing interface is used here, while the login calls use the NoSession one.
        Call<AccountRegResult> accountReg = userServerInterface.accountRegCall(accountRegBody);
        accountReg.enqueue(new CustomCallback<AccountRegResult>() {
            @Override
            public void failure(Call<AccountRegResult> call, Throwable e) {
                showSignUpError(-1, e, progressDialog, emailETText.getText().toString());
            }

            @Override
            public void response(Call<AccountRegResult> call, Response<AccountRegResult> response) {
                // 201 and 409 are let through besides any success code. With 409 the login that
                // follows decides the outcome: a wrong password there returns 401 and shows the
                // incorrect-password dialog.
                if (!response.isSuccessful() && response.code() != HttpURLConnection.HTTP_CREATED && response.code() != HttpURLConnection.HTTP_CONFLICT) {
                    showSignUpError(response.code(), null, progressDialog, emailETText.getText().toString());
                    return;
                }

                // The helper reads Branch data from the registration reply and returns it for the
                // signup event.
                BranchReferralDLInfo info = new InviteFriendHelper(SignInSignUpScreenActivity.this, preference).onSignUp(response.body());

                GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).recordSignUpEvent(UserProfileType.EMAIL_USER, null, info);

                // The registration dialog closes here; loginWithEmail opens its own "logging in"
                // dialog.
                progressDialog.cancel();
                // Enable content pop-up
                new TodayLessonPopUpHelper().setEnablePopup(true);
                if (preference != null) {
                    // A new account gets a freshly initialised FTUE D0 status.
                    preference.setFTUED0Status(FTUED0Helper.Companion.initFUED0Status());
                }

                //Sign In to get session tokens.
                GlobalContext.bind(GlobalContext.SHOW_INTRODUCING_PROFILE, isOnboardingGame);
                // The body's own email and password are used, so the login uses exactly what was
                // registered. submitInProgress stays true until the login fails.
                loginWithEmail(accountRegBody.getEmail(), accountRegBody.getPassword(), isUpgradeToPro);

                // The raffle report is sent only when there is no referral id but there is a
                // Branch user id.
                if (StringUtils.isNullOrEmpty(referralId) && !StringUtils.isNullOrEmpty(branchUserIdForRaffle)) {
                    // Report this user to raffle service
                    new RaffleEventHelper().onEventSignup(branchUserIdForRaffle, deviceId);
                }
            }
        });
    }

    /**
     * Ends a failed signup: clears the submit flag, closes the dialog if the screen is still open,
     * and records "Network Error" for -1 or the code otherwise. For example, -1 shows a toast from
     * the throwable, 403 shows the blocked dialog with the email, and 500 shows the generic server
     * error.
     */
    private void showSignUpError(int code, Throwable t, CustomProgressDialog progressDialog, String email) {
        submitInProgress = false;
        if (!isActivityClosed() && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
        if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null) {
            GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).recordSignUpFailure(UserProfileType.EMAIL_USER.name(),
                    (code == -1) ? "Network Error" : String.valueOf(code));
        }

        if (code == -1) {
            RetrofitUtils.showFailureToast(t);
        } else if (code == HttpURLConnection.HTTP_FORBIDDEN || code == 429) {
            AlertUtils.showInformOkDialog(this, getResources().getString(R.string.user_block_message),
                    getResources().getString(R.string.ok), email);
        } else {
            RetrofitUtils.showUserServerError(code, true);
        }
    }

    /**
     * The dialog text depends on the mode. Sign-in logs in with the token directly; sign-up asks
     * the Graph API for profile details first and then registers.
     */
    private void handleFacebookToken(AccessToken token) {
        final CustomProgressDialog progressDialog = AlertUtils.getCustomProgressDialog(this,
                getString(signInMode ? R.string.logging_in : R.string.registering));
        progressDialog.show();
        // Log user in
        if (signInMode) {
            loginWithFacebookToken(token, progressDialog, false);
        } else {
            requestFacebookDetails(token, progressDialog, false);
        }
    }

    /**
     * Each call increments autoSignUpAttempts. Example: tap in sign-in mode gives count 1, 404,
     * automatic signup; the login after it gives count 2, 404, signup again; the next gives count
     * 3, 404, the not-registered toast and a reset to 0.
     */
    void loginWithFacebookToken(final AccessToken token, final CustomProgressDialog progressDialog, final boolean afterRegistration) {
        autoSignUpAttempts++;
        LoginBody loginBody = new LoginBody(token.getToken());
        UserServerClientInterface userServerInterface = UserServerClientConfig.getUserServerInterfaceNoSession();
        Call<LoginResult> call = userServerInterface.login(loginBody);
        call.enqueue(new CustomCallback<LoginResult>() {
            @Override
            public void response(Call<LoginResult> call, Response<LoginResult> response) {
                if (response.isSuccessful()) {
                    // On success the cache is cleaned and a second Graph request builds the stored
                    // profile. afterRegistration becomes startFreeTrial.
                    LoginResult loginResult = response.body();

                    //Clean user cache data when user login
                    UserCacheCleaner.cleanUserCacheData((loginResult.getProfile() != null) ? loginResult.getProfile().getUserId() : "", GlobalContext.get(GlobalContext.PREFS), true);

                    //Fetch profile and store
                    fetchFacebookProfile(loginResult.getProfile(),
                            loginResult.getSessionToken(),
                            loginResult.getRefreshToken(),
                            afterRegistration, progressDialog);
                } else {
                    boolean showErrorMsg = true;
                    AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
                    // 403 and 429 show the blocked-account dialog. They still fall through to the
                    // cleanup below.
                    if (response.code() == HttpURLConnection.HTTP_FORBIDDEN || response.code() == 429) {  //blocked this user.
                        AlertUtils.showInformOkDialog(SignInSignUpScreenActivity.this, getResources().getString(R.string.user_block_message),
                                getResources().getString(R.string.ok), response.body());
                    } else if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                        // Account not found, so try to sign up with Facebook.
                        if (autoSignUpAttempts < 3) {
                            requestFacebookDetails(token, progressDialog, true);
                            // On the automatic-signup path, the dialog stays open and is handed on
                            // to the registration chain.
                            showErrorMsg = false;
                            if (analyticsTracker != null) {
                                analyticsTracker.recordEvent(AnalyticsEvent.LOGIN_FAILED_AUTO_SIGNUP);
                            }
                            // Show message box that Facebook account is not registered.
                        } else {
                            autoSignUpAttempts = 0;
                            AlertUtils.showToast(getString(R.string.fb_acc_not_registered));
                        }
                    } else if (response.code() == HttpURLConnection.HTTP_BAD_REQUEST) {
                        // 400 shows a generic toast and logs out of the Facebook SDK, so the next
                        // tap has no current token and opens the Facebook login UI.
                        AlertUtils.showToast(getString(R.string.something_went_wrong));
                        LoginManager.getInstance().logOut();
                    } else {
                        RetrofitUtils.showUserServerError(response.code(), false);
                    }

                    // Only the automatic-signup path skips this cleanup and the login-failure
                    // event.
                    if (showErrorMsg) {
                        if (progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }
                        if (analyticsTracker != null) {
                            GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).
                                    recordLoginFailure(UserProfileType.FACEBOOK_USER.name(), String.valueOf(response.code()));
                        }
                    }
                }//END OF ELSE
                // This is set in each response branch, including the automatic-signup one.
                facebookReady = true;
            }

            @Override
            public void failure(Call<LoginResult> call, Throwable e) {
                //Show a alert box and dismiss it.
                if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null) {
                    GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).recordLoginFailure(UserProfileType.FACEBOOK_USER.name(), "");
                }
                RetrofitUtils.showFailureToast(e);
                // A transport failure records a login failure, shows a toast, re-enables the
                // button and closes the dialog.
                facebookReady = true;
                progressDialog.cancel();
            }
        });//END OF CALLBACK
    }

    // Fetches the Facebook profile and registers the user with it.
    private void requestFacebookDetails(AccessToken token, CustomProgressDialog progressDialog, boolean afterRegistration) {
        GraphRequest request = GraphRequest.newMeRequest(token,
                new FacebookProfileCallback(this, token, progressDialog, afterRegistration));
        Bundle parameters = new Bundle();
        // Id, name and email are requested. FacebookProfileCallback reads only the name.
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Opens a dialog that cannot be cancelled and hands it to EmailLoginCallback, which closes it
     * on its error paths or through the purchase callback on success.
     */
    private void loginWithEmail(final String email, final String pass, final boolean isUpgradeToPro) {
        final CustomProgressDialog progressDialog = AlertUtils.getCustomProgressDialog(this,
                getResources().getString(R.string.logging_in));
        progressDialog.setCancelable(false);
        progressDialog.show();

        //Create login body
        LoginBody loginBody = new LoginBody(email, pass);
        UserServerClientInterface userServerInterface = UserServerClientConfig.getUserServerInterfaceNoSession();
        Call<LoginResult> call = userServerInterface.login(loginBody);
        call.enqueue(new EmailLoginCallback(this, email, isUpgradeToPro, progressDialog, pass));
    }

    /**
     * Closes the dialog, clears the submit flag and records a failure. In the incorrect-password
     * dialog, "yes" opens password recovery and "no" does nothing. In the generic dialog, "yes"
     * retries the same login and "no" returns to the onboarding start and closes this screen.
     */
    void handleEmailLoginFailure(final String email, final String password, final boolean isUpgradeToPro, boolean showPasswordErrorDialog, final CustomProgressDialog progressDialog) {
        progressDialog.dismiss();
        submitInProgress = false;
        if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null) {
            GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).recordLoginFailure(UserProfileType.EMAIL_USER.name(), "");
        }
        if (showPasswordErrorDialog) {
            AlertUtils.showYesNoDialog(SignInSignUpScreenActivity.this, getString(R.string.account_exists),
                    getString(R.string.incorrect_password), getString(R.string.reset_password), getString(R.string.try_again),
                    new AlertUtils.YesNoCallBack() {
                        @Override
                        public void onYesButtonPress() {
                            PasswordRecoveryHelper passwordRecoveryHelper = new PasswordRecoveryHelper(SignInSignUpScreenActivity.this, useNewLayout);
                            passwordRecoveryHelper.showPasswordRecoveryBox(descriptionView);
                        }

                        @Override
                        public void onNoButtonPress() {

                        }
                    });
        } else {
            AlertUtils.showYesNoDialog(SignInSignUpScreenActivity.this, getString(R.string.login_failed_title),
                    getString(R.string.login_failed_msg), new AlertUtils.YesNoCallBack() {
                        @Override
                        public void onYesButtonPress() {
                            loginWithEmail(email, password, isUpgradeToPro);
                        }

                        @Override
                        public void onNoButtonPress() {
                            Intent intentEnroll = new Intent(SignInSignUpScreenActivity.this, OnBoardingVersionSelector.getOnBoardingClass());
                            intentEnroll.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intentEnroll);
                            finish();
                        }
                    });
        }
    }

    private void fetchFacebookProfile(final Profile profile, final String sessionToken,
                                      final String refreshToken, final boolean startFreeTrial, final CustomProgressDialog progressDialog) {
        // The profile is fetched with the SDK's current token rather than the token passed to
        // loginWithFacebookToken.
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        GraphRequest.GraphJSONObjectCallback profileCallback = new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                if (object != null) {
                    try {
                        // Set proficiency, commitment and learning purpose.
                        int proficiency = (profile != null && profile.getSelfProficiency() != null) ? profile.getSelfProficiency() : -1;
                        int commitment = (profile != null && profile.getLearningCommitment() != null) ? profile.getLearningCommitment() : -1;
                        String purpose = (profile != null && profile.getLearningPurpose() != null) ? profile.getLearningPurpose() : "";
                        Preference preference = GlobalContext.get(GlobalContext.PREFS);
                        if (preference != null) {
                            preference.setSelfDeclaredProficiencyLevel(proficiency);
                            preference.setLearningCommitment(commitment);
                            preference.setLearningPurpose(purpose);
                        }

                        //Facebook
                        FacebookUserProfile fbUserProfile = new FacebookUserProfile(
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
                                object.isNull("email") ? null : object.getString("email"),
                                UserProfileType.FACEBOOK_USER,
                                profile.isReferral(),
                                profile.getReferredBy(),
                                profile.getLocation(),
                                profile.isBootstrap(),
                                profile.getRegistrationDate(),
                                object.isNull("name") ? null : object.getString("name"),
                                object.isNull("id") ? null : object.getString("id"),
                                null,
                                null,
                                proficiency,
                                commitment,
                                purpose);

                        // Only sign-up mode starts a fresh FTUE D0 status.
                        if (!signInMode && preference != null) {
                            preference.setFTUED0Status(FTUED0Helper.Companion.initFUED0Status());
                        }
                        // The introducing-profile screen is shown only for a sign-up that comes
                        // from the onboarding game.
                        GlobalContext.bind(GlobalContext.SHOW_INTRODUCING_PROFILE, (isOnboardingGame && !signInMode));

                        saveFacebookUserAndContinue(fbUserProfile, sessionToken, refreshToken, startFreeTrial, progressDialog);

                    } catch (JSONException je) {
                        progressDialog.cancel();
                        facebookReady = true;
                        AlertUtils.showToast(getString(R.string.something_went_wrong));
                    }
                } else if (response.getError() != null) {
                    // A Graph error closes the dialog, re-enables the button and shows a generic
                    // toast.
                    facebookReady = true;
                    progressDialog.cancel();
                    AlertUtils.showToast(getString(R.string.something_went_wrong));
                }
            }
        };

        GraphRequest request = GraphRequest.newMeRequest(accessToken, profileCallback);
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }


    /**
     * Stores the profile and a logged-in session when preferences exist. If startFreeTrial is set,
     * it first attempts the purchase; success and failure both go on to navigateAfterLogin.
     */
    private void saveFacebookUserAndContinue(final FacebookUserProfile profile, final String sessionToken,
                                             final String refreshToken, final boolean startFreeTrial, final CustomProgressDialog progressDialog) {
        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        if (preference != null) {
            preference.updateUserProfile(profile);
            UserSessionInfo sessionState = new UserSessionInfo(true, sessionToken, refreshToken, System.currentTimeMillis());
            preference.setUserSessionInfo(sessionState);
        }
        if (startFreeTrial) {
            PurchaseHelper.purchaseFreeTrial(new SuccessFailureCallback() {
                @Override
                public void onFailure() {
                    // Navigate to launcher activity.
                    navigateAfterLogin(profile, signInMode, progressDialog);
                }

                @Override
                public void onSuccess() {
                    // Navigate to launcher activity.
                    navigateAfterLogin(profile, signInMode, progressDialog);
                }
            });
        } else {
            navigateAfterLogin(profile, signInMode, progressDialog);
        }
    }

    /**
     * For example: in sign-in mode with purchaseRequested false there is no reminder and
     * LoginHelper logs in. In sign-up mode with a Pro pop-up configured, the reminder is set and
     * the free-trial screen opens. Without a pop-up, sign-up sets the reminder and then logs in.
     */
    private void navigateAfterLogin(FacebookUserProfile profile, boolean isSigningInScreen, CustomProgressDialog progressDialog) {
        if (!isActivityClosed() && progressDialog.isShowing()) {
            progressDialog.cancel();
        }

        // Set up notification reminder for a sign up, or when purchase is requested.
        if (!isSigningInScreen || purchaseRequested) {
            GenericNotificationBuilder.setNotificationForUserRegistration(this);
        }
        Object proPopup = FreeTrialSubscriptionHelper.Companion.getProPopup(this);
        if ((isSigningInScreen && !purchaseRequested) || proPopup == null) {
            loginHelper.login(profile, upgradeToPro, redirectToD0, lessonId, moduleId, location);
        } else {
            openFreeTrialScreen();
        }
    }

    // Continue to the free trial screen or the launcher after email login.
    void loginWithProfile(UserProfile userProfile, boolean isUpgradeToPro) {
        // This method sets the registration reminder on every call, unlike navigateAfterLogin,
        // which sets it only for sign-up or a requested purchase.
        GenericNotificationBuilder.setNotificationForUserRegistration(this);

        if (FreeTrialSubscriptionHelper.Companion.getProPopup(this) != null) {
            openFreeTrialScreen();
        } else {
            new LoginHelper(this).login(userProfile, isUpgradeToPro, redirectToD0, lessonId, moduleId, location);
        }
    }

    /**
     * Switches the email field between normal and invalid: the error text, the icon and the
     * background change together.
     */
    private void setEmailFieldValid(boolean flag) {
        if (flag) {
            invalidEmailText.setVisibility(View.GONE);
            invalidEmailIconLayout.setVisibility(View.INVISIBLE);
            emailLayout.setBackground(getResources().getDrawable(R.drawable.ftue_signin_credential_bg));
        } else {
            invalidEmailText.setVisibility(View.VISIBLE);
            invalidEmailIconLayout.setVisibility(View.VISIBLE);
            emailLayout.setBackground(getResources().getDrawable(R.drawable.ftue_invalid_email_bg));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // RESULT_OK is set with an empty intent for whichever screen started this one.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Forwards the upgrade, D0 redirect, lesson, module and location extras to the free-trial
     * screen, then closes this screen.
     */
    private void openFreeTrialScreen() {
        Intent intent = new Intent(SignInSignUpScreenActivity.this, FreeTrialSubscription.class);
        intent.putExtra("upgrade.to.pro", upgradeToPro);
        intent.putExtra("redirect.to.d0", redirectToD0);
        intent.putExtra("lesson.id.key", lessonId);
        intent.putExtra("module.id.key", moduleId);
        intent.putExtra("location", location);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears loginInProgress on every resume, so a sign-in that was pending when the user left
        // does not block the button.
        loginInProgress = false;
    }
}
