package us.brinonex.elsa.api.firebase.firestore.model.raffle

import com.google.gson.annotations.SerializedName

/**
 * "userId@key" together with its encrypted form, so the server can check the report came from the
 * app.
 */
data class RaffelHashBody(
        @SerializedName("original")
        val original: String,

        @SerializedName("encrypted")
        val encrypted: String
)
