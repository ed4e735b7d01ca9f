package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

/**
 * The dictionary paywall's texts in one language. In the banner text "%@" stands for the number of
 * tries left.
 */
data class DictionaryPaywallContent(
    @SerializedName("lang")
    val lang: String? = null,

    @SerializedName("banner_text")
    val bannerText: String? = null,

    @SerializedName("popup_title_text")
    val popupTitleText: String? = null,

    @SerializedName("popup_subtitle_text")
    val popupSubtitleText: String? = null,

    @SerializedName("popup_continue_button_text")
    val popupContinueButtonText: String? = null,

    @SerializedName("popup_cancel_button_text")
    val popupCancelButtonText: String? = null
)
