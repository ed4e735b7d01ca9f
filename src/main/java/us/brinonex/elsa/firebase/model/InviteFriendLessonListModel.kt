/*
 * Flags, a reward id, an offer link and paywall content under JSON keys; calling with no arguments
 * gives flags off, reward "credit" and empty contents.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

data class InviteFriendLessonListModel(
    @SerializedName("flag_popup")
    val flagPopup: Boolean = false,

    @SerializedName("flag_invite")
    val flagInvite: Boolean = false,

    @SerializedName("reward_id")
    val rewardId: String = "credit",

    @SerializedName("is_voucher")
    val isVoucher: Boolean = false,

    @SerializedName("special_offer_url")
    val specialOfferUrl: String = "",

    @SerializedName("contents")
    val contents: List<InviteFriendPaywallContent> = arrayListOf()
)
