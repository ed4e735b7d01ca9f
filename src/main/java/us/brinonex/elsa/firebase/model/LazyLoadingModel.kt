/*
 * Carries three required Boolean flags, read by Gson from the JSON keys general, speaker_button
 * and assessment.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

data class LazyLoadingModel (
    @SerializedName("general") val general: Boolean,
    @SerializedName("speaker_button") val speakerButton: Boolean,
    @SerializedName("assessment") val assessment: Boolean
)
