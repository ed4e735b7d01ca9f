/*
 * Holds one word together with its speech-server feedback result and the phoneme and linkage lists
 * that belong to it. The fields are final and set once in the constructor, and the getters hand
 * back the same references.
 */
package us.brinonex.elsa.screens.game.curriculum.model;

import java.util.List;

import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.WordFeedbackResult;

public class WordFeedbackModel {
    private final String word;
    private final WordFeedbackResult wordFeedbackResult;
    private final List<Phoneme> phonemes;
    private final List<Linkage> linkages;

    /**
     * No argument is checked, so any of them may be null, and the lists are kept as the caller's
     * own references rather than copied.
     */
    public WordFeedbackModel(String word, WordFeedbackResult wordFeedbackResult,
                             List<Phoneme> phonemes, List<Linkage> linkages) {
        this.word = word;
        this.wordFeedbackResult = wordFeedbackResult;
        this.phonemes = phonemes;
        this.linkages = linkages;
    }

    public List<Linkage> getLinkages() {
        return linkages;
    }

    public List<Phoneme> getPhonemes() {
        return phonemes;
    }

    public String getWord() {
        return word;
    }

    public WordFeedbackResult getWordFeedbackResult() {
        return wordFeedbackResult;
    }
}
