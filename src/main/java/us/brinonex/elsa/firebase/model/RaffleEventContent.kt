/*
 * Gson-mapped, per-language button title for a raffle event, with both fields nullable and
 * defaulting to empty.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

data class RaffleEventContent(
    @SerializedName("lang")
    val lang: String? = "",

    @SerializedName("button_title")
    val buttonTitle: String? = ""
)
