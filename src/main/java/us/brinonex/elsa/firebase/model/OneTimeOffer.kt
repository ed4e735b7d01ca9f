package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

/**
 * A one-time offer on the upgrade screen (remote keys get_pro_key4_info, get_pro_key5_info): the
 * exit counts at which it shows, the store package offered with its title, and its texts per
 * language.
 */
data class OneTimeOffer(
    @SerializedName("count")
    val count: List<Int>? = null,

    @SerializedName("offer_package")
    val offerPackage: String? = null,

    @SerializedName("package_title")
    val packageTitle: String? = null,

    @SerializedName("texts")
    val texts: List<OneTimeOfferText> = listOf()
)
