/*
 * Holds a dictionary lookup result: a success flag, ttsBytes text and ttsUrl, and optional
 * definitions, TranscriptArpabet entries and string translations, plus the sentence.
 */
package us.brinonex.elsa.api.speech.server.model.receiver

import com.google.gson.annotations.SerializedName

/**
 * The list and map defaults apply only when Kotlin code calls this constructor; an instance read
 * by Gson can still hold null in those nullable fields.
 */
class ComputeDictionaryResult(
    @SerializedName("success")
    val isSuccess: Boolean,
    @SerializedName("tts_bytes")
    val ttsBytes: String,
    @SerializedName("tts_url")
    val ttsUrl: String,
    @SerializedName("definitions")
    val definitions: List<Definition>? = emptyList(),
    @SerializedName("transcript")
    val transcript: List<TranscriptArpabet>? = ArrayList(),
    @SerializedName("translation")
    val translation: Map<String, String>? = HashMap(),
    @SerializedName("sentence")
    val sentence: String
)
