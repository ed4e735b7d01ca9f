/*
 * Pairs a lesson id with a module id, both defaulting to empty strings.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

data class LessonDetail (
    @SerializedName("lesson_id") val lessonId: String = "",
    @SerializedName("module_id") val moduleId: String = ""
)
