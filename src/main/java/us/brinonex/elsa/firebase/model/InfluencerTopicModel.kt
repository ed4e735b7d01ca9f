/*
 * Topic entry with id, enabled flag and mode, all nullable, so missing keys stay null.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

data class InfluencerTopicModel(

  @SerializedName("id")
  val id: String?,

  @SerializedName("is_enabled")
  val isEnabled: Boolean?,

  @SerializedName("mode")
  val mode: Int?


)
