/*
 * Gson-mapped lesson text for one language: the title, share texts, a list of IntroAudio entries
 * and an optional ScoreAudio read from the score_audios key.
 */
package us.brinonex.elsa.screens.level.lesson_list_custom_header

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin adds a no-arg constructor. Gson then leaves absent keys
 * at these defaults, such as an empty introAudios list.
 */
data class LessonContent(
    @SerializedName("lang")
    val lang: String? = "",
    @SerializedName("title")
    val title: String? = "",
    @SerializedName("share_prefill_text")
    val sharePrefillText: String? = "",
    @SerializedName("share_email_subject")
    val shareEmailSubject: String? = "",
    @SerializedName("intro_audios")
    val introAudios: List<IntroAudio> = emptyList(),
    @SerializedName("score_audios")
    val scoreAudio: ScoreAudio? = null,
)
