/*
 * Binds a nullable list of strings to rows inflated from raffle_win_prize_item. A null list shows
 * no rows. The isWinSteps flag, fixed at construction, decides for every row whether the index
 * label is shown.
 */
package us.brinonex.elsa.screens.level.raffle

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import us.brinonex.elsa.R
import us.brinonex.elsa.screens.base.ScreenBase

/**
 * Horizontal list of either the steps to win (numbered) or the prizes.
 */
class RaffleWinPrizeAdapter(val activity: ScreenBase,
                            val isWinSteps: Boolean,
                            val items: List<String>?) : RecyclerView.Adapter<RaffleWinPrizeAdapter.PrizeViewHolder>() {

    override fun getItemCount(): Int = items?.size ?: 0

    override fun onBindViewHolder(holder: PrizeViewHolder, position: Int) {
        // A null entry shows an empty text.
        val item = items?.get(position)
        holder.tvText.text = item ?: ""
        // The index is 1-based, so position 0 shows "1". Both branches set the visibility because
        // holders are recycled between rows; GONE also keeps the hidden label from taking any
        // space.
        if (isWinSteps) {
            holder.tvIndex.visibility = View.VISIBLE
            holder.tvIndex.text = "${position + 1}"
        } else {
            holder.tvIndex.visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PrizeViewHolder =
        PrizeViewHolder(LayoutInflater.from(activity).inflate(R.layout.raffle_win_prize_item, parent, false))

    /**
     * The views are looked up once per holder, not on every bind.
     */
    inner class PrizeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvIndex: TextView = itemView.findViewById(R.id.tv_index)
        val tvText: TextView = itemView.findViewById(R.id.tv_prize_text)
    }
}
