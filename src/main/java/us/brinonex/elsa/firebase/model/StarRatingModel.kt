/*
 * Describes a star-rating prompt parsed from JSON: initial lesson and score values, a mod value
 * defaulting to -1, an answer type defaulting to star, a pro-only switch and a list of rating
 * contents.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

data class StarRatingModel(
    @SerializedName("initial_lesson")
    val initialLesson: Int? = 0,
    @SerializedName("initial_score")
    val initialScore: Int? = 0,
    @SerializedName("mod")
    val mod: Int? = -1,
    @SerializedName("answer_type")
    val answerType: String? = "star",
    @SerializedName("is_pro_only")
    val isProOnly: Boolean? = false,
    @SerializedName("content")
    val ratingContent: List<RatingContent>? = ArrayList()
)
