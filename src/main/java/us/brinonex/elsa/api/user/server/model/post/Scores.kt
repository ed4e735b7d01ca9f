/*
 * Holds one exercise's scoring values as read from or written to JSON by Gson, which maps each
 * snake_case key to a property through its SerializedName annotation. Every property is nullable,
 * so a key missing from the JSON leaves that property null.
 */
package us.brinonex.elsa.api.user.server.model.post

import com.google.gson.annotations.SerializedName

/**
 * Equality, hashing, copy and toString all cover all nineteen constructor properties, so two
 * instances are equal only when every field matches, including nulls.
 */
data class Scores (
        @SerializedName("exercise_uid") val id : Int?,
        @SerializedName("points") val pointsExercise : Int?,
        @SerializedName("max_points") val maxpPointsExercise : Int?,
        @SerializedName("stream_id") val streamId : String?,
        @SerializedName("ons") val onsExercise : Float?,
        @SerializedName("ns") val nsExercise : Float?,
        @SerializedName("ns_user") val nsExerciseuser : Float?,
        @SerializedName("ns_count") val nsCount : Int?,
        @SerializedName("wss") val wssExercise : Float?,
        @SerializedName("wss_count") val wssCount : Int?,
        @SerializedName("wss_target") val wssTargetExercise : Float?,
        @SerializedName("wss_target_count") val wssTargetCount : Int?,
        @SerializedName("sis") val sisExercise : Float?,
        @SerializedName("sis_count") val sisCount : Int?,
        @SerializedName("fls") val flsExercise : Float?,
        @SerializedName("length") val lengthExercise : Int?,
        @SerializedName("ons_user") val onsExerciseUser : Float?,
        @SerializedName("lnk") val lnk : Float?,
        @SerializedName("fls_confidence") val flsConfidence : Float?

)
