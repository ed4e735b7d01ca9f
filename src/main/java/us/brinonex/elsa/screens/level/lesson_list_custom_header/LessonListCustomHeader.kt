/*
 * Gson-mapped header for a lesson list: a feature id, video and image URLs, a share flag and
 * image, lesson intro and outro images, and a list of LessonContent entries, each tagged with a
 * language.
 */
package us.brinonex.elsa.screens.level.lesson_list_custom_header

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * When a key is missing, shareEnabled stays false and lessonContent is a fresh empty ArrayList. A
 * JSON null for any field still yields null, so each nullable field may be null.
 */
data class LessonListCustomHeader(
    @SerializedName("feature_id")
    val featureId: String? = "",
    @SerializedName("video_url")
    val videoUrl: String? = "",
    @SerializedName("image_url")
    val imageUrl: String? = "",
    @SerializedName("share_enabled")
    val shareEnabled: Boolean? = false,
    @SerializedName("share_image")
    val shareImage: String? = "",
    @SerializedName("lesson_intro_image")
    val lessonIntroImage: String? = "",
    @SerializedName("lesson_outro_image")
    val lessonOutroImage: String? = "",
    @SerializedName("contents")
    val lessonContent: ArrayList<LessonContent>? = ArrayList(),
)
