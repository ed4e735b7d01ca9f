/*
 * Gson-mapped intro and outro audio values for one lesson id, with each string defaulting to empty
 * when its key is absent.
 */
package us.brinonex.elsa.screens.level.lesson_list_custom_header

import com.google.gson.annotations.SerializedName

data class IntroAudio(
    @SerializedName("lesson_id")
    val lessonId: String? = "",
    @SerializedName("intro_audio")
    val introAudio: String? = "",
    @SerializedName("outro_audio")
    val outroAudio: String? = "",
)
