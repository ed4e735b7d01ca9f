/*
 * Carries upgrade data parsed from JSON: a list of specific version numbers, a minimum supported
 * version and per-language upgrade texts held in nested MessageContent entries.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

class VersionUpgradeModel(
    @SerializedName("specific_versions")
    val specificVersions: List<Int>? = ArrayList(),
    @SerializedName("minimum_supported_version")
    val minimumSupportedVersion: Int? = 0,
    @SerializedName("content")
    val messageContents: List<MessageContent>? = ArrayList()
) {

    /**
     * Being an inner class, each entry is tied to an enclosing VersionUpgradeModel; it pairs a
     * lang value with its upgrade text.
     */
    inner class MessageContent(
        @SerializedName("lang")
        val language: String? = "",
        @SerializedName("upgrade_text")
        val upgradeText: String? = ""
    )
}
