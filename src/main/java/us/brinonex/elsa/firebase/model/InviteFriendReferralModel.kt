package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

/**
 * The home screen referral popup (remote key flag_referral_experiment): its texts per language,
 * the gift image, the day a day-0 user first sees it, the days between repeats, and how many
 * "later" presses turn it off.
 */
data class InviteFriendReferralModel(
    @SerializedName("content")
    val content: List<ReferralContent>? = null,

    @SerializedName("gift_image")
    val giftImage: String? = null,

    @SerializedName("initial_shown")
    val initialShown: Int = 0,

    @SerializedName("mod")
    val mod: Int = 0,

    @SerializedName("repeated")
    val repeated: Int = 0
)
