package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

/**
 * A one-time offer's texts in one language.
 */
data class OneTimeOfferText(
    @SerializedName("lang")
    val lang: String? = null,

    @SerializedName("title_text")
    val titleText: String? = null,

    @SerializedName("sub_title_text")
    val subTitleText: String? = null,

    @SerializedName("benefit_text")
    val benefitText: String? = null,

    @SerializedName("button_text")
    val buttonText: String? = null,

    @SerializedName("button_under_text")
    val buttonUnderText: String? = null
)
