/*
 * getView fills each recycled row from its ExerciseMetricScore. Only the row whose id is
 * "pronunciation", and whose content has a sentence, goes on to showSentence. That method colours
 * each scored phoneme range of the sentence and maps a touch to a character offset.
 * showWordFeedback turns that offset into a word, gathers its phonemes and linkages and opens a
 * WordFeedbackDialog. ExerciseResultData carries the content and speech results that these steps
 * share.
 */
package us.brinonex.elsa.screens.game.conversation

import android.annotation.SuppressLint
import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import us.brinonex.elsa.R
import us.brinonex.elsa.api.content.server.model.SpeakingContent
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme
import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType
import us.brinonex.elsa.api.speech.server.model.receiver.WordFeedbackResult
import us.brinonex.elsa.game.GameType
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.dialogs.WordFeedbackDialog
import us.brinonex.elsa.screens.game.curriculum.helper.AdvancedWordFeedbackHelper
import us.brinonex.elsa.screens.game.curriculum.helper.LinkageGenerator
import us.brinonex.elsa.screens.game.curriculum.model.Linkage
import us.brinonex.elsa.screens.game.curriculum.model.WordFeedbackModel
import us.brinonex.elsa.screens.game.helper.PhonemesHandler
import us.brinonex.elsa.sound.SoundPlayer
import us.brinonex.elsa.utils.StringUtils

/**
 * Rows of a video conversation exercise's score panel. Each row shows a metric's icon, title,
 * percentage, feedback and description; the pronunciation row also shows the answer with its
 * sounds coloured by score, and tapping a word there opens that word's feedback.
 */
class ExerciseScoresAdapter(
    context: Context,
    private val layoutRes: Int,
    scores: List<ExerciseMetricScore>,
    private val resultData: ExerciseResultData,
    private val gameType: GameType?,
    private val advancedLinkages: List<Linkage>?
) : ArrayAdapter<ExerciseMetricScore>(context, layoutRes, scores) {

    /**
     * These speech results are shared by every row, but only the pronunciation row reads them, for
     * colouring and for word lookup.
     */
    data class ExerciseResultData(
        val content: SpeakingContent?,
        val wordResults: List<WordFeedbackResult>?,
        val fullPhonemes: List<Phoneme>?,
        val scorePhonemes: List<Phoneme>?
    )

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        /**
         * A recycled row is reused as it is, so every field below is set again on each bind,
         * including hiding or clearing what another row left behind.
         */
        val view = convertView ?: LayoutInflater.from(context).inflate(layoutRes, parent, false)
        val score = getItem(position) ?: return view

        view.findViewById<ImageView>(R.id.iv_game_icon)?.setImageResource(score.iconRes)
        view.findViewById<TextView>(R.id.tv_title)?.text = score.title
        view.findViewById<TextView>(R.id.tv_percent)?.text = score.percent
        view.findViewById<TextView>(R.id.tv_description)?.text = score.description
        view.findViewById<TextView>(R.id.tv_feedback)?.let {
            it.text = score.feedback ?: ""
            // Empty or null feedback hides the line instead of leaving a blank gap.
            it.visibility = if (StringUtils.isNullOrEmpty(score.feedback)) View.GONE else View.VISIBLE
        }

        view.findViewById<TextView>(R.id.exercise_sentence)?.let { sentenceView ->
            if (score.id == PRONUNCIATION && !resultData.content?.sentence.isNullOrEmpty()) {
                sentenceView.visibility = View.VISIBLE
                showSentence(sentenceView)
            } else {
                sentenceView.visibility = View.GONE
                // Clearing the listener keeps a recycled pronunciation row from opening word
                // feedback when it is reused for another metric.
                sentenceView.setOnTouchListener(null)
            }
        }
        return view
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun showSentence(sentenceView: TextView) {
        val sentence = resultData.content?.sentence ?: ""
        val spannable = SpannableString(sentence)
        resultData.scorePhonemes?.forEach { phoneme ->
            val type = phoneme.scoreType
            // Phonemes with no score, or whose range falls outside the sentence, are left
            // uncoloured; this also keeps setSpan from getting out-of-range indexes.
            if (type != null && type != PhonemeScoreType.NO_SCORE &&
                phoneme.startIndex >= 0 && phoneme.startIndex <= phoneme.endIndex && phoneme.endIndex < sentence.length) {
                // endIndex is inclusive while setSpan's end is exclusive, hence the +1: a phoneme
                // spanning 2..4 colours characters 2, 3 and 4.
                spannable.setSpan(ForegroundColorSpan(getColor(type)), phoneme.startIndex, phoneme.endIndex + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        sentenceView.text = spannable
        // Returning true consumes every touch event, so only ACTION_DOWN opens feedback and the
        // text view does no other handling of the gesture.
        sentenceView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                // getOffsetForPosition maps the touch point to the nearest character offset in the
                // laid-out text.
                showWordFeedback(sentence, sentenceView.getOffsetForPosition(event.x, event.y))
            }
            true
        }
    }

    /**
     * Opens the feedback of the word at the tapped offset, when the word was recognised.
     */
    private fun showWordFeedback(sentence: String, offset: Int) {
        // The dialog needs a ScreenBase, so an adapter built with any other context ignores taps.
        val screen = context as? ScreenBase ?: return
        val wordResults = resultData.wordResults
        val phonemes = resultData.fullPhonemes
        if (wordResults.isNullOrEmpty() || phonemes.isNullOrEmpty()) {
            return
        }

        // The two values returned here are passed on as the start and end indexes used to look up
        // the word's result.
        val indexes = StringUtils.getWordIndexesFromOffset(sentence, offset)
        val wordDetails = AdvancedWordFeedbackHelper.getWordFromIndexes(indexes[0], indexes[1], wordResults) ?: return
        // A word that was not decoded, or whose indexes fall outside the sentence, opens nothing;
        // the bounds check keeps the substring below from throwing.
        if (!wordDetails.isDecoded || wordDetails.endIndex >= sentence.length || wordDetails.startIndex < 0) {
            return
        }

        val wordPhonemes = PhonemesHandler.getPhonemesInAWord(phonemes, wordDetails.startIndex, wordDetails.endIndex)
        val wordLinkages = LinkageGenerator().getLinkage(wordDetails.startIndex, wordDetails.endIndex, advancedLinkages)
        // endIndex is inclusive, so a word at 0..4 yields substring(0, 5), which is five
        // characters.
        val word = sentence.substring(wordDetails.startIndex, wordDetails.endIndex + 1)
        WordFeedbackDialog(screen, WordFeedbackModel(word, wordDetails, wordPhonemes, wordLinkages), SoundPlayer(screen),
            HashMap(), true, "", "", sentence, gameType).show()
    }

    /**
     * NORMAL is green, WARNING is orange, and every other score type is red.
     */
    private fun getColor(type: PhonemeScoreType): Int {
        return when (type) {
            PhonemeScoreType.NORMAL -> ContextCompat.getColor(context, R.color.darker_green)
            PhonemeScoreType.WARNING -> ContextCompat.getColor(context, R.color.phrase_orange)
            else -> ContextCompat.getColor(context, R.color.red)
        }
    }

    companion object {
        private const val PRONUNCIATION = "pronunciation"
    }
}
