/*
 * Holds one challenge as Gson reads it from JSON, with each property bound to a snake_case key by
 * its SerializedName annotation, such as current_timestamp to timestamp.
 */
package us.brinonex.elsa.api.firebase.firestore.model.week.challenge

import com.google.gson.annotations.SerializedName

/**
 * Every property except startDate has a default, so Kotlin callers may leave them out; timestamp
 * is the only var, so it alone can change after construction.
 */
data class Challenge
(
        @SerializedName("start_date")
        val startDate: Long?,

        @SerializedName("end_date")
        val endDate: Long? = 0L,

        @SerializedName("current_timestamp")
        var timestamp: Long? = 0L,

        @SerializedName("status")
        val status: String? = "",

        @SerializedName("id")
        val id: Int = 0,

        @SerializedName("goal")
        val goal: Int? = 0,

        @SerializedName("type")
        val type: String? = "",

        @SerializedName("feature_id")
        val featureId: String? = "",

        @SerializedName("min_phrases_count")
        val minPhraseCount: Int? = 0
)
