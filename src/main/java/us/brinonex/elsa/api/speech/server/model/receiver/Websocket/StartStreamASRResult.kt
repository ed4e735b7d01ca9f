/*
 * Gson model of a websocket message with a type and string list, both empty when absent.
 */
package us.brinonex.elsa.api.speech.server.model.receiver.Websocket

import com.google.gson.annotations.SerializedName

data class StartStreamASRResult(@SerializedName("type") val type: String = "", @SerializedName("data") val data: ArrayList<String> = arrayListOf())
