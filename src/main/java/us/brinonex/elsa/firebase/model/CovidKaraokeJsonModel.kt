/*
 * Groups two SongMetaData lists, sing-along and exercises, under an id; lists stay null unless
 * set.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

data class CovidKaraokeJsonModel(
    @SerializedName("id") val id: String = "",
    @SerializedName("singalong") var singalong: ArrayList<SongMetaData>? = null,
    @SerializedName("exercises") var exercises: ArrayList<SongMetaData>? = null,
)
