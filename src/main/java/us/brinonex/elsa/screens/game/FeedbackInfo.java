package us.brinonex.elsa.screens.game;

import us.brinonex.elsa.utils.StringUtils;

/**
 * The hint shown after a failed try: its text, the feedback id (-1 for the content's own hint),
 * where its audio is or will be downloaded to, and whether it was generated from the speech
 * result (auto hint) rather than written in the content. contentId is the resource directory of
 * the lesson the hint belongs to.
 */
public class FeedbackInfo {
    private final String feedback;
    private final int feedbackId;
    private String feedbackAudioFilePath;
    private final String feedbackAudioFileDownloadLink;
    private final String contentId;
    private final boolean autoHint;
    private final int numFailTry;

    public FeedbackInfo(String feedback, int feedbackId, String feedbackAudioFilePath,
                        String feedbackAudioFileDownloadLink, String contentId, boolean autoHint, int numFailTry) {
        this.feedback = feedback;
        this.feedbackId = feedbackId;
        this.feedbackAudioFilePath = feedbackAudioFilePath;
        this.feedbackAudioFileDownloadLink = feedbackAudioFileDownloadLink;
        this.contentId = contentId;
        this.autoHint = autoHint;
        this.numFailTry = numFailTry;
    }

    public String getFeedback() {
        return feedback;
    }

    public String getFeedbackAudioFileDownloadLink() {
        return feedbackAudioFileDownloadLink;
    }

    public String getFeedbackAudioFilePath() {
        return feedbackAudioFilePath;
    }

    /**
     * The hint audio's path. contentId is the lesson's resource directory: without
     * includeAbsolutePath a path inside it is given relative to it (as lesson downloads expect);
     * any other path, e.g. a downloaded auto hint, is returned whole.
     */
    public String getFeedbackAudioPath(boolean includeAbsolutePath) {
        if (feedbackAudioFilePath == null) {
            return "";
        }
        if (!includeAbsolutePath && !StringUtils.isNullOrEmpty(contentId)
                && feedbackAudioFilePath.startsWith(contentId)) {
            return feedbackAudioFilePath.substring(contentId.length());
        }
        return feedbackAudioFilePath;
    }

    public int getNumFailTry() {
        return numFailTry;
    }

    public boolean isAutoHint() {
        return autoHint;
    }

    public void setFeedbackAudioFilePath(String feedbackAudioFilePath) {
        this.feedbackAudioFilePath = feedbackAudioFilePath;
    }
}
