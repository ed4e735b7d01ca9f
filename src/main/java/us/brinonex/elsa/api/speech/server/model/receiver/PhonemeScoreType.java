package us.brinonex.elsa.api.speech.server.model.receiver;

import us.brinonex.elsa.R;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Grade of one phoneme. The wire names are the speech server's score types ("correct",
 * "almost_correct", "incorrect", "none"), so getName() also reads as a ScoreType string. Scores
 * are the points a phoneme adds; a fully correct sentence scores 100 per phoneme.
 */
public enum PhonemeScoreType {
    NORMAL("correct", 100, R.color.darker_green, R.color.convo_v2_feedback_green_color),
    WARNING("almost_correct", 60, R.color.color_speak_almost, R.color.convo_v2_feedback_yellow_color),
    ERROR("incorrect", 0, R.color.red, R.color.convo_v2_feedback_red_color),
    NO_SCORE("none", 0, R.color.black, R.color.convo_v2_normal_text_color);

    private final String name;
    private final int score;
    private final int color;
    private final int convoColor;

    PhonemeScoreType(String name, int score, int color, int convoColor) {
        this.name = name;
        this.score = score;
        this.color = color;
        this.convoColor = convoColor;
    }

    /**
     * Matches the wire name or the constant name, ignoring case ("almost_correct" and "WARNING"
     * both give WARNING). Null, empty or unknown input gives null.
     */
    public static PhonemeScoreType fromName(String name) {
        if (StringUtils.isNullOrEmpty(name)) {
            return null;
        }
        for (PhonemeScoreType type : values()) {
            if (type.name.equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }

    public int getColor() {
        return color;
    }

    public int getConvoColor() {
        return convoColor;
    }

    public String getName() {
        return name;
    }

    public int getScore() {
        return score;
    }

    /**
     * The wire name, so it round-trips through fromName.
     */
    @Override
    public String toString() {
        return name;
    }
}
