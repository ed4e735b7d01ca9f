/*
 * Shows the phrases played in a word list review, one row per WordListExerciseEntry. Each sentence
 * is coloured through the shared colorPhonemes and shown with its rounded score. Unlike the core
 * list there is no speaker, and the score is always shown as a percentage.
 */
package us.brinonex.elsa.screens.home.word.list.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import us.brinonex.elsa.R
import us.brinonex.elsa.prefs.model.WordListExerciseEntry

/**
 * The phrases played in a word list review, each coloured by its result with its score.
 */
class WordListReviewAdapter(val context: Context,
                            val entries: List<WordListExerciseEntry>) : RecyclerView.Adapter<WordListReviewAdapter.ReviewViewHolder>() {

    override fun getItemCount(): Int = entries.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReviewViewHolder =
        ReviewViewHolder(LayoutInflater.from(context).inflate(R.layout.wordlist_review_item, parent, false))

    override fun onBindViewHolder(holder: ReviewViewHolder, position: Int) {
        val entry = entries[position]
        // A null sentence becomes empty text. colorPhonemes then drops every span, since no range
        // fits a zero-length string.
        val sentence = entry.sentence ?: ""
        holder.sentence.text = colorPhonemes(context, sentence, entry.phonemes)
        // A score of 0 shows "0%" here, not a dash.
        holder.score.text = "${Math.round(entry.onsScore)}%"
    }

    inner class ReviewViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val sentence: TextView = itemView.findViewById(R.id.tv_sentence)
        val score: TextView = itemView.findViewById(R.id.tv_score)
    }
}
