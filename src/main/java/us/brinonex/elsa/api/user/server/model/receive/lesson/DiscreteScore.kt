/*
 * Holds one score as three nullable floats that Gson reads from the assessment, lesson and global
 * keys.
 */
package us.brinonex.elsa.api.user.server.model.receive.lesson

import com.google.gson.annotations.SerializedName

data class DiscreteScore(@SerializedName("assessment") val assessment: Float?,
                         @SerializedName("lesson") val lesson: Float?,
                         @SerializedName("global") val global: Float?)
