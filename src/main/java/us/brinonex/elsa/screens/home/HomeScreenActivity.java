/*
 * Runs the app's home screen, a bottom-tab shell that shows one of the practice (lobby),
 * explore/topics, dictionary, profile/progress and, in coach mode, coach panels at a time, chosen
 * by the `currentScreen` string and applied by `updateNavigationTabs`. `onCreate` starts a content
 * download when local content, user state or subscriptions are missing. While
 * `isDownloadingContent` is true, the topics screen, launch analytics and launch popups wait until
 * the download callback `onSuccess` runs. After launch, one popup or deep-link action is picked by
 * a fixed priority chain, and a weekly challenge fetch drives a HUD, a countdown and a popup
 * overlay on the lobby tab. Lifecycle and foreground callbacks keep analytics, status checks and
 * dictionary pause/resume in step with the visible tab.
 */
package us.brinonex.elsa.screens.home;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.firebase.firestore.model.week.challenge.Challenge;
import us.brinonex.elsa.api.firebase.firestore.model.week.challenge.EventInfo;
import us.brinonex.elsa.api.firebase.firestore.model.week.challenge.WeeklyChallenges;
import us.brinonex.elsa.content.holder.ContentHolder;
import us.brinonex.elsa.content.holder.ContentLoader;
import us.brinonex.elsa.firebase.model.EventHud;
import us.brinonex.elsa.firebase.model.InviteFriendReferralModel;
import us.brinonex.elsa.firebase.model.ReferralContent;
import us.brinonex.elsa.firestore.CustomListFirestoreHelper;
import us.brinonex.elsa.global.Foreground;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.global.GlobalContextConfigurator;
import us.brinonex.elsa.global.RunTimeConfig;
import us.brinonex.elsa.prefs.ContentPrefs;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.FireStoreData;
import us.brinonex.elsa.prefs.model.FreeTrialStatus;
import us.brinonex.elsa.prefs.model.InviteFriendReferralStatus;
import us.brinonex.elsa.score.ScoreFormatter;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.challenge.WeeklyChallengeMainScreen;
import us.brinonex.elsa.screens.challenge.helper.WeeklyChallengeFetcher;
import us.brinonex.elsa.screens.dialogs.PopupConfirmUnlockPro;
import us.brinonex.elsa.screens.dialogs.PopupReferAFriendCredit;
import us.brinonex.elsa.screens.ftue.d0.FTUED0Helper;
import us.brinonex.elsa.screens.game.ask.elsa.DictionaryPaywallHelper;
import us.brinonex.elsa.screens.game.assessment.AssessmentGameHandler;
import us.brinonex.elsa.screens.game.assessment.AssessmentHelper;
import us.brinonex.elsa.screens.game.assessment.AssessmentIntroScreen;
import us.brinonex.elsa.screens.helper.ContentDownloadHelper;
import us.brinonex.elsa.screens.helper.DictionaryHelper;
import us.brinonex.elsa.screens.helper.EventHudHandler;
import us.brinonex.elsa.screens.helper.GenericAPIChecker;
import us.brinonex.elsa.screens.helper.GenericStatusChecker;
import us.brinonex.elsa.screens.helper.GoogleAdvertiserIdFirebaseTokenPatcher;
import us.brinonex.elsa.screens.helper.HomeScreenHelper;
import us.brinonex.elsa.screens.helper.InfluencerTopicsHelper;
import us.brinonex.elsa.screens.helper.InviteFriendHelper;
import us.brinonex.elsa.screens.helper.InviteFriendLinkGenerator;
import us.brinonex.elsa.screens.helper.LastPlayedAPIHandler;
import us.brinonex.elsa.screens.helper.ProfileScreenV3Handler;
import us.brinonex.elsa.screens.helper.RegDayHelper;
import us.brinonex.elsa.screens.helper.TopicsScreensHandler;
import us.brinonex.elsa.screens.helper.VIPEventPopupHelper;
import us.brinonex.elsa.screens.home.coach.CoachHelper;
import us.brinonex.elsa.screens.home.coach.CoachScreen;
import us.brinonex.elsa.screens.home.custom.list.UserListScreenActivity;
import us.brinonex.elsa.screens.home.fragment.progress.TodayHelper;
import us.brinonex.elsa.screens.home.fragment.progress.WordBankReviewCountGenerator;
import us.brinonex.elsa.screens.iap.GooglePlayServPaymentHelper;
import us.brinonex.elsa.screens.iap.SubscriptionUtils;
import us.brinonex.elsa.screens.onboarding.OnBoardingHandler;
import us.brinonex.elsa.screens.utils.CommonActivityRequestCodes;
import us.brinonex.elsa.sound.SoundPlayer;
import us.brinonex.elsa.user.AccountHelper;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.DateUtils;
import us.brinonex.elsa.utils.FileUtils;
import us.brinonex.elsa.utils.NetworkUtils;
import us.brinonex.elsa.utils.StringUtils;
import us.brinonex.elsa.utils.TimeUtils;
import us.brinonex.elsa.utils.ViewUtils;

/**
 * Implements the content download callback so `onSuccess`/`onFailure` receive the result of
 * `downloadContentIfNeeded`, and the Foreground listener so
 * `onBecameForeground`/`onBecameBackground` fire on app-wide visibility changes rather than on
 * this activity's own lifecycle.
 */
public class HomeScreenActivity extends ScreenBase implements ContentDownloadHelper.ContentDownloadCallBack,
        Foreground.Listener {
    // Keeps track if this activity is in process of downloading content.
    private boolean isDownloadingContent;
    // Forces a fresh download of content.
    private boolean reDownloadContent;
    /**
     * Overlay shown by `showIntroducingProfileOverlay`; a back press while it is visible hides it
     * and clears the global SHOW_INTRODUCING_PROFILE flag so it does not come back.
     */
    View introProfileLayout;
    /**
     * Root of the D0 intro popup. While it and its inner content layout are both visible,
     * `onBackPressed` does nothing, so the user must leave through the popup's button.
     */
    private View d0IntroLayout;
    // Current screen flag
    private String currentScreen, source;
    /**
     * Read once from the D0 helper in `onCreate`; when true, the VIP popup branch is skipped in
     * both launch priority chains.
     */
    private boolean isFirstDayPopup = false;
    /**
     * Created only when the coach build is off; used by the PROFILE_SCREEN tab (index 4) and by
     * the edit-profile branch of `onActivityResult`.
     */
    private UserProfileScreen userProfileScreen;
    /**
     * Shared with the practice, coach and D0 helpers; it owns survey, subscription-expiry and
     * unlock-pro popups, so `onResume` and `onBecameBackground` ask it what is showing.
     */
    private HomeScreenHelper homeScreenHelper;

    /**
     * Lobby tab content; skipped by `updateNavigationTabs` while content is downloading and
     * stopped in `onStop` only when the lobby is the current tab.
     */
    private PracticeScreen practiceScreen;
    private FrameLayout practiceContainer;
    private LinearLayout practiceNavLayout;

    private LinearLayout exploreNavLayout;
    private FrameLayout topicsContainer;
    /**
     * Null until `initTopicsScreen` runs, which is deferred while a download is in progress; the
     * explore tab click creates it lazily.
     */
    private TopicsScreensHandler topicsScreen;

    private DictionaryScreen dictionaryScreen;
    private LinearLayout dictionaryNavLayout;
    private View dictionaryScreenLayout;

    private LinearLayout profileNavLayout;
    private FrameLayout profileContainer;
    /**
     * Progress panel used in the non-coach build, where it holds `ProfileV3Screen`. In the coach
     * build the same screen lives inside `profileContainer`, and this layout stays invisible after
     * `initViews`.
     */
    private LinearLayout profileV3Layout;
    private ProfileV3Screen profileV3Screen;
    /**
     * Looked up only in the non-coach branch of `initViews`, so tab code touches it only under
     * `!isCoachVersion` or from the PROFILE_SCREEN case.
     */
    LinearLayout progressNavLayout;

    private AnalyticsTracker analyticsTracker;
    private CoachHelper coachHelper;
    /**
     * Set from the coach helper before `initViews`. It picks the footer layout, which profile
     * layout the V3 screen attaches to, and which of the coach or progress nav views exist.
     */
    private boolean isCoachVersion = false;
    /**
     * Hint shown on the first back press; the second press inside the delay window exits.
     */
    private TextView backButtonMessage;
    private CoachScreen coachScreen;
    private View coachScreenLayout;
    private View coachNavLayout;
    private ImageView coachTabIcon;
    private ProfileScreenV3Handler profileScreenV3Handler;
    private VIPEventPopupHelper vipEventPopupHelper;
    /**
     * Exists only while `checkFreeTrialStatus` waits for billing setup; released either in its
     * finish callback or in `onDestroy`.
     */
    private GooglePlayServPaymentHelper paymentHelper;
    /**
     * Also serves as a throttle. While it is non-null, `onResume` skips a new status check; a
     * delayed runnable resets it to null.
     */
    private GenericStatusChecker genericStatusChecker;
    // D0 flow for new users
    private FTUED0Helper ftued0Helper;
    /**
     * From the "redirect.to.d0" extra; in `onSuccess` it outranks every other launch popup and
     * sends the user to the D0 flow.
     */
    private boolean redirectToD0 = false;
    private SoundPlayer soundPlayer;
    private View popupLayout;
    /**
     * Found in `setupInviteFriendView`; it stays null until the invite popup is first built, and
     * the back-press and later-click paths allow for that.
     */
    private View inviteFriendHomeLayout;
    private InviteFriendHelper inviteFriendHelper;
    private Preference preference;
    /**
     * Created on the first `showReferAFriendPopup` call and reused afterwards.
     */
    private PopupReferAFriendCredit referAFriendPopup;

    private RelativeLayout challengeHudLayout;
    private ViewGroup challengeHomeLayout;
    private RelativeLayout challengePopupLayout;
    private TextView eventCountdownText;
    /**
     * At most one timer is kept here. `updateChallengeCountdown` cancels the old one before
     * replacing it, and `onDestroy` cancels it so ticks stop touching views.
     */
    private CountDownTimer eventCountdownTimer;
    /**
     * Created first in `onCreate` because the download check, the launch chain and
     * `fetchWeeklyChallenge` call it without a null check.
     */
    private WeeklyChallengeFetcher weeklyChallengeFetcher;
    /**
     * True when the last fetch found an active challenge and the feature is enabled. Both the HUD
     * and the lobby popup need it; it is cleared when the countdown finishes or the feature is
     * off.
     */
    private boolean challengePopupVisible = false;

    /**
     * Must run before `downloadContentIfNeeded` and any challenge fetch, so the HUD and popup
     * updates see real views. Each lookup may come back null, and every later use is null-checked.
     */
    private void findChallengeViews() {
        challengeHomeLayout = findViewById(us.brinonex.elsa.R.id.weekly_challenge_home_layout);
        challengeHudLayout = findViewById(us.brinonex.elsa.R.id.hud_layout);
        eventCountdownText = findViewById(us.brinonex.elsa.R.id.event_countdown_time);
        challengePopupLayout = findViewById(us.brinonex.elsa.R.id.popup_layout);
    }

    @Override
    public String getScreenIdentifier() {
        return "Elsa Home Screen";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(us.brinonex.elsa.R.layout.activity_home_screen);
        // Built before anything else because `downloadContentIfNeeded`, the early API call and the
        // launch chain all use it.
        weeklyChallengeFetcher = new WeeklyChallengeFetcher();

        // Preferences.
        preference = GlobalContext.get(GlobalContext.PREFS);

        profileScreenV3Handler = new ProfileScreenV3Handler();
        vipEventPopupHelper = new VIPEventPopupHelper(this);

        //Initialize coach helper to get overview data
        coachHelper = CoachHelper.Companion.getCoachHelper();
        // Coach lessons are checked before building the D0 helper, which takes the coach V3 flag,
        // and before `isCoachVersion` is read.
        coachHelper.checkLessons();
        ftued0Helper = new FTUED0Helper(preference, coachHelper.isCoachV3());
        isFirstDayPopup = ftued0Helper.isFirstDayPopup();
        profileScreenV3Handler = new ProfileScreenV3Handler();
        isCoachVersion = coachHelper.isEnabled();

        // Initialise the tracker object.
        analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        homeScreenHelper = new HomeScreenHelper(this);
        // Refreshes the key-one state that `isKeyOneActive` later reads to decide whether the
        // subscription-expiry check runs before the coach, VIP or D0 popups.
        homeScreenHelper.updateKey1Status();

        inviteFriendHelper = new InviteFriendHelper(this, preference);
        inviteFriendHelper.updateInviteFriendHomeStatus(ftued0Helper.isEnabled());
        // Bound globally so other screens get the same helper instance and its invite state.
        GlobalContext.bind(GlobalContext.INVITE_FRIEND_HELPER, inviteFriendHelper);

        // Force a content refresh of the app if requested.
        reDownloadContent = getIntent().getBooleanExtra("re.download.app.contents", false);
        source = getIntent().getStringExtra("source");
        // Intent extras are read before `downloadContentIfNeeded`, which uses `reDownloadContent`
        // both to decide and to force the download.
        redirectToD0 = getIntent().getBooleanExtra("redirect.to.d0", false);

        RunTimeConfig runTimeConfig = GlobalContext.get(GlobalContext.RUN_TIME_CONFIG);
        if (runTimeConfig != null) {
            // Resets the recorded content download time to zero for this launch when a run-time
            // config is bound.
            runTimeConfig.setContentDownloadTimeMillis(0);
        }
        findChallengeViews();
        // Download the content from network.
        downloadContentIfNeeded();

        // When a download has just started, the fetcher's API is called now; the full fetch that
        // updates the HUD and popup waits for `onSuccess`.
        if (isDownloadingContent && weeklyChallengeFetcher != null) {
            weeklyChallengeFetcher.callApi(this);
        }

        // Runs after the download decision so `initViews` can skip the topics screen and the
        // practice refresh while content is missing.
        initViews();
        // Update run time on-boarding flag.
        updateOnBoardingFlag();
        checkFreeTrialStatus();

        if (preference != null && !preference.isAdvertisingIdFirebaseTokenPatched()) {
            // Runs the advertiser-id/token patch only until the preference reports it as done.
            new GoogleAdvertiserIdFirebaseTokenPatcher(this, preference).execute();
        }

        // Without a download, the launch work happens here; otherwise `onSuccess` runs its own
        // version of this chain after content arrives.
        if (!isDownloadingContent) {
            trackAppOpenEvent();
            logAppLaunchAnalytics();

            // With the lesson plan overlay (already shown by `initViews`), the method registers
            // the foreground listener and returns, skipping every popup and the weekly challenge
            // fetch for this launch.
            if (getIntent().getBooleanExtra("show.lesson.plan.overlay", false)) {
                Foreground.get().addListener(this);
                return;
            }

            // First matching branch wins. Example: the VIP helper disabled, no "location" extra
            // and the D0 helper not wanting its popup lead to the weekly challenge branch when the
            // feature is on and its popup is not yet marked shown; only the pending flag is set
            // there.
            if (!isFirstDayPopup && vipEventPopupHelper != null && vipEventPopupHelper.isEnabled()) {
                maybeShowVipOrFtuePopup();
            } else if (!StringUtils.isNullOrEmpty(getIntent().getStringExtra("location"))) {
                handleLaunchAction(getIntent().getStringExtra("location"));
            } else if (ftued0Helper != null && ftued0Helper.checkToShowPopup()) {
                showD0IntroPopup(true);
            } else if (isWeeklyChallengeEnabled() && shouldShowChallengePopup()) {
                // Defers the popup: the fetch started below shows it when its success callback
                // reports an active challenge.
                challengePopupPending = true;
            } else if (GlobalContext.getBoolean(GlobalContext.SHOW_INTRODUCING_PROFILE) && OnBoardingHandler.isOnBoardingV4() && !isCoachVersion) {
                // Show the introducing profile overlay.
                showIntroducingProfileOverlay();
            } else if (getIntent().getBooleanExtra("open.discounts", false)) {
                String popupJson = getIntent().getStringExtra("open.discounts.popup.json");
                String campaignName = getIntent().getStringExtra("open.discounts.campaign");
                // Passes the popup JSON and campaign from the intent to the subscription check;
                // `checkExpiredSubscriptions` passes empty strings instead.
                homeScreenHelper.checkSubscriptionsExpired(popupJson, campaignName, source, null);
            } else if (inviteFriendHelper != null && inviteFriendHelper.canShowInviteFriendPopup()) {
                showInviteFriendPopupFlow();
            } else if (!StringUtils.equals(currentScreen, "COACH_SCREEN")) {
                if (coachHelper != null && coachHelper.showCoachTrainReadyPopup()) {
                    maybeShowCoachIntroPopup();
                } else {
                    homeScreenHelper.checkForSurvey(source);
                }
            } else {
                homeScreenHelper.checkForSurvey(source);
            }
            // Runs after whichever branch was taken, with `showPopup` false; `onSuccess` passes
            // true instead.
            fetchWeeklyChallenge(false);
        }

        // Registered on both paths. The early return above registers too, so foreground callbacks
        // always reach this activity.
        Foreground.get().addListener(this);
    }

    //challenge
    private boolean challengePopupPending = false;
    /**
     * Event details from the last successful fetch; only the prize text is read, with a fixed
     * fallback when this is null.
     */
    private EventInfo eventInfo;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the dictionary tab holds running timers and work, so cleanup is limited to when it
        // is the current tab.
        if (currentScreen.equals("DICTIONARY_SCREEN")
                && dictionaryScreen != null) {
            dictionaryScreen.screenStopped = true;
            dictionaryScreen.cancelTimer();
            dictionaryScreen.cancelPendingWork();
        }

        if (paymentHelper != null) {
            paymentHelper.onDestroy();
        }

        // Without removing the listener, foreground events would still reach a destroyed activity.
        Foreground.get(this).removeListener(this);
        homeScreenHelper.cancelPopupConfirmUnlockPro();

        // Cancelling stops `onTick` and `onFinish` from running after destruction; `onFinish`
        // would otherwise start a new fetch.
        if (eventCountdownTimer != null) {
            eventCountdownTimer.cancel();
            eventCountdownTimer = null;
        }
    }

    /**
     * True during the 2500 ms window after a first back press; a second press inside it exits the
     * app.
     */
    private boolean exitPending;

    @Override
    public void onBackPressed() {
        if (popupLayout != null && popupLayout.getVisibility() == View.VISIBLE) {
            // Stops any playing sound before hiding the popup, so audio does not outlive it.
            if (soundPlayer != null && soundPlayer.isPlaying()) {
                soundPlayer.onStop();
            }
            popupLayout.setVisibility(View.GONE);
        } else if (introProfileLayout != null && introProfileLayout.getVisibility() == View.VISIBLE) {
            introProfileLayout.setVisibility(View.GONE);
            // Clearing the global flag keeps the overlay from returning on the next launch check.
            GlobalContext.bind(GlobalContext.SHOW_INTRODUCING_PROFILE, false);
        } else if (!(d0IntroLayout != null && d0IntroLayout.getVisibility() == View.VISIBLE &&
                findViewById(us.brinonex.elsa.R.id.intro_profile_content_d0_layout) != null &&
                findViewById(us.brinonex.elsa.R.id.intro_profile_content_d0_layout).getVisibility() == View.VISIBLE)) {
            // Reached only when the D0 intro is not showing. The invite popup counts as a "later"
            // click here, so repeated back presses can disable it for good.
            if (inviteFriendHomeLayout != null && inviteFriendHomeLayout.getVisibility() == View.VISIBLE) {
                handleInviteFriendLater();
            } else if (currentScreen.equals("DICTIONARY_SCREEN")
                    && dictionaryScreen != null && dictionaryScreen.isProgressShowing()) {
                // A back press during a dictionary request cancels the timer and pending work
                // instead of leaving the screen.
                dictionaryScreen.cancelTimer();
                dictionaryScreen.cancelPendingWork();
            } else if (currentScreen.equals("DICTIONARY_SCREEN")
                    && dictionaryScreen != null && dictionaryScreen.isOverlayVisible()) {
                // Leaves the dictionary's edit overlay before any exit handling.
                dictionaryScreen.exitEditIfOverlayShown();
            } else if (exitPending) {
                // Exit runs only when an app context is bound: the activity finishes, the exit
                // press is tracked, then the global exit hook runs.
                if (GlobalContext.get(GlobalContext.APP_CONTEXT) != null) {
                    finish();
                    // Track app exit event.
                    AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
                    analyticsTracker.recordEvent(AnalyticsEvent.APP_EXIT_BUTTON_PRESS);

                    // Call app exit method in global context.
                    GlobalContextConfigurator.onAppExit();
                }
            } else {
                // First press: shows the hint and arms `exitPending`. The delayed runnable slides
                // the hint out and disarms after 2500 ms. Example: presses at 0 s and 1.5 s exit;
                // presses at 0 s and 3 s show the hint again.
                backButtonMessage.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.SlideInUp).duration(100).playOn(backButtonMessage);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The animation is skipped once the activity is closed, but the flag is
                        // still reset.
                        if (!isActivityClosed()) {
                            YoYo.with(Techniques.SlideOutDown).duration(100).playOn(backButtonMessage);
                        }
                        exitPending = false;
                    }
                }, 2500);


                // Set after posting; the runnable runs later on the main thread, so it cannot
                // clear the flag before this line.
                exitPending = true;
            }

        }
    }

    /**
     * Clears the container before adding the view, so calling this again from `onSuccess` or the
     * explore tab replaces the topics view instead of stacking a second one.
     */
    private void initTopicsScreen() {
        topicsScreen = new TopicsScreensHandler(this, analyticsTracker);
        topicsContainer.removeAllViews();
        topicsContainer.addView(topicsScreen.getView());
        topicsScreen.initViews();
    }

    /**
     * Called once from `onCreate`; the footer ViewStub can be inflated only once, so a second call
     * would fail. It ends by choosing the first tab and showing the lesson plan overlay.
     */
    private void initViews() {
        // Intro profile layout
        introProfileLayout = findViewById(us.brinonex.elsa.R.id.intro_prof_layout);
        // Intro d0 layout
        d0IntroLayout = findViewById(us.brinonex.elsa.R.id.d0_intro_layout);
        // Back button message view.
        backButtonMessage = findViewById(us.brinonex.elsa.R.id.back_button_message);
        // Starts hidden; `onBackPressed` makes it visible and animates it.
        backButtonMessage.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), us.brinonex.elsa.R.anim.slide_in_bottom));
        backButtonMessage.setVisibility(View.GONE);

        // Footer.
        ViewStub stub = findViewById(us.brinonex.elsa.R.id.footer_bar);
        // The footer layout depends on `isCoachVersion`, which decides which nav views (coach or
        // progress) exist for the lookups below.
        stub.setLayoutResource(isCoachVersion ? us.brinonex.elsa.R.layout.home_screen_footer_coach : us.brinonex.elsa.R.layout.home_screen_footer_new);
        stub.inflate();

        // Practice
        practiceContainer = findViewById(us.brinonex.elsa.R.id.practice_screen);
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        // The decor view is passed only as the parent for layout parameters (attach false); the
        // view is then added to the practice container by hand.
        View practiceScreenView = inflater.inflate(us.brinonex.elsa.R.layout.home_practice_screen
                , (ViewGroup) getWindow().getDecorView(), false);
        practiceContainer.addView(practiceScreenView);
        practiceScreen = new PracticeScreen(this, practiceContainer, analyticsTracker, homeScreenHelper, ftued0Helper);
        practiceScreen.initViews();

        // Topics
        topicsContainer = findViewById(us.brinonex.elsa.R.id.topics_screen);
        // Topics are built later by `onSuccess` or the explore tab when content is still
        // downloading.
        if (!isDownloadingContent) {
            initTopicsScreen();
        }

        // Dictionary
        dictionaryScreenLayout = findViewById(us.brinonex.elsa.R.id.dictionary_screen_layout);
        // The custom-list flag is read once here and passed to the dictionary screen.
        dictionaryScreen = new DictionaryScreen(this, dictionaryScreenLayout, getSupportFragmentManager(),
                CustomListFirestoreHelper.Companion.isCustomListEnabled());
        dictionaryScreen.initViews();

        profileV3Layout = findViewById(us.brinonex.elsa.R.id.profile_screen_v3_layout);
        // Hidden until a progress (V3) tab selection makes it visible in the non-coach build.
        profileV3Layout.setVisibility(View.INVISIBLE);

        // profile
        profileContainer = findViewById(us.brinonex.elsa.R.id.profile_screen_container);

        // Coach build: the coach screen and tab are wired, and `profileContainer` hosts the V3
        // profile layout used by the profile tab.
        if (isCoachVersion) {
            coachScreenLayout = findViewById(us.brinonex.elsa.R.id.coach_screen_layout);
            coachScreen = new CoachScreen(this, coachScreenLayout, analyticsTracker, preference, homeScreenHelper);
            coachScreen.initViews();

            coachNavLayout = findViewById(us.brinonex.elsa.R.id.nav_coach_layout);
            coachTabIcon = findViewById(us.brinonex.elsa.R.id.coach);
            // The tab icon comes from the coach helper's state list; `onResume`'s status callback
            // refreshes it again.
            refreshCoachTabIcon();
            coachNavLayout.setOnClickListener(this::onCoachTabClicked);

            View profileScreenView = inflater.inflate(us.brinonex.elsa.R.layout.home_profile_screen_v3,
                    (ViewGroup) getWindow().getDecorView(), false);
            profileContainer.addView(profileScreenView);
            profileV3Screen = new ProfileV3Screen(this, profileContainer, analyticsTracker);
        } else {
            // Non-coach build: a progress tab opens the V3 screen in `profileV3Layout`, while
            // `profileContainer` hosts the classic profile screen.
            progressNavLayout = findViewById(us.brinonex.elsa.R.id.nav_progress_layout);
            progressNavLayout.setOnClickListener(this::onProgressTabClicked);
            View profileScreenView = inflater.inflate(us.brinonex.elsa.R.layout.home_profile_screen
                    , (ViewGroup) getWindow().getDecorView(), false);
            profileContainer.addView(profileScreenView);
            userProfileScreen = new UserProfileScreen(this, profileContainer, analyticsTracker);
            userProfileScreen.initViews();

            profileV3Screen = new ProfileV3Screen(this, profileV3Layout, analyticsTracker);
        }
        // Runs for either build, since both branches created `profileV3Screen`.
        profileV3Screen.initView();

        profileNavLayout = findViewById(us.brinonex.elsa.R.id.nav_profile_layout);
        profileNavLayout.setOnClickListener(this::onProfileTabClicked);

        practiceNavLayout = findViewById(us.brinonex.elsa.R.id.nav_practice_layout);
        practiceNavLayout.setOnClickListener(this::onPracticeTabClicked);

        exploreNavLayout = findViewById(us.brinonex.elsa.R.id.nav_explore_layout);
        exploreNavLayout.setOnClickListener(this::onExploreTabClicked);

        dictionaryNavLayout = findViewById(us.brinonex.elsa.R.id.nav_dictionary_layout);
        dictionaryNavLayout.setOnClickListener(this::onDictionaryTabClicked);

        // The initial coach tab goes straight to `updateNavigationTabs`, so no lobby tab-press is
        // recorded; the lobby default uses `openLobbyTab(false)` for the same reason.
        if (homeScreenHelper.launchCoachTab()) {
            currentScreen = "COACH_SCREEN";
            updateNavigationTabs();
        } else {
            currentScreen = "LOBBY_SCREEN";
            // Default (lobby screen)
            openLobbyTab(false);
        }

        // Shown here, and `onCreate` returns early after setup when the same extra is present.
        showLessonPlanOverlay();
    }

    /**
     * The pause and progress-tracking helpers test the old `currentScreen`, so they run before the
     * value is replaced.
     */
    private void openLobbyTab(Boolean track) {
        pauseDictionaryIfActive();
        trackProgressScreenIfActive();

        if (track) {
            analyticsTracker.recordEvent(AnalyticsEvent.HOME_SCREEN_PRACTICE_TAB_BUTTON_PRESS);
        }

        currentScreen = "LOBBY_SCREEN";
        updateNavigationTabs();
    }

    private void refreshCoachTabIcon() {
        // Both are null-checked because the coach tab icon exists only in the coach build.
        if (coachTabIcon != null && coachHelper != null) {
            coachTabIcon.setImageDrawable(coachHelper.getCoachTabIconStateList(this));
        }
    }

    /**
     * Maps the `currentScreen` key to an index, then makes that panel visible and selected and
     * every other one invisible and unselected. An unknown key maps to -1 and changes nothing.
     */
    private void updateNavigationTabs() {
        int index;
        switch (currentScreen) {
            case "COACH_SCREEN":
                index = 0;
                break;
            case "LOBBY_SCREEN":
                index = 1;
                break;
            case "EXPLORE_SCREEN":
                index = 2;
                break;
            case "DICTIONARY_SCREEN":
                index = 3;
                break;
            case "PROFILE_SCREEN":
                index = 4;
                break;
            case "PROFILE_SCREEN_V3":
                index = 5;
                break;
            default:
                index = -1;
        }
        switch (index) {
            // Coach tab, using the views set up in the coach branch of `initViews`.
            // `profileV3Layout` is not touched here and keeps its earlier visibility.
            case 0:
                // Setup coach screen.
                coachScreenLayout.setVisibility(View.VISIBLE);
                coachNavLayout.setSelected(true);
                coachScreen.updateScreen(true);
                // Setup practice screen.
                practiceContainer.setVisibility(View.INVISIBLE);
                practiceNavLayout.setSelected(false);
                // Setup topics screen.
                topicsContainer.setVisibility(View.INVISIBLE);
                exploreNavLayout.setSelected(false);
                // Setup dictionary screen.
                dictionaryScreenLayout.setVisibility(View.INVISIBLE);
                dictionaryNavLayout.setSelected(false);
                // Setup profile screen.
                profileContainer.setVisibility(View.INVISIBLE);
                profileNavLayout.setSelected(false);
                updateChallengeHudVisibility(false);
                break;
            // Lobby: records the planet-screen event on every switch, and refreshes the practice
            // screen only once content has finished downloading (`onSuccess` calls this again
            // afterwards).
            case 1:
                // Setup practice screen.
                if (analyticsTracker != null) {
                    analyticsTracker.recordEvent(AnalyticsEvent.PLANET_SCREEN_SHOWN);
                }
                practiceContainer.setVisibility(View.VISIBLE);
                practiceNavLayout.setSelected(true);
                if (!isDownloadingContent) {
                    practiceScreen.updateScreen();
                }
                // Setup topics screen.
                topicsContainer.setVisibility(View.INVISIBLE);
                exploreNavLayout.setSelected(false);
                // Setup dictionary screen.
                dictionaryScreenLayout.setVisibility(View.INVISIBLE);
                dictionaryNavLayout.setSelected(false);
                // Setup profile screen.
                if (isCoachVersion) {
                    coachNavLayout.setSelected(false);
                    coachScreenLayout.setVisibility(View.INVISIBLE);
                } else {
                    profileV3Layout.setVisibility(View.INVISIBLE);
                    progressNavLayout.setSelected(false);
                }

                profileContainer.setVisibility(View.INVISIBLE);
                profileNavLayout.setSelected(false);
                // The only case that passes true, so the challenge HUD can appear only on the
                // lobby tab.
                updateChallengeHudVisibility(true);
                break;
            // Explore tab; `onExploreTabClicked` has already filled the topics data before this
            // runs.
            case 2:
                // Setup topics screen.
                topicsContainer.setVisibility(View.VISIBLE);
                exploreNavLayout.setSelected(true);
                // Setup practice screen.
                practiceContainer.setVisibility(View.INVISIBLE);
                practiceNavLayout.setSelected(false);
                // Setup dictionary screen.
                dictionaryScreenLayout.setVisibility(View.INVISIBLE);
                dictionaryNavLayout.setSelected(false);
                // Setup profile screen.
                if (isCoachVersion) {
                    coachNavLayout.setSelected(false);
                    coachScreenLayout.setVisibility(View.INVISIBLE);
                } else {
                    profileV3Layout.setVisibility(View.INVISIBLE);
                    progressNavLayout.setSelected(false);
                }
                profileContainer.setVisibility(View.INVISIBLE);
                profileNavLayout.setSelected(false);
                updateChallengeHudVisibility(false);
                break;
            case 3:
                // Setup dictionary screen.
                dictionaryScreenLayout.setVisibility(View.VISIBLE);
                dictionaryNavLayout.setSelected(true);
                // Setup practice screen.
                practiceContainer.setVisibility(View.INVISIBLE);
                practiceNavLayout.setSelected(false);
                // Setup topics screen.
                topicsContainer.setVisibility(View.INVISIBLE);
                exploreNavLayout.setSelected(false);
                // Setup profile screen.
                if (isCoachVersion) {
                    coachNavLayout.setSelected(false);
                    coachScreenLayout.setVisibility(View.INVISIBLE);
                } else {
                    profileV3Layout.setVisibility(View.INVISIBLE);
                    progressNavLayout.setSelected(false);
                }
                profileContainer.setVisibility(View.INVISIBLE);
                profileNavLayout.setSelected(false);
                // The dictionary screen is told it is shown after its layout becomes visible.
                if (dictionaryScreen != null) {
                    dictionaryScreen.onScreenShown();
                }
                updateChallengeHudVisibility(false);
                break;
            // Classic profile tab, set only by `onProfileTabClicked` in the non-coach build, where
            // `userProfileScreen` and `progressNavLayout` exist.
            case 4:
                // Setup profile screen.
                profileContainer.setVisibility(View.VISIBLE);
                userProfileScreen.updateScreen();
                profileNavLayout.setSelected(true);
                // Setup practice screen.
                practiceContainer.setVisibility(View.INVISIBLE);
                practiceNavLayout.setSelected(false);
                // Setup topics screen.
                topicsContainer.setVisibility(View.INVISIBLE);
                exploreNavLayout.setSelected(false);
                // Setup dictionary screen.
                dictionaryScreenLayout.setVisibility(View.INVISIBLE);
                dictionaryNavLayout.setSelected(false);
                // Setup progress screen.
                profileV3Layout.setVisibility(View.INVISIBLE);
                progressNavLayout.setSelected(false);
                updateChallengeHudVisibility(false);
                break;
            // The V3 screen's placement differs by build. Coach: it sits in `profileContainer`
            // under the profile tab. Non-coach: it sits in `profileV3Layout` under the progress
            // tab.
            case 5:
                if (isCoachVersion) {
                    profileContainer.setVisibility(View.VISIBLE);
                    profileNavLayout.setSelected(true);
                    coachNavLayout.setSelected(false);
                    coachScreenLayout.setVisibility(View.INVISIBLE);
                } else {
                    profileV3Layout.setVisibility(View.VISIBLE);
                    progressNavLayout.setSelected(true);
                    profileContainer.setVisibility(View.INVISIBLE);
                    profileNavLayout.setSelected(false);
                }
                if (profileV3Screen != null) {
                    profileV3Screen.onProfileScreenV3Selected();
                }
                // Setup practice screen.
                practiceContainer.setVisibility(View.INVISIBLE);
                practiceNavLayout.setSelected(false);
                // Setup topics screen.
                topicsContainer.setVisibility(View.INVISIBLE);
                exploreNavLayout.setSelected(false);
                // Setup dictionary screen.
                dictionaryScreenLayout.setVisibility(View.INVISIBLE);
                dictionaryNavLayout.setSelected(false);
                updateChallengeHudVisibility(false);
                break;
        }
    }

    // Shows the weekly challenge HUD only on the lobby screen.
    private void updateChallengeHudVisibility(boolean isLobbyScreen) {
        // The HUD needs both an active challenge and the lobby tab. Example: an active challenge
        // with the explore tab open gives false, so the HUD and countdown are hidden.
        boolean showHud = challengePopupVisible && isLobbyScreen;
        if (challengeHudLayout != null) {
            challengeHudLayout.setVisibility(showHud ? View.VISIBLE : View.INVISIBLE);
        }
        if (eventCountdownText != null) {
            eventCountdownText.setVisibility(showHud ? View.VISIBLE : View.INVISIBLE);
        }
        // The popup is re-evaluated on every tab change. `updateChallengePopup` itself shows the
        // overlay only when the lobby is current, so leaving the lobby hides it.
        updateChallengePopup(challengePopupVisible && challengePopupPending && shouldShowChallengePopup());
    }

    /**
     * Called before leaving a tab, so the progress screen's shown event is recorded when the user
     * moves off it.
     */
    private void trackProgressScreenIfActive() {
        if (currentScreen.equals("PROFILE_SCREEN_V3")) {
            if (profileV3Screen != null) {
                profileV3Screen.trackProgressScreenShownEvent();
            }
        }
    }

    /**
     * The global flag is cleared first so the overlay appears once. The layout listener is
     * attached after the overlay becomes visible, so it sees the overlay's layout passes.
     */
    private void showIntroducingProfileOverlay() {
        GlobalContext.bind(GlobalContext.SHOW_INTRODUCING_PROFILE, false);
        if (introProfileLayout != null && introProfileLayout.getViewTreeObserver() != null) {
            //Show the intro profile view.
            introProfileLayout.setVisibility(View.VISIBLE);
            // Track onboarding screen shown Analytics event.
            if (analyticsTracker != null) {
                analyticsTracker.recordOnBoardingEvent(AnalyticsEvent.ONBOARDING_SCREEN_SHOWN, "dailygoal");
            }
            introProfileLayout.getViewTreeObserver().addOnGlobalLayoutListener(new NavPointerLayoutListener(this));
        }
    }

    /**
     * Runs the billing check once per saved free-trial status. Example: an enabled status not yet
     * checked starts the helper; an already-checked or disabled status returns at once.
     */
    private void checkFreeTrialStatus() {
        if (preference == null) {
            return;
        }
        FreeTrialStatus freeTrialStatus = preference.getFreeTrialStatus();
        if (freeTrialStatus == null || !freeTrialStatus.isEnabled() || freeTrialStatus.isSubscriptionsChecked()) {
            return;
        }

        paymentHelper = new GooglePlayServPaymentHelper(this, false, new GooglePlayServPaymentHelper.SetupFinishedListener() {
            @Override
            public void onFinished() {
                // The callback can arrive after the activity closed; nothing is saved in that
                // case.
                if (isActivityClosed()) {
                    return;
                }

                // The result from billing replaces the enabled flag and marks the status checked,
                // so later launches skip this check.
                freeTrialStatus.setEnabled(paymentHelper.isFreeTrialApplicable());
                freeTrialStatus.setSubscriptionsChecked(true);
                if (preference != null) {
                    preference.setFreeTrialStatus(freeTrialStatus);
                }

                // The helper is needed only for this one query, so it is released here and not
                // kept until `onDestroy`.
                if (paymentHelper != null) {
                    paymentHelper.onDestroy();
                    paymentHelper = null;
                }
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * Counts a "later" dismissal and disables the invite popup once the count reaches the model's
     * repeat limit. Example: a limit of 3 with two earlier dismissals gives 3, so the status is
     * disabled. Without saved preferences or a model it does nothing, including hiding the layout.
     */
    private void handleInviteFriendLater() {
        InviteFriendReferralModel model = inviteFriendHelper.getInviteFriendReferralModel();
        if (preference != null && model != null) {
            InviteFriendReferralStatus referralStatus = preference.getInviteFriendReferralStatus();
            inviteFriendHomeLayout.setVisibility(View.GONE);
            int laterClickCount = referralStatus.getLaterClickCount();
            // Pre-increment, so both the saved value and the limit comparison use the new count.
            referralStatus.setLaterClickCount(++laterClickCount);
            if (laterClickCount >= model.getRepeated()) {
                referralStatus.setDisabled(true);
            }
            preference.setInviteFriendReferralStatus(referralStatus);

            if (analyticsTracker != null) {
                Map<String, Object> params = new HashMap<>();
                params.put("Button Pressed", "Exit");
                analyticsTracker.recordEventWithParams(AnalyticsEvent.INVITE_FRIEND_POPUP_BUTTON_PRESS, params);
            }
        }
    }

    // Shows the invite friend popup and checks for expired subscriptions.
    private void showInviteFriendPopupFlow() {
        setupInviteFriendView();
        // Passes no listener, so nothing runs after the subscription popup's buttons.
        checkExpiredSubscriptions((PopupConfirmUnlockPro.ButtonPressListener) null);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupInviteFriendView() {
        inviteFriendHomeLayout = findViewById(us.brinonex.elsa.R.id.invite_friend_home);
        InviteFriendReferralModel model = inviteFriendHelper.getInviteFriendReferralModel();
        if (preference == null || model == null) {
            return;
        }
        InviteFriendReferralStatus referralStatus = preference.getInviteFriendReferralStatus();
        ImageView headerImage = findViewById(us.brinonex.elsa.R.id.invite_friend_home_header_image);
        TextView mainButton = findViewById(us.brinonex.elsa.R.id.invite_friend_home_main_button);
        TextView laterButton = findViewById(us.brinonex.elsa.R.id.invite_friend_home_later_button);
        TextView headlineText = findViewById(us.brinonex.elsa.R.id.invite_friend_home_headline_text);
        TextView descriptionText = findViewById(us.brinonex.elsa.R.id.invite_friend_home_description);
        ReferralContent content = inviteFriendHelper.getReferralContent();
        if (content != null) {
            headlineText.setText(StringUtils.isNullOrEmpty(content.getHeaderText()) ?
                    getResources().getString(us.brinonex.elsa.R.string.invite_friend_popup_get_free_lessons) :
                    content.getHeaderText());
            descriptionText.setText(StringUtils.isNullOrEmpty(content.getDescriptionText()) ?
                    getResources().getString(us.brinonex.elsa.R.string.invite_friend_popup_get_level_of_pro_lessons) :
                    content.getDescriptionText());
            mainButton.setText(StringUtils.isNullOrEmpty(content.getButtonText()) ?
                    getResources().getString(us.brinonex.elsa.R.string.invite_friends) :
                    content.getButtonText());
        }

        // A missing gift image becomes an empty Uri, passed with the default header drawable.
        ViewUtils.setGlideImage(
                this,
                headerImage,
                Uri.parse(StringUtils.isNullOrEmpty(model.getGiftImage()) ? "" : model.getGiftImage()),
                us.brinonex.elsa.R.drawable.invite_friend_home_default_header_image);

        mainButton.setOnClickListener(this::onInviteFriendContinueClicked);
        laterButton.setOnClickListener(this::onInviteFriendExitClicked);

        // Saves when the popup was shown (as the helper's day counter) and the wall-clock time of
        // this check.
        referralStatus.setPopupShownDay(inviteFriendHelper.getCurrentDay());
        referralStatus.setLastCheckedDay(System.currentTimeMillis());
        preference.setInviteFriendReferralStatus(referralStatus);

        // Consume touches so the views behind the popup don't receive them.
        inviteFriendHomeLayout.setOnTouchListener((v, event) -> true);
        inviteFriendHomeLayout.setVisibility(View.VISIBLE);
        inviteFriendHelper.trackInviteFriendPopupShown();
    }

    /**
     * Starts generating a "credit" share link with two localized texts, hides the popup, and
     * records a "Continue" press.
     */
    public void onInviteFriendContinueClicked(View view) {
        new InviteFriendLinkGenerator(this, "credit", getString(us.brinonex.elsa.R.string.study_english_with_me),
                getString(us.brinonex.elsa.R.string.elsas_award_winning_ai_speech)).generateLink();
        inviteFriendHomeLayout.setVisibility(View.GONE);
        if (analyticsTracker != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("Button Pressed", "Continue");
            analyticsTracker.recordEventWithParams(AnalyticsEvent.INVITE_FRIEND_POPUP_BUTTON_PRESS, params);
        }
    }

    public void onInviteFriendExitClicked(View view) {
        handleInviteFriendLater();
    }

    /**
     * Run-time config is updated once per session: the first call sets the flag and records the
     * onboarding version, and later calls do nothing.
     */
    private void updateOnBoardingFlag() {
        RunTimeConfig runTimeConfig = GlobalContext.get(GlobalContext.RUN_TIME_CONFIG);

        if (runTimeConfig != null && !runTimeConfig.isOnBoardingFlagUpdated()) {
            // Update run time flag for on boarding version.
            runTimeConfig.setOnBoardingFlagUpdated(true);
            runTimeConfig.setOnBoardingVersion(OnBoardingHandler.getOnBoardingVersion());
        }
    }

    /**
     * Starts a download when a refresh was forced, no content is saved, there is no user state, or
     * a logged-in user has no saved subscriptions. The flag is set before the download starts so
     * the rest of `onCreate` defers its work. The retry path in `onFailure` also calls this
     * method.
     */
    private void downloadContentIfNeeded() {
        Preference preference = GlobalContext.get(GlobalContext.PREFS);

        ContentPrefs contentPrefs = preference.getContentPrefs();
        if (reDownloadContent
                || !contentPrefs.isContentsAvailable()
                || preference.getUserState() == null
                || (preference.getUserSessionInfo().isUserLoggedIn() && preference.getAvailableSubscriptions() == null)) {
            isDownloadingContent = true;
            // Start fetching content.
            ContentDownloadHelper contentDownloadHelper = new ContentDownloadHelper(this);
            // The forced-refresh flag from the intent is passed through, and this activity is
            // registered as the result callback.
            contentDownloadHelper.downloadContent(reDownloadContent);
            contentDownloadHelper.setResult(this);
        }
    }

    @Override
    public void onSuccess() {
        isDownloadingContent = false;
        if (isActivityClosed()) {
            return;
        }

        // Binds the content holder only if nothing has bound one yet.
        if (GlobalContext.get(GlobalContext.CONTENT_HOLDER) == null) {
            ContentLoader.bindContentsGlobally();
        }

        // Fetch last played items.
        new LastPlayedAPIHandler().fetchLastPlayedItems();

        // The topics screen and tab refresh were deferred during the download and run now that
        // content exists.
        initTopicsScreen();
        updateNavigationTabs();

        // Track app launch.
        logAppLaunchAnalytics();

        // Show the upgrade success popup for unregistered users who purchased Pro.
        boolean showRestoreElsaPopup = getIntent().getBooleanExtra("is.purchased.pro", false)
                && !AccountHelper.isRegisteredUser() && SubscriptionUtils.isElsaPro();

        // Priority chain after a download. D0 redirect and the restore popup come first, and the
        // "location" deep link comes after the challenge and intro branches, unlike in `onCreate`.
        // Upgrade and module extras are handled only here.
        if (redirectToD0 && ftued0Helper != null) {
            ftued0Helper.moveToFTUED0Screen(this);
        } else if (showRestoreElsaPopup) {
            // Information-only dialog; both callbacks are empty.
            AlertUtils.showOkDialog(this, this.getString(us.brinonex.elsa.R.string.app_name),
                    this.getString(us.brinonex.elsa.R.string.upgrade_account_success), new AlertUtils.YesNoCallBack() {
                        @Override
                        public void onYesButtonPress() {

                        }

                        @Override
                        public void onNoButtonPress() {

                        }
                    });
        } else if (!isFirstDayPopup && vipEventPopupHelper != null && vipEventPopupHelper.isEnabled()) {
            maybeShowVipOrFtuePopup();
        } else if (ftued0Helper != null && ftued0Helper.checkToShowPopup()) {
            showD0IntroPopup(true);
        } else if (isWeeklyChallengeEnabled() && shouldShowChallengePopup()) {
            challengePopupPending = true;
        } else if (GlobalContext.getBoolean(GlobalContext.SHOW_INTRODUCING_PROFILE) && OnBoardingHandler.isOnBoardingV4() && !isCoachVersion) {
            // Show the introducing profile overlay.
            showIntroducingProfileOverlay();
        } else if (!StringUtils.isNullOrEmpty(getIntent().getStringExtra("location"))) {
            handleLaunchAction(getIntent().getStringExtra("location"));
        } else if (getIntent().getBooleanExtra("upgrade.to.pro", false)) {
            homeScreenHelper.gotoUnlockElsaProScreen();
        } else if (!StringUtils.isNullOrEmpty(getIntent().getStringExtra("module.id.key"))) {
            // Opens the module named by the intent extra on the practice screen.
            practiceScreen.moveToModule(getIntent().getStringExtra("module.id.key"));
        } else if (inviteFriendHelper.highlightReferral()) {
            inviteFriendHelper.showFriendsReferralActivated();
        } else if (inviteFriendHelper != null && inviteFriendHelper.canShowInviteFriendPopup()) {
            showInviteFriendPopupFlow();
        } else if (!StringUtils.equals(currentScreen, "COACH_SCREEN") && coachHelper != null && coachHelper.showCoachTrainReadyPopup()) {
            maybeShowCoachIntroPopup();
        } else {
            homeScreenHelper.checkForSurvey(source);
        }

        // Unlike `onCreate`'s call, this passes `showPopup` true.
        fetchWeeklyChallenge(true);
    }

    private boolean isKeyOneActive() {
        // Null-safe; true when the helper reports key one active, which routes popups through the
        // subscription-expiry check first.
        return homeScreenHelper != null && homeScreenHelper.isKey1Active();
    }

    private boolean isWeeklyChallengeEnabled() {
        return weeklyChallengeFetcher != null && weeklyChallengeFetcher.isEnabled();
    }

    private boolean shouldShowChallengePopup() {
        // True while the fetcher has not marked the weekly popup as shown; the fetcher records
        // that in `onWeeklChallengePopupShown`.
        return weeklyChallengeFetcher != null && !weeklyChallengeFetcher.isWeeklChallengePopupShown();
    }

    /**
     * When the feature is enabled, the fetch result updates `eventInfo`, the visibility flag, the
     * HUD and the popup. When it is disabled, the HUD and popup are cleared at once. View work in
     * both paths is skipped if the activity has closed.
     */
    private void fetchWeeklyChallenge(boolean showPopup) {
        if (weeklyChallengeFetcher.isEnabled()) {
            weeklyChallengeFetcher.fetch(this, false, showPopup, new WeeklyChallengeFetcher.FetchListener() {
                @Override
                public void onSuccess(@Nullable WeeklyChallenges weeklyChallenges, @Nullable Challenge activeChallenge, @Nullable Challenge completedChallenge) {
                    // Stored even if the activity has closed; only the view updates are guarded.
                    eventInfo = weeklyChallenges != null ? weeklyChallenges.getEventInfo() : null;
                    challengePopupVisible = isWeeklyChallengeEnabled() && activeChallenge != null;
                    if (!isActivityClosed()) {
                        updateChallengeHud(activeChallenge != null, activeChallenge);
                        updateChallengePopup(activeChallenge != null && challengePopupPending
                                && shouldShowChallengePopup());
                    }
                }

                @Override
                public void onFailure() {

                }
            });
        } else {
            challengePopupVisible = false;
            if (!isActivityClosed()) {
                updateChallengeHud(false, null);
                updateChallengePopup(false);
            }
        }
    }

    /**
     * Shows the challenge home layout, HUD icon and click handler, and countdown only when the
     * feature is enabled and a challenge is active; otherwise the home layout is set to GONE.
     */
    private void updateChallengeHud(boolean activeChallenge, Challenge challenge) {
        if (isWeeklyChallengeEnabled() && activeChallenge) {
            if (challengeHomeLayout != null) {
                challengeHomeLayout.setVisibility(View.VISIBLE);
            }
            if (challengeHudLayout != null) {
                // A null event HUD gives an empty icon URL, so the bundled HUD icon is used as the
                // placeholder.
                EventHud eventHud = (new EventHudHandler()).getWeeklyChallenge();
                String iconUrl = eventHud != null ? eventHud.getIconUrl() : "";
                ViewUtils.setGlideImage(this, (ImageView) findViewById(us.brinonex.elsa.R.id.gift_icon),
                        Uri.parse(iconUrl), us.brinonex.elsa.R.drawable.weekly_challenge_hud_icon);
                // The HUD is visible only on the lobby tab, matching
                // `updateChallengeHudVisibility`.
                challengeHudLayout.setVisibility(StringUtils.equals(currentScreen, "LOBBY_SCREEN") ? View.VISIBLE : View.INVISIBLE);
                // The lambda captures this fetch's event HUD, so a click tracks the values from
                // the most recent HUD update.
                challengeHudLayout.setOnClickListener(view -> onWeeklyChallengeHudClicked(eventHud, view));
            }

            if (challenge != null) {
                updateChallengeCountdown(challenge);
            }
        } else if (challengeHomeLayout != null) {
            challengeHomeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Null end date and timestamp become 0. The returned value is used as the milliseconds left,
     * and -1 means no countdown. Above one day it shows whole days; at or below one day it starts
     * a per-second timer.
     */
    private void updateChallengeCountdown(Challenge challenge) {
        final long endTimeMillis = DateUtils.getEventExpireTimeInMillis(challenge.getEndDate() != null ? challenge.getEndDate() : 0,
                challenge.getTimestamp() != null ? challenge.getTimestamp() : 0);
        if (endTimeMillis == -1) {
            return;
        }
        // Float division keeps fractions. Example: 129,600,000 ms gives 1.5 days, which rounds to
        // "2 Days"; 100,000,000 ms gives about 1.16 days, which rounds to "1 Day".
        float days = endTimeMillis / 86400000f; // milliseconds in 1 day
        if (eventCountdownText != null) {
            eventCountdownText.setVisibility(View.VISIBLE);
        }
        if (days > 1) {
            int roundedDays = Math.round(days);
            String daysStr = roundedDays + (roundedDays > 1 ? " Days" : " Day");
            if (eventCountdownText != null) {
                eventCountdownText.setText(daysStr);
            }
        } else {
            // The old timer is cancelled so two timers never write into the same text view.
            if (eventCountdownTimer != null) {
                eventCountdownTimer.cancel();
            }
            eventCountdownTimer = createCountDownTimer(endTimeMillis);
            eventCountdownTimer.start();
        }
    }

    /**
     * Ticks every 1000 ms and writes the formatted remaining time. On finish it clears the
     * challenge flag, hides the HUD and refetches so the next challenge state appears.
     */
    private CountDownTimer createCountDownTimer(long millisInFuture) {
        return new CountDownTimer(millisInFuture, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                String timeStr = TimeUtils.getTimeInCountDownFormat(millisUntilFinished, true);
                if (!isActivityClosed() && eventCountdownText != null) {
                    eventCountdownText.setText(timeStr);
                }
            }

            @Override
            public void onFinish() {
                // Cleared even if the activity has closed, so later HUD checks do not show an
                // expired challenge.
                challengePopupVisible = false;
                if (!isActivityClosed()) {
                    if (challengeHudLayout != null) {
                        challengeHudLayout.setVisibility(View.GONE);
                    }
                    fetchWeeklyChallenge(false);
                }
            }
        };
    }

    /**
     * The link is set to "weekly-challenge" before tracking so the event records that target. The
     * countdown text is read before the screen opens, and the popup is hidden afterwards.
     */
    public void onWeeklyChallengeHudClicked(EventHud eventHud, View view) {
        String countdownStr = eventCountdownText != null ? eventCountdownText.getText().toString() : "";
        if (eventHud != null) {
            eventHud.setLink("weekly-challenge");
        }
        trackEventHudOpened(eventHud, countdownStr);

        openWeeklyChallengeScreen();
        updateChallengePopup(false);
    }

    /**
     * Only non-empty HUD fields and a non-empty countdown go into the event parameters; no event
     * is sent without a tracker or HUD.
     */
    private void trackEventHudOpened(EventHud eventHud, String countdown) {
        if (analyticsTracker != null && eventHud != null) {
            Map<String, Object> params = new HashMap<>();
            if (!StringUtils.isNullOrEmpty(eventHud.getName())) {
                params.put("Name", eventHud.getName());
            }

            if (!StringUtils.isNullOrEmpty(eventHud.getIconUrl())) {
                params.put("Icon", eventHud.getIconUrl());
            }

            if (!StringUtils.isNullOrEmpty(eventHud.getLink())) {
                params.put("Link", eventHud.getLink());
            }

            if (!StringUtils.isNullOrEmpty(eventHud.getType())) {
                params.put("Type", eventHud.getType());
            }

            if (!StringUtils.isNullOrEmpty(countdown)) {
                params.put("Timer", countdown);
            }

            analyticsTracker.recordEventWithParams(AnalyticsEvent.EVENT_HUD_OPENED, params);
        }
    }

    private void openWeeklyChallengeScreen() {
        // Result is handled in onActivityResult with request code 1000.
        startActivityForResult(new Intent(this, WeeklyChallengeMainScreen.class), WeeklyChallengeMainScreen.WEEKLY_CHALLENGE_MAIN_REQUEST_CODE);
    }

    /**
     * Visibility, the dim background and the touch blocking apply only when showing is wanted, the
     * feature is enabled and the lobby is current. Texts and button handlers are filled on every
     * show.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void updateChallengePopup(boolean visible) {
        boolean shouldShow = visible && isWeeklyChallengeEnabled();
        if (challengeHomeLayout != null) {
            challengeHomeLayout.setBackgroundResource(shouldShow && StringUtils.equals(currentScreen, "LOBBY_SCREEN") ? us.brinonex.elsa.R.color.intonation_v3_popup_bg_color : us.brinonex.elsa.R.color.transparent);
            // Re-set on every call with this call's decision. `onChallengePopupTouch` also checks
            // the current tab at touch time, so touches pass through once the user leaves the
            // lobby.
            challengeHomeLayout.setOnTouchListener((view, event) -> onChallengePopupTouch(shouldShow, view, event));

            if (shouldShow) {
                TextView titleTextView = findViewById(us.brinonex.elsa.R.id.challenge_title);
                TextView descTextView = findViewById(us.brinonex.elsa.R.id.challenge_desc);

                // With no event info from a fetch, a fixed prize string fills both texts.
                String prize = eventInfo != null ? eventInfo.getEventPrize() : "$800";
                titleTextView.setText(getString(us.brinonex.elsa.R.string.win_800_cash_every_week, prize));
                descTextView.setText(getString(us.brinonex.elsa.R.string.practice_your_english_for_a_chance, prize));

                ((TextView) findViewById(us.brinonex.elsa.R.id.practice_button)).setOnClickListener(this::onWeeklyChallengeGoClicked);
                ((TextView) findViewById(us.brinonex.elsa.R.id.later_button)).setOnClickListener(this::onWeeklyChallengeLaterClicked);

                // The shown event and the fetcher's shown flag are recorded only when the popup is
                // actually on screen, which means on the lobby tab.
                if (StringUtils.equals(currentScreen, "LOBBY_SCREEN") && weeklyChallengeFetcher != null) {
                    if (analyticsTracker != null) {
                        analyticsTracker.recordEvent(AnalyticsEvent.WEEKLY_CHALLENGE_POPUP_SHOWN);
                    }
                    weeklyChallengeFetcher.onWeeklChallengePopupShown();
                }
            }
        }
        if (challengePopupLayout != null) {
            challengePopupLayout.setVisibility(shouldShow && StringUtils.equals(currentScreen, "LOBBY_SCREEN") ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returning true consumes the touch so the views behind the popup do not react.
     */
    public boolean onChallengePopupTouch(boolean consume, View view, MotionEvent event) {
        return consume && StringUtils.equals(currentScreen, "LOBBY_SCREEN");
    }

    /**
     * "Go" tracks the press, opens the challenge screen, and hides the popup.
     */
    public void onWeeklyChallengeGoClicked(View view) {
        trackWeeklyChallengeAction("Go");
        openWeeklyChallengeScreen();
        updateChallengePopup(false);
    }

    /**
     * "Later" only tracks and hides; nothing here clears the pending flag.
     */
    public void onWeeklyChallengeLaterClicked(View view) {
        trackWeeklyChallengeAction("Later");
        updateChallengePopup(false);
    }

    /**
     * Records the popup action with the pressed button's label as the only parameter.
     */
    private void trackWeeklyChallengeAction(String action) {
        if (analyticsTracker != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("Button Pressed", action);
            analyticsTracker.recordEventWithParams(AnalyticsEvent.WEEKLY_CHALLENGE_POPUP_ACTION, params);
        }
    }

    /**
     * Must run before `currentScreen` changes, since it tests the tab being left.
     */
    private void pauseDictionaryIfActive() {
        // Pause the dictionary screen if it is the current screen.
        if (StringUtils.equals(currentScreen, "DICTIONARY_SCREEN")
                && dictionaryScreen != null) {
            dictionaryScreen.onScreenPaused();
        }
    }

    /**
     * Collects remote-config flags and helper JSON into user properties, then records the
     * home-launch event. It returns without logging when the tracker, preferences or content
     * holder is missing. It is called from `onCreate`, `onSuccess` and `onBecameForeground`.
     */
    private void logAppLaunchAnalytics() {
        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);

        if (analyticsTracker == null || preference == null || contentHolder == null) {
            return;
        }

        AssessmentHelper assessmentHelper = new AssessmentHelper(this);
        int assessmentScore = assessmentHelper.getAssessmentONSScore();
        // An ONS score of -1 means no assessment, so `assessmentCompleted` is false.
        boolean assessmentCompleted = assessmentScore != -1;

        // App launch event + set user property.
        boolean isElsaPro = SubscriptionUtils.isElsaPro();
        int lessonsFinished = contentHolder.getLessonFinishedCount();
        RegDayHelper.RegistrationDetails registerDetails = (new RegDayHelper()).getRegDetails(preference);
        // Without registration details, both values are -1; days and date are then left out of the
        // maps below.
        int numDaysSinceRegistration = registerDetails != null ? registerDetails.getDaysSinceRegistered() : -1;
        int registrationDate = registerDetails != null ? registerDetails.getRegisterationDate() : -1;
        FirebaseRemoteConfig firebaseRemoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        // Declared without values; Java's definite-assignment rule makes both branches below set
        // every one of them.
        String ftuxFirstTheme, snrNotice, handpointer, homeScreen, playbackSpeed, videoDisabledList, unlockProV2,
                wordListV3, storeRatingPopup, videoConversation, coachVersion, paidReferralJson, d0Flag,
                speechserverParams, recommendationParams, coachIconsJson, paywallVariation;
        boolean limitRed, cleanupLabel, hideLevelIntro, timeoutToYellow, warnNoSpeech, testSpinner, appseeToggle,
                favorites, duplicatePayment, opusEncoding, pentagon, videoPlanetEnabled, customListEnabled,
                proTag, launchCoachTab;

        // Flags are read from remote config. The coach version, D0 JSON and custom-list flag come
        // from helpers, not from config keys.
        if (firebaseRemoteConfig != null) {
            ftuxFirstTheme = firebaseRemoteConfig.getString("flag_ftux_first_theme");
            limitRed = firebaseRemoteConfig.getBoolean("flag_limit_red");
            cleanupLabel = firebaseRemoteConfig.getBoolean("flag_cleanup_label");
            hideLevelIntro = firebaseRemoteConfig.getBoolean("flag_hide_level_intro");
            timeoutToYellow = firebaseRemoteConfig.getBoolean("flag_timeout_to_yellow");
            warnNoSpeech = firebaseRemoteConfig.getBoolean("flag_warn_no_speech");
            snrNotice = firebaseRemoteConfig.getString("flag_snr_notice");
            handpointer = firebaseRemoteConfig.getString("flag_handpointer");
            testSpinner = firebaseRemoteConfig.getBoolean("flag_test_spinner");
            appseeToggle = firebaseRemoteConfig.getBoolean("flag_appsee");
            homeScreen = firebaseRemoteConfig.getString("homescreen");
            favorites = firebaseRemoteConfig.getBoolean("flag_favorites");
            playbackSpeed = firebaseRemoteConfig.getString("flag_playback_speed");
            duplicatePayment = firebaseRemoteConfig.getBoolean("flag_duplicate_payment");
            videoDisabledList = firebaseRemoteConfig.getString("flag_video_disabled_list");
            unlockProV2 = firebaseRemoteConfig.getString("flag_unlock_pro_v2_android");
            wordListV3 = firebaseRemoteConfig.getString("flag_word_list_v3");
            opusEncoding = firebaseRemoteConfig.getBoolean("flag_opus_encoding");
            storeRatingPopup = firebaseRemoteConfig.getString("flag_store_rating_popup");
            pentagon = firebaseRemoteConfig.getBoolean("flag_pentagon");
            videoConversation = firebaseRemoteConfig.getString("flag_video_conversation");
            videoPlanetEnabled = firebaseRemoteConfig.getBoolean("flag_video_planet");
            coachVersion = coachHelper.getVersion();
            paidReferralJson = firebaseRemoteConfig.getString("flag_paid_referral");
            d0Flag = ftued0Helper.isEnabled() ? FTUED0Helper.Companion.getD0Json() : "";
            customListEnabled = CustomListFirestoreHelper.Companion.isCustomListEnabled();
            speechserverParams = firebaseRemoteConfig.getString("speechserver_params");
            recommendationParams = firebaseRemoteConfig.getString("recommendation_params");
            proTag = firebaseRemoteConfig.getBoolean("android_pro_tag");
            coachIconsJson = firebaseRemoteConfig.getString("flag_coach_icons");
            launchCoachTab = firebaseRemoteConfig.getBoolean("flag_launch_coach_tab");
            paywallVariation = firebaseRemoteConfig.getString("key0_paywall_variation");
        } else {
            // Fixed defaults logged when no remote config is bound. Here the coach version and D0
            // flag are empty strings regardless of the helpers, and `warnNoSpeech` is the only
            // boolean defaulting to true.
            ftuxFirstTheme = "THEME_ENDING_SOUNDS";
            coachVersion = "";
            wordListV3 = "";
            storeRatingPopup = "";
            coachIconsJson = "";
            videoDisabledList = "";
            paidReferralJson = "";
            d0Flag = "";
            videoConversation = "";
            speechserverParams = "";
            recommendationParams = "";
            paywallVariation = "";
            homeScreen = "{\"img\":\"https://content-media.example/_extras_/backgrounds/home_screen_bg.png\",\"banner\": \"black\"}";
            playbackSpeed = "{\"flag\":false}";
            // Fallback literal for the unlock-pro flag, passed to analytics as-is and not parsed
            // here.
            unlockProV2 = "[{\"lang\":\"en\",\"title_text\":\"Unlock Acme Pro to learn faster\",\"benefit1_text\":\"6000+ lessons on exclusive topics\",\"benefit2_text\":\"Videos on popular words\",\"background_url\":\"https://content-media.example/_extras_/unlock_bg@3x.jpg\",\"terms_text\":\"Yearly subscription automatically renews each year, quarterly subscription automatically renews every 3 months, and monthly subscriptions automatically renews each month. Cancel anytime in Subscriptions on Google Play.\",\"items\":[{\"package\":\"one_month\",\"title_text\":\"1 Month\",\"description_text\":\"Billed monthly\"},{\"package\":\"three_months\",\"title_text\":\"3 Months\",\"description_text\":\"Billed quarterly\"},{\"package\":\"one_year\",\"title_text\":\"1 Year\",\"description_text\":\"Billed Yearly\",\"banner_text\":\"Super Saving\"}]},{\"lang\":\"vi\",\"title_text\":\"\\\"M\u1edf kho\u00e1\\\" ACME PRO ngay \u0111\u1ec3 kh\u00e1m ph\u00e1 h\u00e0ng ng\u00e0n \u0111i\u1ec1u hay.\",\"benefit1_text\":\"6,000+ b\u00e0i h\u1ecdc vui, b\u1ed5 \u00edch\",\"benefit2_text\":\"S\u1edf h\u1eefu gia s\u01b0 ti\u1ebfng Anh trong l\u00f2ng b\u00e0n tay, 24 gi\u1edd 7 ng\u00e0y\",\"background_url\":\"https://content-media.example/_extras_/unlock_bg@3x.jpg\",\"terms_text\":\"Kho\u1ea3n h\u1ecdc ph\u00ed h\u00e0ng n\u0103m s\u1ebd \u0111\u01b0\u1ee3c t\u1ef1 \u0111\u1ed9ng gia h\u1ea1n m\u1ed7i n\u0103m, h\u1ecdc ph\u00ed h\u00e0ng qu\u00fd s\u1ebd \u0111\u01b0\u1ee3c t\u1ef1 \u0111\u1ed9ng gia h\u1ea1n m\u1ed7i 3 th\u00e1ng, v\u00e0 h\u1ecdc ph\u00ed h\u00e0ng th\u00e1ng s\u1ebd \u0111\u01b0\u1ee3c t\u1ef1 \u0111\u1ed9ng gia h\u1ea1n m\u1ed7i th\u00e1ng. B\u1ea1n c\u00f3 th\u1ec3 hu\u1ef7 gia h\u1ea1n b\u1ea5t c\u1ee9 l\u00fac n\u00e0o trong c\u00e0i \u0111\u1eb7t gia h\u1ea1n tr\u00ean\",\"items\":[{\"package\":\"one_month\",\"title_text\":\"1 th\u00e1ng\",\"description_text\":\"Thanh to\u00e1n h\u1eb1ng th\u00e1ng\"},{\"package\":\"three_months\",\"title_text\":\"3 th\u00e1ng\",\"description_text\":\"Thu ph\u00ed h\u1eb1ng qu\u00fd\"},{\"package\":\"one_year\",\"title_text\":\"1 n\u0103m\",\"description_text\":\"Thu ph\u00ed h\u1eb1ng n\u0103m\",\"banner_text\":\"Ti\u1ebft ki\u1ec7m nh\u1ea5t\"}]},{\"lang\":\"ja\",\"title_text\":\"Unlock ACME PRO to get unlimited access to all lessons\",\"benefit1_text\":\"6000\u4ee5\u4e0a\u306eACME Pro\u30ec\u30c3\u30b9\u30f3\",\"benefit2_text\":\"\u4eba\u6c17\u30ef\u30fc\u30c9\u306e\u52d5\u753b\",\"background_url\":\"https://content-media.example/_extras_/unlock_bg@3x.jpg\",\"terms_text\":\"\u5e74\u4f1a\u54e1\u306f\u6bce\u5e74\u81ea\u52d5\u7684\u306b\u66f4\u65b0\u3055\u308c\u30013\u30f6\u6708\u4f1a\u54e1\u306f3\u30f6\u6708\u6bce\u306b\u81ea\u52d5\u7684\u306b\u66f4\u65b0\u3055\u308c\u3001\u6708\u4f1a\u54e1\u306f\u6bce\u6708\u81ea\u52d5\u7684\u306b\u66f4\u65b0\u3055\u308c\u307e\u3059\u3002Google Play\u306e\u30b5\u30d6\u30b9\u30af\u30ea\u30d7\u30b7\u30e7\u30f3\u3067\u3044\u3064\u3067\u3082\u30ad\u30e3\u30f3\u30bb\u30eb\u3057\u3066\u3044\u305f\u3060\u3051\u307e\u3059\u3002\",\"items\":[{\"package\":\"one_month\",\"title_text\":\"1\u30f6\u6708\",\"description_text\":\"\u6bce\u6708\u8acb\u6c42\u3055\u308c\u307e\u3059\"},{\"package\":\"three_months\",\"title_text\":\"3\u30f6\u6708\",\"description_text\":\"\u56db\u534a\u671f\u3054\u3068\u306b\u8acb\u6c42\"},{\"package\":\"one_year\",\"title_text\":\"1\u5e74\",\"description_text\":\"1\u5e74\u3054\u3068\u306b\u304c\u8acb\u6c42\u3055\u308c\u307e\u3059\",\"banner_text\":\"\u30b9\u30fc\u30d1\u30fc\u30bb\u30fc\u30d3\u30f3\u30b0\"}]}]";
            cleanupLabel = false;
            hideLevelIntro = false;
            timeoutToYellow = false;
            warnNoSpeech = true;
            appseeToggle = false;
            testSpinner = false;
            favorites = false;
            duplicatePayment = false;
            opusEncoding = false;
            pentagon = false;
            videoPlanetEnabled = false;
            customListEnabled = false;
            proTag = false;
            launchCoachTab = false;
            handpointer = "planet";
            limitRed = false;
            snrNotice = "0";
        }

        // Property names use the "abtest" prefix for experiments. Some names differ from the
        // config keys read above: the word-list-v3 value goes under "abtest flag_word_list_v2" and
        // the unlock-pro-v2 value under "abtest flag_unlock_pro".
        Map<String, Object> propertyMap = new HashMap<>();

        propertyMap.put("abtest flag_limit_red", limitRed);
        propertyMap.put("abtest flag_ftux_first_theme", ftuxFirstTheme);
        propertyMap.put("abtest flag_cleanup_label", cleanupLabel);
        propertyMap.put("abtest flag_hide_level_intro", hideLevelIntro);
        propertyMap.put("abtest flag_timeout_to_yellow", timeoutToYellow);
        propertyMap.put("abtest flag_warn_no_speech", warnNoSpeech);
        propertyMap.put("abtest flag_snr_notice", snrNotice);
        propertyMap.put("abtest flag_handpointer", handpointer);
        propertyMap.put("abtest flag_test_spinner", testSpinner);
        propertyMap.put("Pro Days Remaining", SubscriptionUtils.getProDaysRemaining());
        propertyMap.put("flag_appsee", appseeToggle);
        propertyMap.put("abtest homescreen", homeScreen);
        propertyMap.put("abtest flag_favorites", favorites);
        propertyMap.put("abtest flag_assessment_v2", AssessmentGameHandler.getAssessmentV2Json());
        propertyMap.put("abtest flag_playback_speed", playbackSpeed);
        propertyMap.put("abtest flag_duplicate_payment", duplicatePayment);
        propertyMap.put("abtest flag_video_disabled_list", videoDisabledList);
        // Fixed JSON literals, logged regardless of remote config.
        propertyMap.put("abtest flag_soundgame_v3", "{\"flag\":true,\"bookmark\":true}");
        propertyMap.put("abtest flag_unlock_pro", unlockProV2);
        propertyMap.put("abtest flag_word_list_v2", wordListV3);
        propertyMap.put("abtest flag_progress_today_v3", profileScreenV3Handler.getProgressTodayV3Json());
        propertyMap.put("abtest flag_opus_encoding", opusEncoding);
        propertyMap.put("abtest flag_store_rating_popup", storeRatingPopup);
        propertyMap.put("abtest flag_intonation", "{\"version\":\"v3\"}");
        propertyMap.put("abtest flag_pentagon", pentagon);
        propertyMap.put("abtest flag_video_planet", videoPlanetEnabled);
        propertyMap.put("abtest android_flag_coach", coachVersion);
        propertyMap.put("abtest flag_custom_list", customListEnabled);
        propertyMap.put("abtest android_pro_tag", proTag);
        propertyMap.put("abtest word_bank_review_count", WordBankReviewCountGenerator.getReviewCount());
        propertyMap.put("abtest flag_coach_icons", coachIconsJson);
        propertyMap.put("abtest flag_launch_coach_tab", launchCoachTab);
        propertyMap.put("abtest key0_paywall_variation", paywallVariation);

        // Optional properties from here on are added only when non-empty, so an absent experiment
        // sends no property at all.
        if (!StringUtils.isNullOrEmpty(paidReferralJson)) {
            propertyMap.put("abtest flag_paid_referral", paidReferralJson);
        }

        if (!StringUtils.isNullOrEmpty(d0Flag)) {
            propertyMap.put("abtest flag_ftue_d0_new_users", d0Flag);
        }

        if (!StringUtils.isNullOrEmpty(videoConversation)) {
            propertyMap.put("abtest flag_video_conversation", videoConversation);
        }

        if (!StringUtils.isNullOrEmpty(TopicsScreensHandler.Companion.getJson())) {
            propertyMap.put("abtest flag_topics_tab", TopicsScreensHandler.Companion.getJson());
        }

        if (!StringUtils.isNullOrEmpty(InfluencerTopicsHelper.Companion.getInfluencerTopicsJson())) {
            propertyMap.put("abtest flag_influencer_topics", InfluencerTopicsHelper.Companion.getInfluencerTopicsJson());
        }

        if (!StringUtils.isNullOrEmpty(speechserverParams)) {
            propertyMap.put("speechserver_params", speechserverParams);
        }

        if (!StringUtils.isNullOrEmpty(recommendationParams)) {
            propertyMap.put("recommendation_params", recommendationParams);
        }

        // Add Firestore id
        FireStoreData fireStoreData = preference.getFirestoreData();
        // A missing Firestore record gives an empty id, which is skipped.
        String firestoreUserId = fireStoreData != null ? fireStoreData.getFsUserId() : "";
        if (!StringUtils.isNullOrEmpty(firestoreUserId)) {
            propertyMap.put("Firestore User ID", firestoreUserId);
        }

        // Add Progress Today Param
        String progressToday = (new TodayHelper(this)).getProgressTodayJson();
        if (!StringUtils.isNullOrEmpty(progressToday)) {
            propertyMap.put("abtest flag_progress_today", progressToday);
        }

        //total friends referred
        if (inviteFriendHelper != null) {
            propertyMap.put("Referred Friends", inviteFriendHelper.getTotalFriendsAccepted());
        }

        // Add visual change user property.
        if (homeScreenHelper != null) {
            propertyMap.put("abtest flag_visualchange1", HomeScreenHelper.getVisualChangeJson());
            propertyMap.put("abtest flag_medals", homeScreenHelper.getMedalJson());
        }

        // Add paywall dictionary user property.
        propertyMap.put("abtest flag_paywall_dictionary", DictionaryPaywallHelper.getKey());

        // Add dictionary voice input user property.
        propertyMap.put("abtest flag_dictionary_voiceinput", DictionaryHelper.flagDictionaryVoiceInput());

        // Referral experiment
        if (inviteFriendHelper != null) {
            propertyMap.put("abtest flag_referral_experiment", inviteFriendHelper.getInviteFriendReferralJson());
        }

        //user access
        propertyMap.put("Access", SubscriptionUtils.getAccess());

        if (preference.getGlobalScoreHolder() != null) {
            // A bootstrap score holder reports 0; otherwise EPS is sent as a rounded percentage.
            propertyMap.put("EPS", preference.getGlobalScoreHolder().isBootstrap() ? 0 :
                    ScoreFormatter.getRoundedPercentage(preference.getGlobalScoreHolder().getEps()));
        }

        // Save device density.
        String deviceDensity = String.valueOf(getResources().getDisplayMetrics().density);
        propertyMap.put("Device Density", deviceDensity);

        // Save log file size if logging is enabled.
        if (firebaseRemoteConfig != null && firebaseRemoteConfig.getBoolean("flag_enable_logging")) {
            String logFileSize = FileUtils.getLogsFileSize();
            if (!logFileSize.equals("error") && !logFileSize.equals("empty")) {
                propertyMap.put("Log File Size", logFileSize);
            }
        }

        if (registrationDate != -1) {
            propertyMap.put("Registration Date", registrationDate);
        }

        // Firebase user property update.
        analyticsTracker.setFirebaseUserProperty("Lessons Finished Count",
                String.valueOf(lessonsFinished));
        analyticsTracker.updateUserProperties(propertyMap);

        analyticsTracker.updateUserProperties(
                preference.getUserProfile(),
                lessonsFinished,
                numDaysSinceRegistration,
                isElsaPro,
                assessmentCompleted,
                assessmentScore);

        Map<String, Object> eventParamMap = new HashMap<>();
        eventParamMap.put("Elsa Pro", isElsaPro);
        eventParamMap.put("Lessons Finished Count", lessonsFinished);

        if (numDaysSinceRegistration != -1) {
            eventParamMap.put("Days Since Registered", numDaysSinceRegistration);
        }

        if (practiceScreen != null) {
            eventParamMap.put("Next Lesson Button", practiceScreen.getActiveButtonName());
        }

        // The screen ID follows the same launch-coach-tab check that `initViews` uses for the
        // first tab.
        eventParamMap.put("Screen ID", homeScreenHelper != null && homeScreenHelper.launchCoachTab()
                ? "Coach Screen" : "Planet Screen");
        analyticsTracker.recordEventWithParams(AnalyticsEvent.HOME_SCREEN_LAUNCH, eventParamMap);

        // Track subscription expired.
        if (!isElsaPro) {
            analyticsTracker.recordEvent(AnalyticsEvent.APP_LAUNCH_AFTER_SUBSCRIPTION_EXPIRY);
        }
    }

    /**
     * Records APP_OPEN once per foreground session. The flag set here is reset in
     * `onBecameBackground` when the app is no longer visible, so the next foreground logs it
     * again.
     */
    private void trackAppOpenEvent() {
        RunTimeConfig runTimeConfig = GlobalContext.get(GlobalContext.RUN_TIME_CONFIG);
        AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);

        if (runTimeConfig == null || runTimeConfig.isAppOpenEventTracked() || analyticsTracker == null) {
            return;
        }

        runTimeConfig.setAppOpenEventTracked(true);
        analyticsTracker.recordEvent(AnalyticsEvent.APP_OPEN);
    }

    /**
     * Deep-link dispatch. It is ignored while a download is in progress, which is why `onSuccess`
     * also checks the "location" extra. An unknown location matches no case and does nothing.
     */
    private void handleLaunchAction(String location) {
        if (!StringUtils.isNullOrEmpty(location) && !isDownloadingContent) {
            switch (location) {
                case "planet":
                    homeScreenHelper.gotoPlanet(getIntent().getStringExtra("theme.id.key"));
                    break;
                case "lesson":
                    // The survey check runs only when the helper reports a lesson cannot start.
                    if (!homeScreenHelper.canStartLesson()) {
                        homeScreenHelper.checkForSurvey(source);
                    }
                    break;
                case "topic":
                    homeScreenHelper.gotoTopic(getIntent().getStringExtra("topic.id.key"));
                    break;
                case "web_page":
                    String url = getIntent().getStringExtra("url.key");
                    if (!StringUtils.isNullOrEmpty(url)) {
                        WebPageLoader.callWebViewLoadUrl(this, url);
                    }
                    break;
                case "dictionary":
                    String word = getIntent().getStringExtra("download.word");
                    // The lists view is hidden first. The click goes through
                    // `onDictionaryTabClicked`, so the tab press is tracked and the tab switches
                    // before the search waits for config.
                    dictionaryScreen.hideListsScreen();
                    dictionaryNavLayout.performClick();
                    dictionaryScreen.searchAfterConfigFetch(word);
                    break;
                case "assessment":
                    Intent assessmentIntent = new Intent(this, AssessmentIntroScreen.class);
                    startActivity(assessmentIntent);
                    break;
                case "unlock-elsa-pro":
                    homeScreenHelper.gotoUnlockElsaProScreen();
                    break;
                case "refer-friend":
                    Intent intent = new Intent(this, InviteAFriendScreen.class);
                    intent.putExtra("invite.friend.description",
                            getString(SubscriptionUtils.isElsaPro() ? us.brinonex.elsa.R.string.invite_to_get_more_lessons_pro
                                    : us.brinonex.elsa.R.string.invite_to_get_more_lessons));
                    startActivity(intent);
                    break;
                case "refer-friend-credit-popup":
                    if (inviteFriendHelper != null) {
                        inviteFriendHelper.fetchAndCheckForCreditReferrals(getIntent().getStringExtra("user.id.key"));
                    }
                    break;
                case "custom_list":
                    if (!StringUtils.isNullOrEmpty(getIntent().getStringExtra("custom.list.id"))) {
                        Intent customListIntent = new Intent(this, UserListScreenActivity.class);
                        customListIntent.putExtra("custom.list.id",
                                getIntent().getStringExtra("custom.list.id"));
                        startActivity(customListIntent);
                    }
                    break;
                case "VIP2021_POPUP":
                    // The VIP popup shows only when the helper reports it available.
                    if (vipEventPopupHelper != null && vipEventPopupHelper.isAvailable()) {
                        vipEventPopupHelper.showPopup();
                    }
                    break;
                case "dailygoal":
                case "wordbank":
                    // The progress sub-tab is chosen at once, and the switch to the V3 tab is
                    // posted 300 ms later; the survey fallback runs as in the lesson case.
                    if (profileV3Screen != null) {
                        if (location.equalsIgnoreCase("wordbank")) {
                            profileV3Screen.onWordBankTabSelected();
                        } else {
                            profileV3Screen.onDailyGoalTabSelected();
                        }
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            currentScreen = "PROFILE_SCREEN_V3";
                            updateNavigationTabs();
                        }
                    }, 300);
                    if (!homeScreenHelper.canStartLesson()) {
                        homeScreenHelper.checkForSurvey(source);
                    }
                    break;
            }
        }
    }

    @Override
    public void onFailure(final String title, final String errorString) {
        if (!StringUtils.isNullOrEmpty(title) && analyticsTracker != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("Text", title);
            analyticsTracker.recordEventWithParams(AnalyticsEvent.INFO_MESSAGE_SHOWN, params);
        }

        AlertUtils.showYesNoDialog(this, title, errorString,
                new AlertUtils.YesNoCallBack() {
                    @Override
                    public void onYesButtonPress() {
                        // Retry by redownloading.
                        if (!NetworkUtils.isNetworkAvailable(true)) {
                            // Show the failure dialog again.
                            onFailure(title, errorString);
                            return;
                        }

                        downloadContentIfNeeded();
                    }

                    @Override
                    public void onNoButtonPress() {
                        // Quit the app.
                        isDownloadingContent = false;
                        finish();
                        // Call app exit method in global context.
                        GlobalContextConfigurator.onAppExit();
                    }
                }
        );
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Pause the dictionary screen if it is the current screen.
        if (StringUtils.equals(currentScreen, "DICTIONARY_SCREEN")
                && dictionaryScreen != null) {
            dictionaryScreen.onScreenPaused();
        }

        // Stop the sound if it is playing.
        if (soundPlayer != null && soundPlayer.isPlaying()) {
            soundPlayer.onStop();
        }

        // Hide the popup screen
        if (popupLayout != null && popupLayout.getVisibility() == View.VISIBLE) {
            popupLayout.setVisibility(View.GONE);
        }

        if (StringUtils.equals(currentScreen, "LOBBY_SCREEN") && practiceScreen != null) {
            practiceScreen.onStop();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        updateNavigationTabs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        (new GenericAPIChecker(this)).doStatusCheck();
        if (inviteFriendHelper != null) {
            inviteFriendHelper.doStatusCheck();
        }
        if (!isDownloadingContent && !homeScreenHelper.isSurveyPopupShowing() && !homeScreenHelper.isExpiredAlertDisplayed()) {
            if (genericStatusChecker == null) {
                // The callback refreshes the coach icon and tabs when the check finishes and
                // records the load-time event at that point.
                genericStatusChecker = new GenericStatusChecker(this, inviteFriendHelper);
                genericStatusChecker.doStatusCheck(new GenericStatusChecker.StatusCheckFinishedCallback() {
                    @Override
                    public void updateScreen() {
                        analyticsTracker.trackAppLoadTimeEvent();
                        refreshCoachTabIcon();
                        updateNavigationTabs();
                    }
                });

                // If nothing is pending, the load time is recorded right away instead of in the
                // callback.
                if (!genericStatusChecker.isInProgress()) {
                    // If no status check is in progress, record app load time event.
                    if (analyticsTracker != null) {
                        analyticsTracker.trackAppLoadTimeEvent();
                    }
                }

                // Set the checker to null after few seconds so that doStatusCheck isn't bypassed.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        genericStatusChecker = null;
                    }
                }, genericStatusChecker.isInProgress() ? 35000 : 5000);
            }
        } else if (homeScreenHelper.isSurveyPopupShowing() || homeScreenHelper.isExpiredAlertDisplayed()) {
            // Record app load time event if survey or subscription popup is showing.
            if (analyticsTracker != null) {
                // With a survey or expiry popup showing, the status check is skipped, but load
                // time is still recorded.
                analyticsTracker.trackAppLoadTimeEvent();
            }
        }
        // Resume the dictionary screen if it is the current screen.
        if (StringUtils.equals(currentScreen, "DICTIONARY_SCREEN")
                && dictionaryScreen != null) {
            // The dictionary resumes only when it is the current tab, matching the pause in
            // `onStop`.
            dictionaryScreen.onResumeScreen();
        }
    }

    @Override
    public void onBecameForeground() {
        trackAppOpenEvent();
        // Track app launch if not downloading content.
        if (!isDownloadingContent) {
            logAppLaunchAnalytics();
        }
    }

    @Override
    public void onBecameBackground() {
        // Cancel the popup.
        if (homeScreenHelper.isExpiredAlertDisplayed()) {
            homeScreenHelper.cancelPopupConfirmUnlockPro();
        }

        if (homeScreenHelper.isSurveyPopupShowing()) {
            homeScreenHelper.cancelSurveyPopup();
        }

        if (!isAppVisible() && GlobalContext.getContext() != null) {
            RunTimeConfig runTimeConfig = GlobalContext.get(GlobalContext.RUN_TIME_CONFIG);
            // Pass false only if the value is not null
            if (runTimeConfig != null) {
                runTimeConfig.setAppOpenEventTracked(false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (currentScreen.equals("PROFILE_SCREEN")
                && requestCode == UserProfileScreen.EDIT_PROFILE_REQUEST_CODE
                && resultCode == RESULT_OK) {
            userProfileScreen.updateScreen();
        } else if (currentScreen.equals("PROFILE_SCREEN_V3")
                && (requestCode == 3 || requestCode == 2
                || requestCode == 1 || requestCode == 10)) {
            // Forwards only these request codes, and only when the V3 tab is current.
            if (profileV3Screen != null) {
                profileV3Screen.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == CommonActivityRequestCodes.TOPIC_START_GAME_REQUEST_CODE
                && topicsContainer.getVisibility() == View.VISIBLE) {
            if (topicsScreen != null) {
                topicsScreen.populateData(true, false);
            }
        } else if (requestCode == WeeklyChallengeMainScreen.WEEKLY_CHALLENGE_MAIN_REQUEST_CODE) {
            // Result of the weekly challenge screen.
            if (resultCode == WeeklyChallengeMainScreen.WEEKLY_CHALLENGE_MAIN_RESULT_CODE) {
                dictionaryScreen.showListsScreen();
                currentScreen = "DICTIONARY_SCREEN";
                updateNavigationTabs();
            } else {
                fetchWeeklyChallenge(false);
            }
        }
    }

    public void onPracticeTabClicked(View view) {
        openLobbyTab(true);
    }

    /**
     * Wired only in the non-coach build, where this tab shows the V3 progress panel.
     */
    public void onProgressTabClicked(View view) {
        pauseDictionaryIfActive();
        analyticsTracker.recordEvent(AnalyticsEvent.HOME_SCREEN_PROGRESS_TAB_BUTTON_PRESS);
        currentScreen = "PROFILE_SCREEN_V3";
        updateNavigationTabs();
    }

    public void onProfileTabClicked(View view) {
        pauseDictionaryIfActive();
        analyticsTracker.recordEvent(AnalyticsEvent.HOME_SCREEN_PROFILE_TAB_BUTTON_PRESS);
        // The coach build opens the V3 profile inside `profileContainer`; otherwise the classic
        // profile opens.
        currentScreen = isCoachVersion ? "PROFILE_SCREEN_V3" : "PROFILE_SCREEN";
        updateNavigationTabs();
    }

    public void onExploreTabClicked(View view) {
        // Creates the topics screen if the download deferred it. The second check returns without
        // switching when it is still null.
        pauseDictionaryIfActive();
        if (topicsScreen == null) {
            initTopicsScreen();
        }
        if (topicsScreen == null) {
            return;
        }
        trackProgressScreenIfActive();

        // Track the action.
        Map<String, Object> params = new HashMap<>();
        params.put("Version", topicsScreen.getVersion());
        analyticsTracker.recordEventWithParams(AnalyticsEvent.HOME_SCREEN_EXPLORE_TAB_BUTTON_PRESS, params);

        // Navigate to Topics.
        topicsScreen.populateData(false, true);
        currentScreen = "EXPLORE_SCREEN";
        updateNavigationTabs();
    }

    public void hideD0Button() {
        if (practiceScreen != null) {
            // Delegates to the practice screen with true; `showD0IntroPopup` calls the same method
            // with false.
            practiceScreen.hideD0Button(true);
        }
    }

    public boolean isD0IntroPopupVisible() {
        // True while the D0 intro root is visible, whatever its inner content layout shows.
        return d0IntroLayout != null && d0IntroLayout.getVisibility() == View.VISIBLE;
    }

    public boolean isInviteFriendEnabled() {
        return inviteFriendHelper != null && inviteFriendHelper.isPaywallEnabled();
    }

    public void onDictionaryTabClicked(View view) {
        analyticsTracker.recordEvent(AnalyticsEvent.HOME_SCREEN_DICTIONARY_TAB_BUTTON_PRESS);
        gotoDictionaryScreen();
    }

    /**
     * Records the progress screen if it is being left. It does not pause the dictionary, since the
     * dictionary is the target.
     */
    public void gotoDictionaryScreen() {
        trackProgressScreenIfActive();
        currentScreen = "DICTIONARY_SCREEN";
        updateNavigationTabs();
    }

    public void onCoachTabClicked(View view) {
        // The tap is recorded only when it switches from another tab, not on a repeated tap.
        if (analyticsTracker != null && !StringUtils.equals(currentScreen, "COACH_SCREEN")) {
            analyticsTracker.recordEvent(AnalyticsEvent.HOME_SCREEN_COACH_TAB_BUTTON_PRESS);
        }
        gotoCoachScreen();
    }

    /**
     * Pauses the dictionary before switching; `moveToCoachScreen` below switches without that
     * step.
     */
    public void gotoCoachScreen() {
        pauseDictionaryIfActive();
        currentScreen = "COACH_SCREEN";
        updateNavigationTabs();
    }

    public void moveToCoachScreen() {
        currentScreen = "COACH_SCREEN";
        updateNavigationTabs();
    }

    /**
     * The tab switches and the press is recorded only when a coach screen exists; the dialog is
     * dismissed in every case.
     */
    public void onCoachContinueClicked(Dialog dialog, View view) {
        if (coachScreen != null) {
            if (analyticsTracker != null) {
                Map<String, Object> params = new HashMap<>();
                params.put("Button Pressed", "Continue");
                params.put("ID", "Coach");
                analyticsTracker.recordEventWithParams(AnalyticsEvent.TRAINING_POPUP_BUTTON_PRESS, params);
            }
            pauseDictionaryIfActive();
            currentScreen = "COACH_SCREEN";
            updateNavigationTabs();
        }
        dialog.dismiss();
    }

    /**
     * Records the cancel press and dismisses; the tab does not change.
     */
    public void onCoachCancelClicked(Dialog dialog, View view) {
        if (analyticsTracker != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("ID", "Coach");
            params.put("Button Pressed", "Cancel");
            analyticsTracker.recordEventWithParams(AnalyticsEvent.TRAINING_POPUP_BUTTON_PRESS, params);
        }
        dialog.dismiss();
    }

    /**
     * With key one active, the subscription-expiry popup comes first and the coach popup opens
     * only from its cancel button; "next" shows nothing further. Otherwise the coach popup opens
     * at once.
     */
    private void maybeShowCoachIntroPopup() {
        if (isKeyOneActive()) {
            checkExpiredSubscriptions(new PopupConfirmUnlockPro.ButtonPressListener() {
                @Override
                public void onNext() { }

                @Override
                public void onCancel() {
                    showCoachIntroPopup();
                }
            });
        } else {
            showCoachIntroPopup();
        }
    }

    /**
     * Same gating as the coach popup. After it, the D0 popup is shown when due and the VIP popup
     * is always requested, so both can show in sequence.
     */
    private void maybeShowVipOrFtuePopup() {
        if (isKeyOneActive()) {
            checkExpiredSubscriptions(new PopupConfirmUnlockPro.ButtonPressListener() {
                @Override
                public void onNext() {

                }

                @Override
                public void onCancel() {
                    if (ftued0Helper != null && ftued0Helper.checkToShowPopup()) {
                        showD0IntroPopup(true);
                    }
                    if (vipEventPopupHelper != null) {
                        vipEventPopupHelper.showPopup();
                    }
                }
            });
        } else {
            if (ftued0Helper != null && ftued0Helper.checkToShowPopup()) {
                showD0IntroPopup(true);
            }
            if (vipEventPopupHelper != null) {
                vipEventPopupHelper.showPopup();
            }
        }
    }

    /**
     * The show path resets the practice D0 button, counts the day, shows the popup with text
     * chosen for the first day, and records it as shown. The hide path also resets the touch
     * listener so touches reach the views behind.
     */
    private void showD0IntroPopup(Boolean show) {
        if (show) {
            if (practiceScreen != null) {
                practiceScreen.hideD0Button(false);
            }

            // Update the D0 day count.
            if (ftued0Helper != null) {
                // The day count is updated before the texts below read the first-day state.
                ftued0Helper.updateDayCount();
            }

            d0IntroLayout.setVisibility(View.VISIBLE);
            // Consume touches while the popup is shown.
            d0IntroLayout.setOnTouchListener((v, event) -> true);
            LottieAnimationView lottieAnimationView = findViewById(us.brinonex.elsa.R.id.animation_view_d0);
            // Starts the popup's Lottie animation each time it is shown.
            lottieAnimationView.playAnimation();

            TextView d0Message = findViewById(us.brinonex.elsa.R.id.d0_d7_popup_message);
            d0Message.setText(ftued0Helper != null && ftued0Helper.isFirstDayPopup() ? getString(us.brinonex.elsa.R.string.d0_ready_to_start) : getString(us.brinonex.elsa.R.string.d0_d7_welcome_back_to_elsa));

            TextView startMyFirstDay = findViewById(us.brinonex.elsa.R.id.start_my_day_button_d0);
            startMyFirstDay.setText(ftued0Helper != null && ftued0Helper.isFirstDayPopup() ? getString(us.brinonex.elsa.R.string.d0_start_my_first_day) : getString(us.brinonex.elsa.R.string.d0_d7_start_my_day));

            startMyFirstDay.setOnClickListener(this::onD0PopupClicked);

            findViewById(us.brinonex.elsa.R.id.bg_color).setVisibility(View.VISIBLE);
            findViewById(us.brinonex.elsa.R.id.intro_profile_content_d0_layout).setVisibility(View.VISIBLE);

            if (ftued0Helper != null) {
                ftued0Helper.trackUserExpPopupShown();
                // Tracking and the shown-update happen after the popup is visible.
                ftued0Helper.updatePopupShown();
            }
        } else {
            // Hide the D0 intro popup.
            d0IntroLayout.setOnTouchListener((v, event) -> false);
            findViewById(us.brinonex.elsa.R.id.bg_color).setVisibility(View.GONE);
            findViewById(us.brinonex.elsa.R.id.intro_profile_content_d0_layout).setVisibility(View.GONE);
            d0IntroLayout.setVisibility(View.GONE);

        }
    }

    /**
     * Hides the popup before tracking the press and starting the D0 screens, so the overlay is
     * gone on return.
     */
    public void onD0PopupClicked(View view) {
        /* hide popup */
        showD0IntroPopup(false);
        // track click on "Start my day" on the popup
        if (ftued0Helper != null) {
            ftued0Helper.trackUserExpPopupPress();
            // starts FTUED0 screens
            ftued0Helper.moveToFTUED0Screen(this);
        }
    }

    /**
     * Needs both the overlay extra and the V2 loading-screen flag. The overlay hides itself after
     * 3000 ms or on a tap, whichever comes first.
     */
    private void showLessonPlanOverlay() {
        if (getIntent().getBooleanExtra("show.lesson.plan.overlay", false) && AssessmentGameHandler.isV2LoadingScreen()) {
            // Show the lesson plan overlay for a few seconds.
            LinearLayout anonSignUpLessonPlanOverlay = findViewById(us.brinonex.elsa.R.id.overlay_lesson_plan);
            anonSignUpLessonPlanOverlay.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    anonSignUpLessonPlanOverlay.setVisibility(View.GONE);
                }
            }, 3000);
            anonSignUpLessonPlanOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    anonSignUpLessonPlanOverlay.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Uses empty popup JSON and campaign strings, unlike the discounts branch of `onCreate`, and
     * forwards the listener for the popup's buttons.
     */
    private void checkExpiredSubscriptions(PopupConfirmUnlockPro.ButtonPressListener listener) {
        homeScreenHelper.checkSubscriptionsExpired("", "", source, listener);
    }

    /**
     * Reuses one popup instance across calls so repeated requests do not build new dialogs.
     */
    public void showReferAFriendPopup() {
        if (referAFriendPopup == null) {
            referAFriendPopup = new PopupReferAFriendCredit(this, inviteFriendHelper, analyticsTracker);
        }
        referAFriendPopup.showInviteFriendPopup();
    }

    /**
     * Records the training popup as shown, then opens a full-screen dialog over a dim background
     * that outside touches cannot cancel. Its two buttons call the continue and cancel handlers,
     * which dismiss it.
     */
    public void showCoachIntroPopup() {
        if (analyticsTracker != null) {
            Map<String, Object> eventParams = new HashMap<>();
            eventParams.put("ID", "Coach");
            analyticsTracker.recordEventWithParams(AnalyticsEvent.TRAINING_POPUP_SHOWN, eventParams);
        }
        final Dialog coachIntroDialog = new Dialog(this);
        coachIntroDialog.setContentView(us.brinonex.elsa.R.layout.coach_intro_popup);
        coachIntroDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        coachIntroDialog.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, us.brinonex.elsa.R.color.black_dim_transparent)));
        TextView letsGo = coachIntroDialog.findViewById(us.brinonex.elsa.R.id.tv_coach_lets_go);
        TextView maybeLater = coachIntroDialog.findViewById(us.brinonex.elsa.R.id.coach_later);
        letsGo.setOnClickListener(view -> onCoachContinueClicked(coachIntroDialog, view));
        maybeLater.setOnClickListener(view -> onCoachCancelClicked(coachIntroDialog, view));
        coachIntroDialog.setCanceledOnTouchOutside(false);
        coachIntroDialog.show();
    }
}
