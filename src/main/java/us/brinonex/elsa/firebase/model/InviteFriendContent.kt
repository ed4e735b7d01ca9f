package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

/**
 * The invite friend texts in one language: the shared message, the invite screen, and the popup
 * shown when a friend accepts.
 */
data class InviteFriendContent(
    @SerializedName("lang")
    val lang: String? = null,

    @SerializedName("sharing_subject")
    val sharingSubject: String? = null,

    @SerializedName("sharing_body")
    val sharingBody: String? = null,

    @SerializedName("screen_button_pro_text")
    val screenButtonProText: String? = null,

    @SerializedName("screen_button_free_text")
    val screenButtonFreeText: String? = null,

    @SerializedName("screen_status_box_text")
    val screenStatusBoxText: String? = null,

    @SerializedName("screen_benefit_pro_text")
    val screenBenefitProText: String? = null,

    @SerializedName("screen_benefit_free_text")
    val screenBenefitFreeText: String? = null,

    @SerializedName("popup_title_text")
    val popupTitleText: String? = null,

    @SerializedName("popup_message_pro_text")
    val popupMessageProText: String? = null,

    @SerializedName("popup_message_free_text")
    val popupMessageFreeText: String? = null,

    @SerializedName("popup_message_signup_text")
    val popupMessageSignupText: String? = null,

    @SerializedName("popup_button_pro_text")
    val popupButtonProText: String? = null,

    @SerializedName("popup_button_free_text")
    val popupButtonFreeText: String? = null
)
