/*
 * Maps one JSON event entry onto Kotlin properties through SerializedName keys.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

/**
 * All fields are nullable; link alone is var, so it can be reassigned after parsing, and iconUrl
 * defaults to empty.
 */
data class EventHud(
    @SerializedName("type")
    val type: String?,
    @SerializedName("name")
    val name: String?,
    @SerializedName("paid_or_free")
    val paidOrFree: String?,
    @SerializedName("icon")
    val iconUrl: String? = "",
    @SerializedName("lesson_range_min")
    val lessonRangeMin: Int?,
    @SerializedName("lesson_range_max")
    val lessonRangeMax: Int?,
    @SerializedName("start_timer")
    val startTimer: String?,
    @SerializedName("end_timer")
    val endTimer: String?,
    @SerializedName("link")
    var link: String?
)
