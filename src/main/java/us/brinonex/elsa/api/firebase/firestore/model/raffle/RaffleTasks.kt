package us.brinonex.elsa.api.firebase.firestore.model.raffle

import com.google.gson.annotations.SerializedName

/**
 * A task that earns tickets. taskType is the string form of a RaffleTaskTypeEnum; value is the
 * task's target, e.g. the number of lessons to complete.
 */
data class RaffleTasks(
        @SerializedName("task_type")
        val taskType: String? = "",

        @SerializedName("is_completed")
        val isCompleted: Boolean? = false,

        @SerializedName("ticket_count")
        val ticketCount: Int? = 0,

        @SerializedName("value")
        val value: Int? = 0
)
