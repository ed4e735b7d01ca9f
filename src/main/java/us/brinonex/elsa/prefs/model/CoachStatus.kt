package us.brinonex.elsa.prefs.model

import com.google.gson.annotations.SerializedName

/**
 * The coach's record for one day (yyyyMMdd): the stars of each lesson played, keyed by
 * "moduleId/lessonId", and whether the training-ready popup was shown.
 */
data class CoachStatus(
    @SerializedName("day")
    var day: String = "",

    @SerializedName("lesson_stars")
    var lessonStars: MutableMap<String, Int> = mutableMapOf(),

    @SerializedName("train_ready_popup_shown")
    var trainReadyPopupShown: Boolean = false
)
