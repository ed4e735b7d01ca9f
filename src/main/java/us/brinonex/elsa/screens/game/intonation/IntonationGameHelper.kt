/*
 * Takes the markers and a tapped character offset and finds the marker whose inclusive word range
 * contains the offset. It turns that marker's prominence or duration verdict into a localized tip,
 * returned with the word text and the marker's indices.
 */
package us.brinonex.elsa.screens.game.intonation

import android.app.Activity
import us.brinonex.elsa.R
import us.brinonex.elsa.api.speech.server.model.receiver.WordProminenceMarker

/**
 * Turns the speech server's word prominence result into a tip for the word the user tapped.
 */
class IntonationGameHelper(private val activity: Activity) {

    data class AutomatedFeedback(val word: String?, val feedbackHint: String?, val startIndex: Int, val endIndex: Int)

    /**
     * Null when no marker covers the tapped offset or the word was said well. A prominence error
     * ("higher"/"lower") takes precedence over a duration error ("slower"/"faster").
     */
    fun getAutomatedFeedback(markers: List<WordProminenceMarker>?, offset: Int, sentence: String): AutomatedFeedback? {
        /**
         * The first matching marker wins, and both ends of its range are inclusive.
         */
        val marker = markers?.firstOrNull { it.wordStartIndex <= offset && offset <= it.wordEndIndex } ?: return null

        val hint = getProminenceHint(marker) ?: getDurationHint(marker) ?: return null
        val start = marker.wordStartIndex.coerceIn(0, sentence.length)
        val end = (marker.wordEndIndex + 1).coerceIn(start, sentence.length)
        return AutomatedFeedback(sentence.substring(start, end), hint, marker.wordStartIndex, marker.wordEndIndex)
    }

    private fun getProminenceHint(marker: WordProminenceMarker): String? {
        // Matched case-insensitively, and a null verdict counts as no error. Feedback values other
        // than the two below give no hint, which lets the duration check run.
        if (!marker.prominence.equals(ERROR, ignoreCase = true)) {
            return null
        }
        return when {
            marker.prominenceFeedback.equals("higher", ignoreCase = true) -> activity.getString(R.string.intonation_feedback_say_louder)
            marker.prominenceFeedback.equals("lower", ignoreCase = true) -> activity.getString(R.string.intonation_feedback_say_softer)
            else -> null
        }
    }

    private fun getDurationHint(marker: WordProminenceMarker): String? {
        if (!marker.duration.equals(ERROR, ignoreCase = true)) {
            return null
        }
        return when {
            marker.durationFeedback.equals("slower", ignoreCase = true) -> activity.getString(R.string.intonation_feedback_say_longer)
            marker.durationFeedback.equals("faster", ignoreCase = true) -> activity.getString(R.string.intonation_feedback_say_shorter)
            else -> null
        }
    }

    companion object {
        private const val ERROR = "error"
    }
}
