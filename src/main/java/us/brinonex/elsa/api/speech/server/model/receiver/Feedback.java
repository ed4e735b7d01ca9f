/*
 * Immutable feedback entry from the speech server, mapped from the JSON keys id, text, link,
 * language, type, start_index and end_index. Its getters return the stored values unchanged.
 */
package us.brinonex.elsa.api.speech.server.model.receiver;

import com.google.gson.annotations.SerializedName;

/**
 * A feedback hint from the speech server for a span of the sentence, in one language, optionally
 * with an audio link.
 */
public class Feedback {
    @SerializedName("id")
    private final int id;

    @SerializedName("text")
    private final String text;

    @SerializedName("link")
    private final String link;

    @SerializedName("language")
    private final String language;

    /**
     * Kept as a raw string; this class maps it to no enum.
     */
    @SerializedName("type")
    private final String type;

    /**
     * The start and end indexes mark the span in the sentence. They are primitive ints, so a key
     * missing from the JSON leaves them 0 rather than null, and an absent index can't be told
     * apart from index 0.
     */
    @SerializedName("start_index")
    private final int startIndex;

    @SerializedName("end_index")
    private final int endIndex;

    public Feedback(int id, String text, String link, String language, String type, int startIndex, int endIndex) {
        this.id = id;
        this.text = text;
        this.link = link;
        this.language = language;
        this.type = type;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public int getId() {
        return id;
    }

    public String getLanguage() {
        return language;
    }

    public String getLink() {
        return link;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }
}
