/*
 * Runs a welcome layout followed by a pager of onboarding question pages that cannot be swiped,
 * then starts or reuses a user session and opens the trial screen. The welcome layout and the
 * pager swap places with paired slide animations, and currentPage follows the pager position, with
 * -1 meaning the welcome layout is showing. The onboarding version in runTimeConfig picks the
 * pager: the V4_2 adapter with six pages or the V4 adapter with three. Page-change listeners drive
 * the progress bar, skip button and analytics. Picking a native language saves it, sets a reset
 * flag and restarts the activity with "isLanguageSelected", which reopens the pager at the
 * proficiency page. The final step either logs in a guest or host, or reuses a stored session
 * token, then saves onboarding status, sends an account upgrade and launches TrialActivity.
 */
package us.brinonex.elsa.screens.onboarding.v2;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.client.UserServerClientInterface;
import us.brinonex.elsa.api.user.server.model.post.AccountUpgradeBody;
import us.brinonex.elsa.api.user.server.model.post.HostLoginBody;
import us.brinonex.elsa.api.user.server.model.receive.AccountUpgradeResult;
import us.brinonex.elsa.api.user.server.model.receive.LoginResult;
import us.brinonex.elsa.api.user.server.model.receive.Profile;
import us.brinonex.elsa.config.DeviceConfig;
import us.brinonex.elsa.firebase.FirebaseRemoteConfigKeyFetcher;
import us.brinonex.elsa.global.ElsaApplication;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.global.RunTimeConfig;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.OnBoardingUserStatus;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.retrofit.RetrofitUtils;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.ftue.d0.FTUED0Helper;
import us.brinonex.elsa.screens.helper.GenericAPIChecker;
import us.brinonex.elsa.screens.helper.GoogleAdvertiserIdFirebaseTokenPatcher;
import us.brinonex.elsa.screens.login.SignInSignUpScreenActivity;
import us.brinonex.elsa.screens.onboarding.ElsaIntroductionAndOnBoardingScreenActivity;
import us.brinonex.elsa.screens.onboarding.OnBoardingHandler;
import us.brinonex.elsa.screens.onboarding.OnBoardingVersion;
import us.brinonex.elsa.screens.onboarding.TrialActivity;
import us.brinonex.elsa.screens.widget.ProgressBarAnimation;
import us.brinonex.elsa.user.Language;
import us.brinonex.elsa.user.UserCacheCleaner;
import us.brinonex.elsa.user.UserProfile;
import us.brinonex.elsa.user.UserProfileType;
import us.brinonex.elsa.user.UserSessionInfo;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.NetworkUtils;
import us.brinonex.elsa.utils.StringUtils;

public class ElsaOnBoardingV2BaseScreenActivity extends ScreenBase implements View.OnClickListener, SelectNativeLanguageFragment.OnLanguageSelected {

    /**
     * Page indices for the three-page V4 pager: native language, proficiency, timer.
     */
    public static final int STEP_NATIVE_LANGUAGE_V4 = 0;
    public static final int PROFICIENCY_LEVEL_SCREEN_V4 = 1;
    public static final int TIMER_SCREEN_V4 = 2;

    /**
     * Page indices for the six-page V4_2 pager. recordScreenEvent also uses these numbers for V4
     * and maps the first three to V4 screen names.
     */
    public static final int INTRODUCTION_SCREEN_POSITION = 0;
    public static final int WHY_ENGLISH_SCREEN_POSITION = 1;
    public static final int NATIVE_LANGUAGE_SCREEN_POSITION = 2;
    public static final int PROFICIENCY_LEVEL_SCREEN_POSITION = 3;
    public static final int PRACTICE_GOAL_SCREEN_POSITION = 4;
    public static final int TIMER_SCREEN_POSITION = 5;

    /**
     * Progress bar targets for the V4_2 pages. The V4 proficiency page uses the literal 25
     * instead.
     */
    public static final int PROGRESS_WHY_ENGLISH_SCREEN = 0;
    public static final int PROGRESS_NATIVE_LANGUAGE_SCREEN = 20;
    public static final int PROGRESS_PROFICIENCY_LEVEL_SCREEN = 40;
    public static final int PROGRESS_PRACTICE_GOAL_SCREEN = 80;

    private ViewPagerCustom viewPager;
    private FragmentPagerAdapter pagerAdapter;
    /**
     * -1 while the welcome layout is showing and the pager is hidden. setDisplayPage, showNextPage
     * and goToPreviousPage keep it equal to the pager's current item.
     */
    private int currentPage = -1;
    private View backOnTopView;
    private TextView skipButton;
    private ImageView backArrow;
    private RoundCornerProgressBar progressBar;
    private ProgressBarAnimation progressBarAnimation;
    /**
     * Kept so each pager setup can remove the listener it added before. initOnBoardingPager runs
     * again on every Get Started tap, and without this listeners would pile up.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * These three come from GlobalContext in initViews and may be null, so most uses check them
     * first.
     */
    private Preference preference;
    private AnalyticsTracker analyticsTracker;
    private RunTimeConfig runTimeConfig;

    // Welcome layout shown before the onboarding pager.
    private ViewGroup pronunciationLayout;

    // Send account update API call.
    private void sendAccountUpgrade(float nativeSpeakerPercentage) {
        // Nothing is sent without a stored session token. openTrialScreen calls this after a guest
        // login has saved one, or when a session already existed.
        if (!hasSessionToken() || preference == null) {
            return;
        }

        GenericAPIChecker apiChecker = new GenericAPIChecker(this);
        apiChecker.doStatusCheck(true);

        AccountUpgradeBody accountUpgradeBody;

        String nativeLanguageName = preference.getMotherTongue();
        UserServerClientInterface userServerClientInterface = UserServerClientConfig.getUserServerInterface();

        // Get learning purpose and commitment
        Integer learningCommitment = null;
        String learningPurpose = null;

        // The upgrade is sent only when a mother tongue is saved and a proficiency has been
        // declared (-1 means undeclared). Purpose and commitment are included only for V4_2, and a
        // commitment of -1 becomes null.
        if (nativeLanguageName != null && preference.getSelfDeclaredProficiencyLevel() != -1) {
            learningPurpose = isV42Onboarding() ? preference.getLearningPurpose() : null;
            learningCommitment = (isV42Onboarding() && preference.getLearningCommitment() != -1)?
                    preference.getLearningCommitment() : null;

            // -1 means no native-speaker percentage, so the constructor without that field is
            // used.
            if (nativeSpeakerPercentage != -1) {
                accountUpgradeBody = new AccountUpgradeBody(nativeLanguageName,
                        Integer.valueOf(preference.getSelfDeclaredProficiencyLevel()), Float.valueOf(nativeSpeakerPercentage), learningPurpose, learningCommitment);
            } else {
                accountUpgradeBody = new AccountUpgradeBody(nativeLanguageName,
                        Integer.valueOf(preference.getSelfDeclaredProficiencyLevel()), learningPurpose, learningCommitment);
            }

            // Fire and forget: both callbacks are empty, so the result is ignored and a failed
            // upgrade is not retried.
            userServerClientInterface.accountUpgradeCall(accountUpgradeBody).enqueue(new retrofit2.Callback<AccountUpgradeResult>() {
                @Override
                public void onResponse(@NotNull Call<AccountUpgradeResult> call, @NotNull Response<AccountUpgradeResult> response) {
                }

                @Override
                public void onFailure(@NotNull Call<AccountUpgradeResult> call, @NotNull Throwable t) {
                }
            });
        }
    }

    // Set right color for status bar
    private void updateStatusBarColor(int id) {

        // Runs only on API 23 and above. setSystemUiVisibility replaces the whole flag set with
        // just the light-status-bar flag, giving dark status bar icons on the given color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(getResources().getColor(id, getTheme()));
        }
    }

    @Override
    public void onLanguageSelected(Language selectedLanguage) {
        // Analytics are logged only when a tracker exists, but the language change below always
        // happens.
        String eventValue = selectedLanguage.getLanguage();
        if (analyticsTracker != null) {
            // Log language selected
            Map<String, String> eventAttributes = new HashMap<>();
            eventAttributes.put("Screen Id", "nativelanguage");
            eventAttributes.put("Onboarding Version", OnBoardingHandler.getOnBoardingVersion());
            eventAttributes.put("Question", "Native Language");
            eventAttributes.put("Answer", eventValue);

            analyticsTracker.recordEventWithParams(AnalyticsEvent.ONBOARDING_QUESTION_ANSWERED, eventAttributes);

            // Submit analytics Firebase to monitor user_language
            analyticsTracker.setFirebaseUserProperty("user_language", eventValue);
        }

        // Ends in restartActivityWithLanguage, so this activity instance finishes here.
        changeMotherTongue(selectedLanguage.getLanguage());
    }

    // Change mother tongue of the current user.
    private void changeMotherTongue(String language) {
        // Get language code by selected language name.
        String motherTongueCode = Language.getCodeByName(language);

        // Update mother tongue in the user preference.
        if (preference != null) {
            // The language name is stored, not its code. The reset flag is what
            // restoreDisplayPageAfterLanguageChange checks after the restart to jump back into the
            // pager.
            preference.saveMotherTongue(language);
            // Need to reset the app to reflects change.
            preference.setResetAppToUpdateLanguage(true);
        }

        // Update app language.
        ElsaApplication.updateAppLanguage(this, motherTongueCode);

        // Restart activity with updated language.
        restartActivityWithLanguage();
    }

    @Override
    public String getScreenIdentifier() {
        return "Elsa Introduction And On Boarding Screen Version 2";
    }

    @Override
    public void onBackPressed() {
        // System back never leaves directly. goToPreviousPage steps back through the pager, then
        // to the welcome layout, and calls super only when currentPage is already -1.
        goToPreviousPage();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The top back view behaves exactly like system back.
        if (id == R.id.back_on_top_screen) {
            onBackPressed();
        } else if (id == R.id.tv_skip) {
            // Track skip button press
            if (analyticsTracker != null) {
                // The skip event is always tagged with the "timer" screen id, and then skip
                // follows the same path as finishing the last page.
                analyticsTracker.recordOnBoardingEvent(AnalyticsEvent.ONBOARDING_SKIP_BUTTON_PRESSED, "timer");
            }

            startGuestSession();
        }
    }

    /**
     * INVISIBLE keeps the view's layout space, so the surrounding layout does not shift.
     */
    private void setBackOnTopVisible(boolean visible) {
        if (backOnTopView != null) {
            backOnTopView.setVisibility(visible ? View.VISIBLE: View.INVISIBLE);
        }
    }

    private void updateProgress(int mProgress) {

        // The status bar color is applied for every version except V4_2.
        if (runTimeConfig != null && !runTimeConfig.getOnBoardingVersion().equals(OnBoardingVersion.V4_2.getVersion())) {
            updateStatusBarColor(R.color.advanced_sound_game_toggle_selected_color);
        }

        // The arrow image depends on the version. Both pager setups hide the arrow, and this call
        // shows it again on later pages.
        backArrow.setImageResource(isV42Onboarding()? R.drawable.selector_arrow_back_top : R.drawable.ftue_native_back_arrow);
        backArrow.setVisibility(View.VISIBLE);

        progressBar.setVisibility(View.VISIBLE);
        // Animates from the current value to the target over 400 ms only when they differ. For
        // example, going from why-English (0) to native language (20) animates 0 to 20, while
        // selecting a page with the same target leaves the bar alone.
        if (progressBar.getProgress() != mProgress) {
            progressBarAnimation.applyAnimation(progressBar.getProgress(), mProgress);
            progressBarAnimation.setDuration(400);
            progressBar.startAnimation(progressBarAnimation);
        }
    }

    /**
     * With isNext true, the pager slides out to the right and the welcome layout slides in from
     * the left; this is the path back to welcome. With false, the welcome layout slides out left
     * and the pager slides in from the right, as after Get Started.
     */
    private void slideToPage(boolean isNext) {
        if (viewPager == null || pronunciationLayout == null) {
            return;
        }

        Techniques postSlide = isNext ? Techniques.SlideOutRight : Techniques.SlideOutLeft;
        Techniques preSlide = isNext ? Techniques.SlideInLeft : Techniques.SlideInRight;

        final View postSlideView = isNext ? viewPager : pronunciationLayout;
        final View preSlideView = isNext ? pronunciationLayout : viewPager;

        // The back view is shown only while the pager is the view coming in.
        setBackOnTopVisible(!isNext);

        YoYo.with(postSlide)
                .duration(getResources().getInteger(R.integer.on_boarding_animation_time))
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        // The outgoing view stays visible while it animates and is removed from
                        // layout (GONE) once its slide ends.
                        postSlideView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        postSlideView.setVisibility(View.GONE);

                        // Reaching the welcome layout again is logged as the get-started screen
                        // being shown.
                        if (isNext && analyticsTracker != null) {
                            analyticsTracker.recordOnBoardingEvent(AnalyticsEvent.ONBOARDING_SCREEN_SHOWN, "getstartedscreen");
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                })
                .playOn(postSlideView);

        YoYo.with(preSlide)
                .duration(getResources().getInteger(R.integer.on_boarding_animation_time))
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        preSlideView.setVisibility(View.VISIBLE);

                        // When the welcome layout comes in, the skip button and progress bar are
                        // hidden. When the pager comes in, it jumps without animation to page 0
                        // and resets currentPage to 0, so the pager always restarts at its first
                        // page.
                        if (isNext) {
                            showSkipButton(false);
                            progressBar.setVisibility(View.INVISIBLE);
                        } else {
                            setDisplayPage(INTRODUCTION_SCREEN_POSITION, false);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Once the pager has slid in, V4_2 hides the progress bar and arrow for
                        // its introduction page, while other versions show the bar at 0. The first
                        // page's screen event is recorded here directly.
                        if (!isNext) {
                            String gaScreenId;
                            if (isV42Onboarding()) {
                                // Hide progress bar and back arrow
                                hideProgressBarAndBackArrow();

                                gaScreenId = "elsaintroduction";
                            } else {
                                updateProgress(0);

                                gaScreenId = "nativelanguage";
                            }
                            if (analyticsTracker != null) {
                                analyticsTracker.recordOnBoardingEvent(AnalyticsEvent.ONBOARDING_SCREEN_SHOWN, gaScreenId);
                            }
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                })
                .playOn(preSlideView);
    }

    /**
     * True only for a non-empty session token in the stored session info.
     */
    private boolean hasSessionToken() {
        return (preference != null
                && preference.getUserSessionInfo() != null
                && !StringUtils.isNullOrEmpty(preference.getUserSessionInfo().getSessionToken()));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elsa_welcome_start_using_ver2);
        // initViews decides between the welcome layout and the pager from the launching intent.
        initViews();
    }

    private void initOnBoardingPager() {

        // Both branches hide the back arrow. updateProgress makes it visible again when a page
        // with progress is selected.
        if (StringUtils.equals(runTimeConfig.getOnBoardingVersion(), OnBoardingVersion.V4_2.getVersion())) {
            backArrow.setVisibility(View.GONE);
            setupPagerV4_2();
        } else {
            backArrow.setVisibility(View.GONE);
            setupPagerV4();
        }
    }

    private void recordScreenEvent(int position) {
        if (analyticsTracker != null) {
            // Positions 0 to 2 record different screen ids per version. For example, position 1 is
            // "whyenglish" in V4_2 and "profiencyscreen" in V4. Positions 3 to 5 record only in
            // V4_2, since the V4 pager has no such pages. The ids are analytics values and are
            // used as spelled.
            switch (position) {
                case INTRODUCTION_SCREEN_POSITION:
                    analyticsTracker.recordOnBoardingEvent(AnalyticsEvent.ONBOARDING_SCREEN_SHOWN, isV42Onboarding() ? "elsaintroduction" : "nativelanguage");
                    break;

                case WHY_ENGLISH_SCREEN_POSITION:
                    analyticsTracker.recordOnBoardingEvent(AnalyticsEvent.ONBOARDING_SCREEN_SHOWN, isV42Onboarding() ? "whyenglish" : "profiencyscreen");
                    break;

                case NATIVE_LANGUAGE_SCREEN_POSITION:
                    analyticsTracker.recordOnBoardingEvent(AnalyticsEvent.ONBOARDING_SCREEN_SHOWN, isV42Onboarding() ? "nativelanguage" : "timer");
                    break;

                case PROFICIENCY_LEVEL_SCREEN_POSITION:
                    if (isV42Onboarding()) {
                        analyticsTracker.recordOnBoardingEvent(AnalyticsEvent.ONBOARDING_SCREEN_SHOWN, "profiencyscreen");
                    }
                    break;

                case PRACTICE_GOAL_SCREEN_POSITION:
                    if (isV42Onboarding()) {
                        analyticsTracker.recordOnBoardingEvent(AnalyticsEvent.ONBOARDING_SCREEN_SHOWN, "practicegoal");
                    }
                    break;
                case TIMER_SCREEN_POSITION:
                    if (isV42Onboarding()) {
                        analyticsTracker.recordOnBoardingEvent(AnalyticsEvent.ONBOARDING_SCREEN_SHOWN, "timer");
                    }
                    break;

                default:
                    break;
            }
        }
    }

    private void setupPagerV4() {
        // Three pages, matching the STEP_NATIVE_LANGUAGE_V4 to TIMER_SCREEN_V4 indices.
        pagerAdapter = new OnBoardingPagerAdapterV4(getSupportFragmentManager(),
                3);
        if (viewPager != null) {
            // Starts at page 0 because the pager has just been given an adapter.
            currentPage = INTRODUCTION_SCREEN_POSITION;
            viewPager.setAdapter(pagerAdapter);
            // Swiping is disabled so pages change only through setDisplayPage and showNextPage,
            // which keeps currentPage in step with the pager.
            viewPager.setEnableSwipe(false);
            // Removes the listener from any earlier setup before adding the new one.
            viewPager.removeOnPageChangeListener(pageChangeListener);
            viewPager.addOnPageChangeListener(pageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Page 0 targets 0 and page 1 targets 25. The timer page (2) leaves the bar
                    // where it was.
                    if (position == STEP_NATIVE_LANGUAGE_V4) {
                        updateProgress(PROGRESS_WHY_ENGLISH_SCREEN);
                    } else if (position == PROFICIENCY_LEVEL_SCREEN_V4) {
                        updateProgress(25);
                    }

                    // The skip button is hidden on every page change. Nothing in this class shows
                    // it, so any showing is done through the public showSkipButton.
                    showSkipButton(false);
                    recordScreenEvent(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    private void setupPagerV4_2() {
        // Six pages, matching the position constants 0 to 5.
        pagerAdapter = new OnBoardingPagerAdapterV4_2(getSupportFragmentManager(), 6);
        if (viewPager != null) {
            currentPage = INTRODUCTION_SCREEN_POSITION;
            viewPager.setAdapter(pagerAdapter);
            viewPager.setEnableSwipe(false);
            viewPager.removeOnPageChangeListener(pageChangeListener);
            viewPager.addOnPageChangeListener(pageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // The introduction page hides the bar and arrow. The timer page (5) falls to
                    // default and keeps the previous target of 80.
                    switch (position) {
                        case INTRODUCTION_SCREEN_POSITION:
                            // Hide progress bar and back arrow
                            hideProgressBarAndBackArrow();
                            break;
                        case WHY_ENGLISH_SCREEN_POSITION:
                            updateProgress(PROGRESS_WHY_ENGLISH_SCREEN);
                            break;

                        case NATIVE_LANGUAGE_SCREEN_POSITION:
                            updateProgress(PROGRESS_NATIVE_LANGUAGE_SCREEN);
                            break;

                        case PROFICIENCY_LEVEL_SCREEN_POSITION:
                            updateProgress(PROGRESS_PROFICIENCY_LEVEL_SCREEN);
                            break;

                        case PRACTICE_GOAL_SCREEN_POSITION:
                            updateProgress(PROGRESS_PRACTICE_GOAL_SCREEN);
                            break;

                        default:
                            break;
                    }

                    showSkipButton(false);
                    recordScreenEvent(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    private void initViews() {

        // These globals are fetched once here and reused for the life of the activity.
        preference = GlobalContext.get(GlobalContext.PREFS);
        analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);

        runTimeConfig = GlobalContext.get(GlobalContext.RUN_TIME_CONFIG);

        // Find views.
        pronunciationLayout = (ViewGroup) findViewById(R.id.pronunciation_layout);

        backOnTopView = findViewById(R.id.back_on_top_screen);
        backOnTopView.setOnClickListener(this);

        skipButton = (TextView) findViewById(R.id.tv_skip);
        skipButton.setOnClickListener(this);

        viewPager = (ViewPagerCustom) findViewById(R.id.view_pager);

        backArrow = findViewById(R.id.iv_back);

        progressBar = (RoundCornerProgressBar) findViewById(R.id.screen_progress_bar);
        progressBarAnimation = new ProgressBarAnimation(progressBar);

        findViewById(R.id.btn_next_step).setOnClickListener(new OnBoardingTapForwarder(this));

        // Set click listener for bottom text.
        TextView bottomText = (TextView) findViewById(R.id.tv_bottom_text);
        bottomText.setOnClickListener(
                new OnBoardingClickForwarder(this));

        // Set by restartActivityWithLanguage after a native language is picked. A fresh launch has
        // no extra and shows the welcome layout.
        boolean isLanguageSelected = getIntent().getBooleanExtra("isLanguageSelected", false);

        // Update views based on language selection.
        if (isLanguageSelected) {
            setBackOnTopVisible(true);
            progressBar.setVisibility(View.VISIBLE);
            pronunciationLayout.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            // Initialize on boarding pager.
            initOnBoardingPager();
            // Set original page after the screen is updated.
            restoreDisplayPageAfterLanguageChange();
        } else {
            // On the welcome path currentPage stays -1, so system back leaves the activity.
            setBackOnTopVisible(false);
            showSkipButton(false);
            progressBar.setVisibility(View.INVISIBLE);
            pronunciationLayout.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);

            if (analyticsTracker != null) {
                analyticsTracker.recordOnBoardingEvent(AnalyticsEvent.ONBOARDING_SCREEN_SHOWN, "getstartedscreen");
            }
        }

        // If session expired, we should show sign in to the user.
        if (preference != null && preference.showAutoLogoutMessage()) {
            startActivity(new Intent(this, SignInSignUpScreenActivity.class));
        }
    }

    private boolean isV42Onboarding() {
        // False when runTimeConfig is missing, so that case takes the V4 paths.
        return (runTimeConfig != null) && StringUtils.equals(runTimeConfig.getOnBoardingVersion(), OnBoardingVersion.V4_2.getVersion());
    }

    // Create guest session.
    private void createGuestSession() {
        // The non-cancelable dialog blocks input until a callback dismisses it.
        final CustomProgressDialog progressDialog = AlertUtils.getCustomProgressDialog(this, getString(R.string.creating_guest_session));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Create guest session.
        UserServerClientInterface userServerClientInterface = UserServerClientConfig.getUserServerInterfaceNoSession();

        // The remote config flag "flag_guest_purchase" picks a host login keyed by the
        // registration device id. Without the flag, or without remote config, a plain guest login
        // is made.
        boolean isHost = (GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG) != null) &&
                GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG).getBoolean("flag_guest_purchase");

        Call<LoginResult> call = (!isHost) ? userServerClientInterface.loginGuest() :
                userServerClientInterface.loginHost(new HostLoginBody(DeviceConfig.getDeviceIdForReg(this)));

        call.enqueue(new CustomCallback<LoginResult>() {
            @Override
            public void response(Call<LoginResult> call, Response<LoginResult> response) {
                // If the activity is destroyed then we should not perform any more operations.
                if (!isActivityClosed() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Successfully created guest session.
                if (response.isSuccessful()) {
                    if (analyticsTracker != null) {
                        analyticsTracker.recordEvent(AnalyticsEvent.ON_GUEST_ACCOUNT_CREATION_SUCCESSFUL);
                    }

                    LoginResult result = response.body();
                    Profile profile = (result != null) ? result.getProfile() : null;
                    // This isHost comes from the server's profile, not the remote config flag
                    // above. It sets both the session kind and the profile's user type.
                    boolean isHost = (profile != null) && profile.isHost();

                    // Clean all the data
                    UserCacheCleaner.cleanUserCacheData(profile != null ? profile.getUserId() : "", preference);

                    // Save the user session
                    if (result != null) {
                        // The session is saved only when the body exists. The timestamp records
                        // when the tokens were received.
                        preference.setUserSessionInfo(new UserSessionInfo(isHost,
                                result.getSessionToken(), result.getRefreshToken(), System.currentTimeMillis()));
                    }

                    // Save a dummy profile for the guest user.
                    UserProfile userProfile = UserProfile.getDummyProfile(profile != null ? profile.getUserId() : "");
                    // The guest profile gets a fixed display name, and the same string is passed
                    // to the blocked-user dialog below.
                    userProfile.setUsername("\u0645\u0647\u0645\u0627\u0646");
                    userProfile.setUserType(isHost ? UserProfileType.HOST_USER : UserProfileType.GUEST_USER);
                    userProfile.setNativeLanguage(preference.getMotherTongue());
                    userProfile.setLearningCommitment(preference.getLearningCommitment());
                    preference.updateUserProfile(userProfile);

                    // Set user profile for analytics.
                    if (analyticsTracker != null) {
                        analyticsTracker.setUserProfile(userProfile);
                    }

                    // Update advertiser id and firebase token.
                    new GoogleAdvertiserIdFirebaseTokenPatcher(ElsaOnBoardingV2BaseScreenActivity.this, preference, !isHost).execute();

                    // Set the remote feature config
                    new FirebaseRemoteConfigKeyFetcher(ElsaOnBoardingV2BaseScreenActivity.this).execute();

                    // Clear trial popups session.
                    preference.setFTUED0Status(FTUED0Helper.Companion.initFUED0Status());

                    // Show introducing profile popup to new user
                    GlobalContext.bind(GlobalContext.SHOW_INTRODUCING_PROFILE, true);

                    // The token saved above lets openTrialScreen's sendAccountUpgrade call go
                    // through.
                    openTrialScreen();
                } else if (response.code() == 403 || response.code() == 429) {
                    // If user is blocked.
                    AlertUtils.showInformOkDialog(ElsaOnBoardingV2BaseScreenActivity.this,
                            getResources().getString(R.string.user_block_message),
                            getResources().getString(R.string.ok), "\u0645\u0647\u0645\u0627\u0646");
                } else {
                    // Show error message.
                    AlertUtils.showToast(getString(R.string.creating_guest_session_failed));

                    ElsaIntroductionAndOnBoardingScreenActivity.trackAnalaytics(AnalyticsEvent.ON_GUEST_ACCOUNT_CREATION_FAILED, RetrofitUtils.getErrorMessage(response), String.valueOf(response.code()));
                }
            }

            @Override
            public void failure(Call<LoginResult> call, Throwable t) {
                // If the activity is destroyed then we should not perform any more operations.
                if (isActivityClosed()) {
                    return;
                }

                // Close the progress dialog box.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Show network error.
                AlertUtils.showToast(getString(R.string.creating_guest_session_failed));
                NetworkUtils.isNetworkAvailable(true);

                ElsaIntroductionAndOnBoardingScreenActivity.trackAnalaytics(AnalyticsEvent.ON_GUEST_ACCOUNT_CREATION_FAILED, RetrofitUtils.getErrorMessage(t), "");
            }
        });
    }

    // Open trial screen.
    private void openTrialScreen() {
        // -1 stands for no percentage, and sendAccountUpgrade then leaves the field out.
        float percentage_speakers_to_elsa_reach = -1.0f;

        if (preference != null) {
            OnBoardingUserStatus onBoardingUserStatus = preference.getOnBoardingUserStatus();

            // The stored onboarding status takes the mother tongue only when it has none of its
            // own, and the proficiency only when one was declared.
            if (StringUtils.isNullOrEmpty(onBoardingUserStatus.getNativeLanguage())) {
                onBoardingUserStatus.setNativeLanguage(preference.getMotherTongue());
            }

            if (preference.getSelfDeclaredProficiencyLevel() != -1) {
                onBoardingUserStatus.setProficiency(preference.getSelfDeclaredProficiencyLevel());
            }

            percentage_speakers_to_elsa_reach = onBoardingUserStatus.getNativeSpeakerPercentage();
            onBoardingUserStatus.onSkip();
            // The changed status is saved back before the upgrade reads preference values.
            preference.setOnBoardingUserStatus(onBoardingUserStatus);
        }

        // Send account update.
        sendAccountUpgrade(percentage_speakers_to_elsa_reach);

        // Open trial screen.
        Intent intent = new Intent(this, TrialActivity.class);
        intent.putExtra("skip.register", OnBoardingHandler.isSkipRegister());
        startActivity(intent);
    }

    private void goToPreviousPage() {
        // Inside the pager, back moves one page with animation; for example, page 3 goes to page
        // 2.
        if (currentPage > 0) {
            setDisplayPage(currentPage - 1, true);
        } else if (currentPage == 0) {
            // Restore the status bar color of the welcome screen.
            if (runTimeConfig != null && !StringUtils.isNullOrEmpty(runTimeConfig.getOnBoardingVersion())) {
                // Only V4 restores the welcome screen's black status bar. The light flag set
                // inside updateStatusBarColor is cleared straight away, so the icons become light
                // on black.
                if (runTimeConfig.getOnBoardingVersion().equals(OnBoardingVersion.V4.getVersion())) {
                    updateStatusBarColor(R.color.black);

                    View view = getWindow().getDecorView();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int flag = view.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                        view.setSystemUiVisibility(flag);
                    }
                }
            }

            // -1 marks the welcome layout as current, so a further back press leaves the activity.
            currentPage = -1;
            slideToPage(true);
        } else {
            // Leave the welcome screen.
            super.onBackPressed();
        }
    }

    // Restart the activity after language change.
    private void restartActivityWithLanguage() {
        // The launching intent is reused with the extra added, so its other extras carry over into
        // the new instance.
        Intent intent = getIntent();
        intent.putExtra("isLanguageSelected", true);
        finish();
        startActivity(intent);
    }

    // Update onboarding version and flag only once.
    private void updateOnBoardingVersion() {
        // The version is copied only once per runTimeConfig, so later calls keep the first value.
        if (runTimeConfig != null && !runTimeConfig.isOnBoardingFlagUpdated()) {
            runTimeConfig.setOnBoardingFlagUpdated(true);
            runTimeConfig.setOnBoardingVersion(OnBoardingHandler.getOnBoardingVersion());
        }
    }

    public void startGuestSession() {
        // An existing session token skips the login and goes straight to the trial screen.
        // preference must be non-null here.
        UserSessionInfo userSessionInfo = preference.getUserSessionInfo();
        if (userSessionInfo == null || StringUtils.isNullOrEmpty(userSessionInfo.getSessionToken())) {
            createGuestSession();
        } else {
            openTrialScreen();
        }
    }

    public void setDisplayPage(int pos, boolean animate) {
        // currentPage is updated even when the pager is missing.
        currentPage = pos;
        if (viewPager != null) {
            viewPager.setCurrentItem(pos, animate);
        }
    }

    public void showNextPage() {
        // Next on the last page (the ten-minutes page) ends the questions: guest session, then
        // the trial screen.
        if (pagerAdapter != null && currentPage >= pagerAdapter.getCount() - 1) {
            startGuestSession();
            return;
        }
        currentPage++;
        if (viewPager != null) {
            viewPager.setCurrentItem(currentPage, true);
        }
    }

    public void onGetStartedClicked(View view) {
        // Update the onboarding flag and Version.
        updateOnBoardingVersion();
        if (analyticsTracker != null) {
            analyticsTracker.setUserProperty("abtest onboarding_version", runTimeConfig.getOnBoardingVersion());
            analyticsTracker.setUserProperty("abtest flag_onboarding", OnBoardingHandler.getOnBoardingFirebaseJson());
        }

        // The pager is built fresh before it slides in over the welcome layout.
        initOnBoardingPager();
        slideToPage(false);
    }

    public void onLoginClicked(View view) {
        // Update the onboarding flag and Version.
        updateOnBoardingVersion();
        // Track onboarding version.
        if (analyticsTracker != null) {
            analyticsTracker.setUserProperty("abtest onboarding_version", runTimeConfig.getOnBoardingVersion());
        }

        startActivity(new Intent(this, SignInSignUpScreenActivity.class));
    }

    public void showSkipButton(boolean isShow) {
        if (skipButton != null) {
            skipButton.setVisibility(isShow? View.VISIBLE: View.INVISIBLE);
        }
    }

    // Restore the current page after the language change.
    private void restoreDisplayPageAfterLanguageChange() {
        // Runs only after changeMotherTongue has set the reset flag. Clearing the flag makes the
        // jump happen once.
        if (preference == null || runTimeConfig == null || !preference.isResetAppToUpdateLanguage()) {
            return;
        }

        // Reset the flag to false again.
        preference.setResetAppToUpdateLanguage(false);
        // Both targets are the page after native language: page 3 in V4_2 (native language is 2)
        // and page 1 in V4 (native language is 0).
        if (StringUtils.equals(runTimeConfig.getOnBoardingVersion(), OnBoardingVersion.V4_2.getVersion())) {
            setDisplayPage(PROFICIENCY_LEVEL_SCREEN_POSITION, false);
        } else {
            setDisplayPage(PROFICIENCY_LEVEL_SCREEN_V4, false);
        }
    }

    /**
     * Both views may be null before initViews runs, hence the checks.
     */
    public void hideProgressBarAndBackArrow() {
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        if (backArrow != null) {
            backArrow.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 returns to the native language page with the bar and arrow hidden.
        // Request code 101 shows a support-team toast.
        if (requestCode == 1) {
            // Hide progress bar and back arrow
            hideProgressBarAndBackArrow();

            // Show native language page
            setDisplayPage(NATIVE_LANGUAGE_SCREEN_POSITION, false);
        } else if (requestCode == 101) {
            // Give user a hint about support
            Toast.makeText(GlobalContext.getContext(), getResources().getString(R.string.support_team_message), Toast.LENGTH_LONG).show();
        }
    }
}
