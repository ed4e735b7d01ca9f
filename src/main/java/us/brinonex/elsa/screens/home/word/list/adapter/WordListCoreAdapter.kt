/*
 * Shows the phrases of a word list, one row per WordListCoreAdapterModel. Each bind colours the
 * phrase with colorPhonemes, which the review adapter in the same package also uses, and shows the
 * rounded score or a dash. It also wires the speaker so a tap plays the item's audio file through
 * the optional sound player.
 */
package us.brinonex.elsa.screens.home.word.list.adapter

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import androidx.core.content.ContextCompat
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import us.brinonex.elsa.R
import us.brinonex.elsa.sound.SoundPlayer
import java.io.File

/**
 * The phrases of a word list event: each phrase coloured by its last result, its score, and a
 * speaker that plays the reference audio from the lesson folder.
 */
class WordListCoreAdapter(val context: Context,
                          val items: ArrayList<WordListCoreAdapterModel>,
                          val soundPlayer: SoundPlayer?,
                          val audioPathPrefix: String) : RecyclerView.Adapter<WordListCoreAdapter.WordViewHolder>() {

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WordViewHolder =
        WordViewHolder(LayoutInflater.from(context).inflate(R.layout.wordlist_core_item, parent, false))

    override fun onBindViewHolder(holder: WordViewHolder, position: Int) {
        val item = items[position]
        holder.sentence.text = colorPhonemes(context, item.sentence, item.phonemes)
        // A score of 0 or below counts as not played and shows "-". Any other score is rounded
        // half up, so 72.5 shows "73%".
        holder.score.text = if (item.score > 0f) "${Math.round(item.score)}%" else "-"
        holder.speaker.setOnClickListener {
            // The file is checked when the speaker is tapped, not when the row is bound. A missing
            // file or a null sound player makes the tap do nothing.
            val file = File(item.audioPath)
            if (file.exists()) {
                soundPlayer?.playSound(file, null)
            }
        }
    }

    inner class WordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val sentence: TextView = itemView.findViewById(R.id.tv_sentence)
        val score: TextView = itemView.findViewById(R.id.tv_score)
        val speaker: ImageView = itemView.findViewById(R.id.iv_speaker)
    }
}

/**
 * Colours each scored phoneme's letters in the sentence by its score type.
 */
internal fun colorPhonemes(context: Context, sentence: String, phonemes: List<Phoneme>?): CharSequence {
    // A null or empty phoneme list returns the plain sentence with no spans.
    if (phonemes.isNullOrEmpty()) return sentence
    val spannable = SpannableString(sentence)
    for (phoneme in phonemes) {
        val start = phoneme.startIndex
        // endIndex is inclusive, so one is added to get the exclusive span end. A phoneme at
        // indices 2 to 4 colours characters 2, 3 and 4.
        val end = phoneme.endIndex + 1
        // A phoneme without a score type keeps the default text colour.
        val type = phoneme.scoreType ?: continue
        // Empty or out-of-range spans are skipped, because setSpan throws on bad bounds. In "cat"
        // a phoneme with endIndex 3 gives end 4, which is past length 3, so it is dropped.
        if (start < 0 || end > sentence.length || start >= end) continue
        spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, type.color)), start, end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return spannable
}
