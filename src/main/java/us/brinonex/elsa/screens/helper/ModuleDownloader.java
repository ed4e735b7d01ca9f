/*
 * Fetches course contents from the content server and hands the response to
 * ModuleContentsCallback, together with this downloader, a request tracker, the reload flag and
 * the caller's callback. It also holds a UserStateHandler and the user's ContentPrefs, and can
 * build an analytics map holding the total lesson count.
 */
package us.brinonex.elsa.screens.helper;

import java.util.HashMap;
import java.util.Map;

import us.brinonex.elsa.analytics.ServerRequestEventTracker;
import us.brinonex.elsa.api.content.server.client.ContentServerClientConfig;
import us.brinonex.elsa.api.content.server.model.ElsaContents;
import us.brinonex.elsa.api.content.server.model.Module;
import us.brinonex.elsa.prefs.ContentPrefs;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.utils.ListUtils;

class ModuleDownloader {
    final ScreenBase screen;
    final UserStateHandler userStateHandler;
    final ContentPrefs contentPrefs;

    public ModuleDownloader(ScreenBase screen, Preference currentUserPreference) {
        this.screen = screen;
        this.userStateHandler = new UserStateHandler(screen, currentUserPreference);
        this.contentPrefs = currentUserPreference.getContentPrefs();
    }

    /**
     * Null contents, null modules and modules without lessons all count as zero. For example,
     * modules with 3, none and 2 lessons give a map of "Number of Lessons" to 5.
     */
    final Map<String, Object> buildLessonCountParams(ElsaContents elsaContents) {
        Map<String, Object> trackingParams = new HashMap<>();
        int lessonCount = 0;
        if (elsaContents != null && !ListUtils.isNullOrEmpty(elsaContents.getModules())){
            for (Module module : elsaContents.getModules()) {
                int lessonCountForCurrentModule = module != null && !ListUtils.isNullOrEmpty(module.getLessons())
                        ? module.getLessons().size() : 0;
                lessonCount = lessonCount + lessonCountForCurrentModule;
            }
        }

        trackingParams.put("Number of Lessons", lessonCount);
        return trackingParams;
    }

    public void downloadModules(ModuleDownloaderCallBack callBack, boolean reloadRequired) {
        ServerRequestEventTracker requestEventTracker = new ServerRequestEventTracker("GET", "modules/download");

        // The tracker's start is recorded right after the call is queued, and 30 is passed as the
        // client's timeout value.
        ContentServerClientConfig.getContentServerInterfaceTimeOut(30).getContents().enqueue(new ModuleContentsCallback(this, requestEventTracker, reloadRequired, callBack));
        requestEventTracker.onStart();
    }

    public interface ModuleDownloaderCallBack {
        void onSuccess();

        void onFailure(String message, String errorCode);
    }
}
