/*
 * Holds an optional version string, empty when built without an argument.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

class IntonationModel (
    @SerializedName("version")
    val verson: String? = ""
)
