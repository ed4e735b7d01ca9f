/*
 * Turns speech-server phoneme results into per-phoneme feedback models in a chosen language, and
 * picks out the phonemes whose letter span falls inside a word. genFeedbackData relies on
 * findFeedback to choose one language entry for each phoneme or sub-phoneme.
 */
package us.brinonex.elsa.screens.game.helper;

import java.util.ArrayList;
import java.util.List;

import us.brinonex.elsa.api.speech.server.model.receiver.Feedback;
import us.brinonex.elsa.api.speech.server.model.receiver.PerPhoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.screens.game.curriculum.model.PhonemeFeedbackModel;
import us.brinonex.elsa.screens.game.curriculum.model.WordFeedbackModel;
import us.brinonex.elsa.user.Language;
import us.brinonex.elsa.utils.ListUtils;
import us.brinonex.elsa.utils.StringUtils;

public class PhonemesHandler {

    public static List<PhonemeFeedbackModel> genFeedbackData(WordFeedbackModel wordFeedbackModel, String feedbackLanguage) {
        List<PhonemeFeedbackModel> feedbackModels = new ArrayList<>();
        // A null model or empty language yields an empty list rather than null.
        if (wordFeedbackModel == null || StringUtils.isNullOrEmpty(feedbackLanguage)) {
            return feedbackModels;
        }

        for (Phoneme phneme : wordFeedbackModel.getPhonemes()) {
            List<PerPhoneme> perPhonemes = phneme.getPerPhonemes();
            // A phoneme without sub-phonemes becomes one model carrying its own start and end
            // times. Otherwise each non-null sub-phoneme becomes a model with times 0.0, and the
            // parent phoneme adds no model of its own.
            if (ListUtils.isNullOrEmpty(perPhonemes)) {
                FeedbackGenHelper.FeedbackOption feedbackOption = findFeedback(phneme.getFeedbackList(),
                        feedbackLanguage);
                PhonemeFeedbackModel model = new PhonemeFeedbackModel(phneme.getTrans(), phneme.getTransAlphabet(),
                        phneme.getScoreType(), phneme.getErrorType(), phneme.getStartTime(), phneme.getEndTime(),
                        feedbackOption.getText(), feedbackOption.getLink());
                feedbackModels.add(model);
            } else {
                for (PerPhoneme phoneme : perPhonemes) {
                    if (phoneme != null) {
                        FeedbackGenHelper.FeedbackOption feedbackOption = findFeedback(phoneme.getFeedbackList(), feedbackLanguage);
                        PhonemeFeedbackModel model = new PhonemeFeedbackModel(phoneme.getTrans(), phoneme.getTransArphabet(),
                                phoneme.getScoreType(), phoneme.getErrorType(), 0.0, 0.0, feedbackOption.getText(),
                                feedbackOption.getLink());
                        feedbackModels.add(model);
                    }
                }
            }
        }
        return feedbackModels;
    }

    private static FeedbackGenHelper.FeedbackOption findFeedback(List<Feedback> feedbacks, String feedbackLanguage) {
        // Returns the first entry whose language equals the requested one, ignoring case. Failing
        // that, it uses the last entry in the default language, and failing both, empty text and
        // link with id -1; entries with no language are skipped. For example, with entries en then
        // vi and en as the default, a request for vi returns vi and a request for ja returns en.
        String defaultLanguage = Language.getDefaultLanguage().getLanguageCode();
        String defaultText = "";
        int defaultId = -1;
        String defaultLink = "";

        if (!ListUtils.isNullOrEmpty(feedbacks)) {
            for (Feedback feedback : feedbacks) {
                if (StringUtils.isNullOrEmpty(feedback.getLanguage())) {
                    continue;
                }

                if (feedback.getLanguage().equalsIgnoreCase(feedbackLanguage)) {
                    return new FeedbackGenHelper.FeedbackOption(feedback.getText(), feedback.getId(), feedback.getLink());
                }


                if (feedback.getLanguage().equalsIgnoreCase(defaultLanguage)) {
                    defaultText = feedback.getText();
                    defaultId = feedback.getId();
                    defaultLink = feedback.getLink();
                }
            }
        }
        return new FeedbackGenHelper.FeedbackOption(defaultText, defaultId, defaultLink);
    }

    public static List<Phoneme> getPhonemesInAWord(List<Phoneme> phonemeList, int letterStartIndex, int letterEndIndex) {
        List<Phoneme> phonemeListInAWord = new ArrayList<>();
        for (Phoneme phoneme : phonemeList) {
            // Keeps a phoneme only when its start and end both lie inside the inclusive range. For
            // 3..7, a phoneme spanning 3 to 4 is kept and one spanning 6 to 8 is dropped; a
            // negative start returns an empty list.
            if (letterStartIndex >= 0 && phoneme.getStartIndex() >= letterStartIndex &&
                    phoneme.getEndIndex() <= letterEndIndex) {
                phonemeListInAWord.add(phoneme);
            }
        }
        return phonemeListInAWord;
    }
}
