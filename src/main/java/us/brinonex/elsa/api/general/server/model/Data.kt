/*
 * Gson model for keys prefixed with ~ or $, mapped through SerializedName with the $ escaped.
 */
package us.brinonex.elsa.api.general.server.model

import com.google.gson.annotations.SerializedName

data class Data(
        @SerializedName("~feature")
        val feature: String? = "",
        @SerializedName("~id")
        val id: String? = "",
        @SerializedName("\$marketing_title")
        val marketingTitle: String? = ""
)
