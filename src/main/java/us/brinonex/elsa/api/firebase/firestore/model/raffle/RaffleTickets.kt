package us.brinonex.elsa.api.firebase.firestore.model.raffle

import com.google.gson.annotations.SerializedName

/**
 * The user's ticket numbers in a draw.
 */
data class RaffleTickets(
        @SerializedName("tickets")
        val tickets: ArrayList<String>? = arrayListOf()
)
