/*
 * Gson-mapped pair of a language tag and a button title, each defaulting to an empty string.
 */
package us.brinonex.elsa.screens.level.lesson_list_custom_header

import com.google.gson.annotations.SerializedName

data class ContentsRaffleEnable(
    @SerializedName("lang")
    val lang: String? = "",
    @SerializedName("button_title")
    val buttonTitle: String? = "",
)
