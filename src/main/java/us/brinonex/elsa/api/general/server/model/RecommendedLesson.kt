/*
 * Recommended lesson parsed by Gson; isPlayed and starsCount lack SerializedName and stay mutable
 * after parsing.
 */
package us.brinonex.elsa.api.general.server.model

import com.google.gson.annotations.SerializedName

data class RecommendedLesson(
    @SerializedName("lesson") val lessonId: String? = "",
    @SerializedName("module") val moduleId: String? = "",
    var isPlayed : Boolean = false,
    var starsCount : Int = 0
)
