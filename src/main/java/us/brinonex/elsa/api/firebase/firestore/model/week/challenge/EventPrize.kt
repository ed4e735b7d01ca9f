/*
 * Describes one prize as Gson reads it from JSON: an icon link, value text, an order number and a
 * text key.
 */
package us.brinonex.elsa.api.firebase.firestore.model.week.challenge

import com.google.gson.annotations.SerializedName

/**
 * The prize_value key fills prize, and the title_lokalise_key key fills titleKey.
 */
data class EventPrize
(

        @SerializedName("icon_url")
        val iconUrl: String,

        @SerializedName("prize_value")
        val prize: String,

        @SerializedName("order")
        val order: Int,

        @SerializedName("title_lokalise_key")
        val titleKey: String

)
