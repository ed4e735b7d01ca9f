package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

/**
 * The home screen look (remote key homescreen): the background image and the banner colour name.
 */
data class HomeScreenModel(
    @SerializedName("img")
    val backGroundImageUrl: String? = null,

    @SerializedName("banner")
    val bannerBackgroundColor: String? = null
)
