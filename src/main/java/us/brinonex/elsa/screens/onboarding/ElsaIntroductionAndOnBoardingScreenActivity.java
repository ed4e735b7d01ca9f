/*
 * Runs the first-launch flow as a small state machine kept in the field step: splash (0), tutorial
 * slider (1), native-language picker (2), a start-exploring screen (3) and that screen with
 * start-or-skip lesson options (4). updateScreenState is the one place that maps step to which
 * top-level layout is visible, so every handler sets step first and then calls it. The start
 * button either reuses a stored session or creates a guest session over Retrofit, and a successful
 * login moves the flow to step 2. Choosing a language re-inflates the whole layout through
 * restartWithLanguage, so all view fields must be re-read by initViews after each language change.
 */
package us.brinonex.elsa.screens.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.client.UserServerClientInterface;
import us.brinonex.elsa.api.user.server.model.post.HostLoginBody;
import us.brinonex.elsa.api.user.server.model.receive.LoginResult;
import us.brinonex.elsa.api.user.server.model.receive.Profile;
import us.brinonex.elsa.config.DeviceConfig;
import us.brinonex.elsa.firebase.FirebaseRemoteConfigKeyFetcher;
import us.brinonex.elsa.fonts.FiraSansMediumTextView;
import us.brinonex.elsa.global.ElsaApplication;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.OnBoardingUserStatus;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.retrofit.RetrofitUtils;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.helper.GoogleAdvertiserIdFirebaseTokenPatcher;
import us.brinonex.elsa.screens.login.SignInSignUpScreenActivity;
import us.brinonex.elsa.screens.widget.CustomViewPager.CirclePageIndicator;
import us.brinonex.elsa.user.Language;
import us.brinonex.elsa.user.UserCacheCleaner;
import us.brinonex.elsa.user.UserProfile;
import us.brinonex.elsa.user.UserProfileType;
import us.brinonex.elsa.user.UserSessionInfo;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.LocaleHelper;
import us.brinonex.elsa.utils.NetworkUtils;
import us.brinonex.elsa.utils.StringUtils;

public class ElsaIntroductionAndOnBoardingScreenActivity extends ScreenBase {

    /**
     * Compared in onActivityResult; the sign-in screen is started with request code 1, so its
     * result never matches this value.
     */
    private static final int REQUEST_CODE_FOR_SUPPORT = 101;

    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;
    private TextView startButton, skipButton, loginButton;
    /**
     * Holds the display name of the chosen language, not its code; it is passed on to the
     * onboarding games and skip handling.
     */
    private String selectedLanguage = "";
    private ScrollView languagesScroll;
    private FrameLayout languageSelectLayout;
    private LinearLayout languagesList;
    private Preference prefs;
    private RelativeLayout languageTitleLayout, splashLayout, proficiencyLayout;
    private TextView descriptionText, tagText, nextButton;
    private ImageView arrowView;
    private FiraSansMediumTextView selectedLanguageTitle;
    private FrameLayout tutorialLayout;
    private TextView startExploringButton, startLessonButton;
    private LinearLayout startOrSkipLayout;
    /**
     * Current flow position from 0 to 4; read by updateScreenState, onBackPressed and the button
     * handlers, which only log some events when step has a particular value.
     */
    private int step;
    private RelativeLayout startExploringLayout;
    private AnalyticsTracker analyticsTracker;
    /**
     * Created only in the normal launch path to post the delayed splash-to-slider switch; it stays
     * null when only onboarding is shown.
     */
    private Handler handler;
    /**
     * Set from the "show.on.boarding.only" intent extra; when true the splash and slider are
     * skipped and back always finishes the activity.
     */
    private boolean showOnBoardingOnly;

    /**
     * Immutable data for one tutorial page: two texts plus a background drawable and an
     * illustration drawable id.
     */
    private static final class Slide {
        private final String title;
        private final String description;
        private final int backgroundRes;
        private final int illustrationRes;

        private Slide(String title, String description, int backgroundRes, int illustrationRes) {
            this.title = title;
            this.description = description;
            this.backgroundRes = backgroundRes;
            this.illustrationRes = illustrationRes;
        }
    }

    /**
     * Builds one page per Slide; the last slide is drawn as an end screen that shows only its
     * end-screen description view.
     */
    private final class SliderAdapter extends PagerAdapter {

        private final List<Slide> slides;

        public SliderAdapter(final List<Slide> slides) {
            this.slides = slides;
        }

        @Override
        public int getCount() {
            return slides.size();
        }

        @Override
        public int getItemPosition(final Object object) {
            // Returning POSITION_NONE makes the pager drop and rebuild every page whenever the
            // adapter reports a data change, instead of keeping cached pages.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            container.removeView((RelativeLayout) object);
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            // instantiateItem returns the inflated view itself as the page key, so an identity
            // check is enough here.
            return view == object;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            final LayoutInflater inflater = LayoutInflater.from(ElsaIntroductionAndOnBoardingScreenActivity.this);
            final View item = inflater.inflate(R.layout.slider_item, container, false);

            final Slide slide = slides.get(position);

            final RelativeLayout layout = item.findViewById(R.id.slider_layout);
            layout.setBackgroundResource(slide.backgroundRes);

            final TextView title = item.findViewById(R.id.heading_tag);
            final TextView description = item.findViewById(R.id.description_tag);
            final ImageView illustration = item.findViewById(R.id.planet);
            final TextView endScreenDescription = item.findViewById(R.id.end_screen_description_tag);

            // With four slides, position 3 takes this branch, so the last slide's empty texts and
            // -1 illustration id are never applied to any view.
            if (position == slides.size() - 1) {
                endScreenDescription.setVisibility(View.VISIBLE);
                illustration.setVisibility(View.GONE);
                title.setVisibility(View.GONE);
                description.setVisibility(View.GONE);
            } else {
                endScreenDescription.setVisibility(View.GONE);
                illustration.setVisibility(View.VISIBLE);
                illustration.setImageResource(slide.illustrationRes);
                title.setVisibility(View.VISIBLE);
                title.setText(slide.title);
                description.setVisibility(View.VISIBLE);
                description.setText(slide.description);
            }

            container.addView(item);

            return item;
        }
    }

    /**
     * Rebuilds the dropdown rows from scratch; removeAllViews first keeps repeated calls, one per
     * showMotherTongueScreen, from stacking duplicate rows.
     */
    private void populateLanguageList(final LinearLayout layout) {
        final LayoutInflater inflater = LayoutInflater.from(this);
        layout.removeAllViews();

        final List<String> languageList = getLanguageList();

        for (int i = 0; i < languageList.size(); i++) {
            final String language = languageList.get(i);
            int position = i;

            // Inflating against the parent supplies layout params for the row without attaching
            // it; the row is added to the list explicitly below.
            final View child = inflater.inflate(R.layout.language_row_item, (ViewGroup) layout.getParent(), false);

            final RelativeLayout levelLanguage = child.findViewById(R.id.select_proficiency_and_language_item_layout);

            levelLanguage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Row 0 is the empty placeholder from getLanguageList, so tapping it resets to
                    // the choose-language prompt and hides Next. Any other row stores the name,
                    // converts it to a code and restarts the layout in that language;
                    // showLanguageSelection then acts on the freshly inflated views, because
                    // initViews has reassigned the fields.
                    if (position != 0) {
                        selectedLanguage = language;
                        changeLanguage(Language.getCodeByName(selectedLanguage));
                        showLanguageSelection(true, false);
                    } else {
                        selectedLanguage = getString(R.string.choose_language);
                        showLanguageSelection(true, true);
                    }
                }
            });

            final TextView languageText = child.findViewById(R.id.language_proficiency_text);
            languageText.setText(language);
            layout.addView(child);
        }
    }

    /**
     * Creates a server session for a user who has not signed in and, on success, stores the tokens
     * and a placeholder profile and then moves to the language picker. The button passed in is
     * disabled for the duration of the call to block repeated taps, and it is re-enabled at the
     * end of both callbacks.
     */
    private void createGuestSession(TextView startButton) {
        startButton.setEnabled(false);

        final CustomProgressDialog progressDialog = AlertUtils.getCustomProgressDialog(ElsaIntroductionAndOnBoardingScreenActivity.this, getString(R.string.creating_guest_session));
        progressDialog.setCancelable(false);
        progressDialog.show();

        final UserServerClientInterface serviceNoSessionClient = UserServerClientConfig.getUserServerInterfaceNoSession();

        // The remote-config flag chooses the endpoint: when it is true, loginHost is called with a
        // device id for registration; when the config is missing or false, plain loginGuest is
        // used.
        final boolean isGuestAccountPurchaseEnabled = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG) != null && GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG).getBoolean("flag_guest_purchase");

        final Call<LoginResult> loginCall = isGuestAccountPurchaseEnabled ? serviceNoSessionClient.loginHost(new HostLoginBody(DeviceConfig.getDeviceIdForReg(this))) : serviceNoSessionClient.loginGuest();

        loginCall.enqueue(new CustomCallback<LoginResult>() {
            @Override
            public void response(Call<LoginResult> call, Response<LoginResult> response) {
                // The callback can arrive after the screen has closed; returning early keeps it
                // from touching dismissed dialogs or detached views.
                if (ElsaIntroductionAndOnBoardingScreenActivity.this.isActivityClosed()) {
                    return;
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (response.isSuccessful()) {
                    if (analyticsTracker != null) {
                        analyticsTracker.recordEvent(AnalyticsEvent.ON_GUEST_ACCOUNT_CREATION_SUCCESSFUL);
                    }

                    final LoginResult loginResult = response.body();
                    final Profile profile = loginResult != null ? loginResult.getProfile() : null;
                    // Cached data is cleared for the returned user id, or for an empty id when no
                    // profile came back, before the new session is written, so data from an
                    // earlier user is not mixed with this one.
                    UserCacheCleaner.cleanUserCacheData(profile != null ? profile.getUserId() : "", prefs);
                    final boolean isHost = profile != null && profile.isHost();

                    // The current time is stored with the tokens, together with whether the
                    // account is a host, which was derived from the profile.
                    prefs.setUserSessionInfo(new UserSessionInfo(isHost, loginResult.getSessionToken(),
                            loginResult.getRefreshToken(), System.currentTimeMillis()));

                    // A placeholder profile is built with a fixed username literal, and its user
                    // type is set to HOST_USER or GUEST_USER to match the isHost flag above.
                    final UserProfile userProfile = UserProfile.getDummyProfile(profile != null ? profile.getUserId() : "");
                    userProfile.setUsername("مهمان");
                    userProfile.setUserType(isHost ? UserProfileType.HOST_USER : UserProfileType.GUEST_USER);
                    prefs.updateUserProfile(userProfile);

                    if (analyticsTracker != null) {
                        analyticsTracker.setUserProfile(userProfile);
                        Map<String, String> props = new HashMap<>();
                        props.put("abtest onboarding_version", "1");
                        analyticsTracker.updateUserProperties(props);
                    }

                    // Jumps straight to the native-language picker instead of stepping through the
                    // remaining slides.
                    step = 2;
                    updateScreenState();

                    // The patcher receives !isHost, and the Firebase remote-config keys are
                    // fetched again now that a session exists.
                    GoogleAdvertiserIdFirebaseTokenPatcher googleAdvertiserIdFirebaseTokenPatcher = new GoogleAdvertiserIdFirebaseTokenPatcher(ElsaIntroductionAndOnBoardingScreenActivity.this, prefs, !isHost);
                    googleAdvertiserIdFirebaseTokenPatcher.execute();

                    new FirebaseRemoteConfigKeyFetcher(ElsaIntroductionAndOnBoardingScreenActivity.this).execute();

                } else if (response.code() == 403 || response.code() == 429) {
                    // Status 403 or 429 shows the blocked-user dialog instead of the generic
                    // failure toast and records no failure event.
                    AlertUtils.showInformOkDialog(ElsaIntroductionAndOnBoardingScreenActivity.this,
                            ElsaIntroductionAndOnBoardingScreenActivity.this.getResources().getString(R.string.user_block_message),
                            ElsaIntroductionAndOnBoardingScreenActivity.this.getResources().getString(R.string.ok),
                            "مهمان");

                } else {
                    // For any other non-success status, the error message and the numeric code are
                    // both sent as analytics params.
                    AlertUtils.showToast(getString(R.string.creating_guest_session_failed));
                    trackAnalaytics(AnalyticsEvent.ON_GUEST_ACCOUNT_CREATION_FAILED,
                            RetrofitUtils.getErrorMessage(response), String.valueOf(response.code()));
                }

                // Reached after every response branch, so the start button becomes usable again
                // whatever the outcome.
                startButton.setEnabled(true);
            }

            @Override
            public void failure(Call<LoginResult> call, Throwable t) {
                if (ElsaIntroductionAndOnBoardingScreenActivity.this.isActivityClosed()) {
                    return;
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // A transport failure has no status code, so an empty code is passed and
                // trackAnalaytics leaves out the Return Code key.
                trackAnalaytics(AnalyticsEvent.ON_GUEST_ACCOUNT_CREATION_FAILED,
                        RetrofitUtils.getErrorMessage(t), "");

                // show this toast only if the network is available.
                if (NetworkUtils.isNetworkAvailable(true)) {
                    AlertUtils.showToast(getString(R.string.creating_guest_session_failed));
                }

                startButton.setEnabled(true);
            }
        });
    }

    /**
     * Updates the app-wide language first, then re-inflates this screen so its strings load in the
     * new locale.
     */
    private void changeLanguage(String code) {
        ElsaApplication.updateAppLanguage(this, code);
        restartWithLanguage(code);
    }

    /**
     * Collapses the dropdown. The title and Next button change only when isWithAnimation is true;
     * with false, as from the title tap, only the list is hidden and the title is made visible.
     * isDataNotInitialized picks between the prompt state, with the tapped arrow and Next hidden,
     * and the chosen-language state, with the plain arrow and Next shown.
     */
    private void showLanguageSelection(boolean isWithAnimation, boolean isDataNotInitialized) {
        languagesScroll.setVisibility(View.GONE);
        selectedLanguageTitle.setVisibility(View.VISIBLE);

        if (isWithAnimation) {
            if (isDataNotInitialized) {
                selectedLanguageTitle.setText(getString(R.string.choose_language));
                arrowView.setImageDrawable(getResources().getDrawable(R.drawable.dropdown_arrow_tapped));
                nextButton.setVisibility(View.GONE);
            } else {
                nextButton.setVisibility(View.VISIBLE);
                selectedLanguageTitle.setText(selectedLanguage);
                arrowView.setImageDrawable(getResources().getDrawable(R.drawable.dropdown_arrow));
                nextButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Resets the picker to its initial prompt state and rebuilds the rows, then wires the title
     * bar to toggle the dropdown open or closed.
     */
    private void showMotherTongueScreen() {

        languagesScroll.setVisibility(View.GONE);
        languageSelectLayout.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.GONE);

        descriptionText.setText(getResources().getString(R.string.select_your_mother_tongue));
        tagText.setText(getString(R.string.my_native_language_is));
        languageTitleLayout.setVisibility(View.VISIBLE);
        selectedLanguageTitle.setText(getString(R.string.choose_language));
        populateLanguageList(languagesList);
        // The listener is replaced on every call rather than added, so toggling never runs twice
        // per tap.
        languageTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (languagesScroll.getVisibility() == View.VISIBLE) {
                    showLanguageSelection(false, false);
                } else {
                    showLanguageDropdown();
                }
            }
        });
    }

    /**
     * setContentView discards every earlier view and listener, so initViews must run before
     * updateScreenState touches any field. Step 2 rebuilds the picker, which resets the title to
     * the prompt, so the chosen name is written back afterwards.
     */
    private void restartWithLanguage(String languageCode) {
        LocaleHelper.setLocale(this, languageCode);
        setContentView(R.layout.activity_elsa_on_boarding_screen);
        initViews();
        step = 2;
        updateScreenState();

        selectedLanguageTitle.setText(selectedLanguage);
    }

    /**
     * Four pages in fixed order; SliderAdapter treats the last one as the end screen, whatever its
     * values.
     */
    private List<Slide> createSlides() {
        final List<Slide> slides = new ArrayList<>();

        slides.add(new Slide(
                getString(R.string.slide_1_title),
                getString(R.string.slide_1_des),
                R.drawable.tutorial_1_bg,
                R.drawable.tutorial_1_illustration
        ));

        slides.add(new Slide(
                getString(R.string.slide_2_title),
                getString(R.string.slide_2_des),
                R.drawable.tutorial_2_bg,
                R.drawable.tutorial_2_illustration
        ));

        slides.add(new Slide(
                getString(R.string.slide_3_title),
                getString(R.string.slide_3_des),
                R.drawable.tutorial_3_bg,
                R.drawable.tutorial_3_illustration
        ));

        slides.add(new Slide(
                "",
                "",
                R.drawable.tutorial_4_bg,
                -1
        ));

        return slides;
    }

    /**
     * Language.getListDisplayOldLanguagesByName is called each time and then changed in place, so
     * this relies on it returning a list that accepts additions.
     */
    private List<String> getLanguageList() {
        List<String> languagesList = Language.getListDisplayOldLanguagesByName();
        // The empty entry at index 0 becomes the placeholder row that populateLanguageList handles
        // as "no choice".
        languagesList.add(0, "");
        return languagesList;
    }

    /**
     * Looks up every view and attaches every listener; it is called from onCreate and again after
     * each language restart, because the layout is re-inflated then.
     */
    private void initViews() {
        // Views in Splash Screen:
        splashLayout = findViewById(R.id.splash_screen_layout);

        // Views in Slider Screen:
        tutorialLayout = findViewById(R.id.tutorial_flow_layout);

        // Mother Tongue Screen:
        proficiencyLayout = findViewById(R.id.select_proficiency_and_language_layout);

        startExploringLayout = findViewById(R.id.start_exploring_screen_layout);
        startOrSkipLayout = findViewById(R.id.start_or_skip_lesson);

        // Slider:
        final SliderAdapter sliderAdapter = new SliderAdapter(createSlides());

        viewPager = findViewById(R.id.slider);
        viewPager.setAdapter(sliderAdapter);
        // Always starts at the first slide, including after a language restart.
        viewPager.setCurrentItem(0);

        // Slider indicator:
        pageIndicator = findViewById(R.id.indicator);
        pageIndicator.setStrokeColor(getResources().getColor(R.color.white));
        pageIndicator.setStrokeWidth(3);
        pageIndicator.setRadius(8);
        pageIndicator.setPageColor(getResources().getColor(R.color.transparent));
        pageIndicator.setFillColor(getResources().getColor(R.color.white));
        pageIndicator.setViewPager(viewPager);

        startButton = findViewById(R.id.start_button);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (analyticsTracker != null) {
                    analyticsTracker.recordEvent(AnalyticsEvent.GET_STARTED_BUTTON_PRESS);
                }

                // A stored, non-empty session token means an account already exists, so no new
                // guest session is created. Without a finished onboarding and with no native
                // language saved, the flow goes to the picker. With a saved language, a user who
                // skipped before goes to TrialActivity and anyone else restarts the onboarding
                // games; a finished onboarding always leads to TrialActivity.
                final UserSessionInfo info = prefs.getUserSessionInfo();
                if (info != null && !StringUtils.isNullOrEmpty(info.getSessionToken())) {
                    OnBoardingUserStatus onBoardingUserStatus = prefs.getOnBoardingUserStatus();
                    if (!onBoardingUserStatus.isFinished()) {
                        if (StringUtils.isNullOrEmpty(onBoardingUserStatus.getNativeLanguage())) {
                            step = 2;
                            updateScreenState();
                        } else {
                            if (onBoardingUserStatus.isSkipped()) {
                                final Intent trialActivity = new Intent(ElsaIntroductionAndOnBoardingScreenActivity.this, TrialActivity.class);
                                startActivity(trialActivity);
                            } else {
                                OnBoardingHandler.startOnBoardingGames(ElsaIntroductionAndOnBoardingScreenActivity.this, selectedLanguage);
                            }
                        }
                    } else {
                        final Intent trialActivity = new Intent(ElsaIntroductionAndOnBoardingScreenActivity.this, TrialActivity.class);
                        startActivity(trialActivity);
                    }
                } else {
                    // Without a usable token, a guest session is created first; its success
                    // callback moves the flow on.
                    createGuestSession(startButton);
                }
            }
        });

        loginButton = findViewById(R.id.login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (analyticsTracker != null) {
                    analyticsTracker.recordEvent(AnalyticsEvent.SKIP_GET_STARTED_BUTTON_PRESS);
                }

                final Intent signInSignUpIntent = new Intent(ElsaIntroductionAndOnBoardingScreenActivity.this, SignInSignUpScreenActivity.class);
                signInSignUpIntent.putExtra("sign.in.screen.key", true);
                signInSignUpIntent.putExtra("is.onboarding.game", true);
                // Opens the sign-in screen with request code 1, with extras that mark it as
                // sign-in and as part of onboarding.
                startActivityForResult(signInSignUpIntent, 1);
            }
        });

        languagesScroll = findViewById(R.id.languages_proficiency_scroll_layout);
        languageSelectLayout = findViewById(R.id.language_select_layout);
        languagesList = findViewById(R.id.languages_proficiency_list);
        languageTitleLayout = findViewById(R.id.language_title_layout);
        selectedLanguageTitle = findViewById(R.id.selected_language_title);
        arrowView = findViewById(R.id.arrow_view);
        arrowView.setImageDrawable(getResources().getDrawable(R.drawable.dropdown_arrow_tapped));
        descriptionText = findViewById(R.id.description);
        tagText = findViewById(R.id.tag);
        nextButton = findViewById(R.id.next_button);
        // Kept invisible but still taking space until a language is chosen; showLanguageSelection
        // and showLanguageDropdown toggle it afterwards.
        nextButton.setVisibility(View.INVISIBLE);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Advances only from the picker step, so a stray tap on any other step does
                // nothing.
                if (step == 2) {
                    step = 3;
                    if (analyticsTracker != null) {
                        analyticsTracker.recordLanguageSelectionEvent(selectedLanguage);
                    }
                    updateScreenState();
                }
            }
        });

        startExploringButton = findViewById(R.id.start_exploring_button);
        startExploringButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves to step 4 on every tap; the "tips seen" event is logged only when the tap
                // comes from step 3.
                if (step == 3 && analyticsTracker != null) {
                    analyticsTracker.recordEvent(AnalyticsEvent.ON_PRO_TIPS_OPTIONS_SEEN);
                }
                step = 4;
                updateScreenState();
            }
        });

        startLessonButton = findViewById(R.id.start_lesson);
        skipButton = findViewById(R.id.skip_for_now);

        startLessonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs the "option seen" event only from step 4, and the button-press event on
                // every tap, before handing the chosen language to the onboarding games.
                if (step == 4 && analyticsTracker != null) {
                    analyticsTracker.recordEvent(AnalyticsEvent.ON_START_OR_SKIP_ON_BOARDING_LESSONS_OPTION_SEEN);
                }

                if (analyticsTracker != null) {
                    analyticsTracker.recordEvent(AnalyticsEvent.INTRODUCTION_SCREEN_START_ON_BOARDING_LESSON_BUTTON_PRESS);
                }
                OnBoardingHandler.startOnBoardingGames(ElsaIntroductionAndOnBoardingScreenActivity.this, selectedLanguage);
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (step == 4 && analyticsTracker != null) {
                    analyticsTracker.recordEvent(AnalyticsEvent.ON_START_OR_SKIP_ON_BOARDING_LESSONS_OPTION_SEEN);
                }

                if (analyticsTracker != null) {
                    analyticsTracker.recordEvent(AnalyticsEvent.INTRODUCTION_SCREEN_SKIP_ON_BOARDING_LESSON_BUTTON_PRESS);
                }
                // Skipping still passes the chosen language so the skip handler can use it.
                OnBoardingHandler.onSkipped(ElsaIntroductionAndOnBoardingScreenActivity.this, selectedLanguage);
            }
        });
    }

    /**
     * Opens the list and shows the prompt text in the title; Next stays invisible until a row is
     * picked.
     */
    private void showLanguageDropdown() {
        selectedLanguageTitle.setVisibility(View.VISIBLE);
        selectedLanguageTitle.setText(getString(R.string.choose_language));
        languagesScroll.setVisibility(View.VISIBLE);
        arrowView.setImageDrawable(getResources().getDrawable(R.drawable.dropdown_arrow));
        nextButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Each case makes exactly one top-level layout visible, except step 4, which also shows the
     * start-or-skip panel on top of the start-exploring layout. Step 2 additionally rebuilds the
     * picker through showMotherTongueScreen. Any value outside 0 to 4 changes nothing.
     */
    private void updateScreenState() {
        switch (step) {
            case 0:
                splashLayout.setVisibility(View.VISIBLE);
                tutorialLayout.setVisibility(View.GONE);
                proficiencyLayout.setVisibility(View.GONE);
                startExploringLayout.setVisibility(View.GONE);
                startOrSkipLayout.setVisibility(View.GONE);
                break;

            case 1:
                // Sets the pager to the page it is already on, so returning to the slider keeps
                // the user's place.
                viewPager.setCurrentItem(viewPager.getCurrentItem());
                tutorialLayout.setVisibility(View.VISIBLE);
                splashLayout.setVisibility(View.GONE);
                proficiencyLayout.setVisibility(View.GONE);
                startExploringLayout.setVisibility(View.GONE);
                startOrSkipLayout.setVisibility(View.GONE);
                break;

            case 2:
                nextButton.setText(getString(R.string.next));
                proficiencyLayout.setBackgroundResource(R.drawable.mother_tongue_screen_bg);
                proficiencyLayout.setVisibility(View.VISIBLE);
                tutorialLayout.setVisibility(View.GONE);
                splashLayout.setVisibility(View.GONE);
                startExploringLayout.setVisibility(View.GONE);
                startOrSkipLayout.setVisibility(View.GONE);
                showMotherTongueScreen();
                break;

            case 3:
                startExploringLayout.setVisibility(View.VISIBLE);
                proficiencyLayout.setVisibility(View.GONE);
                tutorialLayout.setVisibility(View.GONE);
                splashLayout.setVisibility(View.GONE);
                startOrSkipLayout.setVisibility(View.GONE);
                break;

            // Same layout as step 3, with the start-or-skip lesson panel added.
            case 4:
                startExploringLayout.setVisibility(View.VISIBLE);
                proficiencyLayout.setVisibility(View.GONE);
                tutorialLayout.setVisibility(View.GONE);
                splashLayout.setVisibility(View.GONE);
                startOrSkipLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Static so that other code can log failures with only the shared tracker from GlobalContext;
     * nothing is recorded when that tracker is absent.
     */
    public static void trackAnalaytics(final AnalyticsEvent event, final String reason, final String code) {
        AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        if (analyticsTracker != null) {
            HashMap<String, String> params = new HashMap<>();
            // Null or empty values are left out, so the event carries zero, one or two params; for
            // example, reason "timeout" with code "" sends only Reason=timeout.
            if (!StringUtils.isNullOrEmpty(reason)) {
                params.put("Reason", reason);
            }
            if (!StringUtils.isNullOrEmpty(code)) {
                params.put("Return Code", code);
            }
            analyticsTracker.recordEventWithParams(event, params);
        }
    }

    @Override
    public String getScreenIdentifier() {
        return "Elsa Introduction And On Boarding Screen";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Shows the support message only for request code 101; results from the sign-in screen,
        // started with code 1, are ignored here.
        if (requestCode == REQUEST_CODE_FOR_SUPPORT) {
            Toast.makeText(GlobalContext.getContext(), getResources().getString(R.string.support_team_message), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // In onboarding-only mode back always closes the screen, because there is no splash or
        // slider to return to.
        if (showOnBoardingOnly) {
            finish();
            return;
        }

        // From steps 2 and 3 back returns to the slider, and from the slider it closes the screen;
        // in steps 0 and 4 back does nothing.
        switch (step) {
            case 2:
            case 3:
                step = 1;
                updateScreenState();
                break;
            case 1:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_elsa_on_boarding_screen);

        // Must be read before initViews and the step choice below, which depend on it.
        showOnBoardingOnly = getIntent().getBooleanExtra("show.on.boarding.only", false);

        prefs = GlobalContext.get(GlobalContext.PREFS);
        analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        initViews();

        // In onboarding-only mode the picker is shown when no status or no native language is
        // stored, and step 3 is shown when a language exists; if onboarding is already finished,
        // no state is applied and the layout keeps its inflated visibility.
        if (showOnBoardingOnly) {
            OnBoardingUserStatus onBoardingUserStatus = prefs.getOnBoardingUserStatus();
            boolean isOnBoardingFinished = onBoardingUserStatus != null && onBoardingUserStatus.isFinished();

            if (!isOnBoardingFinished) {
                if (onBoardingUserStatus == null || StringUtils.isNullOrEmpty(onBoardingUserStatus.getNativeLanguage())) {
                    step = 2;
                } else {
                    step = 3;
                }
                updateScreenState();
            }
        } else {
            step = 0;
            updateScreenState();

            // After a fixed 2000 ms splash the flow moves to the slider; onDestroy removes this
            // callback so it cannot run after the activity is gone.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    step = 1;
                    updateScreenState();
                }
            }, 2000);
        }
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Passing null removes every pending callback and message posted to this handler,
            // including the delayed splash switch.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back to this activity from another screen returns the normal flow to the slider,
        // whatever step it was on before.
        if (!showOnBoardingOnly) {
            step = 1;
            updateScreenState();
        }
    }
}
