/*
 * Holds two boolean flags read from the JSON keys flag and bookmark, each false when absent.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

data class SoundGameV3Model(
        @SerializedName("flag")
        val flag: Boolean = false,
        @SerializedName("bookmark")
        val bookmark: Boolean = false)
