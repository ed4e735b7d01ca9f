package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

/**
 * A discount on the upgrade screen (remote key discount_packages_android_v2): its type, the
 * percentage (such as "30percent"), the window it runs in as unix-time strings, whether a countdown
 * is shown, the store packages it applies to and its titles per language.
 */
data class DiscountPackages(
    @SerializedName("type")
    val type: String? = null,

    @SerializedName("percentage")
    val percentage: String? = null,

    @SerializedName("start_timer")
    val startTimer: String? = null,

    @SerializedName("end_timer")
    val endTimer: String? = null,

    @SerializedName("timer")
    val isTimer: Boolean = false,

    @SerializedName("packages")
    val packages: List<String> = listOf(),

    @SerializedName("discounts")
    val discounts: List<DiscountContent> = listOf()
)
