package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

/**
 * The v1 free trial popup in one language (remote key get_pro_popup_info_android).
 */
data class GetProPopupInfo(
    @SerializedName("lang")
    val language: String? = null,

    @SerializedName("title_text")
    val titleText: String? = null,

    @SerializedName("subtitle_text")
    val subtitleText: String? = null,

    @SerializedName("subtitle_text_highlighted")
    val subtitleTextHighlighted: String? = null,

    @SerializedName("benefit1_text")
    val benefit1Text: String? = null,

    @SerializedName("benefit2_text")
    val benefit2Text: String? = null,

    @SerializedName("button_text")
    val buttonText: String? = null,

    @SerializedName("button_under_text")
    val buttonUnderText: String? = null,

    @SerializedName("package")
    val membershipPackage: String? = null
)
