package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

/**
 * The survey popup (remote key flag_survey): what kind of answer it asks for, such as "phone", and
 * its texts per language.
 */
data class SurveyPopupModel(
    @SerializedName("answer_type")
    val answerType: String? = null,

    @SerializedName("content")
    val content: List<Content> = listOf()
)
