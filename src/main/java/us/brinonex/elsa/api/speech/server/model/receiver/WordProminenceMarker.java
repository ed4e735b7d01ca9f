/*
 * Holds one word's intonation verdict as Gson reads it from a speech result: the word's index
 * span, plus a verdict and a direction hint for each of prominence and duration. The fields are
 * final and only readable through getters, so a marker does not change once it is built.
 */
package us.brinonex.elsa.api.speech.server.model.receiver;

import com.google.gson.annotations.SerializedName;

/**
 * Intonation result for one word: its prominence and duration ("correct" or "error") with the
 * feedback that says which way to change ("higher"/"lower", "slower"/"faster").
 */
public class WordProminenceMarker {
    /**
     * Start and end indexes of the word; as ints they read 0 when the key is absent, so a missing
     * span cannot be told from one that starts at index 0.
     */
    @SerializedName("word_start_index")
    private final int wordStartIndex;

    @SerializedName("word_end_index")
    private final int wordEndIndex;

    @SerializedName("prominence")
    private final String prominence;

    @SerializedName("prominence_feedback")
    private final String prominenceFeedback;

    @SerializedName("duration")
    private final String duration;

    @SerializedName("duration_feedback")
    private final String durationFeedback;

    public WordProminenceMarker(int wordStartIndex, int wordEndIndex, String prominence, String prominenceFeedback,
                                String duration, String durationFeedback) {
        this.wordStartIndex = wordStartIndex;
        this.wordEndIndex = wordEndIndex;
        this.prominence = prominence;
        this.prominenceFeedback = prominenceFeedback;
        this.duration = duration;
        this.durationFeedback = durationFeedback;
    }

    public String getDuration() {
        return duration;
    }

    public String getDurationFeedback() {
        return durationFeedback;
    }

    public String getProminence() {
        return prominence;
    }

    public String getProminenceFeedback() {
        return prominenceFeedback;
    }

    public int getWordEndIndex() {
        return wordEndIndex;
    }

    public int getWordStartIndex() {
        return wordStartIndex;
    }
}
