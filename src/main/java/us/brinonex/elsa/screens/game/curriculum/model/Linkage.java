package us.brinonex.elsa.screens.game.curriculum.model;

import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType;

/**
 * Two words linked in speech: the range [startIndex, endIndex] they span, the index of the space
 * where the link mark goes, and the link's grade (a PhonemeScoreType name, or null while
 * unscored).
 */
public class Linkage {
    private final int startIndex;
    private final int endIndex;
    private final int phraseIndex;
    private final String scoreType;

    public Linkage(int startIndex, int endIndex, int phraseIndex, String scoreType) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.phraseIndex = phraseIndex;
        this.scoreType = scoreType;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public int getPhraseIndex() {
        return phraseIndex;
    }

    /**
     * The parsed grade; null when unscored or unknown.
     */
    public PhonemeScoreType getScore() {
        return PhonemeScoreType.fromName(scoreType);
    }

    public String getScoreType() {
        return scoreType;
    }

    public int getStartIndex() {
        return startIndex;
    }
}
