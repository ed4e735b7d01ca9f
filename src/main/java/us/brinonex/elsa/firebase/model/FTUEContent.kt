/*
 * Carries the text for one screen, mapped from JSON by SerializedName keys.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

/**
 * The key pay_button_suffix fills priceSuffix; lang, benefits and termsText are nullable, while
 * the other fields are not.
 */
data class FTUEContent(
    @SerializedName("lang")
    val lang: String? = "",
    @SerializedName("title")
    val title: String,
    @SerializedName("benefits")
    val benefits: MutableList<ProPopupBenefit>? = mutableListOf(),
    @SerializedName("pay_button_text")
    val payButtonText: String,
    @SerializedName("pay_button_suffix")
    val priceSuffix: String,
    @SerializedName("continue_button_text")
    val continueButtonText: String,
    @SerializedName("terms_text")
    val termsText: String?
)
