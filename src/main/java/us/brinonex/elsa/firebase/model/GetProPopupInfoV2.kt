package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

/**
 * The v2 and v3 free trial popup in one language (remote keys get_pro_popup_info_android_v2 and
 * _v3): a benefit table with its three column headers, and the trial package.
 */
data class GetProPopupInfoV2(
    @SerializedName("version")
    val version: String? = null,

    @SerializedName("lang")
    val language: String? = null,

    @SerializedName("title_text")
    val titleText: String? = null,

    @SerializedName("subtitle_text")
    val subtitleText: String? = null,

    @SerializedName("subtitle_text_highlighted")
    val subtitleTextHighlighted: String? = null,

    @SerializedName("benefit_header")
    val benefitHeader: List<String>? = null,

    @SerializedName("benefits")
    val benefits: List<ProPopupBenefit>? = null,

    @SerializedName("benefit1_text")
    val benefit1Text: String? = null,

    @SerializedName("benefit2_text")
    val benefit2Text: String? = null,

    @SerializedName("button_text")
    val buttonText: String? = null,

    @SerializedName("button_under_text")
    val buttonUnderText: String? = null,

    @SerializedName("no_button_text")
    val noButtonText: String? = null,

    @SerializedName("package")
    val membershipPackage: String? = null
)
