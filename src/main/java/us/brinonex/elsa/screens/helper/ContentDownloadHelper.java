/*
 * Loads what a screen needs before it can run, behind a progress dialog, choosing one of three
 * paths. It downloads modules when called in the foreground or when no content is stored.
 * Otherwise it fetches the user state when none is held, or loads subscriptions for a logged-in
 * user who has none. Results reach the ContentDownloadCallBack stored by setResult, which should
 * be set before downloadContent so the asynchronous callbacks find it; with no callback set, only
 * the dialog is dismissed.
 */
package us.brinonex.elsa.screens.helper;

import us.brinonex.elsa.R;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.ContentPrefs;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.StringUtils;

public class ContentDownloadHelper {

    /**
     * Screen used for dialogs, resources and the closed check; callBack stays null until setResult
     * is called.
     */
    final ScreenBase screen;
    ContentDownloadCallBack callBack;

    public interface ContentDownloadCallBack {
        void onFailure(String error, String retry);
        void onSuccess();
    }

    public ContentDownloadHelper(ScreenBase screen) {
        this.screen = screen;
    }

    final void dismissDialog(CustomProgressDialog dialog) {
        // Cancelling is skipped when the screen has already closed or the dialog is no longer
        // showing.
        if (!this.screen.isActivityClosed() && dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    public void downloadContent(boolean isForeground) {
        // Download default module contents
        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        ContentPrefs contentPrefs = preference.getContentPrefs();

        UserStateHandler userStateHandler = new UserStateHandler(screen, preference);
        if (isForeground || !contentPrefs.isContentsAvailable()) {
            CustomProgressDialog progressDialog = AlertUtils.getCustomProgressDialog(this.screen,
                    this.screen.getResources().getString(R.string.loading));
            // Not cancelable, so the dialog stays up until the module download reports back.
            progressDialog.setCancelable(false);
            progressDialog.show();
            ModuleDownloader.ModuleDownloaderCallBack callback = new ModuleDownloader.ModuleDownloaderCallBack() {
                @Override
                public void onFailure(String error, String retry) {
                    if(callBack != null){
                        // A null or empty error or retry text falls back to the generic
                        // download-failed and retry strings.
                        callBack.onFailure(!StringUtils.isNullOrEmpty(error) ? error : ContentDownloadHelper.this.screen.getResources().getString(
                                R.string.download_failed), !StringUtils.isNullOrEmpty(retry) ? retry : ContentDownloadHelper.this.screen.getResources().getString(
                                R.string.download_retry));
                    }
                    dismissDialog(progressDialog);
                }

                @Override
                public void onSuccess() {
                    if(callBack != null){
                        callBack.onSuccess();
                    }
                    dismissDialog(progressDialog);
                }
            };

            ModuleDownloader downloader = new ModuleDownloader(this.screen, preference);
            // The second argument is true only for a foreground call while content is already
            // stored; a background call with no content passes false.
            downloader.downloadModules(callback, contentPrefs.isContentsAvailable() && isForeground);

        } else {
            // Reached only when content is already stored and the call is not a foreground one.
            if (userStateHandler.getUserState() == null) {
                CustomProgressDialog progressDialog = AlertUtils.getCustomProgressDialog(this.screen,
                        this.screen.getResources().getString(R.string.loading_user_info));
                progressDialog.show();
                // The dialog and handler are handed to the user-state callback, which is left to
                // close the dialog.
                userStateHandler.fetchUserState(new ContentDownloadHelperUserStateCallback(this, progressDialog, userStateHandler));
            } else if (preference.getUserSessionInfo() != null && preference.getUserSessionInfo().isUserLoggedIn()
                    && preference.getAvailableSubscriptions() == null) {
                CustomProgressDialog progressDialog = AlertUtils.getCustomProgressDialog(this.screen,
                        this.screen.getResources().getString(R.string.loading_subscriptions));
                progressDialog.show();
                // Subscriptions load only for a logged-in user with none stored; when the user
                // state exists and this does not apply, no dialog opens and the callback is not
                // called.
                SubscriptionLoader subscriptionLoader = new SubscriptionLoader(this.screen);
                subscriptionLoader.loadSubscriptions(new SuccessFailureCallback() {
                    @Override
                    public void onFailure() {
                        dismissDialog(progressDialog);
                        if(callBack != null){
                            callBack.onFailure(screen.getResources().getString(R.string.fetch_subscription_failed),
                                    screen.getResources().getString(R.string.fetch_retry));
                        }
                    }

                    @Override
                    public void onSuccess() {
                        dismissDialog(progressDialog);
                        if(callBack != null){
                            callBack.onSuccess();
                        }
                    }
                });
            }
        }
    }

    public void setResult(ContentDownloadCallBack callBack) {
        this.callBack = callBack;
    }
}
