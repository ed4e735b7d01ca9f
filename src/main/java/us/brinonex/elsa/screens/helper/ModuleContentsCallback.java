/*
 * Handles the reply to a module-contents request made for ModuleDownloader. On a successful reply
 * with a body, it records analytics, stores the contents in the downloader's content prefs,
 * rebinds content globally when needed and calls onSuccess. On an HTTP error, empty body or
 * transport failure, it records the failure and reports the localized download-failed string. The
 * downloader supplies the content prefs, the screen used for strings and the lesson-count
 * analytics params.
 */
package us.brinonex.elsa.screens.helper;

import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.ServerRequestEventTracker;
import us.brinonex.elsa.api.content.server.model.ElsaContents;
import us.brinonex.elsa.content.holder.ContentLoader;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.retrofit.CustomCallback;

class ModuleContentsCallback extends CustomCallback<ElsaContents> {
    private final ModuleDownloader downloader;
    private final ServerRequestEventTracker requestEventTracker;
    private final boolean reloadRequired;
    private final ModuleDownloader.ModuleDownloaderCallBack callBack;

    ModuleContentsCallback(ModuleDownloader downloader, ServerRequestEventTracker requestEventTracker,
                           boolean reloadRequired, ModuleDownloader.ModuleDownloaderCallBack callBack) {
        this.downloader = downloader;
        this.requestEventTracker = requestEventTracker;
        this.reloadRequired = reloadRequired;
        this.callBack = callBack;
    }

    @Override
    public void response(Call<ElsaContents> call, Response<ElsaContents> response) {
        // A successful status with an empty body goes to the failure branch.
        if (response.isSuccessful() && response.body() != null) {
            ElsaContents contents = response.body();
            // The extra params are attached before the tracker is finished with "OK".
            requestEventTracker.setExtaParams(downloader.buildLessonCountParams(contents));
            requestEventTracker.onFinish("OK", "", response.code());
            // The contents are stored before the rebind and before onSuccess, so the caller's
            // success handler runs after the prefs update.
            downloader.contentPrefs.updateAppContents(contents);
            // Rebinds when the caller asked for it, or when no content holder exists yet.
            if (reloadRequired || GlobalContext.get(GlobalContext.CONTENT_HOLDER) == null) {
                ContentLoader.bindContentsGlobally();
            }
            if (callBack != null) {
                callBack.onSuccess();
            }
        } else {
            requestEventTracker.onFinish("Failed", response.message(), response.code());
            if (callBack != null) {
                // The second argument is the HTTP status as text. A transport failure passes an
                // empty string, and the tracker records -1 in that case.
                callBack.onFailure(downloader.screen.getString(R.string.download_failed), String.valueOf(response.code()));
            }
        }
    }

    @Override
    public void failure(Call<ElsaContents> call, Throwable t) {
        requestEventTracker.onFinish("Failed", t != null ? t.getMessage() : "", -1);
        if (callBack != null) {
            callBack.onFailure(downloader.screen.getString(R.string.download_failed), "");
        }
    }
}
