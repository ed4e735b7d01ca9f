/*
 * Maps the JSON key lessons onto the Int list property language.
 */
package us.brinonex.elsa.api.user.server.model.post

import com.google.gson.annotations.SerializedName

data class RedeemLesson(@SerializedName("lessons") val language: List<Int>)
