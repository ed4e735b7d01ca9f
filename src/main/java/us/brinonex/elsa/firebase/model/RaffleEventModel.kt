/*
 * Gson-mapped raffle event setting: an enable flag, a topic id, an icon URL read from the
 * lesson_list_icon_url key, and a list of per-language RaffleEventContent entries.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

data class RaffleEventModel(
    @SerializedName("is_enabled") val isEnabled: Boolean? = false,
    @SerializedName("topic_id") val topicId: String? = "",
    @SerializedName("lesson_list_icon_url") val iconUrl: String? = "",
    @SerializedName("contents") val contents: ArrayList<RaffleEventContent>? = arrayListOf()
)
