package us.brinonex.elsa.api.content.server.model

import com.google.gson.annotations.SerializedName

/**
 * The influencer assets block of a topic's user interface elements.
 */
class InterfaceElements(
        @SerializedName("videos")
        val videos: List<InfluencerVideosModel>? = null
)
