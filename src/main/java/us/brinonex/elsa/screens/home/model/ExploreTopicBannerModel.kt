/*
 * Gson-mapped banner for an explore topic, with each JSON key read into one field and empty-string
 * or false defaults.
 */
package us.brinonex.elsa.screens.home.model

import com.google.gson.annotations.SerializedName

class ExploreTopicBannerModel constructor (
        @SerializedName("title")
        val title: String = "",

        @SerializedName("bg_image")
        val bgImage: String = "",

        @SerializedName("hidden")
        val isHidden: Boolean = false,

        @SerializedName("topic_id")
        val topicId: String = "")
