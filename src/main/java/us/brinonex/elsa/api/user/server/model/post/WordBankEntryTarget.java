package us.brinonex.elsa.api.user.server.model.post;

import com.google.gson.annotations.SerializedName;

/**
 * One scored span of a word bank entry: a phoneme or stress decision with its character range.
 */
public class WordBankEntryTarget {

    @SerializedName("score_type")
    private final String scoreType;
    @SerializedName("start")
    private final int start;
    @SerializedName("end")
    private final int end;

    public WordBankEntryTarget(String scoreType, int start, int end) {
        this.scoreType = scoreType;
        this.start = start;
        this.end = end;
    }

    public String getScoreType() {
        return scoreType;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
