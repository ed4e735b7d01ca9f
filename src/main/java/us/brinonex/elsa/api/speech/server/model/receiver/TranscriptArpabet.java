/*
 * Immutable record of one word's pronunciation as three strings, the word, its ARPAbet transcript
 * and its IPA transcript, under the keys text, transcript and transcript_ipa. Expose keeps all
 * three when Gson is limited to exposed fields, and the values are stored as given.
 */
package us.brinonex.elsa.api.speech.server.model.receiver;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The pronunciation of one word of a sentence: the word, its ARPAbet transcript and its IPA.
 */
public class TranscriptArpabet {
    @Expose
    @SerializedName("text")
    private final String text;

    @Expose
    @SerializedName("transcript")
    private final String transcript;

    @Expose
    @SerializedName("transcript_ipa")
    private final String transcriptIpa;

    public TranscriptArpabet(String text, String transcript, String transcriptIpa) {
        this.text = text;
        this.transcript = transcript;
        this.transcriptIpa = transcriptIpa;
    }

    public String getText() {
        return text;
    }

    public String getTranscript() {
        return transcript;
    }

    public String getTranscriptIpa() {
        return transcriptIpa;
    }
}
