package us.brinonex.elsa.prefs.model

import com.google.gson.annotations.SerializedName

/**
 * Whether the Key1 upgrade prompt may show on the home screen, and when it was last turned off
 * (0 when never). A new status is enabled.
 */
data class Key1Status(
    @SerializedName("enabled")
    var enabled: Boolean = true,

    @SerializedName("checked_day_millis")
    val checkedDayMillis: Long = 0L
)
