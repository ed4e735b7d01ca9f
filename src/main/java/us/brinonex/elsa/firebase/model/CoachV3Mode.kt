package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

/**
 * A v3 coach training mode: its id and type, its title and description in the user's language,
 * its icon, whether it needs Pro, and how many of its lessons a free user may play.
 */
data class CoachV3Mode(
    @SerializedName("mode_id")
    val modeId: String? = null,

    @SerializedName("mode_type")
    val modeType: String? = null,

    @SerializedName("i18n_title")
    var i18nTtitle: String? = null,

    @SerializedName("i18n_description")
    var i18nDescription: String? = null,

    @SerializedName("large_icon")
    val largeIcon: String? = null,

    @SerializedName("is_pro")
    val isPro: Boolean = false,

    @SerializedName("free_user_lessons")
    val freeUserLessons: Int = 0
)
