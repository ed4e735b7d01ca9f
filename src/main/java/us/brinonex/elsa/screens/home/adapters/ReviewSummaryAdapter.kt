/*
 * Renders one flat list that mixes headers and word rows. Each item's itemType ordinal serves as
 * its view type, so HEADER_TITLE gets the header layout and every other type the word layout. Bind
 * then checks the holder's class to fill either the header texts and image or the word, its score
 * and its divider.
 */
package us.brinonex.elsa.screens.home.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import us.brinonex.elsa.R
import us.brinonex.elsa.screens.home.model.ItemType
import us.brinonex.elsa.screens.home.model.ReviewSummaryItem

/**
 * Review summary rows: section headers (title, subtitle, optional image) and the reviewed words
 * with their latest score.
 */
class ReviewSummaryAdapter(val context: Context, val items: List<ReviewSummaryItem>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = items.size

    /**
     * Both this and onCreateViewHolder compare ordinals against HEADER_TITLE.ordinal, so the
     * mapping stays consistent even if ItemType is reordered.
     */
    override fun getItemViewType(position: Int): Int = items[position].itemType.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        return if (viewType == ItemType.HEADER_TITLE.ordinal) {
            HeaderViewHolder(inflater.inflate(R.layout.review_summary_header_item, parent, false))
        } else {
            // Every type other than HEADER_TITLE gets the word layout.
            WordViewHolder(inflater.inflate(R.layout.review_summary_word_item, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        if (holder is HeaderViewHolder) {
            holder.title.text = item.title ?: ""
            holder.subtitle.text = item.subtitle ?: ""
            // The subtitle is hidden when null or empty.
            holder.subtitle.visibility = if (item.subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
            val imageResId = item.imageResId
            // A null resource id hides the image; a present one makes it visible again, which
            // matters on a reused holder.
            if (imageResId != null) {
                holder.image.visibility = View.VISIBLE
                holder.image.setImageResource(imageResId)
            } else {
                holder.image.visibility = View.GONE
            }
        } else if (holder is WordViewHolder) {
            val exercise = item.learnedExercise
            holder.word.text = exercise?.exercise ?: ""
            // Without an exercise both texts are blank; with one, the score shows as a percentage,
            // for example 80%.
            holder.score.text = if (exercise != null) "${exercise.latestScore}%" else ""
            // The divider is hidden only when isFirst is true; null and false both show it.
            holder.divider.visibility = if (item.isFirst == true) View.GONE else View.VISIBLE
        }
    }

    private class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.tv_header_title)
        val subtitle: TextView = itemView.findViewById(R.id.tv_header_subtitle)
        val image: ImageView = itemView.findViewById(R.id.iv_header_image)
    }

    private class WordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val word: TextView = itemView.findViewById(R.id.tv_word)
        val score: TextView = itemView.findViewById(R.id.tv_word_score)
        val divider: View = itemView.findViewById(R.id.word_divider)
    }
}
