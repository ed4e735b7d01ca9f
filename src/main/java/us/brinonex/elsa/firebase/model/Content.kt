package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

/**
 * The survey popup's texts in one language.
 */
data class Content(
    @SerializedName("language")
    val language: String? = null,

    @SerializedName("title")
    val title: String? = null,

    @SerializedName("message")
    val message: String? = null,

    @SerializedName("placeholder")
    val placeholder: String? = null,

    @SerializedName("success_message")
    val successMessage: String? = null
)
