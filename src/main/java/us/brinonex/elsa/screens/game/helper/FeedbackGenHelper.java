/*
 * Picks the hint text to show after a pronunciation attempt and starts downloading the hint's
 * audio. getFeedbackInfo is the entry point: on a repeated try, or when the content has no
 * feedback, it builds feedback from the score calculator, using stress feedback for word-stress
 * games and otherwise the feedback of the worst-scoring phoneme. When that yields nothing, it
 * falls back to the content's own feedback. Language selection prefers the helper's languageCode
 * and then the currentLanguage argument. hintDownloader is the only state shared across calls, and
 * it is cancelled by clearFeedbackCheck and before each new phoneme search.
 */
package us.brinonex.elsa.screens.game.helper;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;

import us.brinonex.elsa.api.speech.server.model.receiver.Feedback;
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType;
import us.brinonex.elsa.api.speech.server.model.receiver.WordFeedbackResult;
import us.brinonex.elsa.config.AppDirectoryPath;
import us.brinonex.elsa.game.GameType;
import us.brinonex.elsa.score.GameScoreCalculator;
import us.brinonex.elsa.screens.game.FeedbackInfo;
import us.brinonex.elsa.screens.game.base.GameBaseActivity;
import us.brinonex.elsa.screens.helper.SuccessFailureCallback;
import us.brinonex.elsa.user.Language;
import us.brinonex.elsa.utils.FileUtils;
import us.brinonex.elsa.utils.ListUtils;
import us.brinonex.elsa.utils.StringUtils;

public class FeedbackGenHelper {
    private AutoHintDLHelper hintDownloader;
    private GameBaseActivity activity;
    private String contentId;
    private GameType gameType;
    private String languageCode;
    private boolean forceFeedback;

    /**
     * Leaves every field null, including activity and gameType.
     */
    @VisibleForTesting
    FeedbackGenHelper() {
    }

    public FeedbackGenHelper(GameBaseActivity activity, String contentId,
                             String languageCode, boolean forceFeedback) {
        this.contentId = contentId;
        this.activity = activity;
        this.languageCode = languageCode;
        this.forceFeedback = forceFeedback;
        // The game type is read once here, so later changes in the activity are not seen.
        this.gameType = activity.getGameType();
    }

    /**
     * Keeps only non-null entries whose type equals "stress"; a null or empty input gives an empty
     * list, never null.
     */
    private List<Feedback> filterStressFeedback(List<Feedback> feedbackList) {
        List<Feedback> filteredFeedbackList = new ArrayList<>();
        if (!ListUtils.isNullOrEmpty(feedbackList)) {
            for (Feedback f : feedbackList) {
                if (f != null && f.getType() != null &&
                        StringUtils.equals(f.getType(), "stress")) {
                    filteredFeedbackList.add(f);
                }
            }
        }
        return filteredFeedbackList;
    }

    /**
     * Returns the feedback list of the first word result whose first feedback entry lies inside
     * the phoneme's index range; only that first entry is tested. With a phoneme at 3..5, a first
     * entry at 4..4 matches and one at 2..4 does not. Linkage games prefer the linkage feedback
     * and fall back to the word's own list when that is null or empty.
     */
    private List<Feedback> findPhonemeFeedback(List<WordFeedbackResult> wordFeedbackResults, Phoneme phoneme) {
        if (wordFeedbackResults == null || wordFeedbackResults.isEmpty()) {
            return null;
        }
        for (WordFeedbackResult wordFeedbackResult : wordFeedbackResults) {
            List<Feedback> linkageFeedbackList = new ArrayList<>();
            if (gameType == GameType.PRONUNCIATION_LINKAGE || gameType == GameType.CONVERSATION_LINKAGE) {
                //Linkage
                if (wordFeedbackResult.getLinkage() != null) {
                    linkageFeedbackList = wordFeedbackResult.getLinkage().getFeedback();
                } else {
                    linkageFeedbackList = null;
                }
            }

            List<Feedback> feedbackList = ListUtils.isNullOrEmpty(linkageFeedbackList) ?
                    wordFeedbackResult.getFeedbackList() :
                    linkageFeedbackList;
            if (ListUtils.isNullOrEmpty(feedbackList) || feedbackList.get(0) == null) {
                continue;
            }

            Feedback feedback = feedbackList.get(0);
            if (feedback.getStartIndex() >= phoneme.getStartIndex() &&
                    feedback.getEndIndex() <= phoneme.getEndIndex()) {
                return feedbackList;
            }
        }
        return null;
    }

    /**
     * Matches only a phoneme that covers exactly this one index, so a phoneme spanning 3..4 is
     * never returned; the list must not be null.
     */
    private Phoneme findPhonemeAt(int position, List<Phoneme> list) {
        for (Phoneme phoneme : list) {
            if (phoneme.getStartIndex() == position && phoneme.getEndIndex() == position) {
                return phoneme;
            }
        }
        return null;
    }

    /**
     * Walks each index in the parent's range and keeps the phoneme with the lowest score below
     * NORMAL that also has feedback. Because the comparison is strict, when indices 4 and 6 tie,
     * the phoneme at 4 is kept.
     */
    private Phoneme findLowestScorePhoneme(Phoneme parentPhoneme, List<Phoneme> phonemes) {
        if (ListUtils.isNullOrEmpty(phonemes)) {
            return null;
        }
        int topScore = PhonemeScoreType.NORMAL.getScore();
        Phoneme lowestScorePhoneme = null;
        for (int i = parentPhoneme.getStartIndex(); i <= parentPhoneme.getEndIndex(); i++) {
            Phoneme phoneme = findPhonemeAt(i, phonemes);
            if (phoneme != null && phoneme.getScoreType() != null) {
                if (phoneme.getScoreType().getScore() < topScore &&
                        !ListUtils.isNullOrEmpty(phoneme.getFeedbackList())) {
                    lowestScorePhoneme = phoneme;
                    topScore = phoneme.getScoreType().getScore();
                }
            }
        }

        return lowestScorePhoneme;
    }

    private void downloadHintAudio(final FeedbackInfo feedbackInfo, final ImageView hintImage,
                                   final TextView hintText) {
        if (activity.isActivityClosed() || feedbackInfo == null) {
            return;
        }

        String audioDownloadLink = feedbackInfo.getFeedbackAudioFileDownloadLink();
        // The current time in milliseconds gives each download its own file name.
        final String fileName = System.currentTimeMillis() + ".mp3";
        final String audioDirectory = AppDirectoryPath.USER_SEARCH_DIRECTORY;

        SuccessFailureCallback callback = new SuccessFailureCallback() {
            @Override
            public void onSuccess() {
                // This callback runs after the network round trip, when the activity may already
                // be closed.
                if (activity.isActivityClosed()) {
                    return;
                }

                // The audio is attached only while the text view still shows this same feedback,
                // compared trimmed and ignoring case; if a newer hint has replaced it, the file
                // stays unused.
                String viewHintText = hintText.getText().toString();
                if (feedbackInfo != null &&
                        !StringUtils.isNullOrEmpty(viewHintText) &&
                        viewHintText.trim().equalsIgnoreCase(feedbackInfo.getFeedback())) {
                    feedbackInfo.setFeedbackAudioFilePath(audioDirectory + "/" + fileName);
                    hintImage.setVisibility(View.VISIBLE);
                }
            }

            // On failure the hint stays without audio, and the image's visibility is left
            // unchanged.
            @Override
            public void onFailure() {
            }
        };

        // Any earlier downloader reference is overwritten, so clearFeedbackCheck can cancel only
        // the newest one.
        hintDownloader = new AutoHintDLHelper(audioDownloadLink, fileName, audioDirectory, callback);
        hintDownloader.startDownloading();
    }

    /**
     * A match on the helper's languageCode returns at once; otherwise the last entry in
     * currentLanguage wins, or the default language when currentLanguage is empty. With entries
     * [en "A", vi "B"], languageCode "vi" and current "en", A is stored first and then B is
     * returned. With no match the result is non-null, with empty text, empty link and id -1. Only
     * a null or empty list gives null.
     */
    FeedbackOption pickFeedbackByLanguage(List<Feedback> feedbacks, String currentLanguage) {
        if (feedbacks == null || feedbacks.isEmpty()) {
            return null;
        }

        String title = "";
        String link = "";
        int id = -1;

        if (StringUtils.isNullOrEmpty(currentLanguage)) {
            currentLanguage = Language.getDefaultLanguage().getLanguageCode();
        }

        for (Feedback feedback : feedbacks) {
            if (StringUtils.isNullOrEmpty(feedback.getLanguage())) {
                continue;
            }
            if (feedback.getLanguage().equalsIgnoreCase(languageCode)) {
                return new FeedbackOption(feedback.getText(), feedback.getId(), feedback.getLink());
            }

            if (feedback.getLanguage().equalsIgnoreCase(currentLanguage)) {
                title = feedback.getText();
                link = feedback.getLink();
                id = feedback.getId();
            }
        }

        return new FeedbackOption(title, id, link);
    }

    public void clearFeedbackCheck() {
        if (hintDownloader != null) {
            hintDownloader.cancelDownload();
        }
    }

    /**
     * Entries missing a language, type or text are skipped. Among entries of feedbackType, the
     * first in languageCode is returned, otherwise the last in currentLanguage, otherwise "".
     */
    public String getConversationFeedBackHint(List<Feedback> feedbackList, String currentLanguage, String feedbackType) {
        if (ListUtils.isNullOrEmpty(feedbackList)) {
            return "";
        }

        String defaultFeedbackHint = "";
        if (StringUtils.isNullOrEmpty(currentLanguage)) {
            currentLanguage = Language.getDefaultLanguage().getLanguageCode();
        }

        for (Feedback feedback : feedbackList) {
            if (StringUtils.isNullOrEmpty(feedback.getLanguage()) ||
                    StringUtils.isNullOrEmpty(feedback.getType()) ||
                    StringUtils.isNullOrEmpty(feedback.getText())) {
                continue;
            }

            if (StringUtils.equals(feedback.getType(), feedbackType)) {
                if (StringUtils.equals(feedback.getLanguage(), languageCode)) {
                    return feedback.getText();
                }
                if (feedback.getLanguage().equalsIgnoreCase(currentLanguage)) {
                    defaultFeedbackHint = feedback.getText();
                }
            }
        }

        return defaultFeedbackHint;
    }

    public FeedbackInfo getFeedbackInfo(String currentLanguage, int tryCount, String contentFeedback,
                                        String feedbackFilePath, String feedbackFileLink,
                                        GameScoreCalculator calculator,
                                        final ImageView hintImage, final TextView hintText) {
        // On a first try with non-empty content feedback, generation is skipped and the content
        // feedback at the end is used.
        if (tryCount > 1 || StringUtils.isNullOrEmpty(contentFeedback)) {
            if (calculator != null && gameType == GameType.WORD_STRESS) {
                List<Feedback> feedbackStressList = filterStressFeedback(calculator.getFeedbacks());
                // The stress branch passes the default language instead of the currentLanguage
                // argument, while languageCode is still tried first.
                String defaultLanguage = Language.getDefaultLanguage().getLanguageCode();
                FeedbackOption feedbackOption = pickFeedbackByLanguage(feedbackStressList, defaultLanguage);
                if (feedbackOption != null && !StringUtils.isNullOrEmpty(feedbackOption.getText())) {
                    FeedbackInfo fInfo = new FeedbackInfo(feedbackOption.getText(), feedbackOption.getId(), null,
                            feedbackOption.getLink(), contentId, true, tryCount);
                    if (!StringUtils.isNullOrEmpty(feedbackOption.getLink())) {
                        downloadHintAudio(fInfo, hintImage, hintText);
                    }
                    // When no stress text is found, control falls through to the content feedback
                    // at the end.
                    return fInfo;
                }
            } else {
                // Without result phonemes, the content feedback is returned directly and no
                // manual-hint download is started, unlike the fallback at the end.
                if (calculator == null || calculator.getResultPhonemes() == null ||
                        calculator.getResultPhonemes().isEmpty()) {
                    return new FeedbackInfo(contentFeedback, -1, feedbackFilePath,
                            feedbackFileLink, contentId, false, tryCount);
                }

                // Generation runs only when the content feedback is empty or forceFeedback is set;
                // a repeated try that has content feedback goes to the end.
                if (StringUtils.isNullOrEmpty(contentFeedback) || forceFeedback) {
                    if (hintDownloader != null) {
                        hintDownloader.cancelDownload();
                    }

                    FeedbackOption fOption = null;
                    int topScore = PhonemeScoreType.NORMAL.getScore();
                    // For each non-NORMAL phoneme, tries in turn the word-level feedback, the
                    // phoneme's own list and then its lowest-scoring sub-phoneme. The later steps
                    // run only when the earlier list was null or empty, because
                    // pickFeedbackByLanguage returns null only in that case.
                    for (Phoneme phoneme : calculator.getResultPhonemes()) {
                        if (phoneme.getScoreType() == null ||
                                phoneme.getScoreType() == PhonemeScoreType.NORMAL) {
                            continue;
                        }

                        List<Feedback> feedbackList = findPhonemeFeedback(calculator.getWordFeedbackResults(), phoneme);
                        FeedbackOption option = pickFeedbackByLanguage(feedbackList, currentLanguage);
                        if (option == null) {
                            option = pickFeedbackByLanguage(phoneme.getFeedbackList(), currentLanguage);
                            if (option == null) {
                                Phoneme lPhoneme = findLowestScorePhoneme(phoneme, calculator.getFullPhonemesWithResult());
                                if (lPhoneme != null) {
                                    option = pickFeedbackByLanguage(lPhoneme.getFeedbackList(), currentLanguage);
                                }
                            }
                        }
                        // The option of the strictly lowest-scoring phoneme wins; when two
                        // phonemes share the lowest score, the earlier one is kept.
                        if (topScore > phoneme.getScoreType().getScore() && option != null) {
                            topScore = phoneme.getScoreType().getScore();
                            fOption = option;
                        }
                    }

                    if (fOption != null && !StringUtils.isNullOrEmpty(fOption.getText())) {
                        FeedbackInfo fInfo = new FeedbackInfo(fOption.getText(), fOption.getId(),
                                null, fOption.getLink(), contentId, true, tryCount);
                        if (!StringUtils.isNullOrEmpty(fOption.getLink())) {
                            downloadHintAudio(fInfo, hintImage, hintText);
                        }

                        return fInfo;
                    }
                }
            }
        }

        // Content feedback gets id -1 and the false flag, the same values as the early return
        // above.
        FeedbackInfo feedbackInfo = new FeedbackInfo(contentFeedback, -1, feedbackFilePath,
                feedbackFileLink, contentId, false, tryCount);

        // The manual hint is fetched through the activity only when a link exists and no file is
        // found at feedbackFilePath.
        if (!StringUtils.isNullOrEmpty(feedbackFileLink) && !FileUtils.isFileExists(feedbackFilePath)) {
            activity.tryDownloadingManualHint(feedbackInfo, hintImage, hintText);
        }

        return feedbackInfo;
    }

    /**
     * When no language matches, pickFeedbackByLanguage fills this with empty text, an empty link
     * and id -1.
     */
    static final class FeedbackOption {
        private final String text;
        private final String link;
        private final int id;

        public FeedbackOption(String text, int id, String link) {
            this.text = text;
            this.id = id;
            this.link = link;
        }

        public String getText() {
            return text;
        }

        public int getId() {
            return id;
        }

        public String getLink() {
            return link;
        }
    }
}
