/*
 * Runs a lesson claim as a chain of asynchronous steps that all report back to one
 * LevelsScreenActivity. claimLevel shows a progress dialog the user cannot cancel and posts the
 * lesson ids to the user server. On a successful response it records an analytics event, then
 * fetches a fresh user state, and finish rebinds the contents and notifies the activity. On an
 * HTTP error or a network failure the dialog is closed and an error is shown, and onClaimSuccess
 * is not called. Every callback first checks whether the activity has closed.
 */
package us.brinonex.elsa.screens.level;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.model.post.RedeemLesson;
import us.brinonex.elsa.api.user.server.model.receive.state.UserState;
import us.brinonex.elsa.content.holder.ContentLoader;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.retrofit.RetrofitUtils;
import us.brinonex.elsa.screens.helper.UserStateHandler;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.ListUtils;

/**
 * Redeems referral credits for a sub-module's locked lessons, then reloads the user state and
 * contents so the lesson list shows them unlocked.
 */
public class ClaimLevelHelper {
    /**
     * The activity supplies the dialog context and strings, answers the closed check, and receives
     * the final onClaimSuccess.
     */
    private final LevelsScreenActivity activity;

    public ClaimLevelHelper(LevelsScreenActivity activity) {
        this.activity = activity;
    }

    /**
     * A null or empty id list reports success at once, with no dialog and no request. The three
     * string arguments are only used as analytics parameters.
     */
    public void claimLevel(List<Integer> lessonIds, final String submoduleId, final String name, final String moduleId) {
        if (ListUtils.isNullOrEmpty(lessonIds)) {
            activity.onClaimSuccess();
            return;
        }
        final CustomProgressDialog progressDialog = AlertUtils.getCustomProgressDialog(activity, activity.getString(R.string.loading));
        // The user cannot dismiss the dialog while the request is pending; only dismiss() closes
        // it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        UserServerClientConfig.getUserServerInterface().redeemLessons(new RedeemLesson(lessonIds)).enqueue(new CustomCallback<Void>() {
            @Override
            public void response(Call<Void> call, Response<Void> response) {
                // Once the activity has closed, nothing else runs, including the user state fetch.
                if (activity.isActivityClosed()) {
                    return;
                }
                // A non-2xx status closes the dialog and shows an error built from the status
                // code; the claim is not reported.
                if (!response.isSuccessful()) {
                    dismiss(progressDialog);
                    RetrofitUtils.showUserServerError(response.code(), false);
                    return;
                }
                // The tracker may be missing from GlobalContext; in that case the event is skipped
                // and the claim still continues.
                AnalyticsTracker tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
                if (tracker != null) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("Module Id", moduleId);
                    params.put("Submodule Id", submoduleId);
                    params.put("Name", name);
                    tracker.recordEventWithParams(AnalyticsEvent.CLAIM_REWARD, params);
                }
                // Both outcomes call finish. A failed refresh still reports success, because the
                // redeem itself has already succeeded.
                new UserStateHandler(activity, GlobalContext.get(GlobalContext.PREFS)).fetchUserState(new UserStateHandler.UserStateCallBack() {
                    @Override
                    public void onSuccess(UserState userState) {
                        finish(progressDialog);
                    }

                    @Override
                    public void onFailure() {
                        finish(progressDialog);
                    }
                });
            }

            // This path covers transport failures, where no HTTP response was received.
            @Override
            public void failure(Call<Void> call, Throwable t) {
                dismiss(progressDialog);
                RetrofitUtils.showFailureToast(t);
            }
        });
    }

    /**
     * The activity is checked again because the user state fetch is asynchronous. Contents are
     * rebound before the dialog is closed and the activity is notified.
     */
    private void finish(CustomProgressDialog progressDialog) {
        if (activity.isActivityClosed()) {
            return;
        }
        ContentLoader.bindContentsGlobally();
        dismiss(progressDialog);
        activity.onClaimSuccess();
    }

    /**
     * The dialog is only dismissed while the activity is open and the dialog is showing, so it is
     * never dismissed after its window is gone.
     */
    private void dismiss(CustomProgressDialog progressDialog) {
        if (!activity.isActivityClosed() && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
