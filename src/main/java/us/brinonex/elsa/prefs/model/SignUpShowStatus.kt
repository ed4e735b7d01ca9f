package us.brinonex.elsa.prefs.model

import com.google.gson.annotations.SerializedName

/**
 * How many times the sign-up prompt was shown and on which day (yyyyMMdd) it was shown last.
 */
data class SignUpShowStatus(
    @SerializedName("shown_count")
    var shownCount: Int = 0,

    @SerializedName("last_shown_day")
    var lastShownDay: String = ""
) {
    companion object {
        fun getDefault(): SignUpShowStatus = SignUpShowStatus()
    }
}
