package us.brinonex.elsa.api.speech.server.model.receiver

import us.brinonex.elsa.R

/**
 * Decision on a stressed syllable. decision is the wire string; score is the points it adds (a
 * correct marker scores 100); color is the colour resource it is shown in.
 */
enum class DecisionScoreType(val decision: String, val score: Int, val color: Int) {
    CORRECT("correct", 100, R.color.darker_green),
    PARTIALLY_CORRECT("partially_correct", 60, R.color.phrase_orange),
    WARNING("warning", 60, R.color.color_speak_almost),
    INCORRECT("incorrect", 0, R.color.red),
    NO_SCORE("no_score", 0, R.color.white);

    override fun toString(): String = decision

    companion object {
        /**
         * Matches the wire string or the constant name, ignoring case. Null or unknown input gives
         * null.
         */
        fun fromDecision(decision: String?): DecisionScoreType? {
            if (decision.isNullOrEmpty()) return null
            return values().firstOrNull {
                it.decision.equals(decision, ignoreCase = true) || it.name.equals(decision, ignoreCase = true)
            }
        }
    }
}
