package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

/**
 * The dictionary paywall (remote key flag_paywall_dictionary): whether it is on, how many searches
 * a free user gets per day, and its texts per language.
 */
data class DictionaryPaywallModel(
    @SerializedName("flag")
    val isFlag: Boolean = false,

    @SerializedName("limit")
    val limit: Int = 0,

    @SerializedName("contents")
    val contents: List<DictionaryPaywallContent> = listOf()
)
