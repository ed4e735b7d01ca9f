package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

/**
 * The home screen referral popup texts in one language.
 */
class ReferralContent {
    @SerializedName("lang")
    var lang: String? = null

    @SerializedName("header_text")
    var headerText: String? = null

    @SerializedName("description_text")
    var descriptionText: String? = null

    @SerializedName("button_text")
    var buttonText: String? = null
}
