/*
 * Sends a signed-in user from any ScreenBase to the launcher. Every login overload funnels into
 * one private method and fills omitted values with false or null. That method records a login
 * analytics event when a profile is given, starts LauncherActivity with the values as intent
 * extras, and finishes the calling screen.
 */
package us.brinonex.elsa.screens.login;

import android.content.Intent;

import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.launcher.LauncherActivity;
import us.brinonex.elsa.user.UserProfile;

public class LoginHelper {
    private final ScreenBase activity;

    public LoginHelper(ScreenBase activity) {
        this.activity = activity;
    }

    /**
     * Analytics runs only when a tracker is bound and a profile is supplied, so the profile-less
     * overloads never record a login event. Null lesson, module and location values are still put
     * as extras.
     */
    private void startLauncherActivity(UserProfile profile, boolean upgradeToPro, boolean redirectToD0, String lessonId, String moduleId, String location) {

        AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        if ((analyticsTracker != null) && (profile != null)) {
            analyticsTracker.recordLoginEvent(profile);
        }

        Intent intent = new Intent(activity, LauncherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("upgrade.to.pro", upgradeToPro);
        intent.putExtra("redirect.to.d0", redirectToD0);
        intent.putExtra("lesson.id.key", lessonId);
        intent.putExtra("module.id.key", moduleId);
        intent.putExtra("location", location);
        activity.startActivity(intent);
        activity.finish();
    }

    public void login() {
        startLauncherActivity(null, false, false, null, null, null);
    }

    public void login(String lessonId, String moduleId, String location) {
        startLauncherActivity(null, false, false, lessonId, moduleId, location);
    }

    public void login(UserProfile profile, boolean upgradeToPro) {
        startLauncherActivity(profile, upgradeToPro, false, null, null, null);
    }

    public void login(UserProfile profile, boolean upgradeToPro, boolean redirectToD0, String lessonId, String moduleId, String location) {
        startLauncherActivity(profile, upgradeToPro, redirectToD0, lessonId, moduleId, location);
    }
}
