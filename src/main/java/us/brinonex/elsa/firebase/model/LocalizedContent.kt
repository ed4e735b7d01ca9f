/*
 * Holds one language's paywall text read from JSON, with empty strings and empty lists as
 * defaults; MainPaywallConfigurationModel keeps a list of these, one per language.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

data class LocalizedContent (
    @SerializedName("lang") val language: String = "",
    @SerializedName("header_text") val headerText: String = "",
    @SerializedName("bullets") val bullets: List<String> = emptyList(),
    @SerializedName("packages") val packages: List<PackageDetails> = emptyList(),
    @SerializedName("terms_text") val termsText: String = "",
    @SerializedName("restore_button_text") val restoreButtonText: String = ""
)
