package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

/**
 * The user info collector (remote key info_collector_key1): after how many finished lessons it
 * asks, the keys its two questions are stored under, the answer type ("single-select" or
 * "multi-select") and each question's content per language.
 */
data class UserInfoCollector(
    @SerializedName("lesson_count")
    val lessonCount: Int = 0,

    @SerializedName("key")
    val key: String? = null,

    @SerializedName("key2")
    val key2: String? = null,

    @SerializedName("answer_type")
    val answerType: String? = null,

    @SerializedName("content")
    val content: List<InfoCollectorContent>? = null,

    @SerializedName("content2")
    val content2: List<InfoCollectorContent>? = null
)
