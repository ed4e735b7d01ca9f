/*
 * Holds one sound's feedback as an immutable value. Every field is final and set once by the
 * constructor, and the only other members are getters. The grade is stored as a parsed
 * PhonemeScoreType, whereas Linkage stores a name string and parses it on each read.
 */
package us.brinonex.elsa.screens.game.curriculum.model;

import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType;

/**
 * One row of the word feedback dialog: a sound of the word, its grade and the hint for it.
 * startTime and endTime are the sound's position in the recording, in seconds.
 */
public class PhonemeFeedbackModel {
    private final String trans;
    private final String transAlphabet;
    private final PhonemeScoreType scoreType;
    private final String errorType;
    private final double startTime;
    private final double endTime;
    private final String feedback;
    private final String feedbackAudioLink;

    /**
     * Stores each argument exactly as given, without null checks. It does not check that startTime
     * is at most endTime.
     */
    public PhonemeFeedbackModel(String trans, String transAlphabet, PhonemeScoreType scoreType, String errorType,
                                double startTime, double endTime, String feedback, String feedbackAudioLink) {
        this.trans = trans;
        this.transAlphabet = transAlphabet;
        this.scoreType = scoreType;
        this.errorType = errorType;
        this.startTime = startTime;
        this.endTime = endTime;
        this.feedback = feedback;
        this.feedbackAudioLink = feedbackAudioLink;
    }

    public double getEndTime() {
        return endTime;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getFeedback() {
        return feedback;
    }

    public String getFeedbackAudioLink() {
        return feedbackAudioLink;
    }

    public PhonemeScoreType getScoreType() {
        return scoreType;
    }

    public double getStartTime() {
        return startTime;
    }

    public String getTrans() {
        return trans;
    }

    public String getTransAlphabet() {
        return transAlphabet;
    }
}
