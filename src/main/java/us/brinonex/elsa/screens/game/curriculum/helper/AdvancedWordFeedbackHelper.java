package us.brinonex.elsa.screens.game.curriculum.helper;

import java.util.List;

import us.brinonex.elsa.api.speech.server.model.receiver.WordFeedbackResult;

/**
 * Finds the word feedback that belongs to a range of sentence indexes.
 */
public class AdvancedWordFeedbackHelper {

    /**
     * A word containing the whole range wins; otherwise the first word overlapping it. Null when
     * no word touches the range.
     */
    public static WordFeedbackResult getWordFromIndexes(int startIndex, int endIndex,
                                                        List<WordFeedbackResult> wordFeedbackResults) {
        if (wordFeedbackResults == null) {
            return null;
        }

        for (WordFeedbackResult result : wordFeedbackResults) {
            if (result != null && result.getStartIndex() <= startIndex && endIndex <= result.getEndIndex()) {
                return result;
            }
        }

        for (WordFeedbackResult result : wordFeedbackResults) {
            if (result != null && result.getStartIndex() <= endIndex && startIndex <= result.getEndIndex()) {
                return result;
            }
        }

        return null;
    }
}
