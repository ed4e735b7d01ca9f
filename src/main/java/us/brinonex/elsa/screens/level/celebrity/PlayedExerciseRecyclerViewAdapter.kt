/*
 * Lists the sentences of a finished game as rows colored by their scores, and ends the list with a
 * blank footer row. The constructor copies the game's result entries and appends an empty
 * GameResultEntry. As a result, the last position is always the footer, and every earlier position
 * matches the same index in gameData.resultEntries. onBindViewHolder styles normal rows through
 * buildStyledSentence, which turns phoneme scores or stress markers into color and size spans
 * depending on the game type. onCreateViewHolder picks the footer or item layout from
 * getItemViewType.
 */
package us.brinonex.elsa.screens.level.celebrity

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import us.brinonex.elsa.R
import us.brinonex.elsa.api.speech.server.model.receiver.DecisionScoreType
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme
import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker
import us.brinonex.elsa.game.FinishedGameData
import us.brinonex.elsa.game.GameResultEntry
import us.brinonex.elsa.game.GameType
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.home.fragment.progress.WordBankHelper
import us.brinonex.elsa.utils.ListUtils
import us.brinonex.elsa.utils.StringUtils
import us.brinonex.elsa.utils.ViewUtils

/**
 * Displays the sentences played in a finished game, followed by an empty footer item
 */
class PlayedExerciseRecyclerViewAdapter(val activity: ScreenBase, val gameData: FinishedGameData?) : RecyclerView.Adapter<PlayedExerciseRecyclerViewAdapter.ExerciseViewHolder>() {

    /**
     * Copy of the game's entries plus the trailing footer entry, so its size is at least one after
     * init.
     */
    private val resultEntries: MutableList<GameResultEntry>

    /**
     * Returns an empty SpannableString when there is no game data or the sentence is null or
     * empty. For game types other than the four handled, it returns the sentence without spans.
     */
    private fun buildStyledSentence(entry: GameResultEntry?): Spannable {
        val streamSentence = entry?.streamSentence
        if (gameData != null && !StringUtils.isNullOrEmpty(streamSentence)) {
            val gameType = gameData.gameType

            val phrase = SpannableString(streamSentence)

            when (gameType) {
                GameType.PRONUNCIATION, GameType.CONVERSATION -> {
                    if (ListUtils.isNullOrEmpty(entry!!.resultPhonemes)) {
                        return phrase
                    }

                    // Highlight the phonemes based on the returned score
                    for (phon in entry.resultPhonemes) {
                        if (!WordBankHelper.canShowResult(phon, streamSentence)) {
                            continue
                        }

                        // Phonemes with NO_SCORE stay uncolored. NORMAL is green, WARNING uses the
                        // almost-correct color, and any other score is red.
                        if (phon.scoreType != PhonemeScoreType.NO_SCORE) {
                            val color = if (phon.scoreType == PhonemeScoreType.NORMAL) {
                                // Correct phoneme
                                ContextCompat.getColor(activity, R.color.darker_green)
                            } else {
                                val colorId = if (phon.scoreType == PhonemeScoreType.WARNING) {
                                    R.color.color_speak_almost
                                } else {
                                    R.color.red
                                }

                                ContextCompat.getColor(activity, colorId)
                            }

                            // Phoneme end indices are inclusive, so one is added to get the
                            // exclusive span end, clamped to the sentence length. On a
                            // 10-character sentence, endIndex 4 gives 5, and endIndex 9 or 12
                            // gives 10.
                            val endIndex = if (phon.endIndex + 1 > streamSentence!!.length) streamSentence.length else phon.endIndex + 1
                            phrase.setSpan(ForegroundColorSpan(color), phon.startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }
                }

                GameType.WORD_STRESS, GameType.SENTENCE_STRESS -> {
                    if (ListUtils.isNullOrEmpty(entry!!.stressMarkers)) {
                        return phrase
                    }

                    // Highlight the stress markers based on the returned decision score type
                    for (stressMarker in entry.stressMarkers) {
                        if (!WordBankHelper.canShowResult(stressMarker, streamSentence)) {
                            continue
                        }

                        var decisionScoreType: DecisionScoreType? = stressMarker.decisionScoreType
                        // Stress markers with no usable score are shown as incorrect instead of
                        // being skipped.
                        if (decisionScoreType == null || decisionScoreType == DecisionScoreType.NO_SCORE) {
                            decisionScoreType = DecisionScoreType.INCORRECT
                        }

                        // Highlight the stressed syllable
                        val endIndex = if (stressMarker.endIndex + 1 > streamSentence!!.length) streamSentence.length else stressMarker.endIndex + 1
                        phrase.setSpan(ForegroundColorSpan(ContextCompat.getColor(activity, decisionScoreType.color)), stressMarker.startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        // The stressed syllable is also drawn 1.65 times larger than the
                        // surrounding text.
                        phrase.setSpan(RelativeSizeSpan(1.65f), stressMarker.startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
                else -> {}
            }

            return phrase
        }

        return SpannableString("")
    }

    override fun getItemCount(): Int {
        return resultEntries.size
    }

    /**
     * The footer is the last item, which init always appends. With three played sentences,
     * positions 0 to 2 are normal and position 3 is the footer.
     */
    override fun getItemViewType(position: Int): Int {
        return if (resultEntries.size == 0) {
            NORMAL_VIEW_TYPE
        } else if (position == resultEntries.size - 1) {
            FOOTER_VIEW_TYPE
        } else {
            NORMAL_VIEW_TYPE
        }
    }

    override fun onBindViewHolder(holder: ExerciseViewHolder, position: Int) {

        val viewType = getItemViewType(position)
        if (viewType == NORMAL_VIEW_TYPE) {
            gameData?.let {
                // Reads gameData's own list, not resultEntries. The indices agree because the
                // footer sits only after the played entries.
                val entry = gameData.resultEntries[position]
                // If stream text is too long, decrease the text size to fit it in text view
                val streamSentence = entry.streamSentence
                // Sentences longer than 35 characters use 12sp instead of 16sp.
                holder.exerciseTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (streamSentence.length > 35) 12f else 16f)

                // Display the sentence by highlighting words based on the mistakes (of different types)
                val phrase = buildStyledSentence(entry)
                // Falls back to the plain sentence when styling produced an empty result.
                holder.exerciseTextView.text = if (phrase == null || phrase.isEmpty()) entry
                .streamSentence else phrase

                // Set padding on all sides, with a larger top padding for the first item
                val textPaddingTop = 6f
                val textPaddingBottom = 6f
                val leftPadding = 24
                val rightPadding = 24
                // The first row gets 6 + 18 = 24dp of top padding and the others 6dp; left and
                // right padding are 24dp.
                holder.exerciseTextView.setPadding(ViewUtils.convertDpToPixel(leftPadding.toFloat(),
                        activity).toInt(), ViewUtils.convertDpToPixel(if (position == 0) textPaddingTop + 18f
                else textPaddingTop, activity).toInt(),
                        ViewUtils.convertDpToPixel(rightPadding.toFloat(), activity).toInt(),
                        ViewUtils.convertDpToPixel(textPaddingBottom, activity).toInt())
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExerciseViewHolder {
        var itemLayoutResourceId = R.layout.played_exercise_item_layout

        // The footer uses its own layout, but both layouts are wrapped by ExerciseViewHolder,
        // which looks up R.id.exercise.
        if (viewType == FOOTER_VIEW_TYPE) {
            itemLayoutResourceId = R.layout.played_exercises_empty_item_layout
        }
        val view = LayoutInflater.from(activity).inflate(itemLayoutResourceId, parent, false)
        return ExerciseViewHolder(view)
    }

    inner class ExerciseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val exerciseTextView: TextView

        init {
            this.exerciseTextView = itemView.findViewById(R.id.exercise)
        }
    }

    init {
        // Copies the list, so appending the footer does not change gameData.resultEntries.
        resultEntries = if (gameData?.resultEntries != null) ArrayList(gameData.resultEntries) else ArrayList()
        val resultPhonemes = emptyList<Phoneme>()
        val phonemes = emptyList<Phoneme>()

        val stressMarkers = emptyList<WordStressMarker>()

        // Blank entry that only occupies the footer position. onBindViewHolder never styles it,
        // because its position has FOOTER_VIEW_TYPE.
        val footerData = GameResultEntry("", 0, 0, ""
                , 0, 0F, 0F, 0F, 0F
                , 0, resultPhonemes, phonemes, stressMarkers, null, null, null, null
                , null, null, null, null, null, 0, null)

        resultEntries.add(footerData)
    }

    companion object {
        const val FOOTER_VIEW_TYPE: Int = 0
        const val NORMAL_VIEW_TYPE: Int = 1
    }
}
