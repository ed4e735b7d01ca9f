package us.brinonex.elsa.api.firebase.firestore.model.raffle

import com.google.gson.annotations.SerializedName

/**
 * The active raffle draw: its texts per language, the tasks that earn tickets and the user's
 * ticket count.
 */
data class RaffleModel(
        @SerializedName("draw_id")
        val drawId: String? = "",

        @SerializedName("contents")
        val contents: ArrayList<RaffleContent>? = arrayListOf(),

        @SerializedName("tasks")
        val tasks: ArrayList<RaffleTasks>? = arrayListOf(),

        @SerializedName("user_ticket_count")
        val userTicketCount: Int? = 0,

        @SerializedName("header_image")
        val headerImage: String? = "",

        @SerializedName("prize_details_url")
        val prizeDetailsUrl: String? = "",

        @SerializedName("share_task_image")
        val shareTaskImage: String? = "",

        @SerializedName("invite_task_image")
        val inviteTaskImage: String? = "",

        @SerializedName("share_feature_id")
        val shareFeatureId: String? = "",

        @SerializedName("invite_feature_id")
        val inviteFeatureId: String? = ""
)
