/*
 * Carries a word's user score and linkage score, their type labels, a mandatory flag and feedback
 * entries.
 */
package us.brinonex.elsa.api.speech.server.model.receiver

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor; keys missing from the
 * JSON keep these defaults, while explicit nulls stay null.
 */
data class WordLinkage(
    @SerializedName("score_user") val scoreUser: Double? = 0.0,
    @SerializedName("score_type_user") val scoreTypeUser: String? = "",
    @SerializedName("score_linkage_user") val scoreLinkageUser: Double? = 0.0,
    @SerializedName("score_linkage_type_user") val scoreLinkageTypeUser: String? = "",
    @SerializedName("is_mandatory") val isMandatory: Boolean? = false,
    @SerializedName("feedback") val feedback: List<Feedback>? = emptyList()
)
