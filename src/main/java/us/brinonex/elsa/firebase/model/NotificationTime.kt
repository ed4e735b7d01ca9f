/*
 * Reads value and random as nullable Ints, defaulting to 2100 and 5.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

data class NotificationTime(
    @SerializedName("value") val value: Int? = 2100,
    @SerializedName("random") val random: Int? = 5
)
