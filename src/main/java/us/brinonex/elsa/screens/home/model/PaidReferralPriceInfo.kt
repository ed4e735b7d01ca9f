/*
 * Gson-mapped reward texts for one language, giving what the referrer and the friend each receive.
 */
package us.brinonex.elsa.screens.home.model

import com.google.gson.annotations.SerializedName

class PaidReferralPriceInfo(

    @SerializedName("lang")
    val lang: String? = "",

    @SerializedName("referrer_reward")
    val referrerReward: String? = "$5",

    @SerializedName("friends_reward")
    val friendsReward: String? = "$5"
)
