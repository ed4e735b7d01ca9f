/*
 * Describes a free-trial screen read from JSON: images, membership, button gradient colours, day
 * counts and FTUEContent entries.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default: strings are empty, lists are empty and mutable, daysToEnd is zero,
 * replaceKey2 is false and bannerFreeTrialDays is null.
 */
data class FTUEFreeTrialConfig(
    @SerializedName("id")
    val id: String? = "",
    @SerializedName("background_image")
    val backgroundImage: String? = "",
    @SerializedName("top_image")
    val topImage: String? = "",
    @SerializedName("membership")
    val membership: String? = "",
    @SerializedName("action_button_gradient_colors")
    val gradientColors: MutableList<String>? = mutableListOf(),
    @SerializedName("banner_free_trial_days")
    val bannerFreeTrialDays: Int? = null,
    @SerializedName("days_to_end")
    val daysToEnd: Int = 0,
    @SerializedName("replace_key2")
    val replaceKey2: Boolean = false,
    @SerializedName("contents")
    val contents: MutableList<FTUEContent>? = mutableListOf()
)
