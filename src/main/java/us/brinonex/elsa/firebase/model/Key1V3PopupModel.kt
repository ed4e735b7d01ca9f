package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

/**
 * The Key1 v3 upgrade popup (remote key get_pro_key1_info_android_v3): background, title colour
 * (#RRGGBB) and, per language, the title, the packages, the cancel text and the benefit table.
 */
data class Key1V3PopupModel(
    @SerializedName("version")
    val version: String? = null,

    @SerializedName("bg_image")
    val bgImage: String? = null,

    @SerializedName("title_text_color")
    val titleTextColor: String? = null,

    @SerializedName("content")
    val content: List<Key1V3Content> = listOf()
) {
    data class Key1V3Content(
        @SerializedName("lang")
        val lang: String? = null,

        @SerializedName("title")
        val title: String? = null,

        @SerializedName("packages")
        val packages: List<Key1Package> = listOf(),

        @SerializedName("cancel_text")
        val cancelText: String? = null,

        @SerializedName("benefit_header")
        val benefitHeader: List<String> = listOf(),

        @SerializedName("benefits")
        val benefits: List<ProPopupBenefit> = listOf()
    )
}
