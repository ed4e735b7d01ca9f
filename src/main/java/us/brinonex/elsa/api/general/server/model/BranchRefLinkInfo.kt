/*
 * Gson model for the branch lookup response; data stays null when absent.
 */
package us.brinonex.elsa.api.general.server.model

import com.google.gson.annotations.SerializedName

data class BranchRefLinkInfo(
        @SerializedName("data")
        val data: Data? = null
)
