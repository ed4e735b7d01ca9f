/*
 * Gson-parsed response carrying a single nullable count, declared with a default of 0.
 */
package us.brinonex.elsa.api.user.server.model.receive

import com.google.gson.annotations.SerializedName

data class ChallengeResult(@SerializedName("count")
                           val count: Int? = 0)
