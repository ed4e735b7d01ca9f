/*
 * Gson-mapped rating prompt text for one language, where Kotlin names differ from the JSON keys;
 * for example, language reads "lang" and submitButton reads "submit".
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

data class RatingContent (
    @SerializedName("lang")
    val language: String? = "",

    @SerializedName("title")
    val title: String? = "",

    @SerializedName("message")
    val message: String? = "",

    @SerializedName("submit")
    val submitButton: String? = ""
)
