package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

/**
 * Which switchable lesson game types are on (remote key flag_android_lesson_type). A type missing
 * from the config stays on.
 */
data class GameTypeFlags(
    @SerializedName("ielts")
    val isIELTSEnabled: Boolean = true,

    @SerializedName("sentence_stress")
    val isSentenceStressEnabled: Boolean = true
)
