/*
 * Holds a progress flag, which defaults to false, and the integer percentage_increase_mode, which
 * defaults to 5; both are read by Gson.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

data class PlanetProgressModel(@SerializedName("flag") val flag: Boolean = false,
                               @SerializedName("percentage_increase_mode") val percentageIncreaseMode: Int = 5)
