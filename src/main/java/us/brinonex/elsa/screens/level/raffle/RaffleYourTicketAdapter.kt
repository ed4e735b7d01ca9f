/*
 * Binds a nullable list of ticket strings to rows inflated from raffle_your_ticket_item; a null
 * list gives zero rows.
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
 * The user's raffle tickets, one number per row.
 */
class RaffleYourTicketAdapter(val activity: ScreenBase,
                              val tickets: List<String>?) : RecyclerView.Adapter<RaffleYourTicketAdapter.TicketViewHolder>() {

    override fun getItemCount(): Int = tickets?.size ?: 0

    override fun onBindViewHolder(holder: TicketViewHolder, position: Int) {
        // A null entry sets an empty text, so a recycled row never keeps the previous ticket
        // number.
        holder.tvTicketNumber.text = tickets?.get(position) ?: ""
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TicketViewHolder =
        TicketViewHolder(LayoutInflater.from(activity).inflate(R.layout.raffle_your_ticket_item, parent, false))

    /**
     * The ticket view is found once, when the holder is created.
     */
    inner class TicketViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTicketNumber: TextView = itemView.findViewById(R.id.tv_ticket_number)
    }
}
