/*
 * Fetches progress-improvement statistics from the user server and, on a successful reply with a
 * body, stores them in the global Preference before calling onSuccess. An unsuccessful HTTP reply,
 * empty body or transport failure calls onFailure. A null callback is allowed in both cases.
 */
package us.brinonex.elsa.screens.helper;

import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.model.receive.ProgressImprovementResult;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.retrofit.CustomCallback;

public class ProgressStatsHandler {

    public void fetchProgressStatistics(final SuccessFailureCallback callback) {
        UserServerClientConfig.getUserServerInterface().getProgressImprovements().enqueue(new CustomCallback<ProgressImprovementResult>() {
            @Override
            public void response(Call<ProgressImprovementResult> call, Response<ProgressImprovementResult> response) {
                // Preference is looked up when the reply arrives. If it is absent, the result is
                // dropped but onSuccess still runs.
                Preference preference = GlobalContext.get(GlobalContext.PREFS);
                if (response.isSuccessful() && response.body() != null) {
                    if (preference != null) {
                        preference.updateProgressImprovementResult(response.body());
                    }
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void failure(Call<ProgressImprovementResult> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }
}
