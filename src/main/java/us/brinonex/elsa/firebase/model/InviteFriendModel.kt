package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

/**
 * Invite friend (remote key invite_friend): the reward a referral earns, how many lessons it
 * unlocks, and the texts per language.
 */
data class InviteFriendModel(
    @SerializedName("reward_id")
    val rewardId: String? = null,

    @SerializedName("reward_lesson_count")
    val rewardLessonCount: Int = 0,

    @SerializedName("contents")
    val contents: List<InviteFriendContent> = listOf()
)
