/*
 * Pairs a maximum score, kept as a string, with an image value.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

data class MedalScore (
        @SerializedName("max_score") val maxScore: String,
        @SerializedName("img") val image: String
)
