/*
 * Immutable holder of a sentence and its scoring targets. The three-argument constructor delegates
 * to the four-argument one with a new empty linkage list, so on that path getLinkages returns an
 * empty list rather than null. Every list passed in is stored as given, and the getters return
 * those same references.
 */
package us.brinonex.elsa.api.content.server.model;

import java.util.ArrayList;
import java.util.List;

import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker;
import us.brinonex.elsa.screens.game.curriculum.model.Linkage;

/**
 * The scoring targets of one sentence, whatever content it came from: its phonemes, stress
 * markers and linkages.
 */
public class GenericContent {
    private final String sentence;
    private final List<WordStressMarker> stressMarkers;
    private final List<Phoneme> phonemes;
    private final List<Linkage> linkages;

    /**
     * The fresh ArrayList spares callers a null check when a content has no linkage data.
     */
    public GenericContent(String sentence, List<WordStressMarker> stressMarkers, List<Phoneme> phonemes) {
        this(sentence, stressMarkers, phonemes, new ArrayList<>());
    }

    public GenericContent(String sentence, List<WordStressMarker> stressMarkers, List<Phoneme> phonemes,
                          List<Linkage> linkages) {
        this.sentence = sentence;
        this.stressMarkers = stressMarkers;
        this.phonemes = phonemes;
        this.linkages = linkages;
    }

    public List<Linkage> getLinkages() {
        return linkages;
    }

    public List<Phoneme> getPhonemes() {
        return phonemes;
    }

    public String getSentence() {
        return sentence;
    }

    public List<WordStressMarker> getStressMarkers() {
        return stressMarkers;
    }
}
