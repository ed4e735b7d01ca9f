package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

// Main paywall model
data class MainPaywallConfigurationModel (
    @SerializedName("id") val id: String = "",
    @SerializedName("background_image") val backgroundImage: String = "",
    @SerializedName("top_icon") val topIcon: String = "",
    @SerializedName("package_display_mode") val packageDisplayMode: String = "vertical",
    @SerializedName("localizedContent") val localizedContent: List<LocalizedContent> = emptyList()
)
