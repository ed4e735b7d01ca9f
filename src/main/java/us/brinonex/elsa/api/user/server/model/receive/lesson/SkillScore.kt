/*
 * Holds one skill's assessment and score floats plus a bootstrap flag, stored as values in the
 * skill maps.
 */
package us.brinonex.elsa.api.user.server.model.receive.lesson

import com.google.gson.annotations.SerializedName

data class SkillScore(@SerializedName("assessment") val assessment: Float,
                      @SerializedName("score") val score: Float,
                      @SerializedName("bootstrap") val isBootstrap: Boolean)
