package us.brinonex.elsa.api.content.server.model

import com.google.gson.annotations.SerializedName

/**
 * One video of an influencer topic ("youtube" or "hosted"). videoUnlocked is local state set once
 * enough lessons of the topic are played; it is not part of the JSON.
 */
class InfluencerVideosModel(
        @SerializedName("type")
        val type: String? = null,

        @SerializedName("url")
        val url: String? = null,

        @SerializedName("tags")
        val tags: List<String>? = null,

        @SerializedName("order")
        val order: Int? = null,

        @SerializedName("video_title")
        val videoTitle: String? = null,

        @SerializedName("video_thumbnail_url")
        val videoThumbnailUrl: String? = null
) {
    @Transient
    var videoUnlocked: Boolean = false

    val isVideoUnlocked: Boolean
        get() = videoUnlocked
}
