/*
 * Gson model of one stream's assessment scores under short JSON keys. Only the ons score, the
 * length and the skill map are non-null; the other scores and their counts may be null.
 */
package us.brinonex.elsa.api.user.server.model.post

import com.google.gson.annotations.SerializedName

/**
 * With Gson's default settings, null fields are left out of the JSON rather than written as null.
 * skillScores maps each key to a list of floats.
 */
data class AssessmentScore(@SerializedName("stream_id") val streamId: String,
                           @SerializedName("ons") val onsExercise: Float,
                           @SerializedName("ns") val nsExercise: Float?,
                           @SerializedName("ns_count") val nsCount: Int?,
                           @SerializedName("wss") val wssExercise: Float?,
                           @SerializedName("wss_count") val wssCount: Int?,
                           @SerializedName("wss_target") val wssTarget: Float?,
                           @SerializedName("wss_target_count") val wssTargetCount: Int?,
                           @SerializedName("sis") val sisExercise: Float?,
                           @SerializedName("sis_count") val sisCount: Int?,
                           @SerializedName("fls") val flsExercise: Float?,
                           @SerializedName("length") val lengthExercise: Int,
                           @SerializedName("skills_scores") val skillScores: HashMap<String, List<Float>>)
