/*
 * Finishes the content download flow once the user state request returns, reporting to the
 * helper's callback. A logged-in user with no subscriptions loaded yet has them loaded first, so
 * the success report waits for that. On every path the helper's progress dialog is dismissed
 * before the callback, which may be null, is told.
 */
package us.brinonex.elsa.screens.helper;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.user.server.model.receive.state.UserState;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.utils.CustomProgressDialog;

class ContentDownloadHelperUserStateCallback implements UserStateHandler.UserStateCallBack {
    private final ContentDownloadHelper helper;
    private final CustomProgressDialog dialog;
    private final UserStateHandler handler;

    ContentDownloadHelperUserStateCallback(ContentDownloadHelper helper, CustomProgressDialog dialog, UserStateHandler handler) {
        this.helper = helper;
        this.dialog = dialog;
        this.handler = handler;
    }

    @Override
    public void onSuccess(UserState userState) {
        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        // The subscription step runs only when preferences exist, the session is logged in and no
        // subscriptions are stored; otherwise success is reported at once.
        if (preference != null && preference.getUserSessionInfo() != null && preference.getUserSessionInfo().isUserLoggedIn()
                && preference.getAvailableSubscriptions() == null) {
            new SubscriptionLoader(helper.screen).loadSubscriptions(new SuccessFailureCallback() {
                @Override
                public void onSuccess() {
                    helper.dismissDialog(dialog);
                    if (helper.callBack != null) {
                        helper.callBack.onSuccess();
                    }
                }

                @Override
                public void onFailure() {
                    helper.dismissDialog(dialog);
                    if (helper.callBack != null) {
                        // A failed subscription load is reported with its own message and retry
                        // label, even though the user state itself arrived.
                        helper.callBack.onFailure(helper.screen.getResources().getString(R.string.fetch_subscription_failed),
                                helper.screen.getResources().getString(R.string.fetch_retry));
                    }
                }
            });
            return;
        }
        helper.dismissDialog(dialog);
        if (helper.callBack != null) {
            helper.callBack.onSuccess();
        }
    }

    @Override
    public void onFailure() {
        // A failed user state request is reported as a download failure.
        helper.dismissDialog(dialog);
        if (helper.callBack != null) {
            helper.callBack.onFailure(helper.screen.getResources().getString(R.string.download_failed),
                    helper.screen.getResources().getString(R.string.download_retry));
        }
    }
}
