/*
 * A JSON-mapped config that pairs a version tag and an enabled flag with lessons.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

/**
 * Defaults leave it disabled, with no lessons and assessment shown.
 */
data class FTUED0Model(
    @SerializedName("version")
    val version : String = "verison_a",
    @SerializedName("enabled")
    val enabled : Boolean = false,
    @SerializedName("lessons")
    val lessons : List<LessonDetail> = listOf(),
    @SerializedName("show_assessment")
    val showAssessment: Boolean = true
)
