package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

/**
 * String resource names for the home screen's top banner (remote key home_top_banner), for free
 * users and for guests with Pro.
 */
data class HomeBannerModel(
    @SerializedName("free_user")
    val freeUser: String? = null,

    @SerializedName("pro_guest_user")
    val proGuestUser: String? = null
)
