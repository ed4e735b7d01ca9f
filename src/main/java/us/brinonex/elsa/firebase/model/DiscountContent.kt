package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

/**
 * The discount title in one language.
 */
data class DiscountContent(
    @SerializedName("lang")
    val language: String? = null,

    @SerializedName("text")
    val text: String? = null
)
