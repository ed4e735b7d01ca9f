/*
 * Holds one lesson's score record as a Gson-mapped data class, with each Kotlin property bound to
 * its snake_case JSON key through @SerializedName. Every property is nullable, so a key missing
 * from the JSON leaves that property null.
 */
package us.brinonex.elsa.api.user.server.model.post

import com.google.gson.annotations.SerializedName

/**
 * Each module and lesson has two identifiers: the String id keys and the uid keys. The uid keys
 * map to the Int properties moduleNumericId and lessonNumericId, so both forms can be read side by
 * side.
 */
data class LessonScore(@SerializedName("scores") val scores: List<Scores>?,
                       @SerializedName("module_id") val moduleId: String?,
                       @SerializedName("module_uid") val moduleNumericId: Int?,
                       @SerializedName("lesson_id") val lessonId: String?,
                       @SerializedName("lesson_uid") val lessonNumericId: Int?,
                       @SerializedName("theme_id") val themeId: String?,
                       @SerializedName("topic_id") val topicId: String?,
                       @SerializedName("game_type") val gameType: String?,
                       @SerializedName("duration") val duration: Int?,
                       @SerializedName("start_module") val startModule: Boolean?,
                       @SerializedName("finish_module") val finishModule: Boolean?,
                       @SerializedName("creation_date") val creationDate: String?,
                       @SerializedName("user_update_disabled") val userUpdateDisabled: Boolean?,
                       // To find out timezone of user.
                       @SerializedName("timezone") val timezone: String?,
                       // Whether this lesson is as a recommendation or not
                       @SerializedName("is_recommended") val isRecommended: Boolean?)
