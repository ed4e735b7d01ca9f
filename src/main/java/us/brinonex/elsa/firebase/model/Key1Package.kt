package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

/**
 * A package offered in the Key1 v3 upgrade popup.
 */
data class Key1Package(
    @SerializedName("title")
    val title: String? = null,

    @SerializedName("description")
    val description: String? = null,

    @SerializedName("banner_text")
    val bannerText: String? = null,

    @SerializedName("discount")
    val discount: String? = null,

    @SerializedName("image")
    val image: String? = null,

    @SerializedName("button_text")
    val buttonText: String? = null,

    @SerializedName("button_link")
    val buttonLink: String? = null
)
