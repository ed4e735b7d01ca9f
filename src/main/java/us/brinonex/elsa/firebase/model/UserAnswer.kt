package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

/**
 * One answer of the user info collector: the text shown and the key stored and reported. Equal
 * when both match.
 */
data class UserAnswer(
    @SerializedName("answer")
    val answer: String? = null,

    @SerializedName("key")
    val key: String? = null
)
