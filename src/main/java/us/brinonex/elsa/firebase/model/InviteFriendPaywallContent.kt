package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

/**
 * The lesson list's invite friend paywall in one language: the paywall, the email sent to invite,
 * the reward popup and the claim-a-level row. "%@" stands for a level number or a friend's name.
 */
data class InviteFriendPaywallContent(
    @SerializedName("lang")
    val language: String? = null,

    @SerializedName("paywall_title_text")
    val paywallTitleText: String? = null,

    @SerializedName("paywall_upgrade_now_title_text")
    val paywallUpgradeNowTitleText: String? = null,

    @SerializedName("paywall_upgrade_now_button_text")
    val paywallUpgradeNowButtonText: String? = null,

    @SerializedName("paywall_invite_friend_title_text")
    val paywallInviteFriendTitleText: String? = null,

    @SerializedName("paywall_invite_friend_button_text")
    val paywallInviteFriendButtonText: String? = null,

    @SerializedName("email_subject")
    val emailSubject: String? = null,

    @SerializedName("email_body")
    val emailBody: String? = null,

    @SerializedName("popup_title_text")
    val popupTitleText: String? = null,

    @SerializedName("popup_message_text")
    val popupMessageText: String? = null,

    @SerializedName("popup_button_text")
    val popupButtonText: String? = null,

    @SerializedName("claim_level_message_text")
    val claimLevelMessageText: String? = null,

    @SerializedName("claim_level_button_text")
    val claimLevelButtonText: String? = null
)
