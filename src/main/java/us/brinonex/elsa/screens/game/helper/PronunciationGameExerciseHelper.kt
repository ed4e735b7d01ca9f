/*
 * All three public methods end in showSentence, which rebuilds the whole text each time. It swaps
 * the space at each linkage's index for '‿', colours phoneme ranges by score, then colours each
 * linkage mark and bolds its linked words. The swap replaces one character with one character, so
 * every phoneme and linkage index still points at the same place in the displayed text as in the
 * original sentence. Advanced mode takes its phonemes and linkages from the score calculator,
 * while regular mode gets them from the caller.
 */
package us.brinonex.elsa.screens.game.helper

import android.app.Activity
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import us.brinonex.elsa.R
import us.brinonex.elsa.api.content.server.model.SpeakingContent
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme
import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult
import us.brinonex.elsa.game.GameType
import us.brinonex.elsa.score.GameScoreCalculator
import us.brinonex.elsa.screens.game.curriculum.model.Linkage

/**
 * Draws the exercise sentence of the pronunciation game: sounds coloured by their score and, in
 * linkage games, the linked words joined with '‿' at the space between them.
 */
class PronunciationGameExerciseHelper(
    private val activity: Activity,
    private val exerciseView: TextView?,
    private val gameType: GameType?
) {

    /**
     * Advanced mode colours every sound of the sentence with the user's result and uses the
     * linkages scored for the advanced view.
     */
    fun updateContentsViewInAdvancedMode(content: SpeakingContent?, scoreCalculator: GameScoreCalculator?,
                                         result: SpeechRecorderResult?) {
        // Without a recorder result no sound is coloured, even if the calculator holds phonemes.
        val phonemes = if (result != null) scoreCalculator?.fullPhonemesWithResult else null
        // The calculator's advanced linkages win; the content's own linkage list is used only when
        // there is no calculator or it has none.
        val linkages = scoreCalculator?.advancedLinkages ?: content?.linkageList
        showSentence(content, phonemes, linkages, false)
    }

    fun updateContentsViewInRegularMode(content: SpeakingContent?, phonemes: List<Phoneme>?,
                                        linkages: List<Linkage>?, animate: Boolean) {
        showSentence(content, phonemes, linkages, animate)
    }

    /**
     * The sentence without any score, keeping the linkage marks of the content.
     */
    fun resetContentView(content: SpeakingContent?, regularMode: Boolean) {
        showSentence(content, null, content?.linkageList, false)
    }

    private fun showSentence(content: SpeakingContent?, phonemes: List<Phoneme>?, linkages: List<Linkage>?,
                             animate: Boolean) {
        val sentence = content?.sentence ?: ""
        // Linkage marks appear only in linkage games, and a null game type counts as not one.
        val showLinkages = gameType?.isLinkageGame == true && !linkages.isNullOrEmpty()

        val text = StringBuilder(sentence)
        if (showLinkages) {
            for (linkage in linkages!!) {
                // A linkage whose index is out of range or not on a whitespace character is
                // skipped, so it neither replaces a letter nor gets coloured later. For example,
                // in "an apple" a linkage at index 2 gives "an‿apple".
                if (isLinkerAt(sentence, linkage.phraseIndex)) {
                    text.setCharAt(linkage.phraseIndex, '‿')
                }
            }
        }

        val spannable = SpannableString(text.toString())
        phonemes?.forEach { phoneme ->
            val type = phoneme.scoreType
            // End indices are inclusive, hence endIndex + 1 for the span; a phoneme at 0..1 in "an
            // apple" colours "an". NO_SCORE sounds and out-of-range or reversed ranges are left
            // uncoloured instead of throwing.
            if (type != null && type != PhonemeScoreType.NO_SCORE &&
                phoneme.startIndex >= 0 && phoneme.startIndex <= phoneme.endIndex && phoneme.endIndex < sentence.length) {
                spannable.setSpan(ForegroundColorSpan(getColor(type)), phoneme.startIndex, phoneme.endIndex + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        if (showLinkages) {
            for (linkage in linkages!!) {
                // Checked against the original sentence, since the marked positions in text no
                // longer hold whitespace.
                if (!isLinkerAt(sentence, linkage.phraseIndex)) {
                    continue
                }
                val score = linkage.score
                if (score != null && score != PhonemeScoreType.NO_SCORE) {
                    spannable.setSpan(ForegroundColorSpan(getColor(score)), linkage.phraseIndex, linkage.phraseIndex + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                // The linked words are bolded only when their inclusive range lies inside the
                // sentence.
                if (linkage.startIndex >= 0 && linkage.startIndex <= linkage.endIndex && linkage.endIndex < sentence.length) {
                    spannable.setSpan(StyleSpan(Typeface.BOLD), linkage.startIndex, linkage.endIndex + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }

        exerciseView?.text = spannable
        if (animate && exerciseView != null) {
            YoYo.with(Techniques.FadeIn).duration(300).playOn(exerciseView)
        }
    }

    private fun isLinkerAt(sentence: String, index: Int): Boolean {
        return index in sentence.indices && sentence[index].isWhitespace()
    }

    /**
     * Every type other than NORMAL and WARNING is drawn red.
     */
    private fun getColor(type: PhonemeScoreType): Int {
        return when (type) {
            PhonemeScoreType.NORMAL -> ContextCompat.getColor(activity, R.color.darker_green)
            PhonemeScoreType.WARNING -> ContextCompat.getColor(activity, R.color.phrase_orange)
            else -> ContextCompat.getColor(activity, R.color.red)
        }
    }
}
