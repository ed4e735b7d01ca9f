/*
 * Four home screen switches, each read from its own JSON key, with no defaults.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

data class HomeScreenVisualChange(
  @SerializedName("astronaut")
  val astronaut: Boolean,

  @SerializedName("nextlesson")
  val nextLesson: Boolean,

  @SerializedName("footer")
  val footer: Boolean,

  @SerializedName("reverse")
  val reverse: Boolean
)
