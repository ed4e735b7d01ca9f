/*
 * Builds and starts the intents that move between screens. It can go back to LauncherActivity
 * (optionally asking it to re-download contents or open at a location), to LevelsScreenActivity
 * for one module, or to the sign-in or upgrade screen. Each launcher-bound method uses
 * FLAG_ACTIVITY_CLEAR_TOP and finishes the calling screen after starting the intent. The levels,
 * sign-in and upgrade transitions leave the caller open. Extras use keys from CommonScreenKeys.
 */
package us.brinonex.elsa.screens.utils;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.content.server.model.Module;
import us.brinonex.elsa.content.holder.LocalLesson;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.home.fragment.progress.TodayHelper;
import us.brinonex.elsa.screens.iap.UnlockElsaProScreen;
import us.brinonex.elsa.screens.launcher.LauncherActivity;
import us.brinonex.elsa.screens.level.LevelsScreenActivity;
import us.brinonex.elsa.screens.login.SignInSignUpScreenActivity;

public class ScreenTransitionUtils {

    /**
     * Opens the launcher at progress.today only when TodayHelper reports that it is enabled on the
     * practice loop. Otherwise it only closes this screen, returning to whatever activity lies
     * below it.
     */
    public static void moveFromPLDaySummaryScreen(ScreenBase screenBase) {
        TodayHelper todayHelper = new TodayHelper(screenBase);
        if (todayHelper.isProgressTodayEnabledOnPracticeLoop()) {
            Intent intent = new Intent(screenBase, LauncherActivity.class);
            intent.putExtra(CommonScreenKeys.GOTO_LOCATION, "progress.today");
            // setFlags replaces any earlier flags. With CLEAR_TOP, an existing launcher instance
            // in the task is brought forward and the activities above it are closed.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            screenBase.startActivity(intent);
        }
        screenBase.finish();
    }

    public static void moveToHomeScreen(ScreenBase screenBase) {
        Intent intent = new Intent(screenBase, LauncherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        screenBase.startActivity(intent);
        screenBase.finish();
    }

    /**
     * When upgradeContents is true, takes the content re-download path with no lesson, module or
     * location. When it is false, this is a plain return home.
     */
    public static void moveToHomeScreen(ScreenBase screenBase, boolean upgradeContents) {
        if (upgradeContents) {
            ScreenTransitionUtils.upgradeContentsAndMoveToHomeScreen(screenBase);
        } else {
            ScreenTransitionUtils.moveToHomeScreen(screenBase);
        }
    }

    public static void moveToLessonListToClaimSubmodule(ScreenBase screenBase, LocalLesson localLesson, Module module) {
        // A null lesson or a null module makes this a silent no-op: nothing is started and the
        // caller stays on its screen.
        if (localLesson == null || module == null) {
            return;
        }

        Intent intent = new Intent(screenBase, LevelsScreenActivity.class);
        intent.putExtra(CommonScreenKeys.THEME_ID_KEY, module.getThemeId());
        intent.putExtra(CommonScreenKeys.LESSON_ID_KEY, localLesson.getLessonId());
        intent.putExtra(CommonScreenKeys.MODULE_ID_KEY, module.getModuleId());
        intent.putExtra(CommonScreenKeys.SUBMODULE_ID_KEY, localLesson.getSubModuleId());
        // The modules list holds only this one module id.
        ArrayList<String> moduleIdList = new ArrayList<>();
        moduleIdList.add(module.getModuleId());
        intent.putStringArrayListExtra(CommonScreenKeys.MODULES_ARRAY_KEY, moduleIdList);
        screenBase.startActivity(intent);
    }

    public static void onUpgradeButtonPress(Activity screenBase, String fromScreen) {
        onUpgradeButtonPress(screenBase, fromScreen, false);
    }

    public static void onUpgradeButtonPress(Activity screenBase, String fromScreen, boolean isReDownloadContent) {
        Preference preferences = GlobalContext.get(GlobalContext.PREFS);
        // A missing preference store counts as logged in, so the flow falls through to the upgrade
        // screen.
        boolean isUserLoggedOut = preferences != null &&
                !preferences.getUserSessionInfo().isUserLoggedIn();

        // When isReDownloadContent is true, the call goes to sign-in even for a logged-in user.
        if (isReDownloadContent || isUserLoggedOut) {
            // Show sign in/sign up screen when the flag is set or
            // the user is logged out
            Intent signInIntent = new Intent(screenBase, SignInSignUpScreenActivity.class);
            signInIntent.putExtra(CommonScreenKeys.UPGRADE_TO_PRO, true);
            signInIntent.putExtra(CommonScreenKeys.SIGN_IN_SCREEN_KEY, false);
            signInIntent.putExtra(CommonScreenKeys.IS_ONBOARDING_GAME, false);
            screenBase.startActivity(signInIntent);
        } else {
            // Record an event when the button is pressed
            AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
            // Without a tracker the event is skipped, but the upgrade screen still opens.
            if (analyticsTracker != null) {
                Map<String, Object> props = new HashMap<>();
                props.put("Screen", fromScreen);
                analyticsTracker.recordEventWithParams(AnalyticsEvent.GET_ELSA_PRO_BUTTON_PRESS, props);
            }

            // Show upgrade pro page
            Intent upgradeIntent = new Intent(screenBase, UnlockElsaProScreen.class);
            upgradeIntent.putExtra(CommonScreenKeys.FROM_SCREEN, fromScreen);
            screenBase.startActivity(upgradeIntent);
        }
    }

    public static void upgradeContentsAndMoveToHomeScreen(ScreenBase screenBase) {
        // Both shorter overloads pass null for lesson, module and location, and those nulls are
        // still put as extras under their keys.
        upgradeContentsAndMoveToHomeScreen(screenBase, false, null, null, null);
    }

    public static void upgradeContentsAndMoveToHomeScreen(ScreenBase screenBase,
                                                          boolean isPurchasedPro) {
        upgradeContentsAndMoveToHomeScreen(screenBase, isPurchasedPro, null, null, null);
    }

    public static void upgradeContentsAndMoveToHomeScreen(ScreenBase screenBase,
                                                          boolean isPurchasedPro,
                                                          String lessonId,
                                                          String moduleId,
                                                          String location) {
        Intent intent = new Intent(screenBase, LauncherActivity.class);
        intent.putExtra(CommonScreenKeys.RE_DOWNLOAD_APP_CONTENTS, true);
        intent.putExtra(CommonScreenKeys.LESSON_ID_KEY, lessonId);
        intent.putExtra(CommonScreenKeys.MODULE_ID_KEY, moduleId);
        intent.putExtra(CommonScreenKeys.GOTO_LOCATION, location);

        // IS_PURCHASED_PRO is only added when it is true, so a reader that defaults to false gets
        // the same result either way.
        if (isPurchasedPro) {
            intent.putExtra(CommonScreenKeys.IS_PURCHASED_PRO, isPurchasedPro);
        }

        // Close the activities stacked above the launcher
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        screenBase.startActivity(intent);
        screenBase.finish();
    }

    public static void upgradeContentsAndMoveToInviteFriendScreen(ScreenBase screenBase) {
        Intent inviteFriendIntent = new Intent(screenBase, LauncherActivity.class);
        inviteFriendIntent.putExtra(CommonScreenKeys.RE_DOWNLOAD_APP_CONTENTS, true);
        inviteFriendIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Sends the same re-download request as upgradeContentsAndMoveToHomeScreen, but with the
        // location refer-friend and no lesson, module or purchase extras.
        inviteFriendIntent.putExtra(CommonScreenKeys.GOTO_LOCATION, "refer-friend");
        screenBase.startActivity(inviteFriendIntent);
        screenBase.finish();
    }
}
