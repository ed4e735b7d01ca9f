/*
 * Describes one intonation target sent over the websocket, given as an index range with prominence
 * and duration labels.
 */
package us.brinonex.elsa.api.speech.server.model.post.websocket

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so any of these keys may be absent.
 */
class IntonationTargetInfo(@SerializedName("start_index") val startIndex: Int?,
                           @SerializedName("end_index") val endIndex: Int?,
                           @SerializedName("prominence") val prominence: String?,
                           @SerializedName("duration") val duration: String?)
