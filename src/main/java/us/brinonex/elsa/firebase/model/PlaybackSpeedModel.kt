/*
 * Gson-mapped playback-speed setting: an on/off flag and a list of speeds kept as strings.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

data class PlaybackSpeedModel(
    @SerializedName("flag")
    val flag: Boolean? = false,

    @SerializedName("speed")
    val speed: List<String>? = arrayListOf()
)
