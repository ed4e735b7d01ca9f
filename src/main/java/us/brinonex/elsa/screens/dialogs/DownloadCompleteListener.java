/*
 * Receives the result of a lesson download started from TodayLessonDialog and acts on the owner's
 * screen. Each outcome first returns if that screen's activity has closed, and otherwise closes
 * the progress dialog. Success then opens the levels screen for the lesson and theme. Failure asks
 * whether to retry and hands this listener to DownloadConfirmCallback.
 */
package us.brinonex.elsa.screens.dialogs;

import android.app.Dialog;

import java.util.List;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.content.server.model.LessonInfo;
import us.brinonex.elsa.content.holder.LocalLesson;
import us.brinonex.elsa.screens.helper.LessonDownloadHelper;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;

/**
 * Opens the levels screen once the today's lesson download finishes; a failed download asks
 * whether to try again.
 */
class DownloadCompleteListener implements LessonDownloadHelper.DownloadCallBack {
    /**
     * These fields are package-private and final; DownloadConfirmCallback is given this whole
     * listener.
     */
    final TodayLessonDialog owner;
    final CustomProgressDialog progressDialog;
    final LocalLesson lesson;
    final String themeId;
    final List<LessonInfo> list;
    final String path;
    final Dialog dialog;

    DownloadCompleteListener(TodayLessonDialog owner, CustomProgressDialog progressDialog, LocalLesson lesson,
                             String themeId, List<LessonInfo> list, String path, Dialog dialog) {
        this.owner = owner;
        this.progressDialog = progressDialog;
        this.lesson = lesson;
        this.themeId = themeId;
        this.list = list;
        this.path = path;
        this.dialog = dialog;
    }

    private void dismissProgress() {
        // progressDialog may be null, and it is dismissed only while it is still showing.
        if (!owner.screen.isActivityClosed() && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onSuccess() {
        // With a closed activity nothing is shown, and the progress dialog is left as it is.
        if (owner.screen.isActivityClosed()) {
            return;
        }
        dismissProgress();
        owner.openLevelsScreen(lesson, themeId);
    }

    @Override
    public void onFailure(int completedCount, int failedIndex) {
        if (owner.screen.isActivityClosed()) {
            return;
        }
        dismissProgress();
        AlertUtils.showYesNoDialog(owner.screen, owner.screen.getString(R.string.download_failed),
                owner.screen.getString(R.string.download_retry), new DownloadConfirmCallback(this));
    }
}
