/*
 * Signs the user out in up to three stages: a server logout request, a Facebook logout when the
 * caller flags a Facebook session, then local cleanup. Local cleanup records analytics, clears
 * cached user data, resets global state and returns to the launcher. The session-expired path
 * skips the first two stages. The userInputEnabled flag goes back to true whenever a sign-out
 * attempt ends, and callers read or set it to gate their own input.
 */
package us.brinonex.elsa.screens.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.login.LoginManager;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.model.receive.LogoutResult;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.global.GlobalContextConfigurator;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.retrofit.RetrofitUtils;
import us.brinonex.elsa.screens.launcher.LauncherActivity;
import us.brinonex.elsa.user.UserCacheCleaner;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.NetworkUtils;
import us.brinonex.elsa.utils.StringUtils;

public class LogoutHelper {
    private final Activity activity;
    private final Preference preference;
    /**
     * Starts true; callers can turn it off with enableUserInput. Every end of signOut turns it
     * back on, including offline and failed requests.
     */
    private boolean userInputEnabled;

    public LogoutHelper(Activity activity) {
        this.activity = activity;
        preference = GlobalContext.get(GlobalContext.PREFS);
        userInputEnabled = true;
    }

    /**
     * The tracker starts before logOut so it sees the token change. Logout completes only when the
     * new token is null; otherwise an error toast is shown and local data is kept. With no current
     * token, logout completes at once.
     */
    private void logoutFromFacebook() {
        if (AccessToken.getCurrentAccessToken() != null) {
            new AccessTokenTracker() {
                @Override
                protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                    if (currentAccessToken == null) {
                        completeLogout();
                    } else {
                        AlertUtils.showToast(activity.getResources().getString(R.string.something_went_wrong));
                    }
                    stopTracking();
                }
            }.startTracking();
            LoginManager.getInstance().logOut();
        } else {
            completeLogout();
        }
    }

    /**
     * A null or empty reason sends the event with an empty parameter map.
     */
    private void recordAutoLogoutEvent(String reason) {
        AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        if (analyticsTracker != null) {
            Map<String, Object> params = new HashMap<>();
            if (!StringUtils.isNullOrEmpty(reason)) {
                params.put("Reason", reason);
            }
            analyticsTracker.recordEventWithParams(AnalyticsEvent.AUTO_LOGOUT, params);
        }
    }

    /**
     * Any HTTP response, whatever its status, continues to local logout; only a transport failure
     * leaves the user signed in and shows a failure toast.
     */
    private void logoutFromServer(boolean facebookLogin, CustomProgressDialog dialog) {
        UserServerClientConfig.getUserServerInterface().logout().enqueue(new CustomCallback<LogoutResult>() {
            @Override
            public void response(Call<LogoutResult> call, Response<LogoutResult> response) {
                if (facebookLogin) {
                    logoutFromFacebook();
                } else {
                    completeLogout();
                }
                userInputEnabled = true;
                dialog.dismiss();
            }

            @Override
            public void failure(Call<LogoutResult> call, Throwable t) {
                userInputEnabled = true;
                dialog.dismiss();
                RetrofitUtils.showFailureToast(t);
            }
        });
    }

    /**
     * Analytics runs first so it reads the stored profile before the cache cleaner's onLogout
     * works on the same preferences.
     */
    private void completeLogout() {
        AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        if (analyticsTracker != null) {
            analyticsTracker.recordLogoutEvent(preference.getUserProfile());
        }
        //Clean up all the user data.
        UserCacheCleaner.onLogout(preference);
        GlobalContextConfigurator.onAppExit();

        //Go to the launcher activity.
        Intent intent = new Intent(activity, LauncherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    public void enableUserInput(boolean enable) {
        userInputEnabled = enable;
    }

    /**
     * Offline, the dialog is closed and input re-enabled without contacting the server or clearing
     * local data. The dialog is dismissed on every path.
     */
    public void signOut(boolean facebookLogin, CustomProgressDialog dialog) {
        if (!NetworkUtils.isNetworkAvailable(true)) {
            dialog.dismiss();
            userInputEnabled = true;
        } else {
            logoutFromServer(facebookLogin, dialog);
        }
    }

    public boolean isUserInputEnabled() {
        return userInputEnabled;
    }

    /**
     * Skips the server and Facebook stages and clears local data at once, after logging the error
     * message as the auto-logout reason.
     */
    public void forceLogoutOnSessionExpired(String errorMsg) {
        recordAutoLogoutEvent(errorMsg);
        AlertUtils.showToast(activity.getString(R.string.session_expired));
        completeLogout();
    }
}
