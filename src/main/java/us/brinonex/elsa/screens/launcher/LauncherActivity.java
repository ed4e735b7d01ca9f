/*
 * Chooses the first screen to open at app start and passes it deep-link, notification and Branch
 * link data. onCreate reads the stored session, user profile and onboarding status to set
 * targetClass. It then copies routing values from the intent into fields and records
 * notification-open analytics. It either launches at once or, for https or elsaspeak VIEW intents,
 * leaves the launch to the Branch callback with a delayed fallback. onStart applies fresh-install
 * defaults and opens a Branch session whose callback may overwrite the routing fields and then
 * launch. The launched, destroyed and targetClass fields link these paths, and this activity
 * finishes when the target returns a result for request code 10.
 */
package us.brinonex.elsa.screens.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.model.post.AccountUpgradeBody;
import us.brinonex.elsa.api.user.server.model.receive.AccountUpgradeResult;
import us.brinonex.elsa.branch.BranchGotoInfo;
import us.brinonex.elsa.firebase.FirebaseRemoteConfigKeyFetcher;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.global.GlobalContextConfigurator;
import us.brinonex.elsa.global.RunTimeConfig;
import us.brinonex.elsa.log.Logger;
import us.brinonex.elsa.notification.GenericNotificationBuilder;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.BranchReferralDLInfo;
import us.brinonex.elsa.prefs.model.HandPointerTracker;
import us.brinonex.elsa.prefs.model.OnBoardingUserStatus;
import us.brinonex.elsa.prefs.model.WordBankDataFetchStaus;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.screens.game.assessment.AssessmentExtractor;
import us.brinonex.elsa.screens.home.HomeScreenActivity;
import us.brinonex.elsa.screens.olduser.WhatNewActivity;
import us.brinonex.elsa.screens.onboarding.OnBoardingHandler;
import us.brinonex.elsa.screens.onboarding.OnBoardingVersionSelector;
import us.brinonex.elsa.user.UserProfile;
import us.brinonex.elsa.user.UserSessionInfo;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Routing state is kept in fields so that onCreate, the delayed runnable and the Branch callback
 * can each fill or read it before launchTargetActivity copies it into the target intent.
 */
public class LauncherActivity extends Activity {
    /**
     * Set in onDestroy and cleared in onStart; both delayed runnables check it, so they do nothing
     * once the activity has been destroyed.
     */
    private boolean destroyed = false;
    /**
     * Set only in onCreate on a fresh creation; when the activity is restored from saved state it
     * stays null, and launchTargetActivity and every caller of it then do nothing.
     */
    private Class targetClass = null;
    /**
     * True when the action is update_content, when the re.download.app.contents extra is set, or
     * when a Branch update_content link arrives; it is always sent to the target, even when false.
     */
    private boolean downloadAppContents;
    /**
     * String routing fields start empty but can become null when an intent extra is missing, so
     * the code tests them with isNullOrEmpty rather than comparing them to an empty string.
     */
    private String downloadWord = "";
    private String moduleId = "";
    private String lessonId = "";
    private String location = "";
    private String themeId = "";
    private String topicId = "";
    private boolean showOnBoardingOnly;
    private boolean openDiscounts;
    /**
     * Read first from the get_pro_popup_info extra, then from open.discounts.popup.json, and
     * passed on only when non-empty.
     */
    private String discountsPopupJson = "";
    private String campaign = "";
    private String userId = "";
    private String customListId = "";
    private String url = "";
    /**
     * Set at the start of launchTargetActivity and checked by the Branch callback and the delayed
     * runnable, so the target starts at most once for each run of onCreate.
     */
    private boolean launched;
    private boolean upgradeToPro;
    private boolean isPurchasedPro;
    private boolean redirectToD0;

    /**
     * Stays Organic unless onCreate finds notification text or the local-notification flag (Push)
     * or the Branch callback runs (Email). It is read only while the target intent is built, so a
     * change made after the launch does not reach that target.
     */
    private String source = "Organic";

    /**
     * Sends an account upgrade request with a true flag through the user server client using
     * enqueue, so the call runs asynchronously and routing does not wait for it; both callbacks do
     * nothing with the result.
     */
    private void upgradeAccount() {
        UserServerClientConfig.getUserServerInterface()
                .accountUpgradeCall(new AccountUpgradeBody(true))
                .enqueue(new CustomCallback<AccountUpgradeResult>() {
            @Override
            public void response(Call<AccountUpgradeResult> call, Response<AccountUpgradeResult> response) {
            }

            @Override
            public void failure(Call<AccountUpgradeResult> call, Throwable t) {
            }
        });
    }

    /**
     * Saves referral data from Branch link params at most once: if a referral id is already
     * stored, nothing is written. A missing key reads as an empty string, and the save is skipped
     * when both referral_id and user_id are empty. Every JSON read comes before
     * updateBranchReferralInfo, so a JSONException leaves the preferences unchanged.
     */
    private void saveBranchReferral(Preference preference, JSONObject referringParams, AnalyticsTracker tracker) {
        if (preference == null || referringParams == null) {
            return;
        }

        BranchReferralDLInfo referralInfo = preference.getBranchReferralInfo();
        if (referralInfo != null && !StringUtils.isNullOrEmpty(referralInfo.getReferralId())) {
            return;
        }

        try {
            String referralId = referringParams.has("referral_id") ? referringParams.getString("referral_id") : "";
            String referrerId = referringParams.has("user_id") ? referringParams.getString("user_id") : "";
            if (StringUtils.isNullOrEmpty(referralId) && StringUtils.isNullOrEmpty(referrerId)) {
                return;
            }

            // An explicit no for referral_id, in any case, ends the save even when user_id is
            // present; for example referral_id NO with user_id 42 stores nothing.
            if (referralId.equalsIgnoreCase("no")) {
                return;
            }

            String referringLink = referringParams.has("~referring_link") ? referringParams.getString("~referring_link") : "";
            String referrerName = referringParams.has("user_name") ? referringParams.getString("user_name") : "";
            String channel = referringParams.has("~channel") ? referringParams.getString("~channel") : "";
            String rewardValue = referringParams.has("reward") ? referringParams.getString("reward") : "";
            String referrerRewardMessage = referringParams.has("sender_reward_text") ? referringParams.getString("sender_reward_text") : "";
            String referralRewardMessage = referringParams.has("receiver_reward_text") ? referringParams.getString("receiver_reward_text") : "";

            BranchReferralDLInfo info = new BranchReferralDLInfo(referringLink, referralId, referrerName, referrerId,
                                                                    referrerRewardMessage, referralRewardMessage, rewardValue, channel);
            preference.updateBranchReferralInfo(info);

            // The referrer id becomes an analytics user property only when it is present, so a
            // referral saved from referral_id alone sets no property.
            if (tracker != null && !StringUtils.isNullOrEmpty(referrerId)) {
                tracker.setUserProperty("Referral User ID", referrerId);
            }
        } catch (JSONException e) {
            // Do nothing.
        }
    }

    private boolean isViewIntent(Intent intent) {
        boolean isView = false;
        if (intent == null) {
            return isView;
        }

        String intentAction = intent.getAction();
        String intentDataString = intent.getDataString();
        String intentScheme = intent.getScheme();
        if (!StringUtils.isNullOrEmpty(intentAction) && intentAction.equalsIgnoreCase("android.intent.action.VIEW") &&
                !StringUtils.isNullOrEmpty(intentDataString) && !StringUtils.isNullOrEmpty(intentScheme) &&
                (intentScheme.equalsIgnoreCase("https") || intentScheme.equalsIgnoreCase("elsaspeak"))) {

            return true;
        }
        return isView;
    }

    /**
     * A null or empty token sends the user to onboarding whatever the logged-in flag says, because
     * onCreate checks this before isUserLoggedIn.
     */
    private boolean hasSessionToken(UserSessionInfo userState) {
        return !StringUtils.isNullOrEmpty(userState.getSessionToken());
    }

    /**
     * Builds and starts the intent for targetClass from the routing fields and does nothing when
     * there is no target. Boolean flags are always sent, but string values are sent only when
     * non-empty, so the target sees a missing extra rather than an empty one.
     */
    private void launchTargetActivity() {
        if(targetClass != null) {
            // Start the target screen...
            launched = true;
            Intent intent = new Intent(this, targetClass);
            intent.putExtra("re.download.app.contents", downloadAppContents);
            intent.putExtra("show.on.boarding.only", showOnBoardingOnly);
            intent.putExtra("upgrade.to.pro", upgradeToPro);
            intent.putExtra("is.purchased.pro", isPurchasedPro);
            intent.putExtra("redirect.to.d0", redirectToD0);

            // If the target activity is HomeScreenActivity and no location is set yet,
            // then use the stored Branch goto info and clear it.
            if (StringUtils.equals(targetClass.getName(), HomeScreenActivity.class.getName()) &&
                    (StringUtils.isNullOrEmpty(location))) {
                // Goto info that the Branch callback saved while another screen was the target is
                // applied here and then cleared with setGotoInfo(null), so it feeds a single Home
                // launch. Its values replace topic, theme, location, module, lesson, custom list
                // and download word, even ones that came from the intent.
                Preference preference = GlobalContext.get(GlobalContext.PREFS);
                BranchGotoInfo branchInfo = preference != null ? preference.getBranchGotoInfo() : null;
                if (branchInfo != null) {
                    topicId = branchInfo.getTopicId();
                    themeId = branchInfo.getThemeId();
                    location = branchInfo.getLocation();
                    moduleId = branchInfo.getModuleId();
                    lessonId = branchInfo.getLessonId();
                    customListId = branchInfo.getListId();
                    downloadWord = branchInfo.getDownloadWord();
                    preference.setGotoInfo(null);
                }
            }

            if (!StringUtils.isNullOrEmpty(source)) {
                intent.putExtra("source", source);
            }

            if (!StringUtils.isNullOrEmpty(moduleId)) {
                intent.putExtra("module.id.key", moduleId);
            }

            if (!StringUtils.isNullOrEmpty(themeId)) {
                intent.putExtra("theme.id.key", themeId);
            }

            if (!StringUtils.isNullOrEmpty(topicId)) {
                intent.putExtra("topic.id.key", topicId);
            }

            if (!StringUtils.isNullOrEmpty(location)) {
                intent.putExtra("location", location);
            }

            if (!StringUtils.isNullOrEmpty(lessonId)) {
                intent.putExtra("lesson.id.key", lessonId);
            }

            if (!StringUtils.isNullOrEmpty(downloadWord)) {
                intent.putExtra("download.word", downloadWord);
            }

            intent.putExtra("open.discounts", openDiscounts);

            if (!StringUtils.isNullOrEmpty(discountsPopupJson)) {
                intent.putExtra("open.discounts.popup.json", discountsPopupJson);
            }

            if (!StringUtils.isNullOrEmpty(campaign)) {
                intent.putExtra("open.discounts.campaign", campaign);
            }

            if (!StringUtils.isNullOrEmpty(userId)) {
                intent.putExtra("user.id.key", userId);
            }

            if (!StringUtils.isNullOrEmpty(customListId)) {
                // A custom list id is also saved in preferences as the shared custom list, as well
                // as being sent as an extra.
                Preference preference = GlobalContext.get(GlobalContext.PREFS);
                if (preference != null) {
                    preference.setSharedCustomListId(customListId);
                }

                intent.putExtra("custom.list.id", customListId);
            }

            if (!StringUtils.isNullOrEmpty(url)) {
                intent.putExtra("url.key", url);
            }

            // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing instance of the
            // target in the task. Request code 10 must match the check in onActivityResult for
            // this launcher to finish.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 10);
        }
    }

    /**
     * Records APP_OPEN once per RunTimeConfig, using its tracked flag as a latch, and turns on
     * both app-open popups at the same time. If the config or tracker is missing, nothing happens
     * and the flag stays unset, so a later call can still record the event.
     */
    private void trackAppOpen() {
        // If the App open event is not tracked, then track it.
        RunTimeConfig runTimeConfig = GlobalContext.get(GlobalContext.RUN_TIME_CONFIG);
        AnalyticsTracker tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        if (runTimeConfig != null && !runTimeConfig.isAppOpenEventTracked() && tracker != null) {
            // Mark it tracked and enable the app open popups.
            runTimeConfig.setAppOpenEventTracked(true);
            tracker.recordEvent(AnalyticsEvent.APP_OPEN);
            runTimeConfig.setAppOpenIntonationPopupShow(true);
            runTimeConfig.setAppOpenLinkagePopupShow(true);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a result for the target started with code 10 closes this launcher; other results
        // leave it on the stack.
        if (requestCode == 10) {
            // Call 'finish' to remove this activity from the activity stack.
            finish();
        }
    }

    /**
     * Routing runs only on a fresh creation. When the activity is restored from saved state,
     * targetClass stays null and no launch path starts anything, but app-open tracking and lesson
     * extraction at the end still run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launched = false;

        if(savedInstanceState == null) {
            // First time to create this activity...
            if(GlobalContext.getContext() == null) {
                // Continue initializing global context...
                GlobalContextConfigurator.onActivityCreate(this);
            }

            // An app.exit.key extra tears down the global state and closes the activity. The
            // return also skips tracking and lesson extraction at the end of onCreate.
            boolean appExit = getIntent().getBooleanExtra("app.exit.key", false);
            if(appExit) {
                GlobalContextConfigurator.onAppExit();
                finish();
                return;
            }
            else {
                Preference preference = GlobalContext.get(GlobalContext.PREFS);

                UserSessionInfo userState = preference.getUserSessionInfo();

                if (userState == null) {
                    // No session info stored yet, so store an empty one.
                    userState = new UserSessionInfo(false, "", "", 0);
                    // Storing the empty logged-out session means later reads find a value, and its
                    // empty token sends this start to onboarding.
                    preference.setUserSessionInfo(userState);
                }

                // Kick off the remote config fetcher.
                FirebaseRemoteConfigKeyFetcher fetcher = new FirebaseRemoteConfigKeyFetcher(this);
                // The remote config fetch is started and not awaited; nothing later in onCreate
                // reads its result.
                fetcher.execute();

                Logger.log("User State : logged in = " + userState.isUserLoggedIn());
                OnBoardingUserStatus onBoardingUserStatus = preference.getOnBoardingUserStatus();

                // The pro flags are copied from the incoming intent and sent unchanged to the
                // target.
                upgradeToPro = getIntent().getBooleanExtra("upgrade.to.pro", false);
                isPurchasedPro = getIntent().getBooleanExtra("is.purchased.pro", false);
                showOnBoardingOnly = false;

                // The onboarding screen class is used both for users without a token and for
                // logged-out users whose onboarding status is neither finished nor skipped.
                Class onBoardingClass = OnBoardingVersionSelector.getOnBoardingClass();
                // Routing without a token goes to onboarding. With a token, a logged-in user goes
                // to Home, or to WhatNewActivity when isImportedFromParse is true. A logged-out
                // user resumes onboarding only if a status exists and is unfinished and not
                // skipped; every other case goes to Home.
                if (!hasSessionToken(userState)) {
                    // No session token, so proceed with on boarding...
                    targetClass = onBoardingClass;
                } else {
                    if (userState.isUserLoggedIn()) {
                        UserProfile user = preference.getUserProfile();

                        // A logged-in user whose profile has not finished onboarding goes Home and
                        // triggers the upgrade call, then the profile is marked finished and
                        // saved, so this branch runs once per profile. A null profile skips this
                        // branch and the imported check and lands on the plain Home path.
                        if (user != null && !user.isFinishOnboard()) {
                            targetClass = HomeScreenActivity.class;
                            upgradeAccount();
                            user.setFinishOnboard(true);
                            preference.updateUserProfile(user);
                        } else {
                            if (user != null && user.isImportedFromParse()) {
                                targetClass = WhatNewActivity.class;
                            } else {
                                targetClass = HomeScreenActivity.class;
                                // The launch start time is stamped only on this plain Home path,
                                // not after onboarding completion and not for WhatNewActivity.
                                if (GlobalContext.get(GlobalContext.RUN_TIME_CONFIG) != null) {
                                    GlobalContext.get(GlobalContext.RUN_TIME_CONFIG).setAppLaunchStartTimeMillis(System.currentTimeMillis());
                                }
                            }
                        }
                    } else if (!userState.isUserLoggedIn() && onBoardingUserStatus != null &&
                                !onBoardingUserStatus.isFinished() && !onBoardingUserStatus.isSkipped()) {
                        // On boarding is neither finished nor skipped, so continue it...
                        targetClass = onBoardingClass;
                    } else {
                        // Navigate to 'Home' activity...
                        targetClass = HomeScreenActivity.class;
                    }
                }

                // Get the notification message...
                // Action.
                String action = getIntent().getStringExtra("action");
                // Notification extras are read first under snake_case keys, and each empty one is
                // retried below under the dotted key that launchTargetActivity itself writes. For
                // example, with no theme_id but theme.id.key=t1, themeId becomes t1.
                // update_content sets downloadAppContents here, and open_discounts sets
                // openDiscounts.
                downloadAppContents = (!StringUtils.isNullOrEmpty(action) && (action.equals("update_content")));
                moduleId = getIntent().getStringExtra("module_id");
                lessonId = getIntent().getStringExtra("lesson_id");
                themeId = getIntent().getStringExtra("theme_id");
                topicId = getIntent().getStringExtra("topic_id");
                redirectToD0 = getIntent().getBooleanExtra("redirect.to.d0", false);

                String text = getIntent().getStringExtra("notification_text");
                downloadWord = getIntent().getStringExtra("download_word");
                location = getIntent().getStringExtra("location");
                openDiscounts = (!StringUtils.isNullOrEmpty(action) && (action.equals("open_discounts")));
                discountsPopupJson = getIntent().getStringExtra("get_pro_popup_info");
                campaign = getIntent().getStringExtra("campaign");
                customListId = getIntent().getStringExtra("custom_list_id");
                userId = getIntent().getStringExtra("user_id");
                url = getIntent().getStringExtra("url");

                // The boolean extra can turn the content download on when the action did not, but
                // it never turns it off.
                if (!downloadAppContents) {
                    downloadAppContents = getIntent().getBooleanExtra("re.download.app.contents", false);
                }

                // The notification type fills action only for the analytics below;
                // downloadAppContents and openDiscounts were already derived from the earlier
                // value.
                if (StringUtils.isNullOrEmpty(action)) {
                    // Notification type.
                    action = getIntent().getStringExtra("notification.type");
                }

                if (StringUtils.isNullOrEmpty(themeId)) {
                    // Theme.
                    themeId = getIntent().getStringExtra("theme.id.key");
                }

                if (StringUtils.isNullOrEmpty(topicId)) {
                    // Topic.
                    topicId = getIntent().getStringExtra("topic.id.key");
                }

                if (StringUtils.isNullOrEmpty(moduleId)) {
                    // Module.
                    moduleId = getIntent().getStringExtra("module.id.key");
                }

                if (StringUtils.isNullOrEmpty(lessonId)) {
                    // Lesson.
                    lessonId = getIntent().getStringExtra("lesson.id.key");
                }

                if (StringUtils.isNullOrEmpty(text)) {
                    // Notification text.
                    text = getIntent().getStringExtra("notification.text");
                }

                if (StringUtils.isNullOrEmpty(downloadWord)) {
                    // Download word.
                    downloadWord = getIntent().getStringExtra("download.word");
                }

                if (StringUtils.isNullOrEmpty(location)) {
                    // Location.
                    location = getIntent().getStringExtra("location");
                }

                // As with the download flag, the open.discounts extra can only add to the
                // action-derived value.
                if (!openDiscounts) {
                    // Open discounts.
                    openDiscounts = getIntent().getBooleanExtra("open.discounts", false);
                }

                if (StringUtils.isNullOrEmpty(discountsPopupJson)) {
                    // Discounts JSON Info.
                    discountsPopupJson = getIntent().getStringExtra("open.discounts.popup.json");
                }

                if (StringUtils.isNullOrEmpty(campaign)) {
                    // Discounts Campaign Info.
                    campaign = getIntent().getStringExtra("open.discounts.campaign");
                }

                if (StringUtils.isNullOrEmpty(userId)) {
                    // User Id info.
                    userId = getIntent().getStringExtra("user.id.key");
                }

                if (StringUtils.isNullOrEmpty(customListId)) {
                    // Custom list Id info.
                    customListId = getIntent().getStringExtra("custom.list.id");
                }

                if (StringUtils.isNullOrEmpty(url)) {
                    // Url info.
                    url = getIntent().getStringExtra("url.key");
                }

                // If the intent has "FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY" set, then location should NOT be used.
                final boolean launchedByTrueBottom = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
                // A relaunch from the recent-apps list carries the original intent, so its
                // location is dropped there while the other routing values are kept.
                if (!StringUtils.isNullOrEmpty(location) && launchedByTrueBottom) {
                    location = "";
                }

                // Notification text from either key, or the local-notification flag, marks the
                // source as Push.
                if (!StringUtils.isNullOrEmpty(text)
                        || getIntent().getBooleanExtra("is.from.local.notification", false)) {
                    // Update the notification source...
                    source = "Push";
                }

                AnalyticsTracker tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
                if (tracker != null) {
                    // Local notifications are recorded only when notification.text is present, and
                    // they take priority over the push event, so one open records at most one of
                    // the two events.
                    if (getIntent().getBooleanExtra("is.from.local.notification", false)) {
                        String localNotificationText = getIntent().getStringExtra("notification.text");

                        if (!StringUtils.isNullOrEmpty(localNotificationText)) {
                            String notificationType = getIntent().getStringExtra("notification.type");
                            String scheduledHour = getIntent().getStringExtra("scheduled.hour");
                            // -1 is the default when the extra is absent, and no timing key is
                            // added in that case.
                            int scheduledBefore = getIntent().getIntExtra("scheduled.before", -1);
                            Map<String, String> params = new HashMap<>();
                            if (!StringUtils.isNullOrEmpty(localNotificationText)) {
                                params.put("Text", localNotificationText);
                            }
                            if (!StringUtils.isNullOrEmpty(notificationType)) {
                                params.put("Type", notificationType);
                            }
                            if (!StringUtils.isNullOrEmpty(scheduledHour)) {
                                params.put("Time", scheduledHour);
                            }
                            // For example, type After Registration with scheduled.before 24 adds
                            // hours_after_registration=24, while any other type with 24 adds
                            // hours_after_first_open=24.
                            if (scheduledBefore != -1) {
                                String timeValueKey = "hours_after_first_open";
                                if (!StringUtils.isNullOrEmpty(notificationType)
                                        && notificationType.equals("After Registration")) {
                                    timeValueKey = "hours_after_registration";
                                }
                                params.put(timeValueKey, String.valueOf(scheduledBefore));
                            }
                            tracker.recordEventWithParams(AnalyticsEvent.OPEN_LOCAL_NOTIFICATION, params);
                        }
                    } else if (!StringUtils.isNullOrEmpty(text)) {
                        // Push opens record NOTIFICATION_OPENED with every non-empty routing
                        // value, using the values merged from both key styles and after the
                        // history check may have cleared location.
                        Map<String, String> params = new HashMap<>();

                        if (StringUtils.isNullOrEmpty(action)) {
                            action = "";
                        }
                        if (!StringUtils.isNullOrEmpty(action)) {
                            params.put("Type", action);
                        }
                        if (!StringUtils.isNullOrEmpty(moduleId)) {
                            params.put("Module Id", moduleId);
                        }
                        if (!StringUtils.isNullOrEmpty(themeId)) {
                            params.put("Theme Id", themeId);
                        }
                        if (!StringUtils.isNullOrEmpty(topicId)) {
                            params.put("Topic ID", topicId);
                        }
                        if (!StringUtils.isNullOrEmpty(lessonId)) {
                            // The lesson id is reported under this fixed key, the same key used
                            // for Branch link events in onStart.
                            params.put("\u0633\u0637\u062d Id", lessonId);
                        }
                        if (!StringUtils.isNullOrEmpty(text)) {
                            params.put("Text", text);
                        }

                        if (!StringUtils.isNullOrEmpty(location)) {
                            params.put("Location", location);
                        }

                        if (!StringUtils.isNullOrEmpty(downloadWord)) {
                            params.put("Download Word", downloadWord);
                        }

                        if (!StringUtils.isNullOrEmpty(campaign)) {
                            params.put("Campaign", campaign);
                        }

                        if (!StringUtils.isNullOrEmpty(userId)) {
                            params.put("User ID", userId);
                        }

                        if (!StringUtils.isNullOrEmpty(url)) {
                            params.put("Url", url);
                        }

                        tracker.recordEventWithParams(AnalyticsEvent.NOTIFICATION_OPENED, params);
                    }
                }

                // A non-view start launches now, before the Branch session has reported, so values
                // from a later callback reach the target only through the goto info saved in
                // preferences.
                if(!isViewIntent(getIntent())) {
                    // Normal start up case when the activity is not launched by 'intent-view'...
                    launchTargetActivity();
                }
                else {
                    // Delayed start-up by chosen target...
                    Handler handler = new Handler();
                    // After seven seconds the runnable launches only if the Branch callback has
                    // not already done so and the activity is still alive, which covers a callback
                    // that is slow or never arrives.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(!destroyed && !launched && targetClass != null) {
                                // Launch chosen activity...
                                launchTargetActivity();
                            }
                        }
                    }, 7000);
                }
            }
        }

        // These run on every creation, including restores; each extractor is called only when its
        // lessons are not yet available.
        trackAppOpen();

        if (!AssessmentExtractor.isGeneralAssessmentAvailable()) {
            AssessmentExtractor.extractGeneralAssessmentLessons(this);
        }

        if (!OnBoardingHandler.isOnBoardingLessonsAvailable()) {
            OnBoardingHandler.extractOnBoardingLessons(this);
        }
    }

    /**
     * Marking the activity destroyed makes both pending runnables skip their work.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    /**
     * Replacing the stored intent lets onStart pass the new link data to the Branch session; the
     * extras parsed in onCreate are not read again.
     */
    @Override
    protected void onNewIntent (Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Runs on every start: it resets destroyed, applies fresh-install defaults, then opens a
     * Branch session with the current intent's data. For view intents, the launch normally happens
     * in that session's callback. If the global context is unset, it returns before any of this,
     * so no launch comes from Branch.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // If the global context has not been initialized yet, then return immediately.
        if (GlobalContext.getContext() == null) {
            // The actual initialization is done in 'onActivityCreate' method.
            return;
        }

        // Reset the destroyed flag.
        destroyed = false;

        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        RunTimeConfig runTimeConfig = GlobalContext.get(GlobalContext.RUN_TIME_CONFIG);

        // Set up the defaults on a fresh install.
        if (preference != null && preference.isFreshInstall()) {
            if (runTimeConfig != null) {
                runTimeConfig.onFirstTimeRun();
            }

            // Turn on hand pointer by default after fresh install.
            preference.updateHandPointerTracker(HandPointerTracker.getEnabledMode());

            // Prepare some user stats...
            AnalyticsTracker tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
            if (tracker != null) {
                tracker.collectUserConfigStats();
            }

            preference.onInstall();

            //Reset word bank status data
            preference.updateStatus(WordBankDataFetchStaus.resetConstructor());

            // Set the fresh installation notification after a short delay.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!destroyed) {
                        // If this activity is not destroyed yet, then set the notification.
                        GenericNotificationBuilder.setNotificationForFreshInstallation(LauncherActivity.this);
                    }
                }
            }, 2500);
        } else if (runTimeConfig != null && !runTimeConfig.isFirstTimeRun()) {
            // If this is not the first time run, cancel the fresh installation notification.
            GenericNotificationBuilder.cancelNotificationForFreshInstallation(preference, this);
        }

        // initSession receives this activity and the intent's data URI, which onNewIntent keeps
        // current for later starts.
        Branch branch = Branch.getInstance();

        branch.initSession(new Branch.BranchReferralInitListener(){
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                // The source becomes Email on every callback, including errors, but only a launch
                // made after this point carries it.
                source = "Email";

                // With an error or no params, nothing is parsed and the pending launch goes ahead
                // at once.
                if (error == null && referringParams != null) {
                    // params are the deep linked params associated with the link that the user clicked -> was re-directed to this app
                    try {
                        AnalyticsTracker tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
                        // Only handle and track links that were clicked.
                        if (referringParams.getBoolean("+clicked_branch_link")) {
                            String action = referringParams.has("action") ? referringParams.getString("action") : "";
                            if (!StringUtils.isNullOrEmpty(action)) {
                                String assessmentId = referringParams.has("assessment_id") ? referringParams.getString("assessment_id") : "";
                                // Only goto and update_content change routing fields; any other
                                // non-empty action is only tracked.
                                switch (action) {
                                    case "goto":
                                        // Extract Branch params & send to analytics...
                                        topicId = referringParams.has("topic_id") ? referringParams.getString("topic_id") : "";
                                        themeId = referringParams.has("theme_id") ? referringParams.getString("theme_id") : "";
                                        lessonId = referringParams.has("lesson_id") ? referringParams.getString("lesson_id") : "";
                                        moduleId = referringParams.has("module_id") ? referringParams.getString("module_id") : "";
                                        customListId = referringParams.has("custom_list_id") ? referringParams.getString("custom_list_id") : "";
                                        location = referringParams.has("location") ? referringParams.getString("location") : "";
                                        downloadWord = referringParams.has("download_word") ? referringParams.getString("download_word") : "";

                                        // The assessment id is stored only when the link's
                                        // location is assessment; otherwise it is only reported to
                                        // analytics.
                                        if (preference != null && StringUtils.equals(location, "assessment")) {
                                            preference.updateBranchAssesmentId(assessmentId);
                                        }

                                        // When the target is not Home, the goto values are saved
                                        // for the target to read. For Home, they are sent directly
                                        // as extras when the launch follows this callback.
                                        if (targetClass != null &&
                                                !StringUtils.equals(targetClass.getName(), HomeScreenActivity.class.getName()) &&
                                                preference != null) {
                                            // If we have a valid target class and the target activity is NOT HomeScreenActivity,
                                            // then make sure to persist deep link info in preference, so that the target activity can
                                            // retrieve it.
                                            BranchGotoInfo gotoInfo = new BranchGotoInfo(location, topicId, themeId, lessonId, moduleId, customListId, downloadWord);
                                            preference.setGotoInfo(gotoInfo);
                                        }
                                        break;

                                    case "update_content":
                                        // Download the app contents.
                                        downloadAppContents = true;
                                        location = referringParams.has("location") ? referringParams.getString("location") : "";
                                        // Module Id.
                                        moduleId = referringParams.has("module_id") ? referringParams.getString("module_id") : "";
                                        break;
                                }

                                // BRANCH_LINK_OPENED carries the action, the non-empty link
                                // metadata (~feature, ~channel, ~referring_link, ~id) and the
                                // routing values now held in the fields.
                                if (tracker != null) {
                                    Map<String, String> params = new HashMap<>();
                                    params.put("Action", action);

                                    String feature = referringParams.has("~feature") ? referringParams.getString("~feature") : "";
                                    String channel = referringParams.has("~channel") ? referringParams.getString("~channel") : "";
                                    String urlStr = referringParams.has("~referring_link") ? referringParams.getString("~referring_link") : "";
                                    String refId = referringParams.has("~id") ? referringParams.getString("~id") : "";

                                    if (!StringUtils.isNullOrEmpty(assessmentId)) {
                                        params.put("Assessment Id", assessmentId);
                                    }

                                    if (!StringUtils.isNullOrEmpty(feature)) {
                                        params.put("feature", feature);
                                    }

                                    if (!StringUtils.isNullOrEmpty(topicId)) {
                                        params.put("Topic ID", topicId);
                                    }

                                    if (!StringUtils.isNullOrEmpty(themeId)) {
                                        params.put("Theme Id", themeId);
                                    }

                                    if (!StringUtils.isNullOrEmpty(moduleId)) {
                                        params.put("Module Id", moduleId);
                                    }

                                    if (!StringUtils.isNullOrEmpty(lessonId)) {
                                        params.put("\u0633\u0637\u062d Id", lessonId);
                                    }

                                    if (!StringUtils.isNullOrEmpty(location)) {
                                        params.put("Location", location);
                                    }

                                    if (!StringUtils.isNullOrEmpty(channel)) {
                                        params.put("channel", channel);
                                    }

                                    if (!StringUtils.isNullOrEmpty(urlStr)) {
                                        params.put("Url", urlStr);
                                    }

                                    if (!StringUtils.isNullOrEmpty(refId)) {
                                        params.put("REFID", refId);
                                    }

                                    if (!StringUtils.isNullOrEmpty(downloadWord)) {
                                        params.put("Download Word", downloadWord);
                                    }

                                    if (!StringUtils.isNullOrEmpty(customListId)) {
                                        params.put("Custom List ID", customListId);
                                    }

                                    tracker.recordEventWithParams(AnalyticsEvent.BRANCH_LINK_OPENED, params);
                                }
                            }
                            // No action present: track it as a word list link.
                            else {
                                // Links without an action are tracked with the word list event and
                                // link metadata. moduleId is a local variable here, so the routing
                                // field stays unchanged.
                                if (tracker != null) {
                                    Map<String, String> params = new HashMap<>();

                                    String wordlistEventId = referringParams.has("wordlist_event") ? referringParams.getString("wordlist_event") : "";
                                    String channel = referringParams.has("~channel") ? referringParams.getString("~channel") : "";
                                    String urlStr = referringParams.has("~referring_link") ? referringParams.getString("~referring_link") : "";
                                    String feature = referringParams.has("~feature") ? referringParams.getString("~feature") : "";
                                    String refId = referringParams.has("~id") ? referringParams.getString("~id") : "";
                                    String moduleId = referringParams.has("module_id") ? referringParams.getString("module_id") : "";

                                    if (!StringUtils.isNullOrEmpty(wordlistEventId)) {
                                        params.put("Word List Event ID", wordlistEventId);
                                    }

                                    if (!StringUtils.isNullOrEmpty(channel)) {
                                        params.put("channel", channel);
                                    }

                                    if (!StringUtils.isNullOrEmpty(urlStr)) {
                                        params.put("Url", urlStr);
                                    }

                                    if (!StringUtils.isNullOrEmpty(feature)) {
                                        params.put("feature", feature);
                                    }

                                    if (!StringUtils.isNullOrEmpty(refId)) {
                                        params.put("REFID", refId);
                                    }

                                    if (!StringUtils.isNullOrEmpty(moduleId)) {
                                        params.put("Module Id", moduleId);
                                    }

                                    // This reads the customListId field, which this branch does
                                    // not set, so it holds whatever came from the intent.
                                    if (!StringUtils.isNullOrEmpty(customListId)) {
                                        params.put("Custom List ID", customListId);
                                    }

                                    tracker.recordEventWithParams(AnalyticsEvent.BRANCH_LINK_OPENED, params);
                                }
                            }
                        }

                        // Save Branch referral info - referral tracking.
                        if ((referringParams.has("referral_id") || referringParams.has("user_id")) && preference != null) {
                            // Reached for unclicked links too, as long as +clicked_branch_link
                            // exists and referral_id or user_id is present.
                            saveBranchReferral(preference, referringParams, tracker);
                        }
                    } catch (Exception e) {
                        // Do nothing.
                    }

                    // After parsing, the launch happens here unless onCreate or the delayed
                    // runnable has already done it.
                    if (!launched && targetClass != null) {
                        launchTargetActivity();
                    }
                } else {
                    // An error or empty params still launch the chosen screen, using only the
                    // values from the intent.
                    if (!launched && targetClass != null) {
                        // Launch chosen activity...
                        launchTargetActivity();
                    }
                }
            }
        }, this.getIntent().getData(), this);
    }
}
