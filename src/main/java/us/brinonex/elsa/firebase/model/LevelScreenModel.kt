/*
 * Maps a JSON tag and a start and end score; as a plain class, instances compare by reference.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

class LevelScreenModel (
        @SerializedName("tag") val tag: String = "",
        @SerializedName("start_score") val startScore: Int = 0,
        @SerializedName("end_score") val end_score: Int = 0
)
