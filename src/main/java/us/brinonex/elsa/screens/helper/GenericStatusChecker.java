/*
 * Runs a startup status check for a signed-in user on a screen. It removes old lessons, starts a
 * remote-config fetch and a daily-stats fetch, and then picks one follow-up action from how long
 * ago the session and the content were updated. A session 30 or more days old forces a logout, and
 * one 12 or more hours old is refreshed. Content 24 or more hours old starts a module download
 * behind a blocking progress dialog, either directly or after a successful refresh. Otherwise it
 * may show a referral notice or a version-upgrade dialog. The inProgress flag is set at the start
 * and cleared when the chosen branch finishes, which can happen inside asynchronous callbacks.
 */
package us.brinonex.elsa.screens.helper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.model.post.RefreshTokenBody;
import us.brinonex.elsa.api.user.server.model.receive.RefreshSessionResults;
import us.brinonex.elsa.firebase.FirebaseRemoteConfigKeyFetcher;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.ContentPrefs;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.helper.LessonTracker;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.login.LogoutHelper;
import us.brinonex.elsa.user.UserSessionInfo;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.DateUtils;
import us.brinonex.elsa.utils.NetworkUtils;
import us.brinonex.elsa.utils.StringUtils;
import us.brinonex.elsa.utils.TimeUtils;

public class GenericStatusChecker {
    private final ScreenBase screen;
    private final Preference prefs;
    /**
     * True from the start of doStatusCheck until the chosen branch finishes; because the refresh
     * and download paths finish in callbacks, it can stay true after doStatusCheck has returned.
     */
    private boolean inProgress;
    private final InviteFriendHelper inviteFriendHelper;

    public GenericStatusChecker(ScreenBase screen, InviteFriendHelper inviteFriendHelper) {
        this.screen = screen;
        this.inviteFriendHelper = inviteFriendHelper;
        this.prefs = GlobalContext.get(GlobalContext.PREFS);
        new InviteFriendHelper(screen, prefs);
        inProgress = false;
    }

    /**
     * Shared end step for the refresh path: it stores the time elapsed since startTime as the
     * content download time and sends the app-load-time analytics event when a tracker is
     * registered.
     */
    private void recordAppLoadTime(long startTime) {
        saveContentDownloadTime(startTime);

        AnalyticsTracker appTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        if (appTracker != null) {
            appTracker.trackAppLoadTimeEvent();
        }
    }

    /**
     * The early returns for a missing session or no network leave inProgress untouched, so it
     * keeps whatever value it had before.
     */
    public void doStatusCheck(final StatusCheckFinishedCallback callback) {
        if (prefs == null || prefs.getUserSessionInfo() == null) {
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(false)) {
            return;
        }
        inProgress = true;

        // Remove old lessons.
        LessonTracker.removeOldLessons();

        // Get firebase remote config keys.
        new FirebaseRemoteConfigKeyFetcher(screen).execute();

        // Fetch daily stats.
        DayStatsHandler dayStatsHandler = new DayStatsHandler();
        dayStatsHandler.fetchDailyStatistics();

        final UserSessionInfo sessionInfo = prefs.getUserSessionInfo();

        // Both ages come from the same timestamp: the hour count drives the 12-hour refresh check
        // and the day count drives the 30-day logout check.
        int sessionUpdateDiffInHours = TimeUtils.getHoursExpired(sessionInfo.getLastUpdatedTimeMillis());
        int daysToSessionExpiry = DateUtils.getDaysExpired(sessionInfo.getLastUpdatedTimeMillis());

        // Example: a last update 31 days ago gives 31 >= 30, so the user is logged out and no
        // refresh, download or dialog follows.
        if (daysToSessionExpiry >= 30) {
            new LogoutHelper(screen).forceLogoutOnSessionExpired("Session Expired");
            inProgress = false;
            return;
        }

        // Hours since the content was last updated, -1 if unknown.
        ContentPrefs contentPrefs = prefs.getContentPrefs();
        // A value of -1 never reaches the 24-hour threshold, so missing content prefs never
        // trigger a download.
        int contentVersionExpiryHours = (contentPrefs == null) ? -1 :
                TimeUtils.getHoursExpired(contentPrefs.getContentUpdatedTime());

        // If session timeout
        if (sessionUpdateDiffInHours >= 12) {
            // Example: a session updated 13 hours ago with content 30 hours old takes this branch;
            // the download then starts from onResponse only if the refresh succeeds, and the later
            // else-if branches are not checked at all.
            Call<RefreshSessionResults> call = UserServerClientConfig.getUserServerInterface().
                    refreshSession(new RefreshTokenBody(sessionInfo.getRefreshToken()));
            // startTime is taken before the request is sent, so the recorded time includes the
            // network round trip.
            final long startTime = System.currentTimeMillis();
            call.enqueue(new Callback<RefreshSessionResults>() {
                @Override
                public void onResponse(Call<RefreshSessionResults> call, Response<RefreshSessionResults> response) {
                    // A closed screen is handled like a failed response, so no new session is
                    // stored and no download dialog is opened.
                    if (response.isSuccessful() && !screen.isActivityClosed()) {
                        RefreshSessionResults refreshSessionResults = response.body();

                        // Update session info with a new session and refresh token.
                        UserSessionInfo updatedSessionInfo = new UserSessionInfo(sessionInfo.isUserLoggedIn(),
                                refreshSessionResults.getSession(), refreshSessionResults.getRefreshToken(), System.currentTimeMillis());
                        // The new session is stamped with the current time, which resets both the
                        // 12-hour and the 30-day clocks for the next check.
                        prefs.setUserSessionInfo(updatedSessionInfo);

                        // Check if content version needs to be updated.
                        if (contentVersionExpiryHours >= 24) {
                            startModuleDownload("", prefs, callback);
                        } else {
                            recordAppLoadTime(startTime);
                            inProgress = false;
                        }
                    } else {
                        recordAppLoadTime(startTime);
                        inProgress = false;
                        // A 404 ends the session with a forced logout; any other error code only
                        // finishes the check.
                        if (response.code() == 404) {
                            new LogoutHelper(screen).forceLogoutOnSessionExpired("User Not Found");
                        }
                    }
                }

                @Override
                public void onFailure(Call<RefreshSessionResults> call, Throwable t) {
                    recordAppLoadTime(startTime);
                    inProgress = false;
                }
            });
        } else if (contentVersionExpiryHours >= 24) {
            // Reached only when the session is less than 12 hours old, so content age alone
            // decides whether to download.
            startModuleDownload("", prefs, callback);
        } else if (inviteFriendHelper.hasReferralNotification()) {
            inviteFriendHelper.showFriendsReferralActivated();
            inProgress = false;
        } else if (VersionInfoChecker.needForceUpdate() && !GlobalContext.get(GlobalContext.RUN_TIME_CONFIG).isVersionUpgradePopupShown()) {
            new VersionInfoChecker(screen, new AlertUtils.YesNoCallBack() {
                @Override
                public void onYesButtonPress() {
                    inProgress = false;
                }

                @Override
                public void onNoButtonPress() {
                    inProgress = false;
                }
            }).showVersionUpgradeDialog();
            inProgress = false;
        } else {
            inProgress = false;
        }
    }

    /**
     * Shows a progress dialog that cannot be cancelled and runs ModuleDownloader. Either outcome
     * records the elapsed time, clears inProgress and dismisses the dialog, and only success calls
     * callback.updateScreen. An empty title falls back to the checking-update string.
     */
    private void startModuleDownload(String progressTitle, Preference preference,
                                     final StatusCheckFinishedCallback callback) {
        // If the activity is gone, no dialog is created and the check ends here.
        if (screen.isActivityClosed()) {
            inProgress = false;
            return;
        }

        if (StringUtils.isNullOrEmpty(progressTitle)) {
            progressTitle = screen.getResources().getString(R.string.checking_update);
        }

        final CustomProgressDialog progressDialog = AlertUtils.getCustomProgressDialog(
                screen, progressTitle);
        progressDialog.setCancelable(false);
        progressDialog.show();

        final long startTime = System.currentTimeMillis();
        ModuleDownloader downloader = new ModuleDownloader(screen, preference);
        ModuleDownloader.ModuleDownloaderCallBack callBack = new ModuleDownloader.ModuleDownloaderCallBack() {
            @Override
            public void onSuccess() {
                saveContentDownloadTime(startTime);
                inProgress = false;
                dismissProgressDialog(progressDialog);
                callback.updateScreen();
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                saveContentDownloadTime(startTime);
                inProgress = false;
                dismissProgressDialog(progressDialog);
                AnalyticsTracker appTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
                if (appTracker != null) {
                    appTracker.trackAppLoadTimeEvent();
                }
            }
        };

        downloader.downloadModules(callBack, true);
    }

    /**
     * Skips cancel when the activity is closed or the dialog is no longer showing.
     */
    private void dismissProgressDialog(CustomProgressDialog progressDialog) {
        if (screen.isActivityClosed() || !progressDialog.isShowing()) {
            return;
        }

        progressDialog.cancel();
    }

    /**
     * Example: a startTime of 1000 and a current time of 3500 store 2500 ms. Nothing is stored
     * when no runtime config is registered.
     */
    private void saveContentDownloadTime(long startTime) {
        if (GlobalContext.get(GlobalContext.RUN_TIME_CONFIG) != null) {
            long stopTime = System.currentTimeMillis();
            long downloadTime = stopTime - startTime;
            GlobalContext.get(GlobalContext.RUN_TIME_CONFIG).setContentDownloadTimeMillis(downloadTime);
        }
    }

    public interface StatusCheckFinishedCallback {
        void updateScreen();
    }

    public boolean isInProgress() {
        return inProgress;
    }
}
