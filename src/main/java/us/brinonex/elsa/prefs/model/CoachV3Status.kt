package us.brinonex.elsa.prefs.model

import com.google.gson.annotations.SerializedName

/**
 * The v3 coach's record for one day (yyyyMMdd): lessons played per coach mode id, and the mode
 * recommended to the user.
 */
data class CoachV3Status(
    @SerializedName("day")
    var day: String = "",

    @SerializedName("mode_lessons_played")
    var modeLessonsPlayed: MutableMap<String, Int> = mutableMapOf(),

    @SerializedName("recommended_mode_id")
    var recommendedModeId: String? = null
)
