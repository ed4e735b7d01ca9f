/*
 * Gson-mapped version tag that defaults to "v3.1".
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

data class ProgressTodayV3(
    @SerializedName("version") val version: String = "v3.1"
) {
    companion object {
        /**
         * Builds the same value as the no-argument constructor.
         */
        fun getDefault() = ProgressTodayV3(version = "v3.1")
    }
}
