/*
 * Describes a word-list event parsed from JSON: a display name, image and share links, the lesson
 * and module it points to, two sharing flags and a list of event contents. Every field except
 * contents has a default value, so a constructor call must always supply contents.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

data class WordListEventModel(
    @SerializedName("name")
    val name: String? = "",
    @SerializedName("sponsor_icon_link")
    val sponsorIconLink: String? = "",
    @SerializedName("icon_link")
    val iconLink: String? = "",
    @SerializedName("bg_img_link")
    val bgImage: String? = "",
    @SerializedName("prize_link")
    val prizeLink: String? = "",
    @SerializedName("share_img_link")
    val shareImageLink: String? = "",
    @SerializedName("share_deep_link")
    val shareDeepLink: String? = "",
    @SerializedName("lesson_id")
    val lessonId: String? = "",
    @SerializedName("module_id")
    val moduleId: String? = "",
    @SerializedName("is_facebook_share")
    val isFacebookShare: Boolean? = false,
    @SerializedName("sent_email_after_facebook_share")
    val sentEmailAfterFacebookShare: Boolean? = false,
    @SerializedName("contents")
    val contents: List<EventContent>
)
