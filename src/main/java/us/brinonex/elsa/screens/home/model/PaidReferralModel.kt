/*
 * Gson-mapped paid referral settings: an enabled flag plus a nullable list of per-language price
 * entries.
 */
package us.brinonex.elsa.screens.home.model

import com.google.gson.annotations.SerializedName

class PaidReferralModel(

    @SerializedName("enabled")
    val enabled: Boolean? = false,

    @SerializedName("price")
    val priceInfo: List<PaidReferralPriceInfo>?
)
