package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

/**
 * A user info collector question in one language, with the line under it and its answers.
 */
data class InfoCollectorContent(
    @SerializedName("lang")
    val lang: String? = null,

    @SerializedName("message")
    val message: String? = null,

    @SerializedName("message_under_text")
    val messageUnderText: String? = null,

    @SerializedName("answers")
    val answers: List<UserAnswer> = listOf()
)
