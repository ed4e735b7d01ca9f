/*
 * Carries the localized text for one event, tagged by lang: titles, prize link, review prompt, and
 * the strings for the generic and Facebook share paths.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor that Gson can use; keys
 * missing from the JSON then stay empty strings, while an explicit JSON null still becomes null.
 */
data class EventContent(
    @SerializedName(value = "lang") val lang: String? = "",
    @SerializedName(value = "title") val title: String? = "",
    @SerializedName(value = "subtitle") val subtitle: String? = "",
    @SerializedName(value = "prize_link_text") val prizeLinkText: String? = "",
    @SerializedName(value = "review_title") val reviewTitle: String? = "",
    @SerializedName(value = "review_button_text") val reviewButtonText: String? = "",
    @SerializedName(value = "share_title") val shareTitle: String? = "",
    @SerializedName(value = "share_img_title") val shareImageTitle: String? = "",
    @SerializedName(value = "share_message") val shareMessage: String? = "",
    @SerializedName(value = "share_email_subject") val shareEmailSubject: String? = "",
    @SerializedName(value = "facebook_share_email_subject") val facebookShareEmailSubject: String? = "",
    @SerializedName(value = "facebook_share_email_body") val facebookShareEmailBody: String? = "",
    @SerializedName(value = "share_button_text") val shareButtonText: String? = ""
)
