package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

/**
 * One variant of the Key2 upgrade popup, chosen by key ("default" or a user answer such as
 * "job-tech").
 */
data class GetProPopupKey2Content(
    @SerializedName("title_text")
    val titleText: String? = null,

    @SerializedName("subtitle_text")
    val subtitleText: String? = null,

    @SerializedName("description")
    val description: String? = null,

    @SerializedName("background_url")
    val backgroundUrl: String? = null,

    @SerializedName("key")
    val key: String? = null
)
