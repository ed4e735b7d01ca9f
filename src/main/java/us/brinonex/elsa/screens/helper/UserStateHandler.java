/*
 * Keeps the user's account state in sync with the server: the constructor seeds it from
 * Preference, fetchUserState replaces it from the account/state endpoint, and applyUserState
 * writes the new state and a derived global score model back to Preference. Callbacks are skipped
 * once the owning screen reports its activity closed, so late responses do not reach a finished
 * screen. checkSessionDeletedOrNot probes the refresh-session endpoint, and updateLessonInfo posts
 * earned points and then refreshes daily statistics from a background task.
 */
package us.brinonex.elsa.screens.helper;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import us.brinonex.elsa.analytics.ServerRequestEventTracker;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.model.post.PointsEarned;
import us.brinonex.elsa.api.user.server.model.post.RefreshTokenBody;
import us.brinonex.elsa.api.user.server.model.receive.RefreshSessionResults;
import us.brinonex.elsa.api.user.server.model.receive.state.UserState;
import us.brinonex.elsa.api.user.server.model.receive.state.UserStateModule;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.retrofit.RetrofitUtils;
import us.brinonex.elsa.score.model.GlobalScoreModel;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.utils.ListUtils;

public class UserStateHandler {
    private final ScreenBase screen;
    private final Preference preference;
    /**
     * Starts as the cached value from Preference and is replaced only by a successful fetch while
     * the screen is still open.
     */
    private UserState userState;

    public UserStateHandler(ScreenBase screen, Preference prefs) {
        this.screen = screen;
        this.preference = prefs;
        userState = prefs.getUserState();
    }

    public UserState getUserState() {
        return userState;
    }

    /**
     * Only HTTP 404 from the refresh call counts as a deleted session (onYes); any other status,
     * including errors, and any transport failure give onNo. The refresh token is read from the
     * global preferences, so a session must already exist.
     */
    public void checkSessionDeletedOrNot(final YesNoCallBack callBack) {
        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        UserServerClientConfig.getUserServerInterface().refreshSession(new RefreshTokenBody(preference.getUserSessionInfo().getRefreshToken())).enqueue(new Callback<RefreshSessionResults>() {
            @Override
            public void onResponse(Call<RefreshSessionResults> call, Response<RefreshSessionResults> response) {
                if (response.code() == 404) {
                    callBack.onYes();
                } else {
                    callBack.onNo();
                }
            }

            @Override
            public void onFailure(Call<RefreshSessionResults> call, Throwable t) {
                callBack.onNo();
            }
        });
    }

    public void fetchUserState(final UserStateCallBack callBack) {
        final ServerRequestEventTracker tracker = new ServerRequestEventTracker("GET", "account/state");
        Call<UserState> stateCall;
        // Uses the interface obtained with the argument 20, unlike the other requests here, which
        // use the no-argument one.
        stateCall = UserServerClientConfig.getUserServerInterface(20).getState();
        stateCall.enqueue(new CustomCallback<UserState>() {

            @Override
            public void failure(Call<UserState> call, Throwable t) {
                tracker.onFinish("NOT OK", RetrofitUtils.getErrorMessageAmplitude(t));
                // Failure is tracked even when the screen is closed; only the callback is
                // suppressed.
                if (callBack != null && !screen.isActivityClosed()) {
                    callBack.onFailure();
                }
            }

            @Override
            public void response(Call<UserState> call, Response<UserState> response) {
                if (response.isSuccessful()) {
                    // A closed screen drops the whole result: the state is neither cached nor
                    // saved and the tracker is not finished.
                    if (screen.isActivityClosed()) {
                        return;
                    }
                    UserState userState = response.body();
                    applyUserState(userState);
                    tracker.setExtaParams(buildLessonStats(userState));
                    tracker.onFinish();
                    if (callBack != null && !screen.isActivityClosed()) {
                        callBack.onSuccess(response.body());
                    }
                } else {
                    tracker.onFinish("NOT OK", response.toString(), response.code());
                    if (callBack != null && !screen.isActivityClosed()) {
                        callBack.onFailure();
                    }
                }
            }
        });
        tracker.onStart();
    }

    /**
     * Counts lessons across all modules for analytics; null modules or modules without lessons
     * count zero, so modules holding 3, none and 2 lessons give 5.
     */
    private Map<String, Object> buildLessonStats(UserState userState) {
        Map<String, Object> params = new HashMap<>();
        int tot = 0;
        if (userState != null && !ListUtils.isNullOrEmpty(userState.getModules())) {
            for (UserStateModule module : userState.getModules()) {
                int m = module != null && !ListUtils.isNullOrEmpty(module.getLessons()) ? module.getLessons().size() : 0;
                tot += m;
            }
        }

        params.put("Number of Lessons", tot);
        return params;
    }

    /**
     * Writes the state to Preference even when null, but only a non-null state produces a
     * GlobalScoreModel from its score fields.
     */
    private void applyUserState(UserState userState) {
        this.userState = userState;
        preference.updateUserState(userState);
        if (userState != null) {
            preference.updateGlobalScoreHolder(new GlobalScoreModel(userState.getAverageNativeScore(),
                    userState.isBootstrap(), userState.getOns(), userState.getWss(), userState.getSis(),
                    userState.getFls(), userState.getLis(), userState.getEps(), userState.getSkillScores(), userState.getIELTS()));
        }
    }

    public void onStop() {
    }

    @SuppressLint("StaticFieldLeak")
    public void updateLessonInfo(final int points) {
        // The points request is only enqueued here, so fetchDailyStatistics starts without waiting
        // for the post to finish, and the post's outcome is ignored.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                PointsEarned earned = new PointsEarned(points);
                UserServerClientConfig.getUserServerInterface().postPoints(earned).enqueue(new CustomCallback<Void>() {

                    @Override
                    public void failure(Call<Void> call, Throwable t) {
                    }

                    @Override
                    public void response(Call<Void> call, Response<Void> response) {

                    }
                });

                // Refresh the day's stats
                DayStatsHandler dayStatsHandler = new DayStatsHandler();
                dayStatsHandler.fetchDailyStatistics();

                return null;
            }
        }.execute();
    }

    public interface UserStateCallBack {
        /**
         * Receives the body of the response that was just applied.
         */
        void onSuccess(UserState userState);

        void onFailure();
    }

    public interface YesNoCallBack {
        void onYes();

        void onNo();
    }
}
