/*
 * Builds and refreshes the practice tab of a home activity: an upgrade banner, a list of theme
 * "planets", a next-lesson button, an assessment ("learn faster") button, a promo video button, a
 * D0 onboarding button and a hand-pointer hint. initViews must run first, because it finds or
 * inflates every view the other methods write to; it then calls updateScreen when content is
 * available. updateScreen is the central refresh. It rebuilds the banner, decides the D0 button,
 * builds and sorts the planets from the shared content holder and assessment scores, then sets the
 * buttons and the list adapter in an order where later steps read visibility that earlier steps
 * set. Remote config, preferences and content are mostly fetched from GlobalContext at the point
 * of use, and a banner countdown timer, once started, is stopped through onStop.
 */
package us.brinonex.elsa.screens.home;

import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.VisibleForTesting;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.content.server.model.Module;
import us.brinonex.elsa.api.content.server.model.Theme;
import us.brinonex.elsa.api.user.server.model.post.AssessmentSkillResult;
import us.brinonex.elsa.api.user.server.model.receive.purchase.Subscription;
import us.brinonex.elsa.api.user.server.model.receive.state.AssessmentTest;
import us.brinonex.elsa.api.user.server.model.receive.state.UserState;
import us.brinonex.elsa.content.holder.ContentHolder;
import us.brinonex.elsa.content.holder.LocalLesson;
import us.brinonex.elsa.firebase.model.AssessmentTextModel;
import us.brinonex.elsa.firebase.model.FirebaseJsonUtil;
import us.brinonex.elsa.firebase.model.HomeBannerModel;
import us.brinonex.elsa.firebase.model.HomeScreenModel;
import us.brinonex.elsa.firebase.model.HomeScreenVisualChange;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.HomeScreenSortedThemeInfo;
import us.brinonex.elsa.score.GlobalScoreHandler;
import us.brinonex.elsa.score.ScoreFormatter;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.dialogs.TodayLessonDialog;
import us.brinonex.elsa.screens.dialogs.TodayLessonPopUpHelper;
import us.brinonex.elsa.screens.ftue.d0.FTUED0Helper;
import us.brinonex.elsa.screens.game.assessment.AssessmentIntroScreen;
import us.brinonex.elsa.screens.handpointer.GuidelineController;
import us.brinonex.elsa.screens.handpointer.TranslationType;
import us.brinonex.elsa.screens.helper.AssessmentTestHelper;
import us.brinonex.elsa.screens.helper.FreeTrialStatusHelper;
import us.brinonex.elsa.screens.helper.HomeScreenHelper;
import us.brinonex.elsa.screens.home.adapters.PlanetListAdapter;
import us.brinonex.elsa.screens.home.model.PlanetModel;
import us.brinonex.elsa.screens.iap.DiscountUtils;
import us.brinonex.elsa.screens.iap.FreeTrialSubscription;
import us.brinonex.elsa.screens.iap.FreeTrialSubscriptionHelper;
import us.brinonex.elsa.screens.iap.SubscriptionUtils;
import us.brinonex.elsa.screens.iap.UnlockElsaProScreen;
import us.brinonex.elsa.screens.level.LevelsScreenActivity;
import us.brinonex.elsa.screens.onboarding.TrialActivity;
import us.brinonex.elsa.user.AccountHelper;
import us.brinonex.elsa.utils.DateUtils;
import us.brinonex.elsa.utils.ListUtils;
import us.brinonex.elsa.utils.LocaleHelper;
import us.brinonex.elsa.utils.StringUtils;
import us.brinonex.elsa.utils.TimeUtils;
import us.brinonex.elsa.utils.ViewUtils;

/**
 * Owns no window of its own: it works on the views under rootView and uses screen as the context
 * for strings, resources, Glide, dialogs and starting activities.
 */
public class PracticeScreen {
    /**
     * Taken from the remote visual change in the constructor; when true the planet list is shown
     * reversed and the sun footer stays hidden.
     */
    private boolean reverse = false;
    /**
     * Non-null only from the start of a free-trial countdown until its onFinish; onStop cancels it
     * if still set.
     */
    private CountDownTimer countDownTimer;
    private TextView videoLessonButton;
    private FirebaseRemoteConfig remoteConfig;
    private AnalyticsTracker analyticsTracker;
    /**
     * Set in initViews; updateScreen builds the free trial helper from this field, while most
     * other methods fetch preferences from GlobalContext again.
     */
    private Preference prefs;
    private ScreenBase screen;
    private TextView subscriptionText;
    private ListView planetListView;
    private View rootView;
    private String localeCode;
    private RelativeLayout upgradeLayout;
    private FreeTrialStatusHelper freeTrialStatusHelper;
    /**
     * Parsed from the remote config key "homescreen" in initViews; when non-null it supplies the
     * background image URL and banner colour, and it hides the sun footer.
     */
    private HomeScreenModel homeScreenModel;
    private View sunIconView;
    private View nextLessonButton;
    private LinearLayout learnFasterLayout;
    private TextView lessonNameView;
    private HomeScreenHelper homeScreenHelper;
    private TextView learnFasterTitle;
    private HomeScreenVisualChange visualChange;
    private TodayLessonDialog todayLessonDialog;
    private View d0d7Button;
    /**
     * Debounce flag for the D0 "shown" analytics event: false while one delayed tracking call is
     * pending, so repeated checks within 500 ms record the event once.
     */
    private boolean shouldTrackD0Shown = true;
    private FTUED0Helper ftueD0Helper;
    private ImageView upgradeArrow;

    /**
     * Filled by sortThemesByAssessment with each assessed theme's score as a percentage, keyed by
     * theme id, and cleared at the start of every sort.
     */
    private final Map<String, Float> themeScores = new HashMap<>();

    @VisibleForTesting
    protected PracticeScreen() {
        // Constructor for testing.
    }

    /**
     * Captures the collaborators and the display language code once; that code is used later for
     * every localized planet and lesson name.
     */
    public PracticeScreen(ScreenBase screen, View rootView, AnalyticsTracker analyticsTracker, HomeScreenHelper homeScreenHelper, FTUED0Helper ftueD0Helper) {
        this.screen = screen;
        this.rootView = rootView;
        this.analyticsTracker = analyticsTracker;
        this.homeScreenHelper = homeScreenHelper;
        this.ftueD0Helper = ftueD0Helper;
        this.localeCode = LocaleHelper.getSelectedDisplayLanguageCode(screen);

        // The visual change is fetched only when a helper was supplied; otherwise visualChange
        // stays null, reverse is false and both buttons use their older layouts.
        if (homeScreenHelper != null) {
            visualChange = HomeScreenHelper.getHomeScreenVisualChange();
        }

        reverse = visualChange != null && visualChange.getReverse();
    }

    // Get difficulty label on the basis of the score.
    private String getDifficultyLabel(int score) {
        // Lower bounds are inclusive: 70 and above gives easy, 50 to 69 medium, 30 to 49
        // difficult, and anything lower, including the 0 used for negative scores, extremely
        // difficult. For example 65 yields medium.
        if (score >= 70) {
            return screen.getString(R.string.easy);
        } else if (score >= 50) {
            return screen.getString(R.string.medium);
        } else if (score >= 30) {
            return screen.getString(R.string.difficult);
        } else {
            return screen.getString(R.string.extremely_difficult);
        }
    }

    // initialize the value animator to animate the hand guide
    private void animateHandGuide(ImageView handPointer) {
        // The dimension is negated so the hand travels upward; the controller receives that offset
        // as the target and 0 as the start.
        float moveTo = -1 * screen.getResources().getDimension(R.dimen.translation_distance_of_hand_guide_learn_faster);
        float moveFrom = 0.0f;
        GuidelineController.doTranslationAnimation(handPointer, TranslationType.TRANSLATION_Y, moveTo, moveFrom);
    }

    /**
     * Navigation depends on the current banner text. While the free-trial timer runs, the free
     * trial screen opens with the timer flag. When the text contains the "day free trial unlocked"
     * string (set by updateUpgradeBanner for an early trial) nothing opens. Otherwise an
     * unregistered user who already counts as pro goes to the trial activity with sign-in and
     * upgrade both off, and everyone else goes to the unlock screen tagged as coming from the home
     * banner.
     */
    private void onBannerClick(Boolean isFreeTrialOnTimer) {
        String bannerText = subscriptionText.getText().toString();
        if (isFreeTrialOnTimer) {
            Intent intent = new Intent(screen, FreeTrialSubscription.class);
            intent.putExtra("is.freetrial.on.timer", true);
            screen.startActivity(intent);
        } else if (!bannerText.contains(screen.getString(R.string.day_free_trial_unlocked))) {
            if (!AccountHelper.isRegisteredUser() && SubscriptionUtils.isElsaPro()) {
                Intent intent = new Intent(screen, TrialActivity.class);
                intent.putExtra("sign.in.screen.key", false);
                intent.putExtra("upgrade.to.pro", false);
                screen.startActivity(intent);
            } else {
                Intent intent = new Intent(screen, UnlockElsaProScreen.class);
                intent.putExtra("from.screen", "Home Screen Banner");
                screen.startActivity(intent);
            }
        }

        // Uses the same condition as the navigation above, so a press on the "trial unlocked" text
        // is neither acted on nor recorded.
        if (analyticsTracker != null && (isFreeTrialOnTimer || !bannerText.contains(screen.getString(R.string.day_free_trial_unlocked)))) {
            Map<String, String> map = new HashMap<>();
            map.put("Banner Text", bannerText);
            analyticsTracker.recordEventWithParams(AnalyticsEvent.HOME_SCREEN_BANNER_PRESS, map);
        }
    }

    /**
     * Does nothing unless the banner text view exists and updateUpgradeBanner has created the free
     * trial helper. The banner prefix comes from the localized string with the configured number
     * of trial days, or from a fixed English sentence when the config or its day count is missing.
     */
    private void startFreeTrialTimer(Long timeDifferenceInMilli) {
        if (subscriptionText != null && freeTrialStatusHelper != null) {
            String bannerFreeTrialText;

            if (freeTrialStatusHelper.getFreeTrialConfig() != null && freeTrialStatusHelper.getFreeTrialConfig().getBannerFreeTrialDays() != null) {
                bannerFreeTrialText = screen.getString(R.string.key0_timer_banner_text_android, String.valueOf(freeTrialStatusHelper.getFreeTrialConfig().getBannerFreeTrialDays()));
            } else {
                bannerFreeTrialText = "Get few days of ELSA Pro for FREE! Offer Expires in";
            }

            final String freeTrialText = bannerFreeTrialText;

            // Ticks every 1000 ms, rewriting the banner as prefix plus the remaining time
            // formatted by TimeUtils.
            countDownTimer = new CountDownTimer(timeDifferenceInMilli, 1000) {
                public void onTick(long millisUntilFinished) {
                    String time = TimeUtils.getTimeInCountDownFormat(millisUntilFinished, true);
                    subscriptionText.setText(TextUtils.concat(freeTrialText + " " + time));
                }

                public void onFinish() {
                    // The timer can outlive the activity; returning here keeps it from touching
                    // the helper and views of a closed screen.
                    if (screen.isActivityClosed()) {
                        return;
                    }

                    // Tells the helper the trial timer ended before the banner is rebuilt, so
                    // updateUpgradeBanner then chooses a non-timer branch for the banner.
                    freeTrialStatusHelper.onTimerFinish();
                    updateUpgradeBanner();
                    // Restores the normal banner action that the timer-specific listener below
                    // replaced.
                    upgradeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBannerClick(false);
                        }
                    });
                    // Cleared so a later onStop does not cancel a timer that has already finished.
                    countDownTimer = null;
                }
            };

            // Replaces the listener set in initViews for as long as the countdown runs, so presses
            // open the free trial screen.
            upgradeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBannerClick(true);
                }
            });

            countDownTimer.start();
        }
    }

    // Update next lesson
    private void updateNextLesson(List<PlanetModel> planetList) {
        // The button is hidden while the D0 button is visible or when the user has no assessment
        // results; only otherwise is a lesson searched for.
        if (isLearnFasterVisible() || !hasAssessmentResults()) {
            nextLessonButton.setVisibility(View.GONE);
        } else {
            boolean isNewNextLessonDesign = visualChange != null && visualChange.getNextLesson();
            final TextView moduleTitleView = (TextView) rootView.findViewById(R.id.module_title);
            lessonNameView = (TextView) rootView.findViewById(R.id.lesson_name);
            if (!isNewNextLessonDesign) {
                TextView nextTitle = (TextView) rootView.findViewById(R.id.next_title);
                nextTitle.setText(screen.getResources().getText(R.string.next));
            }
            boolean lessonFound = false;

            // Retrieve the latest content of lessons.
            ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);

            // Searches planets from the last to the first and, inside each, modules in content
            // order, stopping at the first module with a playable lesson. This runs before
            // updateScreen reverses the list, so it always starts from the last planet built by
            // buildPlanetList.
            for (int i = planetList.size() - 1; i >= 0; i--) {
                // Move from the last planet backwards and iterate through all the modules of the planet.
                final PlanetModel planet = planetList.get(i);
                List<Module> modules = contentHolder.getModulesFromThemeId(planet.getThemeId());

                // Iterate through all the modules and fetch the first lesson that can be played.
                boolean moduleFound = false;
                // The content holder decides which lesson in a module is playable next; a null
                // answer means the module has none and the search moves on.
                for (final Module module : modules) {
                    final LocalLesson nextLesson = contentHolder.returnNextPlayableLessonInModule(module.getModuleId());
                    if (nextLesson != null) {
                        // Make sure 'Next' button is visible.
                        nextLessonButton.setVisibility(View.VISIBLE);

                        // Set planet name and lesson name.
                        moduleTitleView.setText(planet.getName());
                        String lessonName = nextLesson.getNameI18n(localeCode) + " - " + nextLesson.getTitleI18n(localeCode);
                        lessonNameView.setText(lessonName);

                        // No further lesson is required to be searched.
                        lessonFound = true;
                        moduleFound = true;

                        // The listener captures this module and lesson, so a press opens the
                        // lesson found during this refresh even if content changes later, until
                        // the next updateScreen replaces it.
                        nextLessonButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tracking code.
                                if (analyticsTracker != null) {
                                    // Tracking: next lesson button press.
                                    Map<String, String> map = new HashMap<>();
                                    map.put("Module Id", nextLesson.getModuleId());
                                    map.put("\u0633\u0637\u062d Id", nextLesson.getLessonId());
                                    map.put("From", "Planet Screen");
                                    analyticsTracker.recordEventWithParams(AnalyticsEvent.NEXT_LESSON_BUTTON_PRESS, map);
                                }
                                // Move to the lesson details/transcript screens.
                                homeScreenHelper.openLevelListScreenAndLesson(module, nextLesson, true, "home_screen_button");
                            }
                        });
                        // Leaves the module loop; the flag checked below then leaves the planet
                        // loop as well.
                        break;
                    }
                }

                if (moduleFound) {
                    break;
                }
            }

            // Hides the button when no planet had a playable lesson, which also undoes any earlier
            // VISIBLE state.
            nextLessonButton.setVisibility(lessonFound ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The black background and pro icon are used only when isPro is true and the model's banner
     * colour is "black" in any case; every caller passes true only when homeScreenModel is
     * non-null, which the colour lookups here rely on.
     */
    private void updateBannerStyle(boolean isPro) {
        if (upgradeLayout != null && upgradeArrow != null) {
            upgradeLayout.setBackgroundResource(isPro && !StringUtils.isNullOrEmpty(homeScreenModel.getBannerBackgroundColor())
                    && homeScreenModel.getBannerBackgroundColor().equalsIgnoreCase("black")
                    ? R.color.black : R.drawable.upgrade_banner_bg);
            upgradeArrow.setImageResource(isPro && !StringUtils.isNullOrEmpty(homeScreenModel.getBannerBackgroundColor())
                    && homeScreenModel.getBannerBackgroundColor().equalsIgnoreCase("black")
                    ? R.drawable.pro_unlock_icon : R.drawable.selector_banner_right_arrow);
        }
    }

    // Returns true if the list contains a theme with the given themeId.
    private boolean containsTheme(String themeId, List<Theme> themeList) {
        // Theme ids are compared ignoring case, so "theme_a" matches "THEME_A".
        for (Theme theme : themeList) {
            if (theme.getThemeId().equalsIgnoreCase(themeId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * False when preferences are not loaded, so callers treat missing preferences like missing
     * content.
     */
    private boolean hasContentAvailable(Preference prefs) {
        return prefs != null && prefs.getContentPrefs().isContentsAvailable();
    }

    /**
     * Used when no assessment has been taken. Every theme except the remote config's first theme
     * keeps its order, and that theme is appended last; for example [A, FIRST, B] becomes [A, B,
     * FIRST]. Hidden planets are then removed, so the moved theme can still disappear.
     */
    private List<Theme> prioritizeFirstTheme(List<Theme> itemList) {
        FirebaseRemoteConfig remoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        // Without remote config a fixed theme id is used; the match below is case-sensitive,
        // unlike the other theme lookups here.
        String firstThemeId = (remoteConfig != null ? remoteConfig.getString("flag_ftux_first_theme") : "THEME_ENDING_SOUNDS");

        List<Theme> updatedList = new ArrayList<>();
        Theme priorityItem = null;

        for (Theme item : itemList) {
            if (firstThemeId.equals(item.getThemeId())) {
                priorityItem = item;
            } else {
                updatedList.add(item);
            }
        }

        // When the configured theme is absent from the list, the list keeps its order and the miss
        // is recorded as an error event.
        if (priorityItem != null) {
            updatedList.add(priorityItem);
        } else if (analyticsTracker != null) {
            // Tracking code: Track if ftux first theme id is not found.
            Map<String, String> map = new HashMap<>();
            map.put("Theme Id", firstThemeId);
            analyticsTracker.recordEventWithParams(AnalyticsEvent.ERROR_FIREBASE_FTUX_FIRST_THEME_ID_NOT_FOUND, map);
        }

        removeHiddenThemes(updatedList);
        return updatedList;
    }

    // Find the theme with a given themeId.
    private Theme findTheme(String themeId, List<Theme> themeList) {
        // Returns the first theme whose id matches ignoring case, or null when none does.
        for (Theme theme : themeList) {
            if (theme.getThemeId().equalsIgnoreCase(themeId)) {
                return theme;
            }
        }

        return null;
    }

    // Remove the planets that the remote config marks as hidden.
    private void removeHiddenThemes(List<Theme> themeList) {
        // Reads the field set in initViews or getLearnFasterText rather than GlobalContext; the
        // "flag_hide_planets" value is parsed as a JSON array of theme ids.
        if (remoteConfig != null) {
            String planetsToHide = remoteConfig.getString("flag_hide_planets");
            List<String> planetList = (List<String>) GsonFactory.fromJson(planetsToHide, new TypeToken<List<String>>() {
            }.getType());

            removePlanets(themeList, planetList);
        }
    }

    // Returns true if the D0 button may be shown.
    private boolean isD0ButtonAllowed() {
        // The D0 button is allowed only with a helper present, when the helper is not about to
        // show its popup and when the activity's D0 intro popup is not visible.
        return (ftueD0Helper != null && !ftueD0Helper.checkToShowPopup() && !isD0IntroShowing());
    }

    // Returns the index of the planet that shows the astronaut, or -1.
    private int indexOfAstronautPlanet(List<PlanetModel> planetList) {
        // Returns the position of the first flagged planet; buildPlanetList sets the flag on one
        // planet at most.
        for (PlanetModel planet : planetList) {
            if (planet.isAstronautGuyEnabled()) {
                return planetList.indexOf(planet);
            }
        }

        return -1;
    }

    /**
     * Any open dialog is dismissed first, so at most one today-lesson dialog is shown by this
     * instance. The method then stops early when preferences, the user profile or remote config
     * are missing, or when the helper's popup flag is already off.
     */
    private void showTodayLessonPopup() {
        if (todayLessonDialog != null) {
            todayLessonDialog.dismiss();
        }

        // Retrieve preferences and remote config.
        FirebaseRemoteConfig remoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        TodayLessonPopUpHelper todayLessonPopUpHelper = new TodayLessonPopUpHelper();

        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        // The flag is cleared right after this check, before the language check, so later calls
        // through this helper return here even when no dialog was shown.
        if (prefs == null || prefs.getUserProfile() == null || remoteConfig == null || !todayLessonPopUpHelper.isEnablePopup()) {
            return;
        }

        // Set the value of enablePopup flag to prevent further popup.
        todayLessonPopUpHelper.setEnablePopup(false);

        // The popup is meant for users outside the target language: if either the profile's native
        // language or the selected display language equals it (ignoring case), the experiment
        // property is set to false and no popup appears.
        String TARGET_LANGUAGE = remoteConfig.getString("promo_lesson_target_language");
        boolean isTheSameNativeLanguage = prefs
                .getUserProfile()
                .getNativeLanguage()
                .equalsIgnoreCase(TARGET_LANGUAGE);

        boolean isTheSameUsingLanguage = LocaleHelper
                .getSelectedDisplayLanguage(screen)
                .equalsIgnoreCase(TARGET_LANGUAGE);

        // Check the target language
        if (isTheSameNativeLanguage || isTheSameUsingLanguage) {
            // Save is today lesson enable to Amplitude
            Amplitude.getInstance().identify(new Identify().set("abtest today_lesson_onboarding", false));
            // updatePromoLesson uses the opposite language test, so a given user gets at most one
            // of the two promotions.
            return;
        }

        // Check is today lesson available
        boolean isContentAvailable = remoteConfig.getBoolean("flag_today_lesson");

        // Save is today lesson enable to Amplitude
        Amplitude.getInstance().identify(new Identify().set("abtest today_lesson_onboarding", isContentAvailable));

        // Show the popup only if the today lesson flag is enabled.
        if (isContentAvailable) {
            // Extract the lines and module/lesson Id.
            String todayLine1 = remoteConfig.getString("today_lesson_line1_text");
            // All four popup values come from remote config, and the module and lesson ids are
            // passed to the dialog unchecked.
            String todayLine2 = remoteConfig.getString("today_lesson_line2_text");
            String todayModuleId = remoteConfig.getString("today_lesson_module_id");
            String todayLessonId = remoteConfig.getString("today_lesson_lesson_id");
            // Show the popup.
            todayLessonDialog = new TodayLessonDialog(screen, todayModuleId, todayLessonId, todayLine1, todayLine2);
            todayLessonDialog.show();

            // Tracking code.
            if (analyticsTracker != null) {
                // Tracking: today lesson popup shown.
                Map<String, String> map = new HashMap<>();
                map.put("Text", todayLine1 + " " + todayLine2);
                map.put("Module Id", todayModuleId);
                map.put("\u0633\u0637\u062d Id", todayLessonId);
                analyticsTracker.recordEventWithParams(AnalyticsEvent.TODAY_LESSON_ONBOARDING_POPUP_SHOWN, map);
            }
        }
    }

    /**
     * Reorders the home themes by assessment results and, as a side effect, sets the learn-faster
     * button's visibility: shown (when allowed) if there is no test or no results, made invisible
     * once results exist.
     */
    private List<Theme> sortThemesByAssessment(List<Theme> themeList) {
        themeScores.clear();

        // Check if the user has already taken the assessment test. If no assessment test has been taken,
        // the priority theme from the remote config is moved to the end of the list.
        AssessmentTestHelper assessmentTestHelper = new AssessmentTestHelper(screen);
        AssessmentTest test = assessmentTestHelper.getAssessmentTest();

        // No test taken: the remote config's first theme is moved to the end, where the
        // next-lesson search and the astronaut fallback, which both scan from the end, reach it
        // first.
        if (test == null) {
            learnFasterLayout.setVisibility(!isLearnFasterVisible() && isD0ButtonAllowed() ? View.VISIBLE : View.GONE);
            return prioritizeFirstTheme(themeList);
        }

        List<AssessmentSkillResult> results = test.getResults();

        // If there are no results - keep the list as it is.
        if (results == null || results.isEmpty()) {
            // The button is shown only when the D0 button is hidden and allowed to appear.
            learnFasterLayout.setVisibility(!isLearnFasterVisible() && isD0ButtonAllowed() ? View.VISIBLE : View.GONE);
            return themeList;
        }

        // INVISIBLE rather than GONE, so the button is hidden but its layout space is kept.
        learnFasterLayout.setVisibility(View.INVISIBLE);

        // Sort score from low to high
        Collections.sort(results, new Comparator<AssessmentSkillResult>() {
            @Override
            public int compare(AssessmentSkillResult lhs, AssessmentSkillResult rhs) {
                // Sorts the test's own result list in place, lowest score first, so weaker skills
                // come earlier in the returned order.
                return Float.compare(lhs.getFloatScore(), rhs.getFloatScore());
            }
        });

        // Scores are treated as fractions only if every result lies in [0, 1]; one score outside
        // that range means none are scaled.
        boolean isScoreBetweenZeroAndOne = true;

        // Check if score number is between 0 and 1
        for (AssessmentSkillResult result : results) {
            float score = result.getFloatScore();

            if (score > 1.0f || score < 0.0f) {
                isScoreBetweenZeroAndOne = false;
                break;
            }
        }

        // Prepare updated theme list.
        List<Theme> updatedThemeList = new ArrayList<Theme>();

        // Add the matching themes in the order of their scores.
        for (AssessmentSkillResult result : results) {
            // Results whose skill id matches no home theme are dropped; matches keep the ascending
            // score order.
            Theme theme = findTheme(result.getSkillId(), themeList);
            if (theme != null) {
                // get the themeId score number
                float score = result.getFloatScore();

                // If score number range between 0 and 1, then multiply by 100 to get a percentage
                if (isScoreBetweenZeroAndOne) {
                    // For example scores 0.4 and 0.9 are stored as 40 and 90, while with scores
                    // 0.4 and 55 both stay unscaled.
                    score = score * 100;
                }

                // save themeId and score number to the hash map
                themeScores.put(theme.getThemeId(), score);
                updatedThemeList.add(theme);
            }
        }

        // Themes without an assessment result are inserted at the start of the list.
        for (Theme theme : themeList) {

            if (!containsTheme(theme.getThemeId(), updatedThemeList)) {
                // Unscored themes are inserted at index 0 one by one, so they end up before the
                // scored ones in reverse order: with themes [A, B, C, D] and results only for B
                // and C, the result is [D, A, B, C].
                updatedThemeList.add(0, theme);
            }
        }

        return updatedThemeList;
    }

    /**
     * Decides the promo video button, after the learn-faster button has been set, because showing
     * the promo hides that button.
     */
    private void updatePromoLesson() {
        FirebaseRemoteConfig remoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        boolean promoLesson = false;
        boolean showPromoLesson = false;
        String promoLessonLanguage = "";

        if (remoteConfig != null) {
            promoLesson = remoteConfig.getBoolean("aet_off_flag_promo_lesson");
            String moduleId = remoteConfig.getString("aet_off_promo_lesson_module_id");
            ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
            // The promo counts only when a module id is configured and that module exists in the
            // current content.
            showPromoLesson = !StringUtils.isNullOrEmpty(moduleId) && (contentHolder != null)
                    && contentHolder.isModuleAvailable(moduleId);
            promoLessonLanguage = remoteConfig.getString("promo_lesson_target_language");
        }

        // The D0 button takes precedence: while it is visible the promo button is hidden whatever
        // the flags say.
        if (!isLearnFasterVisible() && promoLesson && showPromoLesson && !StringUtils.isNullOrEmpty(promoLessonLanguage)) {

            Preference prefs = GlobalContext.get(GlobalContext.PREFS);
            // This branch assumes the user profile is loaded; only the target-language check above
            // has run so far.
            boolean isTheSameNativeLanguage = prefs
                    .getUserProfile()
                    .getNativeLanguage()
                    .equalsIgnoreCase(promoLessonLanguage);

            boolean isTheSameUsingLanguage = LocaleHelper
                    .getSelectedDisplayLanguage(screen)
                    .equalsIgnoreCase(promoLessonLanguage);

            // Shown only for users whose native or display language equals the promo target
            // language, the reverse of the today-lesson popup rule.
            if (isTheSameNativeLanguage || isTheSameUsingLanguage) {
                String videoText = remoteConfig.getString("promo_lesson_line1_text");
                // With an empty configured text the branch changes nothing, leaving both buttons
                // as earlier steps set them.
                if (!StringUtils.isNullOrEmpty(videoText)) {
                    learnFasterLayout.setVisibility(View.GONE);
                    videoLessonButton.setText(videoText);
                    videoLessonButton.setVisibility(View.VISIBLE);
                }
            } else {
                videoLessonButton.setVisibility(View.GONE);
            }
        } else {
            videoLessonButton.setVisibility(View.GONE);
        }
    }

    private String getLearnFasterText() {
        // Also refreshes the field remoteConfig as a side effect, which removeHiddenThemes and the
        // video button listener read later.
        remoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);

        // Without remote config a built-in JSON array of per-language entries is used; the same
        // array replaces an empty config value below.
        String localizedText = remoteConfig != null ? remoteConfig.getString(
                "assessment_text") : "[{\"lang\":\"en\",\"text\": \"\u06cc\u0627\u062f\u06af\u06cc\u0631\u06cc \u0633\u0631\u06cc\u0639\"}, {\"lang\":\"vi\",\"text\": \"H\u1eccC NHANH H\u01a0N\"}, {\"lang\":\"ja\",\"text\": \"\u30ec\u30d9\u30eb\u5224\u5b9a\u3092\u53d7\u3051\u308b\"} ]";

        localizedText = StringUtils.isNullOrEmpty(localizedText) ?
                "[{\"lang\":\"en\",\"text\": \"\u06cc\u0627\u062f\u06af\u06cc\u0631\u06cc \u0633\u0631\u06cc\u0639\"}, {\"lang\":\"vi\",\"text\": \"H\u1eccC NHANH H\u01a0N\"}, {\"lang\":\"ja\",\"text\": \"\u30ec\u30d9\u30eb\u5224\u5b9a\u3092\u53d7\u3051\u308b\"} ]" : localizedText;

        // FirebaseJsonUtil picks the entry matching the app language from the JSON array; a null
        // result falls back to the model's default.
        AssessmentTextModel assessmentTextModel = (AssessmentTextModel) FirebaseJsonUtil.getObjectByLang(
                LocaleHelper.getLanguage(screen),
                "assessment_text",
                localizedText,
                AssessmentTextModel[].class
        );

        if (assessmentTextModel == null) {
            assessmentTextModel = AssessmentTextModel.getDefault(screen);
        }

        // An empty text from the chosen model falls back to the bundled learn-faster string, so
        // the title is never left blank by this method.
        return StringUtils.isNullOrEmpty(assessmentTextModel.getText())
                ? screen.getResources().getString(R.string.learn_faster)
                : assessmentTextModel.getText();
    }

    // Populate planet data.
    private List<PlanetModel> buildPlanetList() {
        // Builds one PlanetModel per home-screen theme that has lessons, in the order from
        // sortThemesByAssessment, and flags at most one planet for the astronaut. With no content
        // holder or no themes the list is empty, which later hides the sun footer.
        GlobalScoreHandler globalScoreHandler = new GlobalScoreHandler();

        // Prepared planet list
        List<PlanetModel> planetList = new ArrayList<>();

        // Retrieve the latest content of lessons.
        ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);

        if (contentHolder == null || contentHolder.getThemes() == null) {
            return planetList;
        }

        List<Theme> homePlanets = new ArrayList<>();

        // Collects home-screen themes from the last theme of the content holder to the first, so
        // the sort receives them in reverse content order.
        for (int i = contentHolder.getThemes().size() - 1; i >= 0; i--) {
            Theme theme = contentHolder.getThemes().get(i);

            // Check if the theme is available on home screen.
            if (theme.isHomeScreen()) {
                homePlanets.add(theme);
            }
        }

        // Also sets the learn-faster button's visibility, which is why checkToShowD0D7Button runs
        // before this in updateScreen.
        homePlanets = sortThemesByAssessment(homePlanets);
        boolean lastPlayedTheme = false;
        // With preferences missing the id is empty, which the null-or-empty id check below never
        // matches.
        String lastPlayedThemeId = prefs != null ? prefs.getLastPlayedThemeId() : "";

        // Iterate through all the themes and create list of planets.
        for (Theme theme : homePlanets) {
            List<Module> modules = contentHolder.getModulesFromThemeId(theme.getThemeId());

            // Themes with zero lessons get no planet at all, so planet indexes can differ from
            // theme indexes.
            int lessonCount = contentHolder.getLessonCount(modules);

            // Skip themes that have no lessons.
            if (lessonCount <= 0) {
                continue;
            }

            String iconUrl = theme.getIconLink();
            int finishedCount = contentHolder.getLessonFinishedCount(modules);

            float score = globalScoreHandler.getSkillScore(theme.getThemeId());
            // The skill score comes from the global score handler, not from the assessment scores
            // collected during the sort.
            int roundedScore = ScoreFormatter.getRoundedPercentage(score);
            // Negative scores are shown as zero.
            roundedScore = (roundedScore <= 0) ? 0 : roundedScore;

            // A theme is unlocked if the user has reached 80% of the theme OR played all the lessons in it.
            boolean isUnlocked = (roundedScore >= 80) || contentHolder.isAllLessonPlayed(modules);

            // Every theme whose id equals the last played theme id, ignoring case, is promoted.
            boolean isPromoted = false;
            // Check if the user's last played theme is 'this' theme.
            if (!StringUtils.isNullOrEmpty(theme.getThemeId()) && theme.getThemeId().equalsIgnoreCase(lastPlayedThemeId) ) {
                isPromoted = true;
                lastPlayedTheme = true;
            }

            // Prepare the planet model.
            PlanetModel planetModel = new PlanetModel(theme.getNamesI18n(localeCode),
                    theme.getThemeId(), iconUrl,
                    getDifficultyLabel(roundedScore),
                    roundedScore, modules, lessonCount, finishedCount, isUnlocked, isPromoted);

            // Planets are added in sorted theme order; updateScreen may reverse this list later
            // for display.
            planetList.add(planetModel);
        }

        /*
          If the last played theme has not been found, promote the first theme from the end of the
          list that scores below 80 and has a playable lesson.
         */
        if (!lastPlayedTheme) {

            // Iterate from the end of the list
            for (int i = planetList.size() - 1; i >= 0; i--) {
                // Scans from the end and stops flagging after the first hit: a planet at 80 or
                // above, or any planet after a flag was set, is skipped.
                PlanetModel planet = planetList.get(i);

                if (planet.getScorePercentage() >= 80 || lastPlayedTheme) {
                    continue;
                }

                // A planet below 80 gets the astronaut only if it still has a playable lesson; if
                // none qualifies, no planet is flagged and indexOfAstronautPlanet returns -1.
                LocalLesson nextLesson = contentHolder.returnNextPlayableLessonInTheme(planet.getThemeId());

                if (nextLesson != null) {
                    planet.setAstronautGuyEnabled();
                    lastPlayedTheme = true;
                }
            }
        }

        return planetList;
    }

    // Returns true if the user has taken the assessment test.
    private boolean hasAssessmentResults() {
        // Checks only the first assessment test stored in the user state in preferences, a
        // different source from the AssessmentTestHelper used by sortThemesByAssessment.
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);

        if (prefs != null) {
            UserState userState = prefs.getUserState();

            if (userState != null && userState.getAssessmentTests() != null && !userState.getAssessmentTests().isEmpty()) {

                AssessmentTest assessmentTest = userState.getAssessmentTests().get(0);
                List<AssessmentSkillResult> results = assessmentTest.getResults();

                return (results != null && !results.isEmpty());
            }
        }

        return false;
    }

    // Returns true if the D0-D7 button is visible.
    private boolean isLearnFasterVisible() {
        // Despite its name this reports the D0-D7 button; callers use it so that a visible D0
        // button hides the learn-faster, next-lesson and promo buttons.
        return (d0d7Button != null && d0d7Button.getVisibility() == View.VISIBLE);
    }

    /**
     * Only a HomeScreenActivity can report the intro popup; any other screen counts as not showing
     * it.
     */
    private boolean isD0IntroShowing() {
        return (screen != null && (screen instanceof HomeScreenActivity) && ((HomeScreenActivity) screen).isD0IntroPopupVisible());
    }

    private void updateHandPointer() {
        // Make the hand guide visible only when the learn faster button is visible and we
        // do not have the assessment test results.
        ImageView handPointer = (ImageView) rootView.findViewById(R.id.hand_pointer);

        if (learnFasterLayout.getVisibility() == View.VISIBLE) {
            // Check if the assessment test results are available. If not, display the hand guide and associated
            // animation.
            if (!hasAssessmentResults()) {
                handPointer.setVisibility(View.VISIBLE);
                animateHandGuide(handPointer);
            } else {
                handPointer.setVisibility(View.GONE);
            }
        } else {
            handPointer.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses banner text and visibility in this order: running free-trial timer, unregistered
     * user, empty subscription list, trial subscription; every other case leaves the banner
     * hidden. Remote config may replace both default texts with string resource keys from the
     * "home_top_banner" JSON.
     */
    private void updateUpgradeBanner() {
        // Get the default text that has been defined strings.xml.
        String proBannerText = screen.getString(R.string.top_banner_register);
        String upgradeProBannerText = screen.getString(R.string.top_banner_upgrade_pro);

        // Retrieve the remote config to fetch the strings defined at the remote config end.
        FirebaseRemoteConfig remoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);

        if (remoteConfig != null) {
            String homeTopBanner = remoteConfig.getString("home_top_banner");

            if (!StringUtils.isNullOrEmpty(homeTopBanner)) {
                // Each key is resolved with StringUtils.getStringFromKey, which receives the
                // default text to use in its place.
                HomeBannerModel homeBannerModel = (HomeBannerModel) GsonFactory.fromJson(homeTopBanner, HomeBannerModel.class);

                // Check for Elsa Pro text.
                upgradeProBannerText = (homeBannerModel != null && !StringUtils.isNullOrEmpty(homeBannerModel.getFreeUser())) ?
                        StringUtils.getStringFromKey(screen, homeBannerModel.getFreeUser(), upgradeProBannerText) : upgradeProBannerText;

                // Check for pro lite text.
                proBannerText = (homeBannerModel != null && !StringUtils.isNullOrEmpty(homeBannerModel.getProGuestUser())) ?
                        StringUtils.getStringFromKey(screen, homeBannerModel.getProGuestUser(), proBannerText) : proBannerText;
            }
        }

        // Hidden first, so each path below only has to make it visible.
        upgradeLayout.setVisibility(View.GONE);
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);

        if (prefs != null) {
            // FREE TRIAL SCENARIO: Check if free trial is running and the pro popup is available
            if (freeTrialStatusHelper != null && FreeTrialSubscriptionHelper.Companion.getProPopup(screen) != null &&
                    freeTrialStatusHelper.isActive()) {
                // The timer path returns straight away, so the registration and subscription
                // checks below do not run while a trial countdown is active.
                startFreeTrialTimer(freeTrialStatusHelper.getTimeDifference());
                upgradeLayout.setVisibility(View.VISIBLE);
                upgradeArrow.setVisibility(View.VISIBLE);
                updateBannerStyle(homeScreenModel == null ? false : true);
                return;
            }

            // PRO LITE SCENARIO: Check if user is not registered and show "Unlock ELSA Pro"
            if (!AccountHelper.isRegisteredUser()) {
                // Set the text and make the layout visible.
                String bannerText = !SubscriptionUtils.isElsaPro() ? upgradeProBannerText : proBannerText;
                // For unregistered users, the free-user text goes to non-pro users and the
                // pro-guest text to users who already count as pro.
                upgradeLayout.setVisibility(View.VISIBLE);
                upgradeArrow.setVisibility(View.VISIBLE);
                subscriptionText.setText(bannerText);
                updateBannerStyle(homeScreenModel == null ? false : true);
                return;
            }

            // A null list means subscriptions are not known, and the banner stays hidden; an empty
            // list means none are available, and the upgrade offer is shown.
            List<Subscription> subscriptionList = prefs.getAvailableSubscriptions();

            if (subscriptionList != null) {
                if (subscriptionList.isEmpty()) {
                    // Show discount text
                    String bannerText = upgradeProBannerText + DiscountUtils.convertDiscountPercent(screen, ". ");
                    // Appends the discount text that DiscountUtils builds with ". " as separator.
                    subscriptionText.setText(bannerText);

                    // Make the layout visible.
                    upgradeLayout.setVisibility(View.VISIBLE);
                    upgradeArrow.setVisibility(View.VISIBLE);
                    updateBannerStyle(homeScreenModel == null ? false : true);
                    return;
                }

                // Only a current subscription in trial mode produces a banner; any other
                // subscription hides it.
                Subscription currentSubscription = SubscriptionUtils.getCurrentSubscription(subscriptionList);

                // Enable the text, If only if the subscription is active and in trial mode.
                if (SubscriptionUtils.isSubscriptionInTrialMode(currentSubscription)) {
                    // One is added to the days left so that the last day counts as one day
                    // remaining.
                    int iosSubscription = currentSubscription.getDaysToEnd();
                    iosSubscription = iosSubscription + 1;

                    // The trial length is counted from creation to expiry; the countdown message
                    // starts at half of it, capped at 3 days.
                    int totalDays = DateUtils.getDaysBetween(currentSubscription.getCreatedAt(), currentSubscription.getExpireAt());
                    int threeDaysTrial = 3;
                    // Example: a 7-day trial gives 7 / 2 = 3 and a cap of 3; with 5 days to end
                    // the value is 6, above 3, so the "trial unlocked" text shows without the
                    // arrow. With 1 day to end the value is 2, so "You have 2 free Days
                    // remaining." plus the upgrade text shows.
                    int trialPeriod = totalDays / 2;
                    trialPeriod = trialPeriod <= threeDaysTrial ? trialPeriod : threeDaysTrial;

                    String bannerText;

                    if (iosSubscription >= 1) {
                        if (iosSubscription > trialPeriod) {
                            bannerText = screen.getString(R.string.your) + totalDays + screen.getString(R.string.day_free_trial_unlocked);
                            upgradeArrow.setVisibility(View.GONE);
                        } else if (iosSubscription <= trialPeriod) {
                            String daysText = (iosSubscription == 1 ? "Day" : "Days");
                            bannerText = "You have" + " " + String.valueOf(iosSubscription) + " free " + daysText + " remaining. " + upgradeProBannerText;
                            upgradeArrow.setVisibility(View.VISIBLE);
                        } else {
                            bannerText = upgradeProBannerText;
                            upgradeArrow.setVisibility(View.VISIBLE);
                        }
                    } else {
                        bannerText = upgradeProBannerText;
                        upgradeArrow.setVisibility(View.VISIBLE);
                    }

                    subscriptionText.setText(bannerText);
                    // Because bannerText is always set above, this hides the banner only if the
                    // chosen string itself is empty.
                    upgradeLayout.setVisibility(StringUtils.isNullOrEmpty(bannerText) ? View.GONE : View.VISIBLE);
                    // The black pro style applies only when the plain upgrade text is shown; the
                    // trial messages keep the default style.
                    updateBannerStyle(homeScreenModel == null || !bannerText.equals(upgradeProBannerText) ? false : true);
                } else {
                    // Don't show upgrade layout - If the subscription is not in trial mode
                    upgradeLayout.setVisibility(View.GONE);
                }
            } else {
                // Don't show upgrade layout - If the subscription list is null
                upgradeLayout.setVisibility(View.GONE);
            }
        } else {
            // Don't show upgrade layout - If the preference file not loaded
            upgradeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Names the visible call-to-action: the learn-faster button wins over the next-lesson button,
     * whose lesson name is returned as it is displayed.
     */
    String getActiveButtonName() {
        if (learnFasterLayout != null && learnFasterLayout.getVisibility() == View.VISIBLE) {
            return "Assessment Test";
        } else if (nextLessonButton != null && nextLessonButton.getVisibility() == View.VISIBLE) {
            return lessonNameView != null ? lessonNameView.getText().toString() : "";
        }

        return "No Button";
    }

    public void onFtueButtonClick(View view) {
        // Without a D0 helper the press is ignored; otherwise it records the action and then opens
        // the D0 screen.
        if (ftueD0Helper != null) {
            //Tracking Code
            ftueD0Helper.trackUserExpHomeScreenAction();

            //Handle Ftue
            ftueD0Helper.moveToFTUED0Screen(screen);
        }
    }

    // Initialize view.
    void initViews() {
        // Retrieve the latest shared preferences.
        prefs = GlobalContext.get(GlobalContext.PREFS);

        // initViews must run once before any other method that touches views, because it sets
        // every view field; the ViewStubs below can be inflated only once, after which they are
        // removed from the layout.
        upgradeLayout = (RelativeLayout) rootView.findViewById(R.id.upgrade_layout);
        upgradeArrow = (ImageView) rootView.findViewById(R.id.upgrade_arrow);
        subscriptionText = (TextView) rootView.findViewById(R.id.subscription_text);
        remoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        if (remoteConfig != null) {
            // A missing or unparsable "homescreen" value leaves homeScreenModel null, which means
            // the default background and banner style.
            homeScreenModel = (HomeScreenModel) GsonFactory.fromJson(remoteConfig.getString("homescreen"), HomeScreenModel.class);
        }

        ImageView backgroundImage = (ImageView) rootView.findViewById(R.id.background_image);

        // A remote background URL loads with the default drawable as placeholder and error image
        // and a 250 ms cross-fade; otherwise a bundled background is used.
        if (homeScreenModel != null && !StringUtils.isNullOrEmpty(homeScreenModel.getBackGroundImageUrl())) {
            Uri uri = Uri.parse(homeScreenModel.getBackGroundImageUrl());
            Glide.with(screen)
                    .load(uri)
                    .placeholder(R.drawable.home_screen_bg_default)
                    .error(R.drawable.home_screen_bg_default)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(250))
                    .into(backgroundImage);
        } else {
            Glide.with(screen)
                    .load(R.drawable.home_screen_visual_change_bg)
                    .placeholder(R.drawable.home_screen_visual_change_bg)
                    .centerCrop()
                    .into(backgroundImage);
        }

        // Default banner action; startFreeTrialTimer replaces it while a trial countdown runs.
        upgradeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBannerClick(false);
            }
        });

        //Initialize video button
        videoLessonButton = (TextView) rootView.findViewById(R.id.video_lesson_button);
        videoLessonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field at click time, so the module id comes from whatever remote
                // config the field holds then.
                if (remoteConfig == null) {
                    return;
                }

                // Tracking code.
                if (analyticsTracker != null) {
                    // Tracking: promo lesson button press.
                    analyticsTracker.recordEvent(AnalyticsEvent.HOME_SCREEN_PROMO_LESSON_BUTTON_PRESS);
                }
                moveToModule(remoteConfig.getString("aet_off_promo_lesson_module_id"));
            }
        });
        // Default -> not visible
        videoLessonButton.setVisibility(View.GONE);

        // The layouts of the next lesson and learn faster buttons depend on the 'next lesson'
        // visual change flag.
        ViewStub assessmentStub = (ViewStub) rootView.findViewById(R.id.learn_faster_view_stub);
        ViewStub nextLessonStub = (ViewStub) rootView.findViewById(R.id.next_lesson_view_stub);

        boolean isNextLessonNewDesign = visualChange != null && visualChange.getNextLesson();
        // The next-lesson layout and its size both follow the visual change's next-lesson flag.
        nextLessonStub.setLayoutResource(isNextLessonNewDesign ?
                R.layout.next_lesson_new_layout : R.layout.next_lesson_layout);

        nextLessonButton = nextLessonStub.inflate();
        ViewGroup.LayoutParams layoutParams = nextLessonButton.getLayoutParams();
        // The inflated view's layout params are resized to match the chosen design.
        layoutParams.height = screen.getResources().getDimensionPixelSize(isNextLessonNewDesign ?
                R.dimen.next_lesson_button_new_height : R.dimen.next_lesson_button_height);
        layoutParams.width = screen.getResources().getDimensionPixelSize(isNextLessonNewDesign ?
                R.dimen.next_lesson_button_new_width : R.dimen.next_lesson_button_width);
        nextLessonButton.setLayoutParams(layoutParams);
        nextLessonButton.setVisibility(View.GONE);

        // The learn-faster layout is chosen by the same next-lesson flag of the visual change.
        boolean isAssessmentNewDesign = visualChange != null && visualChange.getNextLesson();
        assessmentStub.setLayoutResource(isAssessmentNewDesign ?
                R.layout.learn_faster_new_layout : R.layout.learn_faster_layout);
        assessmentStub.inflate();

        // Found by id after inflation, since the inflated stub content carries these ids.
        learnFasterLayout = (LinearLayout) rootView.findViewById(R.id.learn_faster_layout);
        learnFasterTitle = (TextView) rootView.findViewById(R.id.learn_faster_title);
        learnFasterTitle.setText(getLearnFasterText());
        // On click listener for learn faster
        learnFasterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blocks repeated presses while this one starts the assessment intro screen; input
                // is enabled again right after the start request.
                if (ViewUtils.isUserInputDisabled()) return;
                ViewUtils.disableUserinput();

                if (analyticsTracker != null && learnFasterTitle != null) {
                    //Tracking code.
                    Map<String, String> map = new HashMap<>();
                    map.put("Text", learnFasterTitle.getText().toString());
                    analyticsTracker.recordEventWithParams(AnalyticsEvent.PRACTICE_SCREEN_LEARN_FASTER_BUTTON_PRESS, map);
                }

                Intent intent = new Intent(screen, AssessmentIntroScreen.class);
                intent.putExtra("recommended.by", "home_screen_button");
                screen.startActivity(intent);
                ViewUtils.enableUserInput();
            }
        });
        // Default -> not visible
        learnFasterLayout.setVisibility(View.GONE);

        //Get button from view
        d0d7Button = rootView.findViewById(R.id.d0_d7_button);
        // Hidden until checkToShowD0D7Button decides; presses go through
        // PracticeScreenClickListener.
        d0d7Button.setVisibility(View.GONE);
        d0d7Button.setOnClickListener(new PracticeScreenClickListener(this));

        // Check if the contents are available or not.
        boolean contentsAvailable = hasContentAvailable(prefs);

        // Retrieve the generic list view.
        planetListView = (ListView) rootView.findViewById(R.id.planet_list);

        sunIconView = View.inflate(screen, R.layout.practice_screen_sun_icon_layout, null);
        // The sun footer shows only in the normal layout order, without a remote home-screen model
        // and with content available; updateScreen also requires a non-empty planet list.
        sunIconView.setVisibility(reverse || homeScreenModel != null || !contentsAvailable ? View.GONE : View.VISIBLE);

        upgradeLayout.setVisibility(View.GONE); // update the upgrade layout visibility extra precaution

        // Add footer to the list.
        planetListView.addFooterView(sunIconView);

        // Do the remaining updates only if there is some content available.
        if (contentsAvailable) {
            // Without content the screen keeps the hidden defaults set above.
            updateScreen();
        }
    }

    // Check to show D0-D7 FTUE button
    public void checkToShowD0D7Button() {
        // Does nothing before initViews has found the button.
        if (d0d7Button == null) {
            return;
        }

        // Shows the button only when the helper's HUD is enabled and the D0 button is allowed, and
        // sets its text from the helper's resource id.
        if (ftueD0Helper != null && ftueD0Helper.isHudEnabled() && isD0ButtonAllowed() && rootView != null) {
            d0d7Button.setVisibility(View.VISIBLE);

            TextView textView = (TextView) rootView.findViewById(R.id.d0_d7_button_text);
            textView.setText(screen.getString(ftueD0Helper.getHomeButtonTextId()));

            if (shouldTrackD0Shown) {
                // Track the shown event after 500 millis; no further tracking is scheduled until then.
                shouldTrackD0Shown = false;
                // The shown event is recorded 500 ms later, and the flag is set again at that
                // point so a later check can schedule the next record.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shouldTrackD0Shown = true;
                        //Tracking Code
                        ftueD0Helper.trackUserExpHomeScreenShown();
                    }
                }, 500);
            }
        } else {
            d0d7Button.setVisibility(View.GONE);
        }
    }

    // Hide D0 button if visible
    public void hideD0Button(boolean refreshScreen) {
        // Hiding is conditional, yet the refresh below runs whenever requested, so buttons that
        // yield to the D0 button can reappear.
        if (d0d7Button != null && d0d7Button.getVisibility() == View.VISIBLE) {
            d0d7Button.setVisibility(View.GONE);
        }

        if (refreshScreen) {
            updateScreen();
        }
    }

    // Move the user to the page where this module is listed.
    protected void moveToModule(String selectedModuleId) {
        // If the module has been found, open LevelsScreenActivity only with the required module.
        ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
        // Opens the levels screen with a one-element module list only when the module exists in
        // current content; an unknown or empty id does nothing.
        if (contentHolder != null && contentHolder.getModuleFromId(selectedModuleId) != null) {
            Intent intent = new Intent(screen, LevelsScreenActivity.class);
            ArrayList<String> moduleIds = new ArrayList<>();
            moduleIds.add(selectedModuleId);
            intent.putStringArrayListExtra("modules.array.key", moduleIds);
            screen.startActivity(intent);
        }
    }

    // On stop, cancel the timer.
    public void onStop() {
        // Cancels a pending countdown; a later updateUpgradeBanner restarts it if the trial is
        // still active.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Removes every theme whose non-empty id equals any listed id, ignoring case; for example
     * hidden ["theme_a"] turns [THEME_A, THEME_B] into [THEME_B]. A null or empty list on either
     * side leaves the themes unchanged.
     */
    protected void removePlanets(List<Theme> themeList, List<String> remoteConfigPlanets) {
        if (ListUtils.isNullOrEmpty(remoteConfigPlanets) || ListUtils.isNullOrEmpty(themeList)) {
            return;
        }

        // Remove every theme whose id is in the given list.
        for (String deviceSpeakerTestThemeId : remoteConfigPlanets) {
            Iterator<Theme> itr = themeList.iterator();
            while (itr.hasNext()) {
                Theme apiThemeObj = itr.next();
                if (!StringUtils.isNullOrEmpty(apiThemeObj.getThemeId()) && apiThemeObj.getThemeId().equalsIgnoreCase(deviceSpeakerTestThemeId)) {
                    itr.remove();
                }
            }
        }
    }

    /**
     * Requires initViews first. The order matters: the D0 button is decided before the planet list
     * because the theme sort and the next-lesson step read its visibility, the promo step runs
     * after the sort because it may hide the learn-faster button, and the hand pointer runs last
     * because it reads that button's final visibility.
     */
    public void updateScreen() {
        // Check free trial status helper
        freeTrialStatusHelper = new FreeTrialStatusHelper(prefs);
        // A new helper is built from the preferences field on every refresh, before the banner
        // reads it.
        updateUpgradeBanner();

        // Retrieve user preference
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);

        // Check if D0 button is to be visible or not.
        checkToShowD0D7Button();

        // Build the planet list.
        List<PlanetModel> planetList = buildPlanetList();

        // Check if the contents are available or not.
        boolean contentsAvailable = hasContentAvailable(prefs);

        // Display the sun icon as the end of the list only if the conditions apply.
        sunIconView.setVisibility(!reverse && homeScreenModel == null && contentsAvailable && !planetList.isEmpty() ? View.VISIBLE : View.GONE);

        // Populate the planet score list in reverse order and save it in preferences.
        List<HomeScreenSortedThemeInfo> planetScoreList = new ArrayList<>();
        // Scores are saved from the last planet to the first, before any display reversal; for
        // planets [A, B, C] the stored order is C, B, A.
        for (int i = planetList.size() - 1; i >= 0; i--) {
            planetScoreList.add(new HomeScreenSortedThemeInfo(planetList.get(i).getThemeId(), planetList.get(i).getScorePercentage()));
        }
        if (prefs != null) {
            prefs.saveHomeScreenSortedThemeInfo(planetScoreList);
        }

        // Update promo lesson
        updatePromoLesson();

        // Runs on every refresh, but the helper's popup flag limits it to one attempt while that
        // flag stays off.
        showTodayLessonPopup();

        // Update Next Lesson section of the screen.
        updateNextLesson(planetList);

        // Update the hand pointer
        updateHandPointer();

        // Reversal happens after the next-lesson search and the saved score list, so both see the
        // built order and only the adapter gets the reversed one.
        if (reverse) {
            // Reverse the list for the new layout.
            Collections.reverse(planetList);
        }

        // Retrieve the latest content of lessons.
        ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
        // Without a content holder the finished-lesson count given to the adapter is 0.
        int totalFinishedLessonCount = (contentHolder != null ? contentHolder.getLessonFinishedCount() : 0);

        // Set the adapter.
        PlanetListAdapter adapter = new PlanetListAdapter(screen, R.layout.home_practice_screen_list_item,
                planetList, screen, analyticsTracker, rootView, hasAssessmentResults(), visualChange, homeScreenHelper.getMedal(), totalFinishedLessonCount);
        planetListView.setAdapter(adapter);

        // Find the index of the planet that has astronaut guy
        int indexAstronautPlanet = indexOfAstronautPlanet(adapter.getPlanetList());
        // Positions the list one row before the astronaut planet; for example an astronaut at
        // index 3 selects row 2. With no astronaut the index is -1 and -2 is passed.
        planetListView.setSelection(indexAstronautPlanet - 1);

        // Record the assessment text as a user property while the learn faster button is visible.
        if (learnFasterLayout != null && learnFasterLayout.getVisibility() == View.VISIBLE &&
                learnFasterTitle != null && analyticsTracker != null) {
            // The learn-faster title is stored as a user property only while the button is
            // visible, reflecting the text the user actually sees.
            Map<String, String> map = new HashMap<>();
            map.put("abtest assessment_text", learnFasterTitle.getText().toString());
            analyticsTracker.updateUserProperties(map, true);
        }
    }
}
