/*
 * Maps a topic_id string and an enabled flag from JSON, defaulting to an empty id and disabled.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

data class VideoConversationModel(
        @SerializedName("topic_id")
        val topicId: String = "",
        @SerializedName("enabled")
        val isEnabled: Boolean = false
)
