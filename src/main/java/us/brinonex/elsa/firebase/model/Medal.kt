/*
 * Wraps a design flag together with a list of medal score entries.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

data class Medal (
    @SerializedName("new_design") val newDesign: Boolean,
    @SerializedName("medals") val medals: List<MedalScore>
)
