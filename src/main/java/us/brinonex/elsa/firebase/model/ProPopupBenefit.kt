/*
 * Gson-mapped row of a pro popup that compares one feature's pro and free values under a title,
 * with every field defaulting to empty.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

data class ProPopupBenefit(
    @SerializedName("benefit_feature")
    val benefitFeature: String = "",

    @SerializedName("benefit_pro")
    val benefitPro: String = "",

    @SerializedName("benefit_free")
    val benefitFree: String = "",

    @SerializedName("title")
    val title: String = ""
)
