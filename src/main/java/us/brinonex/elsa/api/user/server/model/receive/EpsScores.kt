/*
 * Gson-parsed list of float eps values for one period; null when the key is absent.
 */
package us.brinonex.elsa.api.user.server.model.receive

import com.google.gson.annotations.SerializedName

data class EpsScores(@SerializedName("eps")
                     val eps: List<Float>?)
