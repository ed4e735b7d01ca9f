/*
 * Wraps Retrofit callbacks so that a 401 reply first triggers a session refresh with the stored
 * refresh token. On a successful refresh the new session and refresh token are saved to
 * preferences, keeping the logged-in flag. Then, as with a failed refresh or any other status, the
 * original response goes to response. The original call is not retried, so subclasses still see
 * and handle the 401. Transport failures go straight to failure.
 */
package us.brinonex.elsa.retrofit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.model.post.RefreshTokenBody;
import us.brinonex.elsa.api.user.server.model.receive.RefreshSessionResults;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.user.UserSessionInfo;

public abstract class CustomCallback<T> implements Callback<T> {

    public abstract void response(Call<T> call, Response<T> response);

    public abstract void failure(Call<T> call, Throwable t);

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        failure(call, t);
    }

    @Override
    public void onResponse(final Call<T> call, final Response<T> response) {
        // Without preferences or a saved session there is no token to refresh, so the 401 passes
        // straight through.
        if (response.code() == 401) {
            final Preference preference = GlobalContext.get(GlobalContext.PREFS);
            if (preference != null && preference.getUserSessionInfo() != null) {
                final UserSessionInfo sessionInfo = preference.getUserSessionInfo();
                RefreshTokenBody body = new RefreshTokenBody(sessionInfo.getRefreshToken());

                Call<RefreshSessionResults> refreshSessionResultsCall = UserServerClientConfig.getUserServerInterface().refreshSession(body);
                refreshSessionResultsCall.enqueue(new Callback<RefreshSessionResults>() {
                    @Override
                    public void onResponse(Call<RefreshSessionResults> refreshCall, Response<RefreshSessionResults> resp) {
                        if (resp.isSuccessful()) {
                            RefreshSessionResults results = resp.body();
                            // The saved time is the moment of refresh, and the logged-in flag is
                            // copied from the old session.
                            preference.setUserSessionInfo(new UserSessionInfo(sessionInfo.isUserLoggedIn(), results.getSession(),
                                    results.getRefreshToken(), System.currentTimeMillis()));
                        }
                        // The original call and 401 response are handed on, not the refresh
                        // result.
                        CustomCallback.this.response(call, response);
                    }

                    @Override
                    public void onFailure(Call<RefreshSessionResults> refreshCall, Throwable t) {
                        CustomCallback.this.response(call, response);
                    }
                });
            } else {
                response(call, response);
            }
        } else {
            response(call, response);
        }
    }
}
