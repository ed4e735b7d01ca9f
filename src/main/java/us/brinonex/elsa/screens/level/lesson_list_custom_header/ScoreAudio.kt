/*
 * Data class that Gson fills from JSON, holding lists of correct and incorrect audio strings, each
 * empty when absent.
 */
package us.brinonex.elsa.screens.level.lesson_list_custom_header

import com.google.gson.annotations.SerializedName

data class ScoreAudio(
    @SerializedName("correct_audio")
    val correctAudios: List<String> = listOf(),
    @SerializedName("incorrect_audio")
    val incorrectAudios: List<String> = listOf()
)
