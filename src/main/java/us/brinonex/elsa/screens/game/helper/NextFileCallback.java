package us.brinonex.elsa.screens.game.helper;

import java.util.List;

import us.brinonex.elsa.screens.helper.SuccessFailureCallback;

/**
 * Continues a list download with the next file, whether or not the current one succeeded, so one
 * failed file does not stop the rest.
 */
public class NextFileCallback implements SuccessFailureCallback {
    private final FileDLHelper fileDLHelper;
    private final FileDLHelper.FileType fileType;
    private final int currentIndex;
    private final List<FileDLHelper.UrlPathList> resources;

    public NextFileCallback(FileDLHelper fileDLHelper, FileDLHelper.FileType fileType, int currentIndex,
                            List<FileDLHelper.UrlPathList> resources) {
        this.fileDLHelper = fileDLHelper;
        this.fileType = fileType;
        this.currentIndex = currentIndex;
        this.resources = resources;
    }

    @Override
    public void onSuccess() {
        fileDLHelper.downloadNextFile(fileType, currentIndex + 1, resources);
    }

    @Override
    public void onFailure() {
        fileDLHelper.downloadNextFile(fileType, currentIndex + 1, resources);
    }
}
